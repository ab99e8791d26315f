/*
 * Exercises the queue and watchdog rules on a shared engineless manager and one job processor
 * created once for the class. The JobMonitor is fed scheduled and finished job ids and must switch
 * between accepting and rejecting at its high and low marks, while the shared statistics count
 * each crossing. The JobEntryQueue must hand out entries by priority and hold back an entry whose
 * hash is already handed out until that one is removed. Watchdogs run as their own threads, so the
 * test polls a concurrent map that their handlers fill.
 */
package com.calralia.documentconverter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.impl.api.JobEntry;
import com.calralia.documentconverter.impl.api.REDescriptor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules under the queue limits and the job watchdog, on a server manager without engines: the
 * high/low hysteresis of the JobMonitor, the priority order of the JobEntryQueue and the TIMEOUT
 * and DISPOSED notifications of the Watchdog.
 */
class JobQueueRulesTest {

    /**
     * The static temp dir is created once per class, so every test shares the manager's cache and
     * scratch folders.
     */
    @TempDir
    static Path s_runDir;
    private static ServerManager s_manager;
    private static JobProcessor s_jobProcessor;

    @BeforeAll
    static void startManager() {
        s_manager = EnginelessServerManager.start(s_runDir);
        s_jobProcessor = new JobProcessor(s_manager, new REDescriptor());
    }

    @AfterAll
    static void stopManager() {
        // The processor is terminated before the manager it was created with.
        s_jobProcessor.terminate();
        s_manager.terminate();
    }

    @Test
    void jobMonitorRejectsFromTheHighMarkUntilTheLowMark() {
        // The manager's statistics are shared with the other tests, so the counters are checked as
        // differences from these starting values.
        final LTStatistics statistics = s_manager.getStatistics();
        final long highBefore = statistics.getQueueLimitHighReachedCount();
        final long lowBefore = statistics.getQueueLimitLowReachedCount();
        // Judging by the trace below, 3 is the high mark and 1 the low mark: a, b, c bring the
        // count to 3 and reject; finishing a gives 2, still rejecting; finishing b gives 1 and
        // accepts; d, e bring it back to 3. That is two high crossings and one low crossing.
        final JobMonitor monitor = new JobMonitor(s_manager, s_jobProcessor, 3, 1, 0);

        try {
            monitor.jobScheduled("a");
            monitor.jobScheduled("b");
            assertFalse(monitor.isQueueLimitReached());
            monitor.jobScheduled("c");
            assertTrue(monitor.isQueueLimitReached(), "the high mark rejects");
            monitor.jobSchedulingFinished("a");
            assertTrue(monitor.isQueueLimitReached(), "still rejecting between the marks");
            monitor.jobSchedulingFinished("b");
            assertFalse(monitor.isQueueLimitReached(), "the low mark accepts again");
            assertEquals(1, monitor.getScheduledCount());
            monitor.jobScheduled("d");
            assertFalse(monitor.isQueueLimitReached(), "below the high mark again");
            monitor.jobScheduled("e");
            assertTrue(monitor.isQueueLimitReached());
            assertEquals(highBefore + 2, statistics.getQueueLimitHighReachedCount());
            assertEquals(lowBefore + 1, statistics.getQueueLimitLowReachedCount());
        } finally {
            monitor.terminate();
        }
        // Checked after the finally block, so the monitor is already terminated here.
        assertTrue(monitor.isQueueLimitReached(), "a terminated monitor rejects");

        // Five scheduled jobs exceed any positive high mark from the first test, yet a high mark
        // of 0 keeps accepting.
        final JobMonitor unlimited = new JobMonitor(s_manager, s_jobProcessor, 0, 0, 0);
        try {
            for (int i = 0; i < 5; ++i) {
                unlimited.jobScheduled("u" + i);
            }
            assertFalse(unlimited.isQueueLimitReached(), "a high mark of 0 disables the count limit");
        } finally {
            unlimited.terminate();
        }
    }

    @Test
    void jobEntryQueueHandsOutByPriorityAndKeepsEqualHashesApart() throws Exception {
        final JobEntryQueue queue = new JobEntryQueue(s_jobProcessor);
        // Scheduled in mixed order; the expected order groups by priority from INSTANT down to
        // BACKGROUND, and within a priority keeps scheduling order (m1 before m2, b1 before b2).
        final String[][] scheduled = { { "b1", "BACKGROUND" }, { "m1", "MEDIUM" }, { "l1", "LOW" }, { "h1", "HIGH" },
            { "m2", "MEDIUM" }, { "b2", "BACKGROUND" }, { "i1", "INSTANT" }, { "l2", "LOW" } };
        for (final String[] curEntry : scheduled) {
            // These entries have a null hash, and all eight are handed out in a row without one
            // holding back another.
            queue.schedule(new JobEntry(null, curEntry[0], null, JobPriority.valueOf(curEntry[1]), null));
        }
        final List<String> handedOut = new ArrayList<>();
        for (int i = 0; i < scheduled.length; ++i) {
            // Handing out does not remove an entry, so the size stays at 8 afterwards.
            handedOut.add(queue.getNextJobEntryToProcess().getJobId());
        }
        assertEquals(List.of("i1", "h1", "m1", "m2", "l1", "l2", "b1", "b2"), handedOut);
        assertEquals(scheduled.length, queue.size(), "handed out entries still count until removed");

        queue.schedule(new JobEntry(null, "x1", "same_re#pdf", JobPriority.MEDIUM, null));
        // x2 shares x1's hash, so it is held back while x1 is handed out.
        queue.schedule(new JobEntry(null, "x2", "same_re#pdf", JobPriority.MEDIUM, null));
        assertEquals("x1", queue.getNextJobEntryToProcess().getJobId());
        assertNull(queue.getNextJobEntryToProcess(), "an entry whose hash is running waits");
        // Removing x1 frees the hash, and only then is x2 handed out.
        assertEquals("x1", queue.remove("x1", false).getJobId());
        assertEquals("x2", queue.getNextJobEntryToProcess().getJobId());

        // terminating wakes every worker waiting on the empty queue, not just one
        final List<Thread> workers = List.of(new Thread(queue::getNextJobEntryToProcess), new Thread(queue::getNextJobEntryToProcess));
        for (final Thread curWorker : workers) {
            curWorker.setDaemon(true);
            curWorker.start();
        }
        // Gives both threads time to block inside getNextJobEntryToProcess on the queue, which now
        // holds no entry it can hand out.
        Thread.sleep(500);
        queue.terminate();
        for (final Thread curWorker : workers) {
            curWorker.join(3000);
            assertFalse(curWorker.isAlive(), "a worker still waits after terminate");
        }
    }

