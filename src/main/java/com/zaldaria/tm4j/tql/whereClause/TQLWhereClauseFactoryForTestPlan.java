/*
 * Maps each testPlan field name that a TQL condition may use to the clause object that renders it,
 * and sends test run and test plan custom fields to the shared custom field factory. The
 * constructor builds the map once, right after the superclass constructor, and hands it to the
 * superclass setter. Lookups go by the full dotted name, so a field outside this list, such as any
 * testCase or testRun field, has no entry here.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.helpers.TQLConstants.CustomFieldType;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanConfluencePage;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanFolder;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanIssueKeys;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanKey;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanKeyName;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanLabel;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanName;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanOwner;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanProjectKey;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanStatus;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanTestRun;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanWebLink;

import java.util.HashMap;
import java.util.List;

/**
 * For queries rooted at TEST_PLAN, so each test plan clause takes its joined branch.
 */
public class TQLWhereClauseFactoryForTestPlan extends TQLAbstractWhereClauseFactory {

    public TQLWhereClauseFactoryForTestPlan() {
        super();
        configWhereClauseFieldMapping();
    }

    private void configWhereClauseFieldMapping() {
        // Double-brace initialisation: an anonymous HashMap subclass whose instance initializer
        // runs the puts, so the map is complete before it reaches the setter. Each factory
        // instance gets its own new map.
        setWhereClauseFieldMapping(new HashMap<String, TQLWhereClause>() {
            {
                // test plan
                put("testPlan.projectKey", new WhereTestPlanProjectKey());
                // projectId is served by the same clause class as projectKey rather than by a
                // separate id clause, and each key gets its own instance.
                put("testPlan.projectId", new WhereTestPlanProjectKey());
                put("testPlan.key", new WhereTestPlanKey());
                put("testPlan.name", new WhereTestPlanName());
                put("testPlan.keyName", new WhereTestPlanKeyName());

                // custom where
                put("testPlan.folderName", new WhereTestPlanFolder());
                put("testPlan.statusName", new WhereTestPlanStatus());
                put("testPlan.ownerKey", new WhereTestPlanOwner());
                put("testPlan.labelName", new WhereTestPlanLabel());

                // external where
                put("testPlan.issueKey", new WhereTestPlanIssueKeys());
                put("testPlan.webLinkURL", new WhereTestPlanWebLink());
                put("testPlan.confluencePageTitle", new WhereTestPlanConfluencePage());
                // The only test run criterion here is this testPlan.testRunKey entry, because no
                // testRun key is mapped in this factory.
                put("testPlan.testRunKey", new WhereTestPlanTestRun());
            }
        });
    }

    /**
     * Both hooks pass the superclass's databaseAccessor field through unchanged. Only the select
     * list clauses built by the custom field factory receive it.
     */
    @Override
    protected TQLWhereClause whereClauseForTestRunCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        return TQLWhereCustomFieldFactory.whereTestRunCustomField(customFieldType, databaseAccessor, customFieldIds);
    }

    @Override
    protected TQLWhereClause whereClauseForTestPlanCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        return TQLWhereCustomFieldFactory.whereTestPlanCustomField(customFieldType, databaseAccessor, customFieldIds);
    }
}
