package com.calralia.documentconverter.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result cache on disk: entries survive a restart and are read back, the least recently used
 * beyond maxCacheEntries dropped; local file URLs are refused unless servletLocalFileUrls is set.
 */
class CacheTest {

    private static final String PDF = "?action=convert&jobtype=pdf";

    @Test
    void readsBackTheMostRecentlyUsedEntriesAfterARestart(@TempDir Path runDir) throws Exception {
        try (TestServer server = TestServer.start(runDir, "jobProcessorCount=1")) {
            for (final String curDoc : new String[] { "three.odt", "sheet.ods", "slides.odp", "three.odt" }) {
                assertEquals(200, server.post(PDF, curDoc).statusCode());
                Thread.sleep(50);
            }
            assertEquals(400, server.get(PDF + "&url=file://" + TestServer.DOCS.resolve("three.odt")).statusCode());
            assertEquals(3, implEntryNames(runDir).length);
        }

        try (TestServer server = TestServer.start(runDir, "jobProcessorCount=1", "maxCacheEntries=2")) {
            assertEquals(3, ConvertTest.implPageCount(server.post(PDF, "three.odt").body()));
            assertEquals(2, ConvertTest.implPageCount(server.post(PDF, "slides.odp").body()));

            final String entries = String.join(" ", implEntryNames(runDir));
            final JSONObject metrics = server.metrics();
            assertEquals(0, metrics.getLong("ConversionCountReaderEngine"));
            assertEquals(1.0, metrics.getDouble("CacheHitRatio"));
            assertTrue(entries.contains(implMd5("three.odt")) && entries.contains(implMd5("slides.odp")));
            assertFalse(entries.contains(implMd5("sheet.ods")));
        }
    }

    private static String[] implEntryNames(Path runDir) throws Exception {
        try (Stream<Path> paths = Files.walk(runDir.resolve("cacheDir"))) {
            return paths.filter(path -> Files.isRegularFile(path.resolve("result"))).map(path -> path.getFileName().toString()).toArray(String[]::new);
        }
    }

    private static String implMd5(String docName) throws Exception {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(Files.readAllBytes(TestServer.DOCS.resolve(docName)));
    }
}
