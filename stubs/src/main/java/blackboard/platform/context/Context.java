// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.context;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;

import javax.servlet.http.HttpServletRequest;

public class Context {
    private final HttpServletRequest request;
    private final User user;
    private final Id courseId;
    private final CourseMembership courseMembership;

    Context(final HttpServletRequest request, final User user, final Id courseId,
            final CourseMembership courseMembership) {
        this.request = request;
        this.user = user;
        this.courseId = courseId;
        this.courseMembership = courseMembership;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public User getUser() {
        return user;
    }

    public Id getCourseId() {
        return courseId;
    }

    public CourseMembership getCourseMembership() {
        return courseMembership;
    }

    public String getLocale() {
        return user == null ? request.getLocale().toString() : user.getLocale();
    }
}
