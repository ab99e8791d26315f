package com.calralia.documentconverter.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * action=convert to PDF: document types, page range, input forms, bad requests, failures with
 * their error code, the error cache, the result cache and async jobs.
 */
class ConvertTest {

    private static final String PDF = "?action=convert&jobtype=pdf";

    @TempDir
    static Path s_runDir;
    static TestServer s_server;

    @BeforeAll
    static void startServer() throws Exception {
        s_server = TestServer.start(s_runDir, "jobProcessorCount=1", "servletLocalFileUrls=true", "maxSourceFileSizeMB=1");
    }

    @AfterAll
    static void stopServer() throws Exception {
        s_server.close();
    }

    @Test
    void convertsTextSpreadsheetAndPresentationWithTheirPageCounts() throws Exception {
        final HttpResponse<byte[]> text = s_server.post(PDF, "three.odt");

        assertEquals("application/pdf", text.headers().firstValue("Content-Type").orElse(""));
        assertEquals(3, implPageCount(text.body()));
        assertEquals(2, implPageCount(s_server.post(PDF, "sheet.ods").body()));
        assertEquals(2, implPageCount(s_server.post(PDF, "slides.odp").body()));
        assertEquals(2, implPageCount(s_server.post(PDF + "&pagerange=2-3", "three.odt").body()));
        // the PowerPoint import applies a page range itself as well
        try (PDDocument deck = Loader.loadPDF(s_server.post(PDF + "&pagerange=2-3", "three.pptx").body())) {
            assertEquals("slide two slide three", new PDFTextStripper().getText(deck).trim().replaceAll("\\s+", " "));
        }
    }

    @Test
    void takesEachInputForm() throws Exception {
        final String dataUrl = "data:application/vnd.oasis.opendocument.spreadsheet;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(TestServer.DOCS.resolve("sheet.ods")));
        assertEquals(1, implPageCount(implPostForm(PDF + "&pagerange=1", "url=" + URLEncoder.encode(dataUrl, StandardCharsets.UTF_8)).body()));

        final HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            Files.copy(TestServer.DOCS.resolve("slides.odp"), exchange.getResponseBody());
            exchange.close();
        });
        httpServer.start();
        assertEquals(1, implPageCount(s_server.get(PDF + "&pagerange=2&url=http://127.0.0.1:" + httpServer.getAddress().getPort() + "/slides.odp").body()));
        httpServer.stop(0);

        assertEquals(1, implPageCount(s_server.get(PDF + "&pagerange=3&url=file://" + TestServer.DOCS.resolve("three.odt")).body()));

        final JSONObject json = new JSONObject(implText(s_server.post(PDF + "&returntype=json&pagerange=1-2", "three.odt")));
        assertEquals(2, implPageCount(s_server.get(PDF + "&cachehash=" + URLEncoder.encode(json.getString("CacheHash"), StandardCharsets.UTF_8)).body()));
    }

    @Test
    void answersBadRequestsWith400() throws Exception {
        assertEquals(400, s_server.post("?jobtype=pdf", "three.odt").statusCode());
        assertEquals(400, s_server.post("?action=print&jobtype=pdf", "three.odt").statusCode());
        assertEquals(400, s_server.post(PDF + "&pagerange=1;2", "three.odt").statusCode());
        assertEquals(400, s_server.get(PDF + "&cachehash=..%2Fcache").statusCode());
        assertEquals(400, s_server.get(PDF).statusCode());
    }

    @Test
    void answersAFailureWithItsErrorCodeThenFromTheErrorCache() throws Exception {
        // TestServer posts a file of the test data, or this one by its absolute path
        final String empty = Files.createFile(s_runDir.resolve("empty.odt")).toString();

        assertEquals(500, s_server.post(PDF, empty).statusCode());
        final JSONObject before = s_server.metrics();
        final String page = implText(s_server.post(PDF + "&returntype=json", empty));
        final JSONObject after = s_server.metrics();

        assertTrue(page.contains("Error Code: 4"));
        assertTrue(after.getDouble("ErrorCacheHitRatio") > before.getDouble("ErrorCacheHitRatio"));
        assertEquals(before.getLong("ConversionCountReaderEngine"), after.getLong("ConversionCountReaderEngine"));

        // above maxSourceFileSizeMB, for the engine and for the PDF tool
        final String big = Files.write(s_runDir.resolve("big.pdf"), new byte[1024 * 1024 + 1]).toString();
        assertTrue(implText(s_server.post(PDF + "&returntype=json", big)).contains("Error Code: 5"));
        assertTrue(implText(s_server.post("?action=convert&jobtype=pdf2svg&returntype=json", big)).contains("Error Code: 5"));
    }

    @Test
    void answersTheSameRequestAgainFromTheCacheAsJSON() throws Exception {
        s_server.post(PDF, "slides.odp");
        final JSONObject before = s_server.metrics();
        final JSONObject json = new JSONObject(implText(s_server.post(PDF + "&returntype=json", "slides.odp")));
        final JSONObject after = s_server.metrics();

        assertEquals(2, json.getInt("PageCount"));
        assertEquals(0, json.getInt("ErrorCode"));
        assertEquals(2, implPageCount(Base64.getDecoder().decode(json.getString("result").replace("data:application/pdf;base64,", ""))));
        assertTrue(after.getDouble("CacheHitRatio") > before.getDouble("CacheHitRatio"));
        assertEquals(before.getLong("ConversionCountReaderEngine"), after.getLong("ConversionCountReaderEngine"));
    }

    @Test
    void runsAnAsyncJobInTheBackground() throws Exception {
        assertTrue(implText(s_server.post(PDF + "&async=true&pagerange=1-3", "sheet.ods")).contains("WebService is running..."));
        for (final long endMillis = System.currentTimeMillis() + 30000; !implHasCacheEntry("_re#pdf@1-3@75") && (System.currentTimeMillis() < endMillis);) {
            Thread.sleep(100);
        }
        assertTrue(implHasCacheEntry("_re#pdf@1-3@75"));
    }

    static int implPageCount(byte[] pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return document.getNumberOfPages();
        }
    }

    private static String implText(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    private static boolean implHasCacheEntry(String hashEnd) throws Exception {
        try (Stream<Path> paths = Files.walk(s_runDir.resolve("cacheDir"))) {
            return paths.anyMatch(path -> path.getFileName().toString().endsWith(hashEnd) && Files.isRegularFile(path.resolve("result")));
        }
    }

    private static HttpResponse<byte[]> implPostForm(String query, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s_server.url(query)))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
