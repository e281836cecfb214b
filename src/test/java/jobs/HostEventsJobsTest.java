/*
 * Drives the plug-in through things the host does on its own: deleting an issue, component or
 * version, anonymising a user, and starting or stopping it. It also covers hooks the host calls,
 * namely web-fragment conditions, exported services and exception mappers. Every request goes
 * through call as admin under R, and data is built with testCase, result and id, so every name
 * carries the per-run suffix U. enableProject must run first, because it enables both projects and
 * fills STATUS, which result reads. Each deletion is made twice, and the second must answer 404,
 * showing the host-side object is gone.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.briledex.testmanager.listener.DefaultRoleCreator;
import com.briledex.testmanager.service.publicservice.IssueLinkPublicService;
import com.briledex.testmanager.webfragment.conditions.ATMUserCondition;
import com.briledex.testmanager.webfragment.conditions.IsJiraAdministratorCondition;
import com.zaldaria.analytic.Tm4jAnalyticsService;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import host.CurrentRequest;
import host.TestHost;
import host.TestHost.Reply;

/**
 * What the host calls rather than a user. The issue OPS-6, SHOP's component
 * 10002 and OPS's version 10101 of the host's data are there only to be deleted here.
 */
class HostEventsJobsTest {

    /**
     * Base path of the plug-in's private REST API, which call puts before every path.
     */
    private static final String R = "/rest/tests/1.0";
    /**
     * Unique per run through nanoTime; used as the name of every created test case and run and as
     * the analytics event name, so this run's records and log lines can be told apart.
     */
    private static final String U = "j15-" + System.nanoTime();
    /**
     * Result status name to id for project 10001, filled once by enableProject; result looks up
     * "Pass" and "Fail" here.
     */
    private static final Map<String, Object> STATUS = new HashMap<>();
    /**
     * The host's Spring context, used to fetch the plug-in's beans and call them directly.
     */
    private static AnnotationConfigApplicationContext spring;

    @BeforeAll
    static void enableProject() {
        spring = TestHost.host().spring();
        // Both projects must be enabled before test cases are made in them; 10000 is used by the
        // component test, 10001 by the rest.
        assertEquals(200, call("PUT", "/project/10000/", Map.of("briledexTestsEnabled", true)).status());
        assertEquals(200, call("PUT", "/project/10001/", Map.of("briledexTestsEnabled", true)).status());
        // Keys each status of project 10001 by its name.
        for (Object status : call("GET", "/project/10001/testresultstatus", null).list()) {
            STATUS.put((String) ((Map<?, ?>) status).get("name"), ((Map<?, ?>) status).get("id"));
        }
    }

