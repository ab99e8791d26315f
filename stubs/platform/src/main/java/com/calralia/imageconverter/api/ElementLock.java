// Stand-in for the maker's platform ElementLock: only the lock modes used by ElementLocker's callers.
package com.calralia.imageconverter.api;

public class ElementLock {

    public enum LockMode {
        STANDARD,
        TRY_LOCK
    }
}
