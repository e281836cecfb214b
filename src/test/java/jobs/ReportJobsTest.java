/*
 * Checks the /report reports of the private REST API, each chosen by projectId, an option naming a
 * filter type and its value. The setup builds one fixed scene: three test cases in folders A,
 * A/Sub and B, two runs in one plan, coverage links, and an issue on one result. The tests then
 * read summaries, effort, coverage, scorecards and traceability, and compare the values worked out
 * from that scene. The static fields hold the ids and keys the setup created. Helpers turn report
 * lists into sets or maps so that order does not matter.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestHost;
import host.TestHost.Reply;

/** The older /report reports of test runs and test cases (projectId + option + value), over the private REST API. */
class ReportJobsTest {

    private static final String R = "/rest/tests/1.0";
    /**
     * Unique per run, so names and folders from earlier runs do not collide.
     */
    private static final String TAG = "j9r" + System.nanoTime();
    private static final Map<String, Object> STATUS = new HashMap<>();
    private static final Map<String, Object> PRIORITY = new HashMap<>();
    /**
     * Test case keys in creation order: 0 login, 1 pay, 2 search; the assertions refer to the
     * cases by these indexes.
     */
    private static final List<String> KEYS = new ArrayList<>();
    private static Object top;
    private static Object iteration;
    private static Object plan;
    /**
     * Each holds only the run's id and key, as returned by run.
     */
    private static Map<String, Object> run1;
    private static Map<String, Object> run2;

    /**
     * Three test cases in folders A, A/Sub and B (the first two with components, labels, priorities and
     * coverage of SHOP-1 and SHOP-2); run 1 (version 1.1, an iteration) passes, fails (with bug SHOP-3) and
     * leaves one not executed; run 2 blocks the first case again. Both runs are in one plan.
     */
    @BeforeAll
    static void setUp() {
        call("PUT", "/project/10000/", Map.of("briledexTestsEnabled", true));
        call("GET", "/project/10000/testresultstatus", null).list().forEach(s -> STATUS.put((String) ((Map<?, ?>) s).get("name"), ((Map<?, ?>) s).get("id")));
        call("GET", "/project/10000/testcasepriority", null).list().forEach(s -> PRIORITY.put((String) ((Map<?, ?>) s).get("name"), ((Map<?, ?>) s).get("id")));
        // The first plan status in the list is used as the plan's status.
        Object draft = ((Map<?, ?>) call("GET", "/project/10000/testplanstatus", null).list().get(0)).get("id");
        top = id(call("POST", "/folder/testcase", Map.of("projectId", 10000, "name", TAG + "A")));
        // The subfolder name is not tagged; its path is /TAGA/Sub.
        Object sub = id(call("POST", "/folder/testcase", Map.of("projectId", 10000, "name", "Sub", "parentId", top)));
        Object other = id(call("POST", "/folder/testcase", Map.of("projectId", 10000, "name", TAG + "B")));
        // Only login has an estimated time, so the effort estimate is its 120000 alone.
        List<Object> cases = List.of(
                testCase("login", Map.of("folderId", top, "componentId", "10000", "labels", List.of(TAG + "ui", TAG + "smoke"), "priorityId", PRIORITY.get("High"), "estimatedTime", 120000)),
                testCase("pay", Map.of("folderId", sub, "componentId", "10001", "labels", List.of(TAG + "ui"), "priorityId", PRIORITY.get("Low"))),
                testCase("search", Map.of("folderId", other)));
        // Creation returns an id, so each key is read back with a GET.
        cases.forEach(c -> KEYS.add((String) call("GET", "/testcase/" + c, null).map().get("key")));
        Object coverage = call("GET", "/tracelinktype/default/testcase", null).map().get("id");
        // login covers issue 10000 and pay covers 10001; search covers nothing, which feeds the
        // null rows of the coverage reports.
        call("POST", "/tracelink/bulk/create", List.of(Map.of("testCaseId", cases.get(0), "issueId", "10000", "typeId", coverage),
                Map.of("testCaseId", cases.get(1), "issueId", "10001", "typeId", coverage)));
        Object chrome = id(call("POST", "/environment", Map.of("projectId", 10000, "name", TAG + " Chrome")));
        iteration = id(call("POST", "/iteration", Map.of("projectId", 10000, "name", TAG + " Sprint")));
        plan = id(call("POST", "/testplan", Map.of("projectId", 10000, "name", TAG + " plan", "statusId", draft)));
        // run1: login passes by admin in the Chrome environment, pay fails by another user, search
        // stays Not Executed with no user and no date.
        run1 = run(Map.of("name", TAG + " one", "projectVersionId", "10001", "iterationId", iteration, "testPlanId", plan),
                result(cases.get(0), "Pass", "admin", Map.of("environmentId", chrome, "executionTime", 60000, "executionDate", "2024-03-01T10:00:00.000Z")),
                result(cases.get(1), "Fail", "JIRAUSER10100", Map.of("executionTime", 30000, "executionDate", "2024-03-02T10:00:00.000Z")),
                result(cases.get(2), "Not Executed", null, Map.of()));
        // run2 blocks login again with no date; it shares the plan, so the plan option counts 3 +
        // 1 = 4 results.
        run2 = run(Map.of("name", TAG + " two", "testPlanId", plan), result(cases.get(0), "Blocked", "JIRAUSER10100", Map.of()));
        // Finds pay's result in run1 by its test case id.
        Object failed = call("GET", "/testrun/" + run1.get("id") + "/testresults", null).list().stream().map(r -> (Map<?, ?>) r)
                .filter(r -> r.get("testCaseId").equals(cases.get(1))).findFirst().orElseThrow().get("id");
        // Links issue 10002 to the failed result; the reports show it as SHOP-3.
        call("PUT", "/testresult/" + failed, Map.of("id", failed, "issueLinks", List.of(Map.of("issueId", "10002"))));
        // An Epic's run, listed under its covered issue by the traceability report.
        call("POST", "/testrun", Map.of("projectId", 10000, "name", TAG + " epic", "issueId", "10000"));
    }

