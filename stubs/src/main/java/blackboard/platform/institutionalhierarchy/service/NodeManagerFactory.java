// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.institutionalhierarchy.service;

public class NodeManagerFactory {
    public static NodeAssociationManager getAssociationManager() {
        return new NodeAssociationManager();
    }

    /** The stand-in's one manager serves the hierarchy too. */
    public static NodeAssociationManager getHierarchyManager() {
        return new NodeAssociationManager();
    }
}
