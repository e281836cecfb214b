/*
 * Loads custom field value entities whose TEST_CASE_ID column holds any of the given ids, using an
 * ActiveObjects select with an IN clause built by QueryUtils.
 */
package com.zaldaria.tm4j.domain.customfieldvalue.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;

import net.java.ao.Query;

public class FindCustomFieldValueEntitiesByTestCaseIds {

  public static CustomFieldValueEntity[] run(ActiveObjects activeObjects, List<Integer> testCaseIds) {
    // An empty list returns a new zero-length array and skips the database round trip.
    if (testCaseIds.isEmpty()) {
      return new CustomFieldValueEntity[0];
    }
    return activeObjects.find(CustomFieldValueEntity.class, QueryUtils.addInClause(Query.select(), "TEST_CASE_ID",
      testCaseIds));
  }
}
