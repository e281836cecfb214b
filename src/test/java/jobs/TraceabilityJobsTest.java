/*
 * Exercises the traceability REST endpoints in project 10000: issue links to cases, results and
 * runs, the issue trace-link panels, creating and deleting trace links, Confluence page links, and
 * the Confluence search through the application link. setUp runs first and fills the shared static
 * state. TYPE maps each default link type's systemKey to its id, draft and pass hold status ids,
 * and case1, case2, plan, run and results are the objects the tests link. Other classes link the
 * same issues, so nearly every read is narrowed with mine, linked or names to this class's ids or
 * to names starting with TAG.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.TestHost;
import host.TestHost.Reply;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue links, the issue's trace-link panels, creating and deleting trace links,
 * Confluence page links and the Confluence search through the application link, in SHOP. Other
 * classes link the same issues, so only this class's own cases, runs and plans are looked at.
 */
class TraceabilityJobsTest {

    private static final String R = "/rest/tests/1.0";
    /**
     * This application link id is sent with each Confluence page link, and the forbidden search
     * reply is expected to name it in its authorization URI.
     */
    private static final String APP = "144880e9-a353-312f-9412-ed028e8166fa";
    /**
     * The nanoTime suffix gives this run's objects unique names; linked and names keep only rows
     * whose names start with it.
     */
    private static final String TAG = "j8" + System.nanoTime();
    /**
     * Filled in setUp under the keys COVERAGE, RELATED and BLOCKS. link() and page() read from it,
     * so both only work after setUp has run.
     */
    private static final Map<String, Object> TYPE = new HashMap<>();
    private static Object pass;
    private static Object draft;
    private static int case1;
    private static int case2;
    private static int plan;
    private static int run;
    /**
     * Ids of the run's results in the order the server lists them, one per case; tests use the
     * first and second entries.
     */
    private static List<Object> results;

    /** Enables SHOP, then makes two cases, a plan with a status and a run of the plan holding both cases. */
    @BeforeAll
    static void setUp() {
        assertEquals(200, call("PUT", "/project/10000/", Map.of("briledexTestsEnabled", true)).status());
        // The default link type of each of the three kinds is stored under its systemKey. If two
        // kinds shared a key, the later one would replace the earlier.
        for (String kind : List.of("testcase", "testrun", "testresult")) {
            Map<String, Object> type = call("GET", "/tracelinktype/default/" + kind, null).map();
            TYPE.put((String) type.get("systemKey"), type.get("id"));
        }
        // idNamed throws when no status has this name, which fails the whole class in setup.
        draft = idNamed("/project/10000/testplanstatus", "Draft");
        pass = idNamed("/project/10000/testresultstatus", "Pass");
        case1 = testCase(TAG + " one");
        case2 = testCase(TAG + " two");
        plan = id(call("POST", "/testplan", Map.of("projectId", 10000, "name", TAG + " plan", "statusId", draft)));
        run = run(TAG + " run", plan, case1, case2);
        // Results exist only once the run is made, because run() posts one result per case.
        results = values(call("GET", "/testrun/" + run + "/testresults?fields=id", null).list(), "id");
    }

