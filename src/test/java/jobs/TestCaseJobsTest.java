/*
 * Exercises the test-case REST endpoints end to end through TestHost, mostly as admin and
 * sometimes as tess. Each test creates its own test cases in project 10000 and checks the replies
 * as parsed maps and lists. The static helpers build request bodies and run every call through
 * TestHost.call or TestHost.upload. Several tests give their cases a fresh label and then find
 * them again with a TQL search, so data left by earlier tests or runs doesn't change the counts.
 * The one-time @BeforeAll step must succeed before any test case can be created.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.TestHost;
import host.TestHost.Reply;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Test cases over the private REST API, in the SHOP project, which the user first enables. */
class TestCaseJobsTest {

    /**
     * Base path for every test-case endpoint; ids, keys and sub-resources are appended after a
     * slash.
     */
    private static final String TC = "/rest/tests/1.0/testcase";
    /**
     * App id sent with each page link, together with a page id.
     */
    private static final String CONFLUENCE = "144880e9-a353-312f-9412-ed028e8166fa";
    /**
     * Prefix shared by every label made in this run; label() appends a second nanoTime, so labels
     * differ both between runs and between calls.
     */
    private static final String RUN = "r" + System.nanoTime();

    @BeforeAll
    static void enableProject() {
        // Runs once before all tests as admin; a non-200 reply fails the class setup, so no test
        // runs against a project that isn't enabled.
        assertEquals(200, TestHost.call("admin", "PUT", "/rest/tests/1.0/project/10000", Map.of("briledexTestsEnabled", true)).status());
    }

    @Test
    void createReadUpdateAndVersion() {
        // The two steps are given explicit indexes 0 and 1; the checks at the end show that their
        // order survives versioning.
        Map<String, Object> created = create("Pay by card", Map.of("labels", List.of("pay", "card"), "testScript", steps(
                Map.of("index", 0, "description", "open basket"), Map.of("index", 1, "description", "pay"))));
        int id = (Integer) created.get("id");
        String key = (String) created.get("key");
        assertEquals(1, created.get("majorVersion"));

        // A mutable copy of the update body, which also sends a new key and archived=true; the
        // read below shows the update ignores both.
        Map<String, Object> update = new HashMap<>(Map.of("id", id, "name", "Pay by visa", "labels", List.of("visa"), "key", "X-1", "archived", true));
        assertEquals(200, call("PUT", TC + "/" + id, update).status());
        Map<String, Object> read = call("GET", TC + "/" + key + "?fields=name,key,archived,labels,testScript", null).map();
        // Name and labels change, while key and archived keep their created values.
        assertEquals(List.of("Pay by visa", key, false, List.of("visa")), List.of(read.get("name"), read.get("key"), read.get("archived"), read.get("labels")));

        // A new version keeps the key of the case it was made from.
        assertEquals(key, call("POST", TC + "/" + id + "/newversion", null).map().get("key"));
        int third = (Integer) call("POST", TC + "/" + id + "/newversion", null).map().get("id");
        // Two newversion calls give three versions, which allVersions lists newest first; only the
        // newest has latestVersion true.
        List<Object> versions = call("GET", TC + "/" + key + "/allVersions?fields=id,majorVersion,latestVersion", null).list();
        assertEquals(List.of(3, 2, 1), values(versions, "majorVersion"));
        assertEquals(List.of(true, false, false), values(versions, "latestVersion"));
        // A GET by key resolves to the latest version, whose id is the one returned by the second
        // newversion call.
        Map<String, Object> latest = call("GET", TC + "/" + key + "?fields=id,labels,testScript", null).map();
        assertEquals(third, latest.get("id"));
        assertEquals(List.of("visa"), latest.get("labels"));
        // The new versions carry over the labels and steps of the updated first version.
        assertEquals(List.of("open basket", "pay"), values(stepsOf(latest), "description"));
    }

