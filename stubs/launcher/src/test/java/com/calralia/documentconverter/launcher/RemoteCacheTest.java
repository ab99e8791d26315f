package com.calralia.documentconverter.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.documentconverter.impl.CacheEntry;
import com.calralia.documentconverter.impl.api.CacheHashFileMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers, the second with the first as its remote cache: results travel both ways. A remote
 * entry made of other classes than an entry's is refused.
 */
class RemoteCacheTest {

    @Test
    void sharesResultsBetweenTwoServers(@TempDir Path runDir) throws Exception {
        Files.createDirectories(runDir.resolve("first"));
        Files.createDirectories(runDir.resolve("second"));
        try (TestServer first = TestServer.start(runDir.resolve("first"), "jobProcessorCount=1");
             TestServer second = TestServer.start(runDir.resolve("second"), "jobProcessorCount=1", "RemoteCacheUrls=" + first.url("/cache"))) {
            final String convert = "?action=convert&jobtype=pdf";
            final HttpResponse<byte[]> firstResult = first.post(convert, "three.odt");
            assertEquals(200, firstResult.statusCode());
            final String hash = implEntryHashes(first).get(0);

            // asked with the first's URL as the one it was reached by, the second does not ask the first
            assertEquals(400, implGetEntry(second, hash, first.url("/cache")).statusCode());
            assertEquals(List.of(), implEntryHashes(second));

            final HttpResponse<byte[]> secondResult = second.post(convert, "three.odt");
            assertEquals(200, secondResult.statusCode());
            assertArrayEquals(firstResult.body(), secondResult.body());
            JSONObject metrics = second.metrics();
            assertEquals(0, metrics.getLong("ConversionCountReaderEngine"));
            assertEquals(1.0, metrics.getDouble("CacheHitRatio"));

            // a result of the second is pushed to the first in the background
            assertEquals(200, second.post(convert, "sheet.ods").statusCode());
            for (final long endMillis = System.currentTimeMillis() + 30000; (first.metrics().getLong("CacheEntryCount") < 2) && (System.currentTimeMillis() < endMillis); ) {
                Thread.sleep(100);
            }
            assertEquals(implEntryHashes(second), implEntryHashes(first));
            assertEquals(200, first.post(convert, "sheet.ods").statusCode());
            metrics = first.metrics();
            assertEquals(1, metrics.getLong("ConversionCountReaderEngine"));
            assertEquals(0.5, metrics.getDouble("CacheHitRatio"));
        }
    }

    @Test
    void refusesARemoteEntryHoldingAClassOutsideTheEntryTypes(@TempDir Path runDir) throws Exception {
        final CacheHashFileMapper mapper = new CacheHashFileMapper(runDir.resolve("remote").toFile(), 0);
        final HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/cache", exchange -> {
            final String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final HashMap<String, Object> properties = new HashMap<>(Map.of("MimeType", "application/pdf", "Extension", "pdf", "PageCount", 3, "Pages", new ArrayList<>(List.of(1, 2, 3))));
            exchange.sendResponseHeaders(200, 0);
            try (ObjectOutputStream outputStm = new ObjectOutputStream(exchange.getResponseBody())) {
                outputStm.writeObject(CacheEntry.createAndMakePersistent(mapper, URLDecoder.decode(form.replaceAll(".*hash=([^&]*).*", "$1"), StandardCharsets.UTF_8), properties, new byte[] { 1 }));
            }
        });
        remote.start();
        try (TestServer server = TestServer.start(runDir, "jobProcessorCount=1", "RemoteCacheUrls=http://127.0.0.1:" + remote.getAddress().getPort() + "/cache")) {
            final HttpResponse<byte[]> result = server.post("?action=convert&jobtype=pdf", "three.odt");

            assertEquals(200, result.statusCode());
            assertTrue(new String(result.body(), StandardCharsets.US_ASCII).startsWith("%PDF"), "converted, not taken from the remote entry");
        } finally {
            remote.stop(0);
        }
    }

    /**
     * The hashes of the complete entries in the server's cache dir, sorted.
     */
    private static List<String> implEntryHashes(TestServer server) throws Exception {
        try (Stream<Path> files = Files.walk(server.runDir().resolve("cacheDir"))) {
            return files.filter(file -> file.getFileName().toString().equals("result")).map(file -> file.getParent().getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private static HttpResponse<byte[]> implGetEntry(TestServer server, String hash, String remoteUrl) throws Exception {
        final String form = "hash=" + URLEncoder.encode(hash, StandardCharsets.UTF_8) + "&remoteurl=" + URLEncoder.encode(remoteUrl, StandardCharsets.UTF_8);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url("/cache?action=getentry")))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
