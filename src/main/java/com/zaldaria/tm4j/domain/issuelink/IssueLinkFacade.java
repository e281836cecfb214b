/*
 * Entry point for other domains to remove issue links attached to whole test executions or to
 * single execution steps. Each method passes its id list to the delete service and returns that
 * service's ServiceResult as is.
 */
package com.zaldaria.tm4j.domain.issuelink;

import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.issuelink.service.IssueLinkDeleteService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IssueLinkFacade {

  private final IssueLinkDeleteService issueLinkDeleteService;

  @Autowired
  public IssueLinkFacade(IssueLinkDeleteService issueLinkDeleteService) {
    this.issueLinkDeleteService = issueLinkDeleteService;
  }
  
  public ServiceResult deleteIssueLinkByTestExecutionIds(List<Integer> testExecutionIds) {
    return issueLinkDeleteService.deleteIssueLinkByTestExecutionIds(testExecutionIds);
  }

  /**
   * Step ids are matched against a different column than execution ids, so swapping the two lists
   * would delete the wrong links.
   */
  public ServiceResult deleteIssueLinkByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
    return issueLinkDeleteService.deleteIssueLinkByTestExecutionStepIds(testExecutionStepIds);
  }
}