    @Test
    void watchdogNotifiesDisposedAndTimeout() throws Exception {
        // Handlers run on the watchdog's thread, so the results go into a concurrent map that the
        // test thread polls.
        final Map<String, JobError> notified = new ConcurrentHashMap<>();
        final AtomicBoolean engineDied = new AtomicBoolean(false);
        final Watchdog watchdog = new Watchdog("test watchdog", 60000, Watchdog.WatchdogMode.TIMEOUT_AND_DISPOSED);
        // This handler is added and then removed before any notification, so "removed" must never
        // appear in the map.
        final WatchdogHandler removed = (curTimeMillis, startTimeMillis, jobError) -> notified.put("removed", jobError);
        watchdog.start();
        watchdog.addWatchdogHandler((curTimeMillis, startTimeMillis, jobError) -> notified.put("running", jobError));
        watchdog.addWatchdogHandler(removed);
        watchdog.addWatchdogHandler(new WatchdogHandler() {
            @Override
            public void handleWatchdogNotification(long curTimeMillis, long startTimeMillis, JobError jobError) {
                notified.put("died", jobError);
            }

            @Override
            public boolean isDisposed() {
                return engineDied.get();
            }
        });
        watchdog.removeWatchdogHandler(removed);
        // With a 60 s timeout and nothing disposed yet, 1.5 s must pass without any notification.
        Thread.sleep(1500);
        assertTrue(notified.isEmpty(), "nothing before the timeout or a disposal");
        // Once isDisposed returns true, the TIMEOUT_AND_DISPOSED mode notifies that handler with
        // DISPOSED long before its timeout.
        engineDied.set(true);
        for (final long endMillis = System.currentTimeMillis() + 5000; !notified.containsKey("died") && (System.currentTimeMillis() < endMillis);) {
            Thread.sleep(50);
        }
        assertEquals(Map.of("died", JobError.DISPOSED), notified);

        // Terminating notifies the "running" handler, which still remains, with TIMEOUT; the map
        // must still hold "died" only with DISPOSED.
        watchdog.terminate();
        watchdog.join(3000);
        assertEquals(Map.of("died", JobError.DISPOSED, "running", JobError.TIMEOUT), notified, "terminating hands every remaining entry a TIMEOUT");

        // in TIMEOUT mode a handler past the timeout gets TIMEOUT, whatever isDisposed says
        final Watchdog timeoutWatchdog = new Watchdog("test timeout watchdog", 300, Watchdog.WatchdogMode.TIMEOUT);
        // A one-element array lets the anonymous handler pass the elapsed time back to the test
        // thread.
        final long[] elapsedMillis = { -1 };
        timeoutWatchdog.start();
        timeoutWatchdog.addWatchdogHandler(new WatchdogHandler() {
            @Override
            public void handleWatchdogNotification(long curTimeMillis, long startTimeMillis, JobError jobError) {
                elapsedMillis[0] = curTimeMillis - startTimeMillis;
                notified.put("slow", jobError);
            }

            @Override
            public boolean isDisposed() {
                return true;
            }
        });
        for (final long endMillis = System.currentTimeMillis() + 5000; !notified.containsKey("slow") && (System.currentTimeMillis() < endMillis);) {
            Thread.sleep(50);
        }
        timeoutWatchdog.terminate();
        assertEquals(JobError.TIMEOUT, notified.get("slow"));
        // curTimeMillis minus startTimeMillis must be at least the 300 ms timeout, so the
        // notification was not early.
        assertTrue(elapsedMillis[0] >= 300, "not before the timeout: " + elapsedMillis[0]);

        // terminating ends the sleep until the oldest entry's timeout at once
        final Watchdog longWatchdog = new Watchdog("test long watchdog", 60000, Watchdog.WatchdogMode.TIMEOUT);
        longWatchdog.start();
        longWatchdog.addWatchdogHandler((curTimeMillis, startTimeMillis, jobError) -> notified.put("queued", jobError));
        Thread.sleep(1500);
        // After 1.5 s of a 60 s timeout, terminate must wake the watchdog, and the join must end
        // within 3 s with the remaining handler given TIMEOUT.
        longWatchdog.terminate();
        longWatchdog.join(3000);
        assertFalse(longWatchdog.isAlive(), "the watchdog still sleeps after terminate");
        assertEquals(JobError.TIMEOUT, notified.get("queued"));
    }
}
