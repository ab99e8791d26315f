/*
 * Cache of results keyed by hash strings: entries are created, added, acquired, released and
 * touched around use, and can be persisted under one cache directory.
 */
package com.calralia.documentconverter;

import java.io.File;

public interface ICache
{
    ICacheEntry createNewEntry(String _hash);
    boolean addEntry(ICacheEntry _entry, boolean _makePersistent);
    void removeEntry(ICacheEntry _entry, boolean _deletePersistent);
    ICacheEntry acquireEntry(String _hash);
    void releaseEntry(ICacheEntry _entry);
    void touchEntry(ICacheEntry _entry);

    File getPersistentCacheDirectory();

    void end();
    void update();
}
