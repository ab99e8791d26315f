/*
 * Builds the document converter's settings from a ConfigurationService. The constructor runs
 * implReadConfig once, and it overwrites the public field defaults with the configured keys. An
 * integer entry counts as absent when it returns Integer.MIN_VALUE, and a text entry counts as
 * absent when it returns an empty string. Some values are clamped as they are read. The low queue
 * limit is bounded by the high limit, so it must be read after the high limit. SERVER_LOGFILE and
 * SERVER_LOGLEVEL are static, so any instance that reads a non-empty entry overwrites them for
 * every instance.
 */
package com.calralia.documentconverter.impl;

import com.calralia.config.ConfigurationService;
import com.calralia.documentconverter.NonNull;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfig {
    /**
     * Java runs the field initializers below before this body, even though they appear later in
     * the source, so implReadConfig always starts from those defaults.
     */
    public ServerConfig(final @NonNull ConfigurationService configService) {
        implReadConfig(configService);
    }

    public String ENGINE_INSTALLDIR								= "/opt/readerEngine";
    public String ENGINE_CACHEDIR								= "/var/spool/open-xchange/documentconverter/readerEngine.cache";
    public int ENGINE_CACHEDIR_DEPTH                            = 0;
    public String ENGINE_SCRATCHDIR								= "/var/spool/open-xchange/documentconverter/readerEngine.scratch";
    /**
     * The default sits inside the default scratch directory, and both paths are replaced together
     * when scratchDir is configured.
     */
    public String ENGINE_LTSDIR                                 = "/var/spool/open-xchange/documentconverter/readerEngine.scratch/oxdc.lts";
    /**
     * Stays null unless errorDir is configured with a non-empty value.
     */
    public String ENGINE_ERRORDIR								= null;
    public String ENGINE_URL_BLACKLIST_FILE						= "/opt/open-xchange/etc/readerEngine.blacklist";
    public String ENGINE_URL_WHITELIST_FILE						= "/opt/open-xchange/etc/readerEngine.whitelist";
    public int  ENGINE_URL_LINK_LIMIT				       	    = 120;
    public String ENGINE_URL_LINK_PROXY   						= null;
    public URL ENGINE_REMOTE_BASEURL                            = null;
    /**
     * Null means no remote cache URLs. It also stays null when the configured entry contains no
     * usable http URL.
     */
    public URL[] ENGINE_REMOTE_CACHEURLS                        = null;
    public int  ENGINE_JOB_PROCESSOR_COUNT                      = 3;
    public int  ENGINE_JOB_PROCESSOR_POOLSIZE                   = 0;
    public int  ENGINE_JOB_RESTART_COUNT                        = 50;
    public boolean  ENGINE_JOB_RESTART_AFTER_TIMEOUT            = false;
    public long ENGINE_JOB_EXECUTION_TIMEOUT_MILLISECONDS       = 60000;
    public long ENGINE_MAX_VMEM_MB                              = 2048;
    public long ENGINE_MAX_SOURCEFILESIZE_MB                    = 128;
    public long ENGINE_MIN_FREE_VOLUMESIZE_MB                   = 1024;
    /**
     * The configured maxCacheSizeMB is copied without clamping, so a negative value can be stored
     * here.
     */
    public long ENGINE_MAX_CACHESIZE_MB        					= -1;
    public long ENGINE_MAX_CACHEENTRIES                         = -1;
    /**
     * 30 days, that is 30 * 86,400 = 2,592,000 seconds.
     */
    public long ENGINE_CACHEENTRY_TIMEOUT_SECONDS               = 30 * 24 * 60 * 60;
    public long PDFTOOL_MAX_VMEM_MB                             = 1024;
    public boolean SERVLET_ENGINE_LOCAL_FILE_URLS               = false;
    /**
     * 600 seconds. The auto cleanup timeout below is 900 seconds.
     */
    public long ENGINE_ERROR_CACHE_TIMEOUT_SECONDS              = 10 * 60;
    public long ENGINE_AUTO_CLEANUP_TIMEOUT_SECONDS             = 15 * 60;
    public int  ENGINE_ERROR_CACHE_MAX_CYCLE_COUNT              = 5;
    public int  ENGINE_JOB_QUEUE_COUNT_LIMIT_HIGH               = 300;
    /**
     * The default low limit of 240 is below the default high limit of 300, which matches the rule
     * implReadConfig enforces on configured values.
     */
    public int  ENGINE_JOB_QUEUE_COUNT_LIMIT_LOW                = 240;
    public int  ENGINE_JOB_QUEUE_TIMEOUT_SECONDS                = 300;
    public int  PDF_JPEG_QUALITY_PERCENTAGE                     = 75;
    /**
     * Static, unlike the other settings, so the value is shared by all instances.
     */
    public static String SERVER_LOGFILE                         = null;
    public static String SERVER_LOGLEVEL                        = null;

    /**
     * Overrides each field only when its entry is present, and a text field only when its entry
     * is not empty. Missing entries leave the field initializer values in place.
     */
    void implReadConfig(final @NonNull ConfigurationService configService) {
        // These start values are the same "absent" sentinels used as lookup defaults, so each
        // assignment inside a condition below either changes the variable or leaves a value that
        // is ignored.
        String curStringEntry = "";
        int curIntEntry = Integer.MIN_VALUE;

        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.installDir", ""))) {
            this.ENGINE_INSTALLDIR = curStringEntry;
        }

        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.cacheDir", ""))) {
            ENGINE_CACHEDIR = curStringEntry;
        }

        // A configured value of exactly Integer.MIN_VALUE cannot be told apart from a missing
        // entry, so it is ignored like every other integer key here.
        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.cacheDirDepth", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_CACHEDIR_DEPTH = curIntEntry;

        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.scratchDir", ""))) {
            // The configured value names a parent directory. For example, "/data/dc" gives
            // "/data/dc/oxdc.tmp" and "/data/dc/oxdc.lts".
            this.ENGINE_SCRATCHDIR = new File(curStringEntry, "oxdc.tmp").toString();
            this.ENGINE_LTSDIR = new File(curStringEntry, "oxdc.lts").toString();
        }

        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.errorDir", "")))
            this.ENGINE_ERRORDIR = curStringEntry;

        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.blacklistFile", "")))
            this.ENGINE_URL_BLACKLIST_FILE = curStringEntry;

        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.whitelistFile", "")))
            this.ENGINE_URL_WHITELIST_FILE = curStringEntry;

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.urlLinkLimit", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_URL_LINK_LIMIT = curIntEntry;

        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.urlLinkProxy", "")))
            this.ENGINE_URL_LINK_PROXY = curStringEntry;

        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.RemoteCacheUrls", ""))) {
            final StringTokenizer     tokenizer = new StringTokenizer(curStringEntry, " \t\n\r\f,;");
            final ArrayList<URL>      urlList   = new ArrayList<URL>();

            while (tokenizer.hasMoreTokens()) {
                final String curToken = tokenizer.nextToken();

                // Tokens that do not start with "http" are dropped without a warning. Tokens
                // starting with "https" pass this check.
                if (curToken.startsWith("http")) {
                    try {
                        urlList.add(new URL(curToken));
                    } catch (Exception e) {
                    	if (LOG.isWarnEnabled())
                    		LOG.warn("com.calralia.documentconverter.RemoteCacheUrls contains an invalid http URL: " + curToken);
                    }
                }
            }

            // An empty list is stored as null instead of a zero-length array.
            this.ENGINE_REMOTE_CACHEURLS = urlList.isEmpty() ? null : urlList.toArray(new URL[urlList.size()]);
        }

        // Clamped to at least 1, so a configured 0 or -3 becomes 1.
        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.jobProcessorCount", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_JOB_PROCESSOR_COUNT = Math.max(1, curIntEntry);

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.jobRestartCount", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_JOB_RESTART_COUNT = Math.max(0, curIntEntry);

        // Unlike the integer keys, this is always assigned. When the key is missing, the result is
        // the false default passed here, not the field initializer.
        this.ENGINE_JOB_RESTART_AFTER_TIMEOUT = configService.getBoolProperty("com.calralia.documentconverter.jobRestartAfterTimeout", false);

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.processorPoolSize", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_JOB_PROCESSOR_POOLSIZE = Math.max(0, curIntEntry);

        // The int is widened to long and clamped to at least 1 millisecond.
        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.jobExecutionTimeoutMilliseconds", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_JOB_EXECUTION_TIMEOUT_MILLISECONDS = Math.max(1, curIntEntry);

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.maxVMemMB", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_MAX_VMEM_MB = curIntEntry;

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.pdftoolMaxVMemMB", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.PDFTOOL_MAX_VMEM_MB = curIntEntry;

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.maxSourceFileSizeMB", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_MAX_SOURCEFILESIZE_MB = Math.max(1, curIntEntry);

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.minFreeVolumeSizeMB", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_MIN_FREE_VOLUMESIZE_MB = curIntEntry;

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.maxCacheSizeMB", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_MAX_CACHESIZE_MB = curIntEntry;

        // Clamped to the range 0 to 15,000,000, so -5 becomes 0 and 20,000,000 becomes 15,000,000.
        // The -1 default survives only when the key is absent.
        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.maxCacheEntries", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_MAX_CACHEENTRIES = Math.min(Math.max(curIntEntry, 0), 15000000);

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.cacheEntryTimeoutSeconds", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_CACHEENTRY_TIMEOUT_SECONDS = curIntEntry;

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.errorCacheTimeoutSeconds", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_ERROR_CACHE_TIMEOUT_SECONDS = curIntEntry;

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.autoCleanupTimeoutSeconds", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_AUTO_CLEANUP_TIMEOUT_SECONDS = curIntEntry;

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.errorCacheMaxCycleCount", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_ERROR_CACHE_MAX_CYCLE_COUNT = curIntEntry;

        // Floored at 0. The low limit below reads this updated value.
        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.jobQueueCountLimitHigh", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_JOB_QUEUE_COUNT_LIMIT_HIGH = Math.max(0, curIntEntry);

        // The low limit is kept strictly below the high limit where possible. With high 300, a
        // configured 400 becomes 299. With high 0, min gives -1 and max raises it to 0, so low
        // then equals high. If the key is missing, the low limit stays at 240 even when the high
        // limit was configured lower.
        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.jobQueueCountLimitLow", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_JOB_QUEUE_COUNT_LIMIT_LOW = Math.max(0, Math.min(curIntEntry, this.ENGINE_JOB_QUEUE_COUNT_LIMIT_HIGH - 1));

        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.jobQueueTimeoutSeconds", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.ENGINE_JOB_QUEUE_TIMEOUT_SECONDS = Math.max(0, curIntEntry);

        // Always assigned, so a missing key resets this to false.
        this.SERVLET_ENGINE_LOCAL_FILE_URLS = configService.getBoolProperty("com.calralia.documentconverter.servletLocalFileUrls", false);

        // Stored without clamping to a 0 to 100 range.
        if ((curIntEntry = configService.getIntProperty("com.calralia.documentconverter.pdf.jpegQualityPercentage", Integer.MIN_VALUE)) != Integer.MIN_VALUE)
            this.PDF_JPEG_QUALITY_PERCENTAGE = curIntEntry;

        // The assignment goes to the static field, so it affects every instance.
        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.logFile", ""))) {
            SERVER_LOGFILE = curStringEntry;
        }

        if (!"".equals(curStringEntry = configService.getProperty("com.calralia.documentconverter.logLevel", ""))) {
            SERVER_LOGLEVEL = curStringEntry;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(ServerConfig.class);
    /**
     * Starts with capacity 8. Nothing in this class reads or writes this map.
     */
    protected HashMap<String, Object>		m_userData = new HashMap<String, Object>(8);
}
