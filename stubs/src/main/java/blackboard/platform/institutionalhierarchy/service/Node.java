// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.Id;

public class Node {
    private final Id parentId;
    private final String name;

    Node(final Integer parentPk, final String name) {
        this.parentId = parentPk == null ? null : new Id(parentPk);
        this.name = name;
    }

    public Id getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }
}
