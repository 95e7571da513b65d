// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.persist.role;

import blackboard.data.role.PortalRole;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;

public class PortalRoleDbLoader {
    public static class Default {
        public static PortalRoleDbLoader getInstance() {
            return new PortalRoleDbLoader();
        }
    }

    public PortalRole loadPrimaryRoleByUserId(final Id userId) throws PersistenceException {
        final List<PortalRole> roles = load("dbo.users u ON u.portal_role = r.role_id WHERE u.pk1 = ?", userId);
        if (roles.isEmpty()) {
            throw new KeyNotFoundException("No primary portal role for " + userId.getExternalString());
        }
        return roles.get(0);
    }

    public List<PortalRole> loadSecondaryRolesByUserId(final Id userId) throws PersistenceException {
        return load("dbo.user_roles u ON u.role_id = r.role_id WHERE u.user_pk1 = ?", userId);
    }

    private List<PortalRole> load(final String join, final Id userId) throws PersistenceException {
        final List<PortalRole> result = new ArrayList<>();
        for (final Object[] row : BbDatabase.query(
                "SELECT r.role_id, r.role_name FROM dbo.portal_roles r JOIN " + join + " ORDER BY r.role_id", userId.pk)) {
            result.add(new PortalRole((String) row[0], (String) row[1]));
        }
        return result;
    }
}
