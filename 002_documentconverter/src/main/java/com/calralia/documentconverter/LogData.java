package com.calralia.documentconverter;

/**
 * One name/value pair appended to a log line.
 */
public class LogData {
    /**
     * Both are stored as given; null is not refused.
     */
    public LogData(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    private final String m_name;
    private final String m_value;
}
