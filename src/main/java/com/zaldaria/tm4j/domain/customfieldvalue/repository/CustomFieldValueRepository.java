/*
 * Holds the injected ActiveObjects handle and lends it to the static query class, so the query
 * logic keeps no state.
 */
package com.zaldaria.tm4j.domain.customfieldvalue.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CustomFieldValueRepository {

  private final ActiveObjects activeObjects;

  @Autowired
  public CustomFieldValueRepository(ActiveObjects activeObjects) {
    this.activeObjects = activeObjects;
  }

  /**
   * Expects a non-null list, because the query class calls isEmpty on it before anything else.
   */
  public CustomFieldValueEntity[] findCustomFieldValueEntitiesByTestCaseIds(List<Integer> testCaseIds) {
    return FindCustomFieldValueEntitiesByTestCaseIds.run(activeObjects, testCaseIds);
  }
}
