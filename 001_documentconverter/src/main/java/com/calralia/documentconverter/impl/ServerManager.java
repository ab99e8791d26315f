/*
 * Sets up and holds the server's shared parts: the result cache, error cache, job processor,
 * statistics, and page converter are all built from one ServerConfig. The single instance is
 * published through a static field and reached with get(). Synchronous conversions each get a new
 * ManagedJob. Asynchronous ones run one at a time on a daemon thread that deletes their input file
 * afterwards. Static helpers cover the scratch directory, file hashes, URL fetches with fixed
 * timeouts, and log formatting. Each log line carries its LogData and the job's file name.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.MutableWrapper;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.Nullable;
import com.calralia.documentconverter.PDFExtractor;
import com.calralia.documentconverter.ServerType;
import com.calralia.documentconverter.impl.api.BackendType;
import com.calralia.documentconverter.impl.api.CacheDescriptor;
import com.calralia.documentconverter.impl.api.REDescriptor;
import com.calralia.exception.OXException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the parts of the running server: the result cache, the error cache, the job processor
 * with its engines, the statistics and the page converter. One instance per server, reached
 * through get().
 */
public class ServerManager {

    /**
     * Connect and read timeouts for URL fetches; the getters below return these regardless of
     * server type.
     */
    private static final int HTTP_CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int HTTP_READ_TIMEOUT_MILLIS = 60000;

    // - Construction ------------------------------------------------------

    private ServerManager(@NonNull ServerConfig serverConfig, @Nullable SSLSocketFactory sslSocketFactory) {
        m_serverConfig = serverConfig;
        m_sslSocketFactory = sslSocketFactory;

        // The scratch directory is created up front. A failure is only logged, and construction
        // goes on.
        validateOrMkdir(new File(serverConfig.ENGINE_SCRATCHDIR));

        final File installDir = new File(serverConfig.ENGINE_INSTALLDIR);
        // An unreadable install directory does not stop construction; it is only recorded in the
        // server error list.
        if (!new File(installDir, "program").canRead()) {
            implAddServerError("DC ReaderEngine install dir is not readable: " + installDir.getAbsolutePath());
        }

        final CacheDescriptor cacheDescriptor = new CacheDescriptor();
        cacheDescriptor.cacheDirectory = serverConfig.ENGINE_CACHEDIR;
        cacheDescriptor.cacheDirectoryDepth = serverConfig.ENGINE_CACHEDIR_DEPTH;
        // Megabytes to bytes, e.g. 100 MB becomes 104857600.
        cacheDescriptor.minimumFreeVolumeSize = serverConfig.ENGINE_MIN_FREE_VOLUMESIZE_MB * 1024L * 1024L;
        // Converted to bytes only when positive; zero or a negative value is passed through as it
        // is (-1 stays -1).
        cacheDescriptor.maximumPersistSize = (serverConfig.ENGINE_MAX_CACHESIZE_MB > 0) ? serverConfig.ENGINE_MAX_CACHESIZE_MB * 1024L * 1024L : serverConfig.ENGINE_MAX_CACHESIZE_MB;
        cacheDescriptor.maximumEntryCount = serverConfig.ENGINE_MAX_CACHEENTRIES;
        cacheDescriptor.timeoutMillis = serverConfig.ENGINE_CACHEENTRY_TIMEOUT_SECONDS * 1000L;
        cacheDescriptor.remoteCacheUrls = serverConfig.ENGINE_REMOTE_CACHEURLS;

        final REDescriptor reDescriptor = new REDescriptor();
        reDescriptor.installPath = serverConfig.ENGINE_INSTALLDIR;
        reDescriptor.userPath = serverConfig.ENGINE_SCRATCHDIR;
        reDescriptor.maxVMemMB = serverConfig.ENGINE_MAX_VMEM_MB;
        // A list file that cannot be read is passed as null rather than as its path; the same
        // applies to the whitelist.
        reDescriptor.blacklistFile = new File(serverConfig.ENGINE_URL_BLACKLIST_FILE).canRead() ? serverConfig.ENGINE_URL_BLACKLIST_FILE : null;
        reDescriptor.whitelistFile = new File(serverConfig.ENGINE_URL_WHITELIST_FILE).canRead() ? serverConfig.ENGINE_URL_WHITELIST_FILE : null;
        reDescriptor.urlLinkLimit = serverConfig.ENGINE_URL_LINK_LIMIT;
        reDescriptor.urlLinkProxy = serverConfig.ENGINE_URL_LINK_PROXY;

        // Built in dependency order: statistics and the page converter take the job processor and
        // cache created before them.
        m_cache = new Cache(this, cacheDescriptor);
        m_errorCache = new ErrorCache(serverConfig.ENGINE_ERROR_CACHE_TIMEOUT_SECONDS * 1000L, serverConfig.ENGINE_ERROR_CACHE_MAX_CYCLE_COUNT);
        m_jobProcessor = new JobProcessor(this, reDescriptor);
        m_statistics = new LTStatistics(this, m_jobProcessor, m_cache);
        m_pageConverter = new PageConverter(this, m_jobProcessor, new PDFExtractor(), m_jobProcessor.getQueueMonitor(), serverConfig.ENGINE_AUTO_CLEANUP_TIMEOUT_SECONDS * 1000L);
    }

