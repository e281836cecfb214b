/*
 * Builds one fixed data set once and checks the test-result report endpoints against it: paged and
 * detailed lists, status and effort summaries, scorecards, matrices, issue impact, spreadsheet
 * export, empty reports and refused queries. setUp creates cases, environments, runs, results and
 * issue links through the REST API. It fills STATUS (status name to id) and KEYS (short case name,
 * or "plan", to key), which the tests read later. Every report call goes through report or get,
 * which scope the query to a label made unique for each class load. The small static helpers
 * unwrap JSON replies into lists, maps and short strings that the assertions can compare.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestHost;
import host.TestHost.Reply;

/**
 * Test result reports over TQL. Three cases labelled TAG run in two runs: R1 (version 1.1, an
 * iteration, a plan) holds A Pass by tess, B Fail by dev with issue SHOP-3 and C not executed; R2 holds A Fail and
 * B Pass, both by tess. A's step "Pay" in R1 also reports SHOP-3. Every query is scoped by the label. A plain-text
 * case D of a label of its own (OWN) runs in R3, by dev in e1 with issue SHOP-3 and a file on the result, and in R4,
 * not executed and with no environment. A case W of a label of its own (WEEK) runs in R5, passed on Saturday 2024-03-02.
 */
class TestResultReportJobsTest {

    private static final String R = "/rest/tests/1.0";
    /**
     * Base of every report endpoint; get appends the report path, then "?tql=" and the encoded
     * query.
     */
    private static final String REPORTS = R + "/reports/testresults";
    /**
     * The nanoTime suffix makes the label and name prefix new on each class load. Run names are
     * TAG + " " + name, so substring(TAG.length() + 1) gets back the short run name, e.g. "R1".
     */
    private static final String TAG = "j11r" + System.nanoTime();
    /**
     * D and W carry only these labels, so TAG-scoped reports never count them; only queries that
     * name OWN or WEEK see them.
     */
    private static final String OWN = TAG + "own";
    private static final String WEEK = TAG + "week";
    /**
     * Filled at the start of setUp and read by run and execute; a status name that is missing here
     * gives a null id.
     */
    private static final Map<String, Object> STATUS = new HashMap<>();
    /**
     * Written by testCase under the short case name and under "plan" for the plan key; tests
     * compare report keys against it.
     */
    private static final Map<String, Object> KEYS = new HashMap<>();

