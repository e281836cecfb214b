/*
 * Exercises the configuration endpoints on one shared test host, as admin unless a test calls
 * TestHost directly as another account. Every name starts with the unique prefix U, so rows from
 * this run can be picked out of lists that also hold other tests' data. find looks rows up by id,
 * labelId looks labels up by name, and id reads the numeric id out of a reply. Tests that change
 * host-wide state read the old value first and put it back in a finally block.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.TestHost;
import host.TestHost.Reply;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Option values, labels, custom-field values, saved filters, permissions, access
 * restrictions, analytics and trace-link settings and types. Shared settings are put back.
 */
class ConfigurationJobsTest {

    private static final String REST = "/rest/tests/1.0";
    /**
     * Project id of the shared project, sent both in bodies and as the projectId query.
     */
    private static final int SHOP = 10000;
    /** A project id no Jira project has: labels moved there are purged without touching others'. */
    private static final int SCRATCH = 19007;
    /**
     * Unique prefix for this run, so lookups by name and the startsWith filters only see rows
     * created here.
     */
    private static final String U = "j7-" + System.nanoTime();

    @BeforeAll
    static void initProject() {
        // Runs once before any test; an empty PUT on the project must return 200.
        assertEquals(200, call("PUT", "/project/" + SHOP, Map.of()).status());
    }

    @Test
    void statusAndPriorityListsJob47() {
        // The same lifecycle is checked on each of the five status and priority lists.
        for (String list : List.of("/testcasestatus", "/testcasepriority", "/testplanstatus", "/testrunstatus", "/testresultstatus")) {
            optionValueLifecycle(list);
        }
        // A status created in the test-case list must not show up in the test-plan status list of
        // the same project.
        int status = id(call("POST", "/testcasestatus", Map.of("name", U + "-group", "projectId", SHOP)));
        assertNull(find("/testplanstatus?projectId=" + SHOP, status));
    }

    @Test
    void environmentsAndIterationsJob48() {
        optionValueLifecycle("/environment");
        optionValueLifecycle("/iteration");
    }

    /**
     * Creates two values, renames a on its own, then changes both in one bulk call and checks the
     * merged row. Deletes b and checks it is gone, checks that a bulk update naming an unknown id
     * gives 404, and deletes a last.
     */
    private static void optionValueLifecycle(String list) {
        String all = list + "?projectId=" + SHOP;
        int a = id(call("POST", list, Map.of("name", U + "-a", "projectId", SHOP, "color", "#111111")));
        int b = id(call("POST", list, Map.of("name", U + "-b", "projectId", SHOP)));
        assertEquals(200, call("PUT", list + "/" + a, Map.of("name", U + "-a2")).status());
        // Bulk entries are partial: a gets only a new index and b only a new name, and their other
        // fields stay as they were.
        assertEquals(200, call("PUT", list + "/bulk", List.of(Map.of("id", a, "index", 7), Map.of("id", b, "name", U + "-b2"))).status());
        Map<String, Object> first = find(all, a);
        // The row combines the single rename, the color from creation and the index from bulk;
        // count is 0 because nothing uses the value.
        assertEquals(List.of(U + "-a2", "#111111", 7, 0), List.of(first.get("name"), first.get("color"), first.get("index"), first.get("count")), list);
        assertEquals(U + "-b2", find(all, b).get("name"));
        assertEquals(200, call("DELETE", list + "/" + b, null).status());
        assertNull(find(all, b), list);
        // One unknown id makes the whole bulk call fail with 404.
        assertEquals(404, call("PUT", list + "/bulk", List.of(Map.of("id", 999999, "name", "x"))).status());
        // The host is shared: other tests read these lists whole.
        assertEquals(200, call("DELETE", list + "/" + a, null).status());
    }

