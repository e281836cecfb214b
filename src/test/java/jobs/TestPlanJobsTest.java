/*
 * Checks the test-plan endpoints of the REST API as admin in project 10000. A setup step enables
 * the project and looks up the ids of its Draft and Approved plan statuses, which every test
 * reads. Each test names its plans with a fresh tag, so name filters and searches return only that
 * test's plans, even when earlier runs left data behind. Here call neither checks the status nor
 * adds the prefix, so tests assert error codes such as 404 and 500 directly; only create insists
 * on 201.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestHost;
import host.TestHost.Reply;

/**
 * Test plans over the private REST API, in project SHOP (10000), which is first enabled
 * for the plug-in as a user does it (PUT /project/{id}/), so it gets its plan statuses.
 */
class TestPlanJobsTest {

    /**
     * Full prefix of the private API; every path passed to call starts with it.
     */
    private static final String API = "/rest/tests/1.0";
    private static final String PLAN = API + "/testplan";
    /**
     * Ids of the Draft and Approved plan statuses. enableProject fills them before any test, and
     * all tests read them.
     */
    private static int draft;
    private static int approved;

    @BeforeAll
    static void enableProject() {
        assertEquals(200, call("PUT", API + "/project/10000/", Map.of("briledexTestsEnabled", true)).status());
        // The status list is read only after enabling, because enabling is what gives the project
        // its plan statuses.
        List<Object> statuses = call("GET", API + "/project/10000/testplanstatus", null).list();
        // statusId throws if a status is missing, which fails the whole class in setup.
        draft = statusId(statuses, "Draft");
        approved = statusId(statuses, "Approved");
    }

    @Test
    void createsReadsUpdatesAndFindsPlans() {
        String tag = tag();
        Map<String, Object> a = create(tag + " A", draft, List.of("alpha", "beta"));
        Map<String, Object> b = create(tag + " B", approved, List.of());
        // Looking a plan up by key with an explicit field list trims the reply to those four
        // fields, which is why the whole map can be compared.
        Map<String, Object> byKey = call("GET", PLAN + "/" + a.get("key") + "?fields=id,name,labels,statusId", null).map();
        assertEquals(Map.of("id", a.get("id"), "name", tag + " A", "labels", List.of("alpha", "beta"), "statusId", draft), byKey);

        // The key and the archived flag of an edit are dropped; labels are replaced.
        call("PUT", PLAN + "/" + a.get("id"), Map.of("id", a.get("id"), "name", tag + " A2", "labels", List.of("gamma"),
                "key", "X-1", "archived", true));
        // A PUT with a list on the plan root is the bulk update; B gets only an objective.
        assertEquals(200, call("PUT", PLAN, List.of(Map.of("id", b.get("id"), "objective", "goal"))).status());
        // bulk/get takes ids as strings. The reply lists A before B although B was sent first, so
        // it doesn't echo the request order.
        List<Object> both = call("POST", PLAN + "/bulk/get?fields=key,name,labels,archived,objective",
                List.of(b.get("id").toString(), a.get("id").toString())).list();
        // Fields without a value, such as B's empty labels and A's unset objective, are left out
        // of the reply maps.
        assertEquals(List.of(Map.of("key", a.get("key"), "name", tag + " A2", "labels", List.of("gamma"), "archived", false),
                Map.of("key", b.get("key"), "name", tag + " B", "archived", false, "objective", "goal")), both);

        // Both plans match the tag through the name filter; names sorts them, so the reply order
        // doesn't matter.
        Map<String, Object> found = call("GET", PLAN + "?projectIds=10000&name=" + tag + "&fields=name", null).map();
        assertEquals(2, found.get("total"));
        assertEquals(List.of(tag + " A2", tag + " B"), names(found.get("testPlans")));

        // Unknown ids and unknown keys both answer 404, for reads and for edits.
        assertEquals(404, call("GET", PLAN + "/99999", null).status());
        assertEquals(404, call("GET", PLAN + "/NOPE-P1", null).status());
        assertEquals(404, call("PUT", PLAN + "/99999", Map.of("id", 99999, "name", "x")).status());
        // A plan without projectId is rejected with 500. The search after it looks for the name
        // "<tag> no", with "+" as a space, and finds none because nothing was stored.
        assertEquals(500, call("POST", PLAN, Map.of("name", tag + " no project")).status());
        assertEquals(0, call("GET", PLAN + "?name=" + tag + "+no", null).map().get("total"));
    }