    @BeforeAll
    static void setUp() {
        call("PUT", R + "/project/10000/", Map.of("briledexTestsEnabled", true));
        // Caches status ids by name, because result bodies refer to statuses by id.
        call("GET", R + "/project/10000/testresultstatus", null).list().forEach(s -> STATUS.put((String) ((Map<?, ?>) s).get("name"), ((Map<?, ?>) s).get("id")));
        Map<String, Object> priorities = new HashMap<>();
        call("GET", R + "/project/10000/testcasepriority", null).list().forEach(p -> priorities.put((String) ((Map<?, ?>) p).get("name"), ((Map<?, ?>) p).get("id")));
        // Only A goes into this folder, so the folder scorecard splits into a TAG group and a null
        // group.
        Object folder = id(call("POST", R + "/folder/testcase", Map.of("projectId", 10000, "name", TAG)));
        Object e1 = id(call("POST", R + "/environment", Map.of("projectId", 10000, "name", TAG + "-e1")));
        Object e2 = id(call("POST", R + "/environment", Map.of("projectId", 10000, "name", TAG + "-e2")));
        Object iteration = id(call("POST", R + "/iteration", Map.of("projectId", 10000, "name", TAG + "-it")));
        // A gets two steps, so each of its results later gets the step results "Open" and "Pay"
        // from run.
        Object a = testCase("A", Map.of("folderId", folder, "componentId", "10000", "priorityId", priorities.get("High"), "testScript", steps("Open", "Pay")));
        Object b = testCase("B", Map.of("componentId", "10001", "priorityId", priorities.get("Low"), "testScript", steps("Search")));
        // C has no component and no steps, so it lands in the null component group.
        Object c = testCase("C", Map.of("priorityId", priorities.get("Normal")));
        Object coverage = id(call("GET", R + "/tracelinktype/default/testcase", null));
        // A and B each cover a different issue and C covers none, which gives the coverage reports
        // their two named groups.
        call("POST", R + "/tracelink/bulk/create", List.of(Map.of("testCaseId", a, "issueId", "10001", "typeId", coverage),
                Map.of("testCaseId", b, "issueId", "10003", "typeId", coverage)));
        Map<String, Object> plan = call("POST", R + "/testplan", Map.of("projectId", 10000, "name", TAG + " plan")).map();
        KEYS.put("plan", plan.get("key"));
        // Only R1 carries a version, an iteration and a plan; R2's results fall into the null
        // version group and outside the plan.
        List<Map<String, Object>> r1 = run("R1", Map.of("projectVersionId", "10001", "iterationId", iteration, "testPlanId", plan.get("id")), a, b, c);
        List<Map<String, Object>> r2 = run("R2", Map.of(), a, b);
        // Argument order is actual time, then estimated time: A in R1 ran 60000 against an
        // estimate of 90000.
        execute(r1.get(0), "Pass", "JIRAUSER10100", e1, 60000, 90000, "2024-03-05T10", Map.of());
        execute(r1.get(1), "Fail", "JIRAUSER10101", e2, 120000, 90000, "2024-03-06T10", Map.of());
        // C only gets an estimate and stays Not Executed, with no user, environment or date; it
        // forms the null groups in the tester and environment reports.
        call("PUT", R + "/testresult/" + r1.get(2).get("id"), Map.of("id", r1.get(2).get("id"), "estimatedTime", 60000));
        // The only result with an assignee, which the ASSIGNED_TO scorecard relies on.
        execute(r2.get(0), "Fail", "JIRAUSER10100", e1, 30000, 30000, "2024-03-12T10", Map.of("assignedTo", "JIRAUSER10101"));
        execute(r2.get(1), "Pass", "JIRAUSER10100", e2, 45000, 60000, "2024-03-12T11", Map.of());
        Object reported = id(call("GET", R + "/tracelinktype/default/testresult", null));
        // Finds the step result of A's R1 result whose description is "Pay"; orElseThrow fails
        // setUp if run did not copy the steps.
        Object pay = ((List<?>) call("GET", R + "/testresult/" + r1.get(0).get("id"), null).map().get("testScriptResults")).stream()
                .map(s -> (Map<?, ?>) s).filter(s -> "Pay".equals(s.get("description"))).findFirst().orElseThrow().get("id");
        // One link goes on B's R1 result as a whole and one on A's "Pay" step only; this tells
        // result-level issues apart from step-level ones.
        call("POST", R + "/tracelink/testresult/bulk/create", List.of(Map.of("testResultId", r1.get(1).get("id"), "issueId", "10002", "typeId", reported),
                Map.of("testResultId", r1.get(0).get("id"), "testScriptResultId", pay, "issueId", "10002", "typeId", reported)));

        // A plain-text script has no steps, so D's results have no step results.
        Object d = testCase("D", Map.of("labels", List.of(OWN), "testScript", Map.of("plainTextScript", Map.of("text", "Pay by card"))));
        Map<String, Object> r3 = run("R3", Map.of(), d).get(0);
        execute(r3, "Fail", "JIRAUSER10101", e1, 1000, 1000, "2024-03-13T10", Map.of());
        call("POST", R + "/tracelink/testresult/bulk/create", List.of(Map.of("testResultId", r3.get("id"), "issueId", "10002", "typeId", reported)));
        // Puts a file on D's R3 result for the detailed report to list.
        assertEquals(200, TestHost.upload("admin", R + "/testresult/" + r3.get("id") + "/attachment", "d.txt", new byte[]{1}).status());
        // R4 is never executed, so D's result there has no environment and stays Not Executed.
        run("R4", Map.of(), d);
        // W runs on a Saturday, which places it in the week that starts on the Monday of the month
        // before.
        execute(run("R5", Map.of(), testCase("W", Map.of("labels", List.of(WEEK)))).get(0), "Pass", "JIRAUSER10100", e1, 1000, 1000, "2024-03-02T10", Map.of());
    }

