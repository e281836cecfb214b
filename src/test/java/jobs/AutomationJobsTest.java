/*
 * Uploads zipped automation results in two JSON shapes to a running test host and checks the test
 * run that each upload creates. It then exports BDD test cases back out as a zip of feature files.
 * A one-time setup switches the feature on for the shared project and creates two test cases. The
 * result files refer to those two cases, and every test reuses them. Payloads are built as raw
 * JSON strings and zipped in name order, so item order in each run is predictable. uploadRun
 * follows the upload's reply to the run it created, and error text is read with helpers shared
 * from another test class.
 */
package jobs;

import static jobs.PublicTestCaseJobsTest.call;
import static jobs.PublicTestCaseJobsTest.encode;
import static jobs.PublicTestCaseJobsTest.errors;
import static jobs.PublicTestCaseJobsTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.TestHost;
import host.TestHost.Reply;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Automation results (custom JSON and Cucumber, zipped) make an "Automated Build" run; BDD cases export as .feature files. */
class AutomationJobsTest {

    /**
     * Unique for each JVM run, so names created here (cases, features, status renames) don't clash
     * with rows left by earlier runs or other classes on the same host; checks that look things up
     * by name rely on this.
     */
    private static final String TOKEN = "auto" + System.nanoTime();
    /**
     * Both paths are appended to the shared API base in upload; the last segment is the key of the
     * project the results are filed under.
     */
    private static final String CUSTOM = "/automation/execution/SHOP";
    private static final String CUCUMBER = "/automation/execution/cucumber/SHOP";
    /**
     * Keys of the two cases made in setup; result entries point at these either by key or by name.
     */
    private static String login;
    private static String checkout;

    @BeforeAll
    static void enableProjectAndCreateCases() {
        // The project must have the feature enabled before any case can be created or any result
        // uploaded; a non-200 reply fails the whole class.
        assertEquals(200, TestHost.call("admin", "PUT", "/rest/tests/1.0/project/10000", Map.of("briledexTestsEnabled", true)).status());
        login = create(TOKEN + " login", Map.of());
        checkout = create(TOKEN + " checkout", Map.of());
    }

    @Test
    void customFormatResultsMakeAnAutomatedBuild() {
        // a.json holds a keyed Passed result plus an unkeyed Blocked one named after a case that
        // doesn't exist yet. b.json holds a keyed Failed result plus a Passed one that names
        // checkout by name only. Without the flag, only the two keyed entries become items, and
        // Passed and Failed map to Pass and Fail.
        byte[] zip = zip(Map.of("a.json", executions(execution("LoginTest", "Passed", "\"key\":\"" + login + "\""),
                        execution(TOKEN + " new", "Blocked", null)),
                "b.json", executions(execution("CheckoutTest", "Failed", "\"key\":\"" + checkout + "\""),
                        execution("Other", "Passed", "\"name\":\"" + TOKEN + " checkout\""))));
        // zip sorts its entries, so a.json's results come before b.json's; item order is then file
        // order followed by array order.
        Map<String, Object> run = uploadRun(CUSTOM, zip);
        assertEquals(List.of("Automated Build", "Done", List.of(login, checkout), List.of("Pass", "Fail")),
                List.of(run.get("name"), run.get("status"), values(run.get("items"), "testCaseKey"), values(run.get("items"), "status")));

        // With auto-create the same zip gives four items. The unkeyed entry gets a new case named
        // after its source, and the by-name entry is matched to the existing checkout case, so
        // checkout appears at both index 2 and index 3.
        run = uploadRun(CUSTOM + "?autoCreateTestCases=true", zip);
        List<Object> keys = values(run.get("items"), "testCaseKey");
        // Index 1 is skipped here because its key is newly generated; it is checked through the
        // name of its case below.
        assertEquals(List.of(login, checkout, checkout), List.of(keys.get(0), keys.get(2), keys.get(3)));
        assertEquals(List.of("Pass", "Blocked", "Fail", "Pass"), values(run.get("items"), "status"));
        assertEquals(TOKEN + " new", call("GET", "/testcase/" + keys.get(1), null).map().get("name"));
        // Read through the run's results endpoint rather than the run's items: every recorded
        // result is flagged automated.
        assertEquals(List.of(true, true, true, true), values(call("GET", "/testrun/" + run.get("key") + "/testresults", null).list(), "automated"));
    }

    @Test
    void cucumberResultsMakeAnAutomatedBuild() {
        String feature = TOKEN + " cart";
        // a.json has one feature with a passing scenario tagged with login's key and an untagged
        // scenario whose Then step failed. b.json has a scenario tagged with checkout whose Then
        // step is undefined. The results map passed to Pass, failed to Fail and undefined to
        // Blocked.
        byte[] zip = zip(Map.of("a.json", feature(feature, scenario("Keyed", login, "passed") + "," + scenario("Open", null, "failed")),
                "b.json", feature("Other", scenario("Pending", checkout, "undefined"))));
        // Without auto-create the untagged scenario is skipped, leaving two items.
        Map<String, Object> run = uploadRun(CUCUMBER, zip);
        assertEquals(List.of("Automated Build", List.of(login, checkout), List.of("Pass", "Blocked")),
                List.of(run.get("name"), values(run.get("items"), "testCaseKey"), values(run.get("items"), "status")));

        // With auto-create the untagged scenario becomes a new case in the middle position, named
        // as feature name, colon and scenario name.
        run = uploadRun(CUCUMBER + "?autoCreateTestCases=true", zip);
        assertEquals(List.of("Pass", "Fail", "Blocked"), values(run.get("items"), "status"));
        Object created = values(run.get("items"), "testCaseKey").get(1);
        assertEquals(feature + ": Open", call("GET", "/testcase/" + created, null).map().get("name"));
    }

