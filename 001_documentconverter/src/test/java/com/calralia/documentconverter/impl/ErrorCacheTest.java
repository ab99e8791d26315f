package com.calralia.documentconverter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calralia.documentconverter.JobError;

import org.junit.jupiter.api.Test;

/**
 * The error cache cycle: a failure activates an entry, its timeout deactivates it, a new failure
 * activates it again, at the cycle limit it stays for good, and a success drops it.
 */
class ErrorCacheTest {

    private static final String HASH = "2bbcf23b2d5e89d71c3265e4de13f861_re#pdf@75";

    @Test
    void activatesDeactivatesAndKeepsAnEntryAtTheCycleLimit() throws Exception {
        // The return value of notifyJobFinish counts activations: 0 when nothing is newly
        // activated, then 1 and 2 for the first and second activation.
        final ErrorCache errorCache = new ErrorCache(200, 2);
        try {
            assertNull(errorCache.getJobErrorForHash(HASH));
            assertEquals(0, errorCache.notifyJobFinish(HASH, JobError.NONE));
            assertEquals(1, errorCache.notifyJobFinish(HASH, JobError.NO_CONTENT));
            assertEquals(JobError.NO_CONTENT, errorCache.getJobErrorForHash(HASH));
            // an active entry is not activated again
            assertEquals(0, errorCache.notifyJobFinish(HASH, JobError.NO_CONTENT));

            // Waits up to 5 seconds for the timeout to deactivate the entry. The entry keeps its
            // count, so the next failure returns 2, not 1.
            implAwaitError(errorCache, null);
            assertEquals(2, errorCache.notifyJobFinish(HASH, JobError.NO_CONTENT));

            // the second activation reaches the limit: the timeout no longer deactivates it
            Thread.sleep(2500);
            assertEquals(JobError.NO_CONTENT, errorCache.getJobErrorForHash(HASH));

            // a success drops the entry, so the next failure counts from 1 again
            assertEquals(0, errorCache.notifyJobFinish(HASH, JobError.NONE));
            assertNull(errorCache.getJobErrorForHash(HASH));
            assertEquals(1, errorCache.notifyJobFinish(HASH, JobError.GENERAL));
            assertEquals(JobError.GENERAL, errorCache.getJobErrorForHash(HASH));
        } finally {
            errorCache.terminate();
        }
    }

    private static void implAwaitError(ErrorCache errorCache, JobError expected) throws InterruptedException {
        // Compares with != rather than equals, which suits enum constants and also lets null be
        // the expected value.
        for (final long endMillis = System.currentTimeMillis() + 5000; (errorCache.getJobErrorForHash(HASH) != expected) && (System.currentTimeMillis() < endMillis);) {
            Thread.sleep(50);
        }
        assertEquals(expected, errorCache.getJobErrorForHash(HASH));
    }
}
