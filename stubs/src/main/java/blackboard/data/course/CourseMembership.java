// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.data.course;

import blackboard.persist.Id;

public class CourseMembership {
    private final Id courseId;
    private final Role role;

    public CourseMembership(final Id courseId, final String roleIdentifier) {
        this.courseId = courseId;
        this.role = new Role(roleIdentifier);
    }

    public Id getCourseId() {
        return courseId;
    }

    public Role getRole() {
        return role;
    }

    public static class Role {
        private final String identifier;

        Role(final String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}
