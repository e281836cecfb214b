/*
 * Finds the test data entries that belong to one data set item through Active Objects.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.DataSetItemEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestDataDAO {

    private final ActiveObjects activeObjects;

    @Autowired
    public TestDataDAO(@ComponentImport final ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Matches DATA_SET_ITEM_ID against the item's ID with no ordering. A null item fails on
     * getID().
     */
    public TestDataEntryEntity[] filterByDataSetItem(final DataSetItemEntity dataSetItem) {
        final Query query = Query.select().where("DATA_SET_ITEM_ID = ?", dataSetItem.getID());
        return activeObjects.find(TestDataEntryEntity.class, query);
    }
}
