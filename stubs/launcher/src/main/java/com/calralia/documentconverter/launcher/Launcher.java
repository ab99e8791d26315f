// Stand-in for the OSGi host of the server: embeds Apache Felix with the Felix HTTP Jetty bundle,
// registers the platform stand-in services and starts the server's activator on the system bundle context.
package com.calralia.documentconverter.launcher;

import com.calralia.config.ConfigurationService;
import com.calralia.documentconverter.server.osgi.DocumentConverterServerActivator;
import com.calralia.management.ManagementService;
import com.calralia.net.ssl.SSLSocketFactoryProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {

    /**
     * @param args the settings .properties file and the HTTP port
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: Launcher <settings.properties> <port>");
            System.exit(2);
        }

        final File settingsFile = new File(args[0]);
        final int port = Integer.parseInt(args[1]);
        final ConfigurationService configService = new ConfigurationService(settingsFile);

        final Framework framework = new org.apache.felix.framework.FrameworkFactory().newFramework(implGetFrameworkConfig(port));
        framework.start();

        final BundleContext context = framework.getBundleContext();
        final Bundle httpBundle = context.installBundle(implFindHttpJettyBundle().toURI().toString());
        httpBundle.start();

        context.registerService(ConfigurationService.class, configService, null);
        context.registerService(SSLSocketFactoryProvider.class, new SSLSocketFactoryProvider(), null);
        context.registerService(ManagementService.class, new ManagementService(), null);

        final BundleActivator activator = new DocumentConverterServerActivator();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                activator.stop(context);
            } catch (Exception e) {
                LOG.error("Error while stopping the activator", e);
            }
            try {
                framework.stop();
                framework.waitForStop(STOP_TIMEOUT_MILLIS);
            } catch (Exception e) {
                LOG.error("Error while stopping the framework", e);
            }
        }, "Launcher shutdown"));

        activator.start(context);
        LOG.info("Launcher started on 127.0.0.1:" + port + " with settings " + settingsFile.getAbsolutePath());

        framework.waitForStop(0);
    }

    // - private ---------------------------------------------------------------

    private static Map<String, String> implGetFrameworkConfig(int port) {
        final Map<String, String> config = new HashMap<>();

        config.put("org.osgi.framework.system.packages.extra",
            "org.osgi.service.http;version=1.2.1,javax.servlet;javax.servlet.http;javax.servlet.annotation;javax.servlet.descriptor;version=3.1.0");
        config.put("org.osgi.framework.system.capabilities.extra",
            "osgi.contract;osgi.contract=JavaServlet;version:List<Version>=\"2.6,3.0,3.1,4.0\"");
        // one storage folder per port, so that servers of the same run do not share it
        config.put("org.osgi.framework.storage", new File(RUN_DIR, "felix-cache-" + port).getAbsolutePath());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("org.osgi.service.http.port", Integer.toString(port));
        config.put("org.apache.felix.http.host", "127.0.0.1");
        return config;
    }

    /**
     * The Felix HTTP Jetty bundle lies in target/bundles, next to target/classes holding this class.
     */
    private static File implFindHttpJettyBundle() throws Exception {
        final File classesDir = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final File[] bundles = new File(classesDir.getParentFile(), "bundles").listFiles((dir, name) -> name.startsWith("org.apache.felix.http.jetty-") && name.endsWith(".jar"));

        if ((null == bundles) || (0 == bundles.length)) {
            throw new IllegalStateException("org.apache.felix.http.jetty bundle not found next to " + classesDir);
        }
        return bundles[0];
    }

    private static final Logger LOG = LoggerFactory.getLogger(Launcher.class);

    private static final File RUN_DIR = new File("run");

    private static final long STOP_TIMEOUT_MILLIS = 30000;
}