    /**
     * Every runs report below is read for run1 only.
     */
    @Test
    void runReportsCountNameAndDecorateTheResultsOfARun() {
        String run = "option=testRun&value=" + run1.get("id");
        Map<String, Object> summary = report("runs/summary", run);
        // All five statuses are listed, zero counts included.
        assertEquals(Map.of("Not Executed", 1, "In Progress", 0, "Pass", 1, "Fail", 1, "Blocked", 0), byName((List<?>) summary.get("statuses"), "count"));
        Map<?, ?> total = (Map<?, ?>) summary.get("total");
        // Pass and Fail are completed (2), Not Executed remains (1).
        assertEquals(List.of(2, 1), List.of(((Map<?, ?>) total.get("completed")).get("count"), ((Map<?, ?>) total.get("remaining")).get("count")));
        // The unassigned result forms a tester row with a null key, counted as remaining;
        // String.valueOf turns that key into "null".
        assertEquals(Set.of(List.of("JIRAUSER10100", 1, 0), List.of("admin", 1, 0), List.of("null", 0, 1)),
                rows(summary.get("testers"), t -> List.of(String.valueOf(t.get("userKey")), t.get("completed"), t.get("remaining"))));

        Map<String, Object> effort = report("runs/effort", run);
        // Actual is 60000 + 30000 = 90000; variance is 90000 / 120000 = 75%, given as a string
        // with two decimals.
        assertEquals(List.of(120000, 90000, "75.00"), List.of(effort.get("estimated"), effort.get("actual"), effort.get("variance")));
        Map<Object, String> coveredBy = new HashMap<>();
        // Collects the issue each result sits under; search is uncovered and lands under a null
        // issueId.
        list(report("runs/coverage", run).get("coveredIssues"), i -> list(i.get("testResults"), r -> coveredBy.put(r.get("testCaseKey"), String.valueOf(i.get("issueId")))));
        assertEquals(Map.of(KEYS.get(0), "10000", KEYS.get(1), "10001", KEYS.get(2), "null"), coveredBy);
        // Only pay's result carries an issue, so it is the single impacted entry.
        Map<?, ?> impacted = (Map<?, ?>) ((List<?>) report("runs/impactedByIssues", run).get("impactedTestResults")).get(0);
        assertEquals(List.of(KEYS.get(1), "SHOP-3", "Fail"), List.of(impacted.get("testCaseKey"), ((Map<?, ?>) ((List<?>) impacted.get("issues")).get(0)).get("key"), impacted.get("statusName")));
        Map<String, Object> issues = report("runs/issues", run);
        assertEquals(Set.of("SHOP-3"), rows(issues.get("issues"), i -> i.get("key")));
        // Counts issues per tester: the failing user raised one, admin none.
        assertEquals(Set.of(List.of("Tess Tester", 1), List.of("Ada Admin", 0)), rows(issues.get("testers"), t -> List.of(((Map<?, ?>) t.get("user")).get("label"), t.get("count"))));

        String planKey = (String) call("GET", "/testplan/" + plan, null).map().get("key");
        // A missing environment is mapped to "none" so that it can sit in an immutable list.
        assertEquals(Set.of(List.of(KEYS.get(0), "Pass", run1.get("key"), planKey, TAG + " Chrome"), List.of(KEYS.get(1), "Fail", run1.get("key"), planKey, "none"),
                        List.of(KEYS.get(2), "Not Executed", run1.get("key"), planKey, "none")),
                rows(report("runs/testResults", run).get("testResults"), r -> List.of(r.get("testCaseKey"), r.get("statusName"), r.get("testRunKey"), r.get("testPlanKey"),
                        r.get("environment") == null ? "none" : r.get("environment"))));
        Map<?, ?> detailed = (Map<?, ?>) ((List<?>) report("runs/detailed", run).get("testRuns")).get(0);
        // projectVersionId 10001 is reported as version 1.1.
        assertEquals(List.of(TAG + " one", "1.1", iteration, 3), List.of(detailed.get("name"), detailed.get("versionName"), ((Map<?, ?>) detailed.get("iteration")).get("id"),
                ((List<?>) detailed.get("testResults")).size()));
        Map<String, Object> matrix = report("runs/testRunMatrix", run);
        // The matrix has one column per run, here only run1.
        assertEquals(List.of(run1.get("key")), list(matrix.get("testRuns"), r -> r.get("key")));
        assertEquals(Set.of(List.of(KEYS.get(0), STATUS.get("Pass")), List.of(KEYS.get(1), STATUS.get("Fail")), List.of(KEYS.get(2), STATUS.get("Not Executed"))),
                rows(matrix.get("testCases"), c -> List.of(c.get("key"), ((Map<?, ?>) ((Map<?, ?>) ((List<?>) c.get("testResults")).get(0)).get("status")).get("id"))));
    }

