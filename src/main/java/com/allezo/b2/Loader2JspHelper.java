/*
 * Prepares the values a page needs for the current Blackboard user: a session key, a flag for
 * showing a support tab and a JSON description of the user. The constructor binds the request's
 * context and keeps the field defaults when no user is logged in. It then reads the key from the
 * session attributes that SetSessionKeyJspHelper writes, and builds the user JSON only when no
 * usable key is found. The JSON's roles value combines secondary portal roles, course roles and,
 * when settings enable them, institutional hierarchy paths, joined with "#COMMA#".
 */
package com.allezo.b2;

import blackboard.data.course.CourseMembership;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.SystemRole;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Loader2JspHelper {

    /**
     * These public fields are read by the page. Their initial values remain when no user is logged
     * in, and userInfoJson stays "{}" whenever a session key is found.
     */
    public String key = "";
    public String showSupportTab = "false";
    public String userInfoJson = "{}";

    public Loader2JspHelper(final HttpServletRequest request) throws InterruptedException,
            PersistenceException, IOException {

        final Context myCtx = getBlackboardContext(request);

        // With no logged-in user the constructor stops here, so key stays empty and userInfoJson
        // stays "{}".
        if (myCtx.getUser() == null) {
            return;
        }

        this.showSupportTab = showsupporttab(myCtx);

        // The user's external id string ties the session key to this user; getKeyFromSession
        // compares it with the stored kuserkey attribute.
        final String userkey = myCtx.getUser().getId().toExternalString();

        final String tmpKey = getKeyFromSession(request, userkey);

        // An empty key means the session holds no valid key for this user, so the full user
        // description is built instead.
        if (tmpKey.equalsIgnoreCase("")) {
            this.userInfoJson = sendUserInfo(myCtx);
        }

        this.key = tmpKey;
    }

    /**
     * Formats the current time as 17 digits, year through milliseconds with no separators, using
     * the server's default time zone.
     */
    public String stmp() {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        final Date today = new Date();
        return formatter.format(new Timestamp(today.getTime()));
    }

    /**
     * Maps course role identifiers, ignoring case, to readable names with a "CourseRole_" prefix.
     * Unknown identifiers are kept as given, so "s" becomes "CourseRole_Student" and "X" becomes
     * "CourseRole_X". A null roleId throws NullPointerException at the first comparison.
     */
    public static String courseRoleIdToString(final String roleId) {
        final String prefix = "CourseRole_";
        if (roleId.equalsIgnoreCase("B")) {
            return prefix + "CourseBuilder";
        }
        if (roleId.equalsIgnoreCase("G")) {
            return prefix + "Grader";
        }
        if (roleId.equalsIgnoreCase("P")) {
            return prefix + "Instructor";
        }
        if (roleId.equalsIgnoreCase("S")) {
            return prefix + "Student";
        }
        if (roleId.equalsIgnoreCase("T")) {
            return prefix + "TeachingAssistant";
        }
        if (roleId.equalsIgnoreCase("U")) {
            return prefix + "Guest";
        }
        return prefix + roleId;

    }

    // /////////////////// Helpers
    private String getPrimaryRole(final Context myCtx) throws PersistenceException {
        return PortalRoleDbLoader.Default.getInstance()
                .loadPrimaryRoleByUserId(myCtx.getUser().getId()).getRoleID();
    }

    /**
     * Builds one "#COMMA#"-joined string with secondary portal role ids first, then course roles
     * and hierarchy paths in the order found. For example, secondary roles A and B plus Student
     * membership in two courses give "A#COMMA#B#COMMA#CourseRole_Student".
     */
    private String getRoles(final Context myCtx) throws PersistenceException {
        final StringBuilder sb = new StringBuilder();

        final List<PortalRole> prs = PortalRoleDbLoader.Default.getInstance()
                .loadSecondaryRolesByUserId(myCtx.getUser().getId());
        for (final PortalRole pr : prs) {
            // The separator goes only between entries, never before the first one or after the
            // last one.
            if (sb.length() > 0) {
                sb.append("#COMMA#");
            }
            sb.append(pr.getRoleID());
        }

        // crs collects course roles and hierarchy paths; the contains checks keep each value once.
        // Secondary portal roles are not checked against it.
        final List<String> crs = new ArrayList<String>();

        for (final CourseMembership member : CourseMembershipDbLoader.Default.getInstance()
                .loadByUserId(myCtx.getUser().getId())) {
            if (!crs.contains(courseRoleIdToString(member.getRole().getIdentifier()))) {
                crs.add(courseRoleIdToString(member.getRole().getIdentifier()));
            }
        }

        // The settings flags are strings; parseBoolean gives true only for "true" in any case and
        // false for anything else, including null.
        if (Boolean.parseBoolean(EesySettings.getInstance().getUseInstitutionalHierarchyAsRoles())) {
            final Collection<String> institutionalHierarchyPathsAsRoles = getInstitutionalHierarchyPathsAsRoles(myCtx
                    .getUser().getId());
            for (final String role : institutionalHierarchyPathsAsRoles) {
                if (!crs.contains(role)) {
                    crs.add(role);
                }
            }
        }

        if (Boolean.parseBoolean(EesySettings.getInstance()
                .getUseInstitutionalCourseHierarchyAsRoles())) {
            final Collection<String> institutionalCourseHierarchyPathsAsRoles = getInstitutionalCourseHierarchyPathsAsRoles(myCtx
                    .getUser().getId());
            for (final String role : institutionalCourseHierarchyPathsAsRoles) {
                if (!crs.contains(role)) {
                    crs.add(role);
                }
            }
        }

        for (final String s : crs) {
            // sb may already hold portal roles, so the separator can be needed before the first
            // course entry too.
            if (sb.length() > 0) {
                sb.append("#COMMA#");
            }
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * For each course the user belongs to, collects the paths of every hierarchy node the course
     * is associated with and of all its ancestors. Duplicates can occur here and are dropped by
     * getRoles.
     */
    private Collection<String> getInstitutionalCourseHierarchyPathsAsRoles(final Id userId)
            throws PersistenceException {
        final List<String> result = new ArrayList<String>();

        // Get all courses for user and paths as roles
        final NodeAssociationManager associationManager = NodeManagerFactory
                .getAssociationManager();
        for (final CourseMembership member : CourseMembershipDbLoader.Default.getInstance()
                .loadByUserId(userId)) {
            final List<Node> userNodes = associationManager.loadAssociatedNodes(
                    member.getCourseId(), ObjectType.Course);
            for (final Node n : userNodes) {
                result.addAll(nodePaths(n));
            }
        }

        return result;
    }

    /**
     * Collects the paths of every hierarchy node associated directly with the user, plus all their
     * ancestors.
     */
    private Collection<String> getInstitutionalHierarchyPathsAsRoles(final Id userId)
            throws PersistenceException {
        final List<String> result = new ArrayList<String>();

        // Get all nodes for user and paths as roles
        final NodeAssociationManager associationManager = NodeManagerFactory
                .getAssociationManager();
        final List<Node> userNodes = associationManager.loadAssociatedNodes(userId, ObjectType.User);
        for (final Node n : userNodes) {
            result.addAll(nodePaths(n));
        }

        return result;
    }

    /**
     * Returns the path of the node and of each ancestor up to the root, deepest first. Node C
     * under B under root A yields "/A/B/C", "/A/B" and "/A"; the loop ends only at a node with no
     * parent.
     */
    private Collection<String> nodePaths(final Node n) throws PersistenceException {
        final List<String> result = new ArrayList<String>();

        Node node = n;
        while (true) {
            result.add(nodePath(node));
            if (node.getParentId() != null) {
                node = getNodeById(node.getParentId());
            } else {
                break;
            }
        }
        return result;
    }

    private String nodePath(final Node n) throws PersistenceException {
        // Recursion builds the ancestors' part first, so a root gives "/A" and each lower level
        // adds "/" and its own name.
        return (n.getParentId() != null ? nodePath(getNodeById(n.getParentId())) : "") + "/"
                + n.getName();
    }

    private Node getNodeById(final Id id) throws PersistenceException {
        return NodeManagerFactory.getHierarchyManager().loadNodeById(id);
    }

    /**
     * Joins the identifiers of the user's roles in the default domain with "#COMMA#", giving an
     * empty string when the list is empty.
     */
    private String getSystemRoles(final Context myCtx) throws PersistenceException {
        final StringBuilder sb = new StringBuilder();

        final List<SystemRole> roles = DomainManagerFactory.getInstance()
                .getDefaultDomainRolesForUser(myCtx.getUser().getUserName());
        for (int x = 0; x < roles.size(); x++) {
            final SystemRole r = roles.get(x);
            if (sb.length() > 0) {
                sb.append("#COMMA#");
            }
            sb.append(r.getIdentifier());
        }

        return sb.toString();

    }

    public String showsupporttab(final Context myCtx) throws PersistenceException {
        return EesySettings.getInstance().showSupportTab(myCtx);
    }

    /**
     * Returns the session key only if it was stored for this user, is at most 20 minutes old and
     * belongs to the current base URL; otherwise it returns "". The first call in a session only
     * records the owner and returns "", so a key must be written to the session afterwards.
     */
    private String getKeyFromSession(final HttpServletRequest request, final String userkey)
            throws InterruptedException {

        String sessionKey = (String) request.getSession().getAttribute("k");
        final String kurl = (String) request.getSession().getAttribute("kurl");
        final String kstamp = (String) request.getSession().getAttribute("kstamp");
        final String kuserkey = (String) request.getSession().getAttribute("kuserkey");

        // No owner is recorded yet, so this user claims the session; it cannot hold a key for them
        // yet.
        if (kuserkey == null) {
            request.getSession().setAttribute("kuserkey", userkey);
            return "";
        }

        // The session was claimed by another user id, so its key must not be reused.
        if (!kuserkey.equalsIgnoreCase(userkey)) {
            return "";
        }

        if (sessionKey == null) {
            return "";
        }

        // "-" is treated as a key still being stored. The method waits one second, re-reads the
        // attribute and returns it without the age and base URL checks.
        if (sessionKey.equalsIgnoreCase("-")) {
            Thread.sleep(1000);
            sessionKey = (String) request.getSession().getAttribute("k");
        } else {

            // The limit is 20 * 60 = 1200 seconds; a missing or empty stamp skips the age check.
            if (kstamp != null && !kstamp.equalsIgnoreCase("")
                    && EesySettings.secondsElapsedSince(kstamp) > 20 * 60) {
                return "";
            }

            // A key stored for a different base URL is discarded; a missing kurl skips this check.
            if (kurl != null && !EesySettings.getInstance().getBase().equalsIgnoreCase(kurl)) {
                return "";
            }
        }

        return sessionKey;
    }

    private Context getBlackboardContext(final HttpServletRequest request) {
        // The request is bound to the context manager first, so the context read next belongs to
        // this request.
        ContextManagerFactory.getInstance().setContext(request);
        return ContextManagerFactory.getInstance().getContext();
    }

    /**
     * Anonymous mode sends "pk_" plus the external id as the username, with empty mail and full
     * name. Otherwise it sends the login name, the email and the given and family names. Both add
     * "/auto/bb" to the username and send the same role, location, locale and id fields.
     */
    private String sendUserInfo(final Context myCtx) throws PersistenceException, IOException {
        if (EesySettings.getInstance().getAnonymousmode().equalsIgnoreCase("true")) {
            // Identify the user by primary key only, without mail or full name
            return UserLogin.makeJson("pk_" + myCtx.getUser().getId().toExternalString() + "/auto/bb",
                    "", "", getPrimaryRole(myCtx), myCtx.getUser().getDepartment(), myCtx.getUser()
                            .getCity(), myCtx.getUser().getCountry(), getRoles(myCtx), myCtx
                            .getLocale(), getSystemRoles(myCtx), myCtx.getUser().getId()
                            .toExternalString());

        }

        return UserLogin.makeJson(myCtx.getUser().getUserName() + "/auto/bb", myCtx.getUser()
                .getEmailAddress(), myCtx.getUser().getGivenName() + " "
                + myCtx.getUser().getFamilyName(), getPrimaryRole(myCtx), myCtx.getUser()
                .getDepartment(), myCtx.getUser().getCity(), myCtx.getUser().getCountry(),
                getRoles(myCtx), myCtx.getLocale(), getSystemRoles(myCtx), myCtx.getUser().getId()
                        .toExternalString());
    }
}
