/*
 * Tests the plug-in's data upgrade tasks in two ways. The first test starts the shared host and
 * checks that the classes implementing the upgrade interface in the upgrades package match those
 * the plug-in descriptor declares, and that the host's database reached the last model version.
 * The other tests each get a fresh in-memory H2 store from the per-test setup. They create only
 * the tables a task touches, fill them with helper-built rows, run the task directly and re-read
 * the rows after a flush.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnectionConverter;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.briledex.testmanager.model.activeobjects.PermissionEntity.PermissionKey;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.UT_23_LabelProjectId;
import com.briledex.testmanager.model.activeobjects.upgrades.UT_48_TestCaseKey;
import com.briledex.testmanager.model.activeobjects.upgrades.UT_70_TraceLinkType;
import com.briledex.testmanager.model.activeobjects.upgrades.UT_71_TraceLink;
import com.briledex.testmanager.model.activeobjects.upgrades.UT_93_RenameExecuteTestRunPermission;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import host.Database;
import host.H2ActiveObjects;
import host.PluginDescriptor;
import host.TestHost;

/**
 * Every upgrade task runs on the host's empty database at start; a few, one of each kind
 * of work, run again here on a database of their own holding the rows they move.
 */
class UpgradeTasksTest {

    /**
     * Passed to every directly run task as the stored model version.
     */
    private static final ModelVersion BEFORE = ModelVersion.valueOf("0");
    private ActiveObjects ao;

    @BeforeEach
    void emptyDatabase() {
        // The nanoTime suffix names a new in-memory database for each test, so no rows carry over
        // between tests.
        ao = new H2ActiveObjects(new Database(Database.h2("jdbc:h2:mem:j15-upgrade-" + System.nanoTime())));
    }

    @Test
    void everyTaskIsDeclaredAndTheHostReachedTheLastModelVersionAtStart() throws Exception {
        // Starting the host runs every declared task on its empty database, which must happen
        // before its version table is read below.
        TestHost.host();
        // With default filters off, only the include filter below selects classes, so any class in
        // the package implementing the upgrade interface is found.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(ActiveObjectsUpgradeTask.class));
        Set<String> written = scanner.findCandidateComponents("com.briledex.testmanager.model.activeobjects.upgrades").stream()
                .map(BeanDefinition::getBeanClassName).collect(Collectors.toSet());
        List<Class<?>> declared = PluginDescriptor.read("atlassian-plugin.xml").upgradeTasks;
        // The list may hold repeats, so this count and the set comparison below are separate
        // checks.
        assertEquals(76, declared.size());
        assertEquals(written, declared.stream().map(Class::getName).collect(Collectors.toSet()));

        // Opens the host's own database, whose URL the host publishes as a system property.
        try (Connection connection = new Database(Database.h2(System.getProperty(Database.URL_PROPERTY))).getConnection();
             ResultSet row = connection.createStatement().executeQuery("SELECT MODEL_VERSION FROM HOST_MODEL_VERSION")) {
            // Moves to the first row; the table is expected to hold the single stored version.
            row.next();
            assertEquals("94", row.getString(1));
        }
    }

    @Test
    void labelsGetTheirTestCasesProjectAndSameNamedOnesAreMerged() {
        // Creates only the tables this task reads and writes.
        ao.migrate(LabelEntity.class, TestCaseEntity.class, TestCaseToLabelRelationship.class);
        TestCaseEntity one = testCase("one", 1);
        TestCaseEntity two = testCase("two", 2);
        LabelEntity kept = label("ui");
        LabelEntity duplicate = label("ui");
        LabelEntity smoke = label("smoke");
        // A label with no test case; the assertion below expects it to be gone.
        label("unused");
        // Case two gets kept and smoke, case one gets a second label also named ui, all in project
        // 10000.
        label(two, kept);
        label(one, duplicate);
        label(two, smoke);

        new UT_23_LabelProjectId().upgrade(BEFORE, ao);

        // Drops the values cached in the entities above so the getters read the rows the task
        // wrote.
        ao.flushAll();
        // Expects only kept and smoke to remain, both in project 10000: the duplicate ui is merged
        // away and unused is removed.
        assertEquals(Map.of(kept.getID(), 10000, smoke.getID(), 10000), Arrays.stream(ao.find(LabelEntity.class))
                .collect(Collectors.toMap(LabelEntity::getID, LabelEntity::getProjectId)));
        // Case one, which was linked to the duplicate, must now point to the kept label.
        assertEquals(List.of(kept.getID()), Arrays.stream(ao.get(TestCaseEntity.class, one.getID()).getLabels())
                .map(LabelEntity::getID).collect(Collectors.toList()));
    }

    @Test
    void aLabelTaggedInTwoProjectsIsCopiedForTheSecond() {
        ao.migrate(LabelEntity.class, TestCaseEntity.class, TestCaseToLabelRelationship.class);
        TestCaseEntity shop = testCase("shop", 1);
        TestCaseEntity ops = testCase("ops", 2);
        // Moves ops to a second project, so the one ui label is used in 10000 and 10001.
        ops.setProjectId(10001);
        ops.save();
        LabelEntity ui = label("ui");
        label(shop, ui);
        label(ops, ui);

        new UT_23_LabelProjectId().upgrade(BEFORE, ao);

        ao.flushAll();
        LabelEntity shopLabel = ao.get(TestCaseEntity.class, shop.getID()).getLabels()[0];
        LabelEntity opsLabel = ao.get(TestCaseEntity.class, ops.getID()).getLabels()[0];
        // The shop case keeps the original label row; the ops case gets a new row with the same
        // name in project 10001.
        assertEquals(List.of(ui.getID(), "ui", 10000, "ui", 10001),
                List.of(shopLabel.getID(), shopLabel.getName(), shopLabel.getProjectId(), opsLabel.getName(), opsLabel.getProjectId()));
    }

