/*
 * Deletes custom field values for lists of test execution ids or test execution step ids, passing
 * the injected DatabaseAccessor to one dedicated query class for each kind of id.
 */
package com.zaldaria.tm4j.domain.customfields.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CustomFieldRepository {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public CustomFieldRepository(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    public void deleteCustomFieldValueByTestExecutionIds(List<Integer> testExecutionIds) {
        DeleteCustomFieldValueByTestExecutionIds.run(databaseAccessor, testExecutionIds);
    }

    /**
     * Step ids are matched against a different column than execution ids, so the two lists cannot
     * be swapped.
     */
    public void deleteCustomFieldValueByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
        DeleteCustomFieldValueByTestExecutionStepIds.run(databaseAccessor, testExecutionStepIds);
    }
}
