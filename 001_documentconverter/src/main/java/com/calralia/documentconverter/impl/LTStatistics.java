/*
 * Counts user requests per document type and job error, queue high-limit and low-limit hits and
 * queue timeouts, both for the current run and summed across restarts through a JSON file. The
 * constructor builds zeroed counters, loads the file with Gson when its directory is writable,
 * then zeroes the per-run part. Increment methods touch only per-run counters, and the long-term
 * getters add the loaded base to them. terminate writes the sums back once. All counters live in
 * one LTData object, whose transient fields hold the loaded base and are never written to the
 * file.
 */
package com.calralia.documentconverter.impl;

import com.google.common.base.Throwables;
import com.google.gson.Gson;
import com.calralia.documentconverter.DocumentInformation;
import com.calralia.documentconverter.DocumentType;
import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.Nullable;
import com.calralia.documentconverter.impl.api.ICache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class LTStatistics extends Statistics {

    public LTStatistics(@NonNull ServerManager serverManager, @Nullable JobProcessor jobProcessor, @Nullable ICache conversionCache) {
        super(serverManager, jobProcessor, conversionCache);

        // A null or empty configured directory falls back to "/tmp" on the next line.
        final String ltsDir = m_serverManager.getServerConfig().ENGINE_LTSDIR;

        m_ltsFile = new File((StringUtils.isNotEmpty(ltsDir) ? ltsDir : "/tmp"), LTS_FILENAME);

        // Every document type gets a zero counter for every job error in all three sets, so the
        // getters can chain get(...).get() even when no file is read.
        DocumentType.forEach(curDocumentType -> {
            final Map<JobError, AtomicLong> instanceMap = new HashMap<>();
            final Map<JobError, AtomicLong> longTermMap = new HashMap<>();
            final Map<JobError, AtomicLong> persistentMap = new HashMap<>();

            JobError.forEach(curJobError -> {
                instanceMap.put(curJobError, new AtomicLong(0));
                longTermMap.put(curJobError, new AtomicLong(0));
                persistentMap.put(curJobError, new AtomicLong(0));
            });

            m_ltData.instanceStatusCount.put(curDocumentType, instanceMap);
            m_ltData.longTermStatusCount.put(curDocumentType, longTermMap);
            m_ltData.persistentStatusCount.put(curDocumentType, persistentMap);
        });

        final File ltsParentDir = m_ltsFile.getParentFile();

        try {
            // A failed mkdir is not fatal here; the canWrite check below decides whether
            // persistence is used.
            FileUtils.forceMkdir(ltsParentDir);
        } catch (IOException e) { /* ignore error and check for directory later */ }

        if (ltsParentDir.canWrite()) {
            try {
                // Reading must come before the reset, because the loaded data also carries the
                // previous run's instance counts, which the reset zeroes. If reading throws, the
                // reset is skipped and the error is logged.
                implReadPersistentData();
                implResetInstanceData();
            } catch (Exception e) {
                ServerManager.logError("DC long term statistics error when reading statistics file: " + m_ltsFile.getPath(), new LogData("rootCause", Throwables.getRootCause(e).getMessage()));
            }
        } else {
            // A null file turns off both reading and writing, because each persistence method
            // checks it first.
            m_ltsFile = null;

            if (ServerManager.isLogError()) {
                ServerManager.logWarn("DC long term statistics directory could not be created or is write protected: " + ltsParentDir);
            }
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void terminate() {
        // compareAndSet lets the file be written at most once, even if terminate is called again
        // or from several threads.
        if (m_isRunnning.compareAndSet(true, false)) {
            try {
                implWritePersistentData();
            } catch (Exception e) {
                ServerManager.logExcp(e);
            }
        }

        super.terminate();
    }

    /**
     * Counts only when both maps are present, InputType maps to a document type, UserRequest is
     * TRUE and the result has an ErrorCode. The counter for that type and error then gains one.
     */
    public synchronized void incrememtUserRequestCount(@Nullable HashMap<String, Object> jobProperties, @Nullable HashMap<String, Object> resultProperties) {

        if ((null != jobProperties) && (null != resultProperties)) {

            final String inputType = (String) jobProperties.get("InputType");
            final DocumentInformation documentInformation = DocumentInformation.createFromExtension(inputType);
            final DocumentType documentType = (null != documentInformation) ? documentInformation.getDocumentType() : null;

            if (null != documentType) {
                final Boolean isUserRequest = (Boolean) jobProperties.get("UserRequest");

                // Comparing with null first keeps a missing UserRequest flag from failing on
                // unboxing.
                if ((null != isUserRequest) && isUserRequest && resultProperties.containsKey("ErrorCode")) {
                    m_ltData.instanceStatusCount.get(documentType).get(JobError.fromObject(resultProperties.get("ErrorCode"))).incrementAndGet();
                }
            } else if (ServerManager.isLogDebug()) {
                ServerManager.logDebug("DC detected user request without proper source input type set", jobProperties);
            }
        }
    }

    /**
     * These queue counters hold only the current run, and the LongTerm getters add the loaded base
     * to them.
     */
    public void incrementQueueCountLimitHighReached() {
        m_ltData.instanceQueueCountLimitHighReached.incrementAndGet();
    }

    public void incrementQueueCountLimitLowReached() {
        m_ltData.instanceQueueCountLimitLowReached.incrementAndGet();
    }

    public void incrementQueueTimeoutCount() {
        m_ltData.instanceQueueTimeoutCount.incrementAndGet();
    }

    //------------------------------------------------------------------------

    public long getRuntimeMillisInstance() {
        // m_startTimeMillis is set when the object is created, so this is the time since
        // construction.
        return System.currentTimeMillis() - m_startTimeMillis;
    }

    public long getRuntimeMillisLongTerm() {
        // The runtime read from the file plus this run's runtime.
        return m_ltData.persistentRuntimeMillis.get() + getRuntimeMillisInstance();
    }

    public long getUserRequestCount(@Nullable DocumentType documentType) {
        return implGetUserRequestCount(documentType, JobError.values());
    }

    public long getUserRequestCountFailed(@Nullable DocumentType documentType) {
        // Only the error codes in JOB_ERRORS_FAILURE count as failed. The plain count uses all
        // JobError values.
        return implGetUserRequestCount(documentType, JOB_ERRORS_FAILURE);
    }

    public long getUserRequestCountLongTerm(@Nullable DocumentType documentType) {
        return implGetUserRequestCountLongTerm(documentType, JobError.values());
    }

    public long getUserRequestCountLongTermFailed(@Nullable DocumentType documentType) {
        return implGetUserRequestCountLongTerm(documentType, JOB_ERRORS_FAILURE);
    }

    public double getUserRequestSuccessRatio(@Nullable DocumentType documentType) {
        final long requestCount = getUserRequestCount(documentType);
        final long failureCount = getUserRequestCountFailed(documentType);

        // For example, 200 requests with 10 failures give 1 - 10/200 = 0.95. With no requests the
        // ratio is 1.0, which avoids dividing by zero.
        return (requestCount > 0) ? (1.0 - (((double) failureCount) / requestCount)) : 1.0;
    }

    public double getUserRequestSuccessRatioLongTerm(@Nullable DocumentType documentType) {
        final long longTermRequestCount = getUserRequestCountLongTerm(documentType);
        final long longTermFailureCount = getUserRequestCountLongTermFailed(documentType);

        return (longTermRequestCount > 0) ? (1.0 - (((double) longTermFailureCount) / longTermRequestCount)) : 1.0;
    }

    public long getQueueLimitHighReachedCount() {
        return m_ltData.instanceQueueCountLimitHighReached.get();
    }

    public long getQueueLimitHighReachedCountLongTerm() {
        return m_ltData.persistentQueueCountLimitHighReached.get() + getQueueLimitHighReachedCount();
    }

    public long getQueueLimitLowReachedCount() {
        return m_ltData.instanceQueueCountLimitLowReached.get();
    }

    public long getQueueLimitLowReachedCountLongTerm() {
        return m_ltData.persistentQueueCountLimitLowReached.get() + getQueueLimitLowReachedCount();
    }

    public long getQueueTimeoutCount() {
        return m_ltData.instanceQueueTimeoutCount.get();
    }

    public long getQueueTimeoutCountLongTerm() {
        return m_ltData.persistentQueueTimeoutCount.get() + getQueueTimeoutCount();
    }

    //------------------------------------------------------------------------
    // private methods

    private long implGetUserRequestCount(@Nullable DocumentType documentType, @NonNull JobError[] jobErrorsToUse) {
        long ret = 0;

        // A null document type sums over all types; otherwise a one-element array limits the loop
        // to that type.
        for (DocumentType curDocumentType : ((null == documentType) ? DocumentType.values() : new DocumentType[]{ documentType })) {
            final Map<JobError, AtomicLong> instanceDocumentTypeMap = m_ltData.instanceStatusCount.get(curDocumentType);

            for (JobError curJobError : jobErrorsToUse) {
                ret += instanceDocumentTypeMap.get(curJobError).get();
            }
        }

        return ret;
    }

    private long implGetUserRequestCountLongTerm(@Nullable DocumentType documentType, @NonNull JobError[] jobErrorsToUse) {
        long ret = 0;

        for (DocumentType curDocumentType : ((null == documentType) ? DocumentType.values() : new DocumentType[]{ documentType })) {
            final Map<JobError, AtomicLong> persistentDocumentTypeMap = m_ltData.persistentStatusCount.get(curDocumentType);
            final Map<JobError, AtomicLong> instanceDocumentTypeMap = m_ltData.instanceStatusCount.get(curDocumentType);

            for (JobError curJobError : jobErrorsToUse) {
                // Each long-term count is the base loaded from the file plus this run's count,
                // e.g. 100 + 5 = 105.
                ret += (persistentDocumentTypeMap.get(curJobError).get() + instanceDocumentTypeMap.get(curJobError).get());
            }
        }

        return ret;
    }

    private void implReadPersistentData() throws Exception {
        // A missing or unreadable file leaves the zeroed counters from the constructor in place.
        if ((null != m_ltsFile) && m_ltsFile.isFile() && m_ltsFile.canRead()) {

            try (BufferedReader reader = new BufferedReader(new FileReader(m_ltsFile))) {
                // LTData has a no-arg constructor, so Gson runs its field initializers and the
                // transient fields start as zero or empty. If Gson returns null, as it does for an
                // empty file, the version access below throws and the constructor logs the error.
                LTData readData = new Gson().fromJson(reader, LTData.class);

                // A file older than VERSION_STATUS_COUNTS_ADDED is ignored entirely, and the
                // constructor's zeroed data stays.
                if (readData.version >= LTData.VERSION_STATUS_COUNTS_ADDED) {
                    // The whole object is replaced, so the maps built in the constructor are
                    // discarded. The last run's instance counts come along and are zeroed later by
                    // implResetInstanceData.
                    m_ltData = readData;

                    m_ltData.persistentRuntimeMillis.set(m_ltData.longTermRuntimeMillis.get());

                    DocumentType.forEach(curDocumentType -> {

                        // Document types or job errors absent from the file get empty maps or zero
                        // counters. This keeps later lookups from returning null.
                        if (!m_ltData.instanceStatusCount.containsKey(curDocumentType)) {
                            m_ltData.instanceStatusCount.put(curDocumentType, new HashMap<>());
                        }

                        if (!m_ltData.longTermStatusCount.containsKey(curDocumentType)) {
                            m_ltData.longTermStatusCount.put(curDocumentType, new HashMap<>());
                        }

                        if (!m_ltData.persistentStatusCount.containsKey(curDocumentType)) {
                            m_ltData.persistentStatusCount.put(curDocumentType, new HashMap<>());
                        }

                        Map<JobError, AtomicLong> instanceMap = m_ltData.instanceStatusCount.get(curDocumentType);
                        Map<JobError, AtomicLong> longTermMap = m_ltData.longTermStatusCount.get(curDocumentType);
                        Map<JobError, AtomicLong> persistentMap = new HashMap<>();

                        JobError.forEach(curJobError -> {

                            if (!instanceMap.containsKey(curJobError)) {
                                instanceMap.put(curJobError, new AtomicLong(0));
                            }

                            if (!longTermMap.containsKey(curJobError)) {
                                longTermMap.put(curJobError, new AtomicLong(0));
                            }

                            // the long term values read from file are the persistent base for further counting
                            persistentMap.put(curJobError, longTermMap.get(curJobError));
                        });

                        // The base map holds the same AtomicLong objects as longTermMap, not
                        // copies, so setting a long-term counter also changes the base.
                        m_ltData.persistentStatusCount.put(curDocumentType, persistentMap);
                    });

                    // A version 2 file has no stored queue counters, so their bases stay zero.
                    if (readData.version >= LTData.VERSION_QUEUE_LIMITS_ADDED) {
                        m_ltData.persistentQueueCountLimitHighReached.set(m_ltData.longTermQueueCountLimitHighReached.get());
                        m_ltData.persistentQueueCountLimitLowReached.set(m_ltData.longTermQueueCountLimitLowReached.get());
                        m_ltData.persistentQueueTimeoutCount.set(m_ltData.longTermQueueTimeoutCount.get());
                    }
                }

            }
        }
    }

    private void implWritePersistentData() throws Exception {
        if ((null != m_ltsFile) && m_ltsFile.getParentFile().canWrite()) {
            // Both runtimes are refreshed just before saving; the long-term value is the loaded
            // base plus the time since construction.
            m_ltData.instanceRuntimeMillis.set(getRuntimeMillisInstance());
            m_ltData.longTermRuntimeMillis.set(getRuntimeMillisLongTerm());

            // long term status map is stored in the persistant map AND current values
            DocumentType.forEach(curDocumentType -> JobError.forEach(curJobError ->
                    m_ltData.longTermStatusCount.get(curDocumentType).get(curJobError).set(m_ltData.persistentStatusCount.get(curDocumentType).get(curJobError).get() + m_ltData.instanceStatusCount.get(curDocumentType).get(curJobError).get())));

            // For example, a base of 7 high-limit hits plus 3 this run stores 10.
            m_ltData.longTermQueueCountLimitHighReached.set(m_ltData.persistentQueueCountLimitHighReached.get() + m_ltData.instanceQueueCountLimitHighReached.get());
            m_ltData.longTermQueueCountLimitLowReached.set(m_ltData.persistentQueueCountLimitLowReached.get() + m_ltData.instanceQueueCountLimitLowReached.get());
            m_ltData.longTermQueueTimeoutCount.set(m_ltData.persistentQueueTimeoutCount.get() + m_ltData.instanceQueueTimeoutCount.get());

            // FileWriter replaces the previous file. Gson skips the transient base fields, so only
            // instance and long-term values are written.
            try (PrintWriter writer = new PrintWriter(new FileWriter(m_ltsFile))) {
                new Gson().toJson(m_ltData, writer);
            }
        }
    }

    private void implResetInstanceData() throws Exception {
        // Stamps the current format version, so the next write records VERSION even when an older
        // file was read.
        m_ltData.version = LTData.VERSION;
        m_ltData.instanceRuntimeMillis.set(getRuntimeMillisInstance());

        DocumentType.forEach(curDocumentType -> {
            Map<JobError, AtomicLong> instanceMap = m_ltData.instanceStatusCount.get(curDocumentType);

            // Null checks let this run on any map shape, though read and construction both fill
            // every key.
            if (null != instanceMap) {
                JobError.forEach(curJobError -> {
                    final AtomicLong instanceCount = instanceMap.get(curJobError);

                    if (null != instanceCount) {
                        instanceCount.set(0);
                    }
                });
            }
        });

        // The queue counters read from the file also belong to the last run and are zeroed here.
        m_ltData.instanceQueueCountLimitHighReached.set(0);
        m_ltData.instanceQueueCountLimitLowReached.set(0);
        m_ltData.instanceQueueTimeoutCount.set(0);
    }

    //------------------------------------------------------------------------

    protected static final class LTData {

        /**
         * VERSION is written with each save. The other two constants mark the first file versions
         * holding status counts and queue counters, which implReadPersistentData compares against.
         */
        public static final int VERSION = 3;
        public static final int VERSION_STATUS_COUNTS_ADDED = 2;
        public static final int VERSION_QUEUE_LIMITS_ADDED = 3;

        protected LTData() {
            // nothing to do
        }

        protected int version = LTData.VERSION;
        /**
         * Each measure comes in three forms: instance (this run, saved), longTerm (the total saved
         * at terminate) and a transient persistent base loaded from the file.
         */
        protected AtomicLong instanceRuntimeMillis = new AtomicLong(0);
        protected AtomicLong longTermRuntimeMillis = new AtomicLong(0);
        /**
         * Transient, so Gson never writes or reads it; it holds the long-term runtime loaded at
         * start.
         */
        protected transient AtomicLong persistentRuntimeMillis = new AtomicLong(0);
        /**
         * Keyed by document type, then by job error; the constructor and implReadPersistentData
         * fill every key.
         */
        protected Map<DocumentType, Map<JobError, AtomicLong>> instanceStatusCount = new HashMap<>();
        protected Map<DocumentType, Map<JobError, AtomicLong>> longTermStatusCount = new HashMap<>();
        /**
         * Transient base for long-term status counts; rebuilt from longTermStatusCount on read.
         */
        protected transient Map<DocumentType, Map<JobError, AtomicLong>> persistentStatusCount = new HashMap<>();
        protected AtomicLong instanceQueueCountLimitHighReached = new AtomicLong(0);
        protected AtomicLong longTermQueueCountLimitHighReached = new AtomicLong(0);
        protected transient AtomicLong persistentQueueCountLimitHighReached = new AtomicLong(0);
        protected AtomicLong instanceQueueCountLimitLowReached = new AtomicLong(0);
        protected AtomicLong longTermQueueCountLimitLowReached = new AtomicLong(0);
        protected transient AtomicLong persistentQueueCountLimitLowReached = new AtomicLong(0);
        protected AtomicLong instanceQueueTimeoutCount = new AtomicLong(0);
        protected AtomicLong longTermQueueTimeoutCount = new AtomicLong(0);
        protected transient AtomicLong persistentQueueTimeoutCount = new AtomicLong(0);
    }

    //------------------------------------------------------------------------

    private long m_startTimeMillis = System.currentTimeMillis();
    /**
     * Starts true and is cleared by the first terminate, which alone writes the file.
     */
    private AtomicBoolean m_isRunnning = new AtomicBoolean(true);
    /**
     * Null when the directory is not writable, which turns off all file access.
     */
    private File m_ltsFile = null;
    /**
     * Replaced wholesale when a file of a supported version is read.
     */
    private LTData m_ltData = new LTData();

    private static final String LTS_FILENAME = "oxdclts.data";
    private static final JobError[] JOB_ERRORS_VALID = new JobError[]{JobError.NONE, JobError.PASSWORD, JobError.NO_CONTENT, JobError.MAX_SOURCESIZE};
    /**
     * The error codes that count as failures in the failed counts and success ratios.
     */
    private static final JobError[] JOB_ERRORS_FAILURE = new JobError[]{JobError.GENERAL, JobError.TIMEOUT, JobError.DISPOSED, JobError.UNSUPPORTED, JobError.OUT_OF_MEMORY, JobError.PDFTOOL, JobError.MAX_QUEUE_COUNT, JobError.QUEUE_TIMEOUT };
}
