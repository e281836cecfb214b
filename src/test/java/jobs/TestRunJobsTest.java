/*
 * Exercises the test-run (cycle) endpoints as admin through TestHost, covering CRUD, status,
 * search, cloning, item views, issue links, attachments, history, comments, trace links, bulk item
 * saving and the clone dialog. setUp enables project 10000, maps result status names to ids, and
 * creates three test cases and two environments that the tests share read-only. Each test builds
 * its own runs with createRun, which turns each map from result (optionally passed through
 * scripted for step results) into one run item. Run names start with the unique TAG, so searches
 * filtered by name see only this class's runs.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import host.TestHost;
import host.TestHost.Reply;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Test runs (cycles), their items, views, links and the clone dialog, over the private REST API. */
class TestRunJobsTest {

    private static final String R = "/rest/tests/1.0";
    /**
     * Unique per run, so name-based TQL never matches runs left by earlier runs.
     */
    private static final String TAG = "j3" + System.nanoTime();
    /**
     * Result status name to id. Filled in setUp and read by result, scripted and the expected
     * values.
     */
    private static final Map<String, Integer> RESULT_STATUS = new HashMap<>();
    /**
     * case1 has labels TAG+"ui" and TAG+"smoke" and component 10000, case2 has TAG+"ui" and
     * component 10001, and case3 has neither. The clone-dialog test depends on these values.
     */
    private static int case1;
    private static int case2;
    private static int case3;
    private static int chrome;
    private static int firefox;

    /** Enables the plug-in in SHOP as a user does (the first project update initializes it), then makes cases and environments. */
    @BeforeAll
    static void setUp() {
        // Enabling the project must happen before any other project call succeeds.
        assertEquals(200, call("PUT", "/project/10000/", Map.of("briledexTestsEnabled", true)).status());
        call("GET", "/project/10000/testresultstatus", null).list()
                .forEach(s -> RESULT_STATUS.put((String) ((Map<?, ?>) s).get("name"), (Integer) ((Map<?, ?>) s).get("id")));
        case1 = id(call("POST", "/testcase", Map.of("projectId", 10000, "name", TAG + " one", "componentId", "10000", "labels", List.of(TAG + "ui", TAG + "smoke"))));
        case2 = id(call("POST", "/testcase", Map.of("projectId", 10000, "name", TAG + " two", "componentId", "10001", "labels", List.of(TAG + "ui"))));
        case3 = id(call("POST", "/testcase", Map.of("projectId", 10000, "name", TAG + " three")));
        chrome = id(call("POST", "/environment", Map.of("projectId", 10000, "name", TAG + " Chrome")));
        firefox = id(call("POST", "/environment", Map.of("projectId", 10000, "name", TAG + " Firefox")));
    }

    @Test
    void createReadUpdateAndDeleteRunsInBulk() {
        // result returns a mutable HashMap, so the environment can be added to it.
        Map<String, Object> inChrome = result(case1, "Pass");
        inChrome.put("environmentId", chrome);
        Map<String, Object> created = createRun("crud", inChrome, result(case2, "Fail"));
        int id = (Integer) created.get("id");
        assertEquals(2, ((List<?>) created.get("testRunItems")).size());
        Map<String, Object> byKey = call("GET", "/testrun/" + created.get("key") + "?fields=id,name,testCaseCount,testResultStatuses,environmentIds", null).map();
        assertEquals(id, byKey.get("id"));
        assertEquals(2, byKey.get("testCaseCount"));
        // The status counts are keyed by status id as a string.
        assertEquals(Set.of(RESULT_STATUS.get("Pass").toString(), RESULT_STATUS.get("Fail").toString()), ((Map<?, ?>) byKey.get("testResultStatuses")).keySet());
        // The stored JSON is read back as whole numbers: one result of each status, the one environment.
        assertEquals(Map.of(RESULT_STATUS.get("Pass").toString(), 1, RESULT_STATUS.get("Fail").toString(), 1), byKey.get("testResultStatuses"));
        assertEquals(List.of(chrome), byKey.get("environmentIds"));

        // A second run shows that bulk update and bulk get act on several runs at once.
        int other = (Integer) createRun("crud2").get("id");
        assertEquals(200, call("PUT", "/testrun/" + id, Map.of("id", id, "name", TAG + " renamed")).status());
        // Each entry updates only the fields it names: a description for one run, an owner for the
        // other.
        assertEquals(200, call("PUT", "/testrun/bulk/update", List.of(Map.of("id", id, "description", "d1"), Map.of("id", other, "owner", "tess"))).status());
        List<Object> both = call("POST", "/testrun/bulk/get?fields=id,name,description,owner", List.of(String.valueOf(id), String.valueOf(other))).list();
        // The assertions expect the later-created run first, even though the request lists id
        // before other.
        assertEquals(List.of(TAG + " crud2", TAG + " renamed"), both.stream().map(r -> ((Map<?, ?>) r).get("name")).collect(Collectors.toList()));
        assertEquals("d1", ((Map<?, ?>) both.get(1)).get("description"));
        assertEquals("tess", ((Map<?, ?>) both.get(0)).get("owner"));

        assertEquals(200, call("POST", "/testrun/bulk/delete", List.of(id, other)).status());
        // After the bulk delete, both runs are gone from bulk get and their results from the
        // results endpoint. A lookup by id then gives 404.
        assertEquals("[]", call("POST", "/testrun/bulk/get?fields=id", List.of(String.valueOf(id), String.valueOf(other))).body());
        assertEquals("[]", call("GET", "/testrun/" + id + "/testresults", null).body());
        assertEquals(404, call("GET", "/testrun/" + id + "?fields=id", null).status());
        // Creating a run without a projectId is expected to give 500.
        assertEquals(500, call("POST", "/testrun", Map.of("name", TAG + " no project")).status());
    }

