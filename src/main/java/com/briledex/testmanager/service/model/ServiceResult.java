/*
 * Pairs a validation outcome with an optional result and an optional total count. Each constructor
 * sets one more field than the one before it. The first leaves the result null, and only the
 * three-argument form sets totalCount, which otherwise stays null.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.service.validation.ValidationResult;

public class ServiceResult<T> {

    private T result;
    private ValidationResult validationResult;
    private Long totalCount;

    public ServiceResult(ValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    public ServiceResult(ValidationResult validationResult, T result) {
        this.validationResult = validationResult;
        this.result = result;
    }

    public ServiceResult(ValidationResult validationResult, T result, Long totalCount) {
        this(validationResult, result);
        this.totalCount = totalCount;
    }

    public T getResult() {
        return result;
    }

    /**
     * Only the result can change after construction; the validation result and the count are
     * fixed.
     */
    public void setResult(T result) {
        this.result = result;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public Long getTotalCount() {
        return totalCount;
    }
}