    @Test
    void tqlSearchPagesSortsAndPicksFields() {
        String label = label();
        for (String name : List.of("Alpha", "Beta", "Gamma")) {
            create(name, Map.of("labels", List.of(label)));
        }
        // Sorted by name descending the matches are Gamma, Beta, Alpha; startAt=1 skips Gamma and
        // maxResults=2 keeps Beta and Alpha, while total still counts all 3.
        Map<String, Object> page = search("testCase.labelName IN ('" + label + "') ORDER BY testCase.name DESC", "&maxResults=2&startAt=1&fields=id,name,labels");
        assertEquals(3, page.get("total"));
        assertEquals(List.of("Beta", "Alpha"), values(page.get("results"), "name"));
        // The fields parameter asks for labels, so each result carries the label list.
        assertEquals(List.of(label), ((Map<?, ?>) ((List<?>) page.get("results")).get(1)).get("labels"));
    }

    @Test
    void bulkCreateGetAndUpdate() {
        // Bulk create takes a list of bodies and returns the created cases as a list, with one key
        // and one id per body.
        List<Object> created = call("POST", TC + "/bulk", List.of(fields("Bulk B", Map.of()), fields("Bulk A", Map.of()))).list();
        List<Object> keys = values(created, "key");
        List<Object> ids = values(created, "id");
        // bulk/get returns Bulk A then Bulk B, not the order the keys were sent in.
        assertEquals(List.of("Bulk A", "Bulk B"), values(call("POST", TC + "/bulk/get?fields=name", keys).list(), "name"));

        assertEquals(200, call("PUT", TC + "/bulk", List.of(Map.of("id", ids.get(0), "name", "Bulk B2"), Map.of("id", ids.get(1), "name", "Bulk A2"))).status());
        List<String> idStrings = ids.stream().map(String::valueOf).collect(Collectors.toList());
        // bulk/get accepts ids as strings as well as keys; after the bulk rename the names come
        // back as Bulk A2, Bulk B2.
        assertEquals(List.of("Bulk A2", "Bulk B2"), values(call("POST", TC + "/bulk/get?fields=name", idStrings).list(), "name"));
    }

    @Test
    void bulkArchiveAndUnarchive() {
        String label = label();
        List<Object> ids = List.of(create("Old one", Map.of("labels", List.of(label))).get("id"), create("Old two", Map.of("labels", List.of(label))).get("id"));
        String query = "testCase.labelName IN ('" + label + "')";
        // The archive body is a plain JSON list of ids.
        assertEquals(200, call("POST", TC + "/bulk/archive", ids).status());
        // A search without archived=true leaves the archived cases out, so the total drops to 0.
        assertEquals(0, search(query, "").get("total"));
        assertEquals(List.of(true, true), values(search(query, "&archived=true&fields=id,archived").get("results"), "archived"));

        // Unarchive replies with the number of cases restored as its raw body, here "2".
        assertEquals("2", call("POST", TC + "/bulk/unarchive", ids).body());
        assertEquals(2, search(query, "").get("total"));
    }

    @Test
    void attachFilesAndReadHistory() {
        int id = (Integer) create("With files", Map.of()).get("id");
        // The reply reports the stored size: "hello!" is 6 bytes. tess uploads this first file.
        assertEquals(6L, ((Number) TestHost.upload("tess", TC + "/" + id + "/attachment", "a.txt", "hello!".getBytes()).map().get("fileSize")).longValue());
        TestHost.upload("admin", TC + "/" + id + "/attachment", "b.png", new byte[] { 1, 2 });
        Map<String, Object> testCase = call("GET", TC + "/" + id + "?fields=attachments", null).map();
        // Attachments are listed in upload order.
        assertEquals(List.of("a.txt", "b.png"), values(testCase.get("attachments"), "name"));

        List<Object> history = call("GET", TC + "/" + id + "/history", null).list();
        // History runs newest first: the two uploads come before the CREATE entry.
        assertEquals(List.of("ATTACHMENT", "ATTACHMENT", "CREATE"), values(history, "type"));
        // Entry 1 is tess's upload of a.txt; history records tess by this key, not by user name.
        assertEquals("JIRAUSER10100", ((Map<?, ?>) history.get(1)).get("userKey"));
        // With two names, values gives one map per item holding just those two fields.
        assertEquals(List.of(Map.of("fieldName", "ATTACHMENT", "newValue", "b.png")),
                values(((Map<?, ?>) history.get(0)).get("changeHistoryItems"), "fieldName", "newValue"));
    }

