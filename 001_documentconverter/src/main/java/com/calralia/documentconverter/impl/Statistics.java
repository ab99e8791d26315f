/*
 * Collects runtime figures for the document converter: job outcome and cache counters, per-backend
 * conversion counts, conversion error counts, and queue sizes and times per job priority. Status
 * events from the job processor, to which the constructor registers this object, drive the queue
 * counts and the time samples; the other increment methods are called directly by their users.
 * Peaks and median times are gathered over a measurement period and then published into separate
 * result fields by resetMeasurementPeriod. The peak and median getters therefore report the last
 * finished period, not live data. The first of those getters starts a daemon timer that repeats
 * the reset every five minutes, and terminate cancels it.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.Nullable;
import com.calralia.documentconverter.impl.api.BackendType;
import com.calralia.documentconverter.impl.api.ICache;
import com.calralia.documentconverter.impl.api.IJobStatusListener;
import com.calralia.documentconverter.impl.api.IQueueMonitor;
import com.calralia.documentconverter.impl.api.JobEntry;
import com.calralia.documentconverter.impl.api.JobStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The methods that update several related counters are synchronized on this instance, and the
 * timer thread takes the same lock through resetMeasurementPeriod, so a reset never sees half of
 * an update.
 */
public class Statistics implements IJobStatusListener {

    private static final String DC_STATISTICS_TIMER_NAME = "DC Statistics timer";
    /**
     * 300000 ms, the length of one measurement period.
     */
    private final long RESET_TIMER_PERIOD_MILLISECONDS = 5 * 60 * 1000;
    /**
     * The first timed reset runs this much earlier than one full period after the timer starts:
     * 300000 - 30000 = 270000 ms, then every 300000 ms.
     */
    private final long RESET_TIMER_AHEAD_TIME = 30 * 1000;

    public Statistics(@NonNull ServerManager serverManager, @Nullable JobProcessor jobProcessor, @Nullable ICache cache) {
        super();
        m_serverManager = serverManager;
        m_jobProcessor = jobProcessor;
        // The queue monitor can only come from a job processor; without one,
        // getScheduledJobCountInQueue reports -1.
        m_queueMonitor = (null != jobProcessor) ? jobProcessor.getQueueMonitor() : null;
        m_cache = cache;

        // Without a job processor no status events arrive, so queue counts, peaks and time samples
        // stay at zero unless statusChanged is called directly.
        if (null != m_jobProcessor) {
            m_jobProcessor.addJobStatusChangeListener(this);
        }

        // Every enum constant gets its entry up front, so later get calls on these maps never
        // return null and the update methods need no existence checks.
        for (JobPriority curPriority : JobPriority.values()) {
            m_curQueueCounts.put(curPriority, new AtomicInteger());
            m_peakQueueCounts.put(curPriority, new AtomicInteger());
            m_peakQueueCountsResult.put(curPriority, new AtomicInteger());
            // These sample lists are plain ArrayLists; in the shown code they are only touched
            // under this object's lock, in statusChanged and resetMeasurementPeriod.
            m_queueTimes.put(curPriority, new ArrayList<AtomicLong>());
            m_queueTimesResult.put(curPriority, new AtomicLong());
            m_conversionTimes.put(curPriority, new ArrayList<AtomicLong>());
            m_conversionTimesResult.put(curPriority, new AtomicLong());
            m_jobTimes.put(curPriority, new ArrayList<AtomicLong>());
            m_jobTimesResult.put(curPriority, new AtomicLong());
        }

        for (JobError curError : JobError.values()) {
            m_conversionResult.put(curError, new AtomicLong());
        }

        for (BackendType curBackend : BackendType.values()) {
            m_conversionCounts.put(curBackend, new AtomicLong());
        }
    }

