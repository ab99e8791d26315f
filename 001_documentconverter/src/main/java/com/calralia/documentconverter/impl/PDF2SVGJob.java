package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.impl.api.ConverterStatus;
import com.sun.star.lang.DisposedException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * {@link PDF2SVGJob} converts one page of a PDF input file to SVG by running the PDF tool
 * (see {@link PDF2GRFJob}): pdftool [-vmem MB] svg page in.pdf out
 */
public class PDF2SVGJob extends PDF2GRFJob {

    public PDF2SVGJob(HashMap<String, Object> jobProperties, HashMap<String, Object> resultProperties) {
        super(jobProperties, resultProperties);
    }

    // - Implementation of base class PDF2GRFJob -----------------------------

    @Override
    protected ConverterStatus doExecute(Object jobExecutionData) throws DisposedException, InterruptedException, IOException, MalformedURLException {
        // The SVG output needs no page size, so the page is passed straight to the tool and an
        // invalid page number fails inside it.
        if (runPDFTool(Arrays.asList("svg", Integer.toString(getPageNumber()), m_inputFile.getAbsolutePath(), m_outputFile.getAbsolutePath()))) {
            m_resultMimeType = "image/svg+xml";
            m_resultExtension = "svg";
            m_resultPageCount = 1;
        }

        return ((JobError.NONE == m_resultJobError) ? ConverterStatus.OK : ConverterStatus.ERROR);
    }

    @Override
    protected void appendHashParameters(StringBuilder hashBuilder) {
        // Only the page number changes the SVG output, so the hash holds nothing else after the
        // type tag.
        hashBuilder.append("pdf2svg").append(",p").append(getPageNumber());
    }
}
