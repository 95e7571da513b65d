// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.context;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/** Makes the Context of a request: the user of the stand-in sign-in cookie, the course of the course_id parameter. */
public class ContextManagerFactory {
    public static final String SIGN_IN_COOKIE = "bbuser";
    private static final ContextManagerFactory INSTANCE = new ContextManagerFactory();
    private final ThreadLocal<Context> context = new ThreadLocal<>();

    public static ContextManagerFactory getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context.get();
    }

    public void setContext(final HttpServletRequest request) {
        try {
            User user = null;
            for (final Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
                if (cookie.getName().equals(SIGN_IN_COOKIE)) {
                    final List<Object[]> rows = BbDatabase.query("SELECT pk1, user_id, email, firstname, lastname,"
                            + " department, city, country, locale FROM dbo.users WHERE user_id = ?", cookie.getValue());
                    user = rows.isEmpty() ? null : new User(rows.get(0));
                }
            }
            final String courseParam = request.getParameter("course_id");
            final Id courseId = courseParam == null ? null : new Id(Integer.parseInt(courseParam.split("_")[1]));
            CourseMembership membership = null;
            if (user != null && courseId != null) {
                final List<Object[]> rows = BbDatabase.query(
                        "SELECT role FROM dbo.course_users WHERE course_pk1 = ? AND user_pk1 = ?", courseId.pk, user.getId().pk);
                membership = rows.isEmpty() ? null : new CourseMembership(courseId, (String) rows.get(0)[0]);
            }
            context.set(new Context(request, user, courseId, membership));
        } catch (final PersistenceException e) {
            throw new IllegalStateException(e);
        }
    }
}
