/*
 * Handles one conversion request. A request is answered in a fixed order: an error-cache entry for
 * its hash, then a result-cache entry, then, for a local job that is within the queue limit, a run
 * on the job processor whose successful result is written to the cache. The caller's jobProperties
 * carry the temporary output file only while process runs. resultProperties carry the ResultBuffer
 * bytes from the run back to process, and only the ErrorCode goes back to the caller. implRun
 * turns the processor's asynchronous status callbacks into a blocking wait, using a latch and two
 * once-only flags.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.Nullable;
import com.calralia.documentconverter.impl.api.ICacheEntry;
import com.calralia.documentconverter.impl.api.IJob;
import com.calralia.documentconverter.impl.api.IQueueMonitor;
import com.calralia.documentconverter.impl.api.JobEntry;
import com.calralia.documentconverter.impl.api.JobStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;

/**
 * One conversion request: answered from the error cache or the result cache when they know its
 * hash, else run on the job processor, within the queue limits, and its result cached.
 */
class ManagedJob {

    /**
     * queueMonitor may be null; then there is no queue limit check and no scheduling is counted.
     */
    ManagedJob(@NonNull ServerManager serverManager, @NonNull JobProcessor jobProcessor, @Nullable IQueueMonitor queueMonitor) {
        m_serverManager = serverManager;
        m_jobProcessor = jobProcessor;
        m_queueMonitor = queueMonitor;
    }

    ManagedJob(@NonNull ServerManager serverManager, @NonNull JobProcessor jobProcessor) {
        this(serverManager, jobProcessor, null);
    }

    /**
     * Returns the result, or null with the ErrorCode in the result properties.
     */
    InputStream process(@NonNull String jobType, @NonNull HashMap<String, Object> jobProperties, @NonNull HashMap<String, Object> resultProperties) {
        final Cache cache = m_serverManager.getCache();
        final ErrorCache errorCache = m_serverManager.getErrorCache();
        final File outputFile = m_serverManager.createTempFile("oxcs");
        final IJob job = createServerJob(jobType, resultProperties);
        final String remoteCacheHash = (String) jobProperties.get("RemoteCacheHash");
        // Requests without a Priority run at MEDIUM.
        final JobPriority jobPriority = (JobPriority) jobProperties.getOrDefault("Priority", JobPriority.MEDIUM);
        JobError jobError = JobError.NONE;
        byte[] result = null;

        // Set before addJobProperties so the job receives the output file along with the caller's
        // properties; removed again at the end.
        jobProperties.put("OutputFile", outputFile);

        if (null != job) {
            job.addJobProperties(jobProperties);
        }

        // A remote hash takes precedence and needs no job, so an unknown job type can still be
        // answered from the caches. The hash is null when neither exists.
        final String hash = (null != remoteCacheHash) ? remoteCacheHash : ((null != job) ? job.getHash() : null);
        // Never scheduled; it only carries the statistics for a request answered from a cache.
        final JobEntry cacheJobEntry = new JobEntry(job, UUID.randomUUID().toString(), hash, jobPriority, null);
        final JobError cachedJobError = errorCache.getJobErrorForHash(hash);
        // The result cache is consulted only when the error cache knows nothing for this hash.
        final ICacheEntry cacheEntry = (null == cachedJobError) ? cache.getEntry(hash) : null;

        // Neither a job nor a hash: nothing can be looked up or run.
        if ((null == job) && (null == remoteCacheHash)) {
            jobError = JobError.GENERAL;
        } else if (null != cachedJobError) {
            jobError = cachedJobError;
            cacheJobEntry.setErrorCacheHit(true);
        } else if (null != cacheEntry) {
            resultProperties.putAll(cacheEntry.getResultProperties());
            result = cacheEntry.getResultContent();
            cache.touchEntry(hash);
            cacheJobEntry.setCacheHit(true);
        } else if (null != remoteCacheHash) {
            jobError = JobError.GENERAL;
        } else if ((null != m_queueMonitor) && m_queueMonitor.isQueueLimitReached()) {
            jobError = JobError.MAX_QUEUE_COUNT;
        } else {
            // The run writes its bytes to resultProperties under ResultBuffer, which is read back
            // here.
            jobError = implRun(job, jobPriority, hash);
            result = (byte[]) resultProperties.get("ResultBuffer");

            if ((JobError.NONE == jobError) && (null != result)) {
                final ICacheEntry newCacheEntry = cache.startNewEntry(hash);
                if (null != newCacheEntry) {
                    // Persisting reads resultProperties while ResultBuffer is still in them; an
                    // entry that fails to persist is cleared instead of added, and endNewEntry is
                    // called either way.
                    if (newCacheEntry.updateAndMakePersistent(resultProperties)) {
                        cache.addEntry(newCacheEntry, true);
                    } else {
                        newCacheEntry.clear();
                    }
                    cache.endNewEntry(newCacheEntry);
                }
            }
            // A queue timeout or a full queue is not reported to the error cache for this hash;
            // every other outcome, success included, is.
            if ((JobError.QUEUE_TIMEOUT != jobError) && (JobError.MAX_QUEUE_COUNT != jobError)) {
                errorCache.notifyJobFinish(hash, jobError);
            }
        }

        // Only cache and error-cache hits are reported through cacheJobEntry. A run job's entry is
        // the one passed to the scheduling callback in implRun.
        if (cacheJobEntry.isCacheHit() || cacheJobEntry.isErrorCacheHit()) {
            cacheJobEntry.setJobError(jobError);
            cacheJobEntry.setJobStatus((JobError.NONE == jobError) ? JobStatus.FINISHED : JobStatus.ERROR);
            m_serverManager.getStatistics().statusChanged(cacheJobEntry.getJobId(), cacheJobEntry);
        }

        // The bytes are not returned in resultProperties; the caller gets them only through the
        // returned stream.
        resultProperties.remove("ResultBuffer");
        resultProperties.put("ErrorCode", jobError.errorCode());
        m_serverManager.getStatistics().incrememtUserRequestCount(jobProperties, resultProperties);

        jobProperties.remove("OutputFile");
        // The result is already held in memory, so the temporary output file can go.
        FileUtils.deleteQuietly(outputFile);

        // Null on any error, and also when a run reported NONE but left no ResultBuffer.
        return ((JobError.NONE == jobError) && (null != result)) ? new ByteArrayInputStream(result) : null;
    }