    @Test
    void searchesByTqlWithPagingAndLeavesOutPlansWithoutStatus() {
        String tag = tag();
        Object a = create(tag + " A", draft, List.of()).get("id");
        Object b = create(tag + " B", approved, List.of()).get("id");
        // Plan C has no status: create leaves statusId out when given null.
        create(tag + " C", null, List.of());
        // Matches all three plans by tag, sorted by name descending, so the order is B then A. The
        // search leaves out C, which has no status, so the total is 2.
        String byName = "testPlan.keyName LIKE '" + tag + "' ORDER BY testPlan.name DESC";
        // startAt 1 with maxResults 1 skips B and returns A; the total still counts every match.
        Map<String, Object> page = search(byName, 1, 1);
        assertEquals(2, page.get("total"));
        assertEquals(List.of(Map.of("id", a, "name", tag + " A")), page.get("results"));
        assertEquals(List.of(Map.of("id", b, "name", tag + " B")), search(byName, 0, 1).get("results"));
        assertEquals(List.of(Map.of("id", b, "name", tag + " B")),
                search("testPlan.statusName = 'Approved' AND testPlan.keyName LIKE '" + tag + "'", 0, 20).get("results"));
        // The query is already URL-encoded ("+" is a space and %3D is "="); an unknown field makes
        // the search answer 500.
        assertEquals(500, call("GET", PLAN + "/search?query=testPlan.bogus+%3D+1", null).status());
    }

    @Test
    void clonesPlansWithLabelsAndLinksAndArchivesAllOrNothing() {
        String tag = tag();
        Map<String, Object> a = create(tag + " A", draft, List.of("alpha"));
        Map<String, Object> b = create(tag + " B", approved, List.of());
        // Gives A an issue link so the clone can be checked for copied trace links.
        call("PUT", PLAN + "/" + a.get("id"), Map.of("id", a.get("id"), "issueLinks", List.of(Map.of("issueId", "10000"))));

        // Clones both plans into project 10000 and returns the new ids; the test takes the first
        // clone listed as A's.
        List<Object> cloneIds = call("POST", PLAN + "/bulk/clone", Map.of("sourceIdList", List.of(a.get("id"), b.get("id")),
                "projectId", 10000)).list();
        List<Object> clones = call("POST", PLAN + "/bulk/get?fields=key,name,labels,statusId,traceLinks.issueId",
                cloneIds.stream().map(Object::toString).collect(Collectors.toList())).list();
        Map<?, ?> cloneOfA = (Map<?, ?>) clones.get(0);
        assertEquals(tag + " A (cloned)", cloneOfA.get("name"));
        // A clone keeps its source's name with " (cloned)" appended, plus its labels, status and
        // links, but gets a new key.
        assertNotEquals(a.get("key"), cloneOfA.get("key"));
        assertEquals(List.of("alpha"), cloneOfA.get("labels"));
        assertEquals(draft, cloneOfA.get("statusId"));
        assertEquals(List.of(Map.of("issueId", "10000")), cloneOfA.get("traceLinks"));
        assertEquals(tag + " B (cloned)", ((Map<?, ?>) clones.get(1)).get("name"));

        // One unknown id makes the whole bulk archive answer 404, and the check after it shows A
        // was left unarchived.
        assertEquals(404, call("POST", PLAN + "/bulk/archive", List.of(a.get("id"), 99999)).status());
        assertEquals(false, call("GET", PLAN + "/" + a.get("id"), null).map().get("archived"));
        assertEquals(200, call("POST", PLAN + "/bulk/archive", List.of(a.get("id"), b.get("id"))).status());
        assertEquals(true, call("GET", PLAN + "/" + b.get("id"), null).map().get("archived"));
        // The name listing now shows only the two clones, so archived plans are left out of it;
        // the search total of 2 below shows the same.
        assertEquals(List.of(tag + " A (cloned)", tag + " B (cloned)"),
                names(call("GET", PLAN + "?name=" + tag + "&fields=name", null).map().get("testPlans")));
        assertEquals(2, search("testPlan.keyName LIKE '" + tag + "'", 0, 20).get("total"));
        // History is listed newest first, so the archive is entry 0.
        assertEquals("ARCHIVE", ((Map<?, ?>) call("GET", PLAN + "/" + a.get("id") + "/history", null).list().get(0)).get("type"));
    }

