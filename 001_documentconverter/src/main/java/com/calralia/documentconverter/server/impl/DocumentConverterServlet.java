/*
 * Answers GET, POST and PUT alike through one handler that builds a single response per request.
 * Paths starting with /status get JSON with server state, per-backend engine counts and server
 * errors, plus reflected metrics when metrics=true; paths starting with /cache go to a
 * CacheExecutor, all others to a JobExecutor. A failed execution becomes an HTTP error sent
 * through sendError, unless it asked for the json returntype, which instead gets the HTML page
 * with the error code in its text. That HTML page is written last, only when nothing set a content
 * type or committed the response.
 */
package com.calralia.documentconverter.server.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.Nullable;
import com.calralia.documentconverter.impl.DocumentConverterInformation;
import com.calralia.documentconverter.impl.EngineStatus;
import com.calralia.documentconverter.impl.ServerManager;
import com.calralia.documentconverter.impl.api.BackendType;
import com.calralia.documentconverter.impl.api.ICache;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NumberUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentConverterServlet extends HttpServlet {
	// ---------------------------------------------------------------------------------------

    private static final long serialVersionUID = -350408423693408833L;

	// ---------------------------------------------------------------------------------------

    public static final String SERVLET_PATH = "/documentconverterws";

    /**
     * Value of the returntype parameter that turns a failed execution into a normal page with the
     * error code in its text instead of an HTTP error.
     */
    private static final String FORMAT_JSON = "json";

    private static final char LINE_SEPARATOR = '\n';
    /**
     * Reported as the API version both on the HTML page and in the JSON status.
     */
    private static final String DOCUMENTCONVERTER_SERVER_API_VERSION = "8";
    private static final String OX_DOCUMENTCONVERTER_TITLE_FIXED = "Sample Vendor DC";
    /**
     * Default page lines; a failed json-returntype request swaps in lines that carry the numeric
     * error code.
     */
    private static final String[] OX_DEFAULT_RESPONSE_TEXT = { "WebService is running...", "Error Code: 0" };

    private static final String OX_ERRORTEXT_BAD_REQUEST = "Bad request";
    private static final String OX_ERRORTEXT_GENERAL_ERROR = "General error";
    private static final String OX_ERRORTEXT_QUEUE_COUNT_LIMIT_REACHED = "JobCountInQueue too high";
    private static final String OX_ERRORTEXT_QUEUE_TIMEOUT ="JobQueueTimeout reached";
    private static final String OX_ERRORTEXT_READERENGINE_NOT_RUNNING = "DC reader engine is not running. Please check your configuration...";

	// ---------------------------------------------------------------------------------------

    public DocumentConverterServlet(@NonNull ServerManager serverManager, @NonNull ICache cache) {
        m_serverManager = serverManager;
        m_cache = cache;
    }

	// ---------------------------------------------------------------------------------------

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) { implProcessRequest(request, response); }
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) { implProcessRequest(request, response); }
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) { implProcessRequest(request, response); }
    @Override
    public String getServletInfo() { return OX_DOCUMENTCONVERTER_TITLE_FIXED; }

	// ---------------------------------------------------------------------------------------

    private void implProcessRequest(HttpServletRequest request, HttpServletResponse response) {
        final String requestPath = request.getPathInfo();
        DocumentConverterInformation documentConverterInformation = null;

        String[] responseText = OX_DEFAULT_RESPONSE_TEXT;
        String httpErrorMsg = OX_ERRORTEXT_GENERAL_ERROR;
        // Stays 0 unless a failure is recorded; at the end 0 selects the page path and any other
        // value selects sendError.
        int httpErrorCode = 0;

        // Clearing buffered content, headers and status first means the content-type and committed
        // checks at the end only see what this request set.
        response.reset();

        // Without a server manager no request is served; every path answers 500.
        if ( null == m_serverManager ) {
            httpErrorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR; // 500
            httpErrorMsg = OX_ERRORTEXT_READERENGINE_NOT_RUNNING;
        } else {
            if ( null != requestPath && requestPath.startsWith("/status") ) {
                final String includeMetricsParam = request.getParameter("metrics");
                // Metrics are gathered only for metrics=true, compared case-insensitively; the
                // status JSON sets its own content type, so no HTML page follows.
                documentConverterInformation = "true".equalsIgnoreCase(includeMetricsParam) ? m_serverManager.getMBean() : null;
                implWriteStatus(response, true, documentConverterInformation);
            } else {
                try {
                    final Executor executor = implGetExecutor(request, response);
                    if ( null != executor ) {
                        final Map<String, String> requestParams = executor.getRequestParams();
                        // With no parameters nothing executes and the default page is written
                        // below.
                        if ( null != requestParams && requestParams.size() > 0 ) {
                            // A lone metrics=true, matched case-sensitively here, only adds
                            // metrics to the default page without running the executor.
                            if ( (requestParams.size() == 1) && "true".equals(requestParams.get("metrics"))  ) {
                                // only request documentconverter information
                                documentConverterInformation = m_serverManager.getMBean();
                            } else {
                                final HashMap<String,Object> resultProperties = new HashMap<>(8);
                                // execute fills resultProperties; on false, an ErrorCode entry
                                // there chooses the error, otherwise 400 is assumed.
                                if ( !executor.execute(resultProperties) ) {
                                    final Map<String, String> params = executor.getParams();
                                    // ErrorCode must hold an Integer for the unboxing cast;
                                    // another type throws ClassCastException, which the general
                                    // catch answers with 500.
                                    final int errorCode = resultProperties.containsKey("ErrorCode") ? (int)resultProperties.get("ErrorCode") : HttpServletResponse.SC_BAD_REQUEST;

                                    // With returntype=json the HTTP status is left alone and the
                                    // page text shows the code, e.g. a missing ErrorCode gives
                                    // "Error Code: 400".
                                    if ( FORMAT_JSON.equals(null != params ? params.get("returntype") : null) ) {
                                        responseText = new String[] { "WebService is running, but request didn't succeed.", "Error Code: " + Integer.toString(errorCode) };
                                    } else if ( !response.isCommitted() ) {
                                        // Both queue limits map to 503 with their own message, 400
                                        // stays 400, and any other code becomes 500.
                                        if ( JobError.MAX_QUEUE_COUNT.errorCode() == errorCode ) {
                                            httpErrorCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                                            httpErrorMsg = OX_ERRORTEXT_QUEUE_COUNT_LIMIT_REACHED;
                                        } else if ( JobError.QUEUE_TIMEOUT.errorCode() == errorCode ) {
                                            httpErrorCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                                            httpErrorMsg = OX_ERRORTEXT_QUEUE_TIMEOUT;
                                        } else if ( HttpServletResponse.SC_BAD_REQUEST == errorCode ) {
                                            httpErrorCode = HttpServletResponse.SC_BAD_REQUEST;
                                            httpErrorMsg = OX_ERRORTEXT_BAD_REQUEST;
                                        } else {
                                            httpErrorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                                            httpErrorMsg = OX_ERRORTEXT_GENERAL_ERROR;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch ( InvalidParameterException e ) {
                    // This catch must stay before the Exception catch since
                    // InvalidParameterException is an IllegalArgumentException subtype; it yields
                    // 400.
                    httpErrorCode = HttpServletResponse.SC_BAD_REQUEST;
                    httpErrorMsg = OX_ERRORTEXT_BAD_REQUEST;
                    ServerManager.logExcp(e);
                } catch ( Exception e ) {
                    // Any other exception, including runtime ones from the executor, yields 500
                    // and is logged.
                    httpErrorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    httpErrorMsg = OX_ERRORTEXT_GENERAL_ERROR;
                    ServerManager.logExcp(e);
                }
            }
        }

        // On this path the HTML page below is not written.
        if ( 0 != httpErrorCode ) {
            try {
                response.sendError(httpErrorCode, httpErrorMsg);
            } catch ( IOException e ) {
                ServerManager.logExcp(e);
            }
        } else {
            // The page is skipped when a content type was already set, as the status path does, or
            // the response is committed.
            if ( !response.isCommitted() && (null == response.getContentType()) && (null != responseText) )  {
                implWritePage(response, responseText, documentConverterInformation);
            }
        }
    }

    /**
     * Builds the whole HTML page in memory, then prints it in one call; try-with-resources closes
     * the writer afterwards. Metrics that fail to convert to JSON are logged and the page is still
     * written without them.
     */
    private void implWritePage(HttpServletResponse response, String[] defaultText, DocumentConverterInformation documentConverterInformation) {
        response.setContentType("text/html");
        try ( final PrintWriter printWriter = response.getWriter() ) {
            if ( null != printWriter ) {
                final StringBuilder htmlBuilder = new StringBuilder(2048);
                htmlBuilder.append("<html>").append(LINE_SEPARATOR)
                           .append("<head><meta charset=\"UTF-8\">").append("<title>").append(OX_DOCUMENTCONVERTER_TITLE_FIXED).append("</title>").append("</head>").append(LINE_SEPARATOR)
                           .append("<body><h1 align=\"center\">Sample Vendor Inc. DC</h1>").append(LINE_SEPARATOR);

                // The index is advanced inside the append expression, so each entry becomes one
                // paragraph.
                for ( int i = 0; i < defaultText.length; ) {
    				htmlBuilder.append("<p>" + defaultText[i++] + "</p>").append(LINE_SEPARATOR);
                }

                htmlBuilder.append("<p>Id: ").append("10f3d443-c8b9-4149-a15c-415a6fc63fba").append("</p>").append(LINE_SEPARATOR);
                htmlBuilder.append("<p>Name: documentconverter").append("</p>").append(LINE_SEPARATOR);
                htmlBuilder.append("<p>API: v").append(DOCUMENTCONVERTER_SERVER_API_VERSION).append("</p>").append(LINE_SEPARATOR);

                if ( null != documentConverterInformation ) {
                    try {
                        final JSONObject jsonMetrics = implGetMetrics(documentConverterInformation);
                        // Metrics go into a separate builder appended only after its loop
                        // completes, so a JSONException part way leaves no partial metrics
                        // section.
                        final StringBuilder metricsBuilder = new StringBuilder(htmlBuilder.capacity()).append("<br />");

                        metricsBuilder.append("<p><u>Metrics</u></p>").append(LINE_SEPARATOR);
                        for( String curKey : jsonMetrics.keySet() )
                            metricsBuilder.append("<p>").append(curKey).append(": ").append(jsonMetrics.get(curKey)).append("</p>").append(LINE_SEPARATOR);

                        htmlBuilder.append(metricsBuilder).append(LINE_SEPARATOR);
                    } catch (JSONException e) { ServerManager.logExcp(e); }
                }

                htmlBuilder.append("</body></html>").append(LINE_SEPARATOR);

                printWriter.println(htmlBuilder.toString());
                printWriter.flush();
            }

            if ( ServerManager.isLogTrace() )
                ServerManager.logTrace("DC WebService returning status page");
        } catch ( IOException e ) { ServerManager.logExcp(e); }
    }

    /**
     * Writes the status JSON and then sets 200; a null writer or any exception, including JSON
     * failures, leads to 500 after logging.
     */
    private void implWriteStatus(HttpServletResponse response, boolean includeEngineStatus, @Nullable DocumentConverterInformation documentConverterInformation) {
        response.setContentType("application/json");

        try ( final PrintWriter printWriter = response.getWriter() ) {
            if ( null != printWriter ) {
                JSONObject json = new JSONObject();
                json.put("server", implGetServerStatus(includeEngineStatus));
                if ( null != documentConverterInformation )
                    json.put("metrics", implGetMetrics(documentConverterInformation));

                printWriter.println(json.toString());
                printWriter.flush();
                response.setStatus(HttpServletResponse.SC_OK);
            } else
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);// 500
        } catch ( Exception e ) {
            ServerManager.logExcp(e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);// 500
        }
        return;
    }
    
    /**
     * Builds the server section of the status JSON; includeEngineStatus adds per-backend counts,
     * and the engine and error parts need a server manager.
     */
    @NonNull
    private JSONObject implGetServerStatus(boolean includeEngineStatus) throws JSONException {
            JSONObject jsonStatus = new JSONObject();
            jsonStatus.put("id", "10f3d443-c8b9-4149-a15c-415a6fc63fba");
            jsonStatus.put("name", "documentconverter");
            jsonStatus.put("api", DOCUMENTCONVERTER_SERVER_API_VERSION);
            // Status is "running" or "terminated" from the manager, and "invalid" without one.
            jsonStatus.put("status", null != m_serverManager ? (m_serverManager.isRunning() ? "running" : "terminated") : "invalid");
            
            if ( null != m_serverManager ) {
                if ( includeEngineStatus ) {
                    final Map<BackendType, EngineStatus> engineStatus = m_serverManager.getEngineStatus();
                    final JSONObject jsonEngineStatus = new JSONObject();

                    // Each backend becomes a key from BackendType.toString, e.g. "ReaderEngine":
                    // {"totalCount": n, "runningCount": m}.
                    for( BackendType curBackendType : engineStatus.keySet() ) {
                        EngineStatus curEngineStatus = engineStatus.get(curBackendType);
                        jsonEngineStatus.put(curBackendType.toString(), new JSONObject().put("totalCount", curEngineStatus.getTotalCount()).put("runningCount", curEngineStatus.getRunningCount()));
                    }
                    jsonStatus.put("engineStatus", jsonEngineStatus);
                }
                // Server errors are reported whether or not engine status was requested.
                jsonStatus.put("errorMessages", new JSONArray(m_serverManager.getServerErrors()));
            }
            
            return jsonStatus;
    }

    /**
     * Turns every public no-argument method whose name starts with get, in any case, into a metric
     * named by the rest of the name, e.g. getJobCount becomes JobCount. Values whose string form
     * is not numeric are dropped, which also filters out getClass and null results.
     */
    @NonNull
    private JSONObject implGetMetrics(DocumentConverterInformation documentConverterInformation) throws JSONException {
        final List<Method> methodList = Arrays.asList(documentConverterInformation.getClass().getMethods());
        final JSONObject jsonMetrics = new JSONObject();

        // getMethods returns no particular order, so sorting by name makes the visiting order
        // repeatable.
        Collections.sort(methodList, (one, other) -> one.getName().compareTo(other.getName()));

        for ( Method curMethod : methodList ) {
            if ( null != curMethod ) {
                String methodName = curMethod.getName();
                if ( StringUtils.isNotEmpty(methodName) && StringUtils.startsWithIgnoreCase(methodName, "get") && (0 == curMethod.getParameterTypes().length) ) {
                    final String metricsPropertyName = methodName.substring(3);
                    // Names containing Ratio are stored as doubles, all others as longs.
                    final boolean isRatioMetric = metricsPropertyName.contains("Ratio");

                    try {
                        // A value such as 1.5 under a non-Ratio name passes isNumber but fails
                        // Long.parseLong; the exception is swallowed and that metric is left out,
                        // as are failing invocations.
                        final String numberString = String.valueOf(curMethod.invoke(documentConverterInformation));
                        if ( NumberUtils.isNumber(numberString) ) {
                            if ( isRatioMetric )
                                jsonMetrics.put(metricsPropertyName, Double.parseDouble(numberString));
                            else
                                jsonMetrics.put(metricsPropertyName, Long.parseLong(numberString));
                        }
                    } catch ( Exception e ) { /* suppressed */ }
                }
            }
        }
        return jsonMetrics;
    }

    /**
     * Returns null only for a null request; cache paths get a CacheExecutor sharing the cache,
     * everything else a JobExecutor.
     */
    @Nullable
    private Executor implGetExecutor(HttpServletRequest request, HttpServletResponse response) throws InvalidParameterException {

        if (null == request) 
            return null;
        final String requestPath = request.getPathInfo();
        if (null != requestPath && requestPath.startsWith("/cache"))
            return new CacheExecutor(m_serverManager, this, m_cache, request, response);
        return new JobExecutor(m_serverManager, this, request, response);
    }

    // ---------------------------------------------------------------------------------------

    private ServerManager m_serverManager = null;
    /**
     * Set once in the constructor, like m_serverManager, and only passed on to CacheExecutor.
     */
    private ICache m_cache = null;

    // ---------------------------------------------------------------------------------------
};
