/*
 * Loads custom field values recorded on test script results, each with its custom field definition
 * and that field's options, and groups them by test script result id. The public method first runs
 * the value query joined to the custom field table. addCustomFieldOptions then queries the options
 * of the distinct fields found and sets them on each value's nested field DTO. Both queries go,
 * with their id lists, through QueryUtils.findUsingPartitionFunction and the injected accessor.
 */
package com.briledex.testmanager.service.reports.dao;

import com.zaldaria.tm4j.reports.dto.CustomFieldOptionReportDTO;
import com.zaldaria.tm4j.reports.dto.CustomFieldReportDTO;
import com.zaldaria.tm4j.reports.dto.CustomFieldValueReportDTO;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.querydsl.core.types.Projections;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_OPTION;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_VALUE;
import static java.util.Objects.requireNonNull;

@Component
@Transactional
public class CustomFieldValueReportDAO {

    /**
     * This is injected and checked non-null at construction, and both the value query and the
     * option query run through it.
     */
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public CustomFieldValueReportDAO(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = requireNonNull(databaseAccessor);
    }

    /**
     * The nested bean projection aliased customField builds a CustomFieldReportDTO for each row
     * from the joined CUSTOM_FIELD columns. Because the join is an inner join, a value whose
     * custom field row is absent is left out of the result. All five typed value columns are
     * projected on every row.
     */
    public Map<Number, List<CustomFieldValueReportDTO>> getAllGroupedByTestScriptResultIds(List<Number> testScriptResultIds) {
        Function<List<?>, List<?>> findCustomFieldValuesFn = partition -> databaseAccessor.run(connection ->
                connection.select(Projections.bean(CustomFieldValueReportDTO.class,
                                CUSTOM_FIELD_VALUE.testScriptResultId().as("testScriptResultId"),
                                CUSTOM_FIELD_VALUE.stringValue().as("stringValue"),
                                CUSTOM_FIELD_VALUE.intValue().as("intValue"),
                                CUSTOM_FIELD_VALUE.dateValue().as("dateValue"),
                                CUSTOM_FIELD_VALUE.booleanValue().as("booleanValue"),
                                CUSTOM_FIELD_VALUE.decimalValue().as("decimalValue"),
                                Projections.bean(CustomFieldReportDTO.class,
                                                CUSTOM_FIELD.id().as("id"),
                                                CUSTOM_FIELD.name().as("name"),
                                                CUSTOM_FIELD.type().as("type"),
                                                CUSTOM_FIELD.index().as("index"),
                                                CUSTOM_FIELD.archived().as("archived"))
                                        .as("customField")))
                        .from(CUSTOM_FIELD_VALUE)
                        .where(CUSTOM_FIELD_VALUE.testScriptResultId().in(partition))
                        .innerJoin(CUSTOM_FIELD_VALUE.customField(), CUSTOM_FIELD)
                        .fetch());

        List<CustomFieldValueReportDTO> customFieldValueReportDTOS =
                (List<CustomFieldValueReportDTO>) QueryUtils.findUsingPartitionFunction(findCustomFieldValuesFn, testScriptResultIds);

        // This changes the nested customField DTOs in place, so the grouped lists returned below
        // already carry their options.
        addCustomFieldOptions(customFieldValueReportDTOS);

        return customFieldValueReportDTOS.stream().collect(Collectors.groupingBy(CustomFieldValueReportDTO::getTestScriptResultId));
    }

    private void addCustomFieldOptions(List<CustomFieldValueReportDTO> customFieldValueReportDTOS) {
        // distinct() keeps one id per field, so a field shared by many values is looked up only
        // once: values for fields [5,5,7] query ids [5,7].
        List<Integer> customFieldIds = customFieldValueReportDTOS.stream().map(cfv -> cfv.getCustomField().getId()).distinct().collect(Collectors.toList());

        Function<List<?>, List<?>> findCustomFieldOptions = objects -> databaseAccessor.run(connection ->
                connection.select(Projections.bean(CustomFieldOptionReportDTO.class,
                                CUSTOM_FIELD_OPTION.id().as("id"),
                                CUSTOM_FIELD_OPTION.name().as("name"),
                                CUSTOM_FIELD_OPTION.customFieldId().as("customFieldId")))
                        .from(CUSTOM_FIELD_OPTION)
                        .where(CUSTOM_FIELD_OPTION.customFieldId().in(objects))
                        .fetch());

        List<CustomFieldOptionReportDTO> customFieldOptionReportDTOS =
                (List<CustomFieldOptionReportDTO>) QueryUtils.findUsingPartitionFunction(findCustomFieldOptions, customFieldIds);

        Map<Integer, List<CustomFieldOptionReportDTO>> customFieldOptionsGroupedByCustomFieldId = customFieldOptionReportDTOS.stream()
                .collect(Collectors.groupingBy(CustomFieldOptionReportDTO::getCustomFieldId));

        // Values of the same field hold separate CustomFieldReportDTO instances, one per row, so
        // each gets its own setOptions call with the same shared list. A field with no option rows
        // gets null, because Map.get returns null for an absent key.
        customFieldValueReportDTOS.forEach(cfv -> cfv.getCustomField().setOptions(customFieldOptionsGroupedByCustomFieldId.get(cfv.getCustomField().getId())));
    }

}