    @Test
    void listsTheRunsOfAPlan() {
        String tag = tag();
        Object plan = create(tag, draft, List.of()).get("id");
        call("POST", API + "/testrun", Map.of("projectId", 10000, "name", tag + " run 1", "testPlanId", plan));
        call("POST", API + "/testrun", Map.of("projectId", 10000, "name", tag + " run 2", "testPlanId", plan));
        // Run 3 has no plan and must not show up in the plan's run list.
        call("POST", API + "/testrun", Map.of("projectId", 10000, "name", tag + " run 3"));
        List<Object> runs = call("GET", PLAN + "/" + plan + "/testRun?fields=name,testPlanId,environmentIds", null).list();
        assertEquals(List.of(Map.of("name", tag + " run 1", "testPlanId", plan, "environmentIds", List.of()),
                Map.of("name", tag + " run 2", "testPlanId", plan, "environmentIds", List.of())), runs);
        // An unknown plan gives an empty list here, not 404.
        assertEquals(List.of(), call("GET", PLAN + "/99999/testRun", null).list());
    }

    @Test
    void attachesFilesAndRecordsHistory() {
        String tag = tag();
        Object plan = create(tag, draft, List.of()).get("id");
        // The rename is meant to show up as an UPDATE entry in the history below.
        call("PUT", PLAN + "/" + plan, Map.of("id", plan, "name", tag + " renamed"));
        Map<String, Object> first = TestHost.upload("admin", PLAN + "/" + plan + "/attachment", "a.txt", bytes("hello")).map();
        TestHost.upload("admin", PLAN + "/" + plan + "/attachment", "b.txt", bytes("hi"));
        // "hello" is 5 bytes in UTF-8, hence a fileSize of 5; the attachment takes the plan's
        // project.
        assertEquals(List.of("a.txt", 5, 10000), List.of(first.get("name"), first.get("fileSize"), first.get("projectId")));
        assertEquals(2, ((List<?>) call("GET", PLAN + "/" + plan + "?fields=attachments", null).map().get("attachments")).size());

        List<Object> history = call("GET", PLAN + "/" + plan + "/history", null).list();
        List<Object> dates = history.stream().map(h -> ((Map<?, ?>) h).get("historyDate")).collect(Collectors.toList());
        // Compares the dates with a copy sorted in reverse. Because it compares strings, it relies
        // on dates written so that their text order is time order.
        assertEquals(dates.stream().map(String.class::cast).sorted(Comparator.reverseOrder()).collect(Collectors.toList()), dates);
        // Pairs each entry's type with its items minus their ids, since those are made by the
        // server and differ on every run.
        List<Object> entries = history.stream().map(h -> List.of(((Map<?, ?>) h).get("type"), items(h))).collect(Collectors.toList());
        // Create, rename and two uploads make four entries; containsAll checks each one without
        // fixing their order.
        assertEquals(4, entries.size());
        assertTrue(entries.containsAll(List.of(List.of("CREATE", List.of()),
                List.of("UPDATE", List.of(Map.of("fieldName", "NAME", "originalValue", tag, "newValue", tag + " renamed"))),
                List.of("ATTACHMENT", List.of(Map.of("fieldName", "ATTACHMENT", "newValue", "a.txt"))),
                List.of("ATTACHMENT", List.of(Map.of("fieldName", "ATTACHMENT", "newValue", "b.txt"))))), entries.toString());
        // Uploading to an unknown plan answers 404.
        assertEquals(404, TestHost.upload("admin", PLAN + "/99999/attachment", "c.txt", bytes("x")).status());
    }

    @Test
    void addsEditsAndDeletesComments() {
        Object plan = create(tag(), draft, List.of()).get("id");
        String comments = PLAN + "/" + plan + "/comments";
        Reply first = call("POST", comments, Map.of("body", "first"));
        // Creating a comment answers 201, and deleting one answers 204 below.
        assertEquals(201, first.status());
        Object second = call("POST", comments, Map.of("body", "second")).map().get("id");
        Map<String, Object> edited = call("PUT", comments + "/" + second, Map.of("body", "second, edited")).map();
        // updatedBy is the caller that made the edit, here admin.
        assertEquals(List.of("second, edited", "admin"), List.of(edited.get("body"), edited.get("updatedBy")));
        assertEquals(204, call("DELETE", comments + "/" + first.map().get("id"), null).status());
        assertEquals(List.of("second, edited"), call("GET", comments, null).list().stream()
                .map(c -> ((Map<?, ?>) c).get("body")).collect(Collectors.toList()));
        // Deleting an unknown comment answers 500.
        assertEquals(500, call("DELETE", comments + "/99999", null).status());
    }