    /**
     * The job processor is started only after m_instance is set, so get() already returns this
     * instance to code the processor runs. A second call replaces the instance but does not
     * terminate the first one.
     */
    public static synchronized ServerManager newInstance(@NonNull ServerConfig serverConfig, @Nullable SSLSocketFactory sslSocketFactory) {
        m_instance = new ServerManager(serverConfig, sslSocketFactory);
        m_instance.m_jobProcessor.start();
        return m_instance;
    }

    public static ServerManager get() {
        return m_instance;
    }

    public void terminate() {
        // The compareAndSet makes shutdown run once, even with repeated or concurrent calls.
        // Setting isRunning to false also ends any ManagedJob wait with GENERAL.
        if (m_isRunning.compareAndSet(true, false)) {
            logInfo("DC ServerManager terminating");
            // Pending async jobs are dropped first so none are started on parts that are already
            // shut down. The remaining parts are stopped in reverse order of construction.
            m_asyncExecutor.shutdownNow();
            m_pageConverter.terminate();
            m_jobProcessor.terminate();
            m_statistics.terminate();
            m_errorCache.terminate();
            m_cache.terminate();
            logInfo("DC ServerManager terminated");
        }
    }

    // - Conversion --------------------------------------------------------

    /**
     * Runs one job and returns its result, or null with the ErrorCode in the result properties.
     */
    public InputStream convert(@NonNull String jobType, @NonNull HashMap<String, Object> jobProperties, @NonNull HashMap<String, Object> resultProperties) {
        // A new ManagedJob per call; the shared state lives in the caches and the job processor.
        return new ManagedJob(this, m_jobProcessor, m_jobProcessor.getQueueMonitor()).process(jobType, jobProperties, resultProperties);
    }

    /**
     * Queues the job in the background; the input file is deleted once it has run.
     */
    public void convertAsync(@NonNull String jobType, @NonNull HashMap<String, Object> jobProperties) {
        // Both counters rise before the task is queued and fall in the finally block, so queued
        // and running tasks are counted until they end, even when a conversion throws.
        m_statistics.incrementAsyncQueueCount();
        m_asyncCount.incrementAndGet();
        m_asyncExecutor.execute(() -> {
            try {
                // The result is closed unread and a fresh result map is discarded; only the side
                // effects of the run, such as a new cache entry, remain.
                IOUtils.closeQuietly(convert(jobType, jobProperties, new HashMap<>(8)));
            } finally {
                // The input file is deleted whether the conversion succeeded or not.
                FileUtils.deleteQuietly((File) jobProperties.get("InputFile"));
                m_asyncCount.decrementAndGet();
                m_statistics.decrementAsyncQueueCount();
            }
        });
    }

    /**
     * The three page-conversion calls pass straight through to the page converter.
     */
    public String beginPageConversion(String jobType, @NonNull HashMap<String, Object> jobProperties, @NonNull HashMap<String, Object> resultProperties) {
        return m_pageConverter.beginConversion(jobType, jobProperties, resultProperties);
    }

    public InputStream getConversionPage(@NonNull String jobId, int pageNumber, @NonNull HashMap<String, Object> jobProperties, @NonNull HashMap<String, Object> resultProperties) {
        return m_pageConverter.getPage(jobId, pageNumber, jobProperties, resultProperties);
    }