    @Test
    void statusAndScorecardsGroupResultsByEachCriterionWithARowForTheRest() {
        String run = "option=testRun&value=" + run1.get("id");
        // One row per component plus a row with null id and name for results without one, the
        // search case.
        assertEquals(Set.of(List.of("10000", "Checkout", 1), List.of("10001", "Catalogue", 1), List.of("null", "null", 1)), scorecard("component", run));
        // subList(1, 3) drops the folder id and compares only the path and total.
        assertEquals(Set.of(List.of("/" + TAG + "A", 1), List.of("/" + TAG + "A/Sub", 1), List.of("/" + TAG + "B", 1)),
                scorecard("folder", run).stream().map(s -> s.subList(1, 3)).collect(Collectors.toSet()));
        // Coverage rows are per covered issue with its summary, plus a null row for uncovered
        // results.
        assertEquals(Set.of(List.of("10000", "Pay for the basket", 1), List.of("10001", "Pay by card", 1), List.of("null", "null", 1)), scorecard("coverage", run));
        assertEquals(Set.of(List.of(run1.get("id").toString(), TAG + " one", 3)), scorecard("testRun", run));
        assertEquals(Set.of(List.of("JIRAUSER10100", "Tess Tester", 1), List.of("admin", "Ada Admin", 1), List.of("null", "null", 1)), scorecard("tester", run));
        Map<?, ?> total = (Map<?, ?>) ((Map<?, ?>) report("runs/scorecard/tester", run).get("total")).get("testCases");
        // Totals: 3 results, 2 completed, 1 remaining, 1 open issue (SHOP-3), none closed.
        assertEquals(List.of(3, 2, 1, 1, 0), List.of(total.get("total"), total.get("completed"), total.get("remaining"), total.get("openIssues"), total.get("closedIssues")));

        Map<String, Object> status = report("runs/status", run);
        // nonZero drops zero counts so each component shows only the status of its one result.
        assertEquals(Set.of(List.of("null", Map.of("Not Executed", 1)), List.of("10000", Map.of("Pass", 1)), List.of("10001", Map.of("Fail", 1))),
                rows(status.get("component"), c -> List.of(String.valueOf(c.get("id")), nonZero(c.get("statuses")))));
    }

