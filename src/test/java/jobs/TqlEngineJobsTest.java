/*
 * Checks how the test case search's TQL handles whole-day dates, ORDER BY and clauses on custom
 * fields, using three test cases made once in project 10001. The @BeforeAll setup enables the
 * project for tests. It makes a date, a number and a text field through the CustomFieldService
 * bean from Spring, then posts values for cases a, b and c. Every test goes through names, which
 * narrows each query to these three cases and returns their one-letter suffixes joined in result
 * order.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briledex.testmanager.model.activeobjects.CustomFieldEntity.CustomFieldCategory;
import com.briledex.testmanager.service.CustomFieldService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestHost;
import host.TestHost.Reply;

/**
 * The TQL engine's rules that the searches' own jobs leave aside, through the test case
 * search: whole-day dates, ORDER BY and clauses on custom fields. The custom fields are made in
 * the plug-in's service, as its administration screens (not in the repository) would.
 */
class TqlEngineJobsTest {

    private static final String R = "/rest/tests/1.0";
    /**
     * The nanoTime suffix keeps field and case names apart from earlier runs on the same host, and
     * names() strips it to leave just a, b or c.
     */
    private static final String U = "j15tql" + System.nanoTime();
    /**
     * The createdOn assertions only hold if the three cases were created on this same local day.
     */
    private static final String TODAY = LocalDate.now(ZoneId.systemDefault()).toString();

    @BeforeAll
    static void testCasesWithCustomFields() {
        assertEquals(200, call("PUT", "/project/10001/", Map.of("briledexTestsEnabled", true)).status());
        CustomFieldService fields = TestHost.host().spring().getBean(CustomFieldService.class);
        Map<String, Object> due = field(fields, "due", "DATE");
        Map<String, Object> points = field(fields, "points", "NUMBER");
        Map<String, Object> team = field(fields, "team", "SINGLE_LINE_TEXT");
        // Each row gives a suffix, a due timestamp, points and a team. Case c has no due value, so
        // date clauses on due never match it. Points 3, 1, 2 and teams red, blue, rose give a
        // different order for each sort.
        Object[][] values = {{"a", "2024-05-01T10:00:00.000Z", 3, "red"}, {"b", "2024-05-02T12:00:00.000Z", 1, "blue"}, {"c", null, 2, "rose"}};
        for (Object[] value : values) {
            Reply created = call("POST", "/testcase", Map.of("projectId", 10001, "name", U + value[0]));
            Object testCase = created.map().get("id");
            // Skipping the null due value leaves c out of every due clause. For example, due =
            // 2024-05-01 returns only "a", not "ac".
            if (value[1] != null) {
                value(Map.of("customFieldId", due.get("id"), "dateValue", value[1], "testCaseId", testCase));
            }
            value(Map.of("customFieldId", points.get("id"), "intValue", value[2], "testCaseId", testCase));
            value(Map.of("customFieldId", team.get("id"), "stringValue", value[3], "testCaseId", testCase));
        }
    }

    @Test
    void datesCompareWholeDays() {
        // createdOn carries a time, yet = today matches all three cases while > and < today match
        // none, so the comparison covers the whole day.
        assertEquals("abc", names("testCase.createdOn = " + TODAY));
        assertEquals("abc", names("testCase.createdOn >= '" + TODAY + "' AND testCase.createdOn <= " + TODAY));
        assertEquals("", names("testCase.createdOn > " + TODAY));
        assertEquals("", names("testCase.createdOn < " + TODAY));
        // a's due of 2024-05-01T10:00Z counts as equal to the bare date 2024-05-01, and >
        // 2024-05-01 leaves only b on May 2.
        assertEquals("a", names("testCase.\"" + U + "due\" = 2024-05-01"));
        assertEquals("b", names("testCase.\"" + U + "due\" > 2024-05-01"));
        // The closed range from May 1 to May 2 takes in a and b; c drops out because it has no
        // value.
        assertEquals("ab", names("testCase.\"" + U + "due\" >= 2024-05-01 AND testCase.\"" + U + "due\" <= 2024-05-02"));
        assertEquals("", names("testCase.\"" + U + "due\" < 2024-05-01"));
    }

