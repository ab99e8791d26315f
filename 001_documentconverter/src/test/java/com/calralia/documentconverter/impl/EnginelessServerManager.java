package com.calralia.documentconverter.impl;

import com.calralia.config.ConfigurationService;

import java.nio.file.Path;
import java.util.Properties;

/**
 * A server manager for the rules tests: its install dir is missing, it starts no engines, and its
 * folders lie in the test's folder.
 */
final class EnginelessServerManager {

    /**
     * The settings are "key=value" pairs with keys without the common prefix.
     */
    static ServerManager start(Path runDir, String... settings) {
        final Properties properties = new Properties();
        // Points the install dir at a folder that does not exist.
        properties.setProperty(PREFIX + "installDir", runDir.resolve("missing").toString());
        properties.setProperty(PREFIX + "cacheDir", runDir.resolve("cache").toString());
        properties.setProperty(PREFIX + "scratchDir", runDir.resolve("scratch").toString());
        for (final String curSetting : settings) {
            // Splits at the first '=', so a value may itself contain '='. A setting without '='
            // makes substring(0, -1) throw.
            properties.setProperty(PREFIX + curSetting.substring(0, curSetting.indexOf('=')), curSetting.substring(curSetting.indexOf('=') + 1));
        }
        final ServerConfig config = new ServerConfig(new ConfigurationService(properties));
        // Set after the config is built. Zero job processors means the manager starts no engines.
        config.ENGINE_JOB_PROCESSOR_COUNT = 0;
        return ServerManager.newInstance(config, null);
    }

    private static final String PREFIX = "com.calralia.documentconverter.";
}
