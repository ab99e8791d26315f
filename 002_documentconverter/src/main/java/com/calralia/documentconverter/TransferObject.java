package com.calralia.documentconverter;

import java.io.Serializable;
import java.util.Map;

/**
 * Payload of a request: either a query string or a map of parameters, optionally together with one
 * serializable object (the file part of a multipart/form-data request), its file name and mime
 * type, and a cookie string. The bound "Object & Serializable" erases T to Object, so that raw
 * TransferObject callers may pass any object to setSerialObject.
 */
public class TransferObject<T extends Object & Serializable> {

    public TransferObject() {
    }

    public TransferObject(String query, String cookie) {
        m_query = query;
        m_cookie = cookie;
    }

    /**
     * The map is kept by reference, so later changes to it show in getQuery.
     */
    public TransferObject(Map<String, String> paramMap, T serialObject, String fileName, String mimeType, String cookie) {
        m_paramMap = paramMap;
        m_serialObject = serialObject;
        m_fileName = fileName;
        m_mimeType = mimeType;
        m_cookie = cookie;
    }

    /**
     * Resets the cookie as well, leaving the object as after the no-argument constructor.
     */
    public void clear() {
        m_query = null;
        m_paramMap = null;
        m_serialObject = null;
        m_fileName = null;
        m_mimeType = null;
        m_cookie = null;
    }

    /**
     * @return The query string if one is set, otherwise the parameters rendered unencoded as
     *  "name1=value1&name2=value2", or null if there are neither.
     */
    public String getQuery() {
        // A set query wins over the map. With no query and a null or empty map, null is returned.
        if ((null != m_query) || (null == m_paramMap) || m_paramMap.isEmpty()) {
            return m_query;
        }

        final StringBuilder queryBuilder = new StringBuilder(256);

        // Pairs follow the map's iteration order, which a HashMap does not fix.
        for (final Map.Entry<String, String> curEntry : m_paramMap.entrySet()) {
            // A null key, which a HashMap allows, is skipped. A null value gives an empty one, so
            // {a=1, b=null} renders as a=1&b=.
            if (null != curEntry.getKey()) {
                if (queryBuilder.length() > 0) {
                    queryBuilder.append('&');
                }

                queryBuilder.append(curEntry.getKey()).append('=').append((null != curEntry.getValue()) ? curEntry.getValue() : "");
            }
        }

        return queryBuilder.toString();
    }

    public Map<String, String> getParamMap() {
        return m_paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        m_paramMap = paramMap;
    }

    public T getSerialObject() {
        return m_serialObject;
    }

    public void setSerialObject(T serialObject) {
        m_serialObject = serialObject;
    }

    public String getFilename() {
        return m_fileName;
    }

    public void setFilename(String fileName) {
        m_fileName = fileName;
    }

    public String getMimeType() {
        return m_mimeType;
    }

    public void setMimeType(String mimeType) {
        m_mimeType = mimeType;
    }

    public String getCookie() {
        return m_cookie;
    }

    // - Members ---------------------------------------------------------------

    private String m_query = null;
    private Map<String, String> m_paramMap = null;
    private T m_serialObject = null;
    private String m_fileName = null;
    private String m_mimeType = null;
    private String m_cookie = null;
}