    @Test
    void runStatusFollowsTheLastResults() {
        // A run whose only result is Not Executed is Not Executed. A mix of executed and
        // unexecuted results is In Progress. A run where all results are executed is Done.
        assertEquals("Not Executed", runStatus(createRun("ne", result(case1, "Not Executed"))));
        assertEquals("In Progress", runStatus(createRun("ip", result(case1, "Pass"), result(case2, "Not Executed"))));
        assertEquals("Done", runStatus(createRun("done", result(case1, "Pass"), result(case2, "Fail"))));
    }

    @Test
    void searchesRunsByTqlFlatAndGrouped() {
        int a = (Integer) createRun("search a").get("id");
        int b = (Integer) createRun("search b", result(case1, "Pass")).get("id");
        String names = "testRun.name IN ('" + TAG + " search a', '" + TAG + " search b')";
        // maxResults=1 returns only run a on the page, while total counts both matches.
        Map<String, Object> page = call("GET", "/testrun/search?maxResults=1&fields=id,name&query=" + enc("testRun.projectKey = 'SHOP' AND " + names), null).map();
        assertEquals(2, page.get("total"));
        assertEquals(List.of(Map.of("id", a, "name", TAG + " search a")), page.get("results"));

        // Grouped by status, the two runs land in different groups, each holding one run.
        Map<?, ?> grouped = (Map<?, ?>) call("GET", "/testrun/search/grouped/status?fields=id&query=" + enc(names), null).map().get("results");
        assertEquals(2, grouped.size());
        assertTrue(grouped.values().containsAll(List.of(List.of(Map.of("id", a)), List.of(Map.of("id", b)))));
        assertEquals(500, call("GET", "/testrun/search?query=" + enc("testRun.unknown = 'x'"), null).status());
    }