    public void endPageConversion(@NonNull String jobId, @NonNull HashMap<String, Object> jobProperties, @NonNull HashMap<String, Object> resultProperties) {
        m_pageConverter.endConversion(jobId, jobProperties, resultProperties);
    }

    // - Accessors ---------------------------------------------------------

    public boolean isRunning() {
        return m_isRunning.get();
    }

    public ServerConfig getServerConfig() {
        return m_serverConfig;
    }

    public Cache getCache() {
        return m_cache;
    }

    public ErrorCache getErrorCache() {
        return m_errorCache;
    }

    public LTStatistics getStatistics() {
        return m_statistics;
    }

    public Map<BackendType, EngineStatus> getEngineStatus() {
        return m_jobProcessor.getEngineStatus();
    }

    public List<String> getServerErrors() {
        // Returns a copy made under the list's lock, so callers can iterate while errors are being
        // added.
        synchronized (m_serverErrors) {
            return new ArrayList<>(m_serverErrors);
        }
    }

    void implAddServerError(@NonNull String errorMessage) {
        // Every call is logged; only the first copy of a given message is kept in the list.
        logError(errorMessage);
        synchronized (m_serverErrors) {
            if (!m_serverErrors.contains(errorMessage)) {
                m_serverErrors.add(errorMessage);
            }
        }
    }

    public DocumentConverterInformation getMBean() {
        return m_mBean;
    }

    public void setMBean(DocumentConverterInformation mBean) {
        m_mBean = mBean;
    }

    public void setMetrics(DocumentConverterMetrics metrics) {
        m_metrics = metrics;
    }

    public LogData[] getAsyncLogData() {
        return new LogData[] { new LogData("asyncjobs", Integer.toString(m_asyncCount.get())) };
    }

    // - Files -------------------------------------------------------------

    public File createTempFile(@NonNull String prefix) {
        try {
            // A null suffix gives the default .tmp suffix. Null is returned when the file cannot
            // be created.
            return File.createTempFile(prefix, null, implGetScratchDir());
        } catch (IOException e) {
            logExcp(e);
        }
        return null;
    }

    public File createTempDir(@NonNull String prefix) {
        try {
            return Files.createTempDirectory(implGetScratchDir().toPath(), prefix).toFile();
        } catch (IOException e) {
            logExcp(e);
        }
        return null;
    }

    private File implGetScratchDir() {
        final File scratchDir = new File(m_serverConfig.ENGINE_SCRATCHDIR);
        // The scratch directory is recreated on each use in case it was removed after start-up.
        validateOrMkdir(scratchDir);
        return scratchDir;
    }

    /**
     * True only when the directory exists and is writable after the attempt. Creation failures are
     * logged, not thrown.
     */
    public static boolean validateOrMkdir(@Nullable File directory) {
        if (null == directory) {
            return false;
        }
        try {
            FileUtils.forceMkdir(directory);
        } catch (IOException e) {
            logExcp(e);
        }
        return directory.isDirectory() && directory.canWrite();
    }

    public static String getAdjustedFileURL(@NonNull File file) {
        return file.getAbsoluteFile().toURI().toASCIIString().replaceFirst("^file:/+", "file:///");
    }

    /**
     * Starts the hash of an input: the MD5 of the file content (or of the URL without a file),
     * followed by the locale when one is given.
     */
    public static StringBuilder getFileHashBuilder(@Nullable File inputFile, @Nullable String inputURL, @Nullable String locale) {
        String hash = null;
        // An unreadable file falls through to the URL branch. A read error leaves the hash null
        // and returns null, even when a URL was given.
        if ((null != inputFile) && inputFile.canRead()) {
            try (final InputStream inputStm = new FileInputStream(inputFile)) {
                hash = DigestUtils.md5Hex(inputStm);
            } catch (IOException e) {
                logExcp(e);
            }
        } else if (null != inputURL) {
            hash = DigestUtils.md5Hex(inputURL);
        }
        if (null == hash) {
            return null;
        }
        final StringBuilder ret = new StringBuilder(256).append(hash);
        if ((null != locale) && (locale.length() > 0)) {
            // Everything except ASCII letters and digits is removed from the locale, e.g. md5 plus
            // en-US gives <md5>-enUS.
            ret.append('-').append(locale.replaceAll("[^a-zA-Z0-9]", ""));
        }
        return ret;
    }