    @Test
    void resultListIsPagedNewestFirstAndDetailedReportGroupsByRun() {
        // startAt=1 skips the newest of the five results by execution date, B's R2 result at
        // 11:00. That leaves A's R2 result at 10:00 and B's failed R1 result from 03-06.
        Map<String, Object> page = report("/", "&maxResults=2&startAt=1").map();
        assertEquals(5, page.get("total"));
        assertEquals(List.of(List.of(KEYS.get("A"), "R2", "Fail"), List.of(KEYS.get("B"), "R1", "Fail")),
                rows(page.get("results")).stream().map(r -> List.of(at(r, "testCase", "key"), at(r, "testRun", "name").toString().substring(TAG.length() + 1),
                        at(r, "status", "name"))).collect(Collectors.toList()));

        // Chosen fields come from the joined tables; users resolve to names, a result nobody ran to an empty user.
        List<Map<String, Object>> custom = rows(report("/", "&fields=key,userKey,assignedTo,testCase(key,priority(name))").map().get("results"));
        // Same newest-first order as above; the last entry is C, which has no user, so the name is
        // null and String.valueOf gives "null".
        assertEquals(List.of("Tess Tester", "Tess Tester", "Dev Eloper", "Tess Tester", "null"),
                custom.stream().map(r -> String.valueOf(at(r, "user", "name"))).collect(Collectors.toList()));
        // Index 1 is A's R2 result, the one given an assignee in setUp.
        assertEquals("Dev Eloper", at(custom.get(1), "assignedToUser", "name"));
        assertEquals("Normal", ((Map<?, ?>) at(custom.get(4), "testCase", "priority")).get("name"));

        Map<Object, Object> issuesByRunAndCase = new TreeMap<>();
        // Keys are short run name plus case name. Each value lists the result's own issue keys
        // first, then one "description:[keys]" entry for each step.
        for (Map<String, Object> group : rows(report("/detailed", "").map().get("testRunsDetailReports"))) {
            for (Map<String, Object> result : rows(group.get("testResults"))) {
                List<Object> issues = new ArrayList<>(keys(result.get("issues")));
                rows(result.get("testScriptResults")).forEach(step -> issues.add(step.get("description") + ":" + keys(step.get("issues"))));
                issuesByRunAndCase.put(at(group, "testRun", "name").toString().substring(TAG.length() + 1) + " " + at(result, "testCase", "name"), issues);
            }
        }
        assertEquals(Map.of("R1 " + TAG + " A", List.of("Open:[]", "Pay:[SHOP-3]"), "R1 " + TAG + " B", List.of("SHOP-3", "Search:[]"),
                "R1 " + TAG + " C", List.of(), "R2 " + TAG + " A", List.of("Open:[]", "Pay:[]"), "R2 " + TAG + " B", List.of("Search:[]")), issuesByRunAndCase);

        // A result without step results (D's in R3) has its own issues and files too.
        Map<String, Object> d = rows(rows(get("/detailed", "testCase.labelName = '" + OWN + "'", "").map().get("testRunsDetailReports")).stream()
                .filter(g -> (TAG + " R3").equals(at(g, "testRun", "name"))).findFirst().orElseThrow().get("testResults")).get(0);
        assertEquals(List.of("SHOP-3"), keys(d.get("issues")));
        assertEquals(List.of("d.txt"), rows(d.get("attachments")).stream().map(a -> a.get("name")).collect(Collectors.toList()));
    }