    @Test
    void optionsPickTheResultsOfAPlanFolderIterationOrDateRange() {
        // A plan reaches its runs through trace links; a folder adds its subfolders only when asked.
        assertEquals(4, resultCount("option=testPlan&value=" + plan));
        // With subfolders, folder A gives login's two results plus pay's: 3; without them only
        // login's two.
        assertEquals(3, resultCount("option=folder&value=" + top + "&includeSubfolders=true"));
        assertEquals(2, resultCount("option=folder&value=" + top + "&includeSubfolders=false"));
        // Only run1 has the iteration.
        assertEquals(3, resultCount("option=iteration&value=" + iteration));
        // The range starts after login's execution time and ends after pay's, so only pay's result
        // counts; undated results are not included.
        assertEquals(1, resultCount("option=testRun&value=" + run1.get("id") + "&startDate=2024-03-01T22:00:00.000Z&endDate=2024-03-03T00:00:00.000Z"));
        // In a folder the last result of each test case is its newest by execution date; the undated block does not count.
        assertEquals(Map.of("Pass", 1, "Fail", 1), nonZero(report("runs/summary", "option=folder&value=" + top + "&includeSubfolders=true&lastTestResult=true").get("statuses")));

        String run = "option=testRun&value=" + run1.get("id");
        assertEquals(List.of(KEYS.get(1)), testResultKeys(run + "&executedBy=JIRAUSER10100"));
        // Unassigned picks results without a user: the search case's.
        assertEquals(List.of(KEYS.get(2)), testResultKeys(run + "&executedBy=Unassigned"));
        assertEquals(List.of(KEYS.get(0)), testResultKeys(run + "&statusId=" + STATUS.get("Pass")));
        // environmentId -1 picks results without an environment: pay and search.
        assertEquals(Set.of(KEYS.get(1), KEYS.get(2)), new HashSet<>(testResultKeys(run + "&environmentId=-1")));
    }

    @Test
    void lastTestResultLeavesOutSupersededResultsAndTheRunMatrixAlwaysDoes() {
        // A fresh case and run, so the two results counted below are the only ones.
        Object testCase = testCase("retest", Map.of());
        Map<String, Object> run = run(Map.of("name", TAG + " retest"), result(testCase, "Fail", null, Map.of()));
        Map<?, ?> first = (Map<?, ?>) call("GET", "/testrun/" + run.get("id") + "/testresults", null).list().get(0);
        // A second result on the same run item, marked last, supersedes the Fail.
        call("POST", "/testresult", Map.of("testRunItemId", first.get("testRunItemId"), "testRunId", run.get("id"), "testCaseId", testCase,
                "testResultStatusId", STATUS.get("Pass"), "lastTestResult", true));
        String option = "option=testRun&value=" + run.get("id");
        assertEquals(2, resultCount(option));
        assertEquals(1, resultCount(option + "&lastTestResult=true"));
        // Even with lastTestResult=false the matrix shows only the newer Pass.
        assertEquals(List.of(List.of(STATUS.get("Pass"))), list(report("runs/testRunMatrix", option + "&lastTestResult=false").get("testCases"),
                c -> ((List<?>) c.get("testResults")).stream().map(r -> ((Map<?, ?>) ((Map<?, ?>) r).get("status")).get("id")).collect(Collectors.toList())));
    }