    @Test
    void clonesRunsWithTheItemsTheTqlKeeps() {
        // The source has three items: case1 passed with two step results, case2 failed, and case3
        // passed.
        Map<String, Object> source = createRun("clone src", scripted(result(case1, "Pass")), result(case2, "Fail"), result(case3, "Pass"));
        int sourceId = (Integer) source.get("id");
        // The tql keeps only items whose result is Pass, so only case1 and case3 are copied.
        Map<String, Object> body = Map.of("sourceIdList", List.of(sourceId), "projectId", 10000, "tql", "testResult.statusName IN ('Pass')");
        // The clone call answers with a list of the new run ids.
        int cloneId = (Integer) call("POST", "/testrun/bulk/clone", body).list().get(0);

        Map<String, Object> clone = call("GET", "/testrun/" + cloneId + "?fields=name,key,testCaseCount,testResultStatuses", null).map();
        assertEquals(TAG + " clone src (cloned)", clone.get("name"));
        assertTrue(!source.get("key").equals(clone.get("key")));
        assertEquals(2, clone.get("testCaseCount"));
        // Cloned results, and the step results of case1 checked below, are all reset to Not
        // Executed.
        assertEquals(Set.of(RESULT_STATUS.get("Not Executed").toString()), ((Map<?, ?>) clone.get("testResultStatuses")).keySet());
        List<Map<?, ?>> results = results(cloneId, "testCaseId,testResultStatusId,testScriptResults");
        assertEquals(List.of(case1, case3), results.stream().map(r -> r.get("testCaseId")).sorted().collect(Collectors.toList()));
        Map<?, ?> withSteps = results.stream().filter(r -> r.get("testCaseId").equals(case1)).findFirst().get();
        assertEquals(List.of(RESULT_STATUS.get("Not Executed")), ((List<?>) withSteps.get("testScriptResults")).stream()
                .map(s -> ((Map<?, ?>) s).get("testResultStatusId")).distinct().collect(Collectors.toList()));

        // One unknown source id fails the whole request with 500. The total of 1 below shows that
        // no second clone was made for the valid id.
        assertEquals(500, call("POST", "/testrun/bulk/clone", Map.of("sourceIdList", List.of(sourceId, 999999), "projectId", 10000)).status());
        assertEquals(1, call("GET", "/testrun/search?fields=id&query=" + enc("testRun.name IN ('" + TAG + " clone src (cloned)')"), null).map().get("total"));
    }

    @Test
    void showsItemsLastResultsAndTheirIssues() {
        // item0 holds two results for case1: an older Fail marked not last, and a Pass with steps
        // marked last.
        Map<String, Object> older = result(case1, "Fail");
        older.put("lastTestResult", false);
        Map<String, Object> last = scripted(result(case1, "Pass"));
        Map<String, Object> item0 = Map.of("index", 0, "testResults", List.of(older, last));
        Map<String, Object> item1 = Map.of("index", 1, "testResults", List.of(result(case2, "Not Executed")));
        int run = (Integer) call("POST", "/testrun", Map.of("projectId", 10000, "name", TAG + " views", "testRunItems", List.of(item0, item1))).map().get("id");

        // Returns one entry per item, with that item's last result under lastTestResult.
        List<Object> items = call("GET", "/testrun/" + run + "/testrunitems/lasttestresults", null).list();
        Map<?, ?> first = (Map<?, ?>) ((Map<?, ?>) items.get(0)).get("lastTestResult");
        assertEquals(List.of(case1, RESULT_STATUS.get("Pass")), List.of(first.get("testCaseId"), first.get("testResultStatusId")));
        int itemId = (Integer) ((Map<?, ?>) items.get(0)).get("id");
        int lastId = (Integer) first.get("id");
        List<Map<?, ?>> itemResults = results(run, "id,testScriptResults");
        // The older result is found as an id below lastId, which relies on the older result being
        // stored first.
        int olderId = itemResults.stream().map(r -> (Integer) r.get("id")).filter(i -> i != lastId && i < lastId).findFirst().get();
        // Takes the first step result of the last result, so issue links can be attached at step
        // level.
        int stepId = (Integer) ((Map<?, ?>) ((List<?>) itemResults.stream().filter(r -> r.get("id").equals(lastId)).findFirst().get()
                .get("testScriptResults")).get(0)).get("id");
        assertEquals(2, call("GET", "/testrun/" + run + "/testresults?fields=id&itemId=" + itemId, null).list().size());
        // With lastTestResultFields, the last result appears under the key "$lastTestResult".
        Map<?, ?> view = (Map<?, ?>) call("GET", "/testrun/" + run + "/testrunitems?fields=id&lastTestResultFields=id,testCase(key)", null).list().get(0);
        assertEquals(lastId, ((Map<?, ?>) view.get("$lastTestResult")).get("id"));

        // Two issue links go on the last result (10000, 10101), two on one of its steps (10001,
        // 10000) and one on the older result (10002).
        call("POST", "/issuelink/bulk/create", List.of(Map.of("issueId", "10000", "testResultId", lastId),
                Map.of("issueId", "10001", "testScriptResultId", stepId), Map.of("issueId", "10000", "testScriptResultId", stepId),
                Map.of("issueId", "10002", "testResultId", olderId), Map.of("issueId", "10101", "testResultId", lastId)));
        List<Object> issues = call("GET", "/testrun/" + run + "/lastresultissues", null).list();
        // Only the last result gets an entry. Its four issues come from both result-level and
        // step-level links, with 10000 listed twice, and the older result's 10002 is left out.
        assertEquals(1, issues.size());
        assertEquals(lastId, ((Map<?, ?>) issues.get(0)).get("testResultId"));
        List<Map<?, ?>> lastIssues = ((List<?>) ((Map<?, ?>) issues.get(0)).get("issues")).stream().map(i -> (Map<?, ?>) i).collect(Collectors.toList());
        assertEquals(4, lastIssues.size());
        assertEquals(Map.of("id", "10000", "name", "To Do"), lastIssues.stream().filter(i -> i.get("id").equals(10101)).findFirst().get().get("status"));
        // Collected into a set, so the duplicate 10000 collapses. 10002, linked only to the older
        // result, is not expected.
        assertEquals(Set.of("10000", "10001", "10101"), call("GET", "/testrun/" + run + "/jiraissues", null).list().stream()
                .map(i -> ((Map<?, ?>) i).get("issueId")).collect(Collectors.toSet()));
        assertEquals(200, call("POST", "/testrun/" + run + "/refreshissuecountcache", null).status());
        // issueCount is read only after the explicit refresh call.
        assertEquals(2, call("GET", "/testrun/" + run + "?fields=issueCount", null).map().get("issueCount"));
        assertEquals(404, call("POST", "/testrun/999999/refreshissuecountcache", null).status());
    }

