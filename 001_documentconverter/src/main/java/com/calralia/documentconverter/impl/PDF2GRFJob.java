package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.impl.api.BackendType;
import com.calralia.documentconverter.impl.api.ConverterStatus;
import com.sun.star.lang.DisposedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * {@link PDF2GRFJob} converts one page of a PDF input file to a PNG or JPEG image by running the
 * PDF tool (<installDir>/program/pdftool):
 *   pdftool [-vmem MB] [-quality percent] png|jpeg|svg page in.pdf out [width height [x y cropwidth cropheight]]
 */
public class PDF2GRFJob extends ConverterJob {

    public PDF2GRFJob(HashMap<String, Object> jobProperties, HashMap<String, Object> resultProperties) {
        super(jobProperties, resultProperties);
    }

    // - Implementation of base class ConverterJob ---------------------------

    @Override
    public BackendType backendTypeNeeded() {
        return BackendType.PDFTOOL;
    }

    /**
     * The hash stays null while no input hash builder is available, so it is tried again on the
     * next call.
     */
    @Override
    public String getHash() {
        // Built once: <input file hash>_pt#<job type tag>,<parameters changing the result>
        if (null == m_cacheHash) {
            // Job properties are applied first because the hash reads the pixel size fields they
            // set.
            applyJobProperties();

            final StringBuilder hashBuilder = getInputFileHashBuilder();

            if (null != hashBuilder) {
                hashBuilder.append('_').append(BackendType.getShortName(backendTypeNeeded())).append('#');
                appendHashParameters(hashBuilder);
                setHash(hashBuilder);
            }
        }
        return m_cacheHash;
    }

    @Override
    protected boolean beginExecute(Object jobExecutionData) throws DisposedException, com.sun.star.uno.Exception, IOException {
        // as in ConverterJob#loadComponent: an input file above maxSourceFileSizeMB never reaches the PDF tool
        if (super.beginExecute(jobExecutionData) && isInputFileTooLarge()) {
            setJobError(JobError.MAX_SOURCESIZE);
        }
        return (JobError.NONE == m_resultJobError);
    }

    @Override
    protected ConverterStatus doExecute(Object jobExecutionData) throws DisposedException, InterruptedException, IOException, MalformedURLException {
        final boolean png = implIsPNG();
        // The page size is read with PDFBox before the tool runs. An unreadable page or page
        // number yields null and ends in JobError.PDFTOOL.
        final double[] pageSize = implGetPageSize();
        final int[] imageSize = (null != pageSize) ?
            getImageSize(pageSize[0], pageSize[1], m_pixelWidth, m_pixelHeight, implGetPixelZoom(), implGetImageResolution(), implGetScaleType()) : null;

        if (null != imageSize) {
            final List<String> toolArgs = new ArrayList<>(12);

            // The JPEG quality is passed only for JPEG output; PNG ignores it.
            if (!png) {
                toolArgs.add("-quality");
                toolArgs.add(Integer.toString(ServerManager.get().getServerConfig().PDF_JPEG_QUALITY_PERCENTAGE));
            }
            toolArgs.addAll(Arrays.asList(png ? "png" : "jpeg", Integer.toString(getPageNumber()), m_inputFile.getAbsolutePath(), m_outputFile.getAbsolutePath(),
                Integer.toString(imageSize[0]), Integer.toString(imageSize[1])));
            // Crop arguments are added only when the crop differs from the rendered size, e.g.
            // with COVER. Otherwise the tool gets width and height alone.
            if ((imageSize[4] != imageSize[0]) || (imageSize[5] != imageSize[1])) {
                for (int i = 2; i < 6; ++i) {
                    toolArgs.add(Integer.toString(imageSize[i]));
                }
            }

            if (runPDFTool(toolArgs)) {
                m_resultMimeType = png ? "image/png" : "image/jpeg";
                m_resultExtension = png ? "png" : "jpg";
                m_resultPageCount = 1;
            }
        } else {
            setJobError(JobError.PDFTOOL);
        }

        return ((JobError.NONE == m_resultJobError) ? ConverterStatus.OK : ConverterStatus.ERROR);
    }

    @Override
    public void kill() {
        // This shares the lock with the process start in runPDFTool. Once m_killed is set, no new
        // process is started, and a running one is destroyed together with its child processes.
        synchronized (this) {
            m_killed = true;
            if (null != m_process) {
                m_process.descendants().forEach(ProcessHandle::destroyForcibly);
                m_process.destroyForcibly();
            }
        }
    }

