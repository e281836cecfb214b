/*
 * Drives the public REST API for executions: test runs and their results, test plans with KQL
 * search, attachments on runs, results and result steps, environments, and folders, all in project
 * SHOP. It borrows call, search, keys, values, errors, upload and create from
 * PublicTestCaseJobsTest, so every request and error check goes through those helpers. The
 * @BeforeAll turns the project on and creates two shared cases, a two-step case and a plain one.
 * createRun builds every run from them, so the tests depend on that setup having run first. TOKEN
 * makes folder names, labels and environments unique to one run of this class.
 */
package jobs;

import static jobs.PublicTestCaseJobsTest.call;
import static jobs.PublicTestCaseJobsTest.errors;
import static jobs.PublicTestCaseJobsTest.keys;
import static jobs.PublicTestCaseJobsTest.search;
import static jobs.PublicTestCaseJobsTest.upload;
import static jobs.PublicTestCaseJobsTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.TestHost;
import host.TestHost.Reply;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Plans, runs, results, attachments, environments, folders and test plan KQL over the public REST API. */
class PublicExecutionJobsTest {

    /**
     * The full nanoTime keeps these names apart from those of other runs; uppercasing it also
     * tests case-insensitive uniqueness of environment names.
     */
    private static final String TOKEN = "ex" + System.nanoTime();
    /**
     * Keys of the shared cases, set once in enableProjectAndCreateCases and only read after that.
     */
    private static String stepCase;
    private static String plainCase;

    @BeforeAll
    static void enableProjectAndCreateCases() {
        assertEquals(200, TestHost.call("admin", "PUT", "/rest/tests/1.0/project/10000", Map.of("briledexTestsEnabled", true)).status());
        stepCase = PublicTestCaseJobsTest.create("Two steps", Map.of("labels", List.of(), "testScript", Map.of("type", "STEP_BY_STEP",
                "steps", List.of(Map.of("description", "open"), Map.of("description", "log in")))));
        plainCase = PublicTestCaseJobsTest.create("Plain", Map.of("labels", List.of()));
    }

    @Test
    void testRunCreateReadSearchAndDelete() {
        assertEquals(201, call("POST", "/folder", Map.of("projectKey", "SHOP", "name", "/" + TOKEN, "type", "TEST_RUN")).status());
        String run = createRun(Map.of("folder", "/" + TOKEN, "version", "1.1", "issueKey", "SHOP-1"));
        Map<String, Object> read = call("GET", "/testrun/" + run, null).map();
        // executionSummary counts items per status. createRun passes one case and leaves the other
        // unset, which gives Pass 1 and Not Executed 1.
        assertEquals(List.of("/" + TOKEN, "1.1", "SHOP-1", Map.of("Pass", 1, "Not Executed", 1)),
                List.of(read.get("folder"), read.get("version"), read.get("issueKey"), read.get("executionSummary")));
        // Items keep the order they were given in on creation.
        assertEquals(List.of(stepCase, plainCase), values(read.get("items"), "testCaseKey"));
        // The IN list may name projects with no matching runs; only folder narrows the result.
        assertEquals(List.of(run), keys(search("/testrun", "projectKey IN (\"SHOP\", \"OPS\") AND folder = \"/" + TOKEN + "\"")));
        assertEquals(201, call("POST", "/folder", Map.of("projectKey", "SHOP", "name", "/" + TOKEN + "/Child", "type", "TEST_RUN")).status());
        String child = createRun(Map.of("folder", "/" + TOKEN + "/Child"));
        assertEquals(List.of(child), keys(search("/testrun", "projectKey = \"SHOP\" AND folder = \"/" + TOKEN + "/Child\"")));
        // A folder query also matches runs in its sub-folders, so both runs are returned, in
        // either order.
        assertEquals(Set.of(run, child), Set.copyOf(keys(search("/testrun", "projectKey = \"SHOP\" AND folder = \"/" + TOKEN + "\""))));
        // An unknown folder path is an error, not an empty result.
        assertEquals("[Value(s) not found for field folder: /" + TOKEN + "/none]", errors(search("/testrun", "projectKey = \"SHOP\" AND folder = \"/" + TOKEN + "/none\"")));

        // Run search accepts only projectKey and folder.
        assertTrue(errors(search("/testrun", "name = \"x\"")).startsWith("[Invalid query: only 'projectKey' and 'folder'"));
        assertEquals("[The query parameter 'query' is required.]", errors(call("GET", "/testrun/search", null)));
        assertEquals("[The key SHOP-T999999 cannot be found for field testCaseKey.]",
                errors(call("POST", "/testrun", Map.of("projectKey", "SHOP", "name", "x", "items", List.of(Map.of("testCaseKey", "SHOP-T999999"))))));
        // A delete answers 204, and a later read of the same key is 404.
        assertEquals(204, call("DELETE", "/testrun/" + run, null).status());
        assertEquals(404, call("GET", "/testrun/" + run, null).status());
    }

