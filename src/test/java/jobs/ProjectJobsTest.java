/*
 * Runs the project-scoped private REST end to end against project SHOP (10000) as different users:
 * folders of each type, folder trees, project reads and updates, entity lists, lookups, custom
 * fields, permissions, roles and saved filters. Every call goes through TestHost.call, and the
 * helpers create, folder and testCase wrap the POSTs that each test needs to build its own rows.
 * Rows carry the suffix U so that a test can pick out its own rows among those of other tests that
 * share the same database. The @BeforeAll update must run first, because it creates the project's
 * default options, its permissions and the locked report folder that later assertions read. Custom
 * fields are the one exception to REST: they are written straight into H2 through H2ActiveObjects.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;

import host.Database;
import host.H2ActiveObjects;
import host.TestHost;
import host.TestHost.Reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Folders and the project-scoped private REST, as a user calls them, on project SHOP
 * (10000) with rows of this class's own, named with a unique suffix.
 */
class ProjectJobsTest {

    /**
     * Base path of the private REST; the project-scoped routes hang under SHOP.
     */
    static final String REST = "/rest/tests/1.0";
    static final String SHOP = REST + "/project/10000";
    /**
     * The suffix is "pj" plus nanoTime modulo 100000, so it has at most five digits, e.g.
     * 123456789 gives "pj56789". It is computed once per class load and shared by every test here.
     */
    static final String U = "pj" + System.nanoTime() % 100000;

    @BeforeAll
    static void enableShop() {
        // The first update of a project initialises it: option values, permissions, report folder.
        assertEquals(200, TestHost.call("admin", "PUT", SHOP + "/", Map.of("briledexTestsEnabled", true)).status());
    }

    /**
     * POSTs as admin and returns the new row's "id". Both 201 and 200 count as success, and a
     * failure message carries the status and body. The result is unboxed from Integer, so a reply
     * without an id throws instead of returning 0.
     */
    static int create(String path, Map<String, Object> fields) {
        Reply reply = TestHost.call("admin", "POST", REST + path, fields);
        assertTrue(reply.status() == 201 || reply.status() == 200, reply.status() + " " + reply.body());
        return (Integer) reply.map().get("id");
    }

    /**
     * A null parentId makes a top-level folder, because the key is left out of the body rather
     * than sent as null. The index is always 0, and type is the route segment, such as testcase,
     * testplan, testrun or savedreport.
     */
    static int folder(String type, String name, Integer parentId) {
        // The map is copied into a HashMap because Map.of is immutable and parentId may still need
        // to be added.
        Map<String, Object> fields = new HashMap<>(Map.of("name", name, "projectId", 10000, "index", 0));
        if (parentId != null) {
            fields.put("parentId", parentId);
        }
        return create("/folder/" + type, fields);
    }

    /**
     * Copies the caller's fields and forces projectId 10000, so callers pass only name, folderId
     * and labels.
     */
    static int testCase(Map<String, Object> fields) {
        Map<String, Object> all = new HashMap<>(fields);
        all.put("projectId", 10000);
        return create("/testcase", all);
    }