    @Test
    void unknownIdsGiveEmptyReportsAndBadParametersFail() {
        // An unknown run id gives empty lists and zero counts, not an error.
        Map<String, Object> empty = report("runs/summary", "option=testRun&value=999999");
        assertEquals(List.of(), empty.get("testers"));
        assertEquals(0, ((Map<?, ?>) ((Map<?, ?>) empty.get("total")).get("completed")).get("count"));
        assertEquals(List.of(), report("runs/testResults", "option=testRun&value=999999").get("testResults"));
        // The option must name a filter type; ids and dates must parse; a folder needs includeSubfolders.
        for (String bad : List.of("option=cycle&value=1", "option=testRun&value=x", "option=testRun&value=1&startDate=2024-03-01",
                "option=folder&value=" + top, "option=testPlan&value=x")) {
            // Called through TestHost directly because call would fail on 500; the date without a
            // time part does not parse.
            assertEquals(500, TestHost.call("admin", "GET", R + "/report/runs/summary?projectId=10000&" + bad, null).status(), bad);
        }
    }

    @Test
    void testCaseSummaryAndTraceabilityOfTheChosenTestCases() {
        // Folder A with subfolders picks login and pay, not search in B.
        Map<String, Object> summary = report("testcases/summary", "option=folder&value=" + top + "&includeSubfolders=true");
        assertEquals(Set.of(KEYS.get(0), KEYS.get(1)), rows(summary.get("testCases"), c -> c.get("key")));
        // Label entries use the label as id; counts drops the null-id entry.
        assertEquals(Map.of(TAG + "ui", 2, TAG + "smoke", 1), counts(summary.get("label")));
        assertEquals(Map.of("10000", 1, "10001", 1), counts(summary.get("component")));
        assertEquals(Map.of(PRIORITY.get("High"), 1, PRIORITY.get("Low"), 1), counts(summary.get("priority")));

        String run = "option=testRun&value=" + run1.get("id");
        Map<String, Object> matrix = report("traceability/matrix", run);
        assertEquals(Set.of("SHOP-1", "SHOP-2"), new HashSet<>((List<?>) matrix.get("issueKeys")));
        // Each case's latest status and covered issue keys; search covers none.
        assertEquals(Set.of(List.of(KEYS.get(0), STATUS.get("Pass"), List.of("SHOP-1")), List.of(KEYS.get(1), STATUS.get("Fail"), List.of("SHOP-2")),
                List.of(KEYS.get(2), STATUS.get("Not Executed"), List.of())), rows(matrix.get("testCases"),
                c -> List.of(c.get("key"), ((Map<?, ?>) c.get("lastTestResultStatus")).get("id"), c.get("issueKeys"))));

        Map<String, Object> traceability = report("traceability/report", run + "&includeTestResults=true&lastTestResult=false");
        // SHOP-1's row lists the run created in setup with issueId 10000.
        Map<?, ?> epic = ((List<?>) traceability.get("coveredIssues")).stream().map(i -> (Map<?, ?>) i).filter(i -> "SHOP-1".equals(i.get("key"))).findFirst().orElseThrow();
        assertTrue(rows(epic.get("testRuns"), r -> r.get("name")).contains(TAG + " epic"), epic.toString());
        assertEquals(Set.of(List.of(KEYS.get(0), List.of("10000"), "Pass", List.of()), List.of(KEYS.get(1), List.of("10001"), "Fail", List.of("SHOP-3")),
                List.of(KEYS.get(2), List.of(), "Not Executed", List.of())), rows(traceability.get("testCases"), c -> {
                    Map<?, ?> result = (Map<?, ?>) ((List<?>) c.get("testResults")).get(0);
                    // Each case's covered issue ids, its first result's status and the issue keys
                    // raised on that result.
                    return List.of(c.get("key"), c.get("coveredIssues"), result.get("statusName"), list(result.get("issues"), i -> i.get("key")));
                }));

        // A saved Jira filter (SHOP-1..3) picks the test cases covering its issues.
        Set<Object> filtered = rows(report("testcases/summary", "option=issueSavedFilter&value=10000").get("testCases"), c -> c.get("key"));
        // Keeps only this class's cases, since other cases in the shared host may cover the same
        // issues.
        filtered.retainAll(KEYS);
        assertEquals(Set.of(KEYS.get(0), KEYS.get(1)), filtered);
    }

