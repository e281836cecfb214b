/*
 * Lets other domains look up custom field value entities by test case id. The id list goes to the
 * search service, and the entity array it returns comes back unchanged.
 */
package com.zaldaria.tm4j.domain.customfieldvalue;

import com.zaldaria.tm4j.domain.customfieldvalue.service.search.CustomFieldValueSearchService;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomFieldValueFacade {

  private final CustomFieldValueSearchService customFieldValueSearchService;

  @Autowired
  public CustomFieldValueFacade(CustomFieldValueSearchService customFieldValueSearchService) {
    this.customFieldValueSearchService = customFieldValueSearchService;
  }

  /**
   * An empty id list yields an empty array from the query class further down, without any query
   * being run.
   */
  public CustomFieldValueEntity[] findCustomFieldValueEntitiesByTestCaseIds(List<Integer> testCaseIds) {
    return customFieldValueSearchService.findCustomFieldValueEntitiesByTestCaseIds(testCaseIds);
  }
}