    @Test
    void commentOnATestCase() {
        int id = (Integer) create("Commented", Map.of()).get("id");
        int other = (Integer) create("Other", Map.of()).get("id");
        // Creating a comment answers 201 with the new comment, whose id is kept for the edit
        // below.
        Reply first = call("POST", TC + "/" + id + "/comments", Map.of("body", "first"));
        assertEquals(201, first.status());
        Object firstId = first.map().get("id");
        // The path's test case wins over the body's.
        Object secondId = TestHost.call("tess", "POST", TC + "/" + id + "/comments", Map.of("body", "second", "testCaseId", other)).map().get("id");
        // The third comment exists only to be deleted, which answers 204 with no body.
        Object thirdId = call("POST", TC + "/" + id + "/comments", Map.of("body", "third")).map().get("id");
        assertEquals("first, edited", call("PUT", TC + "/" + id + "/comments/" + firstId, Map.of("body", "first, edited")).map().get("body"));
        assertEquals(204, call("DELETE", TC + "/" + id + "/comments/" + thirdId, null).status());

        List<Object> comments = call("GET", TC + "/" + id + "/comments", null).list();
        // Comments come back in creation order, without the deleted third; createdBy is "admin"
        // for admin but the user key for tess.
        assertEquals(List.of(Map.of("id", firstId, "body", "first, edited", "createdBy", "admin"), Map.of("id", secondId, "body", "second", "createdBy", "JIRAUSER10100")),
                values(comments, "id", "body", "createdBy"));
        // The other case has no comments, which shows the testCaseId in the second comment's body
        // was ignored.
        assertEquals(List.of(), call("GET", TC + "/" + other + "/comments", null).list());
    }

    @Test
    void linksTraceLinksAndResults() {
        Map<String, Object> created = create("Linked", Map.of());
        int id = (Integer) created.get("id");
        // Default trace-link type ids for test cases and for test runs; the filter below uses the
        // name COVERAGE.
        Object coverage = call("GET", "/rest/tests/1.0/tracelinktype/default/testcase", null).map().get("id");
        Object related = call("GET", "/rest/tests/1.0/tracelinktype/default/testrun", null).map().get("id");
        // Issue 10002 is linked with the coverage type and 10001 with the other type, in that
        // order.
        call("POST", "/rest/tests/1.0/tracelink/bulk/create", List.of(Map.of("testCaseId", id, "issueId", "10002", "typeId", coverage),
                Map.of("testCaseId", id, "issueId", "10001", "typeId", related)));
        call("POST", "/rest/tests/1.0/tracelink/bulk/create", List.of(Map.of("testCaseId", id, "url", "http://example.com/a", "typeId", related),
                Map.of("testCaseId", id, "url", "http://example.com/b", "typeId", related)));
        call("POST", "/rest/tests/1.0/tracelink/bulk/create", List.of(Map.of("testCaseId", id, "confluencePageId", "65538", "confluenceAppId", CONFLUENCE, "typeId", coverage)));

        // Issue links come back in the order they were created, whatever their type.
        assertEquals(List.of("10002", "10001"), values(call("GET", TC + "/" + id + "/tracelinks/issue", null).list(), "issueId"));
        // Adding a type name to the path keeps only the links of that type.
        assertEquals(List.of("10002"), values(call("GET", TC + "/" + id + "/tracelinks/issue/COVERAGE", null).list(), "issueId"));
        assertEquals(List.of("http://example.com/a", "http://example.com/b"), values(call("GET", TC + "/" + id + "/tracelinks/weblink", null).list(), "url"));
        // The host resolves page 65538 to its title; the link itself carries only the page id.
        assertEquals(List.of("Card payment requirements"), values(call("GET", TC + "/" + id + "/tracelinks/confluencepage", null).list(), "title"));
        // Only coverage links are mirrored into the older issue and page link models.
        assertEquals(List.of("10002"), values(call("GET", TC + "/" + id + "/issuelinks", null).list(), "issueId"));
        assertEquals(List.of("65538"), values(call("GET", TC + "/" + id + "/confluencepagelinks", null).list(), "pageId"));

        // Results are recorded on both versions, with a comment naming the version id.
        int second = (Integer) call("POST", TC + "/" + id + "/newversion", null).map().get("id");
        for (int version : List.of(id, second)) {
            call("POST", "/rest/tests/1.0/testresult", Map.of("projectId", 10000, "testCaseId", version, "comment", "on " + version));
        }
        // Results asked for through the first version's id cover both versions: totalCount is 2,
        // and offset 0 with limit 1 returns only the one on the second version.
        Map<String, Object> results = call("GET", TC + "/" + id + "/testresults?offset=0&limit=1&fields=comment,testCase", null).map();
        assertEquals(2, results.get("totalCount"));
        // Each result's testCase holds only id and majorVersion, here 2.
        assertEquals(List.of(Map.of("comment", "on " + second, "testCase", Map.of("id", second, "majorVersion", 2))), results.get("data"));
    }

