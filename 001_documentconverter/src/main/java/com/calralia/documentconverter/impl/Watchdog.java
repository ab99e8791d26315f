/*
 * Runs a background thread that watches registered handlers and notifies each one once, either
 * when it has been registered longer than the timeout or, in TIMEOUT_AND_DISPOSED mode, when it
 * reports itself disposed. Handlers wait in a queue ordered by registration time.
 * addWatchdogHandler moves an already registered handler to the tail with a new start time, and
 * removeWatchdogHandler drops one without notice. Registration, the checking pass and the final
 * drain all share the queue lock, and each notified entry is removed; after terminate, every entry
 * still queued gets TIMEOUT.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.NonNull;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Watchdog extends Thread {

    /**
     * Pairs a handler with the time it was registered or last re-registered, which is the base of
     * the timeout test.
     */
    protected static class WatchdogEntry {
        WatchdogEntry(@NonNull WatchdogHandler watchdogHandler) {
            super();

            m_startTimeMillis = System.currentTimeMillis();
            m_watchdogHandler = watchdogHandler;
        }

        public WatchdogHandler getWatchdogHandler() {
            return m_watchdogHandler;
        }

        public long getStartTimeMillis() { return m_startTimeMillis; }

        public void resetStartTimeMillis() {
            m_startTimeMillis = System.currentTimeMillis();
        }

        private final WatchdogHandler   m_watchdogHandler;
        private long                    m_startTimeMillis = 0L;
    }

    public Watchdog(@NonNull String name, @NonNull long timeoutMilliSeconds, WatchdogMode watchdogMode) {
        super(name);
        m_timeoutMillis = timeoutMilliSeconds;
        m_watchdogMode = watchdogMode;
    }

    public long getTimeoutMilliSeconds() {
        return m_timeoutMillis;
    }

    /**
     * Registering a handler again restarts its timeout by moving its entry to the tail with a
     * fresh start time, which keeps the queue sorted by start time. Returns that start time, or 0
     * when the watchdog has stopped or the handler is null.
     */
    public long addWatchdogHandler(@NonNull WatchdogHandler watchdogHandler) {
        WatchdogEntry   affectedEntry = null;

        if (m_isRunning.get() && (null != watchdogHandler)) {
            synchronized (m_entryQueue) {
                // checked again under the lock that the final drain takes, so no entry is added after it
                if (!m_isRunning.get()) {
                    return 0L;
                }

                final Iterator<WatchdogEntry> iter = m_entryQueue.iterator();

                while (iter.hasNext()) {
                    final WatchdogEntry curEntry = iter.next();

                    // Handlers are matched by identity, not by equals.
                    if (curEntry.getWatchdogHandler() == watchdogHandler) {
                        iter.remove();
                        affectedEntry = curEntry;
                        curEntry.resetStartTimeMillis();
                        m_entryQueue.add(affectedEntry);
                        break;
                    }
                }

                if (null == affectedEntry) {
                    m_entryQueue.add(affectedEntry = new WatchdogEntry(watchdogHandler));
                }
            }
        }
        return (null != affectedEntry) ? affectedEntry.getStartTimeMillis() : 0L;
    }

    /**
     * The removed handler gets no notification; unknown or null handlers are ignored.
     */
    public void removeWatchdogHandler(@NonNull WatchdogHandler watchdogHandler) {
        if (null != watchdogHandler) {
            synchronized (m_entryQueue) {
                final Iterator<WatchdogEntry> iter = m_entryQueue.iterator();

                while (iter.hasNext()) {
                    if (iter.next().getWatchdogHandler() == watchdogHandler) {
                        iter.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only the first call has an effect. It ends the run loop's current sleep, so the loop sees
     * the cleared flag at once and then notifies all remaining entries.
     */
    public void terminate() {

        if (m_isRunning.compareAndSet(true, false)) {
            final String threadName = getName();
            final boolean trace = ServerManager.isLogTrace();
            long traceStartTimeMillis = 0L;

            if (trace) {
                traceStartTimeMillis = System.currentTimeMillis();
                ServerManager.logTrace(new StringBuilder(256).append("DC starting shutdown ").append(threadName).append("...").toString());
            }

            interrupt();

            // The logged time covers only the interrupt request; terminate does not wait for the
            // thread, so remaining entries may be notified after it returns.
            if (trace) {
                ServerManager.logTrace(new StringBuilder(256).append("DC finished shutdown ").append(threadName).append(": ").append(System.currentTimeMillis() - traceStartTimeMillis).append("ms").append('!').toString());
            }
        }
    }

    boolean isRunning() { return m_isRunning.get(); }

    @Override
    public void run() {
        long    curTimeMillis = 0L;

        if (ServerManager.isLogInfo()) {
            ServerManager.logInfo(getName() + " running");
        }

        // With an empty queue a pass does nothing and sleeps the default 1000 ms before checking
        // again.
        while (isRunning()) {
            final boolean timeoutOnly = implIsTimeoutOnly();
            long nextTimeoutMillis = DEFAULT_CHECK_TIMEOUT_MILLIS;

            if (null != m_entryQueue.peek()) {
                curTimeMillis = System.currentTimeMillis();

                // Handlers are called on this thread while the queue lock is held, so add and
                // remove calls from other threads wait until the pass ends.
                synchronized (m_entryQueue) {
                    final Iterator<WatchdogEntry> iter = m_entryQueue.iterator();

                    while (iter.hasNext()) {
                        final WatchdogEntry curEntry = iter.next();
                        // A timeout outranks disposal, so an entry that is both overdue and
                        // disposed is reported as TIMEOUT.
                        final JobError notification = (((curTimeMillis - curEntry.getStartTimeMillis()) >= m_timeoutMillis)) ?
                                JobError.TIMEOUT :
                                    ((!implIsTimeoutOnly() && curEntry.getWatchdogHandler().isDisposed()) ? JobError.DISPOSED : JobError.NONE);

                        if (JobError.NONE != notification) {
                            iter.remove();
                            curEntry.getWatchdogHandler().handleWatchdogNotification(curTimeMillis, curEntry.getStartTimeMillis(), notification);
                        } else {
                            // entries are ordered by start time, so no later entry can have timed out yet
                            if (timeoutOnly) {
                                break;
                            }
                        }
                    }

                    // In TIMEOUT mode the thread sleeps until the oldest remaining entry would
                    // expire: a timeout of 60000 ms and an entry started 45000 ms ago give 15000
                    // ms. max keeps the wait from going negative, and an empty queue waits one
                    // full timeout. The other mode keeps the 1000 ms default so that disposal is
                    // polled.
                    if (timeoutOnly) {
                        final WatchdogEntry oldestSortedEntry = m_entryQueue.peek();

                        nextTimeoutMillis = (null != oldestSortedEntry) ? Math.max(0, m_timeoutMillis - (curTimeMillis - oldestSortedEntry.m_startTimeMillis)) : m_timeoutMillis;
                    }
                }
            }

            ServerManager.sleepThread(nextTimeoutMillis, false);
        }

        // Every entry still queued is notified with TIMEOUT, disposed or not, so no handler is
        // left without a notification.
        synchronized (m_entryQueue) {
            WatchdogEntry curEntry = null;

            curTimeMillis = System.currentTimeMillis();

            while (null != (curEntry = m_entryQueue.poll())) {
                curEntry.getWatchdogHandler().handleWatchdogNotification(curTimeMillis, curEntry.getStartTimeMillis(), JobError.TIMEOUT);
            }
        }

        if (ServerManager.isLogInfo()) {
            ServerManager.logInfo(getName() + " finished");
        }
    }

    private boolean implIsTimeoutOnly() {
        return (WatchdogMode.TIMEOUT == m_watchdogMode);
    }


    public enum WatchdogMode { TIMEOUT, TIMEOUT_AND_DISPOSED };

    /**
     * The sleep between passes when the queue is empty or disposal must be polled.
     */
    private final long                      DEFAULT_CHECK_TIMEOUT_MILLIS = 1000;
    private final Queue<WatchdogEntry>      m_entryQueue = new ConcurrentLinkedQueue<> ();
    private final AtomicBoolean             m_isRunning = new AtomicBoolean(true);
    private final WatchdogMode              m_watchdogMode;

    private long                            m_timeoutMillis = 0L;

}
