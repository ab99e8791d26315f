package com.calralia.documentconverter.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.documentconverter.TransferObject;
import com.calralia.documentconverter.impl.CacheEntry;
import com.calralia.documentconverter.impl.api.CacheHashFileMapper;
import com.calralia.documentconverter.impl.api.ICache;
import com.calralia.documentconverter.impl.api.ICacheEntry;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote cache requests that CacheExecutor refuses: an unknown or invalid hash, a request from
 * the cache itself, an addentry without an entry part or with an invalid hash.
 */
class CacheExecutorTest {

    @TempDir
    Path m_cacheDir;

    @BeforeEach
    void implSetUp() {
        m_mapper = new CacheHashFileMapper(m_cacheDir.resolve("local").toFile(), 2);
    }

    @Test
    void refusesRequestsItCannotOrMustNotServe() {
        final HashMap<String, Object> results = new HashMap<>();

        // unknown hash: the cache is asked and has nothing, the servlet's default answer is 400
        assertFalse(implExecute(null, results, "action", "getentry", "hash", "abc123_re#pdf@75", "cuid", "other"));
        // The lookup passes the hash unchanged and an empty array as its second argument.
        assertEquals(List.of("getEntry abc123_re#pdf@75 []"), m_calls);
        // A miss returns false without setting an error code.
        assertFalse(results.containsKey("ErrorCode"));

        // invalid hash and own cache UID: the cache is not asked at all, so nothing loops back
        m_calls.clear();
        // A hash holding a path step gets its own 400.
        assertFalse(implExecute(null, results, "action", "getentry", "hash", "../etc"));
        assertEquals(400, results.remove("ErrorCode"));
        assertFalse(implExecute(null, results, "action", "getentry", "hash", "abc123_re#pdf@75", "cuid", OWN_UID));
        assertEquals(List.of(), m_calls);

        // addentry with a part that is no cache entry
        assertFalse(implExecute("not an entry", results, "action", "addentry"));

        // addentry with a hash that must not name a cache directory
        final CacheHashFileMapper senderMapper = new CacheHashFileMapper(m_cacheDir.resolve("sender").toFile(), 2);
        // A hash starting with '#' fails the hash check even though the entry itself was written.
        assertFalse(implExecute(CacheEntry.createAndMakePersistent(senderMapper, "#bad", new HashMap<>(), new byte[] { 1 }), results, "action", "addentry"));
        assertEquals(400, results.remove("ErrorCode"));

        // addentry from the cache itself is answered but not stored
        final ICacheEntry entry = CacheEntry.createAndMakePersistent(senderMapper, "abc123_re#pdf@75", new HashMap<>(), new byte[] { 1 });
        // Returns true, yet addEntry is never called and the local cache folder is never created.
        assertTrue(implExecute(entry, results, "action", "addentry", "cuid", OWN_UID));
        assertEquals(List.of(), m_calls);
        assertFalse(m_cacheDir.resolve("local").toFile().exists());
    }

    /**
     * Runs a CacheExecutor on a request with the given name/value pairs and, when given, the
     * serial object of its file part, against a cache that records the calls made on it.
     */
    private boolean implExecute(Serializable part, HashMap<String, Object> results, String... nameValues) {
        final Map<String, String> requestParams = new HashMap<>();
        // Arguments are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            requestParams.put(nameValues[i], nameValues[i + 1]);
        }
        // Answers only parameter lookups. Other methods give null, which throws
        // NullPointerException for a primitive return type.
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getParameterNames": return Collections.enumeration(requestParams.keySet());
                    case "getParameter": return requestParams.get(args[0]);
                    default: return null;
                }
            });
        // Any cache method besides these four throws, so an unexpected call fails the test.
        final ICache cache = (ICache) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICache.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getUID": return OWN_UID;
                case "getHashFileMapper": return m_mapper;
                // The second argument is an array, printed as [] when empty.
                case "getEntry": m_calls.add("getEntry " + args[0] + " " + Arrays.toString((Object[]) args[1])); return null;
                case "addEntry": m_calls.add("addEntry " + ((ICacheEntry) args[0]).getHash() + " " + args[1]); return Boolean.TRUE;
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
        final CacheExecutor executor = new CacheExecutor(null, null, cache, request, null);
        if (null != part) {
            // Sets the file part directly, in place of a multipart body that the request proxy
            // cannot give.
            executor.m_transferObject = new TransferObject<Serializable>(null, part, "ICacheEntry.bin", "application/octet-stream", null);
        }
        return executor.execute(results);
    }

    /**
     * This is the UID the cache proxy reports, so a cuid of this value marks a request from the
     * cache itself.
     */
    private static final String OWN_UID = "own-cache-uid";

    private final List<String> m_calls = new ArrayList<>();
    private CacheHashFileMapper m_mapper;
}
