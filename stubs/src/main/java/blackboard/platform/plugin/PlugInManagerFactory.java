// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The installed plug-ins, registered by the host with the version of their bb-manifest.xml. */
public class PlugInManagerFactory {
    private static final PlugInManagerFactory INSTANCE = new PlugInManagerFactory();
    private final Map<String, PlugIn> plugIns = new ConcurrentHashMap<>();

    public static PlugInManagerFactory getInstance() {
        return INSTANCE;
    }

    public void register(final String vendor, final String handle, final String version) {
        plugIns.put(vendor + "-" + handle, new PlugIn(version));
    }

    public PlugIn getPlugIn(final String vendor, final String handle) {
        return plugIns.get(vendor + "-" + handle);
    }
}