    @Test
    void recordResultsInARun() {
        String run = createRun(Map.of());
        String path = "/testrun/" + run;
        // The bulk POST returns one entry per result it receives, here 2.
        assertEquals(2, call("POST", path + "/testresults", List.of(Map.of("testCaseKey", stepCase, "status", "Fail"),
                Map.of("testCaseKey", plainCase, "status", "Blocked"))).list().size());
        // scriptResults carry per-step statuses by zero-based index, matching the two steps of
        // stepCase.
        assertEquals(201, call("POST", path + "/testcase/" + stepCase + "/testresult", Map.of("status", "Pass",
                "scriptResults", List.of(Map.of("index", 0, "status", "Pass"), Map.of("index", 1, "status", "Fail")))).status());
        assertEquals(200, call("PUT", path + "/testcase/" + plainCase + "/testresult", Map.of("status", "Pass", "comment", "fixed")).status());

        List<Object> results = call("GET", path + "/testresults", null).list();
        // Results are sorted by id because the listing order is not relied on.
        results.sort(Comparator.comparing(result -> (Integer) ((Map<?, ?>) result).get("id")));
        // By id: the two from createRun (Pass, Not Executed), the bulk Fail and Blocked, then the
        // new Pass. The PUT turned the Blocked one into Pass, which gives this list.
        assertEquals(List.of("Pass", "Not Executed", "Fail", "Pass", "Pass"), values(results, "status"));
        assertEquals(List.of("Pass", "Fail"), values(((Map<?, ?>) results.get(4)).get("scriptResults"), "status"));
        // Index 3 is the former Blocked result, which now carries the PUT's comment.
        assertEquals("fixed", ((Map<?, ?>) results.get(3)).get("comment"));
        // An unknown environment in the query string is refused by name.
        assertEquals("[The value Nowhere was not found for field environment (query string) on project SHOP.]",
                errors(call("PUT", path + "/testcase/" + plainCase + "/testresult?environment=Nowhere", Map.of("status", "Pass"))));
        assertEquals(404, call("POST", "/testrun/SHOP-C999999/testresults", List.of(Map.of("testCaseKey", stepCase))).status());

        call("POST", "/environments", Map.of("projectKey", "SHOP", "name", TOKEN + "env"));
        String query = "?environment=" + TOKEN + "env&userKey=JIRAUSER10100";
        String newCase = PublicTestCaseJobsTest.create("Not in the run", Map.of("labels", List.of()));
        // A result may be posted for a case that was not among the run's items.
        assertEquals(201, call("POST", path + "/testresults" + query, List.of(Map.of("testCaseKey", newCase, "status", "Pass"))).status());
        assertEquals(201, call("POST", path + "/testcase/" + plainCase + "/testresult" + query, Map.of("status", "Fail")).status());
        results = call("GET", path + "/testresults", null).list();
        results.sort(Comparator.comparing(result -> (Integer) ((Map<?, ?>) result).get("id")));
        Map<?, ?> last = (Map<?, ?>) results.get(results.size() - 1);
        assertEquals(List.of(TOKEN + "env", "JIRAUSER10100"), List.of(last.get("environment"), last.get("userKey")));
    }

