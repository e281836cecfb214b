/*
 * Builds the EntityMapper that shapes test case entities returned by a TQL search. It pairs two
 * mapping rules, one for labels and one for custom field values, with the entities being mapped,
 * rejects a fixed set of fields, and narrows the output to the caller's field list when one is
 * given.
 */
package com.zaldaria.tm4j.domain.testcase.fieldsresolver;

import com.zaldaria.tm4j.domain.customfieldvalue.CustomFieldValueFacade;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.CustomFieldValuesFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.mapper.rule.LabelsFieldMappingRule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestCaseFieldsResolver {

    private final ActiveObjects activeObjects;
    private final CustomFieldValueFacade customFieldValueFacade;

    @Autowired
    public TestCaseFieldsResolver(ActiveObjects activeObjects, CustomFieldValueFacade customFieldValueFacade) {
        this.activeObjects = activeObjects;
        this.customFieldValueFacade = customFieldValueFacade;
    }

    /**
     * Both rules get the whole entity array, and the custom field rule also gets a function from
     * each value to its owning test case id and a lookup of values by test case ids.
     */
    public EntityMapper resolveForSearchTestCasesByTQL(TestCaseEntity[] testCaseEntities, String fields) {
        FieldMappingRule[] fieldMappingRules = {
                new LabelsFieldMappingRule(testCaseEntities, activeObjects),
                new CustomFieldValuesFieldMappingRule(
                        testCaseEntities,
                        cfv -> cfv.getTestCase().getID(),
                        customFieldValueFacade::findCustomFieldValueEntitiesByTestCaseIds
                )
        };
        // These three fields are rejected whatever the caller asks for, because the reject step
        // runs on every mapper before any filter.
        FieldMatcher defaultRejectedFields = new FieldMatcher("testResults,status.group,priority.group");
        EntityMapper entityMapper = new EntityMapper(fieldMappingRules).reject(defaultRejectedFields);
        // A null or empty field list skips the filter, so the mapper keeps only the default
        // rejection.
        if (fields != null && !fields.isEmpty()) {
            entityMapper.filter(new FieldMatcher(fields));
        }
        return entityMapper;
    }
}
