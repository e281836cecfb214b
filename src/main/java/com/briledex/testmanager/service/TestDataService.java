/*
 * Reads, creates and deletes test data records and their named entries through ActiveObjects. A
 * record belongs to a test case and owns entries keyed by name. findOrCreateParamEntry reuses
 * findParamEntry before creating an entry, and loadOrCreateTestData either loads by a map's "id"
 * or creates a record. Deletion removes entries before the record they point to.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.TestDataDAO;
import com.briledex.testmanager.model.activeobjects.DataSetItemEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;
import com.briledex.testmanager.service.utils.TestDataUtils;

import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestDataService {

    private final ActiveObjects ao;
    private final TestDataDAO testDataDAO;

    @Autowired
    public TestDataService(@ComponentImport ActiveObjects activeObjects, TestDataDAO testDataDAO) {
        this.ao = activeObjects;
        this.testDataDAO = testDataDAO;
    }

    /**
     * Loads the record by primary key and passes it to TestDataUtils, which builds the returned
     * map.
     */
    public Map<String, Object> getTestData(int id) {
        TestDataEntity testCaseParameter = ao.get(TestDataEntity.class, id);
        return TestDataUtils.formatTestData(testCaseParameter);
    }

    public void delete(Integer id) {
        TestDataEntity testCaseParameter = ao.get(TestDataEntity.class, id);

        // Entries refer to the record through their parent reference, so each is deleted before
        // the record itself.
        for (TestDataEntryEntity paramEntry : testCaseParameter.getEntries()) {
            ao.delete(paramEntry);
        }

        ao.delete(testCaseParameter);
    }

    public TestDataEntryEntity findOrCreateParamEntry(TestDataEntity parameter, String fieldName) {
        // An entry found by the lookup is reused; otherwise a new one is linked to the record,
        // named and saved.
        TestDataEntryEntity paramEntry = findParamEntry(parameter, fieldName);
        if (paramEntry == null) {
            paramEntry = ao.create(TestDataEntryEntity.class);
            paramEntry.setTestCaseParameter(parameter);
            paramEntry.setName(fieldName);
            paramEntry.save();
        }
        return paramEntry;
    }

    public TestDataEntryEntity findParamEntry(TestDataEntity parameter, String fieldName) {
        // Matches on the parent's ID and the trimmed name, so " step1 " finds an entry stored as
        // "step1". The first match is returned when several exist, and null when none do.
        Query query = Query.select().where(
                "TEST_CASE_PARAMETER_ID = ? AND NAME = ?",
                parameter.getID(), fieldName.trim()
        );

        TestDataEntryEntity[] paramEntries = ao.find(TestDataEntryEntity.class, query);
        return paramEntries.length > 0 ?  paramEntries[0] : null;
    }

    public TestDataEntity loadOrCreateTestData(TestCaseEntity testCase, Map<String, Object> param) {
        // The "id" value is read through toString, so both 42 and "42" load record 42, while a
        // non-numeric value makes parseInt throw NumberFormatException. Without the key, a new
        // record is created for the test case.
        if (param.containsKey("id")) {
            return ao.get(TestDataEntity.class, Integer.parseInt(param.get("id").toString()));
        } else {
            return createTestData(testCase);
        }
    }

    private TestDataEntity createTestData(TestCaseEntity testCase) {
        TestDataEntity testCaseParameter = ao.create(TestDataEntity.class);
        testCaseParameter.setTestCase(testCase);
        testCaseParameter.save();
        return testCaseParameter;
    }

    public void deleteTestDataEntriesByDataSetItem(DataSetItemEntity dataSetItem) {
        // The DAO selects the entries tied to this data set item; an empty result deletes nothing.
        TestDataEntryEntity[] paramEntries = testDataDAO.filterByDataSetItem(dataSetItem);
        for (TestDataEntryEntity paramEntry : paramEntries) {
            ao.delete(paramEntry);
        }
    }

}
