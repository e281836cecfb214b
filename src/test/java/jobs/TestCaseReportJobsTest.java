/*
 * Checks the test-case report endpoints of the private REST API. Every request goes through
 * TestHost, as admin unless a user is named. setUp enables project 10000, looks up status and
 * priority ids by name, and creates a folder and three cases that share the label TAG, so any
 * query filtered by TQL sees only this class's cases. Cases added later in the class carry other
 * labels, TAG+"nolink" and TAG+"newyear", so reports filtered by TQL still count exactly three.
 * The byStatus, created and counts helpers turn report rows into maps keyed by group, so whole
 * reports can be compared with a single assertEquals.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import host.Database;
import host.H2ActiveObjects;
import host.TestHost;
import host.TestHost.Reply;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Test-case summaries and "created by" reports over TQL, on three test cases of one label of their own. */
class TestCaseReportJobsTest {

    private static final String R = "/rest/tests/1.0";
    /**
     * System.nanoTime makes the label unique to each run, so cases left in the database by earlier
     * runs never match the TQL filter.
     */
    private static final String TAG = "j10tc" + System.nanoTime();
    /**
     * Built and URL-encoded once as a ready query parameter. Case a also carries TAG+"ui" but
     * still matches because it has TAG too.
     */
    private static final String TQL = "tql=" + URLEncoder.encode("testCase.labelName IN ('" + TAG + "')", StandardCharsets.UTF_8);
    /**
     * Status name to id, filled in setUp and used when creating cases and building expected
     * values.
     */
    private static final Map<String, Integer> STATUS = new HashMap<>();
    private static final Map<String, Integer> PRIORITY = new HashMap<>();
    /**
     * Id of the folder made in setUp that holds cases a and b.
     */
    private static int folder;

    /** SHOP is enabled as a user does it; two cases by admin in a folder of their own (Approved/High, Draft/Normal), one by tess at the root. */
    @BeforeAll
    static void setUp() {
        // Must succeed before any other project call, so a failure here stops the whole class
        // early.
        assertEquals(200, call("PUT", "/project/10000/", Map.of("briledexTestsEnabled", true)).status());
        call("GET", "/project/10000/testcasestatus", null).list().forEach(s -> STATUS.put(name(s), id(s)));
        call("GET", "/project/10000/testcasepriority", null).list().forEach(p -> PRIORITY.put(name(p), id(p)));
        folder = (Integer) call("POST", "/folder/testcase", Map.of("projectId", 10000, "name", TAG + " folder", "index", 0)).map().get("id");
        create("admin", "a", Map.of("labels", List.of(TAG, TAG + "ui"), "componentId", "10000", "priorityId", PRIORITY.get("High"), "statusId", STATUS.get("Approved"), "folderId", folder));
        create("admin", "b", Map.of("labels", List.of(TAG), "componentId", "10001", "priorityId", PRIORITY.get("Normal"), "statusId", STATUS.get("Draft"), "folderId", folder));
        // Created by tess with no folder or component, so reports put it at the root folder ("")
        // and under a null component.
        create("tess", "c", Map.of("labels", List.of(TAG), "priorityId", PRIORITY.get("High"), "statusId", STATUS.get("Approved")));
    }

    @Test
    void summaryPagesCasesAndCountsThemByStatus() {
        // maxResults=2 cuts the page to two rows, while total still counts all three matching
        // cases.
        Map<String, Object> page = call("GET", "/reports/testcases/summary?maxResults=2&" + TQL, null).map();
        assertEquals(3, page.get("total"));
        List<Map<?, ?>> rows = maps(page.get("results"));
        // The rows are expected in reverse order of creation, so a page of two holds c, then b.
        assertEquals(List.of(TAG + " c", TAG + " b"), rows.stream().map(r -> r.get("name")).collect(Collectors.toList()));
        assertEquals(Map.of("key", "JIRAUSER10100", "name", "Tess Tester"), rows.get(0).get("createdBy"));
        assertEquals("Catalogue", ((Map<?, ?>) rows.get(1).get("component")).get("name"));
        assertEquals(List.of(TAG), rows.get(1).get("labels"));

        List<Map<?, ?>> byStatus = maps(call("GET", "/reports/testcases/summary/status?" + TQL, null).list());
        // Percentages are quantity over total, rounded to two places: 2 of 3 gives 66.67 and 1 of
        // 3 gives 33.33.
        assertEquals(Map.of("Approved", List.of(2, 66.67), "Draft", List.of(1, 33.33)), byStatus.stream().collect(Collectors.toMap(
                s -> ((Map<?, ?>) s.get("status")).get("name"), s -> List.of(s.get("quantity"), s.get("percentage")))));
        // An unknown TQL field is expected to give status 500, not an empty report.
        assertEquals(500, call("GET", "/reports/testcases/summary/status?tql=" + URLEncoder.encode("testCase.bogus = 'x'", StandardCharsets.UTF_8), null).status());
    }

