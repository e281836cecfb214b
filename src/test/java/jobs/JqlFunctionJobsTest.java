/*
 * Checks the plug-in's JQL functions through the host's issue search endpoint. The @BeforeAll
 * creates three test cases with coverage links, a run linked to an issue holding a pass for A and
 * a fail for B, and an issue link from A's result, and archives C only after all of that. It keeps
 * A's and C's keys and A's unique name in static fields. search() prefixes every query with MINE
 * so only four issues can match and returns their sorted keys; get() returns the raw reply for the
 * refusal checks.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.TestHost;
import host.TestHost.Reply;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's JQL functions, run by the host's issue search. Test cases A and B
 * cover OPS-2/OPS-3 and OPS-4; archived C covers OPS-5; a run linked to OPS-3 holds A passed and
 * B failed; A's result reports OPS-5. Searches are kept to OPS-2..OPS-5, which only this class uses.
 */
class JqlFunctionJobsTest {

    private static final String R = "/rest/tests/1.0";
    /**
     * Ends with " AND " so each function clause is appended directly to it.
     */
    private static final String MINE = "key in (OPS-2, OPS-3, OPS-4, OPS-5) AND ";
    private static String keyA;
    private static String keyC;
    private static String nameA;

    @BeforeAll
    static void linkTestCasesRunsAndResults() {
        // Unlike setup calls elsewhere, this reply's status is not checked.
        TestHost.call("admin", "PUT", R + "/project/10000", Map.of("briledexTestsEnabled", true));
        Map<String, Object> statuses = new java.util.HashMap<>();
        TestHost.call("admin", "GET", R + "/project/10000/testresultstatus", null).list()
                .forEach(s -> statuses.put((String) ((Map<?, ?>) s).get("name"), ((Map<?, ?>) s).get("id")));
        // The nanoTime suffix makes A's name unique, so a search on the name field matches only
        // this A.
        nameA = "JQL login " + System.nanoTime();
        Map<String, Object> a = testCase(nameA);
        Map<String, Object> b = testCase("JQL logout");
        Map<String, Object> c = testCase("JQL old");
        keyA = (String) a.get("key");
        keyC = (String) c.get("key");
        Object coverage = TestHost.call("admin", "GET", R + "/tracelinktype/default/testcase", null).map().get("id");
        TestHost.call("admin", "POST", R + "/tracelink/bulk/create", List.of(link(a, "10101", coverage), link(a, "10102", coverage),
                link(b, "10103", coverage), link(c, "10104", coverage)));
        Object run = TestHost.call("admin", "POST", R + "/testrun", Map.of("projectId", 10000, "name", "JQL run", "issueId", "10102",
                "testRunItems", List.of(item(0, a, statuses.get("Pass")), item(1, b, statuses.get("Fail"))))).map().get("id");
        // The result id is found by comparing each result's testCaseId with A's id; get() throws
        // if A has no result.
        Object resultOfA = TestHost.call("admin", "GET", R + "/testrun/" + run + "/testresults", null).list().stream()
                .filter(r -> a.get("id").equals(((Map<?, ?>) r).get("testCaseId"))).map(r -> ((Map<?, ?>) r).get("id")).findFirst().get();
        TestHost.call("admin", "POST", R + "/issuelink/bulk/create", List.of(Map.of("issueId", "10104", "testResultId", resultOfA)));
        // Archiving comes last, so C keeps its coverage link while archived, which the coveredBy
        // test depends on.
        TestHost.call("admin", "POST", R + "/testcase/bulk/archive", List.of(c.get("id")));
    }

    @Test
    void coveredByGivenTestCasesLeavesArchivedOnesOut() {
        assertEquals(Set.of("OPS-2", "OPS-3"), search("issue in coveredBy(\"" + keyA + "\", \"" + keyC + "\")"));
        // With only archived C given, no issue matches.
        assertEquals(Set.of(), search("issue in coveredBy(\"" + keyC + "\")"));
    }

    @Test
    void coveredByTestCasesHavingAField() {
        assertEquals(Set.of("OPS-2", "OPS-3"), search("issue in coveredByTestCasesHavingField(\"name\", \"" + nameA + "\")"));
        Reply unknownField = get("issue in coveredByTestCasesHavingField(\"nosuchfield\", \"x\")");
        assertEquals(400, unknownField.status());
        assertEquals(List.of("The field is one of projectKey, name, status, priority, component, folder, estimatedTime, labels, owner,"
                + " or the name of a test-case custom field."), unknownField.map().get("errorMessages"));
    }