    @Test
    void aStatusInUseGoesOnlyByMovingItsTestCasesAndADefaultPriorityHandsOnItsFlag() {
        // A status and a default priority that the new case uses, plus a target for each to be
        // moved to.
        int status = id(call("POST", "/testcasestatus", Map.of("name", U + "-used", "projectId", SHOP)));
        int target = id(call("POST", "/testcasestatus", Map.of("name", U + "-target", "projectId", SHOP)));
        int priority = id(call("POST", "/testcasepriority", Map.of("name", U + "-p", "projectId", SHOP, "isDefault", true)));
        int next = id(call("POST", "/testcasepriority", Map.of("name", U + "-p2", "projectId", SHOP)));
        int testCase = id(call("POST", "/testcase", Map.of("projectId", SHOP, "name", U, "statusId", status, "priorityId", priority)));

        // Deleting a status still in use without moveTo gives 500. A moveTo that doesn't exist
        // gives 404 and leaves the status in place, still counting one case.
        assertEquals(500, call("DELETE", "/testcasestatus/" + status, null).status());
        assertEquals(404, call("DELETE", "/testcasestatus/" + status + "?moveTo=999999", null).status());
        assertEquals(1, find("/testcasestatus?projectId=" + SHOP, status).get("count"));
        // With a valid target the case is moved and the status deleted. The priority is deleted
        // the same way, and because it was the default, its target takes the default flag.
        assertEquals(200, call("DELETE", "/testcasestatus/" + status + "?moveTo=" + target, null).status());
        assertEquals(200, call("DELETE", "/testcasepriority/" + priority + "?moveTo=" + next, null).status());

        Map<String, Object> moved = call("GET", "/testcase/" + testCase + "?fields=status,priority", null).map();
        // Clears the flag that next inherited; moved was read before this call, so the checks
        // below still see it set.
        call("PUT", "/testcasepriority/" + next, Map.of("isDefault", false));
        assertEquals(target, ((Map<?, ?>) moved.get("status")).get("id"));
        assertEquals(Map.of("id", next, "isDefault", true), Map.of("id", ((Map<?, ?>) moved.get("priority")).get("id"),
                "isDefault", ((Map<?, ?>) moved.get("priority")).get("isDefault")));
    }

    @Test
    void optionValuesAreReadInBulkJob49() {
        int environment = id(call("POST", "/environment", Map.of("name", U + "-env", "projectId", SHOP)));
        int iteration = id(call("POST", "/iteration", Map.of("name", U + "-it", "projectId", SHOP)));
        // Takes a list of ids and leaves out the unknown 999999 instead of failing; fields trims
        // each row to id and name, and the Set ignores row order.
        List<Object> read = call("POST", "/optionvalue/bulk/get?fields=id,name", List.of(environment, iteration, 999999)).list();
        assertEquals(Set.of(Map.of("id", environment, "name", U + "-env"), Map.of("id", iteration, "name", U + "-it")), Set.copyOf(read));
    }

    @Test
    void labelsAreRenamedMovedAndPurgedJob50() {
        // Label names given on creation become labels of the project; x is then counted as used by
        // one case and no plans, and orphan is used by nothing.
        int testCase = id(call("POST", "/testcase", Map.of("projectId", SHOP, "name", U, "labels", List.of(U + "-x", U + "-y"))));
        int x = labelId(SHOP, U + "-x");
        int y = labelId(SHOP, U + "-y");
        assertEquals(Map.of("testCase", 1, "testPlan", 0), find("/label?projectId=" + SHOP, x).get("dependencies"));
        int orphan = id(call("POST", "/label", Map.of("name", U + "-o", "projectId", SHOP)));

        assertEquals(200, call("PUT", "/label/" + orphan, Map.of("name", U + "-o2")).status());
        assertEquals(200, call("PUT", "/label/bulk", List.of(Map.of("id", x, "name", U + "-x2"))).status());
        // An unknown moveTo is refused with 404. Moving y into x relabels the case, so it ends
        // with only x, which was renamed x2 by the bulk call.
        assertEquals(404, call("DELETE", "/label/" + y + "?moveTo=999999", null).status());
        assertEquals(200, call("DELETE", "/label/" + y + "?moveTo=" + x, null).status());
        assertEquals(List.of(U + "-x2"), call("GET", "/testcase/" + testCase + "?fields=labels", null).map().get("labels"));
        assertEquals(orphan, labelId(SHOP, U + "-o2"));

        // Moves x, which the case still uses, and orphan into SCRATCH. The purge there therefore
        // deletes only orphan, reports 1, and leaves x.
        call("PUT", "/label/bulk", List.of(Map.of("id", x, "projectId", SCRATCH), Map.of("id", orphan, "projectId", SCRATCH)));
        assertEquals(Map.of("deletedLabelCount", 1), call("POST", "/label/deleteUnusedLabels?projectId=" + SCRATCH, null).map());
        assertEquals(List.of(Map.of("id", x, "name", U + "-x2")), call("GET", "/label?projectId=" + SCRATCH, null).list().stream()
                .map(label -> Map.of("id", ((Map<?, ?>) label).get("id"), "name", ((Map<?, ?>) label).get("name"))).collect(Collectors.toList()));
    }

