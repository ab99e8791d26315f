/*
 * Exposes document-converter statistics over JMX as read-only attributes; each getter reads a live
 * value from one shared LTStatistics instance, and this class holds no state of its own. Most
 * metrics come in families keyed by document type, job priority or backend, each with a Total
 * variant that passes null instead of a key. Instance and LongTerm pairs call separate
 * LTStatistics methods. The only arithmetic done here is the millisecond-to-second conversion of
 * the two runtime attributes; every other value, including ratios and medians, is passed through
 * unchanged.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.DocumentType;
import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.impl.api.BackendType;
import com.calralia.documentconverter.impl.api.IDocumentConverterLongTermInformation;
import com.calralia.management.AnnotatedStandardMBean;

import javax.management.NotCompliantMBeanException;

//============================================================================
public class DocumentConverterInformation extends AnnotatedStandardMBean implements IDocumentConverterLongTermInformation {

    /**
     * Sole data source for every attribute. It is assigned once in the constructor and never
     * replaced, so each JMX read sees the current state of the same statistics object rather than
     * a snapshot.
     */
    private final LTStatistics m_statistics;

    //------------------------------------------------------------------------
    public DocumentConverterInformation(@NonNull LTStatistics statistics, @NonNull Class<?> mBeanInterface) throws NotCompliantMBeanException {
        // The description string and the interface class go to the base MBean, whose constructor
        // may throw NotCompliantMBeanException; in that case construction fails before
        // m_statistics is assigned.
        super("MBean for DocumentConverter", mBeanInterface);
        m_statistics = statistics;
    }

    //------------------------------------------------------------------------
    @Override
    public long getRuntimeSecondsInstance() {
        // Integer division truncates, so partial seconds are dropped: a value of 59999 ms is
        // reported as 59, not 60.
        return (m_statistics.getRuntimeMillisInstance() / 1000);
    }

    //------------------------------------------------------------------------
    @Override
    public long getRuntimeSecondsLongTerm() {
        // Same truncating conversion applied to the long-term runtime; 3600999 ms becomes 3600.
        return (m_statistics.getRuntimeMillisLongTerm() / 1000);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstance_Total() {
        // Total variants pass null as the document type, leaving the aggregate over all types to
        // LTStatistics; the getters below pass one DocumentType each.
        return m_statistics.getUserRequestCount(null);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstance_Text() {
        // Every document-type family in this class exposes the same four keys: text, spreadsheet,
        // presentation and image.
        return m_statistics.getUserRequestCount(DocumentType.TEXT_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstance_Spreadsheet() {
        return m_statistics.getUserRequestCount(DocumentType.SPREADSHEET_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstance_Presentation() {
        return m_statistics.getUserRequestCount(DocumentType.PRESENTATION_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstance_Image() {
        return m_statistics.getUserRequestCount(DocumentType.IMAGE);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTerm_Total() {
        // Long-term counterparts call getUserRequestCountLongTerm instead of getUserRequestCount;
        // the time span "long term" covers is decided by LTStatistics, not here.
        return m_statistics.getUserRequestCountLongTerm(null);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTerm_Text() {
        return m_statistics.getUserRequestCountLongTerm(DocumentType.TEXT_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTerm_Spreadsheet() {
        return m_statistics.getUserRequestCountLongTerm(DocumentType.SPREADSHEET_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTerm_Presentation() {
        return m_statistics.getUserRequestCountLongTerm(DocumentType.PRESENTATION_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTerm_Image() {
        return m_statistics.getUserRequestCountLongTerm(DocumentType.IMAGE);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstanceFailed_Total() {
        // Failed counts come from different LTStatistics methods than the request counts, so
        // comparisons must pair Instance with Instance and LongTerm with LongTerm.
        return m_statistics.getUserRequestCountFailed(null);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstanceFailed_Text() {
        return m_statistics.getUserRequestCountFailed(DocumentType.TEXT_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstanceFailed_Spreadsheet() {
        return m_statistics.getUserRequestCountFailed(DocumentType.SPREADSHEET_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstanceFailed_Presentation() {
        return m_statistics.getUserRequestCountFailed(DocumentType.PRESENTATION_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountInstanceFailed_Image() {
        return m_statistics.getUserRequestCountFailed(DocumentType.IMAGE);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTermFailed_Total() {
        // Long-term failed counts use the same convention: null for the total and one DocumentType
        // per specialised getter.
        return m_statistics.getUserRequestCountLongTermFailed(null);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTermFailed_Text() {
        return m_statistics.getUserRequestCountLongTermFailed(DocumentType.TEXT_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTermFailed_Spreadsheet() {
        return m_statistics.getUserRequestCountLongTermFailed(DocumentType.SPREADSHEET_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTermFailed_Presentation() {
        return m_statistics.getUserRequestCountLongTermFailed(DocumentType.PRESENTATION_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getUserRequestCountLongTermFailed_Image() {
        return m_statistics.getUserRequestCountLongTermFailed(DocumentType.IMAGE);
    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioInstance_Total() {
        // Success ratios are returned as doubles exactly as LTStatistics computes them. This class
        // does no rounding, no scaling to percent and no guarding against an empty denominator.
        return m_statistics.getUserRequestSuccessRatio(null);
    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioInstance_Text() {
        return m_statistics.getUserRequestSuccessRatio(DocumentType.TEXT_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioInstance_Spreadsheet() {
        return m_statistics.getUserRequestSuccessRatio(DocumentType.SPREADSHEET_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioInstance_Presentation() {
        return m_statistics.getUserRequestSuccessRatio(DocumentType.PRESENTATION_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioInstance_Image() {
        return m_statistics.getUserRequestSuccessRatio(DocumentType.IMAGE);
    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioLongTerm_Total() {
        // The long-term ratio family mirrors the instance one, with null selecting the total.
        return m_statistics.getUserRequestSuccessRatioLongTerm(null);
    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioLongTerm_Text() {
        return m_statistics.getUserRequestSuccessRatioLongTerm(DocumentType.TEXT_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioLongTerm_Spreadsheet() {
        return m_statistics.getUserRequestSuccessRatioLongTerm(DocumentType.SPREADSHEET_DOCUMENT);
    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioLongTerm_Presentation() {
        return m_statistics.getUserRequestSuccessRatioLongTerm(DocumentType.PRESENTATION_DOCUMENT);

    }

    //------------------------------------------------------------------------
    @Override
    public double getUserRequestSuccessRatioLongTerm_Image() {
        return m_statistics.getUserRequestSuccessRatioLongTerm(DocumentType.IMAGE);

    }

    //------------------------------------------------------------------------
    @Override
    public long getJobsProcessed() {
       // This getter and the cache, error and scheduled-queue getters after it take no key and
       // forward a single LTStatistics value.
       return m_statistics.getJobsProcessed();
    }

    //------------------------------------------------------------------------
    @Override
    public long getCacheEntryCount() {
        // The cache attributes are all long values whose units are set by LTStatistics; only the
        // oldest-entry age names its unit, seconds, in the method name.
        return m_statistics.getCacheEntryCount();
    }

    //------------------------------------------------------------------------
    @Override
    public long getCachePersistentSize() {
        return m_statistics.getCachePersistentSize();
    }

    //------------------------------------------------------------------------
    @Override
    public long getCacheFreeVolumeSize() {
        return m_statistics.getCacheFreeVolumeSize();
    }

    //------------------------------------------------------------------------
    @Override
    public long getCacheOldestEntrySeconds() {
        return m_statistics.getCacheOldestEntrySeconds();
    }

    //------------------------------------------------------------------------
    @Override
    public double getCacheHitRatio() {
        // Hit ratios are doubles passed through unchanged; the error-cache ratio is a separate
        // value from the regular cache ratio.
        return m_statistics.getCacheHitRatio();
    }

    //------------------------------------------------------------------------
    @Override
    public double getErrorCacheHitRatio() {
        return m_statistics.getErrorCacheHitRatio();
    }

    //------------------------------------------------------------------------
    @Override
    public long getJobErrorsTotal() {
        // Total job errors and timeout errors are separate counters; neither is derived from the
        // other here.
        return m_statistics.getJobErrorsTotal();
    }

    //------------------------------------------------------------------------
    @Override
    public long getJobErrorsTimeout() {
        return m_statistics.getJobErrorsTimeout();
    }

    //------------------------------------------------------------------------
    @Override
    public int getScheduledJobCountInQueue() {
        // Returned as int like the peak queue counts below, but with no priority key, unlike them.
        return m_statistics.getScheduledJobCountInQueue();
    }

    //------------------------------------------------------------------------
    @Override
    public int getPeakJobCountInQueue_Background() {
        // Peak queue counts are keyed by JobPriority, with five priorities exposed from BACKGROUND
        // up to INSTANT plus a Total variant.
        return m_statistics.getPeakJobCountInQueue(JobPriority.BACKGROUND);
    }

    //------------------------------------------------------------------------
    @Override
    public int getPeakJobCountInQueue_Low() {
        return m_statistics.getPeakJobCountInQueue(JobPriority.LOW);
    }

    //------------------------------------------------------------------------
    @Override
    public int getPeakJobCountInQueue_Medium() {
        return m_statistics.getPeakJobCountInQueue(JobPriority.MEDIUM);
    }

    //------------------------------------------------------------------------
    @Override
    public int getPeakJobCountInQueue_High() {
        return m_statistics.getPeakJobCountInQueue(JobPriority.HIGH);
    }

    //------------------------------------------------------------------------
    @Override
    public int getPeakJobCountInQueue_Instant() {
        return m_statistics.getPeakJobCountInQueue(JobPriority.INSTANT);
    }

    //------------------------------------------------------------------------
    @Override
    public int getPeakJobCountInQueue_Total() {
        // null selects the total over all priorities, the same convention used for document types.
        return m_statistics.getPeakJobCountInQueue(null);
    }

    //------------------------------------------------------------------------
    @Override
    public int getPeakJobCountInAsyncQueue_Total() {
        // The async queue peak has only a total form; no priority argument is passed.
        return m_statistics.getPeakJobCountInAsyncQueue();
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianQueueTimeMillis_Background() {
        // Median queue times per priority, in milliseconds as the attribute names state.
        return m_statistics.getMedianQueueTimeMillis(JobPriority.BACKGROUND);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianQueueTimeMillis_Low() {
        return m_statistics.getMedianQueueTimeMillis(JobPriority.LOW);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianQueueTimeMillis_Medium() {
        return m_statistics.getMedianQueueTimeMillis(JobPriority.MEDIUM);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianQueueTimeMillis_High() {
        return m_statistics.getMedianQueueTimeMillis(JobPriority.HIGH);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianQueueTimeMillis_Instant() {
        return m_statistics.getMedianQueueTimeMillis(JobPriority.INSTANT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianQueueTimeMillis_Total() {
        // The total median is requested with null rather than derived from the five per-priority
        // medians, because a median of medians is generally not the overall median: for values
        // 1,2,3 and 10,20 the medians are 2 and 15, but the overall median is 3.
        return m_statistics.getMedianQueueTimeMillis(null);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianConversionTimeMillis_Background() {
        // Median conversion time per priority, using the same keys and null-total convention as
        // the queue-time family.
        return m_statistics.getMedianConversionTimeMillis(JobPriority.BACKGROUND);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianConversionTimeMillis_Low() {
        return m_statistics.getMedianConversionTimeMillis(JobPriority.LOW);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianConversionTimeMillis_Medium() {
        return m_statistics.getMedianConversionTimeMillis(JobPriority.MEDIUM);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianConversionTimeMillis_High() {
        return m_statistics.getMedianConversionTimeMillis(JobPriority.HIGH);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianConversionTimeMillis_Instant() {
        return m_statistics.getMedianConversionTimeMillis(JobPriority.INSTANT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianConversionTimeMillis_Total() {
        // null gives the total conversion-time median.
        return m_statistics.getMedianConversionTimeMillis(null);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianJobTimeMillis_Background() {
        // Median job time is fetched on its own rather than computed as queue time plus conversion
        // time, because medians do not add.
        return m_statistics.getMedianJobTimeMillis(JobPriority.BACKGROUND);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianJobTimeMillis_Low() {
        return m_statistics.getMedianJobTimeMillis(JobPriority.LOW);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianJobTimeMillis_Medium() {
        return m_statistics.getMedianJobTimeMillis(JobPriority.MEDIUM);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianJobTimeMillis_High() {
        return m_statistics.getMedianJobTimeMillis(JobPriority.HIGH);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianJobTimeMillis_Instant() {
        return m_statistics.getMedianJobTimeMillis(JobPriority.INSTANT);
    }

    //------------------------------------------------------------------------
    @Override
    public long getMedianJobTimeMillis_Total() {
        // Total job-time median, again requested via null.
        return m_statistics.getMedianJobTimeMillis(null);
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionCount() {
        // Conversion counts are keyed by BackendType; null is passed for the overall count, and
        // READERENGINE and PDFTOOL are the two per-backend keys used below.
        return m_statistics.getConversionCount(null);
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionCountReaderEngine() {
        return m_statistics.getConversionCount(BackendType.READERENGINE);
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionCountPDFTool() {
        return m_statistics.getConversionCount(BackendType.PDFTOOL);
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionCountWithMultipleRuns() {
        // A single number with no backend split.
        return m_statistics.getConversionCountWithMultipleRuns();
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionErrorsGeneral() {
        // The error counters are split by cause (general, timeout, disposed, password, no content,
        // out of memory, PDF tool). Each is read independently, and no sum of them is formed here.
        return m_statistics.getConversionErrorsGeneral();
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionErrorsTimeout() {
        return m_statistics.getConversionErrorsTimeout();
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionErrorsDisposed() {
        return m_statistics.getConversionErrorsDisposed();
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionErrorsPassword() {
        return m_statistics.getConversionErrorsPassword();
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionErrorsNoContent() {
        return m_statistics.getConversionErrorsNoContent();
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionErrorsOutOfMemory() {
        return m_statistics.getConversionErrorsOutOfMemory();
    }

    //------------------------------------------------------------------------
    @Override
    public long getConversionErrorsPDFTool() {
        return m_statistics.getConversionErrorsPDFTool();
    }

    //------------------------------------------------------------------------
    @Override
    public long getPendingStatefulJobCount() {
        // Returned as long, unlike the int-typed queue counts above.
        return m_statistics.getPendingStatefulJobCount();
    }

    //------------------------------------------------------------------------
    @Override
    public long getQueueLimitHighReachedCountInstance() {
        // Queue-limit counters come in Instance and LongTerm pairs for a high and a low limit; the
        // Instance attribute maps to the LTStatistics method without a suffix.
        return m_statistics.getQueueLimitHighReachedCount();
    }

    //------------------------------------------------------------------------
    @Override
    public long getQueueLimitHighReachedCountLongTerm() {
        return m_statistics.getQueueLimitHighReachedCountLongTerm();
    }

    //------------------------------------------------------------------------
    @Override
    public long getQueueLimitLowReachedCountInstance() {
        return m_statistics.getQueueLimitLowReachedCount();
    }

    //------------------------------------------------------------------------
    @Override
    public long getQueueLimitLowReachedCountLongTerm() {
        return m_statistics.getQueueLimitLowReachedCountLongTerm();
    }

    //------------------------------------------------------------------------
    @Override
    public long getQueueTimeoutCountInstance() {
        // Queue timeouts follow the same pairing: the unsuffixed method gives the instance value
        // and the LongTerm suffix gives the long-term one.
        return m_statistics.getQueueTimeoutCount();
    }

    //------------------------------------------------------------------------
    @Override
    public long getQueueTimeoutCountLongTerm() {
        return m_statistics.getQueueTimeoutCountLongTerm();
    }

}
//============================================================================
