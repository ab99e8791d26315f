/*
 * Each test turns name/value pairs into a proxied HttpServletRequest and runs a JobExecutor whose
 * doExecute only records the map it receives. The assertions therefore see exactly what Executor's
 * parameter handling produced, while isValidPageRange and isValidHash are called directly.
 */
package com.calralia.documentconverter.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The parameter dictionary of the conversion actions as Executor reads it, and the checks of the
 * page range and the cache hash.
 */
class JobExecutorParamsTest {

    @Test
    void fillsDefaultsAndRejectsValuesOutsideTheDictionary() {
        // Only action is given, so jobtype, returntype, async and priority all come from their
        // defaults.
        assertEquals(Map.of("action", "convert", "jobtype", "pdf", "returntype", "file", "async", "false", "priority", "medium"), implParams("action", "convert"));
        // checked values are lower-cased, free ones kept, unknown ones dropped
        assertEquals(Map.of("action", "convert", "jobtype", "pdf2svg", "returntype", "json", "async", "true", "priority", "high", "filename", "A.ODT"),
            implParams("?action", "CONVERT", "jobtype", "PDF2SVG", "returntype", "JSON", "async", "TRUE", "priority", "High", "filename", "A.ODT", "unknown", "x"));
        // getpage gets only the returntype default, and the jobid value passes through unchanged.
        assertEquals(Map.of("action", "getpage", "jobid", "42", "returntype", "file"), implParams("action", "getpage", "jobid", "42"));

        // docx is not a jobtype value the dictionary allows, so execute answers without reaching
        // doExecute and implParams sees no params.
        assertNull(implParams("action", "convert", "jobtype", "docx"));
    }

    @Test
    void checksPageRangeAndHashCharacters() {
        // An empty string is no valid range, while a comma-separated mix of a span and a single
        // page is.
        assertTrue(Executor.isValidPageRange("1-3,5") && !Executor.isValidPageRange(""));
        assertTrue(Executor.isValidHash("2bbcf23b2d5e89d71c3265e4de13f861_re#pdf@2-3@75"));
        // A leading underscore, an embedded space and a one-character string are each rejected.
        for (final String curHash : new String[] { "_abc", "abc def", "a" }) {
            assertFalse(Executor.isValidHash(curHash), curHash);
        }
    }

    /**
     * The params a JobExecutor hands to doExecute for a request with the given name/value pairs,
     * or null when it answers the request as bad without running it.
     */
    private static Map<String, String> implParams(String... nameValues) {
        // Names and values alternate, so an odd count throws ArrayIndexOutOfBoundsException at
        // nameValues[i + 1]; a repeated name keeps its last value.
        final Map<String, String> requestParams = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            requestParams.put(nameValues[i], nameValues[i + 1]);
        }
        // The proxy answers only getParameterNames and getParameter; every other method returns
        // null, which throws NullPointerException if the executor calls one with a primitive
        // return type.
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(JobExecutorParamsTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getParameterNames": return Collections.enumeration(requestParams.keySet());
                    case "getParameter": return requestParams.get(args[0]);
                    default: return null;
                }
            });
        // A map serves as the result slot because the anonymous class can only capture effectively
        // final locals.
        final Map<String, Map<String, String>> executed = new HashMap<>();
        new JobExecutor(null, null, request, null) {
            @Override
            protected boolean doExecute(Map<String, String> params, HashMap<String, Object> results) {
                executed.put("params", params);
                return true;
            }
        }.execute(new HashMap<>());
        return executed.get("params");
    }
}
