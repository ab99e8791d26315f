package com.calralia.documentconverter.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.config.ConfigurationService;
import com.calralia.documentconverter.impl.ServerConfig;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start and stop in the host, the status JSON and the HTML page.
 */
class ServerStartTest {

    @Test
    void startsEnginesAndEndsThemAtStop(@TempDir Path runDir) throws Exception {
        final TestServer server = TestServer.start(runDir, "jobProcessorCount=2");
        final JSONObject status = server.status();
        final JSONObject engines = status.getJSONObject("server").getJSONObject("engineStatus");

        assertEquals("running", status.getJSONObject("server").getString("status"));
        assertEquals(2, engines.getJSONObject("ReaderEngine").getInt("runningCount"));
        assertEquals(0L, ((Number) server.mBeanAttribute("JobsProcessed")).longValue());
        assertTrue(status.getJSONObject("metrics").has("CacheHitRatio"));
        assertEquals(2, implEngineProcessCount(runDir));

        server.close();

        assertEquals(0, implEngineProcessCount(runDir));
        assertTrue(Files.isRegularFile(runDir.resolve("scratchDir/oxdc.lts/oxdclts.data")));
        assertTrue(server.log().contains("DC unregistering HttpServlet"));
    }

    @Test
    void reportsAMissingInstallDirInsteadOfFailing(@TempDir Path runDir) throws Exception {
        try (TestServer server = TestServer.start(runDir, "installDir=" + runDir.resolve("missing"))) {
            final JSONObject status = server.status().getJSONObject("server");

            assertEquals("running", status.getString("status"));
            assertEquals(0, status.getJSONObject("engineStatus").getJSONObject("ReaderEngine").getInt("runningCount"));
            assertTrue(status.getJSONArray("errorMessages").toString().contains("install dir"));
        }
    }

    @Test
    void emptySettingsKeepTheirDefaults() throws Exception {
        final Properties properties = new Properties();
        for (final String curKey : new String[] { "scratchDir", "errorDir", "urlLinkProxy" }) {
            properties.load(new StringReader(TestServer.SETTINGS_PREFIX + curKey + "="));
        }
        final ServerConfig config = new ServerConfig(new ConfigurationService(properties));

        assertEquals(new ServerConfig(new ConfigurationService(new Properties())).ENGINE_SCRATCHDIR, config.ENGINE_SCRATCHDIR);
        assertNull(config.ENGINE_ERRORDIR);
        assertNull(config.ENGINE_URL_LINK_PROXY);
    }

    @Test
    void showsThePageWithMetricsOnRequest(@TempDir Path runDir) throws Exception {
        try (TestServer server = TestServer.start(runDir, "jobProcessorCount=1")) {
            final String page = new String(server.get("").body(), StandardCharsets.UTF_8);
            final String metricsPage = new String(server.get("?metrics=true").body(), StandardCharsets.UTF_8);

            assertTrue(page.contains("WebService is running..."));
            assertFalse(page.contains("Metrics"));
            assertTrue(metricsPage.contains("<p>JobsProcessed: 0</p>"));
        }
    }

    /**
     * The office processes whose profile lies in the run folder.
     */
    private static long implEngineProcessCount(Path runDir) throws Exception {
        try (Stream<Path> procs = Files.list(Path.of("/proc"))) {
            return procs.filter(proc -> proc.getFileName().toString().matches("\\d+")).filter(proc -> {
                try {
                    final String cmdLine = new String(Files.readAllBytes(proc.resolve("cmdline")), StandardCharsets.UTF_8);
                    return cmdLine.contains("soffice.bin") && cmdLine.contains(runDir.toString());
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }
}