    /**
     * Searches a folder tree depth-first in pre-order and returns the first node whose name
     * matches, or null. Every visited node must carry a "children" list, or iterating the null
     * cast throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> child(Map<String, Object> node, String name) {
        for (Object child : (List<Object>) node.get("children")) {
            // A matching child is returned at once; otherwise the search goes into that child's
            // subtree before it moves on to the next sibling.
            Map<String, Object> found = name.equals(((Map<String, Object>) child).get("name")) ? (Map<String, Object>) child
                    : child((Map<String, Object>) child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void folderCrudPerTypeKeepsItemsWhenDeleted() {
        int parent = folder("testcase", "Regression " + U, null);
        int sub = folder("testcase", "Login", parent);
        Map<String, Object> read = TestHost.call("admin", "GET", REST + "/folder/" + sub, null).map();
        // The full name is the slash-joined path from the root, and a folder made under
        // /folder/testcase reports the type TEST_CASE.
        assertEquals("/Regression " + U + "/Login|TEST_CASE", read.get("fullName") + "|" + read.get("folderType"));
        // With fields=fullName the reply holds only that key, which is why the whole map is
        // compared.
        assertEquals(Map.of("fullName", "/Regression " + U), TestHost.call("admin", "GET", REST + "/folder/" + parent + "?fields=fullName", null).map());

        int planFolder = folder("testplan", "Plans " + U, null);
        int runFolder = folder("testrun", "Runs " + U, null);
        // The route names and the stored types differ: testplan gives TEST_SET, testrun gives
        // TEST_RUN and savedreport gives SAVED_REPORT. The savedreport folder is created inline
        // inside the third GET.
        assertEquals("TEST_SET TEST_RUN SAVED_REPORT", TestHost.call("admin", "GET", REST + "/folder/" + planFolder, null).map().get("folderType")
                + " " + TestHost.call("admin", "GET", REST + "/folder/" + runFolder, null).map().get("folderType")
                + " " + TestHost.call("admin", "GET", REST + "/folder/" + folder("savedreport", "Saved " + U, null), null).map().get("folderType"));

        // Renaming one folder by id, and several in one call.
        assertEquals(200, TestHost.call("admin", "PUT", REST + "/folder/" + sub, Map.of("id", sub, "name", "Sign-in")).status());
        // The bulk rename takes a list of id and name pairs in one PUT.
        assertEquals(200, TestHost.call("admin", "PUT", REST + "/folder", List.of(Map.of("id", planFolder, "name", "Plans 2 " + U),
                Map.of("id", runFolder, "name", "Runs 2 " + U))).status());
        // Renaming the sub-folder changes only its last path segment, and the parent part stays.
        assertEquals("/Regression " + U + "/Sign-in", TestHost.call("admin", "GET", REST + "/folder/" + sub, null).map().get("fullName"));
        assertEquals("/Runs 2 " + U, TestHost.call("admin", "GET", REST + "/folder/" + runFolder, null).map().get("fullName"));

        // A run folder lists its runs, a plan folder its plans (and no plan as a run).
        int run = create("/testrun", Map.of("projectId", 10000, "name", "Run " + U, "folderId", runFolder));
        int plan = create("/testplan", Map.of("projectId", 10000, "name", "Plan " + U, "folderId", planFolder));
        // A dotted field, testRuns.id, projects each nested run down to its id alone.
        Map<String, Object> runs = TestHost.call("admin", "GET", REST + "/folder/" + runFolder + "?fields=testRuns.id", null).map();
        assertEquals(List.of(Map.of("id", run)), runs.get("testRuns"));
        Map<String, Object> plans = TestHost.call("admin", "GET", REST + "/folder/" + planFolder + "?fields=testPlans.id,testRuns.id", null).map();
        // Both lists are joined into one string so that a single assertion covers the plan list
        // and the empty run list of a plan folder.
        assertEquals(List.of(Map.of("id", plan)) + " " + List.of(), plans.get("testPlans") + " " + plans.get("testRuns"));

        // Deleting a folder removes its sub-folders and leaves its test cases, plans and runs without one.
        int inSub = testCase(Map.of("name", "In sub " + U, "folderId", sub));
        // Deleting parent is what removes sub; sub is never deleted by id.
        for (int id : new int[] {parent, planFolder, runFolder}) {
            assertEquals(200, TestHost.call("admin", "DELETE", REST + "/folder/" + id, null).status());
        }
        assertEquals(404, TestHost.call("admin", "GET", REST + "/folder/" + sub, null).status());
        // The case still exists, but its folderId key is gone: asking for key and folderId returns
        // a map that equals one holding only the key.
        assertEquals(Map.of("key", TestHost.call("admin", "GET", REST + "/testcase/" + inSub + "?fields=key", null).map().get("key")),
                TestHost.call("admin", "GET", REST + "/testcase/" + inSub + "?fields=key,folderId", null).map());
        // The plan and the run outlive their deleted folders, and folderId reads back as null or
        // absent.
        assertNull(TestHost.call("admin", "GET", REST + "/testplan/" + plan + "?fields=folderId", null).map().get("folderId"));
        assertNull(TestHost.call("admin", "GET", REST + "/testrun/" + run + "?fields=folderId", null).map().get("folderId"));
    }

    @Test
    void folderMistakesAreRefusedWithoutChangingAnything() {
        int folder = folder("testcase", "Keep " + U, null);
        // A slash is refused in a new folder's name, and the server answers 500 rather than 400.
        assertEquals(500, TestHost.call("admin", "POST", REST + "/folder/testcase", Map.of("name", "a/b " + U, "projectId", 10000)).status());
        // A backslash is refused on rename in the same way.
        assertEquals(500, TestHost.call("admin", "PUT", REST + "/folder/" + folder, Map.of("id", folder, "name", "a\\b")).status());
        // The bulk update runs in one transaction: a bad name in the second entry undoes the first.
        assertEquals(500, TestHost.call("admin", "PUT", REST + "/folder", List.of(Map.of("id", folder, "name", "Changed " + U),
                Map.of("id", folder, "name", "x/y"))).status());
        // The name stays "Keep", which shows that the first entry of the failed bulk PUT was
        // rolled back.
        assertEquals("/Keep " + U, TestHost.call("admin", "GET", REST + "/folder/" + folder, null).map().get("fullName"));
        Map<String, Object> tree = TestHost.call("admin", "GET", SHOP + "/foldertree/testcase", null).map();
        // The refused "a/b" folder must not appear anywhere in the tree.
        assertTrue(child(tree, "a/b " + U) == null && child(tree, "Keep " + U) != null);
        // Reading or deleting an unknown folder id gives 404, not 500.
        assertEquals(404, TestHost.call("admin", "GET", REST + "/folder/999999", null).status());
        assertEquals(404, TestHost.call("admin", "DELETE", REST + "/folder/999999", null).status());
    }

    @Test
    void folderTreesCountItemsPerTypeAndKeepTheReportFolder() {
        int parent = folder("testcase", "Tree " + U, null);
        int sub = folder("testcase", "Leaf", parent);
        testCase(Map.of("name", "Tree case 1 " + U, "folderId", sub));
        testCase(Map.of("name", "Tree case 2 " + U, "folderId", parent));
        Map<String, Object> tree = TestHost.call("admin", "GET", SHOP + "/foldertree/testcase", null).map();
        Map<String, Object> parentNode = child(tree, "Tree " + U);
        // The parent holds one case itself and its Leaf holds another, so itemsCount 2 shows that
        // counts include sub-folders.
        assertEquals(2, parentNode.get("itemsCount"));
        // Each child is rendered as "name itemsCount parentId", so Leaf must show one item and
        // point back to the parent's id.
        assertEquals(List.of("Leaf 1 " + parent), ((List<?>) parentNode.get("children")).stream().map(c -> (Map<?, ?>) c)
                .map(c -> c.get("name") + " " + c.get("itemsCount") + " " + c.get("parentId")).collect(Collectors.toList()));

        int planFolder = folder("testplan", "Plan tree " + U, null);
        create("/testplan", Map.of("projectId", 10000, "name", "Tree plan " + U, "folderId", planFolder));
        // The plan tree counts test plans in the same way.
        assertEquals(1, child(TestHost.call("admin", "GET", SHOP + "/foldertree/testplan", null).map(), "Plan tree " + U).get("itemsCount"));
        folder("testrun", "Run tree " + U, null);
        Map<String, Object> runTree = TestHost.call("admin", "GET", SHOP + "/foldertree/testrun", null).map();
        // Each tree lists only folders of its own type, so a plan folder never shows up in the run
        // tree.
        assertTrue(child(runTree, "Run tree " + U) != null && child(runTree, "Plan tree " + U) == null);
        int reportParent = folder("savedreport", "Report tree " + U, null);
        folder("savedreport", "Report leaf " + U, reportParent);
        Map<String, Object> reports = TestHost.call("admin", "GET", SHOP + "/foldertree/savedreport", null).map();
        // The "Custom reports" folder comes from the project's first update in enableShop and is
        // flagged as locked.
        assertEquals(true, child(reports, "Custom reports").get("locked"));
        assertEquals(List.of("Report leaf " + U), ((List<?>) child(reports, "Report tree " + U).get("children")).stream()
                .map(c -> ((Map<?, ?>) c).get("name")).collect(Collectors.toList()));
    }

    @Test
    void projectsListGetAndUpdate() {
        List<Object> all = TestHost.call("admin", "GET", REST + "/project/all", null).list();
        // Projects are listed in this order, and only SHOP's enable flag is appended, since SHOP
        // is the only one enableShop turns on.
        assertEquals(List.of("SHOP true", "OPS"), all.stream().map(p -> (Map<?, ?>) p)
                .map(p -> p.get("key") + ("SHOP".equals(p.get("key")) ? " " + p.get("briledexTestsEnabled") : ""))
                .collect(Collectors.toList()));
        // /project/ without "all" must still include SHOP.
        assertTrue(TestHost.call("admin", "GET", REST + "/project/", null).list().stream().anyMatch(p -> "SHOP".equals(((Map<?, ?>) p).get("key"))));

        assertEquals(200, TestHost.call("admin", "PUT", SHOP + "/", Map.of("hideTestRunIssueSection", false)).status());
        Map<String, Object> shop = TestHost.call("admin", "GET", SHOP + "/", null).map();
        assertEquals("10000 SHOP Web Shop false true", shop.get("id") + " " + shop.get("key") + " " + shop.get("name") + " "
                + shop.get("hideTestRunIssueSection") + " " + shop.get("briledexTestsEnabled"));

        // A project the user may not browse is not found, like one that doesn't exist.
        assertEquals(List.of(), TestHost.call("guest", "GET", REST + "/project/all", null).list());
        assertEquals(404, TestHost.call("guest", "GET", SHOP + "/", null).status());
        assertEquals(404, TestHost.call("admin", "GET", REST + "/project/99999/", null).status());
    }

    @Test
    void projectEntityListsFilterByFolderAndPage() {
        int folder = folder("testcase", "Lists " + U, null);
        int sub = folder("testcase", "Sub", folder);
        int b = testCase(Map.of("name", "b list " + U, "folderId", sub));
        int a = testCase(Map.of("name", "A list " + U, "folderId", folder));
        // This case has no folder and must stay out of the folder listing.
        testCase(Map.of("name", "c list " + U));
        Map<String, Object> inFolder = TestHost.call("admin", "GET", SHOP + "/testcases?fields=id,name&folderId=" + folder, null).map();
        // Sorted by lower-cased name, sub-folders included.
        assertEquals(List.of(Map.of("id", a, "name", "A list " + U), Map.of("id", b, "name", "b list " + U)), inFolder.get("testCases"));
        // totalCount counts both matches, from the folder and from its sub-folder.
        assertEquals(2, inFolder.get("totalCount"));

        // The POST form of the list sends every value as a string. offset 1 skips "A list" and
        // leaves only b, and the limit of 5 does not cut further.
        Map<String, Object> page = TestHost.call("admin", "POST", SHOP + "/testcases",
                Map.of("fields", "id", "folderId", String.valueOf(folder), "offset", "1", "limit", "5")).map();
        assertEquals(List.of(Map.of("id", b)), page.get("testCases"));
        // excludedIds is a comma-separated string, and the trailing comma in "a," is accepted.
        Map<String, Object> excluded = TestHost.call("admin", "POST", SHOP + "/testcases",
                Map.of("fields", "id", "folderId", String.valueOf(folder), "excludedIds", a + ",")).map();
        assertEquals(List.of(Map.of("id", b)), excluded.get("testCases"));

        int runFolder = folder("testrun", "List runs " + U, null);
        int run = create("/testrun", Map.of("projectId", 10000, "name", "Listed run " + U, "folderId", runFolder));
        create("/testrun", Map.of("projectId", 10000, "name", "Other run " + U));
        int plan = create("/testplan", Map.of("projectId", 10000, "name", "Listed plan " + U));
        // Runs come back as a plain list instead of a map with totalCount, filtered by the run
        // folder, so "Other run" is left out.
        assertEquals(List.of(Map.of("id", run, "name", "Listed run " + U)),
                TestHost.call("admin", "GET", SHOP + "/testruns?fields=id,name&folderId=" + runFolder, null).list());
        assertTrue(TestHost.call("admin", "GET", SHOP + "/testplans?fields=id,name", null).list().contains(Map.of("id", plan, "name", "Listed plan " + U)));
        // Project 10001's plan list must not contain SHOP's plan.
        assertEquals(List.of(), TestHost.call("admin", "GET", REST + "/project/10001/testplans?fields=id", null).list()
                .stream().filter(p -> ((Map<?, ?>) p).get("id").equals(plan)).collect(Collectors.toList()));
        // A non-numeric offset makes the server answer 500.
        assertEquals(500, TestHost.call("admin", "POST", SHOP + "/testcases", Map.of("offset", "two")).status());
    }

    @Test
    void projectLookupsComeFromTheProjectsOwnOptions() {
        // The defaults each project gets; other tests may add options of their own after them.
        Map<String, List<String>> defaults = Map.of("testresultstatus", List.of("Not Executed", "In Progress", "Pass", "Fail", "Blocked"),
                "testcasestatus", List.of("Draft", "Deprecated", "Approved"), "testplanstatus", List.of("Draft", "Deprecated", "Approved"),
                "testrunstatus", List.of("Not Executed", "In Progress", "Done"), "testcasepriority", List.of("High", "Normal", "Low"),
                "testcasecategory", List.of("Functional", "Performance"));
        // Only the first names.size() entries are compared, so options that other tests add after
        // the defaults do not matter. subList throws if a project has fewer entries than its
        // defaults.
        defaults.forEach((path, names) -> assertEquals(names, names(SHOP + "/" + path).subList(0, names.size()), path));
        // A single status is read by a lower-case path segment without the space, and Not Executed
        // is the default result status.
        Map<String, Object> notExecuted = TestHost.call("admin", "GET", SHOP + "/testresultstatus/notexecuted", null).map();
        assertEquals("Not Executed true", notExecuted.get("name") + " " + notExecuted.get("isDefault"));

        create("/environment", Map.of("projectId", 10000, "name", "Env " + U, "index", 0));
        // The environment made for project 10001 must not leak into SHOP's list.
        create("/environment", Map.of("projectId", 10001, "name", "Ops env " + U, "index", 0));
        create("/iteration", Map.of("projectId", 10000, "name", "Sprint " + U, "index", 0));
        assertTrue(names(SHOP + "/environments").contains("Env " + U) && !names(SHOP + "/environments").contains("Ops env " + U));
        // Iterations and environments are separate lists, even though both are created the same
        // way.
        assertTrue(names(SHOP + "/iterations").contains("Sprint " + U) && !names(SHOP + "/iterations").contains("Env " + U));

        testCase(Map.of("name", "Labelled " + U, "labels", List.of("lbl-" + U, "other-" + U)));
        // nameLike narrows the labels to the one that starts with "lbl-", and labels are returned
        // as plain strings.
        assertEquals(List.of("lbl-" + U), TestHost.call("admin", "GET", SHOP + "/labels?nameLike=lbl-" + U, null).list());
        assertTrue(TestHost.call("admin", "GET", SHOP + "/labels", null).list().containsAll(List.of("lbl-" + U, "other-" + U)));
        // An unknown project id yields an empty list here, not 404.
        assertEquals(List.of(), TestHost.call("admin", "GET", REST + "/project/99999/testcasestatus", null).list());
    }

    @Test
    void customFieldsPerCategoryAndProject() {
        TestHost.host();
        // Opens the host's H2 database from the URL system property and creates entities directly,
        // since custom fields are not created through this REST.
        H2ActiveObjects ao = new H2ActiveObjects(new Database(Database.h2(System.getProperty(Database.URL_PROPERTY))));
        CustomFieldEntity select = customField(ao, "Browser " + U, CustomFieldEntity.CustomFieldCategory.TEST_CASE, 10000);
        // Each "name:index" pair is stored out of index order. Safari is saved first with index 2,
        // so the read-back order on the options check proves the sort.
        for (String name : new String[] {"Safari:2", "Chrome:0", "Firefox:1"}) {
            CustomFieldOptionEntity option = ao.create(CustomFieldOptionEntity.class);
            option.setName(name.split(":")[0]);
            option.setIndex(Integer.valueOf(name.split(":")[1]));
            option.setCustomField(select);
            option.save();
        }
        customField(ao, "Step note " + U, CustomFieldEntity.CustomFieldCategory.TEST_STEP, 10000);
        customField(ao, "Ops field " + U, CustomFieldEntity.CustomFieldCategory.TEST_CASE, 10001);

        Map<?, ?> field = TestHost.call("admin", "GET", SHOP + "/customfields/testcase", null).list().stream().map(f -> (Map<?, ?>) f)
                .filter(f -> f.get("name").equals("Browser " + U)).findFirst().orElseThrow();
        // The type follows from customField, which gives TEST_CASE fields a single-choice select
        // list.
        assertEquals("SINGLE_CHOICE_SELECT_LIST 10000", field.get("type") + " " + field.get("projectId"));
        // Options come in their index order, whatever order they were stored in.
        assertEquals(List.of("Chrome", "Firefox", "Safari"), ((List<?>) field.get("options")).stream().map(o -> ((Map<?, ?>) o).get("name")).collect(Collectors.toList()));
        // Fields are filtered by project, so 10001's field is absent from SHOP.
        assertFalse(names(SHOP + "/customfields/testcase").contains("Ops field " + U));
        assertTrue(names(SHOP + "/customfields/teststep").contains("Step note " + U));
        // None of this class's fields belong to these categories, so none ending in U may appear.
        for (String category : new String[] {"testexecution", "testplan", "testrun", "folder"}) {
            assertFalse(names(SHOP + "/customfields/" + category).stream().anyMatch(n -> n.endsWith(U)));
        }
    }

    /**
     * Saves one unarchived field at index 0 for the given project. TEST_CASE fields get a
     * single-choice select list and every other category a single-line text field.
     */
    static CustomFieldEntity customField(H2ActiveObjects ao, String name, CustomFieldEntity.CustomFieldCategory category, int projectId) {
        CustomFieldEntity field = ao.create(CustomFieldEntity.class);
        field.setName(name);
        field.setProjectId(projectId);
        field.setCategory(category);
        field.setType(category == CustomFieldEntity.CustomFieldCategory.TEST_CASE ? CustomFieldEntity.CustomFieldType.SINGLE_CHOICE_SELECT_LIST
                : CustomFieldEntity.CustomFieldType.SINGLE_LINE_TEXT);
        field.setIndex(0);
        field.setArchived(false);
        field.save();
        return field;
    }

