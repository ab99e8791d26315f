/*
 * Sends POST requests over plain HttpURLConnections, either as a URL-encoded query body
 * (postRequest) or as a multipart/form-data body (postFormData). Both methods open and configure
 * the connection through implOpenConnection, which sets the method, the per-server-type timeouts,
 * the content type and an optional cookie. They then write the body and call implHandleResponse,
 * which hands a 200 response stream to the handler, and finally always disconnect. A single shared
 * instance is kept in m_instance and reached through the synchronized get and newInstance.
 */
package com.calralia.documentconverter;

import com.calralia.documentconverter.impl.ServerManager;
import com.calralia.net.ssl.SSLSocketFactoryProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.lang.StringUtils;

/**
 * Sends POST requests to remote servers with plain HttpURLConnections. A response with HTTP status
 * 200 is handed to the given ResponseHandler.
 */
public class HttpHelper {

    /**
     * postFormData serializes the file part with an ObjectOutputStream, which is the only mode
     * listed here.
     */
    public enum TransferDataMode {
        // the serial object is written with an ObjectOutputStream as body of the file part
        BYTEARRAY_OBJECT
    }

    @FunctionalInterface
    public interface ResponseHandler {
        /**
         * The cookie is the response's Set-Cookie header, or the request's own cookie when the
         * response sets none.
         */
        void handleResponse(int responseCode, InputStream responseStream, String cookie);
    }

    // -------------------------------------------------------------------------

    private HttpHelper(@Nullable SSLSocketFactoryProvider sslSocketFactoryProvider) {
        m_sslSocketFactoryProvider = sslSocketFactoryProvider;
    }

    public static synchronized HttpHelper newInstance(@Nullable SSLSocketFactoryProvider sslSocketFactoryProvider) {
        // Every call builds a new helper and replaces the shared instance, so callers that kept
        // the old one still use the old SSL provider.
        return (m_instance = new HttpHelper(sslSocketFactoryProvider));
    }

    public static synchronized HttpHelper get() {
        // When newInstance was never called, the first get creates an instance without an SSL
        // provider, so HTTPS connections use the JDK default socket factory.
        return (null != m_instance) ? m_instance : newInstance(null);
    }