    @Test
    void testPlanCrudAndKqlSearch() {
        String run = createRun(Map.of());
        assertEquals(201, call("POST", "/folder", Map.of("projectKey", "SHOP", "name", "/" + TOKEN + "plans", "type", "TEST_PLAN")).status());
        Reply created = call("POST", "/testplan", Map.of("projectKey", "SHOP", "name", "Release", "labels", List.of(TOKEN), "status", "Approved",
                "folder", "/" + TOKEN + "plans", "issueLinks", List.of("SHOP-1", "SHOP-3"), "testRunKeys", List.of(run)));
        String plan = (String) created.map().get("key");
        Map<String, Object> read = call("GET", "/testplan/" + plan, null).map();
        // Issue links are compared as a set because their order is not fixed.
        assertEquals(List.of("Approved", Set.of("SHOP-1", "SHOP-3"), List.of(run)), List.of(read.get("status"), Set.copyOf((List<?>) read.get("issueLinks")), values(read.get("testRuns"), "key")));
        Map<?, ?> linkedRun = (Map<?, ?>) ((List<?>) read.get("testRuns")).get(0);
        // A run linked from a plan is a summary without id, results or items.
        assertFalse(linkedRun.containsKey("id") || linkedRun.containsKey("testResults") || linkedRun.containsKey("items"), linkedRun.toString());

        String other = (String) call("POST", "/testplan", Map.of("projectKey", "SHOP", "name", "Hotfix", "labels", List.of(TOKEN))).map().get("key");
        assertEquals(200, call("PUT", "/testplan/" + other, Map.of("name", "Hotfix 2", "issueLinks", List.of("SHOP-4"))).status());
        // The label clause limits every search to this class's plans.
        String mine = "labels IN (\"" + TOKEN + "\")";
        assertEquals(List.of(other), keys(search("/testplan", mine + " AND issueKeys IN (\"SHOP-4\")")));
        assertEquals(List.of(plan), keys(search("/testplan", mine + " AND folder = \"/" + TOKEN + "plans\" AND status = \"Approved\"")));
        // "status = " has nine characters, so position 9 is the index just past its end, where the
        // value is missing.
        assertEquals("[Value expected at position 9 of the query: status = ]", errors(search("/testplan", "status = ")));

        assertEquals("[The value SHOP-C999999 was not found for field testRunKeys.]",
                errors(call("POST", "/testplan", Map.of("projectKey", "SHOP", "name", "x", "testRunKeys", List.of("SHOP-C999999")))));
        // An empty name counts as missing on update.
        assertEquals("[The field name is required.]", errors(call("PUT", "/testplan/" + plan, Map.of("name", ""))));
        assertEquals(204, call("DELETE", "/testplan/" + plan, null).status());
        assertEquals(404, call("GET", "/testplan/" + plan, null).status());
        // Only the deleted plan drops out of the label search.
        assertEquals(List.of(other), keys(search("/testplan", mine)));
    }

    @Test
    void standaloneResultAndAttachmentsOfRunsResultsAndSteps() {
        String run = createRun(Map.of());
        upload("/testrun/" + run + "/attachments", "run1.txt");
        // Both the plural and the singular attachment routes upload, and files are listed in
        // upload order.
        upload("/testrun/" + run + "/attachment", "run2.txt");
        assertEquals(List.of("run1.txt", "run2.txt"), values(call("GET", "/testrun/" + run + "/attachments", null).list(), "filename"));
        assertEquals(404, upload("/testrun/SHOP-C999999/attachments", "x.txt").status());

        // A result can be created outside any run with only projectKey and testCaseKey.
        int result = (Integer) call("POST", "/testresult", Map.of("projectKey", "SHOP", "testCaseKey", stepCase, "status", "Pass")).map().get("id");
        assertEquals("[The key SHOP-T999999 cannot be found for field testCaseKey.]",
                errors(call("POST", "/testresult", Map.of("projectKey", "SHOP", "testCaseKey", "SHOP-T999999"))));
        upload("/testresult/" + result + "/attachments", "result.txt");
        // Step attachments are addressed by zero-based index, so 1 is the second step of stepCase.
        Object stepFile = upload("/testresult/" + result + "/step/1/attachment", "step.txt").map().get("id");
        assertEquals(List.of(stepFile), values(call("GET", "/testresult/" + result + "/step/1/attachments", null).list(), "id"));
        // stepCase has two steps, so step 7 does not exist and gives 404.
        assertEquals(404, call("GET", "/testresult/" + result + "/step/7/attachments", null).status());
        // The result's own attachment list includes those of its steps.
        assertEquals(List.of("result.txt", "step.txt"), values(call("GET", "/testresult/" + result + "/attachments", null).list(), "filename"));

        assertEquals(204, call("DELETE", "/attachments/" + stepFile, null).status());
        assertEquals(List.of("result.txt"), values(call("GET", "/testresult/" + result + "/attachments", null).list(), "filename"));
        // Deleting an attachment twice gives 404 the second time.
        assertEquals(404, call("DELETE", "/attachments/" + stepFile, null).status());
    }