    @Test
    void deletedIssueLosesItsTraceLinksAndLastResultCounts() {
        int testCase = testCase(Map.of());
        Map<String, Object> older = result(testCase, "Fail", false);
        // Item 0 holds an older failing result and then the last passing one, so only the second
        // is its last result; item 1 holds a single passing result for a second test case.
        Map<String, Object> item0 = Map.of("index", 0, "testResults", List.of(older, result(testCase, "Pass", true)));
        Map<String, Object> item1 = Map.of("index", 1, "testResults", List.of(result(testCase(Map.of()), "Pass", true)));
        int run = id(call("POST", "/testrun", Map.of("projectId", 10001, "name", U, "testRunItems", List.of(item0, item1))));
        // One last-result id per item, in item order, so last.get(0) belongs to item 0 and
        // last.get(1) to item 1.
        List<Object> last = maps(call("GET", "/testrun/" + run + "/testrunitems/lasttestresults", null).list()).stream()
                .map(item -> ((Map<?, ?>) item.get("lastTestResult")).get("id")).collect(Collectors.toList());
        // The run's only result that is not a last result is item 0's older Fail.
        Object olderId = maps(call("GET", "/testrun/" + run + "/testresults?fields=id", null).list()).stream()
                .map(r -> r.get("id")).filter(r -> !last.contains(r)).findFirst().get();
        // Links item 0's last result to 10105 and 10100, item 1's last result to 10105, the older
        // result to 10105, and the test case to both issues.
        call("POST", "/issuelink/bulk/create", List.of(Map.of("issueId", "10105", "testResultId", last.get(0)),
                Map.of("issueId", "10100", "testResultId", last.get(0)), Map.of("issueId", "10105", "testResultId", last.get(1)),
                Map.of("issueId", "10105", "testResultId", olderId), Map.of("issueId", "10105", "testCaseId", testCase),
                Map.of("issueId", "10100", "testCaseId", testCase)));
        // Issue counts are cached, so the cache is refreshed before they are read.
        call("POST", "/testrun/" + run + "/refreshissuecountcache", null);
        // Shape is [run, [item 0, item 1]]: item 0's last result has two issues and item 1's one,
        // giving 3 for the run; the older result's and the test case's links add nothing.
        assertEquals(List.of(3, List.of(2, 1)), issueCounts(run));

        // Deleting through the host's own REST API raises the host's deletion event rather than a
        // plug-in call.
        assertEquals(204, TestHost.call("admin", "DELETE", "/rest/api/2/issue/OPS-6", null).status());
        // The 10105 links are gone afterwards: item 0 keeps only 10100, item 1 has none, and the
        // run counts 1.
        assertEquals(List.of(1, Arrays.asList(1, 0)), issueCounts(run));
        // The test case keeps only its 10100 link and the older result loses its one link, so
        // links that never counted are removed too.
        assertEquals(List.of("10100"), issueIds(call("GET", "/testcase/" + testCase + "/tracelinks/issue", null).list()));
        assertEquals(List.of(), issueIds((List<?>) call("GET", "/testresult/" + olderId + "?fields=traceLinks", null).map().get("traceLinks")));
        assertEquals(404, TestHost.call("admin", "DELETE", "/rest/api/2/issue/OPS-6", null).status());
    }

    @Test
    void deletedComponentIsClearedOnItsTestCasesOnly() {
        // a and b use the component that is deleted; other uses a sibling component that must
        // stay.
        int a = testCase(Map.of("projectId", 10000, "componentId", "10002"));
        int b = testCase(Map.of("projectId", 10000, "componentId", "10002"));
        int other = testCase(Map.of("projectId", 10000, "componentId", "10001"));
        assertEquals(204, TestHost.call("admin", "DELETE", "/rest/api/2/component/10002", null).status());
        // Expected in the order a, b, other; Arrays.asList is needed because List.of rejects null
        // entries.
        assertEquals(Arrays.asList(null, null, "10001"), List.of(a, b, other).stream()
                .map(id -> call("GET", "/testcase/" + id + "?fields=id,componentId", null).map().get("componentId")).collect(Collectors.toList()));
        assertEquals(404, TestHost.call("admin", "DELETE", "/rest/api/2/component/10002", null).status());
    }

    @Test
    void deletedVersionIsClearedOnRunsAndResultsOnly() {
        int testCase = testCase(Map.of());
        List<Integer> runs = new ArrayList<>();
        // One run per version, each holding one result on the same version; 10101 is deleted while
        // 10100 serves as the control.
        for (String version : List.of("10101", "10100")) {
            Map<String, Object> result = result(testCase, "Pass", true);
            // result returns a HashMap, so this put works; an immutable map would throw here.
            result.put("jiraVersionId", version);
            runs.add(id(call("POST", "/testrun", Map.of("projectId", 10001, "name", U, "projectVersionId", version,
                    "testRunItems", List.of(Map.of("index", 0, "testResults", List.of(result)))))));
        }
        assertEquals(204, TestHost.call("admin", "DELETE", "/rest/api/2/version/10101", null).status());
        List<Object> versions = new ArrayList<>();
        for (int run : runs) {
            versions.add(call("GET", "/testrun/" + run + "?fields=projectVersionId", null).map().get("projectVersionId"));
            versions.add(((Map<?, ?>) call("GET", "/testrun/" + run + "/testresults?fields=jiraVersionId", null).list().get(0)).get("jiraVersionId"));
        }
        // For each run, first the run's version and then its result's: the first run loses both,
        // the second keeps 10100 on both.
        assertEquals(Arrays.asList(null, null, "10100", "10100"), versions);
        assertEquals(404, TestHost.call("admin", "DELETE", "/rest/api/2/version/10101", null).status());
    }