    @Test
    void attachesFilesAndKeepsHistory() {
        Map<String, Object> run = createRun("attach");
        // Upload addresses the run by key. An unknown run gives 404 further down.
        assertEquals(200, TestHost.upload("admin", R + "/testrun/" + run.get("key") + "/attachment", "log.txt", "hi".getBytes()).status());
        List<?> attachments = (List<?>) call("GET", "/testrun/" + run.get("id") + "?fields=attachments", null).map().get("attachments");
        assertEquals("log.txt", ((Map<?, ?>) attachments.get(0)).get("name"));
        call("PUT", "/testrun/" + run.get("id"), Map.of("id", run.get("id"), "name", TAG + " attach2"));
        // History entries with no change items are dropped. Each remaining entry is keyed by its
        // first item's field name, and a second entry for the same field would make toMap throw.
        Map<Object, Object> history = call("GET", "/testrun/" + run.get("id") + "/history", null).list().stream().map(h -> (Map<?, ?>) h)
                .filter(h -> !((List<?>) h.get("changeHistoryItems")).isEmpty())
                .collect(Collectors.toMap(h -> ((Map<?, ?>) ((List<?>) h.get("changeHistoryItems")).get(0)).get("fieldName"),
                        h -> h.get("type") + " " + ((Map<?, ?>) ((List<?>) h.get("changeHistoryItems")).get(0)).get("newValue")));
        assertEquals("ATTACHMENT log.txt", history.get("ATTACHMENT"));
        assertEquals("UPDATE " + TAG + " attach2", history.get("NAME"));
        assertEquals(404, TestHost.upload("admin", R + "/testrun/999999/attachment", "log.txt", "hi".getBytes()).status());
    }

    @Test
    void commentsOnARun() {
        int run = (Integer) createRun("comments").get("id");
        // The id helper fails the test unless the comment was created.
        int first = id(call("POST", "/testrun/" + run + "/comments", Map.of("body", "first")));
        int second = id(call("POST", "/testrun/" + run + "/comments", Map.of("body", "second")));
        assertEquals("edited", call("PUT", "/testrun/" + run + "/comments/" + first, Map.of("body", "edited")).map().get("body"));
        // Deleting a comment answers 204. Only the edited first comment should remain.
        assertEquals(204, call("DELETE", "/testrun/" + run + "/comments/" + second, null).status());
        List<Object> comments = call("GET", "/testrun/" + run + "/comments", null).list();
        assertEquals(List.of("edited"), comments.stream().map(c -> ((Map<?, ?>) c).get("body")).collect(Collectors.toList()));
        assertEquals(404, call("PUT", "/testrun/" + run + "/comments/999999", Map.of("body", "x")).status());
    }

