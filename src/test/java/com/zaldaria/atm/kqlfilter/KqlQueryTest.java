/*
 * Checks the KQL query factory against a fresh in-memory H2 database for each test. setUp migrates
 * the tables, loads the host data and seeds five test cases across the two projects, with
 * statuses, a select-list custom field and issue links. find parses a KQL string, builds it onto a
 * base select of test case IDs and returns the sorted names. coveredBy runs the JQL function and
 * returns sorted issue ids. The error tests check the exception message and its nested not-found
 * messages.
 */
package com.zaldaria.atm.kqlfilter;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operand.FunctionOperand;
import com.briledex.testmanager.jql.CoveredByTestCasesHavingField;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.service.aokql.KqlQueryFactory;
import com.briledex.testmanager.service.report.SteroidedQuery;

import host.Database;
import host.H2ActiveObjects;
import host.HostData;
import host.HostIssueManager;
import host.HostProjectComponentManager;
import host.HostProjectManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * KQL strings turned by KqlQueryFactory into Active Objects queries on the test case table of an
 * in-memory H2 database, with the host's projects SHOP (10000) and OPS (10001).
 */
class KqlQueryTest {

    /**
     * The static counter gives each test its own database name (kql0, kql1, …), so no test sees
     * rows left by another in the same JVM.
     */
    private static int databaseCount;

    private H2ActiveObjects ao;
    private KqlQueryFactory factory;

    @BeforeEach
    void setUp() {
        ao = new H2ActiveObjects(new Database(Database.h2("jdbc:h2:mem:kql" + databaseCount++)));
        ao.migrate(TestCaseEntity.class, CustomFieldValueEntity.class, IssueLinkEntity.class);
        HostData data = HostData.load();
        factory = new KqlQueryFactory(ao, new HostProjectComponentManager(data), new HostProjectManager(data), new HostIssueManager(data));

        // Seeded rows: Login is in SHOP, Draft, with the second option and a link to issue 10000.
        // Logout is in SHOP, Approved, with the third option. Checkout is in SHOP with no status
        // and no option, linked to issue 10001. Backup is in OPS and Draft.
        OptionValueEntity draft = status("Draft");
        OptionValueEntity approved = status("Approved");
        CustomFieldEntity browser = ao.create(CustomFieldEntity.class);
        browser.setName("Browser");
        browser.setProjectId(10000);
        browser.setType(CustomFieldEntity.CustomFieldType.SINGLE_CHOICE_SELECT_LIST);
        browser.setCategory(CustomFieldEntity.CustomFieldCategory.TEST_CASE);
        browser.save();

        // This first option is never assigned, so the option list holds a value that no test case
        // uses.
        option(browser, "Safari");
        TestCaseEntity login = testCase("Login", 10000, draft);
        browserValue(login, browser, option(browser, "Chrome"));
        browserValue(testCase("Logout", 10000, approved), browser, option(browser, "Firefox"));
        // Checkout has neither a status nor a Browser value, which is what lets the EMPTY
        // alternatives below match it.
        link(testCase("Checkout", 10000, null), "10001");
        link(login, "10000");
        testCase("Backup", 10001, draft);
    }

    @Test
    void queriesFindTheMatchingTestCases() {
        assertEquals(Arrays.asList("Checkout", "Login", "Logout"), find("projectKey = \"SHOP\""));
        // name ~ "LOG" matches both Login and Logout, so the test expects a case-insensitive
        // contains match.
        assertEquals(Arrays.asList("Login", "Logout"), find("projectKey = \"SHOP\" AND name ~ \"LOG\""));
        // Backup and Login match through Draft, and Checkout matches through EMPTY because it has
        // no status; the Approved Logout is left out.
        assertEquals(Arrays.asList("Backup", "Checkout", "Login"), find("status IN (\"Draft\", EMPTY)"));
        // Login matches through its option and Checkout through EMPTY; Logout has a different
        // option and is left out.
        assertEquals(Arrays.asList("Checkout", "Login"), find("projectKey = \"SHOP\" AND \"Browser\" IN (\"Chrome\", EMPTY)"));
        // SHOP-2 must resolve through the host issue data to the 10001 link on Checkout. The
        // lowercase "and" and the unquoted value are both accepted.
        assertEquals(Arrays.asList("Checkout"), find("issueKeys IN (\"SHOP-2\") and name = Checkout"));
    }