    @Test
    void listsTraceLinksByKindAndReplacesIssueLinksOnEdit() {
        String tag = tag();
        Object plan = create(tag, draft, List.of()).get("id");
        // Ends in a slash so the link kind (issue, testrun, weblink, confluencepage) can be
        // appended.
        String links = PLAN + "/" + plan + "/tracelinks/";
        // A run made for the plan shows up as its testrun trace link below.
        call("POST", API + "/testrun", Map.of("projectId", 10000, "name", tag + " run", "testPlanId", plan));
        call("PUT", PLAN + "/" + plan, Map.of("id", plan, "issueLinks", List.of(Map.of("issueId", "10000"), Map.of("issueId", "10001"))));
        assertEquals(List.of(Map.of("issueId", "10000"), Map.of("issueId", "10001")), call("GET", links + "issue?fields=issueId", null).list());
        // issueLinks in an edit replaces the whole set: the links to 10000 and 10001 are gone
        // afterwards.
        call("PUT", PLAN + "/" + plan, Map.of("id", plan, "issueLinks", List.of(Map.of("issueId", "10002"))));
        assertEquals(List.of(Map.of("issueId", "10002")), call("GET", links + "issue?fields=issueId", null).list());
        assertEquals(1, call("GET", links + "testrun", null).list().size());

        // Default trace-link type for plans, used for the web and page links below.
        Object type = call("GET", API + "/tracelinktype/default/testplan", null).map().get("id");
        // One web link and two page links by page id. The page listing is expected to give their
        // titles in the order they were created.
        call("POST", API + "/tracelink/bulk/create", List.of(Map.of("testPlanId", plan, "typeId", type, "url", "http://a.example"),
                Map.of("testPlanId", plan, "typeId", type, "confluencePageId", "65537"),
                Map.of("testPlanId", plan, "typeId", type, "confluencePageId", "65538")));
        assertEquals(List.of(Map.of("url", "http://a.example")), call("GET", links + "weblink?fields=url", null).list());
        assertEquals(List.of("Checkout specification", "Card payment requirements"), call("GET", links + "confluencepage", null).list()
                .stream().map(p -> ((Map<?, ?>) p).get("title")).collect(Collectors.toList()));
    }

    /**
     * Returns the reply whatever its status, so callers check it themselves.
     */
    private static Reply call(String method, String path, Object body) {
        return TestHost.call("admin", method, path, body);
    }

    /**
     * Makes a plan in project 10000. Map.of can't be changed, so its fields are copied into a
     * HashMap before the optional statusId goes in; a null status leaves the key out. Fails unless
     * the reply is 201 and returns its body as a map.
     */
    private static Map<String, Object> create(String name, Integer statusId, List<String> labels) {
        Map<String, Object> fields = new HashMap<>(Map.of("projectId", 10000, "name", name, "labels", labels));
        if (statusId != null) {
            fields.put("statusId", statusId);
        }
        Reply reply = call("POST", PLAN, fields);
        assertEquals(201, reply.status(), reply.body());
        return reply.map();
    }

    /**
     * URL-encodes the query as UTF-8 so quotes, spaces and "=" survive, then asks only for id and
     * name. startAt is the zero-based first result, and maxResults caps the page.
     */
    private static Map<String, Object> search(String tql, int startAt, int maxResults) {
        String query = URLEncoder.encode(tql, StandardCharsets.UTF_8);
        return call("GET", PLAN + "/search?fields=id,name&query=" + query + "&startAt=" + startAt + "&maxResults=" + maxResults, null).map();
    }

    /** The items of a history entry, without their ids. */
    private static List<Object> items(Object historyEntry) {
        // Each item is copied before its id is removed, so the reply's own maps are left as they
        // were.
        List<Object> items = new ArrayList<>();
        for (Object item : (List<?>) ((Map<?, ?>) historyEntry).get("changeHistoryItems")) {
            Map<?, ?> copy = new HashMap<>((Map<?, ?>) item);
            copy.remove("id");
            items.add(copy);
        }
        return items;
    }

    private static List<Object> names(Object plans) {
        // Names sorted, so checks don't depend on the reply order.
        return ((List<?>) plans).stream().map(p -> ((Map<?, ?>) p).get("name")).sorted().collect(Collectors.toList());
    }

    private static int statusId(List<Object> statuses, String name) {
        // Takes the first status with this name; orElseThrow fails setup if there is none.
        return statuses.stream().map(s -> (Map<?, ?>) s).filter(s -> name.equals(s.get("name")))
                .map(s -> (Integer) s.get("id")).findFirst().orElseThrow();
    }

    private static String tag() {
        // nanoTime makes each tag distinct within a run, for example "tp" followed by a long
        // number, and the tag then prefixes plan names.
        return "tp" + System.nanoTime();
    }

    private static byte[] bytes(String text) {
        // Upload content as UTF-8 bytes, so the byte count matches the text length for ASCII.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