    @Test
    void issueLinksAndRunsLinksBecomeTypedTraceLinks() {
        ao.migrate(TestCaseEntity.class, TestResultEntity.class, TestRunEntity.class, TestPlanEntity.class, IssueLinkEntity.class,
                ConfluencePageLinkEntity.class);
        TestCaseEntity testCase = testCase("covered", 1);
        TestResultEntity result = ao.create(TestResultEntity.class);
        issueLink("10000", link -> link.setTestCase(testCase));
        issueLink("10001", link -> link.setTestResult(result));
        TestRunEntity run = ao.create(TestRunEntity.class);
        run.setIssueId("10002");
        // The run's plan is expected to yield its own link with no issue id, shown as plan below.
        run.setTestPlan(ao.create(TestPlanEntity.class));
        run.save();

        // Runs the two tasks in model-version order, as the host would.
        new UT_70_TraceLinkType().upgrade(BEFORE, ao);
        new UT_71_TraceLink().upgrade(BEFORE, ao);

        ao.flushAll();
        // Each link is keyed as type, issue id or plan, then owner: case links become COVERAGE,
        // result links BLOCKS, and the run and its plan RELATED.
        assertEquals(Set.of("COVERAGE 10000 case", "BLOCKS 10001 result", "RELATED 10002 run", "RELATED plan run"),
                Arrays.stream(ao.find(TraceLinkEntity.class)).map(link -> link.getType().getSystemKey() + " "
                        + (link.getIssueId() != null ? link.getIssueId() : "plan") + " "
                        + (link.getTestCase() != null ? "case" : link.getTestResult() != null ? "result" : "run")).collect(Collectors.toSet()));
    }

    @Test
    void testCasesGetTheirProjectsKeysInCreationOrder() {
        ao.migrate(ProjectEntity.class, TestCaseEntity.class);
        ProjectEntity project = ao.create(ProjectEntity.class);
        project.setProjectId(10000);
        project.save();
        List<TestCaseEntity> cases = List.of(testCase("late", 3), testCase("early", 1), testCase("middle", 2));

        ((ActiveObjectsUpgradeTask) TestHost.host().spring().getAutowireCapableBeanFactory().createBean(UT_48_TestCaseKey.class)).upgrade(BEFORE, ao);

        ao.flushAll();
        // Keys follow createdOn, not insertion: early gets T1, middle T2, late T3, read back in
        // list order late, early, middle.
        assertEquals(List.of("SHOP-T3", "SHOP-T1", "SHOP-T2"), cases.stream()
                .map(c -> ao.get(TestCaseEntity.class, c.getID()).getKey()).collect(Collectors.toList()));
    }

    @Test
    void executeTestRunPermissionsAreRenamed() {
        ao.migrate(PermissionEntity.class);
        // An unrelated key sits between two rows to rename, to show only matching keys change.
        List<PermissionEntity> rows = List.of(permission(PermissionKey.EXECUTE_TEST_RUN), permission(PermissionKey.EDIT_TEST_CASE),
                permission(PermissionKey.EXECUTE_TEST_RUN));

        new UT_93_RenameExecuteTestRunPermission(new DatabaseConnectionConverter()).upgrade(BEFORE, ao);

        ao.flushAll();
        assertEquals(List.of(PermissionKey.EXECUTE_TEST_EXECUTION, PermissionKey.EDIT_TEST_CASE, PermissionKey.EXECUTE_TEST_EXECUTION),
                rows.stream().map(row -> ao.get(PermissionEntity.class, row.getID()).getKey()).collect(Collectors.toList()));
    }

    /**
     * Creates a test case in project 10000 created month days after a fixed instant. For example,
     * month 3 gives 1_700_259_200_000 ms. Only the order of these times matters to the tests.
     */
    private TestCaseEntity testCase(String name, int month) {
        TestCaseEntity testCase = ao.create(TestCaseEntity.class);
        testCase.setName(name);
        testCase.setProjectId(10000);
        // The long literal makes the product long, so it cannot overflow int.
        testCase.setCreatedOn(new Date(1_700_000_000_000L + month * 86_400_000L));
        testCase.save();
        return testCase;
    }

    /**
     * Creates a label with only a name, leaving its project unset, as the label upgrade finds it.
     */
    private LabelEntity label(String name) {
        LabelEntity label = ao.create(LabelEntity.class);
        label.setName(name);
        label.save();
        return label;
    }

    /**
     * Creates the join row tagging a test case with a label.
     */
    private void label(TestCaseEntity testCase, LabelEntity label) {
        TestCaseToLabelRelationship link = ao.create(TestCaseToLabelRelationship.class);
        link.setTestCase(testCase);
        link.setLabel(label);
        link.save();
    }

    /**
     * The consumer sets the link's owner, a test case or a result, before the row is saved.
     */
    private void issueLink(String issueId, Consumer<IssueLinkEntity> owner) {
        IssueLinkEntity link = ao.create(IssueLinkEntity.class);
        link.setIssueId(issueId);
        owner.accept(link);
        link.save();
    }

    /**
     * Creates a group permission for testers in project 10000 with the given key.
     */
    private PermissionEntity permission(PermissionKey key) {
        PermissionEntity permission = ao.create(PermissionEntity.class);
        permission.setProjectId(10000);
        permission.setType(PermissionEntity.PermissionType.GROUP);
        permission.setKey(key);
        permission.setParameter("testers");
        permission.save();
        return permission;
    }
}