    @Test
    void updateRebuildsOnlyTheKindOfTraceLinksItCarries() {
        // One page link, reused by all three updates below.
        Map<String, Object> page = Map.of("pageId", "65537", "appId", CONFLUENCE);
        int id = (Integer) create("Covered", Map.of()).get("id");
        String issues = TC + "/" + id + "/tracelinks/issue";
        String pages = TC + "/" + id + "/tracelinks/confluencepage";
        // The first update sets one link of each kind.
        assertEquals(200, call("PUT", TC + "/" + id, Map.of("id", id, "issueLinks", List.of(Map.of("issueId", "10000")), "confluencePageLinks", List.of(page))).status());
        assertEquals(List.of("10000"), values(call("GET", issues, null).list(), "issueId"));
        assertEquals(List.of("Checkout specification"), values(call("GET", pages, null).list(), "title"));

        // This update carries only page links: they are rebuilt and the issue link 10000 stays.
        assertEquals(200, call("PUT", TC + "/" + id, Map.of("id", id, "confluencePageLinks", List.of(page))).status());
        assertEquals(List.of("Checkout specification"), values(call("GET", pages, null).list(), "title"));
        assertEquals(List.of("10000"), values(call("GET", issues, null).list(), "issueId"));

        // This update carries only issue links: 10000 is replaced by 10001 and the page link
        // stays.
        assertEquals(200, call("PUT", TC + "/" + id, Map.of("id", id, "issueLinks", List.of(Map.of("issueId", "10001")))).status());
        assertEquals(List.of("10001"), values(call("GET", issues, null).list(), "issueId"));
        assertEquals(List.of("Checkout specification"), values(call("GET", pages, null).list(), "title"));
    }

    @Test
    void callToTestParentsAndLoops() {
        int leaf = (Integer) create("Leaf", Map.of()).get("id");
        // Mid calls Leaf in its only step, and Top calls Mid in its second step, giving the chain
        // Top, Mid, Leaf.
        int mid = (Integer) create("Mid", Map.of("testScript", steps(Map.of("index", 0, "testCaseId", leaf)))).get("id");
        int top = (Integer) create("Top", Map.of("testScript", steps(Map.of("index", 0, "description", "x"), Map.of("index", 1, "testCaseId", mid)))).get("id");
        // Parents include indirect callers: Leaf is called by Mid directly and by Top through Mid.
        // Top, which nothing calls, has none.
        assertEquals(List.of(mid, top), call("GET", TC + "/" + leaf + "/callToTestsParents", null).list());
        assertEquals(List.of(), call("GET", TC + "/" + top + "/callToTestsParents", null).list());

        // Making Leaf call Top would close the loop Top, Mid, Leaf, Top, so the update is refused
        // with 400 and this error message.
        Reply loop = call("PUT", TC + "/" + leaf, Map.of("id", leaf, "testScript", steps(Map.of("index", 0, "testCaseId", top))));
        assertEquals(400, loop.status());
        assertEquals(List.of("Cannot update testCase: there is a circular dependency on the callToTests"), loop.map().get("errorMessages"));
    }

