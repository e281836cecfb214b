/*
 * Removes stored custom field values linked to test executions or to test execution steps by
 * passing the id list to the repository. It then returns ServiceResult.build(), which is created
 * only after the repository call returns and carries nothing about how many rows were removed.
 */
package com.zaldaria.tm4j.domain.customfields.service;

import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.customfields.repository.CustomFieldRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomFieldDeleteService {

  private final CustomFieldRepository customFieldRepository;

  @Autowired
  public CustomFieldDeleteService(CustomFieldRepository customFieldRepository) {
    this.customFieldRepository = customFieldRepository;
  }

  /**
   * Any exception thrown by the repository propagates before the result is built.
   */
  public ServiceResult deleteCustomFieldValueByTestExecutionIds(List<Integer> testExecutionIds) {
    customFieldRepository.deleteCustomFieldValueByTestExecutionIds(testExecutionIds);
    return ServiceResult.build();
  }

  public ServiceResult deleteCustomFieldValueByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
    customFieldRepository.deleteCustomFieldValueByTestExecutionStepIds(testExecutionStepIds);
    return ServiceResult.build();
  }
}
