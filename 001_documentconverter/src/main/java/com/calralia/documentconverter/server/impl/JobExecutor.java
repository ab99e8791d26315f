/*
 * Handles the conversion actions of the web service for a single request. convert and beginconvert
 * first get a temporary input file from the request, validate page range and cache hash, and turn
 * the parameters into a job property map. That map goes to the server manager for a synchronous
 * conversion, a background job or the start of a stateful page conversion. getpage and endconvert
 * address such a conversion by its job id. A result stream is read fully and written back as raw
 * bytes with its MIME type, or as JSON with the bytes embedded as a base64 data URL.
 */
package com.calralia.documentconverter.server.impl;

import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.impl.ServerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Runs the conversion actions of the web service: convert, and the stateful page conversion
 * with beginconvert, getpage and endconvert.
 */
public class JobExecutor extends Executor {

    /**
     * A null value list accepts any parameter value.
     */
    private static final String[] ANY = null;
    private static final String[] JOB_TYPES = { ":pdf", "pdf2grf", "pdf2svg", "dummyreaderengine", "dummypdftool" };
    private static final String[] RETURN_TYPES = { ":" + FORMAT_FILE, FORMAT_JSON };
    private static final String[] BOOLEANS = { ":false", "true" };
    private static final String[] PRIORITIES = { ":medium", "background", "low", "high", "instant" };

    private static final Map<String, Map<String, String[]>> PARAM_DICTIONARY = new HashMap<>();

    static {
        // Parameters shared by convert and beginconvert; each of those copies this map and adds
        // its own jobtype rule, so changes here reach both actions.
        final Map<String, String[]> documentParams = new HashMap<>();
        for (final String curParam : new String[] { "url", "cachehash", "filename", "inputtype", "locale", "pagerange", "mimetype",
            "pixelwidth", "pixelheight", "pixelzoom", "imageresolution", "imagescaletype", "pagenumber" }) {
            documentParams.put(curParam, ANY);
        }
        documentParams.put("returntype", RETURN_TYPES);
        documentParams.put("priority", PRIORITIES);

        final Map<String, String[]> convertParams = new HashMap<>(documentParams);
        // convert limits the job type to the listed values and adds the async switch, while
        // beginconvert below accepts any job type.
        convertParams.put("jobtype", JOB_TYPES);
        convertParams.put("async", BOOLEANS);
        PARAM_DICTIONARY.put("convert", convertParams);

        final Map<String, String[]> beginConvertParams = new HashMap<>(documentParams);
        beginConvertParams.put("jobtype", ANY);
        PARAM_DICTIONARY.put("beginconvert", beginConvertParams);

        final Map<String, String[]> getPageParams = new HashMap<>();
        getPageParams.put("jobid", ANY);
        getPageParams.put("pagenumber", ANY);
        getPageParams.put("mimetype", ANY);
        getPageParams.put("returntype", RETURN_TYPES);
        PARAM_DICTIONARY.put("getpage", getPageParams);

        final Map<String, String[]> endConvertParams = new HashMap<>();
        endConvertParams.put("jobid", ANY);
        PARAM_DICTIONARY.put("endconvert", endConvertParams);
    }

    public JobExecutor(ServerManager manager, DocumentConverterServlet servlet, HttpServletRequest request, HttpServletResponse response) throws InvalidParameterException {
        super(manager, servlet, request, response);
    }

    @Override
    protected Map<String, Map<String, String[]>> getParamDictionary() {
        return PARAM_DICTIONARY;
    }

