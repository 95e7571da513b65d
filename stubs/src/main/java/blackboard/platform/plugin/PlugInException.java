// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.plugin;

public class PlugInException extends Exception {
    public PlugInException(final String message) {
        super(message);
    }
}
