/*
 * Records one test case import: the count of test cases imported against the total, an error flag,
 * and a results text of unlimited length. @Preload with no arguments loads all of them with the
 * row.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TestCaseImport")
@Preload
public interface TestCaseImport extends Entity {

    @StringLength(value = StringLength.UNLIMITED)
    void setImportResults(String results);

    String getImportResults();

    void setImportedTestCases(Integer total);

    Integer getImportedTestCases();

    void setTotalTestCases(Integer total);

    Integer getTotalTestCases();

    void setImportError(Boolean importError);

    Boolean getImportError();
}