    /**
     * Only JobEntry payloads are counted and other data is ignored. A newly scheduled job raises
     * the total and per-priority queue counts, and a repeated schedule is not counted again.
     * Finished and failed jobs add their queue, conversion and total times as samples for the
     * current period, and REMOVED lowers the queue counts.
     */
    @Override
    public synchronized void statusChanged(String jobId, Object data) {
        if (data instanceof JobEntry) {
            final JobEntry changedJobEntry = (JobEntry) data;
            final JobStatus changedJobStatus = changedJobEntry.getJobStatus();
            final JobPriority changedJobPriority = changedJobEntry.getJobPriority();
            int curQueueCount = 0;

            if (JobStatus.SCHEDULED == changedJobStatus) {
                if (!changedJobEntry.isMultipleSchedule()) {
                    m_curTotalQueueCount.incrementAndGet();
                    curQueueCount = m_curQueueCounts.get(changedJobPriority).incrementAndGet();
                }
            } else if (JobStatus.FINISHED == changedJobStatus || JobStatus.ERROR == changedJobStatus) {
                // A finished job counts as error NONE whatever error code the entry carries; only
                // ERROR status reads the job's own error.
                final JobError jobError = (JobStatus.FINISHED == changedJobStatus) ? JobError.NONE : changedJobEntry.getJobError();

                // Normal and error cache hits both set the flag here; incrementProcessedJobCount
                // sends it to m_cacheHits or m_errorCacheHits depending on the error value.
                incrementProcessedJobCount(jobError, changedJobEntry.isCacheHit() || changedJobEntry.isErrorCacheHit());
                m_queueTimes.get(changedJobPriority).add(new AtomicLong(changedJobEntry.getQueueTimeMillis()));
                m_conversionTimes.get(changedJobPriority).add(new AtomicLong(changedJobEntry.getConversionTimeMillis()));
                m_jobTimes.get(changedJobPriority).add(new AtomicLong(changedJobEntry.getJobTimeMillis()));
            } else if (JobStatus.REMOVED == changedJobStatus) {
                // The guards keep the counts at zero or above when more REMOVED events arrive than
                // counted SCHEDULED events.
                if (m_curTotalQueueCount.get() > 0) {
                    m_curTotalQueueCount.decrementAndGet();
                }

                final AtomicInteger curAtomicInteger = m_curQueueCounts.get(changedJobPriority);
                if (curAtomicInteger.get() > 0) {
                    curQueueCount = curAtomicInteger.decrementAndGet();
                }
            }

            // For FINISHED and ERROR events curQueueCount stays 0, so only events that changed a
            // queue count can raise a peak.
            if (m_curTotalQueueCount.get() > m_peakTotalQueueCount.get()) {
                m_peakTotalQueueCount.set(m_curTotalQueueCount.get());
            }

            final AtomicInteger curPeakQueueCount = m_peakQueueCounts.get(changedJobPriority);
            if (curQueueCount > curPeakQueueCount.get()) {
                curPeakQueueCount.set(curQueueCount);
            }
        }
    }

    public void terminate() {
        // shut down the timer if necessary
        m_resetTimer.cancel();
    }

    /**
     * Every call counts one processed job and every TIMEOUT counts as a timed-out job; the cache
     * flag only decides whether a hit counter grows as well.
     */
    public synchronized void incrementProcessedJobCount(JobError jobError, boolean incrementCacheCounts) {
        m_jobsProcessed.incrementAndGet();
        if (JobError.NONE == jobError) {
            if (incrementCacheCounts) {
                m_cacheHits.incrementAndGet();
            }
        } else {
            m_jobErrorsTotal.incrementAndGet();
            if (incrementCacheCounts) {
                m_errorCacheHits.incrementAndGet();
            }
            if (JobError.TIMEOUT == jobError) {
                m_jobErrorsTimeout.incrementAndGet();
            }
        }
    }

    /**
     * The map holds every BackendType, so only a null type fails, with a NullPointerException.
     */
    public void incrementConversionCount(@NonNull BackendType backendType) {
        m_conversionCounts.get(backendType).incrementAndGet();
    }

    public void incrementConversionWithMultipleRunsCount() {
        m_multipleConversionRunCount.incrementAndGet();
    }

    /**
     * These counters are separate from the job error counters kept by incrementProcessedJobCount;
     * any JobError, NONE included, is counted if passed.
     */
    public void incrementConversionErrorCount(JobError jobError) {
        m_conversionResult.get(jobError).incrementAndGet();
    }

    /**
     * Raising the peak in the same locked step as the increment keeps the peak at least as large
     * as any count reached in the period.
     */
    public synchronized void incrementAsyncQueueCount() {
        final int curAsyncQueueCount = m_curTotalAsyncQueueCount.incrementAndGet();

        if (curAsyncQueueCount > m_peakTotalAsyncQueueCount.get()) {
            m_peakTotalAsyncQueueCount.set(curAsyncQueueCount);
        }
    }

    /**
     * Never goes below zero; extra decrements are ignored.
     */
    public synchronized void decrementAsyncQueueCount() {
        if (m_curTotalAsyncQueueCount.get() > 0) {
            m_curTotalAsyncQueueCount.decrementAndGet();
        }
    }