    @Test
    void issueLinksToCasesResultsAndRunsAndTheirBulkDelete() {
        // Creates three links to issue 10001: one for the first result and one each for case1 and
        // case2. The returned ids come back in request order, so the first two ids are the result
        // link and the case1 link.
        List<Object> ids = values(call("POST", "/issuelink/bulk/create", List.of(Map.of("issueId", "10001", "testResultId", results.get(0)),
                Map.of("issueId", "10001", "testCaseId", case1), Map.of("issueId", "10001", "testCaseId", case2))).list(), "id");
        assertEquals(3, ids.size());
        // A set is used because the order of this listing is not asserted.
        assertEquals(Set.of(case1, case2), Set.copyOf(mine(call("GET", "/issuelink/10001/testcase", null).list(), "testCaseId", case1, case2)));
        assertEquals(List.of(results.get(0)), mine(call("GET", "/issuelink/10001/testresult", null).list(), "testResultId", results.toArray()));
        assertEquals(List.of("10001"), mine(call("GET", "/testcase/" + case1 + "/tracelinks/issue", null).list(), "issueId", "10001"));
        // A run created with an issueId shows up in the issue's test run listing, which is
        // filtered to this class by TAG.
        call("POST", "/testrun", Map.of("projectId", 10000, "name", TAG + " linked", "issueId", "10001"));
        assertEquals(List.of(TAG + " linked"), values(call("GET", "/issuelink/10001/testrun?fields=id,name", null).list(), "name").stream()
                .filter(n -> ((String) n).startsWith(TAG)).collect(Collectors.toList()));

        // Deletes the result link and the case1 link, so only case2 stays linked to 10001.
        assertEquals(200, call("POST", "/issuelink/bulk/delete", List.of(ids.get(0), ids.get(1))).status());
        assertEquals(List.of(case2), mine(call("GET", "/issuelink/10001/testcase", null).list(), "testCaseId", case1, case2));
        assertEquals(List.of(), mine(call("GET", "/issuelink/10001/testresult", null).list(), "testResultId", results.toArray()));
        assertEquals(List.of(), mine(call("GET", "/testcase/" + case1 + "/tracelinks/issue", null).list(), "issueId", "10001"));

        // Linking a test case id that does not exist gives status 500.
        assertEquals(500, call("POST", "/issuelink/bulk/create", List.of(Map.of("issueId", "10001", "testCaseId", 999999))).status());
    }

    @Test
    void issuePanelsListEachKindPagedAndAsSummary() {
        // Issue 10002 gets five links: both cases by COVERAGE, the plan and the run by RELATED,
        // and the second result by BLOCKS.
        call("POST", "/tracelink/bulk/create", List.of(link("10002", "testCaseId", case1, "COVERAGE"), link("10002", "testCaseId", case2, "COVERAGE"),
                link("10002", "testPlanId", plan, "RELATED"), link("10002", "testRunId", run, "RELATED"), link("10002", "testResultId", results.get(1), "BLOCKS")));
        String issue = "/issue/10002/";
        Map<String, Object> all = call("GET", issue + "testcase/tracelinks", null).map();
        List<Map<?, ?>> cases = linked(all, "testCase");
        // The panel lists the cases in creation order, each with an embedded status whose name is
        // read on the next line.
        assertEquals(List.of(TAG + " one", TAG + " two"), cases.stream().map(c -> c.get("name")).collect(Collectors.toList()));
        assertEquals("Draft", ((Map<?, ?>) cases.get(0).get("status")).get("name"));
        Map<String, Object> page = call("GET", issue + "testcase/tracelinks?startAt=1&maxResults=1", null).map();
        // With startAt=1 and maxResults=1 the page holds one entry from index 1, and its
        // totalCount matches the unpaged panel.
        assertEquals(List.of(1, 1, all.get("totalCount")), List.of(page.get("startAt"), page.get("count"), page.get("totalCount")));
        // The test case summary returns objects with an id, while the run and plan summaries below
        // return bare ids.
        assertTrue(values(call("GET", issue + "testcase/tracelinks/summary?type=COVERAGE", null).list(), "id").containsAll(List.of(case1, case2)));

        assertEquals(List.of(TAG + " run"), linked(call("GET", issue + "testrun/tracelinks", null).map(), "testRun")
                .stream().map(r -> r.get("name")).collect(Collectors.toList()));
        assertTrue(call("GET", issue + "testrun/tracelinks/summary?type=RELATED", null).list().contains(run));
        assertEquals(List.of("Draft"), linked(call("GET", issue + "testplan/tracelinks", null).map(), "testPlan").stream()
                .map(p -> ((Map<?, ?>) p.get("status")).get("name")).collect(Collectors.toList()));
        assertTrue(call("GET", issue + "testplan/tracelinks/summary?type=RELATED", null).list().contains(plan));
        // Result entries have no name of their own, so linked falls back to the name of their test
        // case. This picks the result of case two, which run() recorded as passed.
        Map<?, ?> result = linked(call("GET", issue + "testresult/tracelinks", null).map(), "testResult").stream()
                .filter(r -> ((Map<?, ?>) r.get("testCase")).get("name").equals(TAG + " two")).findFirst().get();
        assertEquals("Pass", ((Map<?, ?>) result.get("status")).get("name"));
        // The linked result carries the key of the run it belongs to.
        assertEquals(call("GET", "/testrun/" + run + "?fields=key", null).map().get("key"), ((Map<?, ?>) result.get("testRun")).get("key"));

        // A summary request without a type gives status 500.
        assertEquals(500, call("GET", issue + "testcase/tracelinks/summary", null).status());
    }

