package com.calralia.documentconverter.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The information MBean read over JMX and the metrics of /status after conversions, and the
 * long-term statistics across a restart.
 */
class MBeanStatisticsTest {

    @Test
    void mBeanAndMetricsShowTheConversions(@TempDir Path runDir) throws Exception {
        try (TestServer server = TestServer.start(runDir, "jobProcessorCount=1")) {
            assertEquals(200, server.post("?action=convert&jobtype=pdf", "three.odt").statusCode());
            assertEquals(200, server.post("?action=convert&jobtype=pdf", "sheet.ods").statusCode());
            final JSONObject metrics = server.metrics();

            // two user requests, one of them on a text document, two engine runs
            for (final Map.Entry<String, Number> curExpected : Map.<String, Number>of("JobsProcessed", 2L, "CacheHitRatio", 0.0,
                "UserRequestCountInstance_Text", 1L, "ConversionCountReaderEngine", 2L).entrySet()) {
                final Object value = server.mBeanAttribute(curExpected.getKey());
                assertEquals(curExpected.getValue(), value, curExpected.getKey());
                assertEquals(((Number) value).doubleValue(), metrics.getDouble(curExpected.getKey()), curExpected.getKey());
            }
        }
    }

    @Test
    void longTermCountsSurviveARestart(@TempDir Path runDir) throws Exception {
        try (TestServer server = TestServer.start(runDir, "jobProcessorCount=1")) {
            assertEquals(200, server.post("?action=convert&jobtype=pdf", "sheet.ods").statusCode());
        }
        try (TestServer server = TestServer.start(runDir, "jobProcessorCount=1")) {
            assertEquals(200, server.post("?action=convert&jobtype=pdf", "three.odt").statusCode());
            final JSONObject metrics = server.metrics();

            assertEquals(1, metrics.getLong("UserRequestCountInstance_Total"));
            assertEquals(0, metrics.getLong("UserRequestCountInstance_Spreadsheet"));
            assertEquals(2, metrics.getLong("UserRequestCountLongTerm_Total"));
            assertEquals(1, metrics.getLong("UserRequestCountLongTerm_Spreadsheet"));
        }
    }
}
