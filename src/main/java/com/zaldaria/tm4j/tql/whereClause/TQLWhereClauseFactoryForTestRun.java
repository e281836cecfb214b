/*
 * Maps the field names a test run query accepts to their clause objects: the run's own fields, its
 * links and its test plan, plus two test result fields about people. Test case fields and all
 * other test result fields have no entry here. Test run and test plan custom fields go to the
 * shared custom field factory, and each hook passes the superclass's databaseAccessor through
 * unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.helpers.TQLConstants.CustomFieldType;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunConfluencePage;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunFolder;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunIssueKeys;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunIteration;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunKey;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunKeyName;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunName;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunOwner;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunPlannedEndDate;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunPlannedStartDate;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunProjectKey;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunStatus;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunTestPlan;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunTestResultAssignedTo;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunTester;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunVersion;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunWebLink;

import java.util.HashMap;
import java.util.List;

/**
 * For queries rooted at TEST_RUN, joined as TQLJoinBuilderForTestRun does. Test result fields are
 * matched through the run's results.
 */
public class TQLWhereClauseFactoryForTestRun extends TQLAbstractWhereClauseFactory {

    public TQLWhereClauseFactoryForTestRun() {
        super();
        configWhereClauseFieldMapping();
    }

    private void configWhereClauseFieldMapping() {
        // A fresh anonymous HashMap for each instance, filled by its instance initializer before
        // setWhereClauseFieldMapping receives it.
        setWhereClauseFieldMapping(new HashMap<String, TQLWhereClause>() {
            {
                // test run
                put("testRun.projectKey", new WhereTestRunProjectKey());
                // projectId shares the project key clause class, as it does in the other
                // factories.
                put("testRun.projectId", new WhereTestRunProjectKey());
                put("testRun.key", new WhereTestRunKey());
                put("testRun.name", new WhereTestRunName());
                put("testRun.keyName", new WhereTestRunKeyName());
                put("testRun.ownerKey", new WhereTestRunOwner());
                put("testRun.plannedStartDate", new WhereTestRunPlannedStartDate());
                put("testRun.plannedEndDate", new WhereTestRunPlannedEndDate());

                // custom where
                put("testRun.versionName", new WhereTestRunVersion());
                put("testRun.iterationName", new WhereTestRunIteration());
                put("testRun.folderName", new WhereTestRunFolder());
                put("testRun.statusName", new WhereTestRunStatus());

                // external where
                put("testRun.issueKey", new WhereTestRunIssueKeys());
                put("testRun.webLinkURL", new WhereTestRunWebLink());
                put("testRun.confluencePageTitle", new WhereTestRunConfluencePage());
                // testRun.testPlanKey is the only test plan criterion in this factory, because no
                // testPlan key is mapped here.
                put("testRun.testPlanKey", new WhereTestRunTestPlan());

                // test results of the run
                put("testResult.executedByKey", new WhereTestRunTester());
                put("testResult.assignedToKey", new WhereTestRunTestResultAssignedTo());
            }
        });
    }

    @Override
    protected TQLWhereClause whereClauseForTestRunCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        return TQLWhereCustomFieldFactory.whereTestRunCustomField(customFieldType, databaseAccessor, customFieldIds);
    }

    @Override
    protected TQLWhereClause whereClauseForTestPlanCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        return TQLWhereCustomFieldFactory.whereTestPlanCustomField(customFieldType, databaseAccessor, customFieldIds);
    }
}