    @Test
    void statusSummariesCountEachGroupIncludingResultsWithoutOne() {
        List<Object> byStatus = report("/summary/status", "").list();
        // Five results in all: Pass 2/5 = 40.0, Fail 2/5 = 40.0 and Not Executed 1/5 = 20.0.
        assertEquals(Map.of("Pass", "2/40.0", "Fail", "2/40.0", "Not Executed", "1/20.0"), byStatus.stream().map(s -> (Map<?, ?>) s)
                .collect(Collectors.toMap(s -> at(s, "status", "name"), s -> s.get("quantity") + "/" + s.get("percentage"))));
        String split = "{Fail=1, Pass=1}";
        // A's two results ran in e1 and B's two in e2, one Pass and one Fail each; C has no
        // environment.
        assertEquals(Map.of(TAG + "-e1", split, TAG + "-e2", split, "null", "{Not Executed=1}"), summary("environment", "environment", "name"));
        // tess ran A in R1 and both R2 results, which gives Pass 2 and Fail 1.
        assertEquals(Map.of("Tess Tester", "{Fail=1, Pass=2}", "Dev Eloper", "{Fail=1}", "null", "{Not Executed=1}"), summary("tester", "user", "name"));
        assertEquals(Map.of("Checkout", split, "Catalogue", split, "null", "{Not Executed=1}"), summary("component", "component", "name"));
        // R1's three results carry version 1.1; the two R2 results have no version.
        assertEquals(Map.of("1.1", "{Fail=1, Not Executed=1, Pass=1}", "null", split), summary("projectversion", "version", "name"));
        // C covers no issue, yet no null group appears here, unlike in the coverage scorecard
        // below.
        assertEquals(Map.of("SHOP-2", split, "SHOP-4", split), summary("coverage", "issue", "key"));
        assertEquals(Map.of("SHOP-1", "{Fail=2, Pass=2}"), summary("epic", "issue", "key"));
        // Only R1 belongs to the plan, so C's Not Executed result is counted here along with A and
        // B.
        assertEquals(Map.of(TAG + " plan", "{Fail=1, Not Executed=1, Pass=1}"), summary("testplan", "testPlan", "name"));
        assertEquals(Map.of(TAG, "{Fail=2, Not Executed=1, Pass=2}"), summary("label", "label", "name"));
    }

    @Test
    void effortSumsEstimatedAndActualTimeOverallByTesterAndOverTime() {
        // Estimates 90000+90000+60000+30000+60000 = 330000; actual times 60000+120000+30000+45000
        // = 255000. Remaining is 330000-255000 = 75000, and variation is 75000/330000 = 22.73%.
        assertEquals(Map.of("estimated", 330000, "actual", 255000, "remaining", 75000, "variation", 22.73), report("/summary/effort", "").map());
        // tess: estimates 90000+30000+60000 = 180000, actual 60000+30000+45000 = 135000, variation
        // 25.0. dev ran over (120000 against 90000) and shows 0.0, not a negative value. C has
        // only its 60000 estimate.
        assertEquals(Map.of("Tess Tester", "180000/135000/25.0", "Dev Eloper", "90000/120000/0.0", "null", "60000/0/100.0"),
                report("/summary/effort/tester", "&tester=EXECUTED_BY").list().stream().map(e -> (Map<?, ?>) e).collect(Collectors.toMap(
                        e -> String.valueOf(at(e, "user", "name")), e -> e.get("estimated") + "/" + e.get("actual") + "/" + e.get("variation"))));
        // 03-05 and 03-06 fall in the week of Monday 03-04 (60000+120000), and the two 03-12
        // results fall in the week of 03-11 (30000+45000).
        assertEquals(Map.of("2024-03-04", 180000, "2024-03-11", 75000), report("/summary/effort/overtime", "&period=WEEK").list().stream()
                .map(e -> (Map<?, ?>) e).collect(Collectors.toMap(e -> e.get("date").toString().substring(0, 10), e -> e.get("actual"))));
        // A week starting in the month before falls under that Monday's date.
        assertEquals(List.of("2024-02-26=1000"), get("/summary/effort/overtime", "testCase.labelName = '" + WEEK + "'", "&period=WEEK").list().stream()
                .map(e -> (Map<?, ?>) e).map(e -> e.get("date").toString().substring(0, 10) + "=" + e.get("actual")).collect(Collectors.toList()));
    }

