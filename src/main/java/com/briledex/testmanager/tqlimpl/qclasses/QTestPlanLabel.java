/*
 * Maps the link table between test plans and labels for TQLTestPlanLabel queries, mirroring
 * QTestCaseLabel with TEST_PLAN_ID in place of TEST_CASE_ID. Each of the two ID columns has a raw
 * foreign key to the ID column of the row it names. A query can therefore join plans to labels
 * through this table.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLTestPlanLabel;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.TestPlanToLabelRelationship;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ForeignKey;

public class QTestPlanLabel extends EnhancedRelationalPathBase<TestPlanToLabelRelationship>
        implements TQLTestPlanLabel<TestPlanToLabelRelationship> {

    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> testPlanId = createInteger("TEST_PLAN_ID");
    /**
     * Reads testPlanId during initialisation, so it must stay below that field; the same holds for
     * label and labelId.
     */
    public final ForeignKey testPlan = createForeignKey(testPlanId, "ID");
    public final NumberPath<Integer> labelId = createInteger("LABEL_ID");
    public final ForeignKey label = createForeignKey(labelId, "ID");

    public QTestPlanLabel(String returnTableName) {
        super(TestPlanToLabelRelationship.class, returnTableName);
    }

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public NumberPath<Integer> testPlanId() {
        return testPlanId;
    }

    public ForeignKey testPlan() {
        return testPlan;
    }

    @Override
    public NumberPath<Integer> labelId() {
        return labelId;
    }

    public ForeignKey label() {
        return label;
    }

}
