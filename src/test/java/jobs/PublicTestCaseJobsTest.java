/*
 * Tests the public test case API under /rest/atm/1.0 as admin against the shared test host. The
 * @BeforeAll method enables project 10000 through the internal API, creates a folder and three
 * cases with step-by-step, plain-text and BDD scripts, and tags them with a label unique to this
 * run. The tests then read, update, delete, search with KQL, record results and attach files
 * against these keys. Most searches include the label condition, so cases created elsewhere do not
 * enter the expected key lists. Static helpers prefix the path, assert the expected status and
 * pick one field out of each JSON object in a list reply.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import host.Database;
import host.H2ActiveObjects;
import host.TestHost;
import host.TestHost.Reply;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The public REST API for test cases and their KQL, in SHOP, which the user first enables. */
class PublicTestCaseJobsTest {

    /**
     * Path prefix added by call(), upload() and uploadWithoutFile() to every public endpoint.
     */
    static final String API = "/rest/atm/1.0";
    /**
     * System.nanoTime() makes the label differ between runs; it also names the root folder for
     * this class's cases.
     */
    private static final String LABEL = "pub" + System.nanoTime();
    private static String stepCase;
    private static String plainCase;
    private static String bddCase;

    @BeforeAll
    static void enableProjectAndCreateCases() {
        // The project is enabled through the internal API before any public call is made.
        assertEquals(200, TestHost.call("admin", "PUT", "/rest/tests/1.0/project/10000", Map.of("briledexTestsEnabled", true)).status());
        assertEquals(201, call("POST", "/folder", Map.of("projectKey", "SHOP", "name", "/" + LABEL + "/Cases", "type", "TEST_CASE")).status());
        // Issue links are given as issue keys. The steps carry no index, and the read expects them
        // back in the order given.
        stepCase = create("Login works", Map.of("issueLinks", List.of("SHOP-1", "SHOP-2"), "folder", "/" + LABEL + "/Cases",
                "testScript", Map.of("type", "STEP_BY_STEP", "steps", List.of(Map.of("description", "open"), Map.of("description", "log in")))));
        // The "High" and "Low" priorities are what the KQL priority search tells apart; the step
        // case has none.
        plainCase = create("Checkout pays", Map.of("priority", "High", "testScript", Map.of("type", "PLAIN_TEXT", "text", "pay")));
        bddCase = create("Catalogue search", Map.of("priority", "Low", "testScript", Map.of("type", "BDD", "text", "Given a shop")));
    }

    @Test
    void healthCheckAnswersOk() {
        // Equality is checked on the whole reply, so the body must be empty as well as the status
        // 200.
        assertEquals(new Reply(200, ""), call("GET", "/healthcheck", null));
    }

    @Test
    void createReadUpdateAndArchiveByKey() {
        // The fields parameter limits the reply to the named keys, as the exact map check on the
        // renamed case shows.
        Map<String, Object> read = call("GET", "/testcase/" + stepCase + "?fields=name,labels,issueLinks,folder,testScript", null).map();
        assertEquals(List.of("Login works", List.of(LABEL), List.of("SHOP-1", "SHOP-2"), "/" + LABEL + "/Cases"),
                List.of(read.get("name"), read.get("labels"), read.get("issueLinks"), read.get("folder")));
        assertEquals(List.of("open", "log in"), values(((Map<?, ?>) read.get("testScript")).get("steps"), "description"));

        // With no extras, only the project, the name and the shared label are sent.
        String key = create("Short lived", Map.of());
        assertEquals(200, call("PUT", "/testcase/" + key, Map.of("name", "Renamed", "labels", List.of(LABEL, "x"))).status());
        assertEquals(Map.of("name", "Renamed", "labels", List.of(LABEL, "x")), call("GET", "/testcase/" + key + "?fields=name,labels", null).map());
        // After DELETE the key reads as 404, so the label search below finds only the three cases
        // from the @BeforeAll method.
        assertEquals(204, call("DELETE", "/testcase/" + key, null).status());
        assertEquals(404, call("GET", "/testcase/" + key, null).status());
        assertEquals(List.of(stepCase, plainCase, bddCase), keys(search("/testcase", "labels IN (\"" + LABEL + "\")")));

        // Test data written in the app may leave out an entry's index; the public read lists that variable last.
        Object data = TestHost.call("admin", "POST", "/rest/tests/1.0/testcase", Map.of("projectId", 10000, "name", "Data " + LABEL, "testData",
                List.of(Map.of("user", Map.of("type", "free_text_input", "value", "bob"), "pw", Map.of("type", "free_text_input", "value", "x", "index", 1))))).map().get("key");
        // The reply lists the variables under parameters.variables, each with a name.
        Map<?, ?> parameters = (Map<?, ?>) call("GET", "/testcase/" + data + "?fields=parameters", null).map().get("parameters");
        assertEquals(List.of("pw", "user"), values(parameters.get("variables"), "name"));
    }