    /** A newer version of a linked case takes its place in the panel; the summary lists every linked version. */
    @Test
    void testCasePanelShowsTheNewestLinkedVersion() {
        int first = testCase(TAG + " versioned");
        call("POST", "/tracelink/bulk/create", List.of(link("10000", "testCaseId", first, "COVERAGE")));
        // The new version gets its own id. The panel, filtered by name, must show only this id,
        // while the summary still lists both versions.
        int second = id(call("POST", "/testcase/" + first + "/newversion", null));
        List<Map<?, ?>> panel = linked(call("GET", "/issue/10000/testcase/tracelinks", null).map(), "testCase").stream()
                .filter(c -> c.get("name").equals(TAG + " versioned")).collect(Collectors.toList());
        assertEquals(List.of(second), panel.stream().map(c -> c.get("id")).collect(Collectors.toList()));
        assertTrue(values(call("GET", "/issue/10000/testcase/tracelinks/summary?type=COVERAGE", null).list(), "id").containsAll(List.of(first, second)));
    }

    @Test
    void createAndDeleteTraceLinksKeepTheLegacyLinksInStep() {
        // Makes two links for case1: one to issue 10003 by COVERAGE, and a web link by RELATED
        // that has a url and no issue.
        List<Object> created = call("POST", "/tracelink/bulk/create", List.of(link("10003", "testCaseId", case1, "COVERAGE"),
                Map.of("testCaseId", case1, "url", "http://example.com/spec", "typeId", TYPE.get("RELATED")))).list();
        // The links come back in request order, each with the name of its type.
        assertEquals(List.of("Coverage", "Related"), created.stream().map(l -> ((Map<?, ?>) ((Map<?, ?>) l).get("type")).get("name")).collect(Collectors.toList()));
        // A trace link to an issue also shows in the issue-link listing.
        assertEquals(List.of(case1), mine(call("GET", "/issuelink/10003/testcase", null).list(), "testCaseId", case1));
        // Page 65537 resolves to a title and page 1001 is marked notFound, yet both are stored as
        // page links of case2.
        List<Object> pages = call("POST", "/tracelink/bulk/create", List.of(page(case2, "65537"), page(case2, "1001"))).list();
        assertEquals(List.of("Checkout specification", true), List.of(((Map<?, ?>) pages.get(0)).get("title"), ((Map<?, ?>) pages.get(1)).get("notFound")));
        assertEquals(List.of("65537", "1001"), mine(call("GET", "/testcase/" + case2 + "/confluencepagelinks", null).list(), "pageId", "65537", "1001"));
        // The result-specific create endpoint also makes a link that the issue-link listing
        // reports.
        call("POST", "/tracelink/testresult/bulk/create", List.of(link("10003", "testResultId", results.get(0), "BLOCKS")));
        assertEquals(List.of(results.get(0)), mine(call("GET", "/issuelink/10003/testresult", null).list(), "testResultId", results.get(0)));

        // Deleting the trace link also removes the issue link it made.
        assertEquals(200, call("DELETE", "/tracelink/" + ((Map<?, ?>) created.get(0)).get("id"), null).status());
        assertEquals(List.of(), mine(call("GET", "/issuelink/10003/testcase", null).list(), "testCaseId", case1));
        // Deleting one page's trace link leaves the other page link in place.
        assertEquals(200, call("DELETE", "/tracelink/" + ((Map<?, ?>) pages.get(0)).get("id"), null).status());
        assertEquals(List.of("1001"), mine(call("GET", "/testcase/" + case2 + "/confluencepagelinks", null).list(), "pageId", "65537", "1001"));
        // The web link survives the deletions above and is listed on its own under weblink.
        assertEquals(List.of("http://example.com/spec"), values(call("GET", "/testcase/" + case1 + "/tracelinks/weblink", null).list(), "url"));

        // A separate run is linked to issues 10101 and 10103. Deleting the first link must leave
        // the run listed under 10103.
        int twoIssues = run(TAG + " OPS-2 and OPS-4", plan, case1);
        Object ops2 = values(call("POST", "/tracelink/issue/testrun/bulk/create", List.of(link("10101", "testRunId", twoIssues, "RELATED"))).list(), "id").get(0);
        call("POST", "/tracelink/issue/testrun/bulk/create", List.of(link("10103", "testRunId", twoIssues, "RELATED")));
        assertEquals(200, call("DELETE", "/tracelink/" + ops2, null).status());
        assertEquals(List.of(twoIssues), mine(call("GET", "/issuelink/10103/testrun?fields=id", null).list(), "id", twoIssues));

        // An unknown trace link id gives 500. So does a link sent without a typeId.
        assertEquals(500, call("DELETE", "/tracelink/999999", null).status());
        assertEquals(500, call("POST", "/tracelink/bulk/create", List.of(Map.of("issueId", "10003", "testCaseId", case1))).status());
    }