    @Test
    void coverageResultsAndImpacts() {
        assertEquals(Set.of("OPS-2", "OPS-3", "OPS-4"), search("issue in hasTestCoverage()"));
        assertEquals(Set.of("OPS-2", "OPS-3", "OPS-4"), search("issue in hasTestResult()"));
        // OPS-5 is the issue reported on A's result.
        assertEquals(Set.of("OPS-5"), search("issue in impactsTestResult()"));
    }

    @Test
    void lastResultStatusesOfCoveringTestCases() {
        // A passed and covers OPS-2 and OPS-3; B failed and covers OPS-4; OPS-5 is covered only by
        // archived C and never matches.
        assertEquals(Set.of("OPS-2", "OPS-3"), search("issue in hasAnyLastTestResults(\"Pass\")"));
        assertEquals(Set.of("OPS-2", "OPS-3", "OPS-4"), search("issue in hasAnyLastTestResults(\"Pass\", \"Fail\")"));
        // OPS-4 is left out because its only covering case, B, failed.
        assertEquals(Set.of("OPS-2", "OPS-3"), search("issue in hasAllLastTestResults(\"Pass\")"));
    }

    @Test
    void linkedRunsAndTheirLastResults() {
        assertEquals(Set.of("OPS-3"), search("issue in hasLinkedTestRun()"));
        assertEquals(Set.of("OPS-3"), search("issue in hasAnyLinkedTestRunWithAnyLastTestResult(\"Pass\")"));
        // The linked run holds a Pass and a Fail, so "all Pass" matches nothing until Fail is
        // allowed too.
        assertEquals(Set.of(), search("issue in hasAllLinkedTestRunsWithAllLastTestResults(\"Pass\")"));
        assertEquals(Set.of("OPS-3"), search("issue in hasAllLinkedTestRunsWithAllLastTestResults(\"Pass\", \"Fail\")"));
    }

    @Test
    void argumentChecksRefuseTheSearch() {
        // Eleven quoted keys make one coveredBy call that, like the four other calls below, must
        // be refused with 400.
        List<String> eleven = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            eleven.add("\"SHOP-T" + i + "\"");
        }
        for (String jql : List.of("issue in coveredBy()", "issue in coveredBy(" + String.join(", ", eleven) + ")",
                "issue in hasTestCoverage(\"x\")", "issue in hasAllLastTestResults()",
                "issue in coveredByTestCasesHavingField(\"estimatedTime\", \"1:00\")")) {
            Reply reply = get(jql);
            assertEquals(400, reply.status(), jql);
            assertTrue(!((List<?>) reply.map().get("errorMessages")).isEmpty(), jql);
        }
    }

    private static Set<String> search(String jql) {
        Reply reply = get(MINE + jql);
        assertEquals(200, reply.status(), reply.body());
        // TreeSet sorts the keys and drops duplicates; Set equality with Set.of ignores order
        // anyway.
        Set<String> keys = new TreeSet<>();
        ((List<?>) reply.map().get("issues")).forEach(i -> keys.add((String) ((Map<?, ?>) i).get("key")));
        return keys;
    }

    private static Reply get(String jql) {
        // The whole JQL is URL-encoded as the jql query parameter of the host search.
        return TestHost.call("admin", "GET", "/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8), null);
    }

    private static Map<String, Object> testCase(String name) {
        // Only project and name are sent; the test cases get no labels or status.
        return TestHost.call("admin", "POST", R + "/testcase", Map.of("projectId", 10000, "name", name)).map();
    }

    private static Map<String, Object> link(Map<String, Object> testCase, String issueId, Object type) {
        return Map.of("testCaseId", testCase.get("id"), "issueId", issueId, "typeId", type);
    }

    private static Map<String, Object> item(int index, Map<String, Object> testCase, Object status) {
        // lastTestResult true marks these results as the ones the last-result functions read.
        return Map.of("index", index, "testResults", List.of(Map.of("testCaseId", testCase.get("id"), "testResultStatusId", status, "lastTestResult", true)));
    }
}
