/*
 * Runs scheduled conversion jobs through one JobEntryQueue per backend and a fixed set of worker
 * threads. Reader engine workers sit in slots 0 to count-1 and PDF tool workers in slots count to
 * 2*count-1. Each worker loops: it makes sure its engine is connected, takes the next entry from
 * its queue and runs it in implExecute while a watchdog handler is registered. The watchdog path
 * and the normal path both end in implFinishJob, which either reschedules the entry once or marks
 * it finished. Worker state (m_curJobEntry, m_abandoned) is guarded by the worker's monitor, so
 * the two paths never both finish one job.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.impl.api.BackendType;
import com.calralia.documentconverter.impl.api.IJob;
import com.calralia.documentconverter.impl.api.IJobProcessor;
import com.calralia.documentconverter.impl.api.IJobStatusListener;
import com.calralia.documentconverter.impl.api.IQueueMonitor;
import com.calralia.documentconverter.impl.api.JobEntry;
import com.calralia.documentconverter.impl.api.JobStatus;
import com.calralia.documentconverter.impl.api.REDescriptor;
import com.sun.star.lang.DisposedException;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the scheduled jobs: one queue per backend, worker threads that each own one reader engine
 * instance (or run PDF tool jobs), and a watchdog that ends jobs running past the execution
 * timeout or whose engine died under them.
 */
public class JobProcessor implements IJobProcessor {

    /**
     * One worker thread; a reader engine worker owns its engine instance. A worker whose job was
     * ended by the watchdog is abandoned and replaced by a new one.
     */
    private class Worker extends Thread implements EngineStatus {
        /**
         * The slot is the worker's index in m_workers and is reused when the watchdog replaces it.
         */
        Worker(@NonNull BackendType backendType, int slot) {
            super("DC " + backendType.toString() + " worker " + slot);
            setDaemon(true);
            m_backendType = backendType;
            m_slot = slot;
            // Only reader engine workers own an engine instance; PDF tool workers run jobs with a
            // null instance.
            m_instance = (BackendType.READERENGINE == backendType) ? new REInstance(m_serverManager, JobProcessor.this, m_reDescriptor) : null;
        }

        @Override
        public void run() {
            // The loop stops at terminate or once the watchdog has abandoned this worker; an
            // abandoned worker's engine has already been killed by the watchdog path.
            while (m_isRunning.get() && !m_abandoned) {
                // relaunches an engine killed after its job, so it is running before the next job
                implEnsureEngine();
                // Queue termination at shutdown may make this return null, so a null entry just
                // leads to the loop check again.
                final JobEntry jobEntry = m_queues.get(m_backendType).getNextJobEntryToProcess();
                if ((null != jobEntry) && m_isRunning.get()) {
                    implExecute(this, jobEntry);
                }
            }
            // An abandoned worker must not kill the engine here, because its instance was already
            // killed in implHandleWatchdogNotification.
            if ((null != m_instance) && !m_abandoned) {
                // the interrupt that woke this worker at terminate must not break the kill
                Thread.interrupted();
                m_instance.kill();
            }
        }

        @Override
        public int getRunningCount() {
            // A PDF tool worker counts as running while its thread is alive, and a reader engine
            // worker counts only while its engine is connected.
            return (null == m_instance) ? (isAlive() ? 1 : 0) : (m_instance.isConnected() ? 1 : 0);
        }

        /**
         * Launches the engine when it is not connected, with the descriptor's restart count as
         * further attempts; true when the engine is connected.
         */
        boolean implEnsureEngine() {
            if (null == m_instance) {
                return true;
            }
            // The loop allows restart count plus one launches; with a restart count of 2 it tries
            // up to three times and stops early once connected or when the processor stops.
            for (int i = 0; !m_instance.isConnected() && (i <= m_instance.getRestartCount()) && m_isRunning.get(); ++i) {
                if (!m_instance.launch()) {
                    m_serverManager.implAddServerError("DC ReaderEngine could not be launched: " + m_reDescriptor.installPath);
                }
            }
            return m_instance.isConnected();
        }

        private final BackendType m_backendType;
        private final int m_slot;
        private final REInstance m_instance;
        private volatile boolean m_abandoned = false;
        private JobEntry m_curJobEntry = null;
        private int m_jobCount = 0;
    }

    // - Construction ------------------------------------------------------

