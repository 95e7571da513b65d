// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.institutionalhierarchy.service;

import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;

/** Hierarchy nodes (dbo.nodes) and their links to users and courses (dbo.node_links). */
public class NodeAssociationManager {
    public List<Node> loadAssociatedNodes(final Id objectId, final ObjectType type) throws PersistenceException {
        return load("JOIN dbo.node_links l ON l.node_pk1 = n.pk1 WHERE l.object_type = ? AND l.object_pk1 = ?",
                type.name(), objectId.pk);
    }

    public Node loadNodeById(final Id id) throws PersistenceException {
        final List<Node> nodes = load("WHERE n.pk1 = ?", id.pk);
        if (nodes.isEmpty()) {
            throw new KeyNotFoundException("No node " + id.getExternalString());
        }
        return nodes.get(0);
    }

    private List<Node> load(final String where, final Object... params) throws PersistenceException {
        final List<Node> result = new ArrayList<>();
        for (final Object[] row : BbDatabase.query("SELECT n.parent_pk1, n.name FROM dbo.nodes n " + where, params)) {
            result.add(new Node((Integer) row[0], (String) row[1]));
        }
        return result;
    }
}