    @Test
    void uploadMistakesAreReported() {
        // A valid one-entry zip, reused to show that the project key in the path is checked on its
        // own.
        byte[] keyed = zip(Map.of("a.json", executions(execution("x", "Passed", "\"key\":\"" + login + "\""))));
        assertEquals("[Project with key NOPE not found.]", errors(upload("/automation/execution/NOPE", keyed)));
        // With auto-create off, a file whose results carry no test case maps nothing, and the
        // whole upload is refused.
        assertEquals("[Couldn't find any mapped test cases]", errors(upload(CUSTOM, zip(Map.of("a.json", executions(execution("x", "Passed", null)))))));
        // Every unknown key is reported in file order, not just the first one.
        assertEquals("[Test Case with key SHOP-T999998 not found., Test Case with key SHOP-T999999 not found.]", errors(upload(CUSTOM,
                zip(Map.of("a.json", executions(execution("x", "Passed", "\"key\":\"SHOP-T999998\""), execution("y", "Failed", "\"key\":\"SHOP-T999999\"")))))));
        assertEquals("[Test Result Status with name Weird not found.]",
                errors(upload(CUSTOM, zip(Map.of("a.json", executions(execution("x", "Weird", "\"key\":\"" + login + "\"")))))));
        // Truncated JSON gets a message specific to the endpoint's format.
        assertEquals("[Invalid custom format JSON file]", errors(upload(CUSTOM, zip(Map.of("a.json", "{\"executions\":[")))));
        assertEquals("[Invalid Cucumber JSON file]", errors(upload(CUCUMBER, zip(Map.of("a.json", "[{")))));
        // A body that isn't a zip and a zip with no entries both get the ZIP message.
        assertEquals("[Invalid ZIP file]", errors(upload(CUSTOM, "{}".getBytes(StandardCharsets.UTF_8))));
        assertEquals("[Invalid ZIP file]", errors(upload(CUCUMBER, zip(Map.of()))));
    }

    @Test
    void aStatusTheProjectLacksLeavesNoRunBehind() {
        String shop = "/rest/tests/1.0/project/10000";
        // Finds the id of the project's status named Blocked; get() throws and fails the test if
        // there is none.
        Object blocked = TestHost.call("admin", "GET", shop + "/testresultstatus", null).list().stream().map(s -> (Map<?, ?>) s)
                .filter(s -> s.get("name").equals("Blocked")).findFirst().get().get("id");
        int runs = TestHost.call("admin", "GET", shop + "/testruns?fields=id", null).list().size();
        // After the rename the project has no status named Blocked, so the second result in the
        // upload below can't be resolved.
        assertEquals(200, TestHost.call("admin", "PUT", "/rest/tests/1.0/testresultstatus/" + blocked, Map.of("name", "Blocked " + TOKEN)).status());
        try {
            assertTrue(upload(CUSTOM, zip(Map.of("a.json", executions(execution("x", "Passed", "\"key\":\"" + login + "\""),
                    execution("y", "Blocked", "\"key\":\"" + checkout + "\""))))).status() >= 400);
            // The first result was valid, yet the run count is unchanged, so a failing upload
            // leaves no partial run.
            assertEquals(runs, TestHost.call("admin", "GET", shop + "/testruns?fields=id", null).list().size());
        } finally {
            // Restored even if an assertion fails, because the other tests here upload Blocked
            // results.
            TestHost.call("admin", "PUT", "/rest/tests/1.0/testresultstatus/" + blocked, Map.of("name", "Blocked"));
        }
    }

