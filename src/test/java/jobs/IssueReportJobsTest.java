/*
 * Exercises the issue reports and traceability reports of the tests REST API on a running
 * TestHost, always as admin. The single @BeforeAll builds uniquely labelled data: three test cases
 * with coverage links, two environments, a plan holding one run with one result per case, issue
 * links on those results, a second run linked to an issue, and a plan trace link. It keeps the
 * linked run's key and the plan's key in static fields for the tree assertions. Every query is
 * narrowed by TQL built from TAG, and helpers turn JSON lists into maps keyed by issue key or name
 * so assertions don't depend on order.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import host.TestHost;
import host.TestHost.Reply;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reports from the side of Jira issues — the issues found while testing, and the
 * traceability from issues (found by JQL) to the test cases, runs and plans of one label of our own.
 * Host data: SHOP-2 and SHOP-4 are stories of the epic SHOP-1, the bug SHOP-3 blocks SHOP-2, the task
 * OPS-1 relates to SHOP-3.
 */
class IssueReportJobsTest {

    private static final String R = "/rest/tests/1.0";
    /**
     * The nanoTime suffix makes names and the label unique per JVM run, so repeated runs against
     * the same host never share data; every TQL filter and expected name below derives from it.
     */
    private static final String TAG = "j10is" + System.nanoTime();
    /**
     * Matches only the one run named "<TAG> run", so issue reports see just its three results and
     * never the linked run.
     */
    private static final String RUN_TQL = "tql=" + enc("testRun.name = '" + TAG + " run'");
    /**
     * Limits traceability reports to the three test cases labelled TAG; tree() appends it to every
     * traceability path.
     */
    private static final String CASE_TQL = "tql=" + enc("testCase.labelName IN ('" + TAG + "')");
    private static final String JQL = "jql=" + enc("key in (SHOP-2, SHOP-3, SHOP-4)");
    private static String linkedRun;
    private static String plan;

    /**
     * Cases a (Approved), b (Draft), c (Approved) cover SHOP-2 (a, c) and SHOP-4 (a, b). One run of
     * the plan fails a (Chrome, tess) and c (Firefox, admin) and passes b (Chrome, admin); SHOP-3 is
     * found on a and c, OPS-1 on c. Another run is linked to SHOP-2, the plan to SHOP-4.
     */
    @BeforeAll
    static void setUp() {
        // The feature flag goes on first and is asserted, so a refusing host fails setup here
        // rather than in later, less telling calls.
        assertEquals(200, call("PUT", "/project/10000/", Map.of("briledexTestsEnabled", true)).status());
        // Status names are mapped to host ids so the cases and results can refer to "Approved",
        // "Draft", "Pass" and "Fail" by name.
        Map<String, Object> status = options("testcasestatus");
        Map<String, Object> result = options("testresultstatus");
        Object coverage = call("GET", "/tracelinktype/default/testcase", null).map().get("id");
        int a = id(call("POST", "/testcase", Map.of("projectId", 10000, "name", TAG + " a", "labels", List.of(TAG), "statusId", status.get("Approved"))));
        int b = id(call("POST", "/testcase", Map.of("projectId", 10000, "name", TAG + " b", "labels", List.of(TAG), "statusId", status.get("Draft"))));
        int c = id(call("POST", "/testcase", Map.of("projectId", 10000, "name", TAG + " c", "labels", List.of(TAG), "statusId", status.get("Approved"))));
        // The reply to the bulk call is not checked; the coverage it creates is asserted by the
        // tree and matrix tests.
        call("POST", "/tracelink/bulk/create", List.of(link(a, "10001", coverage), link(c, "10001", coverage), link(a, "10003", coverage), link(b, "10003", coverage)));
        int chrome = id(call("POST", "/environment", Map.of("projectId", 10000, "name", TAG + " Chrome")));
        int firefox = id(call("POST", "/environment", Map.of("projectId", 10000, "name", TAG + " Firefox")));
        Map<String, Object> testPlan = call("POST", "/testplan", Map.of("projectId", 10000, "name", TAG + " plan")).map();
        plan = (String) testPlan.get("key");
        // Each item holds one result marked lastTestResult, so reports reading last results see
        // exactly these three.
        List<Map<String, Object>> items = List.of(item(0, a, result.get("Fail"), chrome, "JIRAUSER10100"),
                item(1, b, result.get("Pass"), chrome, "admin"), item(2, c, result.get("Fail"), firefox, "admin"));
        int run = id(call("POST", "/testrun", Map.of("projectId", 10000, "name", TAG + " run", "testPlanId", testPlan.get("id"), "testRunItems", items)));
        // Issue links attach to results, not cases, so the result ids are read back and keyed by
        // test case id; toMap would throw if a case had two results.
        Map<Object, Object> results = maps(call("GET", "/testrun/" + run + "/testresults?fields=id,testCaseId", null).list()).stream()
                .collect(Collectors.toMap(r -> r.get("testCaseId"), r -> r.get("id")));
        // Issue 10002 is linked to the results of a and c and issue 10100 only to c's, which
        // yields three issue links over two issues.
        call("POST", "/issuelink/bulk/create", List.of(Map.of("issueId", "10002", "testResultId", results.get(a)),
                Map.of("issueId", "10002", "testResultId", results.get(c)), Map.of("issueId", "10100", "testResultId", results.get(c))));
        // This run has no plan or items; it exists only for its issue link, and its key shows up
        // among an issue's trace links in the tree.
        linkedRun = (String) call("POST", "/testrun", Map.of("projectId", 10000, "name", TAG + " linked", "issueId", "10001")).map().get("key");
        Object related = call("GET", "/tracelinktype/default/testplan", null).map().get("id");
        call("POST", "/tracelink/issue/testplan/bulk/create", List.of(Map.of("testPlanId", testPlan.get("id"), "issueId", "10003", "typeId", related)));
    }

