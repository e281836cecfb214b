/*
 * Reads and writes data sets and their named items through Active Objects, scoped by project.
 * Items and data sets get an index one above the highest already stored, so lookups by name fall
 * back to creating rows with the next index. Saving maps a field map onto an entity with the
 * mapper and then reloads it by ID. Deletion first counts distinct non-archived test cases whose
 * test data entries point at the data set's items and refuses to go on if any exist. Otherwise it
 * removes entries of archived test cases, then each item, then the data set.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.DataSetEntity;
import com.briledex.testmanager.model.activeobjects.DataSetItemEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class DataSetDAO {

    private final ActiveObjects activeObjects;
    private final DTOMapper<DataSetEntity, Integer> dtoMapper;

    @Autowired
    public DataSetDAO(@ComponentImport ActiveObjects activeObjects, DTOMapper<DataSetEntity, Integer> dtoMapper) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
    }

    public DataSetEntity[] getDataSetsByProject(int projectId) {
        Query query = Query
                .select()
                .where("PROJECT_ID = ?", projectId);

        return activeObjects.find(DataSetEntity.class, query);
    }

    public DataSetEntity loadDataSetByNameAndProject(String name, int projectId) {
        Query query = Query
                .select()
                .where("PROJECT_ID = ? AND NAME = ?", projectId, name);

        DataSetEntity[] dataSets = activeObjects.find(DataSetEntity.class, query);

        // If several data sets share the name within the project, only the first row returned is
        // used; with no match the result is null.
        return dataSets.length > 0 ? dataSets[0] : null;
    }

    public DataSetItemEntity loadDataSetItemByDataSet(DataSetEntity dataSet, String itemName) {
        Query query = Query
                .select()
                .where("DATA_SET_ID = ? AND NAME = ?", dataSet.getID(), itemName);

        DataSetItemEntity[] dataSetItems = activeObjects.find(DataSetItemEntity.class, query);

        return dataSetItems.length > 0 ? dataSetItems[0] : null;
    }

    public DataSetEntity save(Map<String, Object> datasetFields) {
        DataSetEntity dataset = dtoMapper.mapFields(DataSetEntity.class, datasetFields);
        // The mapped entity is only used for its ID; the returned object is a fresh load by that
        // ID.
        return load(dataset.getID());
    }

    public void delete(int dataSetId) throws SQLIntegrityConstraintViolationException {

        // The check runs before anything is deleted, so a refusal leaves the data set, its items
        // and all entries untouched.
        if (notArchivedTestCaseCount(dataSetId) > 0) {
            throw new SQLIntegrityConstraintViolationException();
        }

        DataSetEntity dataset = load(dataSetId);

        for (DataSetItemEntity dataSetItem : dataset.getItems()) {
            // Entries from archived test cases that point at this item are removed before the item
            // itself, so none still refer to it when it is deleted.
            deleteParamEntriesForArchivedTestCases(dataSetItem);
            activeObjects.delete(dataSetItem);
        }

        activeObjects.delete(dataset);
    }

    private void deleteParamEntriesForArchivedTestCases(DataSetItemEntity dataSetItem) {
        Query query = Query
                .select()
                .where("DATA_SET_ITEM_ID = ?", dataSetItem);

        TestDataEntryEntity[] testCaseParameterEntryEntities = activeObjects.find(TestDataEntryEntity.class, query);

        for (TestDataEntryEntity testDataEntryEntity : testCaseParameterEntryEntities) {

            TestCaseEntity testCase = testDataEntryEntity.getTestCaseParameter().getTestCase();

            // Entries of non-archived test cases are kept here; the guard in delete has already
            // required that this data set has none.
            if (testCase.getArchived()) {
                activeObjects.delete(testDataEntryEntity);
            }
        }
    }

    public DataSetEntity load(int id) {
        return activeObjects.get(DataSetEntity.class, id);
    }

    public DataSetItemEntity[] loadItems(int dataSetId) {
        Query query = Query
                .select()
                .where("DATA_SET_ID = ?", dataSetId);
        return activeObjects.find(DataSetItemEntity.class, query);
    }

    /**
     * Counts distinct test cases, not entries: three entries spread over two non-archived test
     * cases give 2.
     */
    public Integer notArchivedTestCaseCount(Integer dataSetId) {
        // Each entry is joined to its data set item and, through its test data, to its test case,
        // keeping only entries of this data set whose test case is not archived.
        Query query = Query.select().alias(TestCaseEntity.class, "testCase")
                .alias(TestDataEntity.class, "testCaseParameter")
                .alias(TestDataEntryEntity.class, "paramEntry")
                .alias(DataSetItemEntity.class, "dataSetItem")
                .join(DataSetItemEntity.class, "dataSetItem.ID = paramEntry.DATA_SET_ITEM_ID")
                .join(TestDataEntity.class, "testCaseParameter.ID = paramEntry.TEST_CASE_PARAMETER_ID")
                .join(TestCaseEntity.class, "testCase.ID = testCaseParameter.TEST_CASE_ID")
                .where("dataSetItem.DATA_SET_ID = ? AND paramEntry.DATA_SET_ITEM_ID IS NOT NULL AND testCase.ARCHIVED = ?", dataSetId, false);

        TestDataEntryEntity[] testDataEntries = activeObjects.find(TestDataEntryEntity.class, query);

        // The set holds test case IDs, despite its name, so several entries of one test case are
        // counted once.
        Set<Integer> parameterIds = new HashSet<>();
        for (TestDataEntryEntity testDataEntry : testDataEntries) {
            parameterIds.add(testDataEntry.getTestCaseParameter().getTestCase().getID());
        }

        return parameterIds.size();
    }

    public Integer nextDataSetIndexByProject(Integer projectId) {
        Query query = Query
                .select()
                .where("PROJECT_ID = ?", projectId)
                .order("INDEX DESC").limit(1);

        DataSetEntity[] dataSets = activeObjects.find(DataSetEntity.class, query);

        if (dataSets.length == 0) {
            return 0;
        }

        DataSetEntity dataSet = dataSets[0];
        return dataSet.getIndex() + 1;
    }

    public Integer nextDataSetItemIndex(DataSetEntity dataSet) {
        Query query = Query
                .select()
                .where("DATA_SET_ID = ?", dataSet.getID())
                .order("INDEX DESC").limit(1);

        DataSetItemEntity[] dataSetItems = activeObjects.find(DataSetItemEntity.class, query);

        if (dataSetItems.length == 0) {
            return 0;
        }

        DataSetItemEntity dataSetItem = dataSetItems[0];
        return dataSetItem.getIndex() + 1;
    }

    public DataSetItemEntity createNewItemForDataSet(DataSetEntity dataSet, String itemName) {
        DataSetItemEntity dataSetItem = activeObjects.create(DataSetItemEntity.class);

        dataSetItem.setDataSet(dataSet);
        // The index is computed from the items already in the data set, placing the new item after
        // the current highest.
        dataSetItem.setIndex(this.nextDataSetItemIndex(dataSet));
        dataSetItem.setName(itemName);
        dataSetItem.save();

        return dataSetItem;
    }

    public DataSetItemEntity loadOrCreateDataSetItemForDataSet(DataSetEntity dataSet, String value) {
        // The given value serves as the item name; an existing item with that name in the data set
        // is reused rather than duplicated.
        DataSetItemEntity dataSetItem = this.loadDataSetItemByDataSet(dataSet, value);

        if (dataSetItem == null) {
            dataSetItem = createNewItemForDataSet(dataSet, value);
        }

        return dataSetItem;
    }

    public DataSetEntity loadOrCreateDataSetByProject(String name, Integer projectId) {
        DataSetEntity dataSet = loadDataSetByNameAndProject(name, projectId);

        if (dataSet == null) {
            // The index is taken before the new row is created so the new data set follows the
            // project's current highest index.
            Integer index = nextDataSetIndexByProject(projectId);

            dataSet = activeObjects.create(DataSetEntity.class);
            dataSet.setProjectId(projectId);
            dataSet.setIndex(index);
            dataSet.setName(name);
            dataSet.save();
        }

        return dataSet;
    }
}
