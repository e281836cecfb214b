package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.InternalField;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Comment with an unlimited-length body and the audit columns from AuditableEntity, linked to a
 * test case, a test plan or a test run.
 */
@Table("Comment")
public interface CommentEntity extends Entity, AuditableEntity {
    @InternalField
    TestCaseEntity getTestCase();
    void setTestCase(TestCaseEntity testCase);

    @InternalField
    TestPlanEntity getTestPlan();
    void setTestPlan(TestPlanEntity testPlan);

    @InternalField
    TestRunEntity getTestRun();
    void setTestRun(TestRunEntity testRun);

    String getBody();
    @StringLength(StringLength.UNLIMITED) void setBody(String body);

    /**
     * Redeclares the AuditableEntity getters for creator and creation date with identical
     * signatures.
     */
    @Override
    String getCreatedBy();

    @Override
    Date getCreatedOn();
}
