/*
 * Tests of the plug-in's rules without the host or the Eesy server: course role codes, course ids,
 * sync windows, the user-info JSON and queries against the H2 seed. Each class run gets its own
 * empty content folder. syncingAt freezes the clock through Joda's DateTimeUtils, and after all
 * tests both the clock and the EesySettings singleton are reset.
 */
package com.allezo.b2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allezo.b2.genericSynchronizer.JsonFuncs;
import com.allezo.b2.genericSynchronizer.instruction.ExecuteQueryInstruction;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that the plug-in rests on and that need no server. */
class RulesTest {

    @BeforeAll
    static void contentDir() throws Exception {
        System.setProperty("bb.content.dir", Files.createTempDirectory("bbcontent").toString());
    }

    @AfterAll
    static void stop() {
        DateTimeUtils.setCurrentMillisSystem();
        EesySettings.StopInstance();
    }

    @Test
    void courseRolesAndCourseIds() {
        // 'P' and 't' map to named roles whatever their case. An unknown code such as 'X' just
        // gets the CourseRole_ prefix.
        assertEquals("CourseRole_Instructor", Loader2JspHelper.courseRoleIdToString("P"));
        assertEquals("CourseRole_TeachingAssistant", Loader2JspHelper.courseRoleIdToString("t"));
        assertEquals("CourseRole_X", Loader2JspHelper.courseRoleIdToString("X"));
        // The key is the number between the first two underscores, so _43_1 gives 43.
        assertEquals("43", EesyRenderingHookCourse.parseCourseId("_43_1"));
    }

    private static boolean syncingAt(final String syncmode, final int hour) {
        // Only syncmode varies. The clock is fixed at half past the given hour on one day, so the
        // answer depends on the mode and the hour alone.
        EesySettings.getInstance().setData("", "", null, null, syncmode, null, "", "", "", null, null);
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 10, hour, 30).getMillis());
        return EesySettings.getInstance().isTimeForSyncing();
    }

    @Test
    void syncModes() {
        // Mode 0 gives false at 03:30 and mode 1 gives true at 12:30. Mode 2 gives true at 01:30
        // and 05:30 but false at 00:30 and 06:30.
        assertFalse(syncingAt("0", 3));
        assertTrue(syncingAt("1", 12));
        assertTrue(syncingAt("2", 1));
        assertTrue(syncingAt("2", 5));
        assertFalse(syncingAt("2", 6));
        assertFalse(syncingAt("2", 0));
    }

    @Test
    void userInfoJsonEscapesQuotesAndBackslashes() throws Exception {
        final Map<String, Object> json = JsonFuncs.parseJsonOrdered(
                UserLogin.makeJson("a\"b", "c\\d", null, "", "", "", "", "", "", "", "_1_1"));
        assertEquals("a\"b", json.get("username"));
        assertEquals("c\\d", json.get("mail"));
        assertEquals("", json.get("fullname"));
    }

    @Test
    void executeQueryBindsParamsOrGivesTheError() {
        // Parameters bind in order, pk1 = 1 and user_id <> 'x', which yields alice's row. The
        // column names come back in upper case.
        final Map<String, Object> rows = new ExecuteQueryInstruction(1,
                "SELECT user_id, email FROM BBLEARN.dbo.users WHERE pk1 = ? AND user_id <> ?", Arrays.asList(1, "x"))
                .execute();
        assertEquals(Arrays.asList("USER_ID", "EMAIL"), rows.get("columns"));
        assertEquals(Collections.singletonList(Arrays.asList("alice", "alice@example.edu")), rows.get("rows"));

        // A failing query yields only an error entry, whose message names the table in upper case.
        // Null params are accepted here.
        final Map<String, Object> error = new ExecuteQueryInstruction(2, "SELECT nothing FROM nowhere", null).execute();
        assertTrue(((String) error.get("error")).contains("NOWHERE"));
        assertFalse(error.containsKey("rows"));
    }
}
