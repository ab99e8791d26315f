/*
 * Contract for a hash-keyed cache of conversion results: creating, adding, looking up, touching
 * and removing entries, reporting count, size, free volume and oldest entry age, and clearing or
 * cleaning up.
 */
package com.calralia.documentconverter.impl.api;

import java.io.File;

import org.apache.commons.io.FileUtils;

public interface ICache {
    /**
     * Default root returned by ICacheHashFileMapper.getRootDir.
     */
    public static final File CACHE_FALLBACK_DIR = new File(FileUtils.getTempDirectory(), "oxdc.cache");

    public String getUID();

    long getEntryCount();

    long getPersistentSize();

    long getFreeVolumeSize();

    long getOldestEntrySeconds();

    long clear(long curTimeSeconds);

    ICacheEntry startNewEntry(String hash);

    void endNewEntry(ICacheEntry cacheEntry);

    boolean addEntry(ICacheEntry cacheEntry, boolean setModifyTime);

    void removeEntry(String hash);

    ICacheEntry getEntry(String hash, String... cacheKeys);

    void touchEntry(String hash);

    ICacheHashFileMapper getHashFileMapper();

    void cleanup();
}