    public JobProcessor(@NonNull ServerManager serverManager, @NonNull REDescriptor reDescriptor) {
        final ServerConfig serverConfig = serverManager.getServerConfig();

        m_serverManager = serverManager;
        m_reDescriptor = reDescriptor;
        m_workerCount = serverConfig.ENGINE_JOB_PROCESSOR_COUNT;
        // Twice the configured count, because every slot index is used once for a reader engine
        // worker and once more, shifted by the count, for a PDF tool worker.
        m_workers = new Worker[2 * m_workerCount];
        m_queues.put(BackendType.READERENGINE, new JobEntryQueue(this));
        m_queues.put(BackendType.PDFTOOL, new JobEntryQueue(this));
        m_queueMonitor = new JobMonitor(serverManager, this, serverConfig.ENGINE_JOB_QUEUE_COUNT_LIMIT_HIGH, serverConfig.ENGINE_JOB_QUEUE_COUNT_LIMIT_LOW, serverConfig.ENGINE_JOB_QUEUE_TIMEOUT_SECONDS);
        // The watchdog reports both jobs past the execution timeout and jobs whose handler reports
        // a disposed engine.
        m_watchdog = new Watchdog("DC JobProcessor watchdog", serverConfig.ENGINE_JOB_EXECUTION_TIMEOUT_MILLISECONDS, Watchdog.WatchdogMode.TIMEOUT_AND_DISPOSED);
    }

    /**
     * Starts the watchdog and the workers; each reader engine worker launches its engine first.
     */
    void start() {
        m_watchdog.start();
        for (int i = 0; i < m_workerCount; ++i) {
            implStartWorker(BackendType.READERENGINE, i);
            implStartWorker(BackendType.PDFTOOL, m_workerCount + i);
        }
    }