    @Test
    void traceLinksOfARunByKind() {
        int plan = id(call("POST", "/testplan", Map.of("projectId", 10000, "name", TAG + " plan")));
        // The issueId and testPlanId given at creation are later read back as trace links of kind
        // issue and testplan.
        int run = (Integer) call("POST", "/testrun", Map.of("projectId", 10000, "name", TAG + " traced", "issueId", "10002", "testPlanId", plan)).map().get("id");
        Object type = call("GET", "/tracelinktype/default/testrun", null).map().get("id");
        call("POST", "/tracelink/bulk/create", List.of(Map.of("testRunId", run, "url", "http://example.com/a", "typeId", type),
                Map.of("testRunId", run, "confluencePageId", "65537", "typeId", type)));
        assertEquals("10002", ((Map<?, ?>) call("GET", "/testrun/" + run + "/tracelinks/issue", null).list().get(0)).get("issueId"));
        assertEquals(plan, ((Map<?, ?>) call("GET", "/testrun/" + run + "/tracelinks/testplan", null).list().get(0)).get("testPlanId"));
        assertEquals(List.of(Map.of("url", "http://example.com/a")), call("GET", "/testrun/" + run + "/tracelinks/weblink?fields=url", null).list());
        Map<?, ?> page = (Map<?, ?>) call("GET", "/testrun/" + run + "/tracelinks/confluencepage", null).list().get(0);
        // For this page id, the host is expected to return a page titled "Checkout specification".
        assertEquals("Checkout specification", page.get("title"));
    }

    @Test
    void savesItemsInBulkAndRejectsUnknownIds() {
        // Items come back in index order, so item1 holds case1 and item2 holds case2.
        int run = (Integer) createRun("bulk", result(case1, "Not Executed"), result(case2, "Pass")).get("id");
        List<Object> before = call("GET", "/testrun/" + run + "/testrunitems/lasttestresults", null).list();
        int item1 = (Integer) ((Map<?, ?>) before.get(0)).get("id");
        int item2 = (Integer) ((Map<?, ?>) before.get(1)).get("id");
        // One save adds case3 at index 2 with chrome and an assignee, moves item2 to firefox and
        // to index 0, and deletes item1.
        Map<String, Object> save = Map.of("testRunId", run,
                "addedTestRunItems", List.of(Map.of("index", 2, "lastTestResult", Map.of("testCaseId", case3, "environmentId", chrome, "assignedTo", "JIRAUSER10100"))),
                "updatedTestRunItems", List.of(Map.of("id", item2, "lastTestResult", Map.of("environmentId", firefox))),
                "updatedTestRunItemsIndexes", List.of(Map.of("id", item2, "index", 0)),
                "deletedTestRunItems", List.of(Map.of("id", item1)));
        assertEquals(200, call("PUT", "/testrunitem/bulk/save", save).status());
        List<Object> after = call("GET", "/testrun/" + run + "/testrunitems/lasttestresults", null).list();
        // Afterwards, item2 comes first and keeps its Pass. The new item's result defaults to Not
        // Executed.
        assertEquals(List.of(List.of(case2, firefox, RESULT_STATUS.get("Pass")), List.of(case3, chrome, RESULT_STATUS.get("Not Executed"))),
                after.stream().map(i -> (Map<?, ?>) ((Map<?, ?>) i).get("lastTestResult"))
                        .map(r -> List.of(r.get("testCaseId"), r.get("environmentId"), r.get("testResultStatusId"))).collect(Collectors.toList()));
        Map<String, Object> counts = call("GET", "/testrun/" + run + "?fields=testCaseCount,userKeys", null).map();
        // The assignee given to the added item shows up in userKeys.
        assertEquals(List.of(2, List.of("JIRAUSER10100")), List.of(counts.get("testCaseCount"), counts.get("userKeys")));

        // Both entries are invalid: item1 is already deleted and case 999999 does not exist.
        Map<String, Object> bad = Map.of("testRunId", run, "addedTestRunItems", List.of(Map.of("index", 3, "lastTestResult", Map.of("testCaseId", 999999))),
                "deletedTestRunItems", List.of(Map.of("id", item1)));
        Reply rejected = call("PUT", "/testrunitem/bulk/save", bad);
        assertEquals(400, rejected.status());
        // Both errors are reported together, in this order, and the run still has its two items,
        // so nothing from the rejected save was applied.
        assertEquals(List.of("The value " + item1 + " was not found for field testRunItemId.", "The value 999999 was not found for field testCaseId."),
                rejected.map().get("errorMessages"));
        assertEquals(2, call("GET", "/testrun/" + run + "/testrunitems/lasttestresults", null).list().size());
    }

