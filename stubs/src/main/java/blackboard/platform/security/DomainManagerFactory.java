// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.security;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;

public class DomainManagerFactory {
    public static DomainManagerFactory getInstance() {
        return new DomainManagerFactory();
    }

    public List<SystemRole> getDefaultDomainRolesForUser(final String userName) throws PersistenceException {
        final List<SystemRole> result = new ArrayList<>();
        for (final Object[] row : BbDatabase.query("SELECT s.system_role FROM dbo.system_roles s"
                + " JOIN dbo.users u ON u.pk1 = s.user_pk1 WHERE u.user_id = ? ORDER BY s.system_role", userName)) {
            result.add(new SystemRole((String) row[0]));
        }
        return result;
    }
}
