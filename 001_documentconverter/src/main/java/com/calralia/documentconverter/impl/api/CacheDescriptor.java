package com.calralia.documentconverter.impl.api;

import java.net.URL;

/**
 * Mutable configuration holder with public fields and no checks of its own; in both limit fields
 * -1 means no limit is configured.
 */
public class CacheDescriptor {
    /**
     * The top directory of the cache. This is where the cache creates its hierarchical structure to store cache entries.
     */
    public String cacheDirectory = null;

    /**
     * The depth of the entry directories inside the cache directory.
     */
    public int cacheDirectoryDepth = 0;

    /**
     * The minimum size in bytes, that has to be free on the cache volume for the cache to persist a new entry.
     */
    public long minimumFreeVolumeSize = 0;

    /**
     * The maximum size of the cache.
     * If set to -1, no maximum size is configured.
     */
    public long maximumPersistSize = -1;
    
    /**
     * The maximum count of entries.
     * If set to -1, no count is configured.
     */
    public long maximumEntryCount = -1;

    /**
     * Time span for running the cache cleanup thread
     */
    public long timeoutMillis = 0L;

    /**
     * URLs of other caches.
     */
    public URL[] remoteCacheUrls = null;
}