    @Test
    void testCaseInputMistakes() {
        // An empty name fails the same way as a missing one. errors() renders the message list as
        // "[…]".
        assertEquals("[The field name is required.]", errors(call("POST", "/testcase", Map.of("projectKey", "SHOP", "name", ""))));
        assertEquals("[The project NOPE was not found for field projectKey.]", errors(call("POST", "/testcase", Map.of("projectKey", "NOPE", "name", "x"))));
        // Only the start is compared because the message continues past the field name.
        assertTrue(errors(call("PUT", "/testcase/" + plainCase, Map.of("bogus", 1))).startsWith("[The field bogus is unrecognized."));
        // Unknown keys give 404 for both update and delete.
        assertEquals(404, call("PUT", "/testcase/SHOP-T999999", Map.of("name", "x")).status());
        assertEquals(404, call("DELETE", "/testcase/SHOP-T999999", null).status());
    }

    @Test
    void kqlSearchTranslatesConditions() {
        // Prefixed to most searches so only this run's cases can match.
        String mine = "labels IN (\"" + LABEL + "\") AND ";
        assertEquals(List.of(plainCase), keys(search("/testcase", mine + "priority = \"High\"")));
        assertEquals(List.of(stepCase), keys(search("/testcase", mine + "issueKeys IN (\"SHOP-1\")")));
        // Both "Checkout pays" and "Catalogue search" contain "a", and the key list narrows the
        // result to exactly them.
        assertEquals(List.of(plainCase, bddCase), keys(search("/testcase", mine + "name ~ \"a\" AND key IN (\"" + plainCase + "\", \"" + bddCase + "\")")));
        assertEquals(List.of(stepCase), keys(search("/testcase", "folder = \"/" + LABEL + "/Cases\"")));
        // Spaces around != do not change the result.
        assertEquals(keys(search("/testcase", mine + "name != \"Checkout pays\"")), keys(search("/testcase", mine + "name!=\"Checkout pays\"")));
        // Three labelled SHOP cases match; startAt=2 skips the first two in order, and
        // maxResults=1 leaves only the BDD case.
        assertEquals(List.of(bddCase), keys(call("GET", "/testcase/search?startAt=2&maxResults=1&query=" + encode(mine + "projectKey = \"SHOP\""), null)));

        // A checkbox compared with a boolean: != keeps the cases it is not ticked on.
        CustomFieldEntity automated = new H2ActiveObjects(new Database(Database.h2(System.getProperty(Database.URL_PROPERTY)))).create(CustomFieldEntity.class);
        // The checkbox field is created straight in the database, and the PUT below sets it on the
        // plain case by its name.
        automated.setName("Automated " + LABEL);
        automated.setProjectId(10000);
        automated.setCategory(CustomFieldEntity.CustomFieldCategory.TEST_CASE);
        automated.setType(CustomFieldEntity.CustomFieldType.CHECKBOX);
        automated.setArchived(false);
        automated.save();
        assertEquals(200, call("PUT", "/testcase/" + plainCase, Map.of("customFields", Map.of("Automated " + LABEL, true))).status());
        String automatedIs = mine + "projectKey = \"SHOP\" AND \"Automated " + LABEL + "\" ";
        // Only the plain case has the box ticked, so only it matches = true.
        assertEquals(List.of(plainCase), keys(search("/testcase", automatedIs + "= true")));
        assertEquals(List.of(stepCase, bddCase), keys(search("/testcase", automatedIs + "!= true")));
    }

    @Test
    void kqlSearchRejectsBadQueries() {
        // OR is rejected. The position is counted from 0: the text before OR, up to and including
        // the space after "SHOP", is 20 characters long.
        assertEquals("[AND expected at position 20 of the query: projectKey = \"SHOP\" OR name = \"x\"]",
                errors(search("/testcase", "projectKey = \"SHOP\" OR name = \"x\"")));
        assertEquals("[Unrecognized field: foo]", errors(search("/testcase", "foo = \"x\"")));
        assertEquals("[Value(s) not found for field folder: /nowhere]", errors(search("/testcase", "folder = \"/nowhere\"")));
        // Only the start is compared because the message goes on after the first sentence.
        assertTrue(errors(call("GET", "/testcase/search", null)).startsWith("[Must provide a query parameter."));
    }

    @Test
    void latestResultOfATestCase() {
        // The BDD case has no recorded result, so its latest result is 404.
        assertEquals(404, call("GET", "/testcase/" + bddCase + "/testresult/latest", null).status());
        call("POST", "/testresult", Map.of("projectKey", "SHOP", "testCaseKey", stepCase, "status", "Pass"));
        // Only step index 1 is reported, and the latest result lists step 0 as "Not Executed".
        call("POST", "/testresult", Map.of("projectKey", "SHOP", "testCaseKey", stepCase, "status", "Fail",
                "scriptResults", List.of(Map.of("index", 1, "status", "Fail", "comment", "no login"))));
        Map<String, Object> latest = call("GET", "/testcase/" + stepCase + "/testresult/latest", null).map();
        assertEquals(List.of("Fail", stepCase, "admin"), List.of(latest.get("status"), latest.get("testCaseKey"), latest.get("executedBy")));
        assertEquals(List.of("Not Executed", "Fail"), values(latest.get("scriptResults"), "status"));
        assertEquals(404, call("GET", "/testcase/SHOP-T999999/testresult/latest", null).status());
    }

