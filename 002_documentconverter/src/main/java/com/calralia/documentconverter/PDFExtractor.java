package com.calralia.documentconverter;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads information out of PDF files, as the page count that PageConverter needs to start a
 * stateful page conversion.
 */
public class PDFExtractor {

    public PDFExtractor() {
        super();
    }

    /**
     * Returns the number of pages of the given PDF file, or 0 when the file can not be read as
     * PDF; the file name is only used for the log.
     */
    public int getPageCount(File pdfFile, String fileName) {
        // Stays 0 on every failure path below, and each of those paths logs a warning.
        int ret = 0;

        if ((null != pdfFile) && pdfFile.canRead()) {
            // try-with-resources closes the document even when reading the page count throws.
            try (final PDDocument pdfDocument = Loader.loadPDF(pdfFile)) {
                ret = pdfDocument.getNumberOfPages();
            } catch (Exception e) {
                LOG.warn("DC PDFExtractor could not read page count of PDF file: {} ({})", fileName, e.getMessage());
            }
        } else {
            LOG.warn("DC PDFExtractor can not read PDF file: {}", fileName);
        }

        return ret;
    }

    private static final Logger LOG = LoggerFactory.getLogger(PDFExtractor.class);
}
