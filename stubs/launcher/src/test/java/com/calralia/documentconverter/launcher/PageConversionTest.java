package com.calralia.documentconverter.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PDF pages to images and SVG through the PDF tool: stateful page conversion (beginconvert,
 * getpage, endconvert, the auto cleanup) and action=convert with pdf2grf and pdf2svg.
 */
class PageConversionTest {

    @TempDir
    static Path s_runDir;
    static TestServer s_server;

    @BeforeAll
    static void startServer() throws Exception {
        // 100 MB are enough for a page of usual size, not for one of 4000 pixels
        s_server = TestServer.start(s_runDir, "jobProcessorCount=1", "autoCleanupTimeoutSeconds=3", "pdftoolMaxVMemMB=100");
    }

    @AfterAll
    static void stopServer() throws Exception {
        s_server.close();
    }

    @Test
    void beginsAnImageConversionWithPagesOfTheAskedSize() throws Exception {
        final JSONObject begin = new JSONObject(implText(s_server.post("?action=beginconvert&jobtype=image&mimetype=image/png", "three.odt")));
        final String jobId = begin.getString("JobId");

        assertEquals(3, begin.getInt("PageCount"));
        assertEquals("image/png", begin.getString("MimeType"));
        assertEquals("png", begin.getString("Extension"));
        for (int page = 1; page <= 3; ++page) {
            final HttpResponse<byte[]> response = s_server.get("?action=getpage&jobid=" + jobId + "&pagenumber=" + page);

            assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(""));
            assertNotNull(ImageIO.read(new ByteArrayInputStream(response.body())));
        }
        assertEquals(200, s_server.get("?action=endconvert&jobid=" + jobId).statusCode());
        assertEquals(500, s_server.get("?action=endconvert&jobid=" + jobId).statusCode());
        final String jpegJobId = new JSONObject(implText(s_server.post("?action=beginconvert&jobtype=image&mimetype=image/jpeg&pixelwidth=300", "three.odt"))).getString("JobId");
        final BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(s_server.get("?action=getpage&jobid=" + jpegJobId + "&pagenumber=2").body()));
        assertEquals(300, jpeg.getWidth());
        assertEquals(424, jpeg.getHeight());
        s_server.get("?action=endconvert&jobid=" + jpegJobId);
    }

    @Test
    void beginsOtherTypesWithSVGPagesAndEndsForgottenOnes() throws Exception {
        final JSONObject begin = new JSONObject(implText(s_server.post("?action=beginconvert&jobtype=pdf", "three.odt")));
        final String getPage = "?action=getpage&jobid=" + begin.getString("JobId") + "&pagenumber=";

        assertEquals(3, begin.getInt("PageCount"));
        assertEquals("image/svg+xml", begin.getString("MimeType"));
        for (int page = 1; page <= 3; ++page) {
            final HttpResponse<byte[]> response = s_server.get(getPage + page);
            assertEquals("image/svg+xml", response.headers().firstValue("Content-Type").orElse(""));
            assertTrue(implText(response).contains("<svg"));
        }
        assertEquals(500, s_server.get(getPage + 4).statusCode());
        assertTrue(implText(s_server.get(getPage + 4 + "&returntype=json")).contains("Error Code: 9"));
        assertEquals(400, s_server.get("?action=getpage&jobid=unknown&pagenumber=1").statusCode());

        // left open: ended by the auto cleanup after 3 s without a request
        assertEquals(1, s_server.metrics().getInt("PendingStatefulJobCount"));
        for (final long endMillis = System.currentTimeMillis() + 15000; (s_server.metrics().getInt("PendingStatefulJobCount") > 0) && (System.currentTimeMillis() < endMillis);) {
            Thread.sleep(250);
        }
        assertEquals(0, s_server.metrics().getInt("PendingStatefulJobCount"));
        assertEquals(400, s_server.get(getPage + 1).statusCode());
    }

    @Test
    void convertsAPDFPageToAnImageOrSVGAndFailsWithThePDFToolError() throws Exception {
        // a page of 200 x 400 points: red above, green in the middle, blue below
        final Path bands = s_runDir.resolve("bands.pdf");
        try (PDDocument document = new PDDocument()) {
            final PDPage page = new PDPage(new PDRectangle(200, 400));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                final float[][] bandColors = { { 0, 0, 1 }, { 0, 1, 0 }, { 1, 0, 0 } };
                for (int i = 0; i < 3; ++i) {
                    content.setNonStrokingColor(bandColors[i][0], bandColors[i][1], bandColors[i][2]);
                    content.addRect(0, i * 150, 200, 100);
                    content.fill();
                }
            }
            document.save(bands.toFile());
        }
        final BufferedImage cover = ImageIO.read(new ByteArrayInputStream(s_server.post("?action=convert&jobtype=pdf2grf&mimetype=image/png&pixelwidth=200&pixelheight=200&imagescaletype=cover", bands.toString()).body()));

        // the PDF tool keeps the cut-out of the middle of 200 x 400: white above the green band, not red
        assertEquals(0xffffff, cover.getRGB(100, 10) & 0xffffff);
        assertEquals(0x00ff00, cover.getRGB(100, 100) & 0xffffff);

        final HttpResponse<byte[]> svg = s_server.post("?action=convert&jobtype=pdf2svg&pagenumber=3", "three.pdf");
        assertEquals("image/svg+xml", svg.headers().firstValue("Content-Type").orElse(""));
        assertTrue(implText(svg).contains("<svg"));

        // the PDF tool runs out of its pdftoolMaxVMemMB
        assertTrue(implText(s_server.post("?action=convert&jobtype=pdf2grf&mimetype=image/png&pixelwidth=4000&returntype=json", "three.pdf")).contains("Error Code: 9"));
        final JSONObject pdfTool = s_server.status().getJSONObject("server").getJSONObject("engineStatus").getJSONObject("PDFTool");
        assertEquals(1, pdfTool.getInt("totalCount"));
        assertEquals(1, pdfTool.getInt("runningCount"));
    }

    private static String implText(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }
}