    @Test
    void listsIssuesFoundDuringTestingByPageAndOverTime() {
        Map<String, Object> all = call("GET", "/reports/issues?" + RUN_TQL, null).map();
        // Three issue links but a total of two, because the list holds distinct issues.
        assertEquals(2, all.get("total"));
        List<Map<?, ?>> issues = maps(all.get("results"));
        // Compared as a list, so the report's ordering of issues is part of what is asserted.
        assertEquals(List.of("OPS-1", "SHOP-3"), issues.stream().map(i -> i.get("key")).collect(Collectors.toList()));
        assertEquals(List.of("Dev Eloper", "Medium", "In Progress"), List.of(((Map<?, ?>) issues.get(0).get("reporter")).get("name"),
                ((Map<?, ?>) issues.get(0).get("priority")).get("name"), ((Map<?, ?>) issues.get(0).get("status")).get("name")));
        // The second page of size 1 holds one issue while total still counts both.
        Map<String, Object> second = call("GET", "/reports/issues?maxResults=1&startAt=1&" + RUN_TQL, null).map();
        assertEquals(List.of(2, "SHOP-3"), List.of(second.get("total"), maps(second.get("results")).get(0).get("key")));

        // The same two issues counted once each, keyed first by day and then by week.
        assertEquals(Map.of("2024-02-12", 1, "2024-03-01", 1), overTime("DAY"));
        assertEquals(Map.of("2024-02-12", 1, "2024-02-26", 1), overTime("WEEK"));
        // A TQL matching no run gives an empty page with default startAt 0 and maxResults 25, not
        // an error.
        assertEquals(Map.of("total", 0, "results", List.of(), "startAt", 0, "maxResults", 25),
                call("GET", "/reports/issues?tql=" + enc("testRun.name = '" + TAG + " none'"), null).map());
        // An unknown TQL field is answered with status 500.
        assertEquals(500, call("GET", "/reports/issues?tql=" + enc("testRun.bogus = 'x'"), null).status());
    }