    /**
     * With the project's trace-link settings on, an issue linked to a run, plan or result also gets
     * the objects around it. This test makes its own cases, plan and run, so other tests' links stay apart.
     */
    @Test
    void issueLinksSpreadAsTheProjectSettingsAsk() {
        // Uses its own case, a plan with no status, and a run, so links that spread do not reach
        // the shared objects.
        int a = testCase("auto " + TAG);
        int autoPlan = id(call("POST", "/testplan", Map.of("projectId", 10000, "name", "auto " + TAG)));
        int autoRun = run("auto " + TAG, autoPlan, a);
        Object result = call("GET", "/testrun/" + autoRun + "/testresults?fields=id", null).list().stream().map(r -> ((Map<?, ?>) r).get("id")).findFirst().get();
        // With the project's current settings, linking the run to issue 10000 does not add case a
        // to the issue's coverage.
        call("POST", "/tracelink/issue/testrun/bulk/create", List.of(link("10000", "testRunId", autoRun, "RELATED")));
        assertTrue(!values(call("GET", "/issue/10000/testcase/tracelinks/summary?type=COVERAGE", null).list(), "id").contains(a));
        Map<String, Object> before = call("GET", "/tracelinksettings/10000", null).map();
        // A copy of the current settings with six spreading flags turned on. The finally block
        // saves the original back even when an assertion fails, so other classes see the settings
        // unchanged.
        Map<String, Object> on = new HashMap<>(before);
        List.of("issueTestRunAddTestCases", "issueTestRunAddTestPlans", "issueTestPlanAddTestRuns", "resultAddTestCaseToIssue",
                "resultAddTestRunToIssue", "resultAddTestPlanToIssue").forEach(k -> on.put(k, true));
        try {
            call("PUT", "/tracelinksettings/10000/save", on);
            // With the flags on, linking the run to 10001 also links case a by COVERAGE and the
            // plan by RELATED, and sets the run's issueId.
            call("POST", "/tracelink/issue/testrun/bulk/create", List.of(link("10001", "testRunId", autoRun, "RELATED")));
            assertTrue(values(call("GET", "/issue/10001/testcase/tracelinks/summary?type=COVERAGE", null).list(), "id").contains(a));
            assertTrue(call("GET", "/issue/10001/testplan/tracelinks/summary?type=RELATED", null).list().contains(autoPlan));
            assertEquals("10001", call("GET", "/testrun/" + autoRun + "?fields=issueId", null).map().get("issueId"));

            // Linking the plan to issue 10100 spreads to the plan's run.
            call("POST", "/tracelink/issue/testplan/bulk/create", List.of(link("10100", "testPlanId", autoPlan, "RELATED")));
            assertTrue(call("GET", "/issue/10100/testrun/tracelinks/summary?type=RELATED", null).list().contains(autoRun));

            // A link from a result to 10003 spreads to the result's case and to the plan, and the
            // plan must appear there exactly once.
            call("POST", "/tracelink/testresult/bulk/create", List.of(link("10003", "testResultId", result, "BLOCKS")));
            assertTrue(values(call("GET", "/issue/10003/testcase/tracelinks/summary?type=COVERAGE", null).list(), "id").contains(a));
            assertEquals(1, call("GET", "/issue/10003/testplan/tracelinks/summary?type=RELATED", null).list().stream().filter(p -> p.equals(autoPlan)).count());
        } finally {
            call("PUT", "/tracelinksettings/10000/save", before);
        }
    }