    @Test
    void countsCreatedCasesByEachDimension() {
        assertEquals(Map.of("Ada Admin", Map.of("Approved", 1, "Draft", 1), "Tess Tester", Map.of("Approved", 1)), created("user", "user", "name"));
        // The root-level case c is grouped under an empty fullPath, and a and b under "/" plus the
        // folder name.
        assertEquals(Map.of("", Map.of("Approved", 1), "/" + TAG + " folder", Map.of("Approved", 1, "Draft", 1)), created("folder", "folder", "fullPath"));
        // The "null" key comes from String.valueOf in byStatus, because case c has no component.
        // Component 10000 shows as Checkout and 10001 as Catalogue.
        assertEquals(Map.of("null", Map.of("Approved", 1), "Checkout", Map.of("Approved", 1), "Catalogue", Map.of("Draft", 1)), created("component", "component", "name"));
        assertEquals(Map.of("Web Shop", Map.of("Approved", 2, "Draft", 1)), created("project", "project", "name"));
        assertEquals(Map.of("High", 2, "Normal", 1), counts("priority", "priority"));
        // Case a is counted once under each of its two labels, so the label totals add up to four
        // while there are only three cases.
        assertEquals(Map.of(TAG, 3, TAG + "ui", 1), counts("label", "label"));
        // A filter that matches no case yields an empty list rather than an error.
        assertEquals(List.of(), call("GET", "/reports/testcases/created/label?tql=" + URLEncoder.encode("testCase.labelName IN ('" + TAG + "none')", StandardCharsets.UTF_8), null).list());
    }

    @Test
    void countsCreatedCasesByCoverageAndEpic() {
        Object coverage = call("GET", "/tracelinktype/default/testcase", null).map().get("id");
        // The search endpoint takes the same TQL under the parameter name query.
        Map<?, ?> cases = call("GET", "/testcase/search?fields=id,name&" + TQL.replace("tql=", "query="), null).map();
        Map<Object, Object> ids = maps(cases.get("results")).stream().collect(Collectors.toMap(c -> c.get("name"), c -> c.get("id")));
        // Links a to issue 10001, b to issue 10003 and c to a web URL, all with the default
        // coverage type, so each case appears in exactly one coverage group.
        call("POST", "/tracelink/bulk/create", List.of(Map.of("testCaseId", ids.get(TAG + " a"), "issueId", "10001", "typeId", coverage),
                Map.of("testCaseId", ids.get(TAG + " b"), "issueId", "10003", "typeId", coverage),
                Map.of("testCaseId", ids.get(TAG + " c"), "url", "http://example.com/" + TAG, "typeId", coverage)));
        // A fourth case, of a label of its own, has no trace link at all.
        create("admin", "d", Map.of("labels", List.of(TAG + "nolink"), "statusId", STATUS.get("Draft")));
        // This filter also admits the nolink label, so case d is counted here and lands in the
        // no-coverage group.
        String tql = "tql=" + URLEncoder.encode("testCase.labelName IN ('" + TAG + "', '" + TAG + "nolink')", StandardCharsets.UTF_8);
        Map<String, Object> report = call("GET", "/reports/testcases/created/coverage?" + tql, null).map();
        // Issue ids 10001 and 10003 are expected to appear by their keys SHOP-2 and SHOP-4.
        assertEquals(Map.of("SHOP-2", Map.of("Approved", 1), "SHOP-4", Map.of("Draft", 1)), byStatus(report.get("testCasesByIssue"), "issue", "key"));
        assertEquals(Map.of("http://example.com/" + TAG, Map.of("Approved", 1)), byStatus(report.get("testCasesByWeb"), "webLink", "url"));
        assertEquals(List.of("Draft=1"), maps(maps(report.get("testCasesNoCoverage")).get(0).get("testCases")).stream()
                .map(s -> ((Map<?, ?>) s.get("status")).get("name") + "=" + s.get("quantity")).collect(Collectors.toList()));
        // SHOP-2 and SHOP-4 are stories of the epic SHOP-1; a case without an issue goes under an empty epic
        assertEquals(Map.of("SHOP-1", Map.of("Approved", 1, "Draft", 1), "null", Map.of("Approved", 1, "Draft", 1)),
                byStatus(call("GET", "/reports/testcases/created/epic?" + tql, null).list(), "epic", "key"));
    }