    @Test
    void customFieldValuesAreCreatedAndUpdatedJob51() {
        // The value comes back with its new id and the given fields.
        Map<String, Object> created = call("POST", "/customfieldvalue", Map.of("stringValue", "first", "intValue", 3)).map();
        int id = id(created);
        assertEquals(Map.of("id", id, "stringValue", "first", "intValue", 3), created);
        // The PUT sends only stringValue, yet intValue stays 3: an update merges into the stored
        // value.
        assertEquals(Map.of("id", id, "stringValue", "second", "intValue", 3),
                call("PUT", "/customfieldvalue/" + id, Map.of("id", id, "stringValue", "second")).map());
        assertEquals(404, call("PUT", "/customfieldvalue/999999", Map.of("id", 999999, "stringValue", "x")).status());
    }

    @Test
    void savedFiltersAreOwnedOrPublicJob52() {
        // Three filters: a private one owned by admin, a private one owned by the other account,
        // and a public one owned by the other account. The project listing seen by admin holds its
        // own filter and the public one, but not the other account's private one.
        Reply created = call("POST", "/filter", Map.of("name", U + "-mine", "projectId", SHOP, "owner", "admin", "public", false, "query", "q"));
        assertEquals(201, created.status());
        int mine = id(created);
        // id() only checks that the reply carries a numeric id; the value isn't needed.
        id(TestHost.call("tess", "POST", REST + "/filter", Map.of("name", U + "-tess", "projectId", SHOP, "owner", "JIRAUSER10100", "public", false, "query", "q")));
        id(TestHost.call("tess", "POST", REST + "/filter", Map.of("name", U + "-shared", "projectId", SHOP, "owner", "JIRAUSER10100", "public", true, "query", "q")));
        assertEquals(Map.of("id", mine, "name", U + "-mine", "public", false), call("GET", "/filter/" + mine + "?fields=id,name,public", null).map());
        assertEquals(Set.of(U + "-mine", U + "-shared"), call("GET", "/project/" + SHOP + "/filter", null).list().stream()
                .map(filter -> (String) ((Map<?, ?>) filter).get("name")).filter(name -> name.startsWith(U)).collect(Collectors.toSet()));

        // An update body without an id is refused with 500, even though the path names the filter.
        assertEquals(500, call("PUT", "/filter/" + mine, Map.of("name", U + "-no-id")).status());
        assertEquals(200, call("PUT", "/filter/" + mine, Map.of("id", mine, "name", U + "-renamed")).status());
        assertEquals(U + "-renamed", call("GET", "/filter/" + mine, null).map().get("name"));
        assertEquals(200, call("DELETE", "/filter/" + mine, null).status());
        // After delete, both a read and a second delete give 404.
        assertEquals(404, call("GET", "/filter/" + mine, null).status());
        assertEquals(404, call("DELETE", "/filter/" + mine, null).status());
    }

    @Test
    void permissionsAreGrantedAndRevokedInBulkJob53() {
        // Bulk create returns a row with an id for each grant, in input order.
        List<Object> ids = call("POST", "/permission/bulk/create", List.of(
                Map.of("projectId", SHOP, "type", "GROUP", "key", "VIEW_REPORTS", "parameter", U + "-group"),
                Map.of("projectId", SHOP, "type", "USER", "key", "EDIT_TEST_CASE", "parameter", U + "-user"))).list();
        // An unknown permission key fails the call with 500, and the set check below shows it
        // added no grant.
        assertEquals(500, call("POST", "/permission/bulk/create", List.of(Map.of("projectId", SHOP, "type", "GROUP", "key", "NO_SUCH_KEY", "parameter", U))).status());
        assertEquals(Set.of("GROUP VIEW_REPORTS " + U + "-group", "USER EDIT_TEST_CASE " + U + "-user"), myPermissions());

        List<Object> toDelete = ids.stream().map(id -> ((Map<?, ?>) id).get("id")).collect(Collectors.toList());
        // An unknown id in the delete list does not stop the real grants from being removed.
        toDelete.add(999999);
        assertEquals(200, call("POST", "/permission/bulk/delete", toDelete).status());
        assertEquals(Set.of(), myPermissions());
    }

