/*
 * Records conversion failures per document hash for a limited time. notifyJobFinish creates or
 * re-activates an entry on failure and hands it to a timeout watchdog, and getJobErrorForHash
 * returns the stored error only while the entry is active. When the watchdog calls back, the entry
 * is deactivated unless it has reached the configured number of activations, in which case it
 * stays active. A successful result for the hash removes the entry. The map, the entry flags and
 * the watchdog registrations are all changed under the lock on m_errorHashMap.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.NonNull;

import java.util.HashMap;
import java.util.Map;

//============================================================================
public class ErrorCache {
    // -------------------------------------------------------------------------
    protected class ErrorCacheEntry implements WatchdogHandler {
        /**
         * One failure record that is also its own watchdog handler; its active flag and activation
         * count are read and changed while the outer map lock is held.
         */
        protected ErrorCacheEntry(@NonNull String hash, JobError jobError) {
            m_hash = hash;
            m_jobError = jobError;
        }

        // - Implementation of full interface WatchdogHandler ---------------------
        @Override
        public void handleWatchdogNotification(long curTimeMillis, long startTimeMillis, JobError notification) {
            // With a maximum of 3, the timeout clears the active flag after the first and second
            // activations. Once the count reaches 3 the flag stays set, so lookups keep returning
            // the error until a successful result removes the entry.
            synchronized(m_errorHashMap) {
                if (m_activationCount < getMaxCycleCount()) {
                    m_isActive = false;
                    if (ServerManager.isLogTrace()) {
                        ServerManager.logTrace("DC ErrorCache deactivated entry after timeout", new LogData("hash", m_hash), new LogData("joberror", m_jobError.toString()), new LogData("activations", Integer.toString(m_activationCount)));
                    }
                } else {
                    if (ServerManager.isLogTrace()) {
                        ServerManager.logTrace("DC ErrorCache permanently added entry after " + Integer.toString(m_activationCount) + " activations", new LogData("hash", m_hash), new LogData("joberror", m_jobError.toString()));
                    }
                }
            }
        }

        // - Internals ------------------------------------------------------------
        public String getHash() {
            return m_hash;
        }

        public JobError getJobError() {
            return m_jobError;
        }

        /**
         * Returns the count after incrementing, so the first activation returns 1.
         */
        public int activate() {
            m_isActive = true;
            return ++m_activationCount;
        }

        public boolean isActive() {
            return m_isActive;
        }

        public int getActivationCount() {
            return m_activationCount;
        }

        // - Members --------------------------------------------------------------
        private String m_hash = null;
        private JobError m_jobError = null;
        private boolean m_isActive = false;
        private int m_activationCount = 0;
    }

    //--------------------------------------------------------------------------
    public ErrorCache(long errorCacheTimeoutMilliseconds, int errorCacheMaxCycleCount) {
        // Both values must be positive; otherwise no map and no watchdog are created, and every
        // other method falls back to its disabled behaviour.
        if ((errorCacheTimeoutMilliseconds > 0) && (errorCacheMaxCycleCount > 0)) {
            m_errorHashMap = new HashMap<String, ErrorCacheEntry>();
            m_errorCacheMaxCycleCount = errorCacheMaxCycleCount;
            m_errorCacheWatchdog = new Watchdog("DC ErrorCache watchdog", errorCacheTimeoutMilliseconds, Watchdog.WatchdogMode.TIMEOUT);
            m_errorCacheWatchdog.start();
            if (ServerManager.isLogInfo()) {
                // The timeout is logged in whole seconds, truncated: 90500 ms shows as 90s.
                ServerManager.logInfo("DC ErrorCache enabled",
                    new LogData("timeout", Long.toString(errorCacheTimeoutMilliseconds / 1000) + "s"),
                    new LogData("cycles", Integer.toString(errorCacheMaxCycleCount))
                );
            }
        } else {
            if (ServerManager.isLogInfo()) {
                ServerManager.logInfo("DC ErrorCache disabled");
            }
        }
    }

    //--------------------------------------------------------------------------
    public boolean isEnabled() {
        // The watchdog reference doubles as the enabled flag. When the cache is disabled,
        // m_errorHashMap is null as well, so each method checks this before synchronizing on the
        // map.
        return (null != m_errorCacheWatchdog);
    }

    // -------------------------------------------------------------------------
    public void terminate() {
        if (isEnabled()) {
            m_errorCacheWatchdog.terminate();
            try {
                // Waits for the watchdog thread to finish after asking it to stop; an interrupt
                // during the wait ends it early without rethrowing.
                m_errorCacheWatchdog.join();
            } catch (InterruptedException e) {
                // -> ignored
            }
        }
    }

    //--------------------------------------------------------------------------
    public int notifyJobFinish(String hash, JobError jobError) {
        // Returns the activation count reached by this call, or 0 when nothing was activated: a
        // disabled cache, an invalid hash, a null error, a success, or a failure on an already
        // active entry.
        int activationCount = 0;
        if (isEnabled() && Cache.isValidHash(hash) && (null != jobError)) {
            synchronized (m_errorHashMap) {
                ErrorCacheEntry errorCacheEntry = m_errorHashMap.get(hash);
                if (null != errorCacheEntry) {
                    // A successful conversion drops the entry and its watchdog registration
                    // whether or not the entry is active.
                    if (JobError.NONE == jobError) {
                        m_errorCacheWatchdog.removeWatchdogHandler(errorCacheEntry);
                        m_errorHashMap.remove(hash);
                        errorCacheEntry = null;
                        if (ServerManager.isLogTrace()) {
                            ServerManager.logTrace("DC ErrorCache removed entry after successful conversion", new LogData("hash", hash));
                        }
                    } else {
                        // A repeated failure while the entry is still active neither re-activates
                        // it nor raises its count; clearing the local reference skips the
                        // activation step below.
                        if (errorCacheEntry.isActive()) {
                            errorCacheEntry = null;
                        }
                    }
                } else {
                    // A success for an unknown hash is ignored; only a failure creates an entry.
                    // The stored JobError is the first one seen and is not replaced by later,
                    // different errors.
                    if (JobError.NONE != jobError) {
                        m_errorHashMap.put(hash, errorCacheEntry = new ErrorCacheEntry(hash, jobError));
                    }
                }
                if (null != errorCacheEntry) {
                    activationCount = errorCacheEntry.activate();
                    // Each activation, including a re-activation of an existing entry, hands the
                    // entry to the watchdog again.
                    m_errorCacheWatchdog.addWatchdogHandler(errorCacheEntry);
                    if (ServerManager.isLogTrace()) {
                        ServerManager.logTrace("DC ErrorCache activated entry",
                            new LogData("hash", hash),
                            new LogData("joberror", jobError.toString()),
                            new LogData("activations", Integer.toString(errorCacheEntry.getActivationCount()))
                        );
                    }
                }
            }
        }
        return activationCount;
    }

    // -------------------------------------------------------------------------
    public JobError getJobErrorForHash(String hash) {
        JobError ret = null;
        if (isEnabled() && Cache.isValidHash(hash)) {
            synchronized (m_errorHashMap) {
                ErrorCacheEntry foundEntry = m_errorHashMap.get(hash);
                // Inactive entries stay in the map but are hidden from lookups, so a deactivated
                // hash returns null just like an unknown one.
                if ((null != foundEntry) && foundEntry.isActive()) {
                    ret = foundEntry.getJobError();
                }
            }
        }
        return ret;
    }

    // -------------------------------------------------------------------------
    protected int getMaxCycleCount() {
        return m_errorCacheMaxCycleCount;
    }

    // -------------------------------------------------------------------------
    protected Map<String, ErrorCacheEntry> m_errorHashMap = null;
    protected Watchdog m_errorCacheWatchdog = null;
    protected int m_errorCacheMaxCycleCount = 0;
}
//============================================================================