    /** Creation dates of today: one bucket per period, dated at the bucket's start; no period means MONTH. */
    @Test
    void countsCreatedCasesOverTime() {
        // All three TAG cases were created during this test run, so they are expected to fall in
        // today's buckets.
        LocalDate today = LocalDate.now();
        assertEquals(List.of(Map.of("count", 3, "date", today.toString())), call("GET", "/reports/testcases/created/overtime?period=DAY&" + TQL, null).list());
        // Without a period, one bucket dated the first day of the current month is expected.
        assertEquals(List.of(Map.of("count", 3, "date", today.withDayOfMonth(1).toString())), call("GET", "/reports/testcases/created/overtime?" + TQL, null).list());
        // YEAR is not an accepted period and is expected to give 500.
        assertEquals(500, call("GET", "/reports/testcases/created/overtime?period=YEAR&" + TQL, null).status());

        // Cases made on either side of New Year fall in one week, dated on its first day.
        H2ActiveObjects ao = new H2ActiveObjects(new Database(Database.h2(System.getProperty(Database.URL_PROPERTY))));
        // Each case is created over REST, then its createdOn is overwritten directly in the H2
        // store and saved, moving its creation date to the given day at noon.
        for (String day : new String[] {"2024-12-31", "2025-01-02"}) {
            TestCaseEntity testCase = ao.get(TestCaseEntity.class, (Integer) call("POST", "/testcase",
                    Map.of("projectId", 10000, "name", TAG + " " + day, "labels", List.of(TAG + "newyear"))).map().get("id"));
            testCase.setCreatedOn(Timestamp.valueOf(day + " 12:00:00"));
            testCase.save();
        }
        String newYear = "tql=" + URLEncoder.encode("testCase.labelName IN ('" + TAG + "newyear')", StandardCharsets.UTF_8);
        // The expected week start uses the JVM's default locale. With Monday-first weeks, both
        // Tuesday 2024-12-31 and Thursday 2025-01-02 fall in the week dated 2024-12-30. With
        // Sunday-first weeks, that week is dated 2024-12-29. Either way, one bucket with a count
        // of 2 is expected.
        assertEquals(List.of(Map.of("count", 2, "date", LocalDate.of(2024, 12, 31).with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1).toString())),
                call("GET", "/reports/testcases/created/overtime?period=WEEK&" + newYear, null).list());
    }

    /** Dimension name -> (status name -> quantity) of a /created/{dimension} report. */
    private static Map<String, Map<Object, Object>> created(String dimension, String group, String field) {
        return byStatus(call("GET", "/reports/testcases/created/" + dimension + "?" + TQL, null).list(), group, field);
    }

    /**
     * The group key goes through String.valueOf, so a missing group value becomes "null".
     * Collectors.toMap throws on a duplicate key, so two rows with the same group fail the test.
     */
    private static Map<String, Map<Object, Object>> byStatus(Object rows, String group, String field) {
        return maps(rows).stream().collect(Collectors.toMap(r -> String.valueOf(((Map<?, ?>) r.get(group)).get(field)),
                r -> maps(r.get("testCases")).stream().collect(Collectors.toMap(s -> ((Map<?, ?>) s.get("status")).get("name"), s -> s.get("quantity")))));
    }

    /**
     * Reads the flat quantity of each row, for dimensions whose rows are not split by status.
     */
    private static Map<Object, Object> counts(String dimension, String group) {
        return maps(call("GET", "/reports/testcases/created/" + dimension + "?" + TQL, null).list()).stream()
                .collect(Collectors.toMap(r -> ((Map<?, ?>) r.get(group)).get("name"), r -> r.get("quantity")));
    }

    /**
     * The caller's fields go in first, then projectId and the TAG-prefixed name are put over them,
     * so a caller cannot change the project or the name prefix.
     */
    private static void create(String user, String name, Map<String, Object> fields) {
        Map<String, Object> body = new HashMap<>(fields);
        body.putAll(Map.of("projectId", 10000, "name", TAG + " " + name));
        Reply reply = TestHost.call(user, "POST", R + "/testcase", body);
        // Any status below 300 counts as success. The reply body becomes the failure message.
        assertTrue(reply.status() < 300, reply.body());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> maps(Object list) {
        // Unchecked cast: a non-list, or a list whose elements are not maps, fails only when it is
        // used.
        return (List<Map<?, ?>>) list;
    }

    private static String name(Object option) {
        return (String) ((Map<?, ?>) option).get("name");
    }

    private static Integer id(Object option) {
        return (Integer) ((Map<?, ?>) option).get("id");
    }

    private static Reply call(String method, String path, Object body) {
        // Every call without a named user runs as admin, under the REST prefix R.
        return TestHost.call("admin", method, R + path, body);
    }
}
