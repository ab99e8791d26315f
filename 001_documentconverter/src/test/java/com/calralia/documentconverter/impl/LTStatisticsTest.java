/*
 * Checks the statistics rules on a shared engineless manager: the static median helper on
 * hand-built time lists, success ratios fed through incrememtUserRequestCount, LTStatistics read
 * from a long-term file written into the manager's scratch folder in three format versions, and
 * gauges registered from an MBean over the statistics. Each LTStatistics is created fresh, and a
 * long-term file is in place before the constructor reads it.
 */
package com.calralia.documentconverter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.documentconverter.DocumentType;
import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.JobPriority;
import com.calralia.documentconverter.impl.api.IDocumentConverterLongTermInformation;
import com.calralia.documentconverter.impl.api.JobEntry;
import com.calralia.documentconverter.impl.api.JobStatus;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The statistics rules under the MBean, on a server manager without engines: the median, the
 * success ratio, reading long-term files of older versions and the gauges of the metrics.
 */
class LTStatisticsTest {

    /**
     * Shared by the class; the manager's scratch folder lies under it, which is where implReadFile
     * writes the long-term file.
     */
    @TempDir
    static Path s_runDir;
    private static ServerManager s_manager;

    @BeforeAll
    static void startManager() {
        s_manager = EnginelessServerManager.start(s_runDir);
    }

    @AfterAll
    static void stopManager() {
        s_manager.terminate();
    }

    @Test
    void medianOfEvenAndOddCounts() {
        // Each priority gets a list so that an empty one (MEDIUM) can be queried and yields 0.
        final Map<JobPriority, ArrayList<AtomicLong>> times = new EnumMap<>(JobPriority.class);
        for (final JobPriority curPriority : JobPriority.values()) {
            times.put(curPriority, new ArrayList<>());
        }
        times.get(JobPriority.LOW).addAll(List.of(new AtomicLong(21), new AtomicLong(10)));
        times.get(JobPriority.HIGH).addAll(List.of(new AtomicLong(12), new AtomicLong(5), new AtomicLong(9)));

        // LOW sorts to 10, 21, an even count whose mean 15.5 gives 16; HIGH sorts to 5, 9, 12 with
        // middle 9; null pools all five, 5, 9, 10, 12, 21, giving 10.
        assertEquals(16, Statistics.getMedianTimeMillis(times, JobPriority.LOW));
        assertEquals(9, Statistics.getMedianTimeMillis(times, JobPriority.HIGH));
        assertEquals(10, Statistics.getMedianTimeMillis(times, null));
        assertEquals(0, Statistics.getMedianTimeMillis(times, JobPriority.MEDIUM));
    }

    @Test
    void successRatioCountsOnlyFailuresOfUserRequests() {
        final LTStatistics statistics = new LTStatistics(s_manager, null, null);
        // Five user requests on odt, which counts as TEXT_DOCUMENT: three NONE, one PASSWORD and
        // one GENERAL; only GENERAL counts as failed, so the ratio is (5 - 1) / 5 = 0.8.
        for (final JobError curError : new JobError[] { JobError.NONE, JobError.NONE, JobError.NONE, JobError.PASSWORD, JobError.GENERAL }) {
            statistics.incrememtUserRequestCount(implJobProperties("odt", true), implResult(curError));
        }
        // These three calls change none of the counts: the first is no user request, the second
        // has no ErrorCode in its result, and the third has an input type that maps to no document
        // type.
        statistics.incrememtUserRequestCount(implJobProperties("odt", false), implResult(JobError.GENERAL));
        statistics.incrememtUserRequestCount(implJobProperties("odt", true), new HashMap<>());
        statistics.incrememtUserRequestCount(implJobProperties("unknown", true), implResult(JobError.GENERAL));

        assertEquals(5, statistics.getUserRequestCount(DocumentType.TEXT_DOCUMENT));
        assertEquals(1, statistics.getUserRequestCountFailed(null));
        assertEquals(0.8, statistics.getUserRequestSuccessRatio(DocumentType.TEXT_DOCUMENT), 1e-9);
        assertEquals(0.8, statistics.getUserRequestSuccessRatio(null), 1e-9);
        // A document type without any requests reports a ratio of 1.0.
        assertEquals(1.0, statistics.getUserRequestSuccessRatio(DocumentType.SPREADSHEET_DOCUMENT));
    }

