// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.servlet.renderinghook;

public interface RenderingHook {
    String getContent();

    String getKey();
}