    /** The dimensions of the issues and their testing; the project, plan, run and coverage ones count links, not issues. */
    @Test
    void countsIssuesFoundByDimension() {
        assertEquals(Map.of("Bug", 1, "Task", 1), counts("type", "type", "name"));
        assertEquals(Map.of("Highest", 1, "Medium", 1), counts("priority", "priority", "name"));
        assertEquals(Map.of("Open", 1, "In Progress", 1), counts("status", "status", "name"));
        assertEquals(Map.of("Tess Tester", 1, "Dev Eloper", 1), counts("tester", "tester", "name"));
        // This dimension counts links: c carries two issues and a one; b passed and has none.
        assertEquals(Map.of(TAG + " c", 2, TAG + " a", 1), counts("testcase", "testCase", "name"));
        // limit=1 caps the number of rows returned.
        assertEquals(1, call("GET", "/reports/issues/testcase?limit=1&" + RUN_TQL, null).list().size());
        assertEquals(Map.of(TAG + " Firefox", 2, TAG + " Chrome", 1), counts("environment", "environment", "name"));
        // Project, plan and run each hold all three issue links, hence 3.
        assertEquals(Map.of("Web Shop", 3), counts("project", "project", "name"));
        assertEquals(Map.of(TAG + " plan", 3), counts("testplan", "testPlan", "name"));
        assertEquals(Map.of(TAG + " run", 3), counts("testrun", "testRun", "name"));
        // Coverage counts links of the covering cases: SHOP-2 is covered by a and c, which carry 1
        // + 2 = 3 links; SHOP-4 by a and b, which carry 1 + 0 = 1.
        assertEquals(Map.of("SHOP-2", 3, "SHOP-4", 1), counts("coverage", "issue", "key"));
        // The epic sums over its two stories: 3 + 1 = 4.
        assertEquals(Map.of("SHOP-1", 4), counts("epic", "issue", "key"));
        Map<Object, Object> top = maps(call("GET", "/reports/issues/impacting/testing?" + RUN_TQL, null).list()).stream()
                .collect(Collectors.toMap(i -> i.get("key"), i -> i.get("numberOfTestCases")));
        // Here the figure is distinct test cases per issue: SHOP-3 was found on a and c, OPS-1 on
        // c only.
        assertEquals(Map.of("SHOP-3", 2, "OPS-1", 1), top);
    }

    @Test
    void traceabilityTreeFromEpicsToTestCasesRunsAndPlans() {
        // The default tree groups issues by epic: the first group has SHOP-1 as epic, the second
        // has none.
        List<Map<?, ?>> full = tree("tree?" + JQL);
        assertEquals("SHOP-1", ((Map<?, ?>) full.get(0).get("epic")).get("key"));
        Map<Object, Set<String>> byIssue = byTarget(maps(full.get(0).get("issues")));
        // containsAll, not equals, because besides test cases the links hold run and plan keys,
        // and this issue also lists linkedRun.
        assertTrue(byIssue.get("SHOP-2").containsAll(Set.of("a", "c", linkedRun)), byIssue.toString());
        assertTrue(byIssue.get("SHOP-4").containsAll(Set.of("a", "b", plan)), byIssue.toString());
        assertNull(full.get(1).get("epic"));
        assertEquals(Set.of("SHOP-3"), byTarget(maps(full.get(1).get("issues"))).keySet());

        // The coverage tree lists only test case links, so SHOP-3, covered by none, maps to an
        // empty set.
        assertEquals(Map.of("SHOP-2", Set.of("a", "c"), "SHOP-3", Set.of(), "SHOP-4", Set.of("a", "b")), byTarget(tree("coverage?" + JQL)));
        Map<?, ?> epic = tree("report?traceabilityReportOption=EPIC_COVERAGE_TEST_CASES&" + JQL).get(0);
        assertEquals(Map.of("SHOP-2", Set.of("a", "c"), "SHOP-4", Set.of("a", "b")), byTarget(maps(epic.get("issues"))));
        // one level less: each test case once under its epic
        List<String> onEpic = target(maps(tree("tree?traceabilityTreeOption=EPIC_TEST_CASES&" + JQL).get(0).get("traceLinks")));
        // Filtering keeps only the three cases and drops run or plan keys; sorting then shows a
        // appears once though it covers both stories.
        assertEquals(List.of("a", "b", "c"), onEpic.stream().filter(List.of("a", "b", "c")::contains).sorted().collect(Collectors.toList()));

        // TEST_CASE_ISSUES turns the tree around: one entry per test case with the issues it
        // covers.
        Map<Object, Object> fromCases = tree("tree?traceabilityTreeOption=TEST_CASE_ISSUES&" + JQL).stream().collect(Collectors.toMap(t -> t.get("name"),
                t -> maps(t.get("coverage")).stream().map(l -> ((Map<?, ?>) l.get("issue")).get("key")).collect(Collectors.toSet())));
        assertEquals(Map.of(TAG + " a", Set.of("SHOP-2", "SHOP-4"), TAG + " b", Set.of("SHOP-4"), TAG + " c", Set.of("SHOP-2")), fromCases);
        // A JQL matching no issue gives an empty list rather than an error.
        assertEquals(List.of(), tree("tree?jql=" + enc("key in (NOPE-1)")));
    }