    @Test
    void jqlFunctionFindsTheIssuesOfTestCasesHavingTheFieldValues() {
        // Login (Draft) links to 10000, Logout (Approved) has no link, and Backup (Draft) has no
        // link either, so only 10000 comes back.
        assertEquals(Arrays.asList(10000L), coveredBy("status", "Draft", "Approved"));
        assertEquals(Arrays.asList(10000L), coveredBy("Browser", "Chrome"));
        assertEquals(Arrays.asList(10001L), coveredBy("name", "CHECK"));
        // An unknown value gives an empty list here instead of an exception.
        assertEquals(Arrays.asList(), coveredBy("status", "Nope"));
    }

    @Test
    void malformedQueryIsInvalid() {
        // Only AND may join clauses. Position 15 is the 0-based index of the O in OR, right after
        // name = "Login" and a space.
        InvalidQueryException e = assertThrows(InvalidQueryException.class, () -> find("name = \"Login\" OR status = \"Draft\""));
        assertTrue(e.getMessage().startsWith("AND expected at position 15"), e.getMessage());
    }

    @Test
    void unknownValuesAreReportedTogether() {
        // parse() alone is enough to fail. Both unknown values are collected and reported
        // together, in query order, instead of stopping at the first.
        InvalidQueryException e = assertThrows(InvalidQueryException.class,
                () -> factory.create("status IN (\"Draft\", \"Nope\") AND projectKey = \"NOPE\"").parse());
        assertEquals(Arrays.asList("Value(s) not found for field status: Nope", "Value(s) not found for field projectKey: NOPE"),
                e.getNestedExceptions().stream().map(QueryValueNotFoundException::getMessage).collect(Collectors.toList()));
    }

    private List<String> find(String kql) {
        Query base = Query.select("ID").from(TestCaseEntity.class).alias(TestCaseEntity.class, "testCase");
        SteroidedQuery query = factory.create(kql).parse().build(new SteroidedQuery(base));
        // Names are sorted so the assertions do not depend on the order in which the database
        // returns rows.
        return Arrays.stream(ao.find(TestCaseEntity.class, query)).map(TestCaseEntity::getName).sorted().collect(Collectors.toList());
    }

    private List<Long> coveredBy(String... args) {
        // Only the operand matters here: its first argument is the field and the rest are values.
        // The two other parameters are passed as null.
        return new CoveredByTestCasesHavingField(ao, factory).getValues(null, new FunctionOperand("coveredByTestCasesHavingField", Arrays.asList(args)), null)
                .stream().map(QueryLiteral::getLongValue).sorted().collect(Collectors.toList());
    }

    private OptionValueEntity status(String name) {
        OptionValueEntity status = ao.create(OptionValueEntity.class);
        status.setName(name);
        status.setGroup(OptionValueEntity.Group.TEST_CASE_STATUS);
        status.save();
        return status;
    }

    private CustomFieldOptionEntity option(CustomFieldEntity customField, String name) {
        CustomFieldOptionEntity option = ao.create(CustomFieldOptionEntity.class);
        option.setName(name);
        option.setCustomField(customField);
        option.save();
        return option;
    }

    private TestCaseEntity testCase(String name, int projectId, OptionValueEntity status) {
        TestCaseEntity testCase = ao.create(TestCaseEntity.class);
        testCase.setName(name);
        testCase.setProjectId(projectId);
        testCase.setStatus(status);
        testCase.save();
        return testCase;
    }

    private void link(TestCaseEntity testCase, String issueId) {
        IssueLinkEntity link = ao.create(IssueLinkEntity.class);
        link.setIssueId(issueId);
        link.setTestCase(testCase);
        link.save();
    }

    private void browserValue(TestCaseEntity testCase, CustomFieldEntity browser, CustomFieldOptionEntity option) {
        CustomFieldValueEntity value = ao.create(CustomFieldValueEntity.class);
        value.setCustomField(browser);
        value.setTestCase(testCase);
        // The select-list value is stored as the option's ID in the int column.
        value.setIntValue(option.getID());
        value.save();
    }
}