    /**
     * Posts the query of the transfer object as application/x-www-form-urlencoded body.
     *
     * @return The HTTP response code.
     */
    public int postRequest(ServerManager manager, @NonNull URL url, @NonNull ServerType serverType, @NonNull TransferObject<?> transferObject, @Nullable ResponseHandler responseHandler) throws IOException {
        final HttpURLConnection connection = implOpenConnection(url, serverType, transferObject, "application/x-www-form-urlencoded; charset=UTF-8");
        final String query = transferObject.getQuery();

        try {
            // The output stream is closed before the response code is read; the body must be
            // complete before the status can be fetched.
            try (final OutputStream outputStm = connection.getOutputStream()) {
                // A null query sends an empty body, but still as a POST with the form content
                // type.
                if (null != query) {
                    outputStm.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }

            return implHandleResponse(connection, transferObject, responseHandler);
        } finally {
            // The connection is dropped even when writing or the handler throws; the IOException
            // still reaches the caller.
            connection.disconnect();
        }
    }

    /**
     * Posts a multipart/form-data request with the parameters of the transfer object as form
     * fields and its serial object, if any, as one file part named "file".
     *
     * @return The HTTP response code.
     */
    public int postFormData(ServerManager manager, @NonNull URL url, @NonNull ServerType serverType, @NonNull TransferObject<?> transferObject, TransferDataMode mode, @Nullable ResponseHandler responseHandler) throws IOException {
        // The random UUID without its dashes adds 32 hex digits, which keeps the boundary from
        // appearing inside form values or the serialized object.
        final String boundary = "----DCFormBoundary" + UUID.randomUUID().toString().replace("-", "");
        final HttpURLConnection connection = implOpenConnection(url, serverType, transferObject, "multipart/form-data; boundary=" + boundary);
        final Map<String, String> paramMap = transferObject.getParamMap();
        final Object serialObject = transferObject.getSerialObject();

        // A chunk length of 0 selects the default chunk size; chunking is needed because the
        // serialized object's length is not known before it is written.
        connection.setChunkedStreamingMode(0);

        try {
            try (final OutputStream outputStm = connection.getOutputStream()) {
                if (null != paramMap) {
                    for (final Map.Entry<String, String> curEntry : paramMap.entrySet()) {
                        // Entries with a null key are skipped, and a null value is sent as an
                        // empty field.
                        if (null != curEntry.getKey()) {
                            implWrite(outputStm, "--" + boundary + CRLF +
                                "Content-Disposition: form-data; name=\"" + curEntry.getKey() + "\"" + CRLF + CRLF +
                                StringUtils.defaultString(curEntry.getValue()) + CRLF);
                        }
                    }
                }

                if (null != serialObject) {
                    implWrite(outputStm, "--" + boundary + CRLF +
                        "Content-Disposition: form-data; name=\"file\"; filename=\"" + StringUtils.defaultIfEmpty(transferObject.getFilename(), "file.bin") + "\"" + CRLF +
                        "Content-Type: " + StringUtils.defaultIfEmpty(transferObject.getMimeType(), "application/octet-stream") + CRLF + CRLF);

                    // TransferDataMode.BYTEARRAY_OBJECT
                    try (final ObjectOutputStream objOutputStm = new ObjectOutputStream(CloseShieldOutputStream.wrap(outputStm))) {
                        // The close shield lets the try block close the ObjectOutputStream without
                        // closing the connection stream, which still needs the CRLF and the
                        // closing boundary.
                        objOutputStm.writeObject(serialObject);
                        objOutputStm.flush();
                    }

                    // The CRLF ends the file part's content, so the next boundary line starts on
                    // its own line.
                    implWrite(outputStm, CRLF);
                }

                // The final delimiter carries a trailing "--" and is written even when there are
                // no fields and no file.
                implWrite(outputStm, "--" + boundary + "--" + CRLF);
            }

            return implHandleResponse(connection, transferObject, responseHandler);
        } finally {
            connection.disconnect();
        }
    }

    // - Implementation --------------------------------------------------------

    private HttpURLConnection implOpenConnection(@NonNull URL url, @NonNull ServerType serverType, @NonNull TransferObject<?> transferObject, @NonNull String contentType) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // The custom socket factory is applied only when the URL is HTTPS and a provider was
        // given.
        if ((connection instanceof HttpsURLConnection) && (null != m_sslSocketFactoryProvider)) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(m_sslSocketFactoryProvider.getDefault());
        }

        connection.setRequestMethod("POST");
        // Connect and read timeouts depend on the server type, so each backend kind can have its
        // own limits.
        connection.setConnectTimeout(ServerManager.getHTTPConnectTimeoutMillis(serverType));
        connection.setReadTimeout(ServerManager.getHTTPReadTimeoutMillis(serverType));
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);

        // A null or empty cookie adds no Cookie header.
        if (StringUtils.isNotEmpty(transferObject.getCookie())) {
            connection.setRequestProperty("Cookie", transferObject.getCookie());
        }

        return connection;
    }

    private static int implHandleResponse(@NonNull HttpURLConnection connection, @NonNull TransferObject<?> transferObject, @Nullable ResponseHandler responseHandler) throws IOException {
        // Fetching the response code sends the request and blocks until the status line arrives or
        // the read timeout expires.
        final int responseCode = connection.getResponseCode();

        // Only a 200 response with a handler has its stream read; any other status is only
        // trace-logged and returned to the caller.
        if ((HttpURLConnection.HTTP_OK == responseCode) && (null != responseHandler)) {
            try (final InputStream responseStm = connection.getInputStream()) {
                // The response stream is closed after the handler returns, so the handler must
                // read it completely within the call.
                responseHandler.handleResponse(responseCode, responseStm, StringUtils.defaultIfEmpty(connection.getHeaderField("Set-Cookie"), transferObject.getCookie()));
            }
        } else if (ServerManager.isLogTrace()) {
            ServerManager.logTrace("DC HttpHelper received response", new LogData("url", connection.getURL().toString()), new LogData("responsecode", Integer.toString(responseCode)));
        }

        return responseCode;
    }

    private static void implWrite(@NonNull OutputStream outputStm, @NonNull String text) throws IOException {
        // Form text is always written as UTF-8 bytes, matching the charset given in the
        // URL-encoded content type.
        outputStm.write(text.getBytes(StandardCharsets.UTF_8));
    }

    // - Members ---------------------------------------------------------------

    private static final String CRLF = "\r\n";

    private static HttpHelper m_instance = null;

    private final SSLSocketFactoryProvider m_sslSocketFactoryProvider;
}
