/*
 * One named value inside a test data row. The value is either plain text or tied to a data set
 * item together with an integer position.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TCParamEntry")
public interface TestDataEntryEntity extends Entity {
    enum Type {
        FREE_TEXT, DATA_SET
    }

    // Relationships
    TestDataEntity getTestCaseParameter();
    void setTestCaseParameter(TestDataEntity testCaseParameter);

    // Basic fields
    String getName();
    void setName(String name);

    String getValue();
    /**
     * UNLIMITED length stores the value in an unbounded text column, so long values are not cut
     * off at the default string size.
     */
    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);

    // Data set classes fields
    DataSetItemEntity getDataSetItem();
    void setDataSetItem(DataSetItemEntity dataSetItem);

    Integer getIndex();
    void setIndex(Integer index);
}
