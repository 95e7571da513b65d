// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.plugin;

import java.io.File;

public class PlugInUtil {
    /** The content folder is named by the system property bb.content.dir. */
    public static File getConfigDirectory(final String vendor, final String handle) throws PlugInException {
        final File dir = new File(System.getProperty("bb.content.dir", "target/bbcontent"),
                "plugins/" + vendor + "-" + handle + "/config");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new PlugInException("Cannot create " + dir);
        }
        return dir;
    }

    public static String getUri(final String vendor, final String handle, final String path) {
        return "/webapps/" + vendor + "-" + handle + "-BBLEARN/" + path;
    }
}
