// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.plugin;

public class PlugIn {
    private final String version;

    PlugIn(final String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
