/*
 * Fetches the values of non-archived custom fields for a batch of test runs, test cases or test
 * results, and groups them by owner id. The three methods run the same query shape and differ only
 * in which owner column is selected and filtered with IN. They return raw QueryDSL tuples holding
 * the field id, name, type and index, the typed value columns, and the owner id. Callers read each
 * tuple entry with the same TQLTables expression used in the select.
 */
package com.briledex.testmanager.dao;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.Tuple;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomFieldValueDAO {

    private DatabaseAccessor databaseAccessor;

    @Autowired
    public CustomFieldValueDAO(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Only ids with at least one value appear as map keys, so a test run without values is absent
     * rather than mapped to an empty list. A field whose archived flag is null counts as active.
     */
    public Map<Integer, List<Tuple>> loadGroupedByTestRun(List<Integer> testRunIds) {
        List<Tuple> customFieldValues = databaseAccessor.run(connection -> connection
            .select(TQLTables.CUSTOM_FIELD.id(),
                TQLTables.CUSTOM_FIELD.name(),
                TQLTables.CUSTOM_FIELD.type(),
                TQLTables.CUSTOM_FIELD.index(),
                TQLTables.CUSTOM_FIELD_VALUE.booleanValue(),
                TQLTables.CUSTOM_FIELD_VALUE.dateValue(),
                TQLTables.CUSTOM_FIELD_VALUE.decimalValue(),
                TQLTables.CUSTOM_FIELD_VALUE.intValue(),
                TQLTables.CUSTOM_FIELD_VALUE.stringValue(),
                TQLTables.CUSTOM_FIELD_VALUE.testRunId())
            .from(TQLTables.CUSTOM_FIELD_VALUE)
            .where(TQLTables.CUSTOM_FIELD.archived().isFalse().or(TQLTables.CUSTOM_FIELD.archived().isNull()))
            .where(TQLTables.CUSTOM_FIELD_VALUE.testRunId().in(testRunIds))
            .innerJoin(TQLTables.CUSTOM_FIELD_VALUE.customField(), TQLTables.CUSTOM_FIELD)
            .fetch()
        );

        // The owner id goes through toString and Integer.valueOf, so the key is an Integer
        // whatever numeric type the driver returns; a Long 42, for instance, becomes Integer 42.
        // Within each list the tuples keep their fetch order, and the query sets no ORDER BY.
        return customFieldValues.stream().collect(
            Collectors.groupingBy(
                cfv -> Integer.valueOf(cfv.get(TQLTables.CUSTOM_FIELD_VALUE.testRunId()).toString())));
    }

    /**
     * Same query as for test runs, keyed by testCaseId. A test case with values for several fields
     * gets one tuple per value in its list.
     */
    public Map<Integer, List<Tuple>> loadGroupedByTestCase(List<Integer> testCaseIds) {
        List<Tuple> customFieldValues = databaseAccessor.run(connection -> connection
            .select(TQLTables.CUSTOM_FIELD.id(),
                TQLTables.CUSTOM_FIELD.name(),
                TQLTables.CUSTOM_FIELD.type(),
                TQLTables.CUSTOM_FIELD.index(),
                TQLTables.CUSTOM_FIELD_VALUE.booleanValue(),
                TQLTables.CUSTOM_FIELD_VALUE.dateValue(),
                TQLTables.CUSTOM_FIELD_VALUE.decimalValue(),
                TQLTables.CUSTOM_FIELD_VALUE.intValue(),
                TQLTables.CUSTOM_FIELD_VALUE.stringValue(),
                TQLTables.CUSTOM_FIELD_VALUE.testCaseId())
            .from(TQLTables.CUSTOM_FIELD_VALUE)
            .where(TQLTables.CUSTOM_FIELD.archived().isFalse().or(TQLTables.CUSTOM_FIELD.archived().isNull()))
            .where(TQLTables.CUSTOM_FIELD_VALUE.testCaseId().in(testCaseIds))
            .innerJoin(TQLTables.CUSTOM_FIELD_VALUE.customField(), TQLTables.CUSTOM_FIELD)
            .fetch()
        );

        return customFieldValues.stream().collect(
            Collectors.groupingBy(cfv-> Integer.valueOf(cfv.get(TQLTables.CUSTOM_FIELD_VALUE.testCaseId()).toString())));
    }

    /**
     * Same pattern, keyed by testResultId. The toString call in the key cannot meet a null,
     * because the IN filter only admits rows whose testResultId is in the list.
     */
    public Map<Integer, List<Tuple>> loadGroupedByTestResult(List<Integer> testResultIds) {
        List<Tuple> customFieldValues = databaseAccessor.run(connection -> connection
            .select(TQLTables.CUSTOM_FIELD.id(),
                TQLTables.CUSTOM_FIELD.name(),
                TQLTables.CUSTOM_FIELD.type(),
                TQLTables.CUSTOM_FIELD.index(),
                TQLTables.CUSTOM_FIELD_VALUE.booleanValue(),
                TQLTables.CUSTOM_FIELD_VALUE.dateValue(),
                TQLTables.CUSTOM_FIELD_VALUE.decimalValue(),
                TQLTables.CUSTOM_FIELD_VALUE.intValue(),
                TQLTables.CUSTOM_FIELD_VALUE.stringValue(),
                TQLTables.CUSTOM_FIELD_VALUE.testResultId())
            .from(TQLTables.CUSTOM_FIELD_VALUE)
            .where(TQLTables.CUSTOM_FIELD.archived().isFalse().or(TQLTables.CUSTOM_FIELD.archived().isNull()))
            .where(TQLTables.CUSTOM_FIELD_VALUE.testResultId().in(testResultIds))
            .innerJoin(TQLTables.CUSTOM_FIELD_VALUE.customField(), TQLTables.CUSTOM_FIELD)
            .fetch()
        );

        return customFieldValues.stream().collect(
            Collectors.groupingBy(
                cfv -> Integer.valueOf(cfv.get(TQLTables.CUSTOM_FIELD_VALUE.testResultId()).toString())));
    }
}