    /** The matrix gives an issue without test cases one empty test case, for its cell. */
    @Test
    void matrixGivesUncoveredIssuesAnEmptyCell() {
        List<Map<?, ?>> matrix = tree("matrix?traceabilityMatrixOption=COVERAGE_TEST_CASES&" + JQL);
        // SHOP-3's empty test case has a null name, which target() renders through String.valueOf
        // as "null".
        assertEquals(Map.of("SHOP-2", Set.of("a", "c"), "SHOP-3", Set.of("null"), "SHOP-4", Set.of("a", "b")), byTarget(matrix));
        // Called without CASE_TQL, so other cases of the project may also cover SHOP-2; only
        // containsAll is asserted.
        Reply withoutTql = call("GET", "/reports/traceability/matrix?traceabilityMatrixOption=COVERAGE_TEST_CASES&" + JQL, null);
        assertTrue(byTarget(maps(withoutTql.list())).get("SHOP-2").containsAll(Set.of("a", "c")), withoutTql.body());
    }

    @Test
    void customTreeFollowsIssueLinksByTypeWithResultsAndIssuesFound() {
        // Bug-Task asks for two levels of linked issues under each root: the bug at level 2 and
        // the task linked to it at level 3.
        Map<String, Object> report = call("GET", "/reports/traceability/custom/tree?branchLevels=Bug-Task&traceabilityCustomTreeCoverageOption=BOTH&"
                + CASE_TQL + "&jql=" + enc("key in (SHOP-2, SHOP-4)"), null).map();
        assertEquals(2, report.get("total"));
        Map<Object, Map<?, ?>> roots = maps(report.get("results")).stream().collect(Collectors.toMap(r -> r.get("key"), Function.identity()));
        Map<?, ?> story = roots.get("SHOP-2");
        // get(0) relies on the bug being the story's first child issue.
        Map<?, ?> bug = maps(story.get("issues")).get(0);
        assertEquals(List.of("SHOP-3", 2, "OPS-1", 3), List.of(bug.get("key"), bug.get("level"), maps(bug.get("issues")).get(0).get("key"),
                maps(bug.get("issues")).get(0).get("level")));
        // For each case under the story, the issues reported on its first test result; a failed
        // once with SHOP-3, c with SHOP-3 and OPS-1.
        Map<Object, Object> found = maps(story.get("testCases")).stream().collect(Collectors.toMap(t -> t.get("name"),
                t -> maps(maps(t.get("testResults")).get(0).get("issuesReported")).stream().map(i -> i.get("key")).collect(Collectors.toSet())));
        assertEquals(Map.of(TAG + " a", Set.of("SHOP-3"), TAG + " c", Set.of("SHOP-3", "OPS-1")), found);
        // SHOP-4's cases are a (failed) and b (passed), giving one of each status.
        assertEquals(Map.of("Fail", 1, "Pass", 1), maps(roots.get("SHOP-4").get("executionResultStatuses")).stream()
                .collect(Collectors.toMap(s -> ((Map<?, ?>) s.get("status")).get("name"), s -> s.get("quantity"))));

        Map<String, Object> covered = call("GET", "/reports/traceability/custom/tree?branchLevels=Bug&traceabilityCustomTreeCoverageOption=COVERED&"
                + CASE_TQL + "&jql=" + enc("key in (SHOP-2, SHOP-3)"), null).map();
        // With COVERED and a single Bug level, only SHOP-2 is returned, and with an empty list of
        // child issues.
        assertEquals(List.of(List.of("SHOP-2", List.of())), maps(covered.get("results")).stream().map(r -> List.of(r.get("key"), r.get("issues"))).collect(Collectors.toList()));
        // The same kind of request with maxResults=100 is answered with status 500.
        assertEquals(500, call("GET", "/reports/traceability/custom/tree?branchLevels=Bug&maxResults=100&" + CASE_TQL + "&" + JQL, null).status());
    }

