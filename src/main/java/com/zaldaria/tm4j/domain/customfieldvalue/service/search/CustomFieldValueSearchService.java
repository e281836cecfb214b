/*
 * Sits between the facade and the repository for custom field value lookups. It passes test case
 * ids down and returns the entity array unchanged, adding no filtering or caching of its own.
 */
package com.zaldaria.tm4j.domain.customfieldvalue.service.search;

import com.zaldaria.tm4j.domain.customfieldvalue.repository.CustomFieldValueRepository;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomFieldValueSearchService {

  private final CustomFieldValueRepository customFieldValueRepository;

  @Autowired
  public CustomFieldValueSearchService(CustomFieldValueRepository customFieldValueRepository) {
    this.customFieldValueRepository = customFieldValueRepository;
  }

  /**
   * The list reaches the repository as given, so a null list fails at the isEmpty check in the
   * query class.
   */
  public CustomFieldValueEntity[] findCustomFieldValueEntitiesByTestCaseIds(List<Integer> testCaseIds) {
    return customFieldValueRepository.findCustomFieldValueEntitiesByTestCaseIds(testCaseIds);
  }
}