    @Test
    void scorecardsAddEffortStatusesAndIssuesPerGroupAndInTotal() {
        // Each line reads total, completed, estimate and open issues. tess has 3 results, all
        // completed, estimates 180000, and one open issue (on A's "Pay" step in R1).
        Map<String, Object> byTester = report("/scorecard/tester", "").map();
        assertEquals(Map.of("Tess Tester", "3 done 3 est 180000 open 1", "Dev Eloper", "1 done 1 est 90000 open 1", "null", "1 done 0 est 60000 open 0"),
                scorecard(byTester, "user", "name"));
        // Totals: 5 results, 4 completed (all but C), 330000 estimated, and 2 open issues, the one
        // counted in each of two tester groups.
        assertEquals("5 done 4 est 330000 open 2", line((Map<?, ?>) byTester.get("totals")));
        // R1 estimates 90000+90000+60000 = 240000 with one open issue; R2 estimates 30000+60000 =
        // 90000 with none.
        assertEquals(Map.of(TAG + " R1", "3 done 2 est 240000 open 1", TAG + " R2", "2 done 2 est 90000 open 0"), scorecard(report("/scorecard/testrun", "").map(), "testRun", "name"));
        // A's group adds 90000+30000 = 120000, B's adds 90000+60000 = 150000, and C, which covers
        // nothing, forms the null group with its 60000.
        assertEquals(Map.of("SHOP-2", "2 done 2 est 120000 open 1", "SHOP-4", "2 done 2 est 150000 open 1", "null", "1 done 0 est 60000 open 0"),
                scorecard(report("/scorecard/coverage", "").map(), "issue", "key"));
        // The folder holds only A (120000); B and C without a folder add 150000+60000 = 210000.
        assertEquals(Map.of(TAG, "2 done 2 est 120000 open 1", "null", "3 done 2 est 210000 open 1"), scorecard(report("/scorecard/folder", "").map(), "folder", "name"));
        // By assignee, a group's issues are those of its own results: B's SHOP-3 in R1 is in the unassigned group.
        assertEquals(Map.of("Dev Eloper", "1 done 1 est 30000 open 0", "null", "4 done 3 est 300000 open 1"),
                scorecard(report("/scorecard/tester", "&tester=ASSIGNED_TO").map(), "user", "name"));
    }

    @Test
    void matricesProgressAndResultsOverTime() {
        Map<Object, Object> byRun = new HashMap<>();
        // Keys are case@environment; each value lists the statuses of that row's results in run
        // order, R1 before R2.
        report("/matrix/testrun", "").list().forEach(row -> byRun.put(at((Map<?, ?>) row, "testCase", "name") + "@" + at((Map<?, ?>) row, "environment", "name"),
                rows(((Map<?, ?>) row).get("testRuns")).stream().map(r -> at(r, "status", "name")).collect(Collectors.toList())));
        assertEquals(Map.of(TAG + " A@" + TAG + "-e1", List.of("Pass", "Fail"), TAG + " B@" + TAG + "-e2", List.of("Fail", "Pass"),
                TAG + " C@null", List.of("Not Executed")), byRun);
        // A test case with results both in and out of an environment has a row for each.
        assertEquals(List.of(TAG + " D@null" + List.of("Not Executed"), TAG + " D@" + TAG + "-e1" + List.of("Fail")), get("/matrix/testrun", "testCase.labelName = '" + OWN + "'", "")
                .list().stream().map(row -> (Map<?, ?>) row).map(row -> at(row, "testCase", "name") + "@" + at(row, "environment", "name")
                        + rows(row.get("testRuns")).stream().map(r -> at(r, "status", "name")).collect(Collectors.toList())).collect(Collectors.toList()));
        // Per environment only the newest result of each test case counts; results never run have none.
        assertEquals(Map.of(TAG + " A", List.of(TAG + "-e1:Fail"), TAG + " B", List.of(TAG + "-e2:Pass")), report("/matrix/environment", "").list().stream()
                .map(row -> (Map<?, ?>) row).collect(Collectors.toMap(row -> at(row, "testCase", "name"), row -> rows(row.get("environments")).stream()
                        .map(e -> at(e, "environment", "name") + ":" + at(e, "status", "name")).collect(Collectors.toList()))));
        assertEquals(2, report("/matrix/overtime", "").list().size());
        // Values are remaining/completed; C is the only result still remaining, under the null
        // user.
        assertEquals(Map.of("Tess Tester", "0/3", "Dev Eloper", "0/1", "null", "1/0"), report("/progress/summary/tester", "").list().stream().map(p -> (Map<?, ?>) p)
                .collect(Collectors.toMap(p -> String.valueOf(at(p, "user", "name")), p -> p.get("remaining") + "/" + p.get("completed"))));
        // Dates are sorted before printing so the string does not depend on the order the server
        // returns.
        assertEquals(Map.of("Pass", "[2024-03-05=1, 2024-03-12=1]", "Fail", "[2024-03-06=1, 2024-03-12=1]"), report("/overtime", "&period=DAY").list().stream()
                .map(s -> (Map<?, ?>) s).collect(Collectors.toMap(s -> at(s, "status", "name"), s -> rows(s.get("dates")).stream()
                        .map(d -> d.get("date").toString().substring(0, 10) + "=" + d.get("count")).sorted().collect(Collectors.toList()).toString())));
    }

