package com.calralia.documentconverter;

/**
 * Holds one value that a callee may replace, e.g. to hand back a second result.
 */
public class MutableWrapper<T> {
    public MutableWrapper(T value) {
        m_value = value;
    }

    public T get() {
        return m_value;
    }

    /**
     * Null is accepted; get then returns null.
     */
    public void set(T value) {
        m_value = value;
    }

    private T m_value;
}
