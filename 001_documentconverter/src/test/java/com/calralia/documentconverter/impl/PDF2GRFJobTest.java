package com.calralia.documentconverter.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.impl.api.ConverterStatus;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image size rule of pdf2grf ({ scaleWidth, scaleHeight, cropX, cropY, cropWidth, cropHeight }
 * for a page of 600 x 800 points) and the pages it accepts.
 */
class PDF2GRFJobTest {

    @Test
    void fitsIntoOrCoversBothGivenSides() {
        // Contain scales by the smaller ratio, 300 / 800 = 0.375, so 600 x 800 becomes 225 x 300
        // and nothing is cropped.
        assertArrayEquals(new int[] { 225, 300, 0, 0, 225, 300 }, PDF2GRFJob.getImageSize(600, 800, 300, 300, 1.0, 96, ScaleType.CONTAIN));
        // cover fills 300 x 300 and cuts the overflow off, centred
        assertArrayEquals(new int[] { 300, 400, 0, 50, 300, 300 }, PDF2GRFJob.getImageSize(600, 800, 300, 300, 1.0, 96, ScaleType.COVER));
    }

    @Test
    void followsThePageAspectOrTheResolution() {
        // one side given: the other one follows the page, the scale type does not matter
        assertArrayEquals(new int[] { 300, 400, 0, 0, 300, 400 }, PDF2GRFJob.getImageSize(600, 800, 300, -1, 1.0, 96, ScaleType.COVER));
        // Only the height given: 200 / 800 = 0.25, so the width is 600 x 0.25 = 150.
        assertArrayEquals(new int[] { 150, 200, 0, 0, 150, 200 }, PDF2GRFJob.getImageSize(600, 800, -1, 200, 1.0, 96, ScaleType.CONTAIN));
        // none given: the resolution in dpi, 96 when not given, times the zoom
        assertArrayEquals(new int[] { 800, 1067, 0, 0, 800, 1067 }, PDF2GRFJob.getImageSize(600, 800, -1, -1, 0.0, 0, ScaleType.CONTAIN));
        // Points are 1/72 inch. In the case above, 800 x 96 / 72 = 1066.7 rounds to 1067 and a
        // zoom of 0.0 counts as 1. Here 600 x 72 / 72 x 0.5 = 300.
        assertArrayEquals(new int[] { 300, 400, 0, 0, 300, 400 }, PDF2GRFJob.getImageSize(600, 800, -1, -1, 0.5, 72, ScaleType.CONTAIN));
        final int max = PDF2GRFJob.MAX_PIXEL_SIZE;
        // Zoom 100 would give 60000 x 80000. Each side is clamped to MAX_PIXEL_SIZE on its own, so
        // the page aspect is not kept.
        assertArrayEquals(new int[] { max, max, 0, 0, max, max }, PDF2GRFJob.getImageSize(600, 800, -1, -1, 100.0, 72, ScaleType.CONTAIN));
    }

    @Test
    void failsWithThePDFToolErrorForAPageOutsideTheDocument(@TempDir Path dir) throws Exception {
        // the job reads its settings from the server manager
        final ServerManager manager = EnginelessServerManager.start(dir);
        final File pdf = dir.resolve("three.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; ++i) {
                document.addPage(new PDPage());
            }
            document.save(pdf);
        }
        final HashMap<String, Object> jobProperties = new HashMap<>();
        final HashMap<String, Object> resultProperties = new HashMap<>();
        jobProperties.put("InputFile", pdf);
        jobProperties.put("OutputFile", dir.resolve("out.png").toFile());
        jobProperties.put("MimeType", "image/png");
        // One page beyond the three the document has.
        jobProperties.put("PageNumber", 4);

        assertEquals(ConverterStatus.ERROR, new PDF2GRFJob(jobProperties, resultProperties).execute(null));
        assertEquals(JobError.PDFTOOL.errorCode(), resultProperties.get("ErrorCode"));
        manager.terminate();
    }
}