    @Test
    void planClausesWithEqualsKeepOnlyResultsOfRunsInThePlan() {
        // Both the plan key and the project key of the plan reach only R1, the run linked to the
        // plan, so R2 drops out.
        for (String clause : List.of("testPlan.key = '" + KEYS.get("plan") + "'", "testPlan.projectKey = 'SHOP'")) {
            assertEquals(List.of("R1", "R1", "R1"), rows(get("/", "testCase.labelName = '" + TAG + "' AND " + clause, "").map().get("results")).stream()
                    .map(r -> at(r, "testRun", "name").toString().substring(TAG.length() + 1)).collect(Collectors.toList()), clause);
        }
    }

    @Test
    void onlyResultsWithReportedIssuesAreListed() {
        // toMap throws on a duplicate key, so this also shows each case appears once; only the R1
        // results of A and B carry reported issues.
        assertEquals(Map.of(KEYS.get("A"), List.of("SHOP-3"), KEYS.get("B"), List.of("SHOP-3")), report("/impactedbyissues", "").list().stream()
                .map(r -> (Map<?, ?>) r).collect(Collectors.toMap(r -> at(r, "testCase", "key"), r -> keys(r.get("issues")))));
    }

    @Test
    void exportWritesEveryResultToATemporarySpreadsheet() throws Exception {
        // The export call answers with an id, which is then fetched as an attachment file.
        Object id = report("/export", "").map().get("id");
        // The file is fetched as raw bytes over HTTP, with the same admin account as the other
        // calls.
        HttpRequest download = HttpRequest.newBuilder(URI.create("http://localhost:" + TestHost.host().port() + R + "/attachment/" + id))
                .header("Accept", "application/octet-stream")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        byte[] file = HttpClient.newHttpClient().send(download, HttpResponse.BodyHandlers.ofByteArray()).body();
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0);
        List<String> header = cells(sheet.getRow(0));
        List<List<String>> rows = new ArrayList<>();
        // The sheet ends in one empty row.
        assertEquals(-1, sheet.getRow(sheet.getLastRowNum()).getLastCellNum());
        // Starts after the header row and stops before the empty last row.
        for (int i = 1; i < sheet.getLastRowNum(); i++) {
            List<String> row = cells(sheet.getRow(i));
            // Columns are picked by header name, so the column order of the sheet does not matter.
            rows.add(List.of("Test Case.Name", "Test Cycle.Name", "Execution.Result", "Execution.Linked Issues").stream()
                    .map(column -> row.get(header.indexOf(column))).collect(Collectors.toList()));
        }
        // Sorts by run name and then case name, which makes the order match the expected list.
        rows.sort(Comparator.comparing(row -> row.get(1) + row.get(0)));
        assertEquals(List.of(List.of(TAG + " A", TAG + " R1", "Pass", "SHOP-3"), List.of(TAG + " B", TAG + " R1", "Fail", "SHOP-3"),
                List.of(TAG + " C", TAG + " R1", "Not Executed", ""), List.of(TAG + " A", TAG + " R2", "Fail", ""), List.of(TAG + " B", TAG + " R2", "Pass", "")), rows);
    }

    @Test
    void queriesMatchingNothingGiveEmptyReports() {
        // No case carries this label, so every report below works on an empty set.
        String none = "testCase.labelName = '" + TAG + "-none'";
        assertEquals(0, get("/", none, "").map().get("total"));
        assertEquals(List.of(), get("/summary/tester", none, "").list());
        // Null-valued keys are dropped first, so only the three totals that must read zero are
        // compared.
        assertEquals(Map.of("estimated", 0, "actual", 0, "remaining", 0), withoutNull(get("/summary/effort", none, "").map()));
        assertEquals(Map.of("data", List.of()), withoutNull(get("/scorecard/tester", none, "").map()));
        assertEquals(List.of(), get("/impactedbyissues", none, "").list());
    }

    @Test
    void badQueriesAndParametersAreRefused() {
        // An unknown field, a clause cut off after "=", a tester mode that is a user key, and a
        // lower-case period are each expected to fail with status 500.
        for (String path : List.of("/?tql=" + enc("testResult.nosuchfield = 'x'"), "/summary/status?tql=" + enc("testCase.labelName ="),
                "/scorecard/tester?tester=JIRAUSER10100", "/overtime?period=day")) {
            assertEquals(500, TestHost.call("admin", "GET", REPORTS + path, null).status(), path);
        }
    }

    /**
     * Fails at once with method, path, status and body on any status of 300 or more; setUp relies
     * on this to stop on the first failed step.
     */
    private static Reply call(String method, String path, Object body) {
        Reply reply = TestHost.call("admin", method, path, body);
        assertTrue(reply.status() < 300, method + " " + path + " -> " + reply.status() + " " + reply.body());
        return reply;
    }

    private static Object id(Reply reply) {
        return reply.map().get("id");
    }

    private static Map<String, Object> steps(String... descriptions) {
        List<Map<String, Object>> steps = new ArrayList<>();
        for (String description : descriptions) {
            // Each step's index is its position in the argument list, starting at 0.
            steps.add(Map.of("index", steps.size(), "description", description));
        }
        return Map.of("stepByStepScript", Map.of("steps", steps));
    }

    private static Object testCase(String name, Map<String, Object> fields) {
        // The TAG label is only a default that fields may replace, as D and W do. projectId and
        // name are put last so fields can never change them.
        Map<String, Object> body = new HashMap<>(Map.of("labels", List.of(TAG)));
        body.putAll(fields);
        body.putAll(Map.of("projectId", 10000, "name", TAG + " " + name));
        Map<String, Object> created = call("POST", R + "/testcase", body).map();
        KEYS.put(name, created.get("key"));
        return created.get("id");
    }

    /** A run with one item a test case; each result gets its steps from the test case. */
    private static List<Map<String, Object>> run(String name, Map<String, Object> fields, Object... caseIds) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object caseId : caseIds) {
            // Each case gets its own item, holding one Not Executed result marked as the last
            // result.
            items.add(Map.of("index", items.size(), "testResults", List.of(Map.of("testCaseId", caseId, "testResultStatusId", STATUS.get("Not Executed"), "lastTestResult", true))));
        }
        Map<String, Object> body = new HashMap<>(fields);
        body.putAll(Map.of("projectId", 10000, "name", TAG + " " + name, "testRunItems", items));
        List<Map<String, Object>> results = rows(call("GET", R + "/testrun/" + id(call("POST", R + "/testrun", body)) + "/testresults", null).list());
        // Sorting by item id puts the results back in the order of caseIds, so callers can index
        // them as r1.get(0) for A.
        results.sort((x, y) -> (Integer) x.get("testRunItemId") - (Integer) y.get("testRunItemId"));
        // Copies the test case's steps into each result; A's and B's results get their step
        // results here.
        results.forEach(result -> call("PUT", R + "/testresult/" + result.get("id") + "/updatetestscripts", null));
        return results;
    }

    private static void execute(Map<String, Object> result, String status, String user, Object environment, int actual, int estimated, String when, Map<String, Object> more) {
        Map<String, Object> body = new HashMap<>(more);
        // more is copied first so these fields win on a clash. The date is completed to the full
        // hour, e.g. "2024-03-05T10" becomes "2024-03-05T10:00:00.000Z".
        body.putAll(Map.of("id", result.get("id"), "testResultStatusId", STATUS.get(status), "userKey", user, "environmentId", environment,
                "executionTime", actual, "estimatedTime", estimated, "executionDate", when + ":00:00.000Z"));
        call("PUT", R + "/testresult/" + result.get("id"), body);
    }

    private static String enc(String tql) {
        return URLEncoder.encode(tql, StandardCharsets.UTF_8);
    }

    private static Reply get(String path, String tql, String params) {
        return call("GET", REPORTS + path + "?tql=" + enc(tql) + params, null);
    }

    private static Reply report(String path, String params) {
        // Scopes every report to the cases labelled TAG, which leaves out D, W and data from other
        // tests.
        return get(path, "testCase.labelName = '" + TAG + "'", params);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object list) {
        // Returns a fresh mutable copy, so callers such as run can sort it; null becomes an empty
        // list.
        return list == null ? List.of() : new ArrayList<>((List<Map<String, Object>>) list);
    }

    private static Object at(Map<?, ?> map, String child, String field) {
        Object value = map.get(child);
        // A missing child object gives null, not an exception, e.g. the user of a result nobody
        // ran.
        return value == null ? null : ((Map<?, ?>) value).get(field);
    }

    private static List<Object> keys(Object issues) {
        return rows(issues).stream().map(i -> i.get("key")).collect(Collectors.toList());
    }

    private static Map<String, Object> withoutNull(Map<String, Object> map) {
        // Changes the given map in place and returns it.
        map.values().removeIf(v -> v == null);
        return map;
    }

    /** Group name → status counts, e.g. {"Checkout": "{Fail=1, Pass=1}"}; a group without a value is "null". */
    private static Map<String, String> summary(String dimension, String group, String field) {
        // Status counts go into a TreeMap so their string is sorted by name, e.g. "{Fail=1,
        // Pass=1}"; a null group value prints as "null".
        return report("/summary/" + dimension, "").list().stream().map(g -> (Map<?, ?>) g).collect(Collectors.toMap(g -> String.valueOf(at(g, group, field)),
                g -> new TreeMap<>(rows(g.get("results")).stream().collect(Collectors.toMap(s -> at(s, "status", "name"), s -> s.get("quantity")))).toString()));
    }

    private static Map<String, String> scorecard(Map<String, Object> scorecard, String group, String field) {
        // Groups the scorecard's data by the named child field; toMap fails on two groups with the
        // same name.
        return rows(scorecard.get("data")).stream().collect(Collectors.toMap(g -> String.valueOf(at(g, group, field)), TestResultReportJobsTest::line));
    }

    private static String line(Map<?, ?> group) {
        // Builds "total done completed est estimated open open", e.g. "3 done 3 est 180000 open
        // 1".
        return at(group, "executionsSummary", "total") + " done " + at(group, "executionsSummary", "completed") + " est " + at(group, "effort", "estimated")
                + " open " + at(group, "issues", "open");
    }

    private static List<String> cells(Row row) {
        DataFormatter formatter = new DataFormatter();
        List<String> cells = new ArrayList<>();
        // getLastCellNum is one past the last cell index. Missing cells become "" so positions
        // still line up with the header.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            cells.add(row.getCell(i) == null ? "" : formatter.formatCellValue(row.getCell(i)));
        }
        return cells;
    }
}