    public void incrementStatefulJobCount() {
        m_pendingStatefulJobCount.incrementAndGet();
    }

    /**
     * Unlike decrementAsyncQueueCount there is no zero floor here; every decrement is applied.
     */
    public void decrementStatefulJobCount() {
        m_pendingStatefulJobCount.decrementAndGet();
    }

    public long getJobsProcessed() {
        return m_jobsProcessed.get();
    }

    /**
     * A null type sums only the READERENGINE and PDFTOOL counts.
     */
    public long getConversionCount(@Nullable BackendType backendType) {
        return (null == backendType) ?
            m_conversionCounts.get(BackendType.READERENGINE).get() + m_conversionCounts.get(BackendType.PDFTOOL).get() :
            m_conversionCounts.get(backendType).get();
    }

    public long getConversionCountWithMultipleRuns() {
        return m_multipleConversionRunCount.get();
    }

    public long getConversionErrorsGeneral() {
        return m_conversionResult.get(JobError.GENERAL).get();
    }

    public long getConversionErrorsTimeout() {
        return m_conversionResult.get(JobError.TIMEOUT).get();
    }

    public long getConversionErrorsDisposed() {
        return m_conversionResult.get(JobError.DISPOSED).get();
    }

    public long getConversionErrorsPassword() {
        return m_conversionResult.get(JobError.PASSWORD).get();
    }

    public long getConversionErrorsNoContent() {
        return m_conversionResult.get(JobError.NO_CONTENT).get();
    }

    public long getConversionErrorsOutOfMemory() {
        return m_conversionResult.get(JobError.OUT_OF_MEMORY).get();
    }

    public long getConversionErrorsPDFTool() {
        return m_conversionResult.get(JobError.PDFTOOL).get();
    }

    /**
     * Reports 0 until at least one job has been processed.
     */
    public long getCacheHits() {
        return (0 < m_jobsProcessed.get()) ? m_cacheHits.get() : 0L;
    }

    public long getCacheEntryCount() {
        return (null != m_cache) ? m_cache.getEntryCount() : 0L;
    }

    public long getCachePersistentSize() {
        return (null != m_cache) ? m_cache.getPersistentSize() : 0L;
    }

    public long getCacheFreeVolumeSize() {
        return (null != m_cache) ? m_cache.getFreeVolumeSize() : 0L;
    }

    public long getCacheOldestEntrySeconds() {
        return (null != m_cache) ? m_cache.getOldestEntrySeconds() : 0L;
    }

    /**
     * With no processed jobs the ratio is 1.0, not 0; for example, 3 hits out of 12 jobs give
     * 0.25.
     */
    public double getCacheHitRatio() {
        final long jobsProcessed = m_jobsProcessed.get();
        return (0 < jobsProcessed) ? (double) m_cacheHits.get() / jobsProcessed : 1.0D;
    }

    public long getErrorCacheHits() {
        return (0 < m_jobsProcessed.get()) ? m_errorCacheHits.get() : 0L;
    }

    /**
     * Error hits are divided by error jobs, not by all jobs: 2 error hits out of 8 errors give
     * 0.25; with no errors the result is 0.0.
     */
    public double getErrorCacheHitRatio() {
        final long jobErrorsTotal = m_jobErrorsTotal.get();
        return (0 < jobErrorsTotal) ? (double) m_errorCacheHits.get() / jobErrorsTotal : 0.0D;
    }

    public long getJobErrorsTotal() {
        return m_jobErrorsTotal.get();
    }

    public long getJobErrorsTimeout() {
        return m_jobErrorsTimeout.get();
    }

    /**
     * Returns -1 when there is no queue monitor, which is distinct from a real count of 0.
     */
    public int getScheduledJobCountInQueue() {
        return (null != m_queueMonitor) ? m_queueMonitor.getScheduledCount() : -1;
    }

    /**
     * Returns the peak of the last finished period, not the live one, and a null priority asks for
     * the total across all priorities. The first call to this or any other result getter starts
     * the reset timer.
     */
    public synchronized int getPeakJobCountInQueue(JobPriority jobPriority) {
        int ret = 0;

        initPeriodicResetTimer();

        if (null == jobPriority) {
            ret = m_peakTotalQueueCountResult.get();
        } else {
            ret = m_peakQueueCountsResult.get(jobPriority).get();
        }

        return ret;
    }