    @Test
    void cloneDialogListsValuesOfTheRunsLastResults() {
        Map<String, Object> withUser = result(case1, "Pass");
        // Each run gets its own environment and user, so each lookup below should return the union
        // over both runs.
        withUser.putAll(Map.of("environmentId", chrome, "userKey", "JIRAUSER10100"));
        int a = (Integer) createRun("dialog a", withUser).get("id");
        Map<String, Object> other = result(case2, "Fail");
        other.putAll(Map.of("environmentId", firefox, "userKey", "JIRAUSER10101"));
        int b = (Integer) createRun("dialog b", other).get("id");
        Map<String, Object> ids = Map.of("testRunIds", List.of(a, b));
        assertEquals(Set.of(TAG + "ui", TAG + "smoke"), names("labels", ids));
        assertEquals(Set.of("Pass", "Fail"), names("statuses", ids));
        assertEquals(Set.of("JIRAUSER10100", "JIRAUSER10101"), names("users", ids));
        // Both cases were created without a priorityId, yet a single priority named Normal is
        // expected.
        assertEquals(Set.of("Normal"), names("priorities", ids));
        assertEquals(Set.of(TAG + " Chrome", TAG + " Firefox"), names("environments", ids));
        // The component lookup is expected to return the component ids as its name values.
        assertEquals(Set.of("10000", "10001"), names("components", ids));
        assertEquals(Set.of("Pass"), names("statuses", Map.of("testRunIds", List.of(a))));
    }

    private static Set<Object> names(String lookup, Object body) {
        // Collected into a TreeSet, so comparing it with Set.of ignores order.
        return call("POST", "/testruncloning/" + lookup, body).list().stream().map(v -> ((Map<?, ?>) v).get("name")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Map<String, Object> createRun(String name, Map<?, ?>... results) {
        List<Map<String, Object>> items = new java.util.ArrayList<>();
        for (Map<?, ?> result : results) {
            // Each index is the list size before the add, so items are numbered 0, 1, 2 in the
            // order the results are passed.
            items.add(Map.of("index", items.size(), "testResults", List.of(result)));
        }
        Reply reply = call("POST", "/testrun", Map.of("projectId", 10000, "name", TAG + " " + name, "testRunItems", items));
        // Only exactly 200 counts as success here. The reply body becomes the failure message.
        assertEquals(200, reply.status(), reply.body());
        return reply.map();
    }

    private static Map<String, Object> result(int testCaseId, String status) {
        // A mutable HashMap, so callers can add fields. Every result is marked as its item's last
        // result.
        return new HashMap<>(Map.of("testCaseId", testCaseId, "testResultStatusId", RESULT_STATUS.get(status), "lastTestResult", true));
    }

    private static Map<String, Object> scripted(Map<String, Object> result) {
        // Adds two step results, a Pass and a Fail, to the same map and returns it, so the
        // caller's map is changed.
        result.put("testScriptResults", Arrays.asList(Map.of("index", 0, "description", "a", "testResultStatusId", RESULT_STATUS.get("Pass")),
                Map.of("index", 1, "description", "b", "testResultStatusId", RESULT_STATUS.get("Fail"))));
        return result;
    }

    private static String runStatus(Map<String, Object> run) {
        // Fetches only the status field and returns its name.
        return (String) ((Map<?, ?>) call("GET", "/testrun/" + run.get("id") + "?fields=status", null).map().get("status")).get("name");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> results(int run, String fields) {
        // The cast through List<?> turns the untyped list into a list of maps. A non-map element
        // fails only when it is used.
        return (List<Map<?, ?>>) (List<?>) call("GET", "/testrun/" + run + "/testresults?fields=" + fields, null).list();
    }

    private static int id(Reply reply) {
        // Fails the test unless the status is below 300, then reads id from the reply.
        assertTrue(reply.status() < 300, reply.body());
        return (Integer) reply.map().get("id");
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static Reply call(String method, String path, Object body) {
        // Every call runs as admin, under the REST prefix R.
        return TestHost.call("admin", method, R + path, body);
    }
}
