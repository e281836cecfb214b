/*
 * Maps the link table that attaches labels to test cases, for TQLTestCaseLabel queries. Its
 * TEST_CASE_ID and LABEL_ID columns each come with a foreign key to the ID column on the other
 * side. A query can therefore go from a test case through this table to its labels, or back.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLTestCaseLabel;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ForeignKey;

public class QTestCaseLabel extends EnhancedRelationalPathBase<TestCaseToLabelRelationship> implements TQLTestCaseLabel<TestCaseToLabelRelationship> {

    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> testCaseId = createInteger("TEST_CASE_ID");
    /**
     * Built from testCaseId during initialisation, so that field must stay declared above it; the
     * same holds for label and labelId.
     */
    public final ForeignKey testCase = createForeignKey(testCaseId, "ID");
    public final NumberPath<Integer> labelId = createInteger("LABEL_ID");
    public final ForeignKey label = createForeignKey(labelId, "ID");

    public QTestCaseLabel(String returnTableName) {
        super(TestCaseToLabelRelationship.class, returnTableName);
    }

    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public NumberPath<Integer> testCaseId() {
        return testCaseId;
    }

    public ForeignKey testCase() {
        return testCase;
    }

    public NumberPath<Integer> labelId() {
        return labelId;
    }

    @Override
    public ForeignKey label() {
        return label;
    }

}
