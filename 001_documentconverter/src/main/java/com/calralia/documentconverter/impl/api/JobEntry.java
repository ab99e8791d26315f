/*
 * Holds the state of one scheduled job. Its identity (job, id, hash, priority, listener) is fixed,
 * its status and error are guarded by the object's monitor, and its three cache and scheduling
 * flags are volatile. The creation time is taken when the entry is built, the start time when the
 * status becomes RUNNING, and the end time when it becomes FINISHED, ERROR or REMOVED. The time
 * getters derive queue, conversion and total job durations from these timestamps, using the
 * current time for any end not yet reached.
 */
package com.calralia.documentconverter.impl.api;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.Nullable;

/**
 * One scheduled job with its id, hash, priority, status, error and timing. The queue, conversion
 * and job times are measured from creation, from the start of the run and from its end.
 */
public class JobEntry {

    public JobEntry(@Nullable IJob job, @NonNull String jobId, String hash, @NonNull JobPriority jobPriority, @Nullable IJobStatusListener statusListener) {
        m_job = job;
        m_jobId = jobId;
        m_hash = hash;
        m_jobPriority = jobPriority;
        m_statusListener = statusListener;
    }

    public IJob getJob() { return m_job; }
    public String getJobId() { return m_jobId; }
    public String getHash() { return m_hash; }
    public JobPriority getJobPriority() { return m_jobPriority; }
    public IJobStatusListener getStatusListener() { return m_statusListener; }

    public synchronized JobStatus getJobStatus() { return m_jobStatus; }

    /**
     * Sets the status and takes the time of the run's start and end.
     */
    public synchronized void setJobStatus(@NonNull JobStatus jobStatus) {
        // A second RUNNING overwrites the start time, and each terminal status overwrites the end
        // time; any other status leaves both times unchanged.
        if (JobStatus.RUNNING == jobStatus) {
            m_startTimeMillis = System.currentTimeMillis();
        } else if ((JobStatus.FINISHED == jobStatus) || (JobStatus.ERROR == jobStatus) || (JobStatus.REMOVED == jobStatus)) {
            m_endTimeMillis = System.currentTimeMillis();
        }
        m_jobStatus = jobStatus;
    }

    public synchronized JobError getJobError() { return m_jobError; }
    public synchronized void setJobError(@NonNull JobError jobError) { m_jobError = jobError; }

    /**
     * The three flags are volatile rather than synchronized, so they are read and written without
     * the monitor that guards status and error.
     */
    public boolean isCacheHit() { return m_cacheHit; }
    public void setCacheHit(boolean cacheHit) { m_cacheHit = cacheHit; }

    public boolean isErrorCacheHit() { return m_errorCacheHit; }
    public void setErrorCacheHit(boolean errorCacheHit) { m_errorCacheHit = errorCacheHit; }

    public boolean isMultipleSchedule() { return m_multipleSchedule; }
    public void setMultipleSchedule(boolean multipleSchedule) { m_multipleSchedule = multipleSchedule; }

    public synchronized long getQueueTimeMillis() {
        // Before the run starts, the queue time grows with the clock, or stops at the end time if
        // the job ended without starting; e.g. created at 1000 and started at 1400 gives 400.
        return Math.max(0, ((m_startTimeMillis > 0) ? m_startTimeMillis : implGetEndTimeMillis()) - m_creationTimeMillis);
    }

    public synchronized long getConversionTimeMillis() {
        // Stays zero until the run starts, then grows until the end time is set.
        return (m_startTimeMillis > 0) ? Math.max(0, implGetEndTimeMillis() - m_startTimeMillis) : 0;
    }

    public synchronized long getJobTimeMillis() {
        return Math.max(0, implGetEndTimeMillis() - m_creationTimeMillis);
    }

    private long implGetEndTimeMillis() {
        return (m_endTimeMillis > 0) ? m_endTimeMillis : System.currentTimeMillis();
    }

    private final IJob m_job;
    private final String m_jobId;
    private final String m_hash;
    private final JobPriority m_jobPriority;
    private final IJobStatusListener m_statusListener;
    /**
     * A start or end time of zero means not yet reached, which the time getters test with > 0.
     */
    private final long m_creationTimeMillis = System.currentTimeMillis();
    private long m_startTimeMillis = 0;
    private long m_endTimeMillis = 0;
    private JobStatus m_jobStatus = JobStatus.NEW;
    private JobError m_jobError = JobError.NONE;
    private volatile boolean m_cacheHit = false;
    private volatile boolean m_errorCacheHit = false;
    private volatile boolean m_multipleSchedule = false;
}