    @Test
    void testCaseAndStepAttachments() throws Exception {
        // The empty label list replaces the shared label during the merge, so this case never
        // enters the label-scoped search results.
        String key = create("With files", Map.of("labels", List.of(), "testScript", Map.of("type", "STEP_BY_STEP", "steps", List.of(Map.of("description", "a"), Map.of("description", "b")))));
        assertEquals(201, upload("/testcase/" + key + "/attachments", "one.txt").status());
        // Both the plural and the singular attachment paths accept an upload, and the listing
        // returns files in upload order.
        assertEquals(201, upload("/testcase/" + key + "/attachment", "two.txt").status());
        assertEquals(List.of("one.txt", "two.txt"), values(call("GET", "/testcase/" + key + "/attachments", null).list(), "filename"));
        assertEquals("{\"message\":\"The multipart form param 'file' is required.\"}", uploadWithoutFile("/testcase/" + key + "/attachments"));
        assertEquals(404, upload("/testcase/SHOP-T999999/attachments", "x.txt").status());

        // Step index 1 is the second step ("b"); the step with index 0 has no files, and index 5
        // does not exist, which gives 404.
        Map<String, Object> added = upload("/testcase/" + key + "/step/1/attachments", "step.txt").map();
        List<Object> stepFiles = call("GET", "/testcase/" + key + "/step/1/attachments", null).list();
        assertEquals(List.of(added.get("id")), values(stepFiles, "id"));
        assertEquals(List.of(), call("GET", "/testcase/" + key + "/step/0/attachments", null).list());
        assertEquals(404, call("GET", "/testcase/" + key + "/step/5/attachments", null).status());
    }

    @Test
    void testCasesLinkedToAnIssue() {
        // Only containment is checked, because cases created elsewhere may also link to SHOP-1.
        List<Object> linked = keys(call("GET", "/issuelink/SHOP-1/testcases?fields=key", null));
        assertTrue(linked.contains(stepCase) && !linked.contains(plainCase), linked.toString());
        assertEquals(404, call("GET", "/issuelink/NOPE-1/testcases", null).status());
    }

    /**
     * The defaults go in first and putAll lets the extras override them. Requires 201 and returns
     * the new key.
     */
    static String create(String name, Map<String, Object> more) {
        Map<String, Object> body = new HashMap<>(Map.of("projectKey", "SHOP", "name", name, "labels", List.of(LABEL)));
        body.putAll(more);
        Reply reply = call("POST", "/testcase", body);
        assertEquals(201, reply.status(), reply.body());
        return (String) reply.map().get("key");
    }

    static Reply call(String method, String path, Object body) {
        return TestHost.call("admin", method, API + path, body);
    }

    /**
     * The file's content is its own name as UTF-8 bytes.
     */
    static Reply upload(String path, String fileName) {
        return TestHost.upload("admin", API + path, fileName, fileName.getBytes(StandardCharsets.UTF_8));
    }

    /** Posts a multipart form whose only part is not named "file"; the answer's body, which must come with 400. */
    static String uploadWithoutFile(String path) throws Exception {
        // The multipart body is built by hand with boundary "b", because its only part must be
        // named something other than "file".
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestHost.host().port() + API + path))
                .header("Content-Type", "multipart/form-data; boundary=b")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString("--b\r\nContent-Disposition: form-data; name=\"other\"\r\n\r\nx\r\n--b--\r\n")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(400, response.statusCode());
        return response.body();
    }

    static Reply search(String entity, String kql) {
        // Passing fields=key makes each search result hold just its key.
        return call("GET", entity + "/search?fields=key&query=" + encode(kql), null);
    }

    static String encode(String text) {
        // URLEncoder encodes spaces as "+" in form style; a literal "+" in the text has already
        // become %2B, so only the spaces turn into %20.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Asserts 200 first, and shows the body on failure.
     */
    static List<Object> keys(Reply reply) {
        assertEquals(200, reply.status(), reply.body());
        return values(reply.list(), "key");
    }

    /**
     * Expects a list of maps; an element without the field yields null in its place.
     */
    static List<Object> values(Object maps, String field) {
        return ((List<?>) maps).stream().map(m -> ((Map<?, ?>) m).get(field)).collect(Collectors.toList());
    }

    /**
     * Asserts 400 and returns errorMessages rendered by String.valueOf, so a list comes back as
     * "[…]".
     */
    static String errors(Reply reply) {
        assertEquals(400, reply.status(), reply.body());
        return String.valueOf(reply.map().get("errorMessages"));
    }
}
