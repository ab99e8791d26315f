/*
 * Declares the read-only attributes the server exposes for monitoring. It extends the basic
 * statistics interface with getters only, so every value here is read and none is set through it.
 * Many values come in Instance and LongTerm pairs. The user request counts and ratios are further
 * split into Total, Text, Spreadsheet, Presentation and Image variants.
 */
package com.calralia.documentconverter.impl.api;

import com.calralia.documentconverter.IDocumentConverterInformationMBean;

/**
 * The MBean interface of the server: the basic statistics plus the runtime, user request,
 * queue, conversion and cache values, each an attribute named by its getter without "get".
 */
public interface IDocumentConverterLongTermInformation extends IDocumentConverterInformationMBean {
    /**
     * Runtime in seconds, given as an Instance and a LongTerm value; the request counters and the
     * queue-limit counters below use the same pairing.
     */
    long getRuntimeSecondsInstance();
    long getRuntimeSecondsLongTerm();
    /**
     * User request counts, one per document kind plus a Total, first for Instance and then for
     * LongTerm; the Failed groups below keep the same layout.
     */
    long getUserRequestCountInstance_Total();
    long getUserRequestCountInstance_Text();
    long getUserRequestCountInstance_Spreadsheet();
    long getUserRequestCountInstance_Presentation();
    long getUserRequestCountInstance_Image();
    long getUserRequestCountLongTerm_Total();
    long getUserRequestCountLongTerm_Text();
    long getUserRequestCountLongTerm_Spreadsheet();
    long getUserRequestCountLongTerm_Presentation();
    long getUserRequestCountLongTerm_Image();
    long getUserRequestCountInstanceFailed_Total();
    long getUserRequestCountInstanceFailed_Text();
    long getUserRequestCountInstanceFailed_Spreadsheet();
    long getUserRequestCountInstanceFailed_Presentation();
    long getUserRequestCountInstanceFailed_Image();
    long getUserRequestCountLongTermFailed_Total();
    long getUserRequestCountLongTermFailed_Text();
    long getUserRequestCountLongTermFailed_Spreadsheet();
    long getUserRequestCountLongTermFailed_Presentation();
    long getUserRequestCountLongTermFailed_Image();
    /**
     * Success ratios are doubles, in the same Instance/LongTerm and per-kind layout as the counts
     * above.
     */
    double getUserRequestSuccessRatioInstance_Total();
    double getUserRequestSuccessRatioInstance_Text();
    double getUserRequestSuccessRatioInstance_Spreadsheet();
    double getUserRequestSuccessRatioInstance_Presentation();
    double getUserRequestSuccessRatioInstance_Image();
    double getUserRequestSuccessRatioLongTerm_Total();
    double getUserRequestSuccessRatioLongTerm_Text();
    double getUserRequestSuccessRatioLongTerm_Spreadsheet();
    double getUserRequestSuccessRatioLongTerm_Presentation();
    double getUserRequestSuccessRatioLongTerm_Image();
    /**
     * Cache values: entry count and sizes as longs, the age of the oldest entry in seconds, and
     * the error cache hit ratio as a double.
     */
    long getCacheEntryCount();
    long getCachePersistentSize();
    long getCacheFreeVolumeSize();
    long getCacheOldestEntrySeconds();
    double getErrorCacheHitRatio();
    /**
     * Queue values: the job counts are ints, while the median times are longs in milliseconds,
     * each given for the Background priority.
     */
    int getScheduledJobCountInQueue();
    int getPeakJobCountInQueue_Background();
    int getPeakJobCountInAsyncQueue_Total();
    long getMedianQueueTimeMillis_Background();
    long getMedianConversionTimeMillis_Background();
    long getMedianJobTimeMillis_Background();
    /**
     * Conversion counts by engine and by error kind, with no Instance/LongTerm split.
     */
    long getConversionCount();
    long getConversionCountReaderEngine();
    long getConversionCountPDFTool();
    long getConversionCountWithMultipleRuns();
    long getConversionErrorsGeneral();
    long getConversionErrorsTimeout();
    long getConversionErrorsDisposed();
    long getConversionErrorsPassword();
    long getConversionErrorsNoContent();
    long getConversionErrorsOutOfMemory();
    long getConversionErrorsPDFTool();
    long getPendingStatefulJobCount();
    /**
     * Queue limit and timeout counters return to the Instance/LongTerm pairing.
     */
    long getQueueLimitHighReachedCountInstance();
    long getQueueLimitHighReachedCountLongTerm();
    long getQueueLimitLowReachedCountInstance();
    long getQueueLimitLowReachedCountLongTerm();
    long getQueueTimeoutCountInstance();
    long getQueueTimeoutCountLongTerm();
}