    /**
     * Creates the job class for a job type; null for an unknown type.
     */
    static IJob createServerJob(String jobType, @NonNull HashMap<String, Object> resultProperties) {
        // Every job starts with a fresh property map; the caller's properties are added later
        // through addJobProperties.
        final HashMap<String, Object> jobProperties = new HashMap<>(12);
        // A switch on a null String throws NullPointerException, so null is mapped to "" and ends
        // in default.
        switch ((null != jobType) ? jobType : "") {
            case "pdf": return new PDFJob(jobProperties, resultProperties);
            case "pdf2grf": return new PDF2GRFJob(jobProperties, resultProperties);
            case "pdf2svg": return new PDF2SVGJob(jobProperties, resultProperties);
            case "dummyreaderengine": return new DummyReaderEngineJob(jobProperties, resultProperties);
            case "dummypdftool": return new DummyPDFToolJob(jobProperties, resultProperties);
            default: return null;
        }
    }

    /**
     * Schedules the job and waits until it has finished or left the queue; the queue monitor
     * counts it while it is scheduled.
     */
    private JobError implRun(@NonNull IJob job, @NonNull JobPriority jobPriority, String hash) {
        // Released exactly once, when the job finished, failed, or was removed before running;
        // jobError is set before each release.
        final CountDownLatch finishedLatch = new CountDownLatch(1);
        final AtomicReference<JobError> jobError = new AtomicReference<>(JobError.GENERAL);
        final AtomicBoolean scheduled = new AtomicBoolean(false);
        final AtomicBoolean schedulingFinished = new AtomicBoolean(false);

        // The callback can run on processor threads while this thread waits, so its shared state
        // is atomic.
        m_jobProcessor.scheduleJob(job, jobPriority, (jobId, param) -> {
            final JobEntry jobEntry = (JobEntry) param;
            final JobStatus jobStatus = jobEntry.getJobStatus();

            if (JobStatus.SCHEDULED == jobStatus) {
                // The compareAndSet reports the first SCHEDULED status only, even if SCHEDULED
                // arrives repeatedly.
                if ((null != m_queueMonitor) && scheduled.compareAndSet(false, true)) {
                    m_queueMonitor.jobScheduled(jobId);
                }
                return;
            }
            // True only for the first status after SCHEDULED. jobSchedulingFinished is called
            // once, and only if jobScheduled was called.
            final boolean leavesScheduling = schedulingFinished.compareAndSet(false, true);
            if (leavesScheduling && (null != m_queueMonitor) && scheduled.get()) {
                m_queueMonitor.jobSchedulingFinished(jobId);
            }
            // A REMOVED status that is not the first status after SCHEDULED is ignored; the wait
            // continues for FINISHED or ERROR.
            if ((JobStatus.FINISHED == jobStatus) || (JobStatus.ERROR == jobStatus)) {
                jobError.set(jobEntry.getJobError());
                finishedLatch.countDown();
            } else if ((JobStatus.REMOVED == jobStatus) && leavesScheduling) {
                // removed before it ran: the queue timeout
                jobError.set(JobError.QUEUE_TIMEOUT);
                finishedLatch.countDown();
            }
        }, hash);

        try {
            // Polls once a second, so a server that stops while the job is still queued ends the
            // wait with GENERAL within about one second.
            while (!finishedLatch.await(1, TimeUnit.SECONDS)) {
                if (!m_serverManager.isRunning()) {
                    return JobError.GENERAL;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return JobError.GENERAL;
        }
        return jobError.get();
    }

    /**
     * All three are fixed at construction; only m_queueMonitor may be null.
     */
    private final ServerManager m_serverManager;
    private final JobProcessor m_jobProcessor;
    private final IQueueMonitor m_queueMonitor;
}
