/*
 * Maps the custom field value table to Querydsl paths. A row carries typed value columns (boolean,
 * date, decimal, integer and string). It also carries id columns with foreign keys for a test
 * case, custom field, test run, test set, test result and test script result. A cast of the string
 * value is built once per instance beside the plain string path. Accessors return the fields
 * created with the instance, so every expression refers to the constructor's table name.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLCustomFieldValue;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

import java.util.Date;

public class QCustomFieldValue extends EnhancedRelationalPathBase<CustomFieldValueEntity> implements TQLCustomFieldValue<CustomFieldValueEntity> {

    public final NumberPath<Integer> id = (NumberPath) this.createIntegerCol("ID").asPrimaryKey().build();
    /**
     * There is one column per value type; the caller picks which one a query reads by using the
     * matching accessor.
     */
    public final BooleanPath booleanValue = this.createBoolean("BOOLEAN_VALUE");
    public DatePath<Date> dateValue = this.createDate("DATE_VALUE", Date.class);
    public NumberPath<Double> decimalValue = this.createDouble("DECIMAL_VALUE");
    public NumberPath<Integer> intValue = this.createInteger("INT_VALUE");
    public StringPath stringValue = this.createString("STRING_VALUE");
    /**
     * Wraps stringValue in a STRING_CAST operation when the instance is built; since it reads
     * stringValue, that field must be declared above this one.
     */
    public StringExpression castStringValue = Expressions.stringOperation(Ops.STRING_CAST, new Expression[]{stringValue});
    public final NumberPath<Integer> testCaseId = this.createInteger("TEST_CASE_ID");
    /**
     * Each foreign key below reads the id path declared on the line before it, so each pair must
     * keep that order.
     */
    public final ForeignKey testCase = this.createForeignKey(testCaseId, "ID");
    /**
     * Raw NumberPath, so comparisons on it are not checked against a number type at compile time.
     */
    public NumberPath customFieldId = this.createInteger("CUSTOM_FIELD_ID");
    public ForeignKey customField = this.createForeignKey(customFieldId, "ID");
    public final NumberPath<Integer> testRunId = this.createInteger("TEST_RUN_ID");
    public ForeignKey testRun = this.createForeignKey(testRunId, "ID");
    /**
     * Named for a test plan but maps the TEST_SET_ID column.
     */
    public NumberPath<Integer> testPlanId = this.createInteger("TEST_SET_ID");
    public ForeignKey testPlan = this.createForeignKey(testPlanId, "ID");
    public NumberPath<Integer> testResultId = this.createInteger("TEST_RESULT_ID");
    public ForeignKey testResult = this.createForeignKey(testResultId, "ID");
    public NumberPath<Integer> testScriptResultId = this.createInteger("TEST_SCRIPT_RESULT_ID");
    public ForeignKey testScriptResult = this.createForeignKey(testScriptResultId, "ID");

    public QCustomFieldValue(String tableName) {
        super(CustomFieldValueEntity.class, tableName);
    }

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public BooleanPath booleanValue() {
        return booleanValue;
    }

    @Override
    public DatePath<Date> dateValue() {
        return dateValue;
    }

    @Override
    public NumberPath<Double> decimalValue() {
        return decimalValue;
    }

    @Override
    public NumberPath<Integer> intValue() {
        return intValue;
    }

    @Override
    public StringPath stringValue() {
        return stringValue;
    }

    public StringPath stringValueAid() {
        return null;
    }

    public StringExpression castStringValueAid() {
        return null;
    }


    /**
     * Returns the cast expression built at construction, not a new one per call.
     */
    public StringExpression castStringValue() {
        return castStringValue;
    }

    @Override
    public NumberPath<Integer> testCaseId() {
        return testCaseId;
    }

    public ForeignKey testCase() {
        return testCase;
    }

    /**
     * Returns the raw path, so callers get no number type parameter.
     */
    @Override
    public NumberPath customFieldId() {
        return customFieldId;
    }

    @Override
    public ForeignKey customField() {
        return customField;
    }

    @Override
    public NumberPath<Integer> testRunId() {
        return testRunId;
    }

    public ForeignKey testRun() {
        return testRun;
    }

    @Override
    public NumberPath<Integer> testPlanId(){
        return testPlanId;
    }

    public ForeignKey testPlan() {
        return testPlan;
    }

    /**
     * Widens the Integer path to a wildcard number type.
     */
    @Override
    public NumberPath<? extends Number> testResultId(){ return testResultId; }

    public ForeignKey testResult(){
        return testResult;
    }

    @Override
    public NumberPath<Integer> testScriptResultId(){
        return testScriptResultId;
    }

    public ForeignKey testScriptResult(){
        return testScriptResult;
    }
}
