/*
 * Callback contract for Watchdog: receives timeout or disposal notices and may report itself
 * disposed.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;

public interface WatchdogHandler {

    void handleWatchdogNotification(long curTimeMillis, long startTimeMillis, JobError jobError);

    default boolean isDisposed() {
        return false;
    }

}
