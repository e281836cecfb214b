/*
 * Loads TestCaseEntity rows for a list of ids through ActiveObjects, in ascending ID order.
 */
package com.zaldaria.tm4j.domain.testcase.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;

import net.java.ao.Query;

public class GetTestCaseEntitiesByIds {

    public static TestCaseEntity[] run(ActiveObjects activeObjects,
                                       List<Integer> testCaseIds) {
        // An empty id list returns at once, so no query with an empty IN clause is built.
        if (testCaseIds.isEmpty()) {
            return new TestCaseEntity[0];
        }

        // Ordering by ID makes the array order stable whatever the input list order is.
        Query query = QueryUtils.addInClause(Query.select(), "ID", testCaseIds).order("ID");
        return activeObjects.find(TestCaseEntity.class, query);
    }
}