    /** Target (issue key) -> the names (test cases: a, b, c, or null for an empty one) and keys (runs, plans) of its links. */
    private static Map<Object, Set<String>> byTarget(List<Map<?, ?>> coverage) {
        // toMap throws on a repeated issue key, so each issue must appear once in the list;
        // Set.copyOf drops duplicate names.
        return coverage.stream().collect(Collectors.toMap(c -> ((Map<?, ?>) c.get("issue")).get("key"), c -> Set.copyOf(target(maps(c.get("traceLinks"))))));
    }

    private static List<String> target(List<Map<?, ?>> links) {
        // A test case link becomes its name without the TAG prefix; any other link becomes the key
        // of its run, or else of its plan.
        return links.stream().map(l -> l.get("testCase") != null ? String.valueOf(((Map<?, ?>) l.get("testCase")).get("name")).replace(TAG + " ", "")
                : (String) ((Map<?, ?>) (l.get("testRun") != null ? l.get("testRun") : l.get("testPlan"))).get("key")).collect(Collectors.toList());
    }

    private static List<Map<?, ?>> tree(String path) {
        // CASE_TQL is appended with '&', so path must already contain a query string.
        return maps(call("GET", "/reports/traceability/" + path + "&" + CASE_TQL, null).list());
    }

    private static Map<Object, Object> overTime(String period) {
        return maps(call("GET", "/reports/issues/overtime?period=" + period + "&" + RUN_TQL, null).list()).stream()
                .collect(Collectors.toMap(d -> ((String) d.get("date")).substring(0, 10), d -> d.get("quantity")));
    }

    private static Map<Object, Object> counts(String dimension, String group, String field) {
        return maps(call("GET", "/reports/issues/" + dimension + "?" + RUN_TQL, null).list()).stream()
                .collect(Collectors.toMap(r -> ((Map<?, ?>) r.get(group)).get(field), r -> r.get("quantity")));
    }

    private static Map<String, Object> options(String list) {
        Map<String, Object> ids = new HashMap<>();
        // If two options share a name, the later id wins.
        maps(call("GET", "/project/10000/" + list, null).list()).forEach(o -> ids.put((String) o.get("name"), o.get("id")));
        return ids;
    }

    private static Map<String, Object> link(int testCase, String issue, Object type) {
        return Map.of("testCaseId", testCase, "issueId", issue, "typeId", type);
    }

    private static Map<String, Object> item(int index, int testCase, Object status, int environment, String user) {
        return Map.of("index", index, "testResults", List.of(Map.of("testCaseId", testCase, "testResultStatusId", status,
                "lastTestResult", true, "environmentId", environment, "userKey", user)));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> maps(Object list) {
        // Unchecked cast: element types are only checked where entries are read.
        return (List<Map<?, ?>>) list;
    }

    private static int id(Reply reply) {
        // A status of 300 or more fails the test with the reply body as its message before the id
        // is read.
        assertTrue(reply.status() < 300, reply.body());
        return (Integer) reply.map().get("id");
    }

    private static String enc(String value) {
        // Encodes a query value as UTF-8 form data, spaces becoming '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static Reply call(String method, String path, Object body) {
        // Every call goes as admin and gets the tests API prefix R.
        return TestHost.call("admin", method, R + path, body);
    }
}
