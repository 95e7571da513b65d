/*
 * Reads plugin settings from a config.properties file in the plugin's configuration directory and
 * offers read-only access to them. loadLocalSettings creates the directory and an empty file when
 * they are missing. Any IOException leaves the properties empty instead of failing the call.
 */
package com.allezo.b2;

import blackboard.platform.plugin.PlugInException;
import blackboard.platform.plugin.PlugInUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class LocalSettings {
    private final Properties properties;

    private LocalSettings(final Properties properties) {
        this.properties = properties;
    }

    public static LocalSettings loadLocalSettings() {
        final Properties properties = new Properties();

        File dir = null;
        try {
            dir = PlugInUtil.getConfigDirectory("ee", "Eesypluginv2");
        } catch (final PlugInException e1) {
            // ignore
        }
        if (!dir.exists()) {
            dir.mkdir();
        }

        final File configFile = new File(dir, "config.properties");

        try {
            if (!configFile.exists()) {
                configFile.createNewFile();
            }
            try (final FileInputStream in = new FileInputStream(configFile)) {
                properties.load(in);
            }
        } catch (final IOException e) {
            // ignore
        }
        return new LocalSettings(properties);
    }

    /**
     * Returns defaultValue when the name is absent, which includes every name when loading failed.
     */
    public String getProperty(final String name, final String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    /**
     * Stored settings count as present only when a quicklink entry exists, whatever its value.
     */
    public boolean hasStoredSettings() {
        return properties.containsKey("quicklink");
    }
}