    public synchronized int getPeakJobCountInAsyncQueue() {
        initPeriodicResetTimer();
        return m_peakTotalAsyncQueueCountResult.get();
    }

    /**
     * A null priority gives the median of all priorities' samples pooled together, not a median of
     * the per-priority medians.
     */
    public synchronized long getMedianQueueTimeMillis(JobPriority jobPriority) {
        initPeriodicResetTimer();
        return (null == jobPriority) ? m_queueTimesTotalResult.get() : m_queueTimesResult.get(jobPriority).get();
    }

    public synchronized long getMedianConversionTimeMillis(JobPriority jobPriority) {
        initPeriodicResetTimer();
        return (null == jobPriority) ? m_conversionTimesTotalResult.get() : m_conversionTimesResult.get(jobPriority).get();
    }

    public synchronized long getMedianJobTimeMillis(JobPriority jobPriority) {
        initPeriodicResetTimer();
        return (null == jobPriority) ? m_jobTimesTotalResult.get() : m_jobTimesResult.get(jobPriority).get();
    }

    public long getPendingStatefulJobCount() {
        return m_pendingStatefulJobCount.get();
    }

    /**
     * On the first call it publishes the data gathered so far at once, so the first read gets real
     * values, and then schedules the repeating reset. The shown callers hold this object's lock,
     * which keeps two callers from both seeing a null task.
     */
    protected void initPeriodicResetTimer() {
        if (null == m_resetTask) {
            resetMeasurementPeriod();
            m_resetTask = new TimerTask() {
                @Override
                public void run() {
                    resetMeasurementPeriod();
                }
            };
            m_resetTimer.scheduleAtFixedRate(m_resetTask, RESET_TIMER_PERIOD_MILLISECONDS - RESET_TIMER_AHEAD_TIME, RESET_TIMER_PERIOD_MILLISECONDS);
        }
    }

    /**
     * Each result field takes the value of the period just ended. Each live peak restarts from the
     * current queue count, not from zero, because jobs still queued carry over into the new
     * period. Example: with a peak of 7 and 2 jobs still queued, the result is 7 and the new peak
     * starts at 2.
     */
    protected synchronized void resetMeasurementPeriod() {
        m_peakTotalQueueCountResult.set(m_peakTotalQueueCount.get());
        m_peakTotalQueueCount.set(m_curTotalQueueCount.get());
        m_peakTotalAsyncQueueCountResult.set(m_peakTotalAsyncQueueCount.get());
        m_peakTotalAsyncQueueCount.set(m_curTotalAsyncQueueCount.get());
        // The totals must be computed before the loop below clears the per-priority lists;
        // clearing first would leave every total median at 0.
        m_queueTimesTotalResult.set(getMedianTimeMillis(m_queueTimes, null));
        m_conversionTimesTotalResult.set(getMedianTimeMillis(m_conversionTimes, null));
        m_jobTimesTotalResult.set(getMedianTimeMillis(m_jobTimes, null));

        for (JobPriority curPriority : JobPriority.values()) {
            m_peakQueueCountsResult.get(curPriority).set(m_peakQueueCounts.get(curPriority).get());
            m_peakQueueCounts.get(curPriority).set(m_curQueueCounts.get(curPriority).get());
            // Each median is computed before its list is cleared on the next line; put replaces
            // the result object for the priority.
            m_queueTimesResult.put(curPriority, new AtomicLong(getMedianTimeMillis(m_queueTimes, curPriority)));
            m_queueTimes.get(curPriority).clear();
            m_conversionTimesResult.put(curPriority, new AtomicLong(getMedianTimeMillis(m_conversionTimes, curPriority)));
            m_conversionTimes.get(curPriority).clear();
            m_jobTimesResult.put(curPriority, new AtomicLong(getMedianTimeMillis(m_jobTimes, curPriority)));
            m_jobTimes.get(curPriority).clear();
        }
    }