    // - Size computation ------------------------------------------------------

    /**
     * Computes the image size of a page of pageWidth x pageHeight points (rotation applied).
     * Both pixelWidth and pixelHeight given (> 0): CONTAIN scales the page to fit inside that size,
     * COVER scales it to fill that size and crops the overflow, centered. Only one of them given:
     * the other follows from the page aspect. None given: the page at resolution dpi (96 when
     * resolution <= 0). The result is then multiplied by pixelZoom (when > 0); each side is kept
     * within 1 and MAX_PIXEL_SIZE.
     *
     * @return { scaleWidth, scaleHeight, cropX, cropY, cropWidth, cropHeight }: the page is rendered
     *  at scaleWidth x scaleHeight and the area cropWidth x cropHeight at cropX, cropY is kept
     */
    static int[] getImageSize(double pageWidth, double pageHeight, int pixelWidth, int pixelHeight, double pixelZoom, int resolution, ScaleType scaleType) {
        final double zoom = (pixelZoom > 0.0) ? pixelZoom : 1.0;
        // Page sizes are in points, 72 per inch, so the resolution in dpi is divided by 72.
        double scale = ((resolution > 0) ? resolution : DEFAULT_RESOLUTION) / 72.0;
        double outWidth = -1.0;
        double outHeight = -1.0;

        if ((pixelWidth > 0) && (pixelHeight > 0)) {
            final double scaleX = pixelWidth / pageWidth;
            final double scaleY = pixelHeight / pageHeight;

            if (ScaleType.COVER == scaleType) {
                scale = Math.max(scaleX, scaleY);
                // Only COVER sets an output size, and only it can make the crop smaller than the
                // rendered image.
                outWidth = pixelWidth * zoom;
                outHeight = pixelHeight * zoom;
            } else {
                scale = Math.min(scaleX, scaleY);
            }
        } else if (pixelWidth > 0) {
            scale = pixelWidth / pageWidth;
        } else if (pixelHeight > 0) {
            scale = pixelHeight / pageHeight;
        }

        final int scaleWidth = implClamp(pageWidth * scale * zoom);
        final int scaleHeight = implClamp(pageHeight * scale * zoom);
        // The crop never exceeds the rendered size, so the crop offsets below are never negative.
        final int cropWidth = (outWidth > 0.0) ? Math.min(implClamp(outWidth), scaleWidth) : scaleWidth;
        final int cropHeight = (outHeight > 0.0) ? Math.min(implClamp(outHeight), scaleHeight) : scaleHeight;

        // Halving the overflow centers the crop; an odd overflow leaves the extra pixel on the
        // right or bottom.
        return new int[] { scaleWidth, scaleHeight, (scaleWidth - cropWidth) / 2, (scaleHeight - cropHeight) / 2, cropWidth, cropHeight };
    }

    // - Implementation --------------------------------------------------------

    /**
     * Appends the job type tag and the parameters changing the result to the hash.
     */
    protected void appendHashParameters(StringBuilder hashBuilder) {
        // Every parameter that changes the output is part of the hash, so a cached result is only
        // reused for an identical request. The quality is included only for JPEG.
        final boolean png = implIsPNG();

        hashBuilder.append("pdf2grf").append(",p").append(getPageNumber()).append(png ? ",png" : ",jpg");
        hashBuilder.append(",w").append(m_pixelWidth).append(",h").append(m_pixelHeight);
        hashBuilder.append(",z").append(implGetPixelZoom()).append(",r").append(implGetImageResolution()).append(',').append(implGetScaleType().toString());
        if (!png) {
            hashBuilder.append(",q").append(ServerManager.get().getServerConfig().PDF_JPEG_QUALITY_PERCENTAGE);
        }
    }

