/*
 * Flattens a test data entity into a map that holds its ID and, for each entry, a nested map of
 * value, type and index keyed by the entry name.
 */
package com.briledex.testmanager.service.utils;

import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

public class TestDataUtils {

    public static final String FREE_TEXT_INPUT = "free_text_input";
    public static final String DATA_SET_TYPE = "data_set";

    public static Map<String, Object> formatTestData(TestDataEntity testData) {
        // Entries that share a name overwrite each other, so the later one in getEntries wins. An
        // entry named "id" replaces the stored ID.
        return new HashedMap() {{
            put("id", testData.getID());
            for (TestDataEntryEntity testDataEntry : testData.getEntries()) {
                // Data-set entries take their value from the linked item's name and keep that
                // item's ID. All other entries use their own stored value.
                if (testDataEntry.getDataSetItem() != null) {
                    put(testDataEntry.getName(), new HashedMap() {{
                        put("dataSetItemId", testDataEntry.getDataSetItem().getID());
                        put("value", testDataEntry.getDataSetItem().getName());
                        put("type", DATA_SET_TYPE);
                        put("index", testDataEntry.getIndex());
                    }});
                } else {
                    put(testDataEntry.getName(), new HashedMap() {{
                        put("value", testDataEntry.getValue());
                        put("type", FREE_TEXT_INPUT);
                        put("index", testDataEntry.getIndex());
                    }});
                }
            }
        }};
    }
}
