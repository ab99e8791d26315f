// Stand-in for the maker's platform ElementLocker: per-key reentrant locks.
package com.calralia.imageconverter.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ElementLocker {

    private ElementLocker() {
    }

    public static void lock(final String key) {
        lock(key, ElementLock.LockMode.STANDARD);
    }

    /**
     * @return true if the lock is held afterwards; TRY_LOCK does not wait.
     */
    public static boolean lock(final String key, final ElementLock.LockMode lockMode) {
        final KeyLock keyLock;

        synchronized (LOCKS) {
            keyLock = LOCKS.computeIfAbsent(key, k -> new KeyLock());
            ++keyLock.m_users;
        }

        final boolean locked;

        if (ElementLock.LockMode.TRY_LOCK == lockMode) {
            locked = keyLock.tryLock();
        } else {
            keyLock.lock();
            locked = true;
        }

        if (!locked) {
            implRelease(key, keyLock);
        }
        return locked;
    }

    public static void unlock(final String key) {
        final KeyLock keyLock;

        synchronized (LOCKS) {
            keyLock = LOCKS.get(key);
        }

        if ((null != keyLock) && keyLock.isHeldByCurrentThread()) {
            keyLock.unlock();
            implRelease(key, keyLock);
        }
    }

    // - private ---------------------------------------------------------------

    private static void implRelease(final String key, final KeyLock keyLock) {
        synchronized (LOCKS) {
            if (0 == --keyLock.m_users) {
                LOCKS.remove(key);
            }
        }
    }

    private static class KeyLock extends ReentrantLock {

        private static final long serialVersionUID = 1L;

        // lock and waiting calls not yet released, guarded by LOCKS
        private int m_users = 0;
    }

    private static final Map<String, KeyLock> LOCKS = new HashMap<>();
}
