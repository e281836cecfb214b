/*
 * Manages a project's data sets through DataSetDAO and returns them as field maps. When a single
 * data set is updated, the items it had before the save are compared with the items it has after.
 * For every item that no longer exists, TestDataService deletes the test data entries that
 * referred to it. The class is marked @Transactional for Active Objects, like the other services
 * here.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.briledex.testmanager.dao.DataSetDAO;
import com.briledex.testmanager.model.activeobjects.DataSetEntity;
import com.briledex.testmanager.model.activeobjects.DataSetItemEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.utils.EntityUtils;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class DataSetService {

    private final DataSetDAO dataSetDAO;
    private final TestDataService testDataService;

    @Autowired
    public DataSetService(DataSetDAO dataSetDAO, TestDataService testDataService) {
        this.dataSetDAO = dataSetDAO;
        this.testDataService = testDataService;
    }

    public List<Map<String, Object>> getAllDataSets(int projectId) {
        DataSetEntity[] dataSets = dataSetDAO.getDataSetsByProject(projectId);
        return new EntityMapper().mapAll(dataSets);
    }

    public Map<String, Object> save(Map<String, Object> dataSetFields) {
        DataSetEntity dataSet = dataSetDAO.save(dataSetFields);
        return new EntityMapper().mapFields(dataSet);
    }

    /**
     * Declares that an integrity constraint violation from the DAO delete is passed on to the
     * caller and not handled here.
     */
    public void delete(int id) throws SQLIntegrityConstraintViolationException {
        dataSetDAO.delete(id);
    }

    public Map<String, Object> update(int id, Map<String, Object> dataSetFields) {
        // The old items must be loaded before the save, because after the save the data set
        // reports only its new items and the removed ones could no longer be found.
        DataSetItemEntity[] oldDataSetItems = dataSetDAO.loadItems(id);
        DataSetEntity dataSet = dataSetDAO.save(dataSetFields);
        removeDeletedDataSetItemsDependencies(oldDataSetItems, dataSet.getItems());
        return new EntityMapper().mapFields(dataSet);
    }

    /**
     * Returns whatever count the DAO's not-archived test case query gives for this data set.
     */
    public Integer getDependentTestCasesCount(int dataSetId) {
        return dataSetDAO.notArchivedTestCaseCount(dataSetId);
    }

    /**
     * An old item whose id is not among the new item ids has been removed. For example, old ids 1,
     * 2, 3 and new ids 1, 3 delete only the test data entries of item 2. New items need no
     * handling.
     */
    private void removeDeletedDataSetItemsDependencies(DataSetItemEntity[] dataSetItems,
                                                       DataSetItemEntity[] upToDateDataSetItems) {
        List<Integer> updatedDataSetItemIds = EntityUtils.extractIds(upToDateDataSetItems);
        for (DataSetItemEntity dataSetItem : dataSetItems) {
            if (!updatedDataSetItemIds.contains(dataSetItem.getID())) {
                testDataService.deleteTestDataEntriesByDataSetItem(dataSetItem);
            }
        }
    }

    /**
     * Each map is saved on its own. Unlike update(), no old items are compared, so test data tied
     * to items dropped here is not removed.
     */
    public void updateAll(List<Map<String, Object>> dataSetFields) {
        for (Map<String, Object> dataSet : dataSetFields) {
            dataSetDAO.save(dataSet);
        }
    }
}