    @Test
    void confluencePageLinksGroupedAndCountedByPage() {
        // The starting count is read first, because other classes may already link page 65539. Two
        // page links and two trace links should raise it by 4.
        long count = Long.parseLong(call("GET", "/confluencepagelink/65539/tracelinkscount", null).body());
        List<Object> ids = values(call("POST", "/confluencepagelink/bulk/create", List.of(Map.of("testCaseId", case1, "pageId", "65539", "appId", APP),
                Map.of("testCaseId", case2, "pageId", "65539", "appId", APP))).list(), "id");
        call("POST", "/tracelink/bulk/create", List.of(Map.of("testRunId", run, "confluencePageId", "65539", "confluenceAppId", APP, "typeId", TYPE.get("RELATED")),
                Map.of("testPlanId", plan, "confluencePageId", "65539", "confluenceAppId", APP, "typeId", TYPE.get("RELATED"))));
        assertEquals(count + 4, Long.parseLong(call("GET", "/confluencepagelink/65539/tracelinkscount", null).body()));
        String title = "Catalogue search specification";
        // Case1's page link carries the resolved page title.
        assertEquals(List.of(title), mine(call("GET", "/testcase/" + case1 + "/confluencepagelinks", null).list(), "title", title));
        // The page's links are grouped by kind under testCases, testRuns and testPlans.
        Map<String, Object> grouped = call("GET", "/confluencepagelink/65539/tracelinks", null).map();
        assertEquals(List.of(TAG + " one", TAG + " two"), names(grouped.get("testCases"), "testCase"));
        assertEquals(List.of(TAG + " run"), names(grouped.get("testRuns"), "testRun"));
        assertEquals(List.of(TAG + " plan"), names(grouped.get("testPlans"), "testPlan"));

        // Deletes only case1's page link, which leaves case2 under the page.
        assertEquals(200, call("POST", "/confluencepagelink/bulk/delete", List.of(ids.get(0))).status());
        assertEquals(List.of(TAG + " two"), names(call("GET", "/confluencepagelink/65539/tracelinks", null).map().get("testCases"), "testCase"));
        assertEquals(List.of(), mine(call("GET", "/testcase/" + case1 + "/confluencepagelinks", null).list(), "title", title));

        // A page with no links reports the plain text 0.
        assertEquals("0", call("GET", "/confluencepagelink/424242/tracelinkscount", null).body());
        // A page link for a test case id that does not exist gives 500.
        assertEquals(500, call("POST", "/confluencepagelink/bulk/create", List.of(Map.of("testCaseId", 999999, "pageId", "65539", "appId", APP))).status());
    }

    @Test
    void confluenceSearchAndTitlesThroughTheAppLink() {
        assertEquals(Map.of("connected", true), call("GET", "/confluence/healthcheck", null).map());
        // The search for the term spec returns both pages in this order.
        assertEquals(List.of("Checkout specification", "Catalogue search specification"),
                values(call("GET", "/confluence/page/search?term=spec", null).map().get("pages"), "title"));
        // Limiting the search to space SHOP and excluding page 65537 leaves one page, with
        // totalSize 1.
        Map<String, Object> shop = call("GET", "/confluence/page/search?term=spec&spaceKeys=SHOP&excludeIds=65537", null).map();
        assertEquals(List.of("Web Shop Specifications"), values(shop.get("pages"), "spaceName"));
        assertEquals(1, shop.get("totalSize"));
        assertEquals(List.of("OPS"), values(call("GET", "/confluence/space/search?term=oper", null).map().get("spaces"), "key"));
        assertEquals(List.of("SHOP"), values(call("GET", "/confluence/space/search?excludeKeys=OPS", null).map().get("spaces"), "key"));
        // The repeated confluencePageIds parameter returns one entry per id in request order: a
        // title for 98305 and notFound for 12345.
        List<Object> titles = call("GET", "/confluence?confluencePageIds=98305&confluencePageIds=12345", null).list();
        assertEquals(List.of("Backup and restore runbook", true), List.of(((Map<?, ?>) titles.get(0)).get("title"), ((Map<?, ?>) titles.get(1)).get("notFound")));

        // The dev user has no access through the application link. The search gives 403 with an
        // authorization URI naming APP, and a title lookup returns an authLink instead of a title.
        Reply unauthorised = TestHost.call("dev", "GET", R + "/confluence/page/search?term=spec", null);
        assertEquals(403, unauthorised.status());
        assertTrue(((String) unauthorised.map().get("authorizationURI")).contains("applicationLinkID=" + APP));
        assertTrue(((Map<?, ?>) TestHost.call("dev", "GET", R + "/confluence?confluencePageIds=65537", null).list().get(0)).containsKey("authLink"));
        // A page search without a term gives 500.
        assertEquals(500, call("GET", "/confluence/page/search", null).status());
    }

