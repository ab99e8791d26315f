package com.calralia.documentconverter.launcher;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.json.JSONObject;

/**
 * A server started as the README starts it, in its own process on a free loopback port, with the
 * shipped settings file whose folders point into a folder of the test.
 */
final class TestServer implements AutoCloseable {

    static final Path DOCS = Paths.get("src/test/resources/docs").toAbsolutePath();
    static final String SETTINGS_PREFIX = "com.calralia.documentconverter.";

    private TestServer(Path runDir, int port, Process process) {
        m_runDir = runDir;
        m_port = port;
        m_process = process;
    }

    /**
     * Starts a server whose settings are the shipped ones with the given "key=value" changes (keys
     * without the common prefix) and waits until its engines are running.
     */
    static TestServer start(Path runDir, String... settings) throws Exception {
        final Properties properties = new Properties();
        try (Reader reader = new FileReader("../../001_documentconverter/conf/documentconverter.properties")) {
            properties.load(reader);
        }
        properties.setProperty(SETTINGS_PREFIX + "installDir", new File("../readerengine").getCanonicalPath());
        for (final String curDir : new String[] { "cacheDir", "scratchDir", "errorDir" }) {
            properties.setProperty(SETTINGS_PREFIX + curDir, runDir.resolve(curDir).toString());
        }
        for (final String curSetting : settings) {
            final int pos = curSetting.indexOf('=');
            properties.setProperty(SETTINGS_PREFIX + curSetting.substring(0, pos), curSetting.substring(pos + 1));
        }
        final File settingsFile = runDir.resolve("settings.properties").toFile();
        try (Writer writer = new FileWriter(settingsFile)) {
            properties.store(writer, null);
        }

        final int port;
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            port = serverSocket.getLocalPort();
        }
        final String classPath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + File.separator + "*";
        final Process process = new ProcessBuilder("java", "-Djava.library.path=/usr/lib/libreoffice/program", "-cp", classPath,
            Launcher.class.getName(), settingsFile.getAbsolutePath(), Integer.toString(port))
            .directory(runDir.toFile()).redirectErrorStream(true).redirectOutput(runDir.resolve("server.log").toFile()).start();
        final TestServer server = new TestServer(runDir, port, process);

        for (final long endMillis = System.currentTimeMillis() + 120000; System.currentTimeMillis() < endMillis; Thread.sleep(250)) {
            try {
                final JSONObject engine = server.status().getJSONObject("server").getJSONObject("engineStatus").getJSONObject("ReaderEngine");
                if (!new File(properties.getProperty(SETTINGS_PREFIX + "installDir")).isDirectory() || (engine.getInt("runningCount") == engine.getInt("totalCount"))) {
                    return server;
                }
            } catch (IOException | RuntimeException e) {
                if (!process.isAlive()) {
                    break;
                }
            }
        }
        server.close();
        throw new IllegalStateException("server did not start: " + server.log());
    }

    String url(String pathAndQuery) {
        return "http://127.0.0.1:" + m_port + "/documentconverterws" + pathAndQuery;
    }

    HttpResponse<byte[]> get(String pathAndQuery) throws IOException, InterruptedException {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(url(pathAndQuery))).timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Posts the document of the test data as multipart part "sourcefile".
     */
    HttpResponse<byte[]> post(String query, String docName) throws IOException, InterruptedException {
        final String boundary = "TestServerBoundary";
        final List<byte[]> parts = new ArrayList<>();
        parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"sourcefile\"; filename=\"" + docName + "\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        parts.add(Files.readAllBytes(DOCS.resolve(docName)));
        parts.add(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return CLIENT.send(HttpRequest.newBuilder(URI.create(url(query))).timeout(TIMEOUT)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArrays(parts)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    JSONObject status() throws IOException, InterruptedException {
        return new JSONObject(new String(get("/status?metrics=true").body(), StandardCharsets.UTF_8));
    }

    JSONObject metrics() throws IOException, InterruptedException {
        return status().getJSONObject("metrics");
    }

    /**
     * Reads an attribute of the server's information MBean through a JMX connection to its process.
     */
    Object mBeanAttribute(String attributeName) throws Exception {
        final VirtualMachine virtualMachine = VirtualMachine.attach(Long.toString(m_process.pid()));
        try {
            final MBeanServerConnection connection = JMXConnectorFactory.connect(new JMXServiceURL(virtualMachine.startLocalManagementAgent())).getMBeanServerConnection();
            return connection.getAttribute(new ObjectName("com.calralia.documentconverter:name=DocumentConverterInformation"), attributeName);
        } finally {
            virtualMachine.detach();
        }
    }

    Path runDir() {
        return m_runDir;
    }

    Process process() {
        return m_process;
    }

    String log() throws IOException {
        return new String(Files.readAllBytes(m_runDir.resolve("server.log")), StandardCharsets.UTF_8);
    }

    /**
     * Stops the server with SIGTERM, as a service manager would.
     */
    @Override
    public void close() throws Exception {
        m_process.destroy();
        if (!m_process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            m_process.destroyForcibly().waitFor();
        }
    }

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final Duration TIMEOUT = Duration.ofSeconds(120);

    private final Path m_runDir;
    private final int m_port;
    private final Process m_process;
}
