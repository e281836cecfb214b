/*
 * Checks test results, their step results and the attachments on both, over the REST API as admin
 * in project 10000. Setup enables the project and maps result-status names to ids in STATUS, which
 * all tests read. Tests build fixtures with script, testCase and run: run makes a test run with
 * one item per case, each holding one Not Executed result marked as last. A new result reports
 * hasChanges, and the tests call updatetestscripts before reading step results. call fails on any
 * status of 300 or above, so expected errors go through TestHost directly.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestHost;
import host.TestHost.Reply;

/** Test results, their step results, and step and result attachments, over the private REST API. */
class TestResultJobsTest {

    /**
     * Prefix that call and upload add to every relative path.
     */
    private static final String R = "/rest/tests/1.0";
    /**
     * Result-status names to ids, such as "Pass", "Fail" and "Not Executed". enableProject fills
     * it once, and every test reads it.
     */
    private static final Map<String, Object> STATUS = new HashMap<>();

    @BeforeAll
    static void enableProject() {
        // A user switches the plug-in on for a project in its settings; the first update initialises it.
        assertEquals(200, TestHost.call("admin", "PUT", R + "/project/10000/", Map.of("briledexTestsEnabled", true)).status());
        // The statuses are read only after the project is enabled, so the ones the first update
        // creates are included.
        for (Object status : TestHost.call("admin", "GET", R + "/project/10000/testresultstatus", null).list()) {
            STATUS.put((String) ((Map<?, ?>) status).get("name"), ((Map<?, ?>) status).get("id"));
        }
    }

    @Test
    void createsReadsAndUpdatesResults() {
        // Two cases, with two steps and one step; results come back in the order the cases were
        // given.
        List<Map<String, Object>> results = run(testCase(script("Open", "Log in")), testCase(script("Pay")));
        Map<String, Object> first = results.get(0);
        // A second result on the first run item, marked as the last one; it takes the run item,
        // run and case ids from the existing result.
        Map<String, Object> created = call("POST", "/testresult", Map.of("testRunItemId", first.get("testRunItemId"),
                "testRunId", first.get("testRunId"), "testCaseId", first.get("testCaseId"),
                "testResultStatusId", STATUS.get("Pass"), "lastTestResult", true, "comment", "retest")).map();
        // Result keys are the project key, "-E" and a number.
        assertTrue(((String) created.get("key")).matches("SHOP-E\\d+"), created.toString());
        Map<String, Object> read = call("GET", "/testresult/" + created.get("key"), null).map();
        assertEquals(List.of(created.get("id"), "retest", STATUS.get("Pass"), first.get("testCaseId")),
                List.of(read.get("id"), read.get("comment"), read.get("testResultStatusId"), read.get("testCaseId")));

        call("PUT", "/testresult/" + created.get("id"), Map.of("id", created.get("id"), "comment", "fails now", "testResultStatusId", STATUS.get("Fail")));
        assertEquals("fails now", call("GET", "/testresult/" + created.get("id"), null).map().get("comment"));
        // The test case keeps the status of its newest result.
        assertEquals(STATUS.get("Fail"), call("GET", "/testcase/" + first.get("testCaseId"), null).map().get("lastTestResultStatusId"));

        // The bulk update sets each result and records the assignee changes in the run's history, per test case.
        call("PUT", "/testresult", List.of(Map.of("id", created.get("id"), "assignedTo", "JIRAUSER10100"),
                Map.of("id", results.get(1).get("id"), "assignedTo", "JIRAUSER10100")));
        assertEquals("JIRAUSER10100", call("GET", "/testresult/" + results.get(1).get("id"), null).map().get("assignedTo"));
        String history = call("GET", "/testrun/" + first.get("testRunId") + "/history", null).body();
        // Counts occurrences by splitting: n hits give n + 1 parts, so two assignee entries give 3
        // - 1 = 2.
        assertEquals(2, history.split("TC_ITEM_ASSIGNED_TO").length - 1, history);

        // An unknown key, or an unknown id in a bulk update, answers 404.
        assertEquals(404, TestHost.call("admin", "GET", R + "/testresult/SHOP-E999999", null).status());
        assertEquals(404, TestHost.call("admin", "PUT", R + "/testresult", List.of(Map.of("id", 999999, "comment", "x"))).status());
    }