    @Test
    void unknownIdsAndKeys() {
        // Unknown numeric ids and unknown keys both answer 404, for reads, uploads and test
        // results alike.
        assertEquals(404, call("GET", TC + "/999999", null).status());
        assertEquals(404, call("GET", TC + "/SHOP-T999999", null).status());
        assertEquals(404, TestHost.upload("admin", TC + "/999999/attachment", "a.txt", new byte[1]).status());
        assertEquals(404, call("GET", TC + "/999999/testresults", null).status());
        // bulk/get doesn't fail on an unknown key; it simply leaves it out and returns an empty
        // list.
        assertEquals(List.of(), call("POST", TC + "/bulk/get", List.of("SHOP-T999999")).list());

        // One unknown id stops the whole archive; a test case that isn't archived stops the unarchive.
        String label = label();
        Object id = create("Kept", Map.of("labels", List.of(label))).get("id");
        // The unknown id 999999 makes the whole archive fail, so the known case stays unarchived.
        assertEquals(404, call("POST", TC + "/bulk/archive", List.of(id, 999999)).status());
        Reply unarchive = call("POST", TC + "/bulk/unarchive", List.of(id));
        assertEquals(400, unarchive.status());
        assertEquals(List.of("Invalid testCaseIds to be unarchived"), unarchive.map().get("errorMessages"));
        // The case is still found by a search without archived=true, so the failed archive left it
        // active.
        assertEquals(1, search("testCase.labelName IN ('" + label + "')", "").get("total"));
    }

    @Test
    void invalidBddScriptIsRefusedOnItsOwn() {
        // A BDD script whose text isn't Gherkin; it is used both in a bulk create and in an
        // update.
        Map<String, Object> bad = Map.of("testScript", Map.of("bddScript", Map.of("text", "not gherkin")));
        // In a bulk create only the failing body is dropped: its slot in the reply is null, and
        // Good is still created.
        List<Object> created = call("POST", TC + "/bulk", List.of(fields("Good", Map.of()), fields("Bad", bad))).list();
        assertEquals("Good", call("GET", TC + "/" + ((Map<?, ?>) created.get(0)).get("id") + "?fields=name", null).map().get("name"));
        assertNull(created.get(1));

        Object id = ((Map<?, ?>) created.get(0)).get("id");
        // The invalid script refuses the whole update, so the name change in the same body isn't
        // stored either.
        Reply update = call("PUT", TC + "/" + id, new HashMap<>(Map.of("id", id, "name", "Renamed", "testScript", bad.get("testScript"))));
        assertEquals(List.of("bddScriptInvalid"), update.map().get("errorMessages"));
        assertEquals("Good", call("GET", TC + "/" + id + "?fields=name", null).map().get("name"));
    }

    /**
     * Sends every request as admin; tests that need another user call TestHost directly.
     */
    private static Reply call(String method, String path, Object body) {
        return TestHost.call("admin", method, path, body);
    }

    private static Map<String, Object> create(String name, Map<String, Object> extra) {
        // Create answers 201 with the new case; on failure the reply body is used as the assertion
        // message.
        Reply reply = call("POST", TC, fields(name, extra));
        assertEquals(201, reply.status(), reply.body());
        return reply.map();
    }

    private static Map<String, Object> fields(String name, Map<String, Object> extra) {
        // A HashMap copy, because callers pass immutable Map.of maps; projectId and name are put
        // after the copy, so they replace any such keys in extra.
        Map<String, Object> fields = new HashMap<>(extra);
        fields.put("projectId", 10000);
        fields.put("name", name);
        return fields;
    }

    @SafeVarargs
    private static Map<String, Object> steps(Map<String, Object>... steps) {
        // Wraps the steps in the nesting a step-by-step test script expects; stepsOf reads it back
        // from a fetched case.
        return Map.of("stepByStepScript", Map.of("steps", List.of(steps)));
    }

    private static List<?> stepsOf(Map<String, Object> testCase) {
        return (List<?>) ((Map<?, ?>) ((Map<?, ?>) testCase.get("testScript")).get("stepByStepScript")).get("steps");
    }

    private static Map<String, Object> search(String tql, String more) {
        // Only the TQL is URL-encoded; more is appended raw, so it must be empty or start with
        // "&".
        return call("GET", TC + "/search?query=" + URLEncoder.encode(tql, StandardCharsets.UTF_8) + more, null).map();
    }

    private static String label() {
        return RUN + "-" + System.nanoTime();
    }

    /** One field of each map, or a map of several fields of each. */
    private static List<Object> values(Object maps, String... names) {
        // One name yields that field's raw value per map; several names yield a map of just the
        // names present in each item.
        return ((List<?>) maps).stream().map(m -> (Map<?, ?>) m).map(m -> names.length == 1 ? m.get(names[0])
                : java.util.Arrays.stream(names).filter(m::containsKey).collect(Collectors.toMap(n -> n, n -> m.get(n))))
                .collect(Collectors.toList());
    }
}