    @Override
    protected boolean doExecute(Map<String, String> params, HashMap<String, Object> results) {
        final String action = params.get("action");
        final HashMap<String, Object> jobProperties = new HashMap<>(16);
        InputStream result = null;

        if ("getpage".equals(action) || "endconvert".equals(action)) {
            final String jobId = params.get("jobid");
            // A missing job id is reported as 400 through the ErrorCode result.
            if (null == jobId) {
                results.put("ErrorCode", HttpServletResponse.SC_BAD_REQUEST);
                return false;
            }
            if ("endconvert".equals(action)) {
                m_manager.endPageConversion(jobId, jobProperties, results);
                // Success needs an ErrorCode of 0 in the results, which are then answered as JSON
                // without a result body.
                return (0 == (int) results.get("ErrorCode")) && implWriteJSON(results, null);
            }
            implPutString(params, "mimetype", "MimeType", jobProperties);
            // The page number defaults to 1 when absent, and the MimeType set just above travels
            // in the job properties.
            result = m_manager.getConversionPage(jobId, implGetInteger(params, "pagenumber", 1), jobProperties, results);
        } else {
            final String pageRange = params.get("pagerange");
            final String cacheHash = params.get("cachehash");
            // A one-element array lets createTempInputFile report whether the source is a PDF.
            final boolean[] isPDFSource = { false };
            // The input file is made before the try block, so the finally block can delete it on
            // every exit, validation failures included.
            final File inputFile = createTempInputFile(params, isPDFSource, jobProperties);
            final String jobType = params.get("jobtype");
            boolean isAsync = false;

            try {
                if (((null != pageRange) && !isValidPageRange(pageRange)) || ((null != cacheHash) && !isValidHash(cacheHash))) {
                    results.put("ErrorCode", HttpServletResponse.SC_BAD_REQUEST);
                    return false;
                }

                implFillJobProperties(params, jobProperties);

                if (null != inputFile) {
                    jobProperties.put("InputFile", inputFile);
                    // An explicit inputtype wins. Otherwise the type is pdf for a PDF source, else
                    // the extension of the file name, else that of an http URL with query and
                    // fragment cut off; e.g. .../Report.DOCX?v=2#top gives docx. A non-http URL
                    // without a file name sets no InputType.
                    if (!jobProperties.containsKey("InputType")) {
                        final String fileName = (String) jobProperties.get("info_Filename");
                        final String url = params.get("url");
                        final String inputType = isPDFSource[0] ? "pdf" : FilenameUtils.getExtension((null != fileName) ? fileName : ((null != url) && url.startsWith("http")) ? url.replaceAll("[?#].*", "") : "");
                        if (inputType.length() > 0) {
                            jobProperties.put("InputType", inputType.toLowerCase());
                        }
                    }
                } else if (null == cacheHash) {
                    return false;
                }

                jobProperties.put("UserRequest", Boolean.TRUE);

                if ("beginconvert".equals(action)) {
                    return (null != m_manager.beginPageConversion(jobType, jobProperties, results)) && implWriteJSON(results, null);
                } else if (isAsync = ("true".equals(params.get("async")) && (null != inputFile))) {
                    jobProperties.put("Priority", JobPriority.BACKGROUND);
                    m_manager.convertAsync(jobType, jobProperties);
                    return true;
                }

                result = m_manager.convert(jobType, jobProperties, results);
            } finally {
                // an async job deletes its input file once it has run
                if (!isAsync) {
                    FileUtils.deleteQuietly(inputFile);
                }
            }
        }

        // A null stream from either convert or getConversionPage means failure.
        if (null == result) {
            return false;
        }

        try (final InputStream resultStm = result) {
            // The whole result is read into memory, so its length can be set on the response or
            // the bytes can be base64-encoded.
            final byte[] resultBuffer = IOUtils.toByteArray(resultStm);

            if (FORMAT_JSON.equals(params.get("returntype"))) {
                return implWriteJSON(results, resultBuffer);
            }
            final Object mimeType = results.get("MimeType");
            m_response.setContentType((null != mimeType) ? mimeType.toString() : "application/octet-stream");
            m_response.setContentLength(resultBuffer.length);
            try (final OutputStream outputStm = m_response.getOutputStream()) {
                outputStm.write(resultBuffer);
            }
            return true;
        } catch (IOException e) {
            ServerManager.logExcp(e);
        }
        return false;
    }

    // - Implementation --------------------------------------------------------

