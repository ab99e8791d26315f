// Stand-in for the maker's platform ConfigurationService: properties read from a .properties file.
package com.calralia.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationService {

    public ConfigurationService(final Properties properties) {
        m_properties = properties;
    }

    public ConfigurationService(final File propertiesFile) throws IOException {
        this(new Properties());

        try (final InputStream inputStream = new FileInputStream(propertiesFile)) {
            m_properties.load(inputStream);
        }
    }

    /**
     * Returns the default object when the key is absent.
     */
    public String getProperty(final String name, final String defaultValue) {
        final String value = m_properties.getProperty(name);
        return (null != value) ? value.trim() : defaultValue;
    }

    public int getIntProperty(final String name, final int defaultValue) {
        final String value = m_properties.getProperty(name);

        if (null != value) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // fall back to default
            }
        }
        return defaultValue;
    }

    public boolean getBoolProperty(final String name, final boolean defaultValue) {
        final String value = m_properties.getProperty(name);
        return (null != value) ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    private final Properties m_properties;
}
