/*
 * String keys for job property maps, result property maps and persisted cache entries. They are
 * kept as constants, so every place that writes or reads a map uses the same spelling. Several
 * names differ only by their RESULT prefix, yet hold equal text.
 */
package com.calralia.documentconverter;

public class Properties
{
    /**
     * PROP_INFO_FILENAME is built from this prefix, so its value is "info_Filename"; keys starting
     * with "info_" share this marker.
     */
    public static final String INFO_PREFIX = "info_";
    public static final String PROP_CACHE_PERSIST_ENTRY_NAME = "EntryName";
    public static final String PROP_CACHE_HASH = "CacheHash";
    public static final String PROP_INPUTFILE_HASH = "InputFileHash";
    /**
     * File names inside a persisted cache entry, one holding the properties and one holding the
     * result.
     */
    public static final String PROP_CACHE_PROPERTIES_FILENAME="properties";
    public static final String PROP_CACHE_RESULT_FILENAME="result";
    public static final String PROP_FILTER_SHORT_NAME = "FilterShortName";

    public static final String PROP_IMANAGER = "IManager";
    public static final String PROP_IMAGE_RESOLUTION = "ImageResolution";
    public static final String PROP_IMAGE_SCALE_TYPE = "ImageScaleType";
    public static final String PROP_PIXEL_WIDTH = "PixelWidth";
    public static final String PROP_PIXEL_HEIGHT = "PixelHeight";
    public static final String PROP_INPUT_FILE = "InputFile";
    public static final String PROP_INPUT_STREAM = "InputStream";
    public static final String PROP_INPUT_TYPE = "InputType";
    public static final String PROP_JOBID = "JobId";
    public static final String PROP_JOBTYPE = "JobType";
    public static final String PROP_MIME_TYPE = "MimeType";
    public static final String PROP_OUTPUT_FILE = "OutputFile";
    public static final String PROP_PAGE_NUMBER = "PageNumber";
    public static final String PROP_PAGE_RANGE = "PageRange";
    public static final String PROP_ZIP_ARCHIVE = "ZipArchive";

    /**
     * Keys for the job priority and for where the backend lives locally or remotely.
     */
    public static final String PROP_PRIORITY = "Priority";
    public static final String PROP_READERENGINE_ROOT = "ReaderEngineRoot";
    public static final String PROP_READERENGINE_REMOTEURL = "ReaderEngineRemoteUrl";

    public static final String PROP_REMOTE_METHOD = "Method";
    public static final String PROP_INFO_FILENAME = INFO_PREFIX + "Filename";

    /**
     * Several result keys equal job or cache keys in text: CacheHash, InputFileHash, JobId,
     * MimeType, PageNumber and ZipArchive. Put into one HashMap, a result value under such a key
     * replaces the job value under the same key.
     */
    public static final String PROP_RESULT_CACHE_HASH = "CacheHash";
    public static final String PROP_RESULT_INPUTFILE_HASH = "InputFileHash";
    public static final String PROP_RESULT_ERROR_CODE = "ErrorCode";
    public static final String PROP_RESULT_EXTENSION = "Extension";
    public static final String PROP_RESULT_BUFFER = "ResultBuffer";
    public static final String PROP_RESULT_JOBID = "JobId";
    public static final String PROP_RESULT_MIME_TYPE = "MimeType";
    /**
     * PageCount and OriginalPageCount are separate keys, so a result can report two page counts.
     */
    public static final String PROP_RESULT_PAGE_COUNT = "PageCount";
    public static final String PROP_RESULT_ORIGINAL_PAGE_COUNT = "OriginalPageCount";
    public static final String PROP_RESULT_PAGE_NUMBER = "PageNumber";
    public static final String PROP_RESULT_PASSWORD_PROTECTED = "PasswordProtected";
    public static final String PROP_RESULT_TEMP_INPUT_FILE = "TempInputFile";
    public static final String PROP_RESULT_SINGLE_PAGE_JOBTYPE = "SinglePageJobType";
    public static final String PROP_RESULT_ZIP_ARCHIVE = "ZipArchive";

    public final static String OX_RESCUEDOCUMENT_EXTENSION_APPENDIX = "_ox";
    public static final String OX_DOCUMENTCONVERTER_TEMPDIR_NAME = "oxdc.tmp";

}
