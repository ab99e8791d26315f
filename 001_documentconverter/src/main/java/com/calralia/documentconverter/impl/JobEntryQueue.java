/*
 * Keeps conversion jobs in two lists guarded by one fair lock: entries waiting to run, ordered by
 * priority, and entries handed out to workers. schedule inserts an entry and wakes a worker, while
 * getNextJobEntryToProcess blocks until work exists and moves the first runnable entry into the
 * processing list. get and remove look entries up by job id. Each move is reported to the
 * JobProcessor as SCHEDULED, RUNNING or REMOVED, always after the lock is released.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.impl.api.JobEntry;
import com.calralia.documentconverter.impl.api.JobStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class JobEntryQueue {

    JobEntryQueue(@NonNull JobProcessor jobProcessor) {
        m_jobProcessor = jobProcessor;
    }

    // - Public API --------------------------------------------------------

    public void terminate() {
        // Only the first call clears the flag and wakes the workers; later calls find it already
        // false and do nothing.
        if (m_isRunning.compareAndSet(true, false)) {
            try {
                m_lock.lock();
                // every waiting worker has to see the cleared flag
                m_notEmptyCondition.signalAll();
            } finally {
                m_lock.unlock();
            }
        }
    }

    public boolean isRunning() {
        return m_isRunning.get();
    }

    public int size() {
        try {
            m_lock.lock();
            // A job stays counted while running, until remove takes it out of the processing list.
            return m_scheduled.size() + m_processing.size();
        } finally {
            m_lock.unlock();
        }
    }

    public void schedule(@NonNull JobEntry jobEntry) {
        // Once terminated, the entry is neither stored nor reported.
        if (isRunning()) {
            final JobPriority jobPriority = jobEntry.getJobPriority();
            try {
                m_lock.lock();
                boolean entryAdded = false;
                // The list stays ordered from highest to lowest priority. A lowest-priority entry
                // is appended at once; any other goes before the first entry it outranks, so it
                // lands after all entries of equal or higher priority. With P3, P2, P1 queued (P3
                // highest) and a new P2, the scan passes P3 and the old P2, finds P1 outranked,
                // and gives P3, P2, P2(new), P1.
                if ((JobPriority.lowest() != jobPriority)) {
                    final ListIterator<JobEntry> listIter = m_scheduled.listIterator();
                    while (listIter.hasNext()) {
                        final JobEntry curEntry = listIter.next();
                        if (jobPriority.compareTo(curEntry.getJobPriority()) > 0) {
                            // Stepping back puts the cursor before curEntry, so add inserts the
                            // new entry ahead of it.
                            listIter.previous();
                            listIter.add(jobEntry);
                            entryAdded = true;
                            break;
                        }
                    }
                }
                // Reached when nothing is outranked, including an empty list.
                if (!entryAdded) {
                    m_scheduled.add(jobEntry);
                }

            } finally {
                m_lock.unlock();
            }

            // The status call runs without the lock; it is taken again only to signal one waiting
            // worker.
            m_jobProcessor.updateServerJobStatus(jobEntry, JobStatus.SCHEDULED);

            try {
                m_lock.lock();
                m_notEmptyCondition.signal();
            } finally {
                m_lock.unlock();
            }
        }
    }

    public JobEntry get(@NonNull String jobId) {
        try {
            m_lock.lock();
            return implFind((other) -> {
                return jobId.compareTo(other.getJobId());
            }, m_scheduled, m_processing);
        } finally {
            m_lock.unlock();
        }
    }

    public JobEntry remove(@NonNull String jobId, boolean scheduledOnly) {
        JobEntry ret = null;
        try {
            m_lock.lock();
            // With scheduledOnly false, running entries are searched before waiting ones and the
            // first id match is removed.
            ret = scheduledOnly ? implRemove(jobId, m_scheduled) : implRemove(jobId, m_processing, m_scheduled);
        } finally {
            m_lock.unlock();
        }

        if (null != ret) {
            m_jobProcessor.updateServerJobStatus(ret, JobStatus.REMOVED);
        }
        return ret;
    }

    public void finishedJobEntry(@NonNull JobEntry jobEntry, @NonNull JobStatus jobStatus) {
        // Only forwards the status; the entry stays in whichever list holds it.
        m_jobProcessor.updateServerJobStatus(jobEntry, jobStatus);
    }

    public JobEntry getNextJobEntryToProcess() {
        JobEntry ret = null;
        try {

            m_lock.lock();
            // Loops because await can return spuriously or on an interrupt, which is swallowed; it
            // ends when work arrives or terminate clears the flag. Entries still queued after
            // termination are still handed out.
            while (isRunning() && (0 == m_scheduled.size())) {
                try {
                    m_notEmptyCondition.await();
                } catch (InterruptedException e) { }
            }

            final ListIterator<JobEntry> listIter = m_scheduled.listIterator();
            while (listIter.hasNext()) {
                final JobEntry curEntry = listIter.next();
                // An entry whose valid hash matches a running entry is skipped and keeps its
                // place, so two jobs with the same hash are not handed out together. If every
                // entry is skipped, or the queue is empty after termination, null is returned.
                if ((null != curEntry) && !implIsProcessing(curEntry.getHash())) {
                    listIter.remove();
                    m_processing.add(curEntry);
                    ret = curEntry;
                    break;
                }
            }
        } finally {
            m_lock.unlock();
        }

        if (null != ret) {
            m_jobProcessor.updateServerJobStatus(ret, JobStatus.RUNNING);
        }
        return ret;
    }

    // - Implementation ----------------------------------------------------

    private boolean implIsProcessing(@NonNull String hash) {
        // An invalid hash never counts as processing, and running entries with an invalid hash
        // compare as 1, so they never match.
        return Cache.isValidHash(hash) && (null != implFind((compareJobEntry) -> {
            final String compareHash = compareJobEntry.getHash();
            return Cache.isValidHash(compareHash) ? hash.compareTo(compareHash) : 1;
        }, m_processing));
    }

    /**
     * Returns the first entry, in list order, for which compareTo yields 0; callers hold m_lock.
     */
    private JobEntry implFind(@NonNull final Comparable<JobEntry> findPredicate, @NonNull List<JobEntry>... lists) {
        for (List<JobEntry> curList: lists) {
            for (JobEntry curEntry : curList) {
                if (0 == findPredicate.compareTo(curEntry)) {
                    return curEntry;
                }
            }
        }
        return null;
    }

    private JobEntry implRemove(@NonNull String jobId, @NonNull List<JobEntry>... lists) {
        for (List<JobEntry> curList : lists) {
            final ListIterator<JobEntry> listIter = curList.listIterator();
            while (listIter.hasNext()) {
                final JobEntry curEntry = listIter.next();
                if (jobId.equals(curEntry.getJobId())) {
                    listIter.remove();
                    return curEntry;
                }
            }
        }
        return null;
    }

    private JobProcessor m_jobProcessor = null;
    private final ReentrantLock m_lock = new ReentrantLock(true);
    private final Condition m_notEmptyCondition = m_lock.newCondition();
    private final List<JobEntry> m_scheduled = new ArrayList<>();
    private final List<JobEntry> m_processing = new ArrayList<>();
    private final AtomicBoolean m_isRunning = new AtomicBoolean(true);
}
