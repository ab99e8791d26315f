/*
 * Read-only statistics: jobs processed, cache hit ratio, timeout and total error counts, plus
 * per-priority peak queue lengths and median queue, conversion and whole-job times in
 * milliseconds.
 */
package com.calralia.documentconverter;

public interface IDocumentConverterInformationMBean
{
    // Document Converter statistics

    long getJobsProcessed();
    double getCacheHitRatio();
    int getPeakJobCountInQueue_Low();
    int getPeakJobCountInQueue_Medium();
    int getPeakJobCountInQueue_High();
    int getPeakJobCountInQueue_Instant();
    int getPeakJobCountInQueue_Total();
    long getJobErrorsTimeout();
    long getJobErrorsTotal();

    /**
     * Each time group has getters for LOW, MEDIUM, HIGH and INSTANT plus Total;
     * JobPriority.BACKGROUND has no getter of its own.
     */
    long getMedianQueueTimeMillis_Low();
    long getMedianQueueTimeMillis_Medium();
    long getMedianQueueTimeMillis_High();
    long getMedianQueueTimeMillis_Instant();
    long getMedianQueueTimeMillis_Total();

    long getMedianConversionTimeMillis_Low();
    long getMedianConversionTimeMillis_Medium();
    long getMedianConversionTimeMillis_High();
    long getMedianConversionTimeMillis_Instant();
    long getMedianConversionTimeMillis_Total();

    long getMedianJobTimeMillis_Low();
    long getMedianJobTimeMillis_Medium();
    long getMedianJobTimeMillis_High();
    long getMedianJobTimeMillis_Instant();
    long getMedianJobTimeMillis_Total();
}
