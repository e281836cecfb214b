/*
 * Join row linking one test case to one label. Each row holds both foreign keys, and @Preload
 * reads both when rows are fetched.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload({"TEST_CASE_ID", "LABEL_ID"})
@Table("testCaseToLabel")
public interface TestCaseToLabelRelationship extends Entity {
    void setTestCase(TestCaseEntity testCase);
    TestCaseEntity getTestCase();

    void setLabel(LabelEntity label);
    LabelEntity getLabel();
}
