/*
 * Checks the data-set endpoints of the REST API as admin, in project 10000, which is switched on
 * once before any test runs. Each test makes its own sets through dataSet and drives the API
 * through call, which fails the test on any status of 300 or above. Listings are checked through
 * mine, which keeps only the sets the test made, so other data in the project doesn't matter. The
 * second test ties set items to a test case's test-data rows and checks what editing the set,
 * archiving the case and deleting the set do to those rows.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestHost;
import host.TestHost.Reply;

/** Data sets and the test data of test cases that use them, over the private REST API. */
class TestDataJobsTest {

    /**
     * Prefix that call adds to every relative path. Steps that expect an error status call
     * TestHost directly with this prefix, because call would fail them.
     */
    private static final String R = "/rest/tests/1.0";

    /**
     * Runs once before all tests; every data set is created in project 10000, so the project must
     * be enabled first.
     */
    @BeforeAll
    static void enableProject() {
        assertEquals(200, TestHost.call("admin", "PUT", R + "/project/10000/", Map.of("briledexTestsEnabled", true)).status());
    }

    @Test
    void createsListsUpdatesReordersAndDeletesDataSets() {
        Map<String, Object> browsers = dataSet("Browsers", "Chrome", "Firefox");
        Map<String, Object> users = dataSet("Users", "alice");
        assertEquals(List.of("Chrome", "Firefox"), itemNames(browsers));
        assertEquals(List.of(browsers, users), mine(10000, browsers, users));
        // mine matches only sets listed for the given project, so project 10001 yields nothing for
        // these same ids.
        assertEquals(List.of(), mine(10001, browsers, users));

        // Chrome's item id is sent back below so that item is kept. Safari, sent without an id, is
        // added, and Firefox, left out, drops from the set.
        Object chrome = ((Map<?, ?>) ((List<?>) browsers.get("items")).get(0)).get("id");
        Map<String, Object> updated = call("PUT", "/dataset/" + browsers.get("id"), Map.of("id", browsers.get("id"), "name", "Web browsers",
                "items", List.of(Map.of("id", chrome, "name", "Chrome", "index", 0), Map.of("name", "Safari", "index", 1)))).map();
        assertEquals(List.of("Web browsers", List.of("Chrome", "Safari")), List.of(updated.get("name"), itemNames(updated)));

        // Indices 7 and 6 are out of creation order on purpose; mine keeps argument order, so the
        // check reads [7, 6] only if both were stored.
        call("PUT", "/dataset/bulk", List.of(Map.of("id", browsers.get("id"), "index", 7), Map.of("id", users.get("id"), "index", 6)));
        assertEquals(List.of(7, 6), mine(10000, browsers, users).stream().map(d -> d.get("index")).collect(Collectors.toList()));

        // No test case uses the Users set, so its count is 0 and the delete below is allowed.
        assertEquals(Map.of("dependentTestCasesCount", 0), call("GET", "/dataset/" + users.get("id") + "/testcases/count", null).map());
        call("DELETE", "/dataset/" + users.get("id"), null);
        // Only the browsers set is left, and its id is the one the update returned.
        assertEquals(List.of(updated.get("id")), mine(10000, browsers, users).stream().map(d -> d.get("id")).collect(Collectors.toList()));

        // An unknown id answers 404 both in the bulk index update and in the single update.
        assertEquals(404, TestHost.call("admin", "PUT", R + "/dataset/bulk", List.of(Map.of("id", 999999, "index", 1))).status());
        assertEquals(404, TestHost.call("admin", "PUT", R + "/dataset/999999", Map.of("id", 999999, "name", "x")).status());
    }