    @Test
    void bulkDeleteRefusesLastResultsAndDeletesSupersededOnes() {
        List<Map<String, Object>> results = run(testCase(script("Open")), testCase(script("Close")));
        Map<String, Object> old = results.get(0);
        // A newer result on old's run item, marked as last.
        Object newer = call("POST", "/testresult", Map.of("testRunItemId", old.get("testRunItemId"), "testRunId", old.get("testRunId"),
                "testCaseId", old.get("testCaseId"), "testResultStatusId", STATUS.get("Pass"), "lastTestResult", true)).map().get("id");

        // Old is no longer last, but the newer one and the second item's result are. The whole
        // request is refused with 400 and one message per blocked id, and old survives, as the
        // check after it shows.
        Reply refused = TestHost.call("admin", "POST", R + "/testresult/bulk/delete", List.of(old.get("id"), newer, results.get(1).get("id")));
        assertEquals(400, refused.status());
        // Compared as sets, because the order of the messages isn't fixed.
        assertEquals(Set.of("Test execution is the lastTestResult and cannot be deleted (ID: " + newer + ")",
                "Test execution is the lastTestResult and cannot be deleted (ID: " + results.get(1).get("id") + ")"),
                new HashSet<>((List<?>) refused.map().get("errorMessages")));
        assertEquals(200, TestHost.call("admin", "GET", R + "/testresult/" + old.get("id"), null).status());

        // A new result took the last-result flag off the old one, so that one can go, with its steps.
        call("PUT", "/testresult/" + old.get("id") + "/updatetestscripts", null);
        // The step id is saved first so that, after the delete, the 404 on updating it shows the
        // step result went with its result.
        Object step = steps(old.get("id")).get(0).get("id");
        call("POST", "/testresult/bulk/delete", List.of(old.get("id")));
        assertEquals(404, TestHost.call("admin", "GET", R + "/testresult/" + old.get("id"), null).status());
        assertEquals(404, TestHost.call("admin", "PUT", R + "/testscriptresult/" + step, Map.of("id", step)).status());
    }

    @Test
    void outdatedStepScriptsAreResynchronisedFromTheTestCase() {
        int caseId = testCase(script("Open", "Log in"));
        Object result = run(caseId).get(0).get("id");
        // A result fresh from run reports changes; the sync answers status true and clears the
        // flag, leaving one step result per case step.
        assertEquals(true, call("GET", "/testresult/" + result + "/testscriptstatus", null).map().get("hasChanges"));
        assertEquals(Map.of("status", true), call("PUT", "/testresult/" + result + "/updatetestscripts", null).map());
        assertEquals(false, call("GET", "/testresult/" + result + "/testscriptstatus", null).map().get("hasChanges"));
        assertEquals(List.of("Open", "Log in"), stepDescriptions(result));

        // A changed and an added step make the result outdated again; the resync replaces the
        // steps, read back in index order.
        call("PUT", "/testcase/" + caseId, Map.of("id", caseId, "testScript", script("Open", "Log in twice", "Log out")));
        assertEquals(true, call("GET", "/testresult/" + result + "/testscriptstatus", null).map().get("hasChanges"));
        call("PUT", "/testresult/" + result + "/updatetestscripts", null);
        assertEquals(List.of("Open", "Log in twice", "Log out"), stepDescriptions(result));

        // An unknown result answers 404 for both the status check and the sync.
        assertEquals(404, TestHost.call("admin", "GET", R + "/testresult/999999/testscriptstatus", null).status());
        assertEquals(404, TestHost.call("admin", "PUT", R + "/testresult/999999/updatetestscripts", null).status());
    }

    @Test
    void plainTextAndBddScriptsReplaceTheResultsSingleStep() {
        // A plain-text script syncs to one step result whose description is the text.
        int caseId = testCase(Map.of("plainTextScript", Map.of("text", "Do it")));
        Object result = run(caseId).get(0).get("id");
        call("PUT", "/testresult/" + result + "/updatetestscripts", null);
        assertEquals(List.of("Do it"), stepDescriptions(result));

        // Switching the case to a BDD script marks the result outdated, and the resync replaces
        // that one step and marks it as BDD.
        call("PUT", "/testcase/" + caseId, Map.of("id", caseId, "testScript", Map.of("bddScript", Map.of("text", "Given a shop"))));
        assertEquals(true, call("GET", "/testresult/" + result + "/testscriptstatus", null).map().get("hasChanges"));
        call("PUT", "/testresult/" + result + "/updatetestscripts", null);
        assertEquals(List.of("Given a shop"), stepDescriptions(result));
        assertEquals("BDD", steps(result).get(0).get("sourceScriptType"));
    }

