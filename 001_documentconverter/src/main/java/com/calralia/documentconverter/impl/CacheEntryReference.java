package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.Properties;
import com.calralia.documentconverter.impl.api.ICacheHashFileMapper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Light in-memory handle of one persistent cache entry. References are equal when their hashes are
 * equal and are ordered by their last access time, least recently used first. The last access
 * time is the modification time of the entry directory.
 */
public class CacheEntryReference implements Comparable<CacheEntryReference> {

    /**
     * Creates a reference to look up another reference with the same hash.
     */
    public CacheEntryReference(@NonNull String hash) {
        m_hash = hash;
        // Time 0 sorts before every real entry. Such a reference is only for lookups, since equals
        // and hashCode use the hash alone.
        m_lastAccessTimeMillis = 0;
    }

    public CacheEntryReference(@NonNull ICacheHashFileMapper hashFileMapper, @NonNull String hash) {
        m_hash = hash;
        // File.lastModified returns 0 for a missing directory, so such a reference counts as the
        // oldest.
        m_lastAccessTimeMillis = hashFileMapper.mapHashToFile(hash).lastModified();
    }

    public String getHash() {
        return m_hash;
    }

    public long getLastAccessTimeMillis() {
        return m_lastAccessTimeMillis;
    }

    public void touch(@NonNull ICacheHashFileMapper hashFileMapper) {
        final long curTimeMillis = System.currentTimeMillis();

        // The directory time is set first so that a reference built later from disk sees the same
        // time. A failed setLastModified is not reported.
        hashFileMapper.mapHashToFile(m_hash).setLastModified(curTimeMillis);
        m_lastAccessTimeMillis = curTimeMillis;
    }

    /**
     * @return true if the entry directory holds a readable properties file and a readable,
     *  non-empty result file.
     */
    public boolean isValid(@NonNull ICacheHashFileMapper hashFileMapper) {
        final File persistentDir = hashFileMapper.mapHashToFile(m_hash);
        final File propertiesFile = new File(persistentDir, Properties.PROP_CACHE_PROPERTIES_FILENAME);
        final File resultFile = new File(persistentDir, Properties.PROP_CACHE_RESULT_FILENAME);

        return Cache.isValidHash(m_hash) && propertiesFile.isFile() && propertiesFile.canRead() && resultFile.isFile() && resultFile.canRead() && (resultFile.length() > 0);
    }

    /**
     * @return true if the entry was accessed within the timeout; a timeout <= 0 means no timeout.
     */
    public boolean isValidTimestamp(long curTimeMillis, long timeoutMillis) {
        // Example: last access at 1000, now 61000 and timeout 60000 gives 60000, which is not
        // below 60000, so the entry has expired.
        return (timeoutMillis <= 0) || ((curTimeMillis - m_lastAccessTimeMillis) < timeoutMillis);
    }

    public void clear(@NonNull ICacheHashFileMapper hashFileMapper) {
        FileUtils.deleteQuietly(hashFileMapper.mapHashToFile(m_hash));
    }

    /**
     * The size is calculated at the first call and kept, so that adding and removing the entry
     * changes the cache size by the same amount.
     */
    public synchronized long getPersistentSize(@NonNull ICacheHashFileMapper hashFileMapper) {
        // -1 means not yet calculated. Later changes of the size on disk are not reflected.
        if (m_persistentSize < 0) {
            m_persistentSize = Cache.calculateDirectorySize(hashFileMapper.mapHashToFile(m_hash));
        }

        return m_persistentSize;
    }

    public void incNoRemovalFlag() {
        m_noRemovalCount.incrementAndGet();
    }

    public void decNoRemovalFlag() {
        // Never goes below 0, so an extra decrement cannot cancel a later increment.
        m_noRemovalCount.updateAndGet(count -> (count > 0) ? (count - 1) : 0);
    }

    public boolean isNoRemovalFlagSet() {
        return (m_noRemovalCount.get() > 0);
    }

    // - Object, Comparable ----------------------------------------------------

    @Override
    public boolean equals(Object other) {
        return (this == other) || ((other instanceof CacheEntryReference) && m_hash.equals(((CacheEntryReference) other).m_hash));
    }

    @Override
    public int hashCode() {
        return m_hash.hashCode();
    }

    @Override
    public int compareTo(CacheEntryReference other) {
        // The time is mutable, so a reference held in a sorted collection must be removed before
        // touch and added again afterwards. The hash tie-break keeps distinct entries with equal
        // times apart.
        final int ret = Long.compare(m_lastAccessTimeMillis, other.m_lastAccessTimeMillis);

        return (0 != ret) ? ret : m_hash.compareTo(other.m_hash);
    }

    // - Members ---------------------------------------------------------------

    private final String m_hash;
    private volatile long m_lastAccessTimeMillis;
    private long m_persistentSize = -1;
    private final AtomicInteger m_noRemovalCount = new AtomicInteger(0);
}
