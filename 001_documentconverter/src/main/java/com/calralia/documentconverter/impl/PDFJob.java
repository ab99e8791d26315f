/*
 * Converts a document to PDF on a reader engine. The whole document is loaded, the PDF export
 * filter is chosen from the document's service type, the page range and JPEG quality are passed as
 * filter data, the result is stored to the output file, and the page count is read back from that
 * file. The cache hash records the page range and the quality, so a change to either gives a
 * separate cache entry.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.PDFExtractor;
import com.calralia.documentconverter.impl.api.BackendType;
import com.calralia.documentconverter.impl.api.ConverterStatus;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.uno.UnoRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Converts a document to PDF on a reader engine instance: loads all of it, stores it with the PDF
 * export filter of its document type (page range and JPEG quality as filter data) and closes it.
 */
public class PDFJob extends ConverterJob {

    public PDFJob(HashMap<String, Object> jobProperties, HashMap<String, Object> resultProperties) {
        super(jobProperties, resultProperties);
    }

    @Override
    public BackendType backendTypeNeeded() {
        return BackendType.READERENGINE;
    }

    /**
     * Computed only while m_cacheHash is null. With page range 2-4 and quality 75 the suffix is
     * _<short name>#pdf@2-4@75; with all pages it is _<short name>#pdf@75. No input hash builder
     * means no hash.
     */
    @Override
    public String getHash() {
        if (null == m_cacheHash) {
            final StringBuilder hashBuilder = getInputFileHashBuilder();
            if (null != hashBuilder) {
                hashBuilder.append('_').append(BackendType.getShortName(BackendType.READERENGINE)).append("#pdf");
                if (!ALL_PAGES.equals(m_pageRange)) {
                    hashBuilder.append('@').append(m_pageRange);
                }
                // The configured quality is part of the hash, so results stored under one quality
                // setting are not returned after the setting changes.
                setHash(hashBuilder.append('@').append(implGetJPEGQuality()));
            }
        }
        return m_cacheHash;
    }

    @Override
    protected ConverterStatus doExecute(Object jobExecutionData) throws DisposedException, com.sun.star.uno.Exception {
        // all pages are loaded: an import that applies a page range itself would have the export range count a second time
        final XComponent component = loadComponent((REInstance) jobExecutionData, ALL_PAGES);

        // loadComponent may already have set a more specific error; GENERAL is used only when none
        // is set.
        if (null == component) {
            if (JobError.NONE == m_resultJobError) {
                setJobError(JobError.GENERAL);
            }
            return ConverterStatus.ERROR;
        }

        try {
            final List<PropertyValue> filterData = new ArrayList<>();
            filterData.add(new PropertyValue("Quality", 0, Integer.valueOf(implGetJPEGQuality()), null));
            // The page range is applied only at export, and only when it differs from ALL_PAGES.
            if (!ALL_PAGES.equals(m_pageRange)) {
                filterData.add(new PropertyValue("PageRange", 0, m_pageRange, null));
            }

            final PropertyValue[] storeProperties = {
                new PropertyValue("FilterName", 0, implGetExportFilterName(component), null),
                new PropertyValue("FilterData", 0, filterData.toArray(new PropertyValue[0]), null),
                new PropertyValue("Overwrite", 0, Boolean.TRUE, null)
            };

            // Any exception from the store propagates after the finally block has closed the
            // component.
            UnoRuntime.queryInterface(XStorable.class, component).storeToURL(ServerManager.getAdjustedFileURL(m_outputFile), storeProperties);

            m_resultMimeType = "application/pdf";
            m_resultExtension = "pdf";
            // The page count is read from the written PDF, not taken from the source document.
            m_resultPageCount = new PDFExtractor().getPageCount(m_outputFile, (String) m_jobProperties.get("info_Filename"));
        } finally {
            // Runs on success and on failure, so no loaded component stays open on the engine.
            closeComponent(component);
        }

        return ConverterStatus.OK;
    }

    private int implGetJPEGQuality() {
        return ServerManager.get().getServerConfig().PDF_JPEG_QUALITY_PERCENTAGE;
    }

    /**
     * The PDF export filter of the loaded document's type.
     */
    private static String implGetExportFilterName(XComponent component) {
        final XServiceInfo serviceInfo = UnoRuntime.queryInterface(XServiceInfo.class, component);

        // The first matching service wins; any document that matches none of the three is exported
        // with the Writer filter.
        if (serviceInfo.supportsService("com.sun.star.sheet.SpreadsheetDocument")) {
            return "calc_pdf_Export";
        } else if (serviceInfo.supportsService("com.sun.star.presentation.PresentationDocument")) {
            return "impress_pdf_Export";
        } else if (serviceInfo.supportsService("com.sun.star.drawing.DrawingDocument")) {
            return "draw_pdf_Export";
        }
        return "writer_pdf_Export";
    }
}