    @Test
    void resultsImpactedByAnIssueComeOnceDirectLinksFirst() {
        List<Map<String, Object>> results = run(testCase(script("A")), testCase(script("B")), testCase(script("C")));
        List<Object> ids = results.stream().map(r -> r.get("id")).collect(Collectors.toList());
        // Syncs each result so it has step results to link.
        ids.forEach(id -> call("PUT", "/testresult/" + id + "/updatetestscripts", null));
        // The second result is linked through its step only, the third both directly and through its step.
        call("PUT", "/testresult/" + ids.get(2), Map.of("id", ids.get(2), "issueLinks", List.of(Map.of("issueId", "10003"))));
        for (Object id : ids.subList(1, 3)) {
            call("PUT", "/testscriptresult/" + steps(id).get(0).get("id"),
                    Map.of("id", steps(id).get(0).get("id"), "issueLinks", List.of(Map.of("issueId", "10003"))));
        }
        // Other data may link the same issue, so only this test's ids are kept. The third result,
        // linked directly, comes before the second, and it comes once although it is linked twice.
        List<Object> impacted = call("GET", "/testresult/impactedbyissue?issueId=10003&fields=id", null).list().stream()
                .map(r -> ((Map<?, ?>) r).get("id")).filter(ids::contains).collect(Collectors.toList());
        assertEquals(List.of(ids.get(2), ids.get(1)), impacted);
        // An issue nothing links gives an empty list.
        assertEquals(List.of(), call("GET", "/testresult/impactedbyissue?issueId=424242", null).list());
    }

    @Test
    void updatesStepResultsOneByOneAndInBulk() {
        Object result = run(testCase(script("Open", "Log in"))).get(0).get("id");
        call("PUT", "/testresult/" + result + "/updatetestscripts", null);
        List<Map<String, Object>> steps = steps(result);
        call("PUT", "/testscriptresult/" + steps.get(0).get("id"),
                Map.of("id", steps.get(0).get("id"), "testResultStatusId", STATUS.get("Fail"), "comment", "button missing"));
        // The bulk update sends only a comment for step 0, and the check below shows its Fail
        // status kept, so fields left out stay as they are.
        call("PUT", "/testscriptresult", List.of(Map.of("id", steps.get(0).get("id"), "comment", "still missing"),
                Map.of("id", steps.get(1).get("id"), "testResultStatusId", STATUS.get("Pass"))));
        steps = steps(result);
        assertEquals(List.of(STATUS.get("Fail"), "still missing", STATUS.get("Pass")),
                List.of(steps.get(0).get("testResultStatusId"), steps.get(0).get("comment"), steps.get(1).get("testResultStatusId")));
        // An unknown step result answers 404.
        assertEquals(404, TestHost.call("admin", "PUT", R + "/testscriptresult/999999", Map.of("id", 999999)).status());
    }

    @Test
    void attachesFilesToResultsStepResultsAndSteps() {
        int caseId = testCase(script("Open", "Log in"));
        Object result = run(caseId).get(0).get("id");
        call("PUT", "/testresult/" + result + "/updatetestscripts", null);
        // A file on the result and one on its first step result; each shows only where it was
        // attached.
        assertEquals("log.txt", upload("/testresult/" + result + "/attachment", "log.txt").get("name"));
        assertEquals("shot.png", upload("/testscriptresult/" + steps(result).get(0).get("id") + "/attachment", "shot.png").get("name"));
        assertEquals(List.of("log.txt"), names(call("GET", "/testresult/" + result, null).map().get("attachments")));
        assertEquals(List.of("shot.png"), names(steps(result).get(0).get("attachments")));

        // A file added to a test case step makes results outdated; a resync copies it onto the step result.
        Object stepId = caseSteps(caseId).get(1).get("id");
        Map<String, Object> attachment = upload("/step/" + stepId + "/attachment", "spec.pdf");
        assertEquals(List.of("spec.pdf"), names(caseSteps(caseId).get(1).get("attachments")));
        assertEquals(true, call("GET", "/testresult/" + result + "/testscriptstatus", null).map().get("hasChanges"));
        call("PUT", "/testresult/" + result + "/updatetestscripts", null);
        Map<String, Object> step = steps(result).get(1);
        assertEquals(List.of("spec.pdf"), names(step.get("attachments")));
        // The mapping text starts as a JSON object keyed by the test case attachment's id, which
        // ties the copy to its source.
        assertTrue(((String) step.get("stepAttachmentsMapping")).startsWith("{\"" + attachment.get("id") + "\":"), step.toString());

        // Uploads to an unknown result or step result answer 404.
        assertEquals(404, TestHost.upload("admin", R + "/testresult/999999/attachment", "x.txt", new byte[]{1}).status());
        assertEquals(404, TestHost.upload("admin", R + "/testscriptresult/999999/attachment", "x.txt", new byte[]{1}).status());
    }