    @Test
    void bddCasesExportAsFeatureFilesInAZip() throws Exception {
        // Three BDD cases: a plain scenario, one with an Examples section, and one deleted before
        // the export runs.
        String buy = create("Buy", Map.of("testScript", Map.of("type", "BDD", "text", "Given a cart\nWhen I pay")));
        String outline = create("Sell", Map.of("testScript", Map.of("type", "BDD", "text", "Given <item>\nExamples:\n| item |")));
        String archived = create("Gone", Map.of("testScript", Map.of("type", "BDD", "text", "Given nothing")));
        assertEquals(204, call("DELETE", "/testcase/" + archived, null).status());

        // The query names four cases, but the zip holds only the two live BDD ones, in query
        // order; the deleted case and login, which has no BDD script, are left out.
        HttpResponse<byte[]> export = export("testCase.key IN ('" + String.join("','", buy, outline, archived, login) + "')");
        assertEquals("attachment; filename=\"bdd-testcases.zip\"", export.headers().firstValue("Content-Disposition").orElse(null));
        Map<String, String> files = unzip(export.body());
        assertEquals(List.of(buy + ".feature", outline + ".feature"), List.copyOf(files.keySet()));
        // Layout: a Feature line from the case name, then the key tag and the Scenario line
        // indented by four spaces, then a line of eight spaces, then each script line indented by
        // eight.
        assertEquals("Feature: Buy\n    @TestCaseKey=" + buy + "\n    Scenario: Buy\n        \n        Given a cart\n        When I pay",
                files.get(buy + ".feature"));
        // The third line is the scenario header, and the Examples section turns it into an
        // outline.
        assertEquals("    Scenario Outline: Sell", files.get(outline + ".feature").split("\n")[2]);

        // A query that matches no BDD case gives 204 with no zip.
        assertEquals(204, export("testCase.key = '" + login + "'").statusCode());
        HttpResponse<byte[]> wrong = export("testCase.bogus = 'x'");
        // The raw response is wrapped in a Reply so that the shared errors helper can read its
        // body as text.
        assertEquals("[Error executing TQL: testCase.bogus = 'x']", errors(new Reply(wrong.statusCode(), new String(wrong.body(), StandardCharsets.UTF_8))));
    }

    /**
     * Builds the body from the extra fields, then overwrites project and name so more can't change
     * them; if the status isn't 201, the response body becomes the failure message.
     */
    private static String create(String name, Map<String, Object> more) {
        Map<String, Object> body = new HashMap<>(more);
        body.putAll(Map.of("projectKey", "SHOP", "name", name));
        Reply reply = call("POST", "/testcase", body);
        assertEquals(201, reply.status(), reply.body());
        return (String) reply.map().get("key");
    }

    private static String execution(String source, String result, String testCase) {
        // Plain string concatenation with no escaping, so arguments must not contain quotes.
        // testCase is the inner content of the testCase object, such as a key or name pair. Null
        // leaves the object out, so the result maps to nothing unless auto-created.
        return "{\"source\":\"" + source + "\",\"result\":\"" + result + "\"" + (testCase == null ? "" : ",\"testCase\":{" + testCase + "}") + "}";
    }

    private static String executions(String... executions) {
        // Wraps the joined entries in the version 1 envelope that the custom endpoint parses.
        return "{\"version\":1,\"executions\":[" + String.join(",", executions) + "]}";
    }

    private static String feature(String name, String scenarios) {
        // A Cucumber report is a JSON array of features; scenarios is a comma-joined string of
        // scenario objects.
        return "[{\"uri\":\"f.feature\",\"keyword\":\"Feature\",\"name\":\"" + name + "\",\"elements\":[" + scenarios + "]}]";
    }

    private static String scenario(String name, String key, String status) {
        // The Given step always passes and the Then step carries status, so status alone decides
        // the outcome; a non-null key adds the @TestCaseKey tag that maps the scenario to a case.
        return "{\"keyword\":\"Scenario\",\"type\":\"scenario\",\"name\":\"" + name + "\",\"tags\":["
                + (key == null ? "" : "{\"name\":\"@TestCaseKey=" + key + "\"}") + "],\"steps\":[{\"keyword\":\"Given \",\"name\":\"a\","
                + "\"result\":{\"status\":\"passed\"}},{\"keyword\":\"Then \",\"name\":\"b\",\"result\":{\"status\":\"" + status + "\"}}]}";
    }

    private static Reply upload(String path, byte[] zip) {
        // Sent as admin under the file name results.zip.
        return TestHost.upload("admin", PublicTestCaseJobsTest.API + path, "results.zip", zip);
    }

    /** Uploads the zip and reads back the run it made. */
    private static Map<String, Object> uploadRun(String path, byte[] zip) {
        Reply reply = upload(path, zip);
        // The reply body is the failure message; a 200 reply carries the created run under
        // testCycle, whose key is then fetched in full.
        assertEquals(200, reply.status(), reply.body());
        Map<?, ?> cycle = (Map<?, ?>) reply.map().get("testCycle");
        return call("GET", "/testrun/" + cycle.get("key"), null).map();
    }

    /** The zip of the files, in name order. */
    private static byte[] zip(Map<String, String> files) {
        // Entries are sorted because Map.of has no fixed iteration order. An empty map still
        // yields a valid zip with no entries, which the mistakes test relies on.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : files.keySet().stream().sorted().toList()) {
                out.putNextEntry(new ZipEntry(name));
                out.write(files.get(name).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The checked exception is rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> unzip(byte[] zip) throws IOException {
        // LinkedHashMap keeps entries in zip order, which the export test compares as a list.
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    /** GET /automation/testcases?tql=, read as bytes (TestHost.call reads text). */
    private static HttpResponse<byte[]> export(String tql) throws Exception {
        // Basic auth as admin is built by hand; the TQL goes through the shared encode helper
        // before being placed in the query string.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestHost.host().port() + PublicTestCaseJobsTest.API
                        + "/automation/testcases?tql=" + encode(tql)))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }
}
