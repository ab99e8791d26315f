/*
 * Handles the cache actions of the web service for a single request. doExecute reads the action,
 * checks that a cache is present and dispatches to reading or storing an entry; each returns
 * whether the request was answered. Reading looks up the entry by hash, either locally or with the
 * given remote URL, and writes it to the response with Java serialization. Storing takes the entry
 * from the received transfer object, rebuilds it as a persistent entry and adds it to the cache
 * while a lock on its hash is held. Both actions compare the cuid parameter with the cache's own
 * UID.
 */
package com.calralia.documentconverter.server.impl;

import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.impl.CacheEntry;
import com.calralia.documentconverter.impl.ServerManager;
import com.calralia.documentconverter.impl.api.ICache;
import com.calralia.documentconverter.impl.api.ICacheEntry;
import com.calralia.imageconverter.api.ElementLocker;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Serves the remote cache requests below /cache: "getentry" answers with the serialized entry of
 * a hash, "addentry" stores the serialized entry received as file part of a multipart request.
 * Requests carrying this cache's own UID as "cuid" are not served, so that a cache never serves
 * itself.
 */
public class CacheExecutor extends Executor {

    public CacheExecutor(ServerManager manager, DocumentConverterServlet servlet, ICache cache, HttpServletRequest request, HttpServletResponse response) throws InvalidParameterException {
        super(manager, servlet, request, response);
        m_cache = cache;
    }

    @Override
    protected Map<String, Map<String, String[]>> getParamDictionary() {
        return PARAM_DICTIONARY;
    }

    @Override
    protected boolean doExecute(Map<String, String> params, HashMap<String, Object> results) {
        final String action = params.get("action");

        // A missing cache or action, like an unknown action below, yields false without setting an
        // ErrorCode.
        if ((null == m_cache) || (null == action)) {
            return false;
        }

        if (ServerManager.isLogTrace()) {
            ServerManager.logTrace("DC cache executor received request", new LogData("action", action), new LogData("cuid", StringUtils.defaultString(params.get("cuid"))), new LogData("remoteurl", StringUtils.defaultString(params.get("remoteurl"))));
        }

        switch (action) {
            case "getentry": return implGetEntry(params, results);
            case "addentry": return implAddEntry(params, results);
            default: return false;
        }
    }

    // - Implementation --------------------------------------------------------

    private boolean implGetEntry(Map<String, String> params, HashMap<String, Object> results) {
        final String hash = params.get("hash");

        // The hash is checked before any cache access; a bad one is reported as 400 through the
        // ErrorCode result.
        if (!isValidHash(hash)) {
            results.put("ErrorCode", Integer.valueOf(HttpServletResponse.SC_BAD_REQUEST));
            return false;
        }

        // A request carrying this cache's own UID gets no entry and yields false.
        if (m_cache.getUID().equals(params.get("cuid"))) {
            return false;
        }

        final String remoteUrl = params.get("remoteurl");
        // An empty or absent remoteurl selects the lookup by hash alone.
        final ICacheEntry cacheEntry = StringUtils.isEmpty(remoteUrl) ? m_cache.getEntry(hash) : m_cache.getEntry(hash, remoteUrl);

        if (null == cacheEntry) {
            return false;
        }

        // Content type and status are set before the output stream is opened, so they are in place
        // when the serialized bytes are written.
        m_response.setContentType("application/octet-stream");
        m_response.setStatus(HttpServletResponse.SC_OK);

        // Try-with-resources closes the response stream; any failure while writing is logged and
        // answered with false.
        try (final ObjectOutputStream objOutputStm = new ObjectOutputStream(m_response.getOutputStream())) {
            objOutputStm.writeObject(cacheEntry);
            objOutputStm.flush();
        } catch (Exception e) {
            ServerManager.logExcp(e);
            return false;
        }

        return true;
    }

    private boolean implAddEntry(Map<String, String> params, HashMap<String, Object> results) {
        final Serializable serialObject = (null != m_transferObject) ? m_transferObject.getSerialObject() : null;

        // instanceof is also false for null, so a request without a transfer object, or with
        // another object type, is rejected.
        if (!(serialObject instanceof ICacheEntry)) {
            return false;
        }

        // Unlike getentry, a request carrying this cache's own UID stores nothing but still
        // returns true.
        if (!m_cache.getUID().equals(params.get("cuid"))) {
            final ICacheEntry cacheEntry = (ICacheEntry) serialObject;
            final String hash = cacheEntry.getHash();

            if (!isValidHash(hash)) {
                results.put("ErrorCode", Integer.valueOf(HttpServletResponse.SC_BAD_REQUEST));
                return false;
            }

            // The lock keyed by the hash spans both creating the persistent entry and adding it.
            // The finally block releases it even when creation throws.
            ElementLocker.lock(hash);

            try {
                final CacheEntry newCacheEntry = CacheEntry.createAndMakePersistent(m_cache.getHashFileMapper(), hash, cacheEntry.getResultProperties(), cacheEntry.getResultContent());

                // A null result means no entry was made, so nothing is added.
                if (null != newCacheEntry) {
                    m_cache.addEntry(newCacheEntry, false);
                }
            } finally {
                ElementLocker.unlock(hash);
            }

            if (ServerManager.isLogTrace()) {
                ServerManager.logTrace("DC cache executor added entry from remote cache", new LogData("hash", hash), new LogData("remoteurl", StringUtils.defaultString(params.get("remoteurl"))));
            }
        }

        return true;
    }

    // - Members ---------------------------------------------------------------

    private static final Map<String, Map<String, String[]>> PARAM_DICTIONARY = new HashMap<>(2);

    static {
        final Map<String, String[]> getEntryParams = new HashMap<>(3);
        final Map<String, String[]> addEntryParams = new HashMap<>(2);

        // null allows any value, with "" as default
        getEntryParams.put("hash", null);
        getEntryParams.put("cuid", null);
        getEntryParams.put("remoteurl", null);

        addEntryParams.put("cuid", null);
        addEntryParams.put("remoteurl", null);

        // The keys are the action names that doExecute switches on.
        PARAM_DICTIONARY.put("getentry", getEntryParams);
        PARAM_DICTIONARY.put("addentry", addEntryParams);
    }

    private final ICache m_cache;
}
