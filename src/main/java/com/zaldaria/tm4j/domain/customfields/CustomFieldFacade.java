/*
 * Gives other domains a way to delete custom field values tied to test executions or test
 * execution steps, forwarding each id list to CustomFieldDeleteService and returning its
 * ServiceResult unchanged.
 */
package com.zaldaria.tm4j.domain.customfields;

import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.customfields.service.CustomFieldDeleteService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Custom Field Facade is responsible for working as a Facade to various services on Custom
 * Fields Domain and other domains.
 */
@Service
public class CustomFieldFacade {

    private final CustomFieldDeleteService customFieldDeleteService;

    @Autowired
    public CustomFieldFacade(CustomFieldDeleteService customFieldDeleteService) {
        this.customFieldDeleteService = customFieldDeleteService;
    }

    /**
     * Returns the raw ServiceResult type, so callers get no typed result; the two methods differ
     * only in which kind of id the list holds.
     */
    public ServiceResult deleteCustomFieldValueByTestExecutionIds(List<Integer> testExecutionIds) {
        return customFieldDeleteService.deleteCustomFieldValueByTestExecutionIds(testExecutionIds);
    }

    public ServiceResult deleteCustomFieldValueByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
        return customFieldDeleteService.deleteCustomFieldValueByTestExecutionStepIds(testExecutionStepIds);
    }
}