    public void terminate() {
        // compareAndSet makes shutdown run only once, even when several threads call terminate.
        if (m_isRunning.compareAndSet(true, false)) {
            m_watchdog.terminate();
            m_queueMonitor.terminate();
            m_queues.values().forEach(JobEntryQueue::terminate);
            synchronized (m_workers) {
                for (final Worker curWorker : m_workers) {
                    if (null != curWorker) {
                        // only idle workers are woken; a running job ends with its killed engine
                        synchronized (curWorker) {
                            // Only idle workers are interrupted; a busy worker is stopped by
                            // killing its engine below, which ends its running job.
                            if (null == curWorker.m_curJobEntry) {
                                curWorker.interrupt();
                            }
                        }
                        if (null != curWorker.m_instance) {
                            curWorker.m_instance.kill();
                        }
                    }
                }
            }
            // a worker still launching its engine kills it when it ends, so the workers are given
            // the time to end before the server goes on stopping
            final long endTimeMillis = System.currentTimeMillis() + WORKER_STOP_TIMEOUT_MILLIS;
            // The clone is iterated outside the lock, so joining does not block implStartWorker or
            // getEngineStatus.
            for (final Worker curWorker : m_workers.clone()) {
                try {
                    if (null != curWorker) {
                        // All joins share one deadline; the wait is kept at least 1 ms because
                        // join(0) would wait without limit.
                        curWorker.join(Math.max(1, endTimeMillis - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // shutdownNow interrupts the reader threads still running in the executor.
            m_readerEngineExecutorService.shutdownNow();
        }
    }

    // - IJobProcessor -----------------------------------------------------

    @Override
    public String scheduleJob(@NonNull IJob job, @NonNull JobPriority jobPriority, IJobStatusListener statusListener, String hash) {
        // The job ID is a fresh random UUID, and the job's own backend type picks the queue.
        final JobEntry jobEntry = new JobEntry(job, UUID.randomUUID().toString(), hash, jobPriority, statusListener);
        m_queues.get(job.backendTypeNeeded()).schedule(jobEntry);
        return jobEntry.getJobId();
    }

    @Override
    public boolean removeJob(String jobId) {
        // Also removes jobs that are already running, unlike removeScheduledJob.
        return implRemove(jobId, false);
    }

    @Override
    public boolean removeScheduledJob(String jobId) {
        return implRemove(jobId, true);
    }

    @Override
    public void addJobStatusChangeListener(IJobStatusListener listener) {
        m_statusListeners.add(listener);
    }

    @Override
    public void removeJobStatusChangeListener(IJobStatusListener listener) {
        m_statusListeners.remove(listener);
    }

    // - Public API --------------------------------------------------------

    public IQueueMonitor getQueueMonitor() {
        return m_queueMonitor;
    }

    public ExecutorService getReaderEngineExecutorService() {
        return m_readerEngineExecutorService;
    }

    /**
     * Per backend: the configured worker count and the workers ready to run a job.
     */
    public Map<BackendType, EngineStatus> getEngineStatus() {
        // The returned statuses compute their running counts live at every call instead of taking
        // a snapshot.
        final Map<BackendType, EngineStatus> ret = new EnumMap<>(BackendType.class);
        for (final BackendType curBackendType : BackendType.values()) {
            ret.put(curBackendType, new EngineStatus() {
                @Override
                public int getTotalCount() {
                    return m_workerCount;
                }

                @Override
                public int getRunningCount() {
                    int runningCount = 0;
                    synchronized (m_workers) {
                        for (final Worker curWorker : m_workers) {
                            // Each slot counts only for its own backend, so reader engine and PDF
                            // tool workers are tallied apart.
                            runningCount += ((null != curWorker) && (curBackendType == curWorker.m_backendType)) ? curWorker.getRunningCount() : 0;
                        }
                    }
                    return runningCount;
                }
            });
        }
        return ret;
    }

    /**
     * Sets the new status and tells the job's own listener and every registered listener.
     */
    void updateServerJobStatus(@NonNull JobEntry jobEntry, @NonNull JobStatus jobStatus) {
        // The status is set before any listener runs, so listeners see the new value; the job's
        // own listener is notified before the registered ones.
        jobEntry.setJobStatus(jobStatus);
        if (null != jobEntry.getStatusListener()) {
            jobEntry.getStatusListener().statusChanged(jobEntry.getJobId(), jobEntry);
        }
        for (final IJobStatusListener curListener : m_statusListeners) {
            curListener.statusChanged(jobEntry.getJobId(), jobEntry);
        }
    }

    // - Implementation ----------------------------------------------------

    private void implStartWorker(@NonNull BackendType backendType, int slot) {
        final Worker worker = new Worker(backendType, slot);
        synchronized (m_workers) {
            // The new worker takes the slot under the lock, which drops the abandoned one from
            // status counts and from terminate.
            m_workers[slot] = worker;
        }
        // After terminate, a replacement worker is stored but never started.
        if (m_isRunning.get()) {
            worker.start();
        }
    }

    private boolean implRemove(String jobId, boolean scheduledOnly) {
        for (final JobEntryQueue curQueue : m_queues.values()) {
            if (null != curQueue.remove(jobId, scheduledOnly)) {
                return true;
            }
        }
        return false;
    }

    private void implExecute(@NonNull Worker worker, @NonNull JobEntry jobEntry) {
        final IJob job = jobEntry.getJob();
        final ServerConfig serverConfig = m_serverManager.getServerConfig();
        // GENERAL stays the error when the engine cannot be connected or the job throws anything
        // other than DisposedException.
        JobError jobError = JobError.GENERAL;

        if (worker.implEnsureEngine()) {
            final WatchdogHandler watchdogHandler = new WatchdogHandler() {
                @Override
                public void handleWatchdogNotification(long curTimeMillis, long startTimeMillis, JobError notification) {
                    implHandleWatchdogNotification(worker, jobEntry, notification);
                }

                @Override
                public boolean isDisposed() {
                    // PDF tool jobs have no instance and are therefore never reported as disposed.
                    return (null != worker.m_instance) && worker.m_instance.isDisposed();
                }
            };

            synchronized (worker) {
                // The current entry is set under the worker lock so the watchdog can check that a
                // notification is still about this job.
                worker.m_curJobEntry = jobEntry;
            }
            m_watchdog.addWatchdogHandler(watchdogHandler);

            try {
                job.execute(worker.m_instance);
                // The job's result properties decide the error, so a job that returns normally can
                // still end with an error code.
                jobError = JobError.fromObject(job.getResultProperties().get("ErrorCode"));
            } catch (DisposedException e) {
                jobError = JobError.DISPOSED;
            } catch (Throwable e) {
                ServerManager.logError("DC job excepted", job.getJobProperties(), new LogData("exception", e.toString()));
            }

            m_watchdog.removeWatchdogHandler(watchdogHandler);

            synchronized (worker) {
                // the watchdog has already ended this job and replaced the worker
                if (worker.m_abandoned) {
                    return;
                }
                worker.m_curJobEntry = null;
            }

            m_serverManager.getStatistics().incrementConversionCount(worker.m_backendType);

            // The engine is killed after a disposed error, or after every ENGINE_JOB_RESTART_COUNT
            // jobs; with a count of 50 it is killed after the 50th job, and the next loop pass
            // relaunches it.
            if ((null != worker.m_instance) && ((JobError.DISPOSED == jobError) ||
                ((serverConfig.ENGINE_JOB_RESTART_COUNT > 0) && (++worker.m_jobCount >= serverConfig.ENGINE_JOB_RESTART_COUNT)))) {
                worker.m_jobCount = 0;
                worker.m_instance.kill();
            }
        }

        // Finishing happens even when the engine could not be connected, so the entry leaves the
        // queue with GENERAL instead of waiting forever.
        implFinishJob(jobEntry, jobError);
    }

    /**
     * Ends a job that ran past the execution timeout or whose engine died: the job and its engine
     * are killed, the worker is replaced by one with a new engine, and the job ends with the
     * notified error or, once, runs again.
     */
    private void implHandleWatchdogNotification(@NonNull Worker worker, @NonNull JobEntry jobEntry, @NonNull JobError jobError) {
        synchronized (worker) {
            // A notification for a job the worker has already finished, or for another job, is
            // ignored.
            if (worker.m_curJobEntry != jobEntry) {
                return;
            }
            // Set under the same lock that implExecute checks, so exactly one of the two paths
            // finishes the job.
            worker.m_abandoned = true;
        }

        ServerManager.logWarn("DC job ended by watchdog", jobEntry.getJob().getJobProperties(), new LogData("joberror", jobError.toString()));

        try {
            jobEntry.getJob().kill();
        } catch (Exception e) {
            ServerManager.logExcp(e);
        }
        if (null != worker.m_instance) {
            worker.m_instance.kill();
        }
        // The replacement worker gets a new engine instance in the same slot while the abandoned
        // thread may still be inside the killed job.
        implStartWorker(worker.m_backendType, worker.m_slot);

        m_serverManager.getStatistics().incrementConversionCount(worker.m_backendType);
        implFinishJob(jobEntry, jobError);
    }

    /**
     * A job whose engine died, or that timed out with jobRestartAfterTimeout set, is scheduled
     * once more; every other job leaves the queue with its result.
     */
    private void implFinishJob(@NonNull JobEntry jobEntry, @NonNull JobError jobError) {
        final Statistics statistics = m_serverManager.getStatistics();
        final JobEntryQueue queue = m_queues.get(jobEntry.getJob().backendTypeNeeded());

        if (JobError.NONE != jobError) {
            statistics.incrementConversionErrorCount(jobError);
        }

        // The entry is removed first, so a rescheduled entry goes back into the queue as a fresh
        // schedule.
        queue.remove(jobEntry.getJobId(), false);

        // isMultipleSchedule limits reruns to one, and no rerun is scheduled once the processor is
        // stopping.
        if (!jobEntry.isMultipleSchedule() && m_isRunning.get() && ((JobError.DISPOSED == jobError) ||
            ((JobError.TIMEOUT == jobError) && m_serverManager.getServerConfig().ENGINE_JOB_RESTART_AFTER_TIMEOUT))) {
            jobEntry.setMultipleSchedule(true);
            statistics.incrementConversionWithMultipleRunsCount();
            queue.schedule(jobEntry);
        } else {
            jobEntry.setJobError(jobError);
            // The error code is written back into the result properties, so callers reading them
            // see the final error even when the job set another one.
            jobEntry.getJob().getResultProperties().put("ErrorCode", jobError.errorCode());
            queue.finishedJobEntry(jobEntry, (JobError.NONE == jobError) ? JobStatus.FINISHED : JobStatus.ERROR);
        }
    }

    // - Members -----------------------------------------------------------

    private static final long WORKER_STOP_TIMEOUT_MILLIS = 10000;

    private final ServerManager m_serverManager;
    private final REDescriptor m_reDescriptor;
    private final int m_workerCount;
    private final Worker[] m_workers;
    private final Map<BackendType, JobEntryQueue> m_queues = new EnumMap<>(BackendType.class);
    private final JobMonitor m_queueMonitor;
    private final Watchdog m_watchdog;
    private final List<IJobStatusListener> m_statusListeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean m_isRunning = new AtomicBoolean(true);
    /**
     * Reader engine threads are daemons, so pending reads never keep the JVM alive; terminate
     * shuts the pool down.
     */
    private final ExecutorService m_readerEngineExecutorService = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "DC ReaderEngine reader");
        thread.setDaemon(true);
        return thread;
    });
}