    @Test
    void copiedStepAttachmentCannotBeDeleted() {
        String key = PublicTestCaseJobsTest.create("Shared file", Map.of("labels", List.of(), "testScript", Map.of("type", "STEP_BY_STEP", "steps", List.of(Map.of()))));
        // The attachment goes on step 0 of the case before any result exists.
        Object original = upload("/testcase/" + key + "/step/0/attachments", "shared.txt").map().get("id");
        int result = (Integer) call("POST", "/testresult", Map.of("projectKey", "SHOP", "testCaseKey", key)).map().get("id");
        Object copy = values(call("GET", "/testresult/" + result + "/step/0/attachments", null).list(), "id").get(0);
        assertFalse(original.equals(copy));
        // The copy is refused for deletion because the case step still owns the file.
        assertEquals("[The attachment could not be deleted because it belongs to the test case step.]", errors(call("DELETE", "/attachments/" + copy, null)));
    }

    @Test
    void environmentsListAndCreate() {
        // Created in reverse name order, with b first.
        for (String name : List.of(TOKEN + "b", TOKEN + "a")) {
            assertEquals(200, call("POST", "/environments", Map.of("projectKey", "SHOP", "name", name)).status());
        }
        List<Object> names = values(call("GET", "/environments?projectKey=SHOP", null).list(), "name");
        // a must sit directly before b, which shows the list is sorted by name and not by creation
        // order.
        assertEquals(names.indexOf(TOKEN + "a") + 1, names.indexOf(TOKEN + "b"));
        // Uniqueness ignores case, and the message echoes the name as it was sent.
        assertEquals("[Name must be unique: " + TOKEN.toUpperCase() + "A]", errors(call("POST", "/environments", Map.of("projectKey", "SHOP", "name", TOKEN.toUpperCase() + "A"))));
        // A name of only whitespace counts as missing.
        assertEquals("[Name is required]", errors(call("POST", "/environments", Map.of("projectKey", "SHOP", "name", " "))));
        assertEquals("[Project key is required]", errors(call("GET", "/environments", null)));
        assertEquals("[Could not find project NOPE]", errors(call("GET", "/environments?projectKey=NOPE", null)));
    }

    @Test
    void folderCreateAndRename() {
        Map<String, Object> folder = new HashMap<>(Map.of("projectKey", "SHOP", "name", "/" + TOKEN + "f/Cards", "type", "TEST_CASE"));
        int id = (Integer) call("POST", "/folder", folder).map().get("id");
        // Creating the same path twice is refused.
        assertEquals("[The folder /" + TOKEN + "f/Cards already exists]", errors(call("POST", "/folder", folder)));
        // Renaming changes only the last segment, so "/TOKENf/Cards" becomes "/TOKENf/Credit
        // cards".
        assertEquals(200, call("PUT", "/folder/" + id, Map.of("name", "Credit cards")).status());
        String key = PublicTestCaseJobsTest.create("Foldered", Map.of("labels", List.of(), "folder", "/" + TOKEN + "f/Credit cards"));
        assertEquals(List.of(key), keys(search("/testcase", "folder = \"/" + TOKEN + "f/Credit cards\"")));

        folder.put("type", "FOO");
        // The allowed folder types here are only the three named in the message.
        assertEquals("[The value of field type is invalid. Allowed values are TEST_CASE, TEST_RUN and TEST_PLAN]", errors(call("POST", "/folder", folder)));
        assertEquals("[The field name is required.]", errors(call("PUT", "/folder/" + id, Map.of("name", ""))));
        assertEquals(404, call("PUT", "/folder/999999", Map.of("name", "x")).status());
    }

    /** A run in SHOP with the step case passed and the plain case not yet run. */
    private static String createRun(Map<String, Object> more) {
        // Defaults give the run both shared cases, the step case passed and the plain case without
        // a status.
        Map<String, Object> body = new HashMap<>(Map.of("projectKey", "SHOP", "name", "Run " + TOKEN,
                "items", List.of(Map.of("testCaseKey", stepCase, "status", "Pass"), Map.of("testCaseKey", plainCase))));
        // Keys from more are added to the defaults or replace them, such as folder, version or
        // issueKey, or another name or item list.
        body.putAll(more);
        Reply reply = call("POST", "/testrun", body);
        // The reply body is the failure message, so a refused run shows why.
        assertEquals(201, reply.status(), reply.body());
        return (String) reply.map().get("key");
    }
}