    /**
     * Renders this run's grants, found by the U prefix of their parameter, as type, key and
     * parameter strings, so the set compare ignores order and rows from other tests.
     */
    private static Set<String> myPermissions() {
        return call("GET", "/project/" + SHOP + "/permissions", null).list().stream().map(p -> (Map<?, ?>) p)
                .filter(p -> ((String) p.get("parameter")).startsWith(U))
                .map(p -> p.get("type") + " " + p.get("key") + " " + p.get("parameter")).collect(Collectors.toSet());
    }

    @Test
    void globalAccessRestrictionRulesJob54() {
        // The global restriction exists without any setup here.
        assertEquals("GlobalRestriction", call("GET", "/accessrestrictions/global", null).map().get("name"));
        // One rule is made per entry, a group rule and a role rule, returned in input order with
        // their ids.
        Reply saved = call("POST", "/accessrestrictions/global/bulk", List.of(Map.of("group", U), Map.of("role", "Developers")));
        assertEquals(201, saved.status());
        Map<?, ?> groupRule = (Map<?, ?>) saved.list().get(0);
        Map<?, ?> roleRule = (Map<?, ?>) saved.list().get(1);
        assertEquals(List.of(U, "Developers"), List.of(groupRule.get("group"), roleRule.get("role")));
        // Each kind has its own listing: groups holds only the group rule, and roles only the role
        // rule.
        assertEquals(List.of(groupRule), rulesOf("/global/groups", groupRule, roleRule));
        assertEquals(List.of(roleRule), rulesOf("/global/roles", groupRule, roleRule));

        for (Map<?, ?> rule : List.of(groupRule, roleRule)) {
            // Deleting a rule replies with the deleted rule.
            assertEquals(rule.get("id"), call("DELETE", "/accessrestrictions/accessrestrictionrule/" + rule.get("id"), null).map().get("id"));
        }
        assertEquals(List.of(), rulesOf("/global/groups", groupRule, roleRule));
        // An unknown rule id gives 500, not 404.
        assertEquals(500, call("DELETE", "/accessrestrictions/accessrestrictionrule/999999", null).status());
    }

    /**
     * Keeps only rows of the listing whose id matches the first two rules passed; it reads exactly
     * rules[0] and rules[1], so fewer than two throws.
     */
    private static List<Object> rulesOf(String list, Map<?, ?>... rules) {
        Set<Object> ids = Set.of(rules[0].get("id"), rules[1].get("id"));
        return call("GET", "/accessrestrictions" + list, null).list().stream()
                .filter(rule -> ids.contains(((Map<?, ?>) rule).get("id"))).collect(Collectors.toList());
    }

    @Test
    void projectConfigurationRestrictionJob55() {
        // The project-configuration restriction already exists; only its id is needed to switch it
        // on and off.
        int id = id(call("GET", "/accessrestrictions/projectconfiguration", null));
        List<Object> rules = call("POST", "/accessrestrictions/projectconfiguration/bulk",
                List.of(Map.of("group", "testers"), Map.of("role", "Developers"))).list();
        try {
            // While the restriction is disabled, even the guest account has permission.
            assertEquals(Map.of("guest", true), permissions("guest"));
            Map<String, Object> enabled = call("PUT", "/accessrestrictions/" + id, Map.of("enabled", true)).map();
            assertEquals(List.of(id, "ProjectConfigurationRestriction", true), List.of(enabled.get("id"), enabled.get("name"), enabled.get("enabled")));
            // Once enabled, only accounts matched by a rule keep permission: the two matched by
            // the group and role rules do, and guest does not.
            assertEquals(Map.of("tess", true, "dev", true, "guest", false), permissions("tess", "dev", "guest"));
            assertEquals(rules.subList(0, 1), rulesOf("/projectconfiguration/groups", (Map<?, ?>) rules.get(0), (Map<?, ?>) rules.get(1)));
            assertEquals(rules.subList(1, 2), rulesOf("/projectconfiguration/roles", (Map<?, ?>) rules.get(0), (Map<?, ?>) rules.get(1)));
        } finally {
            // Disables the restriction and deletes both rules whatever happened, so other classes
            // see the project unrestricted.
            call("PUT", "/accessrestrictions/" + id, Map.of("enabled", false));
            rules.forEach(rule -> call("DELETE", "/accessrestrictions/accessrestrictionrule/" + ((Map<?, ?>) rule).get("id"), null));
        }
    }