    @Test
    void orderByABuiltInOrACustomField() {
        // Names end in a, b and c, so a descending sort on name gives "cba".
        assertEquals("cba", names("ORDER BY testCase.name DESC"));
        // Ascending points are b=1, c=2, a=3, which gives "bca"; descending reverses this to
        // "acb".
        assertEquals("bca", names("ORDER BY testCase.\"" + U + "points\" ASC"));
        assertEquals("acb", names("ORDER BY testCase.\"" + U + "points\" DESC"));
        // A descending text sort puts rose before red before blue, which gives c, a, b.
        assertEquals("cab", names("ORDER BY testCase.\"" + U + "team\" DESC"));
    }

    @Test
    void customFieldClausesMatchTheirValueColumn() {
        assertEquals("a", names("testCase.\"" + U + "team\" = 'red'"));
        // LIKE 'R' matches red and rose but not blue, so an uppercase pattern matches lowercase
        // values.
        assertEquals("ac", names("testCase.\"" + U + "team\" LIKE 'R'"));
        // Points above 1 are a=3 and c=2.
        assertEquals("ac", names("testCase.\"" + U + "points\" > 1"));
        // An unquoted word such as blue is still read as a text value.
        assertEquals("b", names("testCase.\"" + U + "points\" < 2 AND testCase.\"" + U + "team\" = blue"));
        // An unknown custom field name gives status 500 rather than an empty list. This calls
        // search directly because names would fail on any status other than 200.
        assertEquals(500, search("testCase.projectId IN (10001) AND testCase.\"" + U + "nosuch\" = 'x'").status());
    }

    /** The names' suffixes of my test cases the query finds, in the order found. */
    private static String names(String tql) {
        // The points >= 0 clause limits the search to cases holding a value for this run's points
        // field, which only a, b and c have. ORDER BY is appended after a space, and any other
        // clause is joined with AND.
        String query = "testCase.projectId IN (10001) AND testCase.\"" + U + "points\" >= 0"
                + (tql.startsWith("ORDER") ? " " : " AND ") + tql;
        Reply reply = search(query);
        assertEquals(200, reply.status(), query + ": " + reply.body());
        // Every name is U followed by the suffix, so removing U.length() characters leaves a
        // single letter, and the results join into a string such as "abc".
        return ((List<?>) reply.map().get("results")).stream().map(r -> (String) ((Map<?, ?>) r).get("name"))
                .map(name -> name.substring(U.length())).collect(Collectors.joining());
    }

    private static Reply search(String tql) {
        // The TQL is URL-encoded because it holds quotes, spaces and operators, and maxResults=50
        // leaves room for all three cases.
        return call("GET", "/testcase/search?fields=id,name&maxResults=50&query=" + URLEncoder.encode(tql, StandardCharsets.UTF_8), null);
    }

    private static Map<String, Object> field(CustomFieldService fields, String name, String type) {
        // Makes a test case field in project 10001 named with the U prefix. The returned map's
        // "id" is later sent as the customFieldId of each value.
        return fields.createCustomField(CustomFieldCategory.TEST_CASE, new HashMap<>(Map.of("name", U + name, "type", type,
                "projectId", 10001, "archived", false, "required", false, "index", 0)));
    }

    private static void value(Map<String, Object> value) {
        Reply reply = call("POST", "/customfieldvalue", value);
        // Any 2xx status counts as success, and the reply body becomes the failure message.
        assertTrue(reply.status() < 300, reply.body());
    }

    private static Reply call(String method, String path, Object body) {
        // Every request goes out as admin under the REST root R.
        return TestHost.call("admin", method, R + path, body);
    }
}