    @Test
    void testersRoleIsCreatedOnceAndRecorded() {
        // Project 10001 has exactly one Testers role, created on plug-in start and holding no
        // actors.
        List<Map<?, ?>> testers = testersRoles();
        assertEquals(1, testers.size());
        assertEquals(List.of(), testers.get(0).get("actors"));
        PluginSettingsFactory settings = spring.getBean(PluginSettingsFactory.class);
        // The role's id is recorded as text in the global plug-in settings under
        // TESTER_ROLE_ID_KEY, hence the toString on the numeric REST id.
        assertEquals(testers.get(0).get("id").toString(), settings.createGlobalSettings().get(DefaultRoleCreator.TESTER_ROLE_ID_KEY));

        // Started again (a restart), it finds its recorded role and makes no other.
        spring.getBean(DefaultRoleCreator.class).onStart();
        // Comparing the whole filtered list shows that no second Testers role appeared and the id
        // is unchanged.
        assertEquals(testers, testersRoles());
    }

    @Test
    void analyticsTrackStartAndStopAndTheEventBusOnlyInBetween() throws Exception {
        Tm4jAnalyticsService analytics = spring.getBean(Tm4jAnalyticsService.class);
        // Event published on the host's event bus with U as its event name, so its log line is
        // unique to this run.
        SegmentTrackAnalytic onBus = new SegmentTrackAnalytic("lifecycle-user", U, Map.of());
        // After onStop the event published on the bus must leave no line containing U, while the
        // stop itself logs a "stopped" track.
        String stopped = segmentLog(() -> {
            analytics.onStop();
            TestHost.host().components().eventPublisher().publish(onBus);
        });
        assertTrue(stopped.contains("Segment track: user lifecycle-user event stopped"), stopped);
        assertFalse(stopped.contains(U), stopped);

        // After onStart the same publish must be tracked again.
        String started = segmentLog(() -> {
            analytics.onStart();
            TestHost.host().components().eventPublisher().publish(onBus);
        });
        // Keeps only the analytics lines and cuts each down to "Segment <call>: user <id>" plus
        // its group or event part, dropping logger prefixes so the exact call order can be
        // compared.
        List<String> calls = Arrays.stream(started.split("\n")).filter(line -> line.contains("Segment "))
                .map(line -> line.replaceAll(".*(Segment \\w+: user [\\w-]+( in group [\\w-]+| event [\\w-]+)?).*", "$1")).collect(Collectors.toList());
        String tenant = analytics.getAnalyticsDTO().tenant;
        // Expected order: identify, group under the tenant from the analytics DTO, the "started"
        // track, then the bus event named U.
        assertEquals(List.of("Segment identify: user lifecycle-user", "Segment group: user lifecycle-user in group " + tenant,
                "Segment track: user lifecycle-user event started", "Segment track: user lifecycle-user event " + U), calls);

        // With analytics switched off in the settings, onStop sends nothing; the finally switches
        // it back on and restarts the service so later tests find it listening.
        call("PUT", "/analytics", Map.of("enabled", false));
        try {
            assertFalse(segmentLog(() -> analytics.onStop()).contains("Segment "));
        } finally {
            call("PUT", "/analytics", Map.of("enabled", true));
            analytics.onStart();
        }

        // A host started as a user starts it and stopped as a user stops it (SIGTERM) stops the plug-in first.
        ProcessBuilder start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dtm.port=0", "-Dtm.db.url=jdbc:h2:mem:stopped",
                "-Dtm.home=" + Files.createTempDirectory("tm-stopped"), "-cp", System.getProperty("java.class.path"), "host.Host");
        // Standard error is merged into the stream read here, since the host logs there.
        Process process = start.redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String read;
        // Reads until the host reports that it serves the plug-in; a null line means the process
        // ended first, which also ends the loop.
        do {
            read = output.readLine();
        } while (read != null && !read.contains("serves the plug-in"));
        // destroy asks for normal termination, so the plug-in is stopped while the host shuts
        // down.
        process.toHandle().destroy();
        // Everything the process prints from the stop request until it exits.
        List<String> afterStop = output.lines().collect(Collectors.toList());
        process.waitFor();
        assertTrue(afterStop.stream().anyMatch(logged -> logged.contains("Segment track: user lifecycle-user event stopped")), afterStop.toString());
    }

    @Test
    void webFragmentConditionsAsTheHostEvaluatesThem() {
        // createBean builds each condition with its dependencies injected, as the host builds a
        // web fragment's condition.
        Condition appUser = (Condition) spring.getAutowireCapableBeanFactory().createBean(ATMUserCondition.class);
        Condition jiraAdmin = (Condition) spring.getAutowireCapableBeanFactory().createBean(IsJiraAdministratorCondition.class);
        // The administrator condition holds only for admin; the app-user condition also holds for
        // dev, and neither holds for anonymous.
        assertEquals(Map.of("admin", true, "dev", false, "anonymous", false), shown(jiraAdmin));
        assertEquals(Map.of("admin", true, "dev", true, "anonymous", false), shown(appUser));
        // The host's web item list applies these conditions: tess gets the menu but not the admin
        // item.
        assertEquals(List.of("tests-menu", "tests-admin"), webItems("admin"));
        assertEquals(List.of("tests-menu"), webItems("tess"));

        // Enabling the global restriction with one rule for jira-administrators makes dev fail the
        // app-user condition and leaves tess without items.
        int restriction = (Integer) call("GET", "/accessrestrictions/global", null).map().get("id");
        List<Object> rules = call("POST", "/accessrestrictions/global/bulk", List.of(Map.of("group", "jira-administrators"))).list();
        try {
            call("PUT", "/accessrestrictions/" + restriction, Map.of("enabled", true));
            assertEquals(Map.of("admin", true, "dev", false, "anonymous", false), shown(appUser));
            assertEquals(List.of(), webItems("tess"));
        } finally {
            // Disables the restriction and deletes the rules made here, by the ids from the bulk
            // reply, so later tests run unrestricted.
            call("PUT", "/accessrestrictions/" + restriction, Map.of("enabled", false));
            rules.forEach(rule -> call("DELETE", "/accessrestrictions/accessrestrictionrule/" + ((Map<?, ?>) rule).get("id"), null));
        }
    }

    @Test
    void anonymisedUserKeyIsReplacedInThePluginsRows() {
        // tess's user key; the new key carries U so it never meets a key left by another run.
        String tess = "JIRAUSER10100";
        String anonymous = "JIRAUSER-" + U;
        // Created as tess, so createdBy holds tess's key along with owner, and later the result's
        // assignedTo.
        int testCase = id(TestHost.call("tess", "POST", R + "/testcase", Map.of("projectId", 10001, "name", U, "owner", tess)));
        int comment = id(TestHost.call("tess", "POST", R + "/testcase/" + testCase + "/comments", Map.of("body", U)));
        int result = id(TestHost.call("tess", "POST", R + "/testresult", Map.of("projectId", 10001, "testCaseId", testCase,
                "testResultStatusId", STATUS.get("Pass"), "assignedTo", tess)));
        Map<String, Object> change = Map.of("userKey", tess, "newUserKey", anonymous);
        Reply reply;
        List<Object> keys = new ArrayList<>();
        try {
            // The reads happen inside the try so that the reverse anonymisation in finally always
            // runs and restores tess for other tests.
            reply = TestHost.call("admin", "POST", "/rest/api/2/user/anonymization", change);
            Map<String, Object> testCaseRow = call("GET", "/testcase/" + testCase + "?fields=createdBy,owner", null).map();
            Map<String, Object> resultRow = call("GET", "/testresult/" + result + "?fields=createdBy,assignedTo", null).map();
            keys.addAll(List.of(testCaseRow.get("createdBy"), testCaseRow.get("owner"), resultRow.get("createdBy"), resultRow.get("assignedTo")));
            keys.add(maps(call("GET", "/testcase/" + testCase + "/comments", null).list()).stream()
                    .filter(c -> c.get("id").equals(comment)).findFirst().get().get("createdBy"));
        } finally {
            TestHost.call("admin", "POST", "/rest/api/2/user/anonymization", Map.of("userKey", anonymous, "newUserKey", tess));
        }
        // Asserted after the finally so a failing check cannot skip the restore.
        assertEquals(200, reply.status(), reply.body());
        // Five user fields: the test case's createdBy and owner, the result's createdBy and
        // assignedTo, and the comment's createdBy.
        assertEquals(List.of(anonymous, anonymous, anonymous, anonymous, anonymous), keys);
        List<Object> affected = maps((List<?>) reply.map().get("affectedEntities")).stream().map(e -> e.get("descriptionKey")).collect(Collectors.toList());
        // The reply lists 12 affected entity kinds, among them test cases, comments and results.
        assertEquals(12, affected.size());
        assertTrue(affected.containsAll(List.of("KTM.ENTITY.TEST_CASE", "KTM.ENTITY.COMMENT", "KTM.ENTITY.TEST_RESULT")), affected.toString());
        assertEquals(tess, call("GET", "/testcase/" + testCase + "?fields=createdBy", null).map().get("createdBy"));
        // A request without newUserKey is rejected with 400.
        assertEquals(400, TestHost.call("admin", "POST", "/rest/api/2/user/anonymization", Map.of("userKey", tess)).status());
    }

    @Test
    void exportedServicesServeAnotherPlugin() {
        // Simple type names of beans annotated ExportAsService; a proxy's name carries a "$$"
        // suffix, cut off here so the plain class name remains.
        Set<String> exported = Arrays.stream(spring.getBeanNamesForAnnotation(ExportAsService.class))
                .map(name -> spring.getType(name).getSimpleName().replaceAll("\\$\\$.*", "")).collect(Collectors.toSet());
        assertTrue(exported.containsAll(Set.of("TestCasePublicService", "TestRunPublicService", "TestResultPublicService",
                "TestResultsByTestCasePublicService", "TestResultsByTestRunPublicService", "FolderPublicService", "IssueLinkPublicService")), exported.toString());

        int linked = testCase(Map.of());
        call("POST", "/issuelink/bulk/create", List.of(Map.of("issueId", "10100", "testCaseId", linked)));
        String key = (String) call("GET", "/testcase/" + linked + "?fields=key", null).map().get("key");
        IssueLinkPublicService issueLinks = spring.getBean(IssueLinkPublicService.class);
        // Runs as admin through CurrentRequest.runAs; asked by key OPS-1, the service must list
        // the test case just linked to 10100 with only the fields key and name.
        List<Map<String, Object>> found = CurrentRequest.runAs(TestHost.host().components().data().userByName("admin"),
                () -> issueLinks.getTestCases("OPS-1", "key,name"));
        assertTrue(found.contains(Map.of("key", key, "name", U)), found.toString());
        // An unknown issue key throws NotFoundException instead of returning an empty list.
        assertThrows(NotFoundException.class, () -> issueLinks.getTestCases("OPS-999", "key"));
    }

    @Test
    void exceptionMappersAnswerWithABareStatus() {
        // Five failures: a missing test case, an upload with a binary content type, a non-numeric
        // maxResults, then the same missing-case and paging errors on the atm API.
        List<Reply> replies = List.of(call("GET", "/testcase/999999", null),
                TestHost.upload("admin", R + "/import/CSV/uploadfile?projectid=10001", "cases.csv", "a,b\n".getBytes(StandardCharsets.UTF_8)),
                call("GET", "/testcase/search?query=testCase.projectId%20IN%20(10001)&maxResults=many", null),
                TestHost.call("admin", "GET", "/rest/atm/1.0/testcase/OPS-T999999", null),
                TestHost.call("admin", "GET", "/rest/atm/1.0/testcase/search?query=projectKey%20%3D%20%22OPS%22&maxResults=many", null));
        // The statuses match the failures in order.
        assertEquals(List.of(404, 415, 500, 404, 500), replies.stream().map(Reply::status).collect(Collectors.toList()));
        // A set holding one empty string means every reply body is empty.
        assertEquals(Set.of(""), replies.stream().map(Reply::body).collect(Collectors.toSet()));
    }

    /** The keys of the web items the host shows the user. */
    private static List<Object> webItems(String user) {
        // Each web item's key, in the order the host returns them for that user.
        return maps(TestHost.call(user, "GET", "/rest/api/2/webitems", null).list()).stream().map(item -> item.get("key")).collect(Collectors.toList());
    }

    /**
     * Evaluates the condition once per user, each time inside runAs so the condition sees that
     * user as current.
     */
    private static Map<String, Boolean> shown(Condition condition) {
        Map<String, Boolean> shown = new LinkedHashMap<>();
        for (String user : List.of("admin", "dev", "anonymous")) {
            shown.put(user, CurrentRequest.runAs(TestHost.host().components().data().userByName(user), () -> condition.shouldDisplay(Map.of())));
        }
        return shown;
    }

    /** What the stand-in Segment logs while the work runs (the host's log goes to standard error). */
    private static String segmentLog(Runnable work) {
        // Swaps standard error for an auto-flushing in-memory stream and restores the real one in
        // finally, even when the work throws; only output written during the work is returned.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            work.run();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static List<Map<?, ?>> testersRoles() {
        // Keeps the roles of project 10001 whose name is exactly Testers.
        return maps(call("GET", "/project/10001/roles", null).list()).stream().filter(r -> "Testers".equals(r.get("name"))).collect(Collectors.toList());
    }

    /**
     * Returns [run issueCount, [each item's issueCount]] in item order, the shape the first test
     * compares.
     */
    private static List<Object> issueCounts(int run) {
        return List.of(call("GET", "/testrun/" + run + "?fields=issueCount", null).map().get("issueCount"),
                maps(call("GET", "/testrun/" + run + "/testrunitems?fields=issueCount", null).list()).stream()
                        .map(item -> item.get("issueCount")).collect(Collectors.toList()));
    }

    private static List<Object> issueIds(List<?> links) {
        return maps(links).stream().map(link -> link.get("issueId")).collect(Collectors.toList());
    }

    private static int testCase(Map<String, Object> fields) {
        // Copies fields so callers can pass immutable maps; projectId defaults to 10001 and the
        // name is always U.
        Map<String, Object> body = new HashMap<>(fields);
        body.putIfAbsent("projectId", 10001);
        body.put("name", U);
        return id(call("POST", "/testcase", body));
    }

    private static Map<String, Object> result(int testCase, String status, boolean last) {
        // Mutable so callers can add fields; STATUS must hold the status, since Map.of rejects a
        // null id.
        return new HashMap<>(Map.of("testCaseId", testCase, "testResultStatusId", STATUS.get(status), "lastTestResult", last));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> maps(List<?> list) {
        // An unchecked cast only: entries are not inspected, so a non-map entry fails later where
        // it is used.
        return (List<Map<?, ?>>) list;
    }

    private static int id(Reply reply) {
        // Fails with the reply body as its message unless the status is below 300, then reads the
        // numeric id.
        assertTrue(reply.status() < 300, reply.body());
        return (Integer) reply.map().get("id");
    }

    private static Reply call(String method, String path, Object body) {
        // Every call runs as admin under the private API base path.
        return TestHost.call("admin", method, R + path, body);
    }
}
