/*
 * Plain mutable cache settings that IManager.init takes alongside the backend descriptors, with
 * zero, -1 and null as defaults.
 */
package com.calralia.documentconverter;

import java.net.URL;

public class CacheDescriptor
{
    public String  cacheDirectory = null;

    public long    minimumFreeVolumeSize = 0;
    public long    maximumPersistSize = -1;
    public long    maximumEntryCount = -1;
    public long    timeoutMilliseconds = 0;

    public URL[]   remoteCacheUrls = null;
}
