/*
 * Runs stateful page-by-page conversions of a document. beginConversion converts the input to PDF
 * through a ManagedJob, spools the result into a temp file, counts its pages and registers a
 * JobData under a random UUID that the caller passes to later calls. getPage renders one page of
 * that PDF per call, and endConversion deletes the temp file and forgets the job. Jobs live in a
 * concurrent map shared by caller threads and a daemon Timer thread, which periodically ends jobs
 * left idle longer than the configured timeout. terminate stops the timer once and ends every job
 * still open.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.Nullable;
import com.calralia.documentconverter.PDFExtractor;
import com.calralia.documentconverter.impl.api.IQueueMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

public class PageConverter {

    private static final String DC_PAGECONVERTER_TIMER_NAME = "DC PageConverter timer";

    private static final String PROP_TIMESTAMP_MILLIS = "TimeStamp";

    // - Types -----------------------------------------------------------------

    private class JobData {
        /**
         * Per-job state: the temp PDF, the page job type and the base properties each page request
         * starts from. The timestamp starts at creation and is refreshed on each getPage, so auto
         * cleanup measures idle time since last access, not age.
         */
        JobData(@NonNull File pdfInputFile, @NonNull String pageJobType, @NonNull Map<String, Object> pageJobProperties) {
            m_pageJobType = pageJobType;
            m_pageJobProperties = pageJobProperties;
            m_pdfInputFile = pdfInputFile;
        }

        /**
         * Written by request threads and read by the timer thread; the AtomicLong makes the latest
         * value visible without a lock.
         */
        void updateTimestamp() {
            m_timeStampMillis.set(System.currentTimeMillis());
        }

        /**
         * Deletes the temp PDF and nulls the field, so a second call does nothing;
         * FileUtils.deleteQuietly swallows deletion errors.
         */
        void clear() {
            if (null != m_pdfInputFile) {
                FileUtils.deleteQuietly(m_pdfInputFile);
                m_pdfInputFile = null;
            }
        }

        String getPageJobType() {
            return m_pageJobType;
        }

        Map<String, Object> getPageJobProperties() {
            return m_pageJobProperties;
        }
        
        File getPDFInputFile() {
            return m_pdfInputFile;
        }

        long getTimeStampMillis() {
            return m_timeStampMillis.get();
        }

        private final String                  m_pageJobType;
        private final Map<String, Object>     m_pageJobProperties;
        private       AtomicLong              m_timeStampMillis = new AtomicLong(System.currentTimeMillis());
        private       File                    m_pdfInputFile;
    }

    // - Members ---------------------------------------------------------------

    private final Map<String, JobData>  m_jobDatas = new ConcurrentHashMap<>();
    private final ServerManager         m_serverManager;
    private final JobProcessor          m_jobProcessor;
    /**
     * May be null; then beginConversion sees zero pages and every conversion fails.
     */
    private final PDFExtractor          m_pdfExtractor;
    /**
     * Passed only to the ManagedJob of the initial PDF conversion, not to page jobs.
     */
    private final IQueueMonitor         m_queueMonitor;
    private final AtomicBoolean         m_isRunning = new AtomicBoolean(true);
    
    /**
     * Created in the constructor only when a positive timeout is given; cancelled and nulled by
     * terminate.
     */
    private Timer                       m_autoCleanupTimer = null;
    private long                        m_autoCleanupTimeoutMillis = 0; // if = 0 -> the auto cleanup is deactivated

    // - Implementation ---------------------------------------------------------------

    public PageConverter(@NonNull ServerManager serverManager, @NonNull JobProcessor jobProcessor, @Nullable PDFExtractor pdfExtractor, @Nullable IQueueMonitor queueMonitor, long autoCleanupTimeoutMillis) {
        m_serverManager = serverManager;
        m_jobProcessor = jobProcessor;
        m_pdfExtractor = pdfExtractor;
        m_queueMonitor = queueMonitor;

        // Negative timeouts clamp to 0, which leaves the timer uncreated and auto cleanup off.
        m_autoCleanupTimeoutMillis = Math.max(autoCleanupTimeoutMillis, 0L);

        if (m_autoCleanupTimeoutMillis > 0L) {
            // check every minute for outdated conversions or the timeout time, whichever is smaller
            long autoCleanupCheckPeriodMillis = Math.min(60_000L, m_autoCleanupTimeoutMillis);
            // Daemon thread, so a pending timer does not keep the JVM alive. The period is the
            // smaller of one minute and the timeout, so a job is ended at most one period after it
            // expires: a 600000 ms timeout checks every 60000 ms, ending an idle job within 660000
            // ms of its last access, while a 20000 ms timeout checks every 20000 ms.
            m_autoCleanupTimer = new Timer( DC_PAGECONVERTER_TIMER_NAME, true);
            m_autoCleanupTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    implAutoCleanup(false);
                }
            }, autoCleanupCheckPeriodMillis, autoCleanupCheckPeriodMillis);
        }
    }

    public void terminate() {
        // compareAndSet lets only the first call run the shutdown; later or concurrent calls
        // return at once.
        if (m_isRunning.compareAndSet(true, false)) {
            long    shutdownStartTime = 0;
            boolean trace             = ServerManager.isLogTrace();
            if (trace) {
                shutdownStartTime = System.currentTimeMillis();
                ServerManager.logTrace("DC PageConverter starting shutdown...");
            }
            if (null != m_autoCleanupTimer) {
                // Timer.cancel stops future runs but lets a run already in progress finish, so
                // that run may overlap the forced cleanup below; endConversion's atomic remove
                // keeps each job from being ended twice.
                m_autoCleanupTimer.cancel();
                m_autoCleanupTimer = null;
            }
            // force ignores timestamps and ends every open job, deleting each temp PDF.
            implAutoCleanup(true);
            if (trace) {
                ServerManager.logTrace(new StringBuilder(256).append("DC PageConverter")
                							 				 .append(" finished shutdown: ")
                							 				 .append((System.currentTimeMillis() - shutdownStartTime))
                							 				 .append("ms")
                							 				 .append('!').toString());
            }
        }
    }

    /**
     * Returns the new job id, or null on any failure with ErrorCode 1 in resultProperties. On
     * success resultProperties is cleared and refilled with the job id (also given as
     * InputFileHash), the page job type, the page count under both PageCount and
     * OriginalPageCount, the page MimeType and Extension, and the ErrorCode from the PDF job, or 1
     * if it set none.
     */
    String beginConversion(    String                  jobType
                             , @NonNull HashMap<String, Object>  jobProperties
                             , @NonNull HashMap<String, Object>  resultProperties) {

        final ManagedJob               managedJob           = new ManagedJob(m_serverManager, m_jobProcessor, m_queueMonitor);
        // A copy of jobProperties, so whatever the PDF job does to its properties map stays out of
        // the caller's map.
        final HashMap<String, Object>  pdfJobProperties     = new HashMap<>(12);
        final HashMap<String, Object>  pdfResultProperties  = new HashMap<>(8);
        final boolean                  logTrace             = ServerManager.isLogTrace();
        final long                     startTime            = logTrace ? System.currentTimeMillis() : 0;

        File                   pdfResultFile  = null;
        JobData                jobData        = null;
        String                 jobId          = null;
        
        // use other converter
        pdfJobProperties.putAll(jobProperties);
        
        // try-with-resources closes the PDF stream; a null stream or temp file leaves
        // pdfResultFile null, which later counts as zero pages. On IOException the partly written
        // temp file is deleted.
        try (InputStream pdfResultStm = managedJob.process("pdf", pdfJobProperties, pdfResultProperties)) {
            if (null != pdfResultStm) {
                pdfResultFile = m_serverManager.createTempFile( "oxcs" );
                if (null != pdfResultFile) {
                    FileUtils.copyInputStreamToFile(pdfResultStm, pdfResultFile);
                }
            }
        } catch (IOException e) {
            FileUtils.deleteQuietly(pdfResultFile);
            pdfResultFile = null;
            ServerManager.logExcp(e);
        }

        try {
            // Zero without an extractor or a PDF file; the extractor also receives the caller's
            // info_Filename.
            final int pdfPageCount = (null != m_pdfExtractor) && (null != pdfResultFile) ? m_pdfExtractor.getPageCount(pdfResultFile, (String) jobProperties.get("info_Filename")) : 0;
            if (pdfPageCount > 0) {
                // Job types starting with "image" or "preview" render pages as images through
                // pdf2grf, all others as SVG through pdf2svg. A null jobType throws here and ends
                // in the failure path.
                final String      pageJobType        = jobType.startsWith("image") || jobType.startsWith("preview") ? "pdf2grf" : "pdf2svg";
                HashMap<String,Object> pageJobProperties  = implCreatePageJobProperties( pageJobType, pdfResultFile, jobProperties);

                jobId = UUID.randomUUID().toString();
                jobData = new JobData(pdfResultFile, pageJobType, pageJobProperties);
                // The job is registered and counted only once the page count is known to be
                // positive; endConversion undoes both.
                m_jobDatas.put(jobId, jobData);
                m_serverManager.getStatistics().incrementStatefulJobCount();

                resultProperties.clear();
                resultProperties.put("JobId", jobId);
                resultProperties.put("SinglePageJobType" , pageJobType );
                resultProperties.put("PageCount", pdfPageCount);
                resultProperties.put("OriginalPageCount", pdfPageCount);
                resultProperties.put("InputFileHash", jobId);

                String resultMimeType = null;
                String resultExtension = null;
                // pdf2svg pages are always SVG; for images the MimeType already normalised by
                // implCreatePageJobProperties picks the extension, so "image/png" in any case
                // gives png and everything else jpg.
                if( "pdf2svg".equals( pageJobType ) ) {
                    resultMimeType = "image/svg+xml";
                    resultExtension = "svg";
                } else {
                    resultMimeType = (String)pageJobProperties.getOrDefault("MimeType", "image/jpeg");
                    if( "image/png".equalsIgnoreCase( resultMimeType ) ) {
                        resultExtension = "png";
                    } else {
                        resultExtension = "jpg";
                    }
                }
                resultProperties.put("MimeType", resultMimeType );
                resultProperties.put("Extension", resultExtension);
                resultProperties.put("ErrorCode", pdfResultProperties.getOrDefault("ErrorCode", 1));
                if (logTrace) {
                    ServerManager.logTrace("DC PageConverter initiated page conversion", jobProperties, new LogData("jobid", jobId), new LogData("exectime", Long.toString(System.currentTimeMillis()-startTime)+"ms"));
                }
            } else if(logTrace) {
                ServerManager.logTrace("DC PageConverter could not get total page count when initiating page conversion", jobProperties);
            }
        } catch (Exception e) {
            ServerManager.logExcp(e);
        } finally {
            // A null jobData marks every failure before registration: no PDF stream, zero pages,
            // or an exception thrown earlier. The temp file is deleted here because no JobData
            // owns it.
            if(null == jobData) {
                FileUtils.deleteQuietly(pdfResultFile);
                pdfResultFile = null;
                resultProperties.put("ErrorCode", 1);
                if (logTrace) {
                    ServerManager.logTrace("DC PageConverter could not not create job data when initiating page conversion", jobProperties);
                }
            }
        }
        
        return jobId;
    }


    /**
     * Renders one page and returns its stream unclosed, or null when the job id is unknown or the
     * page job yields nothing. Each call refreshes the job's timestamp, keeping an active job from
     * auto cleanup.
     */
    InputStream getPage(    @NonNull String                  jobId
                          , int                             pageNumber
                          , @NonNull HashMap<String, Object>  jobProperties
                          , @NonNull HashMap<String, Object>  resultProperties) {

        final JobData       curJobData      = m_jobDatas.get(jobId);
        final boolean       logTrace        = ServerManager.isLogTrace();
        final long          startTime       = logTrace ? System.currentTimeMillis() : 0;
        final String        pageNumberStr   = Integer.toString(pageNumber);
        InputStream ret            = null;

        if (null != curJobData) {

            // update timestamp which is needed for automatic cleanup
            curJobData.updateTimestamp();
            // get job processor properties for this job
            HashMap<String, Object> pageJobProperties = new HashMap<>(12);
            pageJobProperties.putAll(jobProperties);
            // Stored page properties go in after the caller's, so the stored InputFile, InputType
            // and other base values override same-named caller keys.
            pageJobProperties.putAll(curJobData.getPageJobProperties());

            // set page number and mark as single page for this job
            pageJobProperties.put( "PageNumber", pageNumber );
            // PageRange holds just this page, e.g. page 3 gives "3", so the job renders a single
            // page.
            pageJobProperties.put("PageRange", pageNumberStr);

            String pageJobType = curJobData.getPageJobType();
            // depending on requested mime type, determine job type
            String pageMimeType = (String)pageJobProperties.get("MimeType");
            // The merged MimeType can switch the job type: for a pdf2grf job the stored png or
            // jpeg MimeType wins, but a pdf2svg job stores none, so a caller asking for
            // "image/png" gets pdf2grf output. Matching is case-sensitive, and any other MimeType
            // keeps the stored job type.
            if( "image/png".equals( pageMimeType ) || "image/jpeg".equals( pageMimeType )  ) {
                pageJobType = "pdf2grf";
            } else if( "image/svg+xml".equals( pageMimeType ) || "text/html".equals( pageMimeType )  ) {
                pageJobType = "pdf2svg";
            }

            // use other converter
            ret = new ManagedJob(m_serverManager, m_jobProcessor).process(pageJobType, pageJobProperties, resultProperties);
            if (null != ret) {
                // set current page number and number of pages
                resultProperties.put("PageNumber", pageNumber);
                // PageCount 1 describes the returned stream, not the document.
                resultProperties.put("PageCount", 1);
            }
        } else if (ServerManager.isLogDebug()) {
            ServerManager.logDebug("DC PageConverter has no information about given jobId in #getPage call", new LogData("jobid", jobId));
        }

        if (logTrace) {
            if(null != ret) {
                ServerManager.logTrace("DC PageConverter delivered page", new LogData("jobid", jobId) , new LogData("pagenumber", pageNumberStr), new LogData("exectime", Long.toString(System.currentTimeMillis()-startTime)+"ms"));
            } else {
                ServerManager.logTrace("DC PageConverter not able to deliver page", jobProperties, new LogData("jobid", jobId) , new LogData("pagenumber", pageNumberStr));
            }
        }
        return ret;
    }

    /**
     * remove is atomic, so when the caller and the cleanup timer end the same job concurrently
     * only one gets the JobData, decrements the statistics and deletes the file; the other, like
     * any unknown id, gets the GENERAL error code. ErrorCode is 0 on success.
     */
    void endConversion( @NonNull String jobId
                      , @NonNull HashMap<String, Object> jobProperties
                      , @NonNull HashMap<String, Object> resultProperties ) {

        final JobData curJobData = m_jobDatas.remove(jobId);
        int resultErrorCode = 0;
        
        if (null != curJobData) {
            m_serverManager.getStatistics().decrementStatefulJobCount();
            curJobData.clear();
            if (ServerManager.isLogTrace()) {
                ServerManager.logTrace("DC PageConverter finished page conversion", new LogData("jobid", jobId));
            }
        } else {
            resultErrorCode = JobError.GENERAL.errorCode();
            if (ServerManager.isLogDebug()) {
                ServerManager.logDebug("DC PageConverter has no information about given jobId in #endConversion call", new LogData("jobid", jobId));
            }
        }
        
        resultProperties.put("ErrorCode", resultErrorCode);
    }
    
    /**
     * Ends timed-out jobs in two passes: ids are collected first, then ended through endConversion
     * outside the lock. A job expires once its idle time reaches the timeout; with a 300000 ms
     * timeout, a job last touched at 1000000 expires at any check from 1300000 on. With force
     * every job expires.
     */
    private void implAutoCleanup(boolean force) {
        final int sizeBefore = m_jobDatas.size();

        if( sizeBefore > 0) {
            final boolean       trace                = ServerManager.isLogTrace();
            final long          curTimeMillis        = System.currentTimeMillis();
            final Set<String>   expiredJobDatasIds   = new HashSet<>();
            // find JobDatas that are too long open because #endConversion was not called
            final long autoCleanupTimeout = force ? 0 : m_autoCleanupTimeoutMillis;

            // find all jobIds that were not touched for autoCleanupTimeout ms
            synchronized(m_jobDatas) {
                for (String curJobId : m_jobDatas.keySet()) {
                    // The entry can vanish between iteration and get when endConversion runs
                    // concurrently; such ids are skipped.
                    JobData curJobData = m_jobDatas.get(curJobId);
                    if(null != curJobData) {
                        long timestampMillis = curJobData.getTimeStampMillis();
                        if ((force || (curTimeMillis - timestampMillis >= autoCleanupTimeout))) {
                            expiredJobDatasIds.add(curJobId);
                        }
                    }
                }
            }

            if ((null != expiredJobDatasIds) && (expiredJobDatasIds.size() > 0) ) {
                final HashMap<String, Object> jobProperties       = new HashMap<>(4);
                final HashMap<String, Object> resultProperties    = new HashMap<>(4);
                final boolean                 warn                = ServerManager.isLogWarn();

                for( String curJobId : expiredJobDatasIds ) {
                    // Both maps are reused across calls; each endConversion overwrites ErrorCode,
                    // and a job already ended elsewhere just yields the GENERAL error code here.
                    endConversion(curJobId, jobProperties, resultProperties);
                    if(warn) {
                        ServerManager.logWarn("DC PageConverter automatically finishes stateful conversion by calling #endConvert", new LogData("jobid", curJobId));
                    }
                }
            }

            // The timeout is reported in whole seconds, e.g. 90500 ms as 90s, and shows the
            // configured value even on a forced run.
            if(trace) {
            		ServerManager.logTrace(new StringBuilder(512).append("DC PageConverter")
            											 	.append(" auto cleanup handler finished ")
            											 	.append((null != expiredJobDatasIds) ? expiredJobDatasIds.size() : 0)
            											 	.append(" / ")
            											 	.append(sizeBefore)
            											 	.append(" open page conversion(s) after a configured timeout of ")
            											 	.append((m_autoCleanupTimeoutMillis / 1000))
            											 	.append("s. ")
            											 	.append(m_jobDatas.size())
            											 	.append(" page conversion(s) still open.").toString());
            }
        }
    }
    
    /**
     * Builds the base properties stored with a job and reused for every page. info_Filename gets
     * ".pdf" appended, so "report" becomes "report.pdf" and a missing name "input.pdf"; InputUrl
     * defaults to a file URL on that name and Priority to MEDIUM. A value of the wrong type throws
     * ClassCastException, which beginConversion catches and treats as failure.
     */
    private HashMap<String, Object> implCreatePageJobProperties(@NonNull  String pageJobType, @NonNull File pdfInputFile, @NonNull HashMap<String, Object> jobProperties) {
        HashMap<String, Object> pageJobProperties = new HashMap<>(12);
        
        final String    pageInfoFilename   = (String) jobProperties.getOrDefault("info_Filename", "input") + ".pdf";
        final String    pageInputURL       = (String) jobProperties.getOrDefault("InputUrl", "file:///" + pageInfoFilename );
        final JobPriority pageJobPriority = (JobPriority)jobProperties.getOrDefault("Priority", JobPriority.MEDIUM );
        final String    pageLocale         = (String)jobProperties.get("Locale");
        final Boolean   pageAutoScale      = (Boolean)jobProperties.get("AutoScale");
        
        
        pageJobProperties.put("InputFile", pdfInputFile);
        pageJobProperties.put("InputType", "pdf");
        pageJobProperties.put("InputUrl", pageInputURL);
        pageJobProperties.put("Priority", pageJobPriority);
        pageJobProperties.put("info_Filename", pageInfoFilename);
        // Locale and AutoScale are copied only when present, so absent keys stay absent rather
        // than null.
        if(null != pageLocale) {
            pageJobProperties.put("Locale", pageLocale);
        }
        if(null != pageAutoScale) {
            pageJobProperties.put("AutoScale", pageAutoScale);
        }
        if( "pdf2grf".equals( pageJobType ) ) {

            final String  imageMimetype   = (String) jobProperties.get("MimeType");
            final Integer pageImageDPI    = (Integer)jobProperties.get("ImageResolution");
            final Integer pageWidth       = (Integer)jobProperties.get("PixelWidth");
            final Integer pageHeight      = (Integer)jobProperties.get("PixelHeight");
            final Double  pageZoom        = (Double)jobProperties.get("PixelZoom");
            final String  pageScaleType   = (String) jobProperties.get("ImageScaleType");
            String pageMimeType = imageMimetype;
            // Only png and jpeg are accepted, compared ignoring case and kept in the caller's
            // case; anything else, or no MimeType, becomes "image/jpeg".
            if( null == pageMimeType ||
                !(pageMimeType.equalsIgnoreCase( "image/png" ) ||
                  pageMimeType.equalsIgnoreCase( "image/jpeg" ) )   ) {
                        pageMimeType = "image/jpeg";
            }
            pageJobProperties.put("MimeType", pageMimeType);

            // Size, zoom, scale type and resolution are passed on only when the caller set them.
            if(null != pageWidth) {
                pageJobProperties.put("PixelWidth", pageWidth);
            }
            if(null != pageHeight) {
                pageJobProperties.put("PixelHeight", pageHeight);
            }
            if(null != pageZoom) {
                pageJobProperties.put("PixelZoom", pageZoom);
            }
            if(null != pageScaleType) {
                pageJobProperties.put("ImageScaleType", pageScaleType);
            }
            if(null != pageImageDPI) {
                pageJobProperties.put("ImageResolution", pageImageDPI);
            }
        }
        return pageJobProperties;
    }
}
