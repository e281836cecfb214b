/*
 * Reads and writes a test case's test data rows. Reading sorts the rows by ID and formats each one
 * with TestDataUtils. Writing takes the DTO's list of row maps and drops empty rows. It then
 * deletes saved rows whose id is not sent, loads or creates each remaining row, and saves or
 * removes its entries key by key. Last, it deletes entries whose names are no longer keys of their
 * row. A row map has an optional "id" plus keys whose values are maps with a "type" and either a
 * "value" or a "dataSetItemId".
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.DataSetItemEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.TestDataService;
import com.briledex.testmanager.service.utils.TestDataUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Entity;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class TestDataFieldMappingRule implements FieldMappingRule {

    /**
     * Set only by the one-argument constructor. The no-argument form leaves it null, which is
     * enough for reading, but the write path calls this service.
     */
    private TestDataService testDataService;

    public TestDataFieldMappingRule() {
    }

    public TestDataFieldMappingRule(TestDataService testDataService) {
        this.testDataService = testDataService;
    }

    @Override
    public String getFieldName() {
        return "testData";
    }

    @Override
    public String getMappedFieldName() {
        return "testData";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        TestCaseEntity testCase = (TestCaseEntity) entity;
        Stream<TestDataEntity> orderedTestData =
                Arrays.stream(testCase.getTestData())
                        .sorted(Comparator.comparing(Entity::getID));
        // Yields one formatted element per test data row in ID order, and an empty list when the
        // test case has none.
        return orderedTestData
                .map(testData -> TestDataUtils.formatTestData(testData))
                .collect(Collectors.toList());
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        List<TestDataEntity> parameters = new ArrayList<>();
        TestCaseEntity testCase = (TestCaseEntity) entity;
        // An unchecked cast: the DTO value must be a list of maps.
        List<Map<String, Object>> paramValues = rejectEmptyParameterEntries((List<Map<String, Object>>) value);

        ActiveObjects ao = dtoMapper.getActiveObjects();
        // Runs before any update and compares the saved row IDs of this test case with the ids
        // sent. Saved IDs 4 and 5 with request ids [4] delete row 5.
        handleDeletedParameters(paramValues, testCase, ao);
        for (Map<String, Object> param : paramValues) {
            // The service resolves the row for this map, loading an existing one or creating one
            // for the test case.
            TestDataEntity testCaseParameter = testDataService.loadOrCreateTestData(testCase, param);
            for (String key : param.keySet()) {
                String fieldName = key.trim();
                // The id identifies the row and is never stored as an entry.
                if (fieldName.equals("id")) {
                    continue;
                }
                // A blank value removes any existing entry with that name instead of saving an
                // empty one.
                if (isValueEmpty(param, key)){
                    deleteParamEntryIfExists(testCaseParameter, fieldName, ao);
                    continue;
                }
                // Entry names use the trimmed key, but the untrimmed key is still used to read the
                // value map from the row.
                TestDataEntryEntity testCaseParameterEntry =
                        testDataService.findOrCreateParamEntry(testCaseParameter, fieldName);
                setParameterEntryValue(ao, param, key, testCaseParameterEntry);
                testCaseParameterEntry.save();
            }
            parameters.add(testCaseParameter);
        }

        // Runs after all saves, and only for rows that carried an id.
        handleDeletedParamEntries(paramValues, ao);
        return parameters;
    }

    /**
     * Keeps a row if at least one of its values passes. A free_text_input map passes only with a
     * value key, and any non-map value, including the id, passes. So {id:3,
     * a:{type:free_text_input}} is kept because of its id, while {a:{type:free_text_input}} is
     * dropped.
     */
    private List<Map<String, Object>> rejectEmptyParameterEntries(List<Map<String, Object>> paramValues) {
        return paramValues.stream().filter(param -> param.values().stream().filter(values -> {
            if (values instanceof Map && ((Map)values).get("type").equals("free_text_input")) {
                return ((Map)values).containsKey("value");
            }
            return true;
        }).count() > 0).collect(Collectors.toList());
    }

    private void deleteParamEntryIfExists(TestDataEntity testCaseParameter, String fieldName, ActiveObjects ao) {
        TestDataEntryEntity paramEntry = testDataService.findParamEntry(testCaseParameter, fieldName);
        if (paramEntry != null){
            ao.delete(paramEntry);
        }
    }

    /**
     * Every non-id value must be a map with a type. For free_text_input the value is checked; for
     * every other type the dataSetItemId is checked.
     */
    private boolean isValueEmpty(Map<String, Object> param, String key) {
        Map map = (Map) param.get(key);
        if (map.get("type").equals("free_text_input")) {
            boolean freeTextInputIsEmpty = map.get("value") == null;
            return freeTextInputIsEmpty;
        } else {
            boolean dataSetItemIsEmpty = map.get("dataSetItemId") == null;
            return dataSetItemIsEmpty;
        }
    }

    private void setParameterEntryValue(ActiveObjects ao, Map<String, Object> param, String key, TestDataEntryEntity testCaseParameterEntry) {
        Map paramValue = (Map) param.get(key);
        // The index is set before the value check, and the cast requires an Integer.
        testCaseParameterEntry.setIndex((Integer) paramValue.get("index"));
        if (paramValue.get("type").equals("free_text_input")) {
            if (paramValue.get("value") != null) {
                testCaseParameterEntry.setValue(paramValue.get("value").toString());
            }
        } else {
            if (paramValue.get("dataSetItemId") != null) {
                // Going through toString and parseInt accepts either an integer or its string
                // form, such as 12 or "12".
                Integer dataSetItemId = Integer.parseInt(paramValue.get("dataSetItemId").toString());
                DataSetItemEntity dataSetItem = ao.get(DataSetItemEntity.class, dataSetItemId);
                testCaseParameterEntry.setDataSetItem(dataSetItem);
            }
        }
    }

    private void handleDeletedParamEntries(List<Map<String, Object>> paramValues, ActiveObjects ao) {
        for (Map<String, Object> param : paramValues) {
            if (param.containsKey("id")) {
                // The id is parsed through toString, so numeric and string ids both work.
                TestDataEntity testCaseParam = ao.get(TestDataEntity.class, Integer.parseInt(param.get("id").toString()));
                deleteParamEntries(testCaseParam, param, ao);
            }
        }
    }

    private void deleteParamEntries(TestDataEntity testCaseParameter, Map<String, Object> param, ActiveObjects ao) {
        for (TestDataEntryEntity paramEntry : testCaseParameter.getEntries()) {
            // Entries are matched against the row's trimmed keys. An entry whose name is not a
            // trimmed key is deleted.
            if (param.keySet().stream().noneMatch(key -> key.trim().equals(paramEntry.getName()))) {
                ao.delete(paramEntry);
            }
        }
    }

    private void handleDeletedParameters(List<Map<String, Object>> paramValues, TestCaseEntity testCase, ActiveObjects ao) {
        // Saved rows are read directly from the table by TEST_CASE_ID, not through the test case
        // relation.
        List<Integer> savedTestCaseParameterIds = getParameterIds(testCase, ao);
        List<Integer> paramValueIds = getParamValueIds(paramValues);
        for (Integer savedParamId : savedTestCaseParameterIds) {
            if (!paramValueIds.contains(savedParamId)) {
                // Removal goes through the service by id rather than through ao.delete.
                testDataService.delete(savedParamId);
            }
        }
    }

    private List<Integer> getParamValueIds(List<Map<String, Object>> paramValues) {
        List<Integer> paramValueIds = new ArrayList<>();
        for (Map<String, Object> paramValue : paramValues) {
            if (paramValue.containsKey("id")) {
                paramValueIds.add(Integer.parseInt(paramValue.get("id").toString()));
            }
        }
        return paramValueIds;
    }

    private List<Integer> getParameterIds(TestCaseEntity testCase, ActiveObjects ao) {
        List<Integer> parameterIds = new ArrayList<>();
        // Streams only this test case's rows, and the callback collects their IDs.
        ao.stream(TestDataEntity.class, Query.select().where("TEST_CASE_ID = ?", testCase.getID()),
                new EntityStreamCallback<TestDataEntity, Integer>() {
                    @Override
                    public void onRowRead(TestDataEntity testDataEntity) {
                        parameterIds.add(testDataEntity.getID());
                    }
                });
        return parameterIds;
    }
}
