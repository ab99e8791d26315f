/*
 * One cached result named by a hash, with result properties, an optional persistent directory and
 * size, a lock, and an access time refreshed by touch.
 */
package com.calralia.documentconverter;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public interface ICacheEntry
{
    boolean isValid();
    void clear(boolean _deletePersistent);

    String getHash();
    HashMap<String, Object> getResultProperties();
    File getPersistentEntryDirectory();
    long getPersistentSize();

    void acquireLock();
    void releaseLock();
    boolean isLocked();

    void touch();
    Date getAccessTime();

    boolean makePersistent(ICache _cache);
    boolean isPersistent();
}