    public static void close(@Nullable Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    /**
     * Sleeps for the given time. An interrupt ends the sleep early, with the interrupt flag set
     * again, unless ignoreInterrupt asks to sleep on.
     */
    public static void sleepThread(long millis, boolean ignoreInterrupt) {
        // The remaining time is recomputed from a fixed end time, so a sleep that resumes after an
        // ignored interrupt does not restart the full period. Zero or a negative value returns at
        // once.
        final long endTimeMillis = System.currentTimeMillis() + millis;
        for (long leftMillis = millis; leftMillis > 0; leftMillis = endTimeMillis - System.currentTimeMillis()) {
            try {
                Thread.sleep(leftMillis);
            } catch (InterruptedException e) {
                if (!ignoreInterrupt) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // - HTTP --------------------------------------------------------------

    public static int getHTTPConnectTimeoutMillis(@Nullable ServerType serverType) {
        return HTTP_CONNECT_TIMEOUT_MILLIS;
    }

    public static int getHTTPReadTimeoutMillis(@Nullable ServerType serverType) {
        return HTTP_READ_TIMEOUT_MILLIS;
    }

    /**
     * Opens a connection to the URL, following redirects, after the decorator has set it up; null
     * when the URL is invalid or the decorator reports an error.
     */
    public static URLConnection getValidatedFinalURLConnection(@NonNull String urlString, Optional<Function<URLConnection, Optional<OXException>>> decorator) {
        try {
            // openConnection does not connect; the settings below and the decorator apply before
            // the first request.
            final URLConnection urlConnection = new URL(urlString).openConnection();
            final ServerManager serverManager = get();

            // The configured socket factory is used only for HTTPS, and only once an instance with
            // a factory exists.
            if ((urlConnection instanceof HttpsURLConnection) && (null != serverManager) && (null != serverManager.m_sslSocketFactory)) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(serverManager.m_sslSocketFactory);
            }
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).setInstanceFollowRedirects(true);
            }

            // An absent decorator counts as no error. A reported error is logged and no connection
            // is returned.
            final Optional<OXException> error = decorator.isPresent() ? decorator.get().apply(urlConnection) : Optional.empty();
            if (error.isPresent()) {
                logExcp(error.get());
                return null;
            }
            return urlConnection;
        } catch (IOException e) {
            logExcp(e);
        }
        return null;
    }

    /**
     * Copies the content of the URL to the output file and hands back the extension of the
     * resolved resource; null when nothing could be read.
     */
    public static File resolveURL(@NonNull String urlString, @NonNull File outputFile, @Nullable MutableWrapper<String> extensionWrapper) {
        // The decorator only sets the fixed timeouts and never reports an error.
        final URLConnection urlConnection = getValidatedFinalURLConnection(urlString, Optional.of(urlConnectionToDecorate -> {
            urlConnectionToDecorate.setConnectTimeout(HTTP_CONNECT_TIMEOUT_MILLIS);
            urlConnectionToDecorate.setReadTimeout(HTTP_READ_TIMEOUT_MILLIS);
            return Optional.empty();
        }));

        if (null != urlConnection) {
            try (final InputStream inputStm = urlConnection.getInputStream()) {
                FileUtils.copyInputStreamToFile(inputStm, outputFile);
                if (null != extensionWrapper) {
                    final String contentType = urlConnection.getContentType();
                    // A content type beginning with application/pdf gives pdf. Otherwise the
                    // extension comes from the path of the URL finally read, after redirects,
                    // lowercased: a/Report.DOCX gives docx, and a path without an extension gives
                    // "".
                    extensionWrapper.set(((null != contentType) && contentType.startsWith("application/pdf")) ?
                        "pdf" : FilenameUtils.getExtension(urlConnection.getURL().getPath()).toLowerCase());
                }
                // An empty download returns null, but the empty file is left in place.
                return (outputFile.length() > 0) ? outputFile : null;
            } catch (IOException e) {
                logExcp(e);
            }
        }
        return null;
    }

    // - Logging -----------------------------------------------------------

    public static boolean isLogTrace() { return LOG.isTraceEnabled(); }
    public static boolean isLogDebug() { return LOG.isDebugEnabled(); }
    public static boolean isLogInfo() { return LOG.isInfoEnabled(); }
    public static boolean isLogWarn() { return LOG.isWarnEnabled(); }
    public static boolean isLogError() { return LOG.isErrorEnabled(); }

    /**
     * Each method checks its level first, so the message is not formatted when that level is off.
     */
    public static void logTrace(String message, LogData... logData) { if (isLogTrace()) LOG.trace(implFormat(message, null, logData)); }
    public static void logTrace(String message, Map<String, Object> jobProperties, LogData... logData) { if (isLogTrace()) LOG.trace(implFormat(message, jobProperties, logData)); }
    public static void logDebug(String message, LogData... logData) { if (isLogDebug()) LOG.debug(implFormat(message, null, logData)); }
    public static void logDebug(String message, Map<String, Object> jobProperties, LogData... logData) { if (isLogDebug()) LOG.debug(implFormat(message, jobProperties, logData)); }
    public static void logInfo(String message, LogData... logData) { if (isLogInfo()) LOG.info(implFormat(message, null, logData)); }
    public static void logInfo(String message, Map<String, Object> jobProperties, LogData... logData) { if (isLogInfo()) LOG.info(implFormat(message, jobProperties, logData)); }
    public static void logWarn(String message, LogData... logData) { if (isLogWarn()) LOG.warn(implFormat(message, null, logData)); }
    public static void logWarn(String message, Map<String, Object> jobProperties, LogData... logData) { if (isLogWarn()) LOG.warn(implFormat(message, jobProperties, logData)); }
    public static void logError(String message, LogData... logData) { if (isLogError()) LOG.error(implFormat(message, null, logData)); }
    public static void logError(String message, Map<String, Object> jobProperties, LogData... logData) { if (isLogError()) LOG.error(implFormat(message, jobProperties, logData)); }

    /**
     * Always logged at error level, with the stack trace.
     */
    public static void logExcp(Exception e) {
        LOG.error("DC exception caught", e);
    }

    /**
     * Appends the log data and the file name of the job as " (name: value, ...)".
     */
    private static String implFormat(String message, @Nullable Map<String, Object> jobProperties, @Nullable LogData[] logData) {
        // Example: message "DC x" with exitcode 1 and file name a.pdf gives "DC x (exitcode: 1,
        // filename: a.pdf)". The file name is always last, and no parentheses are added when there
        // is no data.
        final List<LogData> allLogData = new ArrayList<>();
        if (null != logData) {
            Collections.addAll(allLogData, logData);
        }
        final Object fileName = (null != jobProperties) ? jobProperties.get("info_Filename") : null;
        if (null != fileName) {
            allLogData.add(new LogData("filename", fileName.toString()));
        }
        final StringBuilder ret = new StringBuilder(256).append(message);
        for (int i = 0; i < allLogData.size(); ++i) {
            final LogData curLogData = allLogData.get(i);
            ret.append((0 == i) ? " (" : ", ").append(curLogData.getName()).append(": ").append(curLogData.getValue());
        }
        return allLogData.isEmpty() ? ret.toString() : ret.append(')').toString();
    }

    // - Members -----------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(ServerManager.class);
    /**
     * volatile so that an instance set by newInstance is seen by get() on other threads.
     */
    private static volatile ServerManager m_instance = null;

    private final ServerConfig m_serverConfig;
    private final SSLSocketFactory m_sslSocketFactory;
    private final Cache m_cache;
    private final ErrorCache m_errorCache;
    private final JobProcessor m_jobProcessor;
    private final LTStatistics m_statistics;
    private final PageConverter m_pageConverter;
    /**
     * A single thread runs async jobs one at a time in submission order. As a daemon thread it
     * does not keep the JVM alive.
     */
    private final ExecutorService m_asyncExecutor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "DC async job");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The number of queued and running async jobs, reported by getAsyncLogData.
     */
    private final AtomicInteger m_asyncCount = new AtomicInteger();
    /**
     * True from construction until terminate.
     */
    private final AtomicBoolean m_isRunning = new AtomicBoolean(true);
    /**
     * Guarded by synchronizing on the list itself.
     */
    private final List<String> m_serverErrors = new ArrayList<>();
    private volatile DocumentConverterInformation m_mBean = null;
    private volatile DocumentConverterMetrics m_metrics = null;
}
