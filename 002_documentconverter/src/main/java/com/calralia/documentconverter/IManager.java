/*
 * Entry point to the converter. init takes backend and cache descriptors and returns the job
 * processor, which is also reachable through getJobProcessor. Conversions can be whole-stream,
 * page-by-page or SVG-based. end closes the session.
 */
package com.calralia.documentconverter;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public interface IManager
{
    IJobProcessor init(BackendDescriptor[] _descriptors, CacheDescriptor _cacheDescriptor);
    void end();

    boolean hasFeature(Feature _feature, Object... _arguments);

    IJobProcessor getJobProcessor();
    ICache getCache();
    String getEnginePath();
    IJob createServerJob(String _jobType, HashMap<String, Object> _jobProperties, HashMap<String, Object> _resultProperties);

    InputStream convert(String _jobType, HashMap<String, Object> _jobProperties, HashMap<String, Object> _resultProperties);
    /**
     * Page conversion runs in three steps: beginPageConversion returns a hash string,
     * getConversionPage takes that hash with a page number, and endPageConversion is passed the
     * input file.
     */
    String beginPageConversion(String _filename, HashMap<String, Object> _jobProperties, HashMap<String, Object> _resultProperties);
    InputStream getConversionPage(String _hash, int _pageNumber, HashMap<String, Object> _jobProperties, HashMap<String, Object> _resultProperties);
    void endPageConversion(String _inputFile, HashMap<String, Object> _jobProperties, HashMap<String, Object> _resultProperties);

    InputStream convertSVG(InputStream _svgStream, String[] _supportedImageMimeTypes, int[] _supportedImageScaleTypes, int[] _imageTargetSizes, String _targetMimeType, float _targetContentScale);

    File createTempFile(String _prefix, String _suffix);
    Config getConverterConfig();
}