    @Test
    void testDataUsesDataSetItemsThatOnlyUnusedOrArchivedCasesLetGo() {
        Map<String, Object> browsers = dataSet("Browsers", "Chrome", "Firefox");
        List<?> items = (List<?>) browsers.get("items");
        Object chrome = ((Map<?, ?>) items.get(0)).get("id");
        Object firefox = ((Map<?, ?>) items.get(1)).get("id");
        // Two test-data rows: the first maps "browser" to the Chrome item and "user" to free text,
        // and the second maps only "browser" to Firefox.
        int caseId = (Integer) call("POST", "/testcase", Map.of("projectId", 10000, "name", "J4 data " + System.nanoTime(), "testData", List.of(
                Map.of("browser", Map.of("type", "data_set", "dataSetItemId", chrome, "index", 0),
                        "user", Map.of("type", "free_text_input", "value", "bob", "index", 1)),
                Map.of("browser", Map.of("type", "data_set", "dataSetItemId", firefox, "index", 0))))).map().get("id");
        // Row ids exist only after the case is read back with fields=testData; the test takes the
        // rows in the order they were sent.
        List<?> rows = (List<?>) call("GET", "/testcase/" + caseId + "?fields=testData", null).map().get("testData");
        Object first = ((Map<?, ?>) rows.get(0)).get("id");
        Object second = ((Map<?, ?>) rows.get(1)).get("id");

        // Reading a row resolves a data_set entry to its item's name in "value", here "Chrome".
        assertEquals(Map.of("id", first,
                "browser", Map.of("type", "data_set", "value", "Chrome", "dataSetItemId", chrome, "index", 0),
                "user", Map.of("type", "free_text_input", "value", "bob", "index", 1)), call("GET", "/testcaseparameter/" + first, null).map());

        // Two rows of one test case count once, and a data set in use is not deleted.
        String count = "/dataset/" + browsers.get("id") + "/testcases/count";
        assertEquals(1, call("GET", count, null).map().get("dependentTestCasesCount"));
        // The set is still used by one unarchived case, so deleting it is refused with 403.
        assertEquals(403, TestHost.call("admin", "DELETE", R + "/dataset/" + browsers.get("id"), null).status());

        // Dropping an item from the set removes the test data entries that used it.
        call("PUT", "/dataset/" + browsers.get("id"), Map.of("id", browsers.get("id"), "items", List.of(Map.of("id", chrome, "name", "Chrome", "index", 0))));
        // The second row only held Firefox, so after the item is dropped nothing but its id
        // remains.
        assertEquals(Map.of("id", second), call("GET", "/testcaseparameter/" + second, null).map());

        // An archived case no longer holds the set: the count drops to 0 and the delete goes
        // through.
        call("POST", "/testcase/bulk/archive", List.of(caseId));
        assertEquals(0, call("GET", count, null).map().get("dependentTestCasesCount"));
        call("DELETE", "/dataset/" + browsers.get("id"), null);
        assertEquals(List.of(), mine(10000, browsers));
        // Deleting the set strips the browser entry from the first row but keeps its free-text
        // entry.
        assertEquals(Map.of("id", first, "user", Map.of("type", "free_text_input", "value", "bob", "index", 1)),
                call("GET", "/testcaseparameter/" + first, null).map());
    }

    /**
     * Adds the prefix, sends as admin and asserts success, putting the method, path, status and
     * body in the failure message.
     */
    private static Reply call(String method, String path, Object body) {
        Reply reply = TestHost.call("admin", method, R + path, body);
        assertTrue(reply.status() < 300, method + " " + path + " -> " + reply.status() + " " + reply.body());
        return reply;
    }

    /**
     * Creates a set in project 10000 at index 0, with items numbered in argument order:
     * ("Browsers", "Chrome", "Firefox") sends Chrome at index 0 and Firefox at index 1. Returns
     * the reply, which carries the new ids.
     */
    private static Map<String, Object> dataSet(String name, String... items) {
        List<Map<String, Object>> itemFields = new ArrayList<>();
        for (String item : items) {
            itemFields.add(Map.of("name", item, "index", itemFields.size()));
        }
        return call("POST", "/dataset", Map.of("name", name, "projectId", 10000, "index", 0, "items", itemFields)).map();
    }

    private static List<Object> itemNames(Map<String, Object> dataSet) {
        // Item names in the order the reply lists them.
        return ((List<?>) dataSet.get("items")).stream().map(i -> ((Map<?, ?>) i).get("name")).collect(Collectors.toList());
    }

    /** The project's data sets that are among the given ones, in the given order. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> mine(int projectId, Map<?, ?>... dataSets) {
        // The flatMap walks the given sets in argument order and looks up each id in the listing,
        // so the result follows argument order and leaves out sets that aren't listed. Ids are
        // compared with equals, so the creation reply and the listing must give them the same Java
        // type.
        List<Object> listed = call("GET", "/dataset?projectId=" + projectId, null).list();
        return Arrays.stream(dataSets).flatMap(d -> listed.stream().filter(l -> ((Map<?, ?>) l).get("id").equals(d.get("id"))))
                .map(l -> (Map<String, Object>) l).collect(Collectors.toList());
    }
}