    /**
     * Runs the PDF tool with the given arguments (the memory limit is added here); returns true
     * when it ended well and wrote the output file, otherwise sets JobError.PDFTOOL.
     */
    protected boolean runPDFTool(List<String> toolArgs) throws InterruptedException, IOException {
        final ServerConfig serverConfig = ServerManager.get().getServerConfig();
        final List<String> cmd = new ArrayList<>(toolArgs.size() + 3);
        final long startTime = System.currentTimeMillis();
        int exitCode = -1;
        String output = null;
        Process process = null;

        cmd.add(serverConfig.ENGINE_INSTALLDIR + "/program/pdftool");
        if (serverConfig.PDFTOOL_MAX_VMEM_MB > 0) {
            cmd.add("-vmem");
            cmd.add(Long.toString(serverConfig.PDFTOOL_MAX_VMEM_MB));
        }
        cmd.addAll(toolArgs);

        try {
            synchronized (this) {
                if (!m_killed) {
                    // The process is started under the lock so kill() either sees it or has
                    // already prevented it.
                    process = m_process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                }
            }
            if (null != process) {
                // Merged stderr means a single stream holds all output. It is read to its end
                // before waitFor so a full pipe cannot block the tool.
                try (final InputStream processOutput = process.getInputStream()) {
                    output = IOUtils.toString(processOutput, StandardCharsets.UTF_8);
                }
                exitCode = process.waitFor();
            }
        } finally {
            synchronized (this) {
                // A process still alive here (after an exception or an interrupt during waitFor)
                // is destroyed with its children. m_process is cleared in every case.
                if ((null != process) && process.isAlive()) {
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                }
                m_process = null;
            }
        }

        // Exit code 0 alone is not enough; an empty output file also counts as a failure. The exit
        // code stays -1 when no process was started.
        final boolean ret = (0 == exitCode) && (m_outputFile.length() > 0);

        if (!ret) {
            setJobError(JobError.PDFTOOL);
            ServerManager.logError("DC PDFTool job failed", m_jobProperties, new LogData("exitcode", Integer.toString(exitCode)), new LogData("output", (null != output) ? output.trim() : ""));
        } else if (ServerManager.isLogTrace()) {
            ServerManager.logTrace("DC PDFTool job finished: " + (System.currentTimeMillis() - startTime) + "ms", new LogData("command", String.join(" ", cmd)));
        }
        return ret;
    }

    protected int getPageNumber() {
        final Object obj = m_jobProperties.get("PageNumber");
        // A missing or non-numeric page number means page 1.
        return (obj instanceof Number) ? ((Number) obj).intValue() : 1;
    }

    private boolean implIsPNG() {
        return "image/png".equalsIgnoreCase((String) m_jobProperties.get("MimeType"));
    }

    private double implGetPixelZoom() {
        final Object obj = m_jobProperties.get("PixelZoom");
        return (obj instanceof Number) ? ((Number) obj).doubleValue() : 1.0;
    }

    private int implGetImageResolution() {
        final Object obj = m_jobProperties.get("ImageResolution");
        return (obj instanceof Number) ? ((Number) obj).intValue() : DEFAULT_RESOLUTION;
    }

    private ScaleType implGetScaleType() {
        return ScaleType.fromString((String) m_jobProperties.get("ImageScaleType"));
    }

    /**
     * Returns { width, height } in points of the crop box of the job's page, rotation applied, or
     * null when the page can't be read.
     */
    private double[] implGetPageSize() {
        double[] ret = null;

        try (final PDDocument pdfDocument = Loader.loadPDF(m_inputFile)) {
            final int pageNumber = getPageNumber();

            if ((pageNumber >= 1) && (pageNumber <= pdfDocument.getNumberOfPages())) {
                final PDPage page = pdfDocument.getPage(pageNumber - 1);
                final PDRectangle cropBox = page.getCropBox();
                // A rotation of 90 or 270 degrees swaps the width and height of the crop box.
                final boolean rotated = (0 != (page.getRotation() % 180));

                // A crop box with a zero or negative side yields null, which also keeps the size
                // computation from dividing by zero.
                if ((cropBox.getWidth() > 0) && (cropBox.getHeight() > 0)) {
                    ret = rotated ? new double[] { cropBox.getHeight(), cropBox.getWidth() } : new double[] { cropBox.getWidth(), cropBox.getHeight() };
                }
            }
        } catch (IOException e) {
            ServerManager.logExcp(e);
        }
        return ret;
    }

    private static int implClamp(double value) {
        // Math.round returns a long, so the value is clamped to 1..16384 before the int cast.
        // Example: 20000.4 gives 16384, and 0.2 gives 1.
        return (int) Math.max(1, Math.min(MAX_PIXEL_SIZE, Math.round(value)));
    }

    // - Members ---------------------------------------------------------------

    static final int DEFAULT_RESOLUTION = 96;
    static final int MAX_PIXEL_SIZE = 16384;

    private Process m_process = null;
    private boolean m_killed = false;
}