    /**
     * Asks the endpoint as each named account in turn; keying answers by account makes the map
     * comparison independent of order.
     */
    private static Map<String, Object> permissions(String... users) {
        Map<String, Object> answers = new HashMap<>();
        for (String user : users) {
            answers.put(user, TestHost.call(user, "GET", REST + "/accessrestrictions/projectconfiguration/userrestrictions", null).map().get("hasPermission"));
        }
        return answers;
    }

    @Test
    void analyticsIsSwitchedOffAndOnJob56() {
        // The body is a bare true or false, saved so it can be put back.
        String before = call("GET", "/analytics", null).body();
        try {
            assertEquals("false", call("PUT", "/analytics", Map.of("enabled", false)).body());
            assertEquals("false", call("GET", "/analytics", null).body());
            assertEquals("true", call("PUT", "/analytics", Map.of("enabled", true)).body());
        } finally {
            // Boolean.valueOf turns the saved body back into the flag, and the check after the
            // block proves the setting came back.
            call("PUT", "/analytics", Map.of("enabled", Boolean.valueOf(before)));
        }
        assertEquals(before, call("GET", "/analytics", null).body());
    }

    @Test
    void traceLinkSettingsAreSavedPerProjectJob57() {
        Map<String, Object> before = call("GET", "/tracelinksettings/" + SHOP, null).map();
        Map<String, Object> changed = new HashMap<>(before);
        // A copy of the current settings with one boolean flipped and one link type id set, so the
        // save sends a complete object that the read-back must match exactly.
        changed.put("issueTestRunAddTestPlans", !(Boolean) before.get("issueTestRunAddTestPlans"));
        changed.put("resultAddIssueLinkTypeId", "10001");
        try {
            assertEquals(200, call("PUT", "/tracelinksettings/" + SHOP + "/save", changed).status());
            assertEquals(changed, call("GET", "/tracelinksettings/" + SHOP, null).map());
        } finally {
            // Saves the original object back, which the next line confirms.
            call("PUT", "/tracelinksettings/" + SHOP + "/save", before);
        }
        assertEquals(before, call("GET", "/tracelinksettings/" + SHOP, null).map());
        assertEquals(500, call("GET", "/tracelinksettings/" + SCRATCH, null).status());
    }

    @Test
    void defaultTraceLinkTypesJob58() {
        // Each item type has a fixed default link type, checked by systemKey, with the item name
        // as the failure message.
        Map.of("testcase", "COVERAGE", "testrun", "RELATED", "testplan", "RELATED", "testresult", "BLOCKS").forEach((item, systemKey) ->
                assertEquals(systemKey, call("GET", "/tracelinktype/default/" + item, null).map().get("systemKey"), item));
    }

    /**
     * Every call is made as admin under the REST prefix.
     */
    private static Reply call(String method, String path, Object body) {
        return TestHost.call("admin", method, REST + path, body);
    }

    private static int id(Reply reply) {
        return id(reply.map());
    }

    private static int id(Map<String, Object> answer) {
        // Read through Number because the parsed JSON number type isn't fixed here.
        return ((Number) answer.get("id")).intValue();
    }

    private static int labelId(int projectId, String name) {
        // Returns the first label of the project with that name; orElseThrow fails the test if
        // there is none.
        return call("GET", "/label?projectId=" + projectId, null).list().stream().map(label -> (Map<?, ?>) label)
                .filter(label -> name.equals(label.get("name"))).map(label -> (Integer) label.get("id")).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(String list, int id) {
        // Returns the row with that id, or null. equals compares against a boxed Integer, so a row
        // matches only if its id was parsed as an Integer.
        return call("GET", list, null).list().stream().map(row -> (Map<String, Object>) row)
                .filter(row -> row.get("id").equals(id)).findFirst().orElse(null);
    }
}
