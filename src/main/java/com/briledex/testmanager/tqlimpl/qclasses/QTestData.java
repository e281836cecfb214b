/*
 * Maps the test data table for TQLTestData queries, exposing only its own ID and the TEST_CASE_ID
 * column that ties a row to a test case. The foreign key built from that column joins to the ID
 * column of a TestCaseEntity row, the entity QTestCase maps.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLTestData;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ForeignKey;

public class QTestData extends EnhancedRelationalPathBase<TestDataEntity> implements TQLTestData<TestDataEntity> {

    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> testCaseId = createInteger("TEST_CASE_ID");
    /**
     * Typed to TestCaseEntity, though testCase() returns it as a raw ForeignKey.
     */
    public final ForeignKey<TestCaseEntity> testCase = createForeignKey(testCaseId, "ID");

    public QTestData(String returnTableName) {
        super(TestDataEntity.class, returnTableName);
    }

    @Override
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

}
