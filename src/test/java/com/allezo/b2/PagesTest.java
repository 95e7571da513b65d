package com.allezo.b2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allezo.b2.genericSynchronizer.JsonFuncs;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The hooks in a Blackboard page, loader2.jsp, setsessionkey.jsp and the synchronisation. */
class PagesTest extends HostTestBase {

    /**
     * An instruction as the server queues it. The arguments are a JSON string inside the JSON,
     * hence the doubled escapes. The query goes in %s and always binds one parameter, 2; for id 91
     * that selects the user_id of pk1 2, which the test expects to be bob.
     */
    private static final String INSTRUCTION = "{\"id\":%d,\"method\":\"executeQuery\",\"arguments\":"
            + "\"{\\\"query\\\":\\\"%s\\\",\\\"params\\\":[2]}\"}";

    private static Map<String, Object> userInfo(final String loader) {
        // 20 is the length of "var eesy_userInfo = ". The object runs from there to the first
        // ";\n".
        final String line = loader.substring(loader.indexOf("var eesy_userInfo = ") + 20);
        return JsonFuncs.parseJsonOrdered(line.substring(0, line.indexOf(";\n")));
    }

    @Test
    void framesetHookLoadsTheScriptWhenEnabled() throws Exception {
        // The setting is changed on the server first; the configure call that follows makes the
        // plug-in pick it up before the page is requested.
        server.settings.put("enabled", "false");
        configure("");
        assertTrue(get(browser(null), blackboard + "page").contains("<!-- eesysoft connector disabled -->"));
        server.settings.put("enabled", "true");
        configure("");
        assertTrue(get(browser(null), blackboard + "page")
                .contains("s.src = '/webapps/ee-Eesypluginv2-BBLEARN/loader2.jsp';"));
    }

    @Test
    void courseHookGivesCourseAndOtherRoles() throws Exception {
        configure("");
        // The course parameter _12_1 yields course id 12. Alice gets CourseRole_Student as an
        // inactive role, while bob gets an empty list.
        final String page = get(browser("alice"), blackboard + "page?course_id=_12_1");
        assertTrue(page.contains("var eesy_course_id=12; var eesy_inactive_roles=['CourseRole_Student'];"), page);
        // The real URL of the page is URL-encoded. It is checked in two parts because the port
        // between them changes on every run.
        assertTrue(page.contains("<div id='eesy_realurl' style='display: none;'>http%3A%2F%2Flocalhost%3A"));
        assertTrue(page.contains("%2Fpage%3Fcourse_id%3D_12_1</div><script type='text/javascript'>"));
        assertTrue(get(browser("bob"), blackboard + "page?course_id=_12_1")
                .contains("var eesy_course_id=12; var eesy_inactive_roles=[];"));
    }

    @Test
    void loaderGivesTheUserInfo() throws Exception {
        // With the plain form, the loader text from the server does not appear in loader2.jsp.
        // After the second configure it does appear, recognised by its comment marker.
        server.loader = "eesyMain();";
        configure("");
        String loader = get(browser("alice"), plugin + "loader2.jsp");
        Map<String, Object> info = userInfo(loader);
        assertEquals("alice/auto/bb", info.get("username"));
        assertEquals("alice@example.edu", info.get("mail"));
        assertEquals("STUDENT", info.get("role"));
        // Roles are joined with #COMMA# rather than commas, and alice's list holds both of her
        // course roles.
        assertEquals("ALUMNI#COMMA#STAFF#COMMA#CourseRole_Instructor#COMMA#CourseRole_Student", info.get("roles"));
        assertEquals("COURSE_CREATOR#COMMA#SUPPORT", info.get("sysroles"));
        assertTrue(loader.contains("var eesy_showSupportTab = false;"));
        assertFalse(loader.contains("eesyMain"));

        server.loader = "/* loaderoverride */ eesyMain();";
        // With these fields, the username becomes alice's primary key as an external string plus
        // /auto/bb, and mail and fullname are blank. The hierarchy flags append node paths after
        // the course roles: /University/Science, then /University.
        configure("anonymousmode=true&forcedroles=ALUMNI&useInstitutionalHierarchyAsRoles=true&"
                + "useInstitutionalCourseHierarchyAsRoles=true&");
        loader = get(browser("alice"), plugin + "loader2.jsp");
        info = userInfo(loader);
        assertEquals("pk__1_1/auto/bb", info.get("username"));
        assertEquals("", info.get("mail"));
        assertEquals("", info.get("fullname"));
        assertTrue(((String) info.get("roles")).endsWith("CourseRole_Student#COMMA#/University/Science#COMMA#/University"));
        assertTrue(loader.contains("var eesy_showSupportTab = true;"));
        assertTrue(loader.contains("/* loaderoverride */ eesyMain();"));

        // With no signed-in user, the key is empty and the user info is an empty object.
        loader = get(browser(null), plugin + "loader2.jsp");
        assertTrue(loader.startsWith("var eesy_key = '';\nvar eesy_showSupportTab = false;\nvar eesy_userInfo = {};"));
    }

    @Test
    void sessionKeyReplacesTheUserInfoForTheSameUser() throws Exception {
        configure("");
        final HttpClient browser = browser("alice");
        get(browser, plugin + "setsessionkey.jsp?key=k8");
        final String loader = get(browser, plugin + "loader2.jsp");
        assertTrue(loader.startsWith("var eesy_key = 'k8';"));
        assertTrue(userInfo(loader).isEmpty());

        get(browser, blackboard + "login?user=bob");
        final String other = get(browser, plugin + "loader2.jsp");
        assertTrue(other.startsWith("var eesy_key = '';"));
        assertEquals("bob/auto/bb", userInfo(other).get("username"));
    }

    @Test
    void syncAnswersTheInstructionsWhenAllowed() throws Exception {
        // syncmode=1 allows a sync at any hour. Instruction 91 gets its rows and 92 gets an error
        // object, without stopping the run. The server's lock is null again afterwards.
        configure("syncmode=1&synclockkey=lock-9&");
        server.instructions.add(String.format(INSTRUCTION, 91, "SELECT user_id FROM BBLEARN.dbo.users WHERE pk1 = ?"));
        server.instructions.add(String.format(INSTRUCTION, 92, "SELECT nothing FROM nowhere WHERE pk1 = ?"));
        Synchroniser.GetInstance().doSync();
        assertEquals("{\"columns\":[\"USER_ID\"],\"rows\":[[\"bob\"]]}", server.responses.get(91));
        assertTrue(server.responses.get(92).startsWith("{\"error\":"));
        assertNull(server.lock);

        // Instruction 93 gets no response in either run: first while another key holds the lock,
        // then with syncmode 0.
        server.instructions.add(String.format(INSTRUCTION, 93, "SELECT 1 WHERE 1 = ?"));
        server.lock = "other";
        Synchroniser.GetInstance().doSync();
        server.lock = null;
        configure("syncmode=0&");
        Synchroniser.GetInstance().doSync();
        assertFalse(server.responses.containsKey(93));
    }
}
