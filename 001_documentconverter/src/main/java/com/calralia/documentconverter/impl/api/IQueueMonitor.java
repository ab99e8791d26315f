/*
 * Counts jobs scheduled by cache hash and reports whether the queue limit is reached.
 */
package com.calralia.documentconverter.impl.api;

public interface IQueueMonitor {
    public void jobScheduled(String jobCacheHash);
    public void jobSchedulingFinished(String jobCacheHash);
    public int getScheduledCount();
    public boolean isQueueLimitReached();
};
