/*
 * Checks the report filter pickers under /reports/helpers of the private REST API, which list
 * names that match a term within the chosen projects. The setup enables project 10000, records
 * result status ids by name, and creates folders, three test cases with labels, a web link, an
 * environment, an iteration, a plan and two runs. All of these are named with TAG, so term
 * searches find only this class's data. Custom fields are written as rows straight into the host's
 * in-memory H2 database through JDBC. The call helper fails on any status of 300 or more; checks
 * that expect 500 call TestHost directly.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestHost;
import host.TestHost.Reply;

/** The report filter pickers (/reports/helpers) over the private REST API. */
class ReportHelpersJobsTest {

    /**
     * Private API prefix that call adds before every path, including H.
     */
    private static final String R = "/rest/tests/1.0";
    private static final String H = "/reports/helpers";
    /**
     * TAG is lowercase letters and digits, so upper-casing it tests case-insensitive matching.
     */
    private static final String TAG = "j9h" + System.nanoTime();
    /**
     * A separate prefix keeps the version and archive test's names out of TAG searches and the
     * reverse.
     */
    private static final String V = "j9v" + System.nanoTime();
    /**
     * Result status ids by name, filled in the setup and used to post Pass results.
     */
    private static final Map<String, Object> STATUS = new HashMap<>();

    /** Enables SHOP, then makes folders, three test cases with labels and a web link, a plan, two runs, an environment and an iteration. */
    @BeforeAll
    static void setUp() {
        call("PUT", "/project/10000/", Map.of("briledexTestsEnabled", true));
        // Each status entry is a map with name and id.
        call("GET", "/project/10000/testresultstatus", null).list().forEach(s -> STATUS.put((String) ((Map<?, ?>) s).get("name"), ((Map<?, ?>) s).get("id")));
        Object top = id(call("POST", "/folder/testcase", Map.of("projectId", 10000, "name", TAG + "A")));
        // parentId nests the folder under top, giving the path /TAGA/TAGSub.
        Object sub = id(call("POST", "/folder/testcase", Map.of("projectId", 10000, "name", TAG + "Sub", "parentId", top)));
        call("POST", "/folder/testrun", Map.of("projectId", 10000, "name", TAG + "Runs"));
        // case1 carries both labels and case2 only ui, which is why a term ending in U matches ui
        // alone.
        Object case1 = id(call("POST", "/testcase", Map.of("projectId", 10000, "name", TAG + " b login", "folderId", top, "labels", List.of(TAG + "ui", TAG + "smoke"))));
        Object case2 = id(call("POST", "/testcase", Map.of("projectId", 10000, "name", TAG + " a pay", "folderId", sub, "labels", List.of(TAG + "ui"))));
        // The third case has no folder or labels; it is matched by name only.
        id(call("POST", "/testcase", Map.of("projectId", 10000, "name", TAG + " c search")));
        Object type = call("GET", "/tracelinktype/default/testcase", null).map().get("id");
        // Only case1 gets the web link, using the default trace link type read above.
        call("POST", "/tracelink/bulk/create", List.of(Map.of("testCaseId", case1, "url", "http://" + TAG + ".example/spec", "typeId", type)));
        call("POST", "/environment", Map.of("projectId", 10000, "name", TAG + " Chrome"));
        call("POST", "/iteration", Map.of("projectId", 10000, "name", TAG + " Sprint"));
        call("POST", "/testplan", Map.of("projectId", 10000, "name", TAG + " plan"));
        // Each run holds one item with a Pass result for case2.
        for (String name : List.of(" run one", " run two")) {
            call("POST", "/testrun", Map.of("projectId", 10000, "name", TAG + name, "testRunItems", List.of(Map.of("index", 0,
                    "testResults", List.of(Map.of("testCaseId", case2, "testResultStatusId", STATUS.get("Pass"), "lastTestResult", true))))));
        }
    }

