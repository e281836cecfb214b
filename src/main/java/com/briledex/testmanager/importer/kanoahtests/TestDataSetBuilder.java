/*
 * Turns an imported test case's test data into stored parameter rows. Each value is stored either
 * as free text or as a link to a data set item within the import's project, and an existing item
 * is reused when one matches. build creates and saves the parameter and entry entities and keeps
 * the parameter entities in a list. save then attaches that list to the finished test case, so
 * build must run before save for each case. Missing data sets and items get the next index after
 * the highest one already stored.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.elements.TestDataElement;
import com.zaldaria.atm.fileimporter.elements.TestDataWrapperElement;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.DataSetEntity;
import com.briledex.testmanager.model.activeobjects.DataSetItemEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class TestDataSetBuilder {
    private ActiveObjects activeObjects;
    private ImportConfig importConfig;
    /**
     * Parameter entities from the latest build call. The list is replaced on each build, so a
     * reused builder never attaches an earlier case's data.
     */
    private List<TestDataEntity> parameters = new ArrayList<>();

    private TestDataSetBuilder() {
    }

    public static TestDataSetBuilder create(ActiveObjects activeObjects, ImportConfig importConfig) {
        TestDataSetBuilder labelsBuilder = new TestDataSetBuilder();
        labelsBuilder.activeObjects = activeObjects;
        labelsBuilder.importConfig = importConfig;

        return labelsBuilder;
    }

    /**
     * Without a test data wrapper nothing is created and the list stays empty. Each wrapper
     * becomes one parameter entity, and each of its elements becomes an entry pointing back to
     * that parameter.
     */
    public TestDataSetBuilder build(TestCaseElement testCaseElement) {
        parameters = new ArrayList<>();

        if (testCaseElement.getTestDataWrapper() != null) {
            for (TestDataWrapperElement testDataWrapperElement : testCaseElement.getTestDataWrapper()) {
                TestDataEntity testDataEntity = activeObjects.create(TestDataEntity.class);

                for (TestDataElement testDataElement : testDataWrapperElement.getTestData()) {
                    TestDataEntryEntity testDataEntryEntity = activeObjects.create(TestDataEntryEntity.class);

                    testDataEntryEntity.setIndex(testDataElement.getIndex());
                    testDataEntryEntity.setTestCaseParameter(testDataEntity);
                    testDataEntryEntity.setName(testDataElement.getName());

                    // Only the exact type "free_text_input" keeps the raw value on the entry. Any
                    // other type treats the value as the name of an item in the element's named
                    // data set.
                    if (testDataElement.getType().equals("free_text_input")) {
                        testDataEntryEntity.setValue(testDataElement.getValue());
                    } else {
                        DataSetItemEntity dataSetItem = findOrCreateDataSetItem(testDataElement);
                        testDataEntryEntity.setDataSetItem(dataSetItem);
                    }

                    testDataEntryEntity.save();
                }

                // Saved here without a test case; save(TestCaseEntity) sets that link later.
                testDataEntity.save();
                parameters.add(testDataEntity);
            }
        }

        return this;
    }

    /**
     * Matches an item by data set id and by a name equal to the element's value, and returns the
     * first match, so a value seen twice is stored once per data set.
     */
    private DataSetItemEntity findOrCreateDataSetItem(TestDataElement parameterElement) {
        DataSetEntity dataSet = findOrCreateDataSet(parameterElement.getDataSetName());

        Query query = Query.select()
                .where("DATA_SET_ID = ? AND NAME = ?", new Object[]{dataSet.getID(), parameterElement.getValue()});

        DataSetItemEntity[] dataSetItems = activeObjects.find(DataSetItemEntity.class, query);

        if (dataSetItems.length > 0) {
            return dataSetItems[0];
        }

        DataSetItemEntity dataSetItem = activeObjects.create(DataSetItemEntity.class);
        dataSetItem.setIndex(getNextDataSetItemIndex(dataSet));
        dataSetItem.setName(parameterElement.getValue());
        dataSetItem.setDataSet(dataSet);
        dataSetItem.save();

        return dataSetItem;
    }

    /**
     * A data set is looked up by name within the import's project, and the first match wins; only
     * when none matches is a new one created.
     */
    private DataSetEntity findOrCreateDataSet(String dataSetName) {
        Query query = Query.select()
                .where("NAME = ? AND PROJECT_ID = ?", new Object[]{dataSetName, importConfig.projectId});

        DataSetEntity[] dataSets = activeObjects.find(DataSetEntity.class, query);

        if (dataSets.length > 0) {
            return dataSets[0];
        }

        DataSetEntity dataSet = activeObjects.create(DataSetEntity.class);
        dataSet.setIndex(getNextDataSetIndex());
        dataSet.setName(dataSetName);
        dataSet.setProjectId(importConfig.projectId);
        dataSet.save();

        return dataSet;
    }

    /**
     * Call after build. Links every parameter from the latest build to the given test case and
     * saves it again.
     */
    public void save(TestCaseEntity testCase) {
        for (TestDataEntity paramSet : parameters) {
            paramSet.setTestCase(testCase);
            paramSet.save();
        }
    }

    /**
     * Reads the highest index in the project and adds one. With indices 1, 2 and 5 stored it
     * returns 6, and with none it returns 1.
     */
    public Integer getNextDataSetIndex() {
        Query query = Query.select().order("INDEX DESC").limit(1).where("PROJECT_ID = ?", new Object[]{importConfig.projectId});

        DataSetEntity[] dataSets = activeObjects.find(DataSetEntity.class, query);

        if (dataSets.length > 0) {
            return dataSets[0].getIndex() + 1;
        }

        return 1;
    }

    /**
     * Applies the same rule within one data set: items indexed 1 and 3 give 4, and an empty set
     * gives 1.
     */
    public Integer getNextDataSetItemIndex(DataSetEntity dataSet) {
        Query query = Query.select().order("INDEX DESC").limit(1).where("DATA_SET_ID = ?", new Object[]{dataSet.getID()});

        DataSetItemEntity[] dataSetItems = activeObjects.find(DataSetItemEntity.class, query);

        if (dataSetItems.length > 0) {
            return dataSetItems[0].getIndex() + 1;
        }

        return 1;
    }
}