    @Test
    void readsOlderFileVersions() throws Exception {
        // Left without the opening brace, so each version number can be put in front of it.
        final String content = "\"instanceStatusCount\":{\"TEXT_DOCUMENT\":{\"NONE\":9}},\"longTermRuntimeMillis\":5000," +
            "\"longTermStatusCount\":{\"TEXT_DOCUMENT\":{\"NONE\":4,\"GENERAL\":1}},\"longTermQueueTimeoutCount\":3}";

        // Version 1 long-term counts are not taken over, and the stored runtime of 5000 ms is not
        // added either.
        final LTStatistics version1 = implReadFile("{\"version\":1," + content);
        assertEquals(0, version1.getUserRequestCountLongTerm(null));
        assertTrue(version1.getRuntimeMillisLongTerm() < 5000);

        // Version 2 takes the long-term counts, 4 NONE and 1 GENERAL, giving 5 requests, 1 failure
        // and 0.8; the instance counts of 9 are not carried into the current counts, and the queue
        // timeout count is read only from version 3 on.
        final LTStatistics version2 = implReadFile("{\"version\":2," + content);
        assertEquals(5, version2.getUserRequestCountLongTerm(DocumentType.TEXT_DOCUMENT));
        assertEquals(1, version2.getUserRequestCountLongTermFailed(null));
        assertEquals(0.8, version2.getUserRequestSuccessRatioLongTerm(null), 1e-9);
        assertEquals(0, version2.getUserRequestCount(DocumentType.TEXT_DOCUMENT));
        assertEquals(0, version2.getUserRequestCountLongTerm(DocumentType.SPREADSHEET_DOCUMENT));
        assertTrue(version2.getRuntimeMillisLongTerm() >= 5000);
        assertEquals(0, version2.getQueueTimeoutCountLongTerm());

        assertEquals(3, implReadFile("{\"version\":3," + content).getQueueTimeoutCountLongTerm());
    }

    @Test
    void gaugesFollowTheMBean() throws Exception {
        // The gauges read this fresh instance through the MBean, so earlier tests leave no counts
        // in them.
        final LTStatistics statistics = new LTStatistics(s_manager, null, null);
        final DocumentConverterInformation mBean = new DocumentConverterInformation(statistics, IDocumentConverterLongTermInformation.class);
        final SimpleMeterRegistry registry = new SimpleMeterRegistry();
        new DocumentConverterMetrics(mBean).registerMetrics();
        Metrics.addRegistry(registry);

        try {
            final JobEntry cacheHit = new JobEntry(null, "hit", "hit", JobPriority.HIGH, null);
            final JobEntry failed = new JobEntry(null, "failed", "failed", JobPriority.HIGH, null);
            // The jobs run at least 100 ms from creation before they finish, which bounds the HIGH
            // median from below.
            Thread.sleep(100);
            cacheHit.setCacheHit(true);
            cacheHit.setJobStatus(JobStatus.FINISHED);
            failed.setJobError(JobError.GENERAL);
            failed.setJobStatus(JobStatus.ERROR);
            statistics.statusChanged("hit", cacheHit);
            statistics.statusChanged("failed", failed);

            // the medians are published by the reset of the first query
            assertTrue(registry.get("documentconverter.MedianJobTimeMillis_High").gauge().value() >= 100);
            assertEquals(2, registry.get("documentconverter.JobsProcessed").gauge().value());
            // One cache hit out of two processed jobs gives 0.5.
            assertEquals(0.5, registry.get("documentconverter.CacheHitRatio").gauge().value());

            // a gauge for each attribute of the MBean
            assertEquals(mBean.getMBeanInfo().getAttributes().length, registry.getMeters().stream().filter(meter -> meter.getId().getName().startsWith("documentconverter.")).count());
        } finally {
            // Removes the registry from the global Metrics so later tests do not report into it.
            Metrics.removeRegistry(registry);
        }
    }

    private static LTStatistics implReadFile(String json) throws Exception {
        // Writes below the manager's scratch dir (runDir/scratch), where the LTStatistics
        // constructor reads the long-term file.
        final Path ltsDir = Files.createDirectories(s_runDir.resolve("scratch/oxdc.lts"));
        Files.write(ltsDir.resolve("oxdclts.data"), json.getBytes(StandardCharsets.UTF_8));
        return new LTStatistics(s_manager, null, null);
    }

    private static HashMap<String, Object> implJobProperties(String inputType, boolean userRequest) {
        final HashMap<String, Object> jobProperties = new HashMap<>();
        jobProperties.put("InputType", inputType);
        jobProperties.put("UserRequest", userRequest);
        return jobProperties;
    }

    private static HashMap<String, Object> implResult(JobError jobError) {
        final HashMap<String, Object> resultProperties = new HashMap<>();
        // The result carries only the numeric error code, under the key ErrorCode.
        resultProperties.put("ErrorCode", jobError.errorCode());
        return resultProperties;
    }
}