    @Test
    void pickersListTheMatchingNamesOfTheChosenProjects() {
        // The upper-cased term still finds TAG+"ui" but not TAG+"smoke", so matching ignores case.
        assertEquals(List.of(TAG + "ui"), get("/labels/filter?term=" + TAG.toUpperCase() + "U&projectKeys=SHOP"));
        // Labels come back sorted by name, smoke before ui.
        assertEquals(List.of(TAG + "smoke", TAG + "ui"), get("/labels/filter?term=" + TAG + "&projectKeys=SHOP"));
        assertEquals(List.of(), get("/labels/filter?term=" + TAG + "&projectKeys=OPS"));
        assertEquals(List.of(TAG + " Chrome"), get("/optionvalues/ENVIRONMENT/filter?term=" + TAG + "&projectKeys=SHOP"));
        assertEquals(List.of(TAG + " Sprint"), get("/optionvalues/ITERATION/filter?term=" + TAG + "&projectKeys=SHOP"));
        assertEquals(List.of("http://" + TAG + ".example/spec"), get("/weblinks/filter?term=" + TAG));
        // The names sort a, b, c although case1, "b login", was created first, so the listing is
        // sorted by name, not by creation.
        assertEquals(List.of(TAG + " a pay", TAG + " b login", TAG + " c search"), names(get("/testcases/filter?term=" + TAG + "&projectKeys=SHOP")));
        assertEquals(List.of(TAG + " run one", TAG + " run two"), names(get("/testruns/filter?term=" + TAG + "&projectKeys=SHOP")));
        List<Object> plans = get("/testplans/filter?term=" + TAG + "&projectKeys=SHOP");
        // A plan entry carries a key with the SHOP-P prefix as well as its name.
        assertTrue(((String) ((Map<?, ?>) plans.get(0)).get("key")).startsWith("SHOP-P"), plans.toString());
        assertEquals(List.of(TAG + " plan"), names(plans));
        // Folders are given as full paths, parent before child.
        assertEquals(List.of("/" + TAG + "A", "/" + TAG + "A/" + TAG + "Sub"), get("/folders/TEST_CASE/filter?term=" + TAG + "&projectKeys=SHOP"));
        // TAG+"s" matches "…Sub" regardless of case but not "…A", so only the subfolder is left.
        assertEquals(List.of("/" + TAG + "A/" + TAG + "Sub"), get("/folders/TEST_CASE/filter?term=" + TAG + "s&projectKeys=SHOP"));
        assertEquals(List.of("/" + TAG + "Runs"), get("/folders/TEST_RUN/filter?term=" + TAG + "&projectKeys=SHOP"));
        // Components come from the host's project data; an empty term lists every component of
        // OPS.
        assertEquals(List.of("Catalogue", "Checkout"), get("/componentnames/filter?term=C&projectKeys=SHOP"));
        assertEquals(List.of("Backups"), get("/componentnames/filter?term=&projectKeys=OPS"));
        assertEquals(List.of("1.0", "1.1"), get("/projectversions/filter?term=1.&projectKeys=SHOP"));
        // Issue types keep their project order, not alphabetical order.
        assertEquals(List.of("Epic", "Story", "Bug"), get("/issuetypes?projectKeys=SHOP"));
    }

    /** No REST of the plug-in defines custom fields (its settings screens are not in the repo), so the fields are written to the database. */
    @Test
    void customFieldsOfACategoryMergeOptionsAndTypesByNameAndLeaveOutArchivedOnes() throws SQLException {
        // SHOP and OPS each get a field named Browser, of different types, so merging by name can
        // be checked.
        int browser = customField(10000, TAG + "Browser", "SINGLE_CHOICE_SELECT_LIST", "TEST_CASE", false);
        int opsBrowser = customField(10001, TAG + "Browser", "MULTI_CHOICE_SELECT_LIST", "TEST_CASE", false);
        customField(10000, TAG + "Notes", "MULTI_LINE_TEXT", "TEST_CASE", false);
        // Archived field, which must not appear.
        customField(10000, TAG + "Old", "SINGLE_LINE_TEXT", "TEST_CASE", true);
        // Field in the TEST_RUN category, which must appear only under that category.
        customField(10000, TAG + "Build", "SINGLE_LINE_TEXT", "TEST_RUN", false);
        option(browser, "Firefox", false);
        option(browser, "Chrome", false);
        // Archived option, which must be left out of Browser's options.
        option(browser, "IE", true);
        option(opsBrowser, "Safari", false);

        // Only SHOP: Browser with its live options sorted, Notes with none; Old is archived and
        // Build belongs to TEST_RUN, so neither appears.
        assertEquals(List.of(field("Browser", List.of("Chrome", "Firefox"), "SINGLE_CHOICE_SELECT_LIST"), field("Notes", List.of(), "MULTI_LINE_TEXT")),
                ownFields("TEST_CASE?projectKeys=SHOP"));
        // With both projects the two Browser fields merge into one entry: options from both,
        // sorted, and both types, multi-choice first.
        assertEquals(List.of(field("Browser", List.of("Chrome", "Firefox", "Safari"), "MULTI_CHOICE_SELECT_LIST", "SINGLE_CHOICE_SELECT_LIST"),
                field("Notes", List.of(), "MULTI_LINE_TEXT")), ownFields("TEST_CASE?projectKeys=SHOP,OPS"));
        assertEquals(List.of(field("Build", List.of(), "SINGLE_LINE_TEXT")), ownFields("TEST_RUN?projectKeys=SHOP"));
    }