    private static int testCase(String name) {
        return id(call("POST", "/testcase", Map.of("projectId", 10000, "name", name)));
    }

    /** A run of the plan with one passed result per case. */
    private static int run(String name, int testPlanId, Integer... cases) {
        // Each case id also serves as its item's index, with one result set to the pass status and
        // marked as the last result.
        List<Object> items = List.of(cases).stream().map(c -> Map.of("index", c, "testResults",
                List.of(Map.of("testCaseId", c, "testResultStatusId", pass, "lastTestResult", true)))).collect(Collectors.toList());
        return id(call("POST", "/testrun", Map.of("projectId", 10000, "name", name, "testPlanId", testPlanId, "testRunItems", items)));
    }

    private static Object idNamed(String path, String name) {
        // Throws when no row has this name, which fails the caller.
        return call("GET", path, null).list().stream().map(s -> (Map<?, ?>) s).filter(s -> s.get("name").equals(name)).findFirst().get().get("id");
    }

    private static Map<String, Object> link(String issueId, String target, Object targetId, String type) {
        // Map.of throws on a null value, so an unknown type name fails here before any request is
        // sent.
        return Map.of("issueId", issueId, target, targetId, "typeId", TYPE.get(type));
    }

    private static Map<String, Object> page(int testCaseId, String pageId) {
        // Page links made through this helper always use the COVERAGE type.
        return Map.of("testCaseId", testCaseId, "confluencePageId", pageId, "confluenceAppId", APP, "typeId", TYPE.get("COVERAGE"));
    }

    /** The linked objects of this kind in a paged panel that belong to this class (by name). */
    private static List<Map<?, ?>> linked(Map<String, Object> container, String kind) {
        // Entries without an object of this kind are skipped. Objects without a name, such as
        // results, are matched by their test case's name.
        return ((List<?>) container.get("traceLinks")).stream().map(l -> (Map<?, ?>) ((Map<?, ?>) l).get(kind))
                .filter(o -> o != null && ((String) (o.get("name") != null ? o.get("name") : ((Map<?, ?>) o.get("testCase")).get("name"))).startsWith(TAG))
                .collect(Collectors.toList());
    }

    private static List<Object> names(Object traceLinks, String kind) {
        return ((List<?>) traceLinks).stream().map(l -> ((Map<?, ?>) ((Map<?, ?>) l).get(kind)).get("name"))
                .filter(n -> ((String) n).startsWith(TAG)).collect(Collectors.toList());
    }

    /** The values of the field in the rows whose field is one of this class's ids. */
    private static List<Object> mine(List<Object> rows, String field, Object... ids) {
        // Keeps the rows' order and any repeats, and drops values not among the given ids.
        return values(rows, field).stream().filter(List.of(ids)::contains).collect(Collectors.toList());
    }

    private static List<Object> values(Object rows, String field) {
        return ((List<?>) rows).stream().map(r -> ((Map<?, ?>) r).get(field)).collect(Collectors.toList());
    }

    private static int id(Reply reply) {
        // Ids come back as JSON integers, so the cast to Integer holds.
        return (Integer) reply.map().get("id");
    }

    private static Reply call(String method, String path, Object body) {
        // Every request goes out as admin under R; the dev calls go through TestHost directly.
        return TestHost.call("admin", method, R + path, body);
    }
}