    private static Set<List<Object>> scorecard(String type, String option) {
        // id and name pass through String.valueOf, so the rest row reads "null", "null".
        return rows(report("runs/scorecard/" + type, option).get("scorecards"),
                s -> List.of(String.valueOf(s.get("id")), String.valueOf(s.get("name")), ((Map<?, ?>) s.get("testCases")).get("total")));
    }

    private static int resultCount(String option) {
        Map<?, ?> total = (Map<?, ?>) report("runs/summary", option).get("total");
        // completed plus remaining gives every result the option picked.
        return (Integer) ((Map<?, ?>) total.get("completed")).get("count") + (Integer) ((Map<?, ?>) total.get("remaining")).get("count");
    }

    private static List<Object> testResultKeys(String option) {
        return list(report("runs/testResults", option).get("testResults"), r -> r.get("testCaseKey"));
    }

    private static Map<Object, Object> counts(Object entries) {
        Map<Object, Object> counts = new LinkedHashMap<>();
        ((List<?>) entries).forEach(e -> counts.put(((Map<?, ?>) e).get("id"), ((Map<?, ?>) e).get("count")));
        // Drops the entry with a null id, which holds the items without a value.
        counts.remove(null);
        return counts;
    }

    private static Map<Object, Object> byName(List<?> entries, String value) {
        // Collectors.toMap fails on a repeated name.
        return entries.stream().map(e -> (Map<?, ?>) e).collect(Collectors.toMap(e -> e.get("name"), e -> e.get(value)));
    }

    /** The status counts above zero, by status name. */
    private static Map<Object, Object> nonZero(Object statuses) {
        Map<Object, Object> counts = byName((List<?>) statuses, "count");
        // Removes the zero counts in place, through the map's value view.
        counts.values().removeIf(count -> count.equals(0));
        return counts;
    }

    private static <T> List<T> list(Object entries, Function<Map<?, ?>, T> item) {
        return ((List<?>) entries).stream().map(e -> item.apply((Map<?, ?>) e)).collect(Collectors.toList());
    }

    private static <T> Set<T> rows(Object entries, Function<Map<?, ?>, T> item) {
        // Turns the list into a set, so order is ignored and equal rows collapse.
        return new HashSet<>(list(entries, item));
    }

    private static Map<String, Object> report(String report, String query) {
        // Every report is read for project 10000; the query adds the option and its value.
        return call("GET", "/report/" + report + "?projectId=10000&" + query, null).map();
    }

    private static Object testCase(String name, Map<String, Object> fields) {
        Map<String, Object> all = new HashMap<>(fields);
        // Project and tagged name are put last, so they override anything in fields.
        all.putAll(Map.of("projectId", 10000, "name", TAG + " " + name));
        return id(call("POST", "/testcase", all));
    }

    private static Map<String, Object> result(Object testCase, String status, String user, Map<String, Object> fields) {
        Map<String, Object> result = new HashMap<>(fields);
        // Every result is marked as its item's last result.
        result.putAll(Map.of("testCaseId", testCase, "testResultStatusId", STATUS.get(status), "lastTestResult", true));
        // Without a user the key is left out, so the result stays unassigned.
        if (user != null) {
            result.put("userKey", user);
        }
        return result;
    }

    @SafeVarargs
    private static Map<String, Object> run(Map<String, Object> fields, Map<String, Object>... results) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> result : results) {
            // Each result gets its own item, indexed 0, 1, 2 in argument order.
            items.add(Map.of("index", items.size(), "testResults", List.of(result)));
        }
        Map<String, Object> run = new HashMap<>(fields);
        run.putAll(Map.of("projectId", 10000, "testRunItems", items));
        Object id = id(call("POST", "/testrun", run));
        // Re-reads the run for its key, since the create reply is only used for its id.
        return call("GET", "/testrun/" + id + "?fields=id,key", null).map();
    }

    private static Object id(Reply reply) {
        return reply.map().get("id");
    }

    private static Reply call(String method, String path, Object body) {
        Reply reply = TestHost.call("admin", method, R + path, body);
        // Any status from 300 up fails the test, with method, path, status and body in the
        // message.
        assertTrue(reply.status() < 300, method + " " + path + " -> " + reply.status() + " " + reply.body());
        return reply;
    }
}
