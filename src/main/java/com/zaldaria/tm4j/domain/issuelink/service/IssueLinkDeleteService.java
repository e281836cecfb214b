/*
 * Wraps the issue link repository deletes in a ServiceResult for the facade. It calls the
 * repository first and builds the result only after the call returns, with no validation of the
 * ids.
 */
package com.zaldaria.tm4j.domain.issuelink.service;

import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.issuelink.repository.IssueLinkRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IssueLinkDeleteService {

  private final IssueLinkRepository issueLinkRepository;

  @Autowired
  public IssueLinkDeleteService(IssueLinkRepository issueLinkRepository) {
    this.issueLinkRepository = issueLinkRepository;
  }

  /**
   * The result does not report how many links were removed. A failure inside the repository
   * surfaces as an exception rather than as a result.
   */
  public ServiceResult deleteIssueLinkByTestExecutionIds(List<Integer> testExecutionIds) {
    issueLinkRepository.deleteIssueLinkByTestExecutionIds(testExecutionIds);
    return ServiceResult.build();
  }

  public ServiceResult deleteIssueLinkByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
    issueLinkRepository.deleteIssueLinkByTestExecutionStepIds(testExecutionStepIds);
    return ServiceResult.build();
  }
}
