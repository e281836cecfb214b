/*
 * Holds parameter data for one test case through getTestCase. Its entries point back to it through
 * getTestCaseParameter, which @OneToMany names as the reverse.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("TestCaseParam")
public interface TestDataEntity extends Entity {

    // Relationships
    TestCaseEntity getTestCase();
    void setTestCase(TestCaseEntity testCase);

    @OneToMany(reverse = "getTestCaseParameter")
    TestDataEntryEntity[] getEntries();
}