    @Test
    void pickersKeepLatestLiveVersionsAndTakeUnknownProjectsAsNoLimit() {
        // A new version keeps the key and name, so two live rows share the name.
        Object kept = id(call("POST", "/testcase", Map.of("projectId", 10000, "name", V + " kept")));
        call("POST", "/testcase/" + kept + "/newversion", null);
        // The ids of freshly created items are archived at once, so they must not be offered.
        call("POST", "/testcase/bulk/archive", List.of(id(call("POST", "/testcase", Map.of("projectId", 10000, "name", V + " gone")))));
        call("POST", "/testplan/bulk/archive", List.of(id(call("POST", "/testplan", Map.of("projectId", 10000, "name", V + " plan")))));
        // Both versions share key and name: only the latest is offered, and nothing archived.
        assertEquals(List.of(V + " kept"), names(get("/testcases/filter?term=" + V + "&projectKeys=SHOP")));
        assertEquals(List.of(), get("/testplans/filter?term=" + V + "&projectKeys=SHOP"));

        // Keys that name no project leave the lookup unrestricted, except issue types, which are read per project.
        assertEquals(List.of(TAG + "smoke", TAG + "ui"), get("/labels/filter?term=" + TAG + "&projectKeys=NOPE"));
        // Unknown projects give no issue types at all.
        assertEquals(List.of(), get("/issuetypes?projectKeys=NOPE"));
        // A path segment naming no constant fails before the helper runs; the handler answers a bare 500.
        assertEquals(500, TestHost.call("admin", "GET", R + H + "/folders/NOPE/filter?term=x", null).status());
        assertEquals(500, TestHost.call("admin", "GET", R + H + "/customfields/getall/NOPE", null).status());
    }

    private static Map<String, Object> field(String name, List<String> options, String... types) {
        // Expected entry of the custom field listing, with TAG added to the name.
        return Map.of("name", TAG + name, "options", options, "types", List.of(types));
    }

    private static List<Object> ownFields(String path) {
        // Keeps only this class's fields, since the shared database may hold others.
        return get("/customfields/getall/" + path).stream().filter(f -> ((String) ((Map<?, ?>) f).get("name")).startsWith(TAG)).collect(Collectors.toList());
    }

    private static int customField(int projectId, String name, String type, String category, boolean archived) throws SQLException {
        // INDEX is quoted because it is an SQL keyword; REQUIRED is false and INDEX 0 for every
        // field inserted.
        return insert("INSERT INTO AO_4D28DD_CUSTOM_FIELD (PROJECT_ID, REQUIRED, ARCHIVED, CATEGORY, NAME, TYPE, \"INDEX\") VALUES (?, FALSE, ?, ?, ?, ?, 0)",
                projectId, archived, category, name, type);
    }

    private static int option(int fieldId, String name, boolean archived) throws SQLException {
        return insert("INSERT INTO AO_4D28DD_CUSTOM_FIELD_OPTION (CUSTOM_FIELD_ID, ARCHIVED, NAME, \"INDEX\") VALUES (?, ?, ?, 0)", fieldId, archived, name);
    }

    /** Writes one row to the in-process host's in-memory database and returns its id. */
    private static int insert(String sql, Object... values) throws SQLException {
        // Starts the host first, so its named in-memory database exists before this connection
        // reaches it.
        TestHost.host();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:tm-test", "sa", "");
             PreparedStatement statement = connection.prepareStatement(sql, new String[]{"ID"})) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
            try (var keys = statement.getGeneratedKeys()) {
                // One row was inserted, so the first generated key is its id.
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    private static List<Object> get(String path) {
        // Helper replies are lists.
        return call("GET", H + path, null).list();
    }

    private static List<Object> names(List<Object> pairs) {
        return pairs.stream().map(p -> ((Map<?, ?>) p).get("name")).collect(Collectors.toList());
    }

    private static Object id(Reply reply) {
        // Reads the id of a created entity from the reply body.
        return reply.map().get("id");
    }

    private static Reply call(String method, String path, Object body) {
        Reply reply = TestHost.call("admin", method, R + path, body);
        // Any status from 300 up fails the test, with method, path, status and body in the
        // message.
        assertTrue(reply.status() < 300, method + " " + path + " -> " + reply.status() + " " + reply.body());
        return reply;
    }
}