    /**
     * Adds the prefix, sends as admin and fails the test on any status of 300 or above, putting
     * the body in the message.
     */
    private static Reply call(String method, String path, Object body) {
        Reply reply = TestHost.call("admin", method, R + path, body);
        assertTrue(reply.status() < 300, method + " " + path + " -> " + reply.status() + " " + reply.body());
        return reply;
    }

    /**
     * ("Open", "Log in") gives "Open" at index 0 and "Log in" at index 1, each expecting "ok",
     * wrapped as a step-by-step script.
     */
    private static Map<String, Object> script(String... descriptions) {
        List<Map<String, Object>> steps = new ArrayList<>();
        for (int i = 0; i < descriptions.length; i++) {
            steps.add(Map.of("index", i, "description", descriptions[i], "expectedResult", "ok"));
        }
        return Map.of("stepByStepScript", Map.of("steps", steps));
    }

    private static int testCase(Map<String, Object> script) {
        // nanoTime in the name keeps cases from different runs apart; returns the new case id.
        return (Integer) call("POST", "/testcase", Map.of("projectId", 10000, "name", "J4 case " + System.nanoTime(), "testScript", script)).map().get("id");
    }

    /** Creates a test run with one item a test case and returns the items' results, in order. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> run(int... caseIds) {
        // run(5, 6) makes item 0 for case 5 and item 1 for case 6, each with one Not Executed
        // result marked as last.
        List<Map<String, Object>> items = new ArrayList<>();
        for (int caseId : caseIds) {
            items.add(Map.of("index", items.size(), "testResults",
                    List.of(Map.of("testCaseId", caseId, "testResultStatusId", STATUS.get("Not Executed"), "lastTestResult", true))));
        }
        Object runId = call("POST", "/testrun", Map.of("projectId", 10000, "name", "J4 run " + System.nanoTime(), "testRunItems", items)).map().get("id");
        List<Map<String, Object>> results = new ArrayList<>();
        call("GET", "/testrun/" + runId + "/testresults", null).list().forEach(r -> results.add((Map<String, Object>) r));
        // Sorted by run item id; the tests take that order to match the order of the case ids.
        results.sort((a, b) -> (Integer) a.get("testRunItemId") - (Integer) b.get("testRunItemId"));
        return results;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> steps(Object resultId) {
        // Sorts the reply's step-result list in place by index, since it isn't in step order.
        List<Map<String, Object>> steps = (List<Map<String, Object>>) call("GET", "/testresult/" + resultId, null).map().get("testScriptResults");
        steps.sort((a, b) -> (Integer) a.get("index") - (Integer) b.get("index"));
        return steps;
    }

    private static List<Object> stepDescriptions(Object resultId) {
        return steps(resultId).stream().map(s -> s.get("description")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> caseSteps(int caseId) {
        // Only valid for step-by-step scripts; other script types have no stepByStepScript and
        // fail here.
        Map<String, Object> script = (Map<String, Object>) call("GET", "/testcase/" + caseId, null).map().get("testScript");
        List<Map<String, Object>> steps = (List<Map<String, Object>>) ((Map<String, Object>) script.get("stepByStepScript")).get("steps");
        steps.sort((a, b) -> (Integer) a.get("index") - (Integer) b.get("index"));
        return steps;
    }

    private static List<Object> names(Object attachments) {
        // Attachment names in the order the reply lists them, without sorting.
        return ((List<?>) attachments).stream().map(a -> ((Map<?, ?>) a).get("name")).collect(Collectors.toList());
    }

    private static Map<String, Object> upload(String path, String name) {
        // The file's content is its own name as UTF-8 bytes. Success here means 200, and the reply
        // body is returned as a map.
        Reply reply = TestHost.upload("admin", R + path, name, name.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, reply.status(), reply.body());
        return reply.map();
    }
}
