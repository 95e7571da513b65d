// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Blackboard's properties, read from bb-config.properties of the stand-in. */
public class ConfigurationServiceFactory {
    private static ConfigurationServiceFactory instance;
    private final Properties properties = new Properties();

    public static synchronized ConfigurationServiceFactory getInstance() {
        if (instance == null) {
            instance = new ConfigurationServiceFactory();
            try (InputStream in = ConfigurationServiceFactory.class.getResourceAsStream("/bb-config.properties")) {
                instance.properties.load(in);
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public String getBbProperty(final String name) {
        return properties.getProperty(name);
    }
}