    /**
     * Fills the job properties that the job classes and the page converter read from the request
     * parameters.
     */
    private void implFillJobProperties(Map<String, String> params, HashMap<String, Object> jobProperties) {
        final String fileName = params.get("filename");
        final String transferFileName = (null != m_transferObject) ? m_transferObject.getFilename() : null;

        // A filename parameter takes precedence over the name of the transferred file.
        if ((null != fileName) || (null != transferFileName)) {
            jobProperties.put("info_Filename", (null != fileName) ? fileName : transferFileName);
        }
        implPutString(params, "inputtype", "InputType", jobProperties);
        implPutString(params, "locale", "Locale", jobProperties);
        implPutString(params, "pagerange", "PageRange", jobProperties);
        implPutString(params, "mimetype", "MimeType", jobProperties);
        implPutString(params, "imagescaletype", "ImageScaleType", jobProperties);
        implPutString(params, "cachehash", "RemoteCacheHash", jobProperties);
        // Priority is read without a null check and upper-cased to the enum name, e.g. high gives
        // HIGH, so a value must be present here.
        jobProperties.put("Priority", JobPriority.valueOf(params.get("priority").toUpperCase()));

        // Each integer parameter is copied only when present, using pairs of parameter name and
        // property name.
        for (final String[] curIntegerParam : new String[][] { { "pixelwidth", "PixelWidth" }, { "pixelheight", "PixelHeight" }, { "imageresolution", "ImageResolution" }, { "pagenumber", "PageNumber" } }) {
            if (params.containsKey(curIntegerParam[0])) {
                jobProperties.put(curIntegerParam[1], implGetInteger(params, curIntegerParam[0], 0));
            }
        }
        if (params.containsKey("pixelzoom")) {
            try {
                // pixelzoom parses as a double, e.g. 1.5 gives 1.5, while a non-number throws
                // InvalidParameterException.
                jobProperties.put("PixelZoom", Double.valueOf(params.get("pixelzoom")));
            } catch (NumberFormatException e) {
                throw new InvalidParameterException("pixelzoom is not a number");
            }
        }
    }

    private static void implPutString(Map<String, String> params, String paramName, String propertyName, HashMap<String, Object> jobProperties) {
        // Absent parameters leave no key at all, rather than a null value.
        final String value = params.get(paramName);
        if (null != value) {
            jobProperties.put(propertyName, value);
        }
    }

    private static int implGetInteger(Map<String, String> params, String paramName, int defaultValue) {
        final String value = params.get(paramName);
        try {
            // The value is trimmed first, so " 12 " gives 12. A value like 12a throws
            // InvalidParameterException naming the parameter, and the default applies only when
            // the parameter is absent.
            return (null != value) ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            throw new InvalidParameterException(paramName + " is not a number");
        }
    }

    /**
     * Answers the result properties as JSON, the result as a data URL under "result".
     */
    private boolean implWriteJSON(HashMap<String, Object> results, byte[] resultBuffer) {
        final JSONObject json = new JSONObject();
        results.forEach((key, value) -> {
            // Only String, Number and Boolean values are copied; all other result values are left
            // out of the JSON.
            if ((value instanceof String) || (value instanceof Number) || (value instanceof Boolean)) {
                json.put(key, value);
            }
        });
        if (null != resultBuffer) {
            final Object mimeType = results.get("MimeType");
            // The data URL takes its type from the MimeType result; e.g. image/png gives
            // data:image/png;base64, followed by the encoded bytes.
            json.put("result", "data:" + ((null != mimeType) ? mimeType : "application/octet-stream") + ";base64," + Base64.getEncoder().encodeToString(resultBuffer));
        }
        m_response.setContentType("application/json");
        m_response.setCharacterEncoding("UTF-8");
        try {
            m_response.getWriter().print(json.toString());
            // flushBuffer sends the written JSON; an IO failure is logged and answered with false.
            m_response.flushBuffer();
            return true;
        } catch (IOException e) {
            ServerManager.logExcp(e);
        }
        return false;
    }
}