    /**
     * Returns the median of one priority's samples, or of all priorities' samples combined when
     * jobPriority is null. Samples are copied into an array before sorting, so the lists keep
     * their order. Even counts average the two middle values: [5,1,3,2] sorts to [1,2,3,5],
     * medianIndex is 2, and (2+3)*0.5 = 2.5 rounds to 3. Odd counts take the middle value, so
     * [4,1,9] gives 4, and an empty list gives 0.
     */
    protected static long getMedianTimeMillis(Map<JobPriority, ArrayList<AtomicLong>> timesMap, JobPriority jobPriority) {
        double ret = 0.0D;
        ArrayList<AtomicLong> workList = null;

        if (null == jobPriority) {
            workList = new ArrayList<>();

            for (JobPriority curPriority : JobPriority.values()) {
                workList.addAll(timesMap.get(curPriority));
            }
        } else {
            workList = timesMap.get(jobPriority);
        }

        if (null != workList) {
            final long[] longArray = new long[workList.size()];
            int i = 0;

            if (longArray.length > 0) {
                final int medianIndex = longArray.length >> 1;

                for (AtomicLong curEntry : workList) {
                    longArray[i++] = curEntry.get();
                }

                Arrays.sort(longArray);
                ret = (0 == (longArray.length % 2)) ? (longArray[medianIndex - 1] + longArray[medianIndex]) * 0.5D : longArray[medianIndex];
            }
        }

        return Math.round(ret);
    }

    /**
     * A daemon timer, so it does not keep the JVM from exiting; it exists from construction but
     * only gets a task in initPeriodicResetTimer.
     */
    private final Timer m_resetTimer = new Timer(DC_STATISTICS_TIMER_NAME, true);

    protected final ServerManager       m_serverManager;
    protected final JobProcessor        m_jobProcessor;
    protected final IQueueMonitor       m_queueMonitor;
    protected final ICache              m_cache;

    private final AtomicLong            m_jobsProcessed = new AtomicLong();
    private final AtomicLong            m_cacheHits = new AtomicLong();
    private final AtomicLong            m_errorCacheHits = new AtomicLong();
    private final AtomicLong            m_jobErrorsTotal = new AtomicLong();
    private final AtomicLong            m_jobErrorsTimeout = new AtomicLong();
    /**
     * The cur fields are live counts moved by events, the peak fields track the running period,
     * and the Result fields hold what the getters report.
     */
    private final AtomicInteger         m_curTotalQueueCount = new AtomicInteger();
    private final AtomicInteger         m_peakTotalQueueCount = new AtomicInteger();
    private final AtomicInteger         m_peakTotalQueueCountResult = new AtomicInteger();

    private final AtomicInteger         m_curTotalAsyncQueueCount = new AtomicInteger();
    private final AtomicInteger         m_peakTotalAsyncQueueCount = new AtomicInteger();
    private final AtomicInteger         m_peakTotalAsyncQueueCountResult = new AtomicInteger();

    private final Map<JobPriority, AtomicInteger> m_curQueueCounts = new EnumMap<> (JobPriority.class);
    private final Map<JobPriority, AtomicInteger> m_peakQueueCounts = new EnumMap<> (JobPriority.class);
    private final Map<JobPriority, AtomicInteger> m_peakQueueCountsResult = new EnumMap<> (JobPriority.class);

    /**
     * Time samples for the current period, emptied at each reset.
     */
    private final Map<JobPriority, ArrayList<AtomicLong>> m_queueTimes = new EnumMap<> (JobPriority.class);
    private final Map<JobPriority, AtomicLong> m_queueTimesResult = new EnumMap<> (JobPriority.class);
    private final AtomicLong            m_queueTimesTotalResult = new AtomicLong();

    private final Map<JobPriority, ArrayList<AtomicLong>> m_conversionTimes = new EnumMap<> (JobPriority.class);
    private final Map<JobPriority, AtomicLong> m_conversionTimesResult = new EnumMap<> (JobPriority.class);
    private final AtomicLong            m_conversionTimesTotalResult = new AtomicLong();

    private final Map<JobPriority, ArrayList<AtomicLong>> m_jobTimes = new EnumMap<> (JobPriority.class);
    private final Map<JobPriority, AtomicLong> m_jobTimesResult = new EnumMap<> (JobPriority.class);
    private final AtomicLong            m_jobTimesTotalResult = new AtomicLong();

    private final Map<JobError, AtomicLong> m_conversionResult = new EnumMap<> (JobError.class);
    private final AtomicLong            m_multipleConversionRunCount = new AtomicLong();
    private final Map<BackendType, AtomicLong> m_conversionCounts = new EnumMap<> (BackendType.class);
    private final AtomicInteger         m_pendingStatefulJobCount = new AtomicInteger();

    /**
     * Stays null until the timer is first started and also serves as the started flag.
     */
    private TimerTask                   m_resetTask = null;
}
