/*
 * Limits admission to the conversion queue in two independent ways. A count limit raises a
 * rejection flag when the scheduled count climbs to the high mark and clears it only when the
 * count falls back to the low mark. A timeout limit registers a watchdog handler per scheduled job
 * that asks the JobProcessor to drop the job when the watchdog invokes it. jobScheduled and
 * jobSchedulingFinished share the object monitor with the logging and removal helpers, and a
 * self-rescheduling daemon timer repeats the limit warning about once a minute until terminate
 * stops it.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.impl.api.IQueueMonitor;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class JobMonitor implements IQueueMonitor {

    public JobMonitor(@NonNull ServerManager serverManager, @NonNull JobProcessor jobProcessor, int queueCountLimitHigh, int queueCountLimitLow, int queueTimeoutSeconds) {
        m_serverManager = serverManager;
        m_jobProcessor = jobProcessor;
        m_queueCountLimitHigh = queueCountLimitHigh;
        m_queueCountLimitLow = queueCountLimitLow;
        // Multiplying by 1000L widens to long first, so large second values cannot overflow int;
        // zero or less disables the timeout limit.
        m_queueTimeoutMillis = (queueTimeoutSeconds * 1000L);
        m_queueWatchdog = new Watchdog("DC JobMonitor watchdog", m_queueTimeoutMillis, Watchdog.WatchdogMode.TIMEOUT);
        m_queueWatchdog.start();
        // The first timer run comes one full period after construction.
        implStartTimer(DC_MONITOR_TIMER_PERIOD_MILLIS);

        if (ServerManager.isLogInfo()) {
            final StringBuilder logStrBuilder = new StringBuilder(256);
            logStrBuilder.append("DC JobMonitor count based queue limiting").append(' ').append(implIsCountLimitEnabled() ? "enabled" : "disabled")
                .append(" (").append("queueCountLimitHigh: ").append(queueCountLimitHigh).append(", ")
                .append("queueCountLimitLow: ").append(queueCountLimitLow).append(")");
            ServerManager.logInfo(logStrBuilder.toString());
            logStrBuilder.setLength(0); // reset
            logStrBuilder.append("DC JobMonitor timeout based queue limiting").append(' ').append(implIsTimeoutLimitEnabled() ? "enabled" : "disabled")
                .append(" (").append("queueTimeoutSeconds: ").append(queueTimeoutSeconds).append(")");
            ServerManager.logInfo(logStrBuilder.toString());
        }
    }

    // - IQueueMonitor ---------------------------------------------------------------

    @Override
    public synchronized void jobScheduled(String jobId) {

        // Dropping an earlier handler for the same id keeps a rescheduled job from carrying two
        // timeouts.
        implRemoveWatchdogHandler(jobId);

        if (implIsCountLimitEnabled()) {
            ++m_curQueueCount;
            // Only the exact crossing sets the flag, and it stays set until jobSchedulingFinished
            // brings the count down to the low mark. With high 100 and low 80, the 100th job
            // starts rejection, which lasts until the count falls to 80.
            if (m_curQueueCount == m_queueCountLimitHigh) {
                if (m_queueLimitReached.compareAndSet(false, true)) {
                    m_serverManager.getStatistics().incrementQueueCountLimitHighReached();
                    // Forced logging also resets the log timestamp, so the timer's next warning
                    // comes a full period later.
                    implLogIfQueueLimitReached(System.currentTimeMillis(), true /* ignore timestamp => force logging */);
                }
            }
        }

        if (implIsTimeoutLimitEnabled()) {
            // The watchdog's error argument is ignored; the handler only tries to drop the job
            // from the queue.
            final WatchdogHandler watchdogHandler = (curTimeMillis, startTimeMillis, jobError) -> implRemoveScheduledJob(jobId, curTimeMillis, startTimeMillis);
            m_watchdogHandlerMap.put(jobId, watchdogHandler);
            m_queueWatchdog.addWatchdogHandler(watchdogHandler);
        }
    }

    @Override
    public synchronized void jobSchedulingFinished(String jobId) {
        // A job whose scheduling finished must no longer be timed out.
        implRemoveWatchdogHandler(jobId);

        if (implIsCountLimitEnabled()) {
            // The count relies on one call here per jobScheduled; like the high check, the low
            // check tests equality.
            --m_curQueueCount;
            if (m_curQueueCount == m_queueCountLimitLow) {
                if (m_queueLimitReached.compareAndSet(true, false)) {
                    m_serverManager.getStatistics().incrementQueueCountLimitLowReached();
                    ServerManager.logInfo(new StringBuilder(256)
                        .append("DC JobMonitor JobCountInQueueLimitLow reached => requests are accepted again ")
                        .append('(').append(m_curQueueCount).append(" entries currently scheduled)").toString());
                }
            }
        }
    }

    @Override
    public boolean isQueueLimitReached() {
        // once terminated, the limit is always reported as reached
        return m_queueLimitReached.get() || (!m_isRunning.get());
    }

    @Override
    public synchronized int getScheduledCount() {
        return m_curQueueCount;
    }

    // - Public API ------------------------------------------------------------------

    public final void terminate() {
        // Only the first call shuts down; later calls return at once.
        if (m_isRunning.compareAndSet(true, false)) {

            long shutdownStartTime = 0L;

            final boolean trace = ServerManager.isLogTrace();
            if (trace) {
                shutdownStartTime = System.currentTimeMillis();
                ServerManager.logTrace("DC JobMonitor starting shutdown...");
            }

            // Timer cancellation and handler removal run under the monitor, so they do not
            // interleave with the synchronized callbacks.
            synchronized (this) {

                if (null != m_logTimer) {
                    m_logTimer.cancel();
                    m_logTimer = null;
                }

                m_watchdogHandlerMap.forEach((curJobId, curWatchdogHandler) -> {
                    m_queueWatchdog.removeWatchdogHandler(curWatchdogHandler);
                });

                m_watchdogHandlerMap.clear();
            }

            m_queueWatchdog.terminate();

            if (trace) {
                ServerManager.logTrace(new StringBuilder(256).append("DC JobMonitor finished shutdown: ")
                    .append(System.currentTimeMillis() - shutdownStartTime).append("ms").append('!').toString());
            }
        }
    }

    // - Implementation --------------------------------------------------------------

    private void implStartTimer(long timeoutMillis) {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (m_isRunning.get()) {
                    final long curTimeMillis = System.currentTimeMillis();

                    implLogIfQueueLimitReached(curTimeMillis, false);
                    // The next delay is measured from the last log time, not from now. Last log at
                    // 45 s, this run at 60 s: nothing is logged, the delay is 60000 - 15000 =
                    // 45000 ms, and the next run at 105 s is one period after that log.
                    implStartTimer(Math.max(DC_MONITOR_TIMER_PERIOD_MILLIS - (curTimeMillis - m_lastLogTimestampMillis), 0L));
                }
            }
        };

        synchronized (this) {
            if (null != m_logTimer) {
                m_logTimer.cancel();
            }

            // This is a daemon thread so it cannot keep the JVM alive. Each call cancels the
            // previous Timer. When called from that timer's own task, the running task still
            // completes. After terminate, which takes this monitor too, no new Timer is made.
            if (m_isRunning.get()) {
                m_logTimer = new Timer(DC_JOBMONITOR_TIMER_NAME, true /* use as daemon */ );
                m_logTimer.schedule(timerTask, timeoutMillis);
            }
        }
    }

    private void implRemoveWatchdogHandler(@NonNull String jobId) {
        // Null when no handler was registered, as when the timeout limit is disabled.
        final WatchdogHandler watchdogHandler = m_watchdogHandlerMap.remove(jobId);
        if (null != watchdogHandler) {
            m_queueWatchdog.removeWatchdogHandler(watchdogHandler);
        }
    }

    private synchronized void implLogIfQueueLimitReached(long curTimeMillis, boolean forceLogging) {
        // The timestamp advances whenever the period has elapsed, even when no warning is written
        // because the flag is clear.
        if (forceLogging || (curTimeMillis - m_lastLogTimestampMillis) >= DC_MONITOR_TIMER_PERIOD_MILLIS) {
            if (m_queueLimitReached.get()) {
                ServerManager.logWarn(new StringBuilder(256)
                    .append("DC JobMonitor JobCountInQueueLimitHigh reached => requests are rejected ")
                    .append('(').append(m_curQueueCount).append(" entries currently scheduled)").toString());
            }
            m_lastLogTimestampMillis = curTimeMillis;
        }
    }

    private synchronized void implRemoveScheduledJob(@NonNull String jobId, long curTimeMillis, long startTimeMillis) {
        // Only a job the processor reports as removed is counted as a timeout and logged.
        if (m_jobProcessor.removeScheduledJob(jobId)) {
            m_serverManager.getStatistics().incrementQueueTimeoutCount();
            if (ServerManager.isLogInfo()) {
                ServerManager.logInfo(new StringBuilder(256).append("DC JobMonitor removed scheduled entry from qeue after ")
                    .append((curTimeMillis - startTimeMillis) / 1000L).append("s: ").append(jobId).toString());
            }
        }
    }

    private boolean implIsCountLimitEnabled() {
        // A high mark of zero or less turns count limiting off, leaving the low mark unused.
        return m_queueCountLimitHigh > 0;
    }

    private boolean implIsTimeoutLimitEnabled() {
        return m_queueTimeoutMillis > 0L;
    }

    // -----------------------------------------------------------------------------------------------

    private static final String DC_JOBMONITOR_TIMER_NAME = "DC JobMonitor timer";
    private static final long DC_MONITOR_TIMER_PERIOD_MILLIS = 60000L;

    // -----------------------------------------------------------------------------------------------

    protected final AtomicBoolean m_isRunning = new AtomicBoolean(true);

    private final ServerManager m_serverManager;
    private final JobProcessor m_jobProcessor;
    private final Watchdog m_queueWatchdog;
    /**
     * Job id to pending handler, so the handler can be unregistered when the job finishes, is
     * rescheduled or the monitor terminates.
     */
    private final Map<String, WatchdogHandler> m_watchdogHandlerMap = new ConcurrentHashMap<>();

    /**
     * Set at the high mark, cleared at the low mark; read without the monitor by
     * isQueueLimitReached.
     */
    private final AtomicBoolean m_queueLimitReached = new AtomicBoolean(false);

    private final int m_queueCountLimitHigh;
    private final int m_queueCountLimitLow;
    private final long m_queueTimeoutMillis;

    /**
     * Written under the monitor; the timer task also reads it to compute its next delay.
     */
    private long m_lastLogTimestampMillis = 0L;
    /**
     * Guarded by the object monitor.
     */
    private int m_curQueueCount = 0;
    private Timer m_logTimer = null;
}