    @Test
    void permissionsRolesAndSavedFilters() {
        // Permissions are read as user "tess", and every one of them must belong to project 10000.
        List<Object> permissions = TestHost.call("tess", "GET", SHOP + "/permissions", null).list();
        assertTrue(permissions.size() > 1 && permissions.stream().allMatch(p -> ((Map<?, ?>) p).get("projectId").equals(10000)));
        assertTrue(permissions.stream().anyMatch(p -> "CREATE_TEST_CASE".equals(((Map<?, ?>) p).get("key"))));

        List<String> roles = new ArrayList<>();
        for (Object role : TestHost.call("admin", "GET", SHOP + "/roles", null).list()) {
            Map<?, ?> r = (Map<?, ?>) role;
            // Each role is rendered as its name followed by its actors' names, so a role without
            // actors, such as "Testers", is its name alone.
            roles.add(r.get("name") + ((List<?>) r.get("actors")).stream().map(a -> " " + ((Map<?, ?>) a).get("name")).collect(Collectors.joining()));
        }
        assertEquals(List.of("Users jira-software-users", "Developers JIRAUSER10101 testers", "Administrators admin", "Testers"), roles);

        // Three filters: a private one owned by admin, a public one, and a public one in another
        // project.
        create("/filter", Map.of("projectId", 10000, "name", "Mine " + U, "query", "q", "public", false, "owner", "admin"));
        create("/filter", Map.of("projectId", 10000, "name", "Shared " + U, "query", "q", "public", true, "owner", "admin"));
        create("/filter", Map.of("projectId", 10001, "name", "Ops " + U, "query", "q", "public", true, "owner", "admin"));
        // The owner sees both its private filter and the public one.
        assertEquals(List.of("Mine " + U, "Shared " + U), filters("admin"));
        // Another user sees only the public filter, and filters from 10001 show for neither user.
        assertEquals(List.of("Shared " + U), filters("tess"));
    }

    /**
     * Lists the names of SHOP's saved filters visible to the user and keeps only those with this
     * class's suffix.
     */
    static List<String> filters(String user) {
        return TestHost.call(user, "GET", SHOP + "/filter?fields=name", null).list().stream().map(f -> (String) ((Map<?, ?>) f).get("name"))
                .filter(n -> n.endsWith(U)).collect(Collectors.toList());
    }

    /**
     * Reads a list route as admin and returns the "name" of each entry, in reply order.
     */
    static List<String> names(String path) {
        Reply reply = TestHost.call("admin", "GET", path, null);
        return reply.list().stream().map(o -> (String) ((Map<?, ?>) o).get("name")).collect(Collectors.toList());
    }
}
