// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.persist.course;

import blackboard.data.course.CourseMembership;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;

public class CourseMembershipDbLoader {
    public static class Default {
        public static CourseMembershipDbLoader getInstance() {
            return new CourseMembershipDbLoader();
        }
    }

    public List<CourseMembership> loadByUserId(final Id userId) throws PersistenceException {
        final List<CourseMembership> result = new ArrayList<>();
        for (final Object[] row : BbDatabase.query(
                "SELECT course_pk1, role FROM dbo.course_users WHERE user_pk1 = ? ORDER BY course_pk1", userId.pk)) {
            result.add(new CourseMembership(new Id((Integer) row[0]), (String) row[1]));
        }
        return result;
    }
}
