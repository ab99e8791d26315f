/*
 * Checks that cleanup of the result cache on an engineless manager limited to two entries and a
 * three-second entry timeout first drops the least recently used entry together with its file, and
 * later drops every entry not touched within the timeout. Each entry is added, touched and cleaned
 * up on the test thread, so the order of touches decides which entry survives.
 */
package com.calralia.documentconverter.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result cache of a server manager without engines: the cleanup evicts the least recently
 * used entries beyond maxCacheEntries and the entries not used within cacheEntryTimeoutSeconds.
 */
class CacheEvictionTest {

    @Test
    void evictsTheLeastRecentlyUsedAndTheTimedOutEntries(@TempDir Path runDir) throws Exception {
        // Settings omit the common prefix; with maxCacheEntries=2 the third added entry puts the
        // cache one over its limit.
        final ServerManager manager = EnginelessServerManager.start(runDir, "maxCacheEntries=2", "cacheEntryTimeoutSeconds=3");

        try {
            final Cache cache = manager.getCache();
            // Polls every 50 ms, for at most 10 s, until the cache reports itself enabled, before
            // any entry is added.
            for (final long endMillis = System.currentTimeMillis() + 10000; !cache.isEnabled() && (System.currentTimeMillis() < endMillis);) {
                Thread.sleep(50);
            }
            // Each hash doubles as the entry's content bytes, so a later read can be compared
            // against the hash string itself.
            for (final String curHash : new String[] { "aa_re#pdf@75", "bb_re#pdf@75", "cc_re#pdf@75" }) {
                final HashMap<String, Object> resultProperties = new HashMap<>();
                resultProperties.put("MimeType", "application/pdf");
                assertTrue(cache.addEntry(CacheEntry.createAndMakePersistent(cache.getHashFileMapper(), curHash, resultProperties, curHash.getBytes()), false));
            }
            // Touching aa leaves bb as the least recently used of the three, so a cleanup down to
            // 2 entries removes bb and keeps aa and cc.
            cache.touchEntry("aa_re#pdf@75");
            cache.cleanup();

            assertEquals(2, cache.getEntryCount());
            assertNull(cache.getEntry("bb_re#pdf@75"));
            // Eviction must also delete the file that the hash file mapper assigned to the entry.
            assertFalse(cache.getHashFileMapper().mapHashToFile("bb_re#pdf@75").exists());
            assertArrayEquals("aa_re#pdf@75".getBytes(), cache.getEntry("aa_re#pdf@75").getResultContent());
            assertEquals("application/pdf", cache.getEntry("cc_re#pdf@75").getResultProperties().get("MimeType"));

            // 3100 ms passes the 3 s timeout; cc is touched right after the sleep and aa is not,
            // so only cc stays valid.
            Thread.sleep(3100);
            cache.touchEntry("cc_re#pdf@75");
            cache.cleanup();

            assertEquals(1, cache.getEntryCount());
            assertNull(cache.getEntry("aa_re#pdf@75"));
            assertTrue(cache.getEntry("cc_re#pdf@75").isValid());
        } finally {
            manager.terminate();
        }
    }
}
