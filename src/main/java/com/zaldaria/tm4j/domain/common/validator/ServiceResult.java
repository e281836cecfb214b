package com.zaldaria.tm4j.domain.common.validator;

import java.util.List;

/**
 * Pairs an optional payload with a ValidationResult. Validity comes only from the
 * ValidationResult, never from whether a result is set.
 */
public class ServiceResult<T> {
    private T result;

    private ValidationResult validationResult;

    /**
     * The result stays null.
     */
    private ServiceResult(ValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    private ServiceResult(ValidationResult validationResult, T result) {
        this.validationResult = validationResult;
        this.result = result;
    }

    /**
     * Gets a fresh ValidationResult with no messages, so it is always valid.
     */
    private ServiceResult(T result) {
        this.validationResult = new ValidationResult();

        this.result = result;
    }

    /**
     * Build a ServiceResult with a valid ValidationResult (i.e., a valid ServiceResult).
     * The result field is left empty.
     *
     * @param <T>
     * @return a empty ServiceResult that is valid.
     */
    public static <T> ServiceResult<T> build() {
        return build(ValidationResult.empty());
    }

    /**
     * Builds a ServiceResult with {@code validationResult}.
     * @param validationResult
     * @param <T>
     * @return a ServiceResult that may be valid or not.
     */
    public static <T> ServiceResult<T> build(ValidationResult validationResult) {
        return new ServiceResult<>(validationResult);
    }


    /**
     * Build a valid ServiceResult and put {@code result} field the supplied value. This is suitable
     * method when the caller knows that it's building a valid ServiceResult.
     * @param result
     * @param <T>
     * @return a valid ServiceResult with {@code result} field set to {@code result}
     */
    public static <T> ServiceResult<T> build(T result) {
        return new ServiceResult<>(result);
    }

    /**
     * Build a ServiceResult with {@code result} field set to passed value and the given
     * validation result.
     *
     * @param validationResult
     * @param result
     * @param <T>
     * @return a ServiceResult that may be valid or not.
     */
    public static <T> ServiceResult<T> build(ValidationResult validationResult, T result) {
        return new ServiceResult<>(validationResult, result);
    }

    public T getResult() {
        return result;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    /**
     * Throws NullPointerException if the object was built with a null ValidationResult.
     */
    public boolean isValid() {
        return getValidationResult().isValid();
    }

    /**
     * Returns only the messages of invalid entries; the list is empty when valid.
     */
    public List<String> getErrorMessages() {
        return getValidationResult().getErrorMessages();
    }
}
