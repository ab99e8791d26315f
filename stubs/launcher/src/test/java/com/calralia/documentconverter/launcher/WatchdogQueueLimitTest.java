package com.calralia.documentconverter.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The job watchdog and the queue limits on one engine: a dummy job (it sleeps far past the
 * execution timeout) times out, runs once more and gets a new engine; a killed engine gives a
 * second run; a request beyond the queue count limit and a job left too long in the queue answer
 * 503 (dummy jobs there too, as their hashes never hit the result cache).
 */
class WatchdogQueueLimitTest {

    private static final String DUMMY = "?action=convert&jobtype=dummyreaderengine";
    private static final String PDF = "?action=convert&jobtype=pdf";

    @TempDir
    static Path s_runDir;
    private static TestServer s_server;

    @BeforeAll
    static void startServer() throws Exception {
        s_server = TestServer.start(s_runDir, "jobProcessorCount=1", "jobExecutionTimeoutMilliseconds=4000", "jobRestartAfterTimeout=true",
            "jobQueueCountLimitHigh=1", "jobQueueCountLimitLow=0", "jobQueueTimeoutSeconds=1");
    }

    @AfterAll
    static void stopServer() throws Exception {
        s_server.close();
    }

    @BeforeEach
    void awaitIdleEngine() throws Exception {
        awaitRunningEngine();
    }

    @Test
    void timedOutJobRunsOnceMoreAndGetsANewEngine() throws Exception {
        final long enginePid = enginePid();
        final JSONObject before = s_server.metrics();
        final long startMillis = System.currentTimeMillis();

        assertEquals(500, s_server.post(DUMMY, "three.odt").statusCode());
        assertTrue(System.currentTimeMillis() - startMillis >= 8000, "two runs of 4 s each");
        final Function<String, Long> grown = metricGrowth(before, s_server.metrics());
        assertEquals(1, grown.apply("JobErrorsTimeout"));
        assertEquals(2, grown.apply("ConversionErrorsTimeout"));
        assertEquals(1, grown.apply("ConversionCountWithMultipleRuns"));

        awaitRunningEngine();
        assertNotEquals(enginePid, enginePid(), "the timed-out job's engine is launched again");
        final HttpResponse<byte[]> pdf = s_server.post(PDF, "three.odt");
        assertEquals(200, pdf.statusCode());
        assertTrue(new String(pdf.body(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    void killedEngineGivesASecondRun() throws Exception {
        final long enginePid = enginePid();
        final JSONObject before = s_server.metrics();
        final CompletableFuture<HttpResponse<byte[]>> dummy = postAsync(DUMMY);

        Thread.sleep(1000);
        assertTrue(ProcessHandle.of(enginePid).get().destroyForcibly());
        assertEquals(500, dummy.get().statusCode());
        final Function<String, Long> grown = metricGrowth(before, s_server.metrics());
        assertEquals(1, grown.apply("ConversionErrorsDisposed"));
        assertEquals(1, grown.apply("ConversionCountWithMultipleRuns"));
        assertEquals(1, grown.apply("ConversionErrorsTimeout"), "the second run ends as any other");
    }

    @Test
    void requestBeyondTheQueueCountLimitAnswers503() throws Exception {
        final CompletableFuture<HttpResponse<byte[]>> running = postAsync(DUMMY);
        Thread.sleep(500);
        final CompletableFuture<HttpResponse<byte[]>> queued = postAsync(DUMMY);
        Thread.sleep(300);

        final HttpResponse<byte[]> rejected = s_server.post(DUMMY, "three.odt");
        assertEquals(503, rejected.statusCode());
        assertTrue(new String(rejected.body(), StandardCharsets.ISO_8859_1).contains("JobCountInQueue too high"));
        queued.get();
        running.get();
    }

    @Test
    void jobLeftInTheQueueAnswers503() throws Exception {
        final JSONObject before = s_server.metrics();
        final CompletableFuture<HttpResponse<byte[]>> running = postAsync(DUMMY);
        Thread.sleep(500);

        final HttpResponse<byte[]> removed = s_server.post(DUMMY, "three.odt");
        assertEquals(503, removed.statusCode());
        assertTrue(new String(removed.body(), StandardCharsets.ISO_8859_1).contains("JobQueueTimeout reached"));
        assertEquals(1, metricGrowth(before, s_server.metrics()).apply("QueueTimeoutCountInstance"));
        running.get();
    }

    private static CompletableFuture<HttpResponse<byte[]>> postAsync(String query) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return s_server.post(query, "three.odt");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Function<String, Long> metricGrowth(JSONObject before, JSONObject after) {
        return name -> after.getLong(name) - before.getLong(name);
    }

    private static void awaitRunningEngine() throws Exception {
        for (final long endMillis = System.currentTimeMillis() + 60000; System.currentTimeMillis() < endMillis; Thread.sleep(200)) {
            final JSONObject engine = s_server.status().getJSONObject("server").getJSONObject("engineStatus").getJSONObject("ReaderEngine");
            if (engine.getInt("runningCount") == engine.getInt("totalCount")) {
                return;
            }
        }
        throw new IllegalStateException("the engine did not run again");
    }

    /**
     * The process id of the one office engine (soffice.bin) under the server.
     */
    private static long enginePid() {
        return s_server.process().descendants().filter(process -> process.info().command().orElse("").endsWith("soffice.bin"))
            .mapToLong(ProcessHandle::pid).findFirst().getAsLong();
    }
}
