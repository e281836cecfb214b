/*
 * Wraps a field map together with an ordered list of field validators. Callers register
 * validators, then call validateFields to gather one ValidationResult per validator into a
 * combined result, and transformFields to let each validator rewrite the fields. Validators get
 * the whole model, so they can read, set and rename fields through it. The map is stored and
 * handed back as the same object, so every change made here is seen by whoever holds data.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.service.validation.fieldvalidator.JsonFieldValidator;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class JsonModel {
    private final Map<String, Object> data;
    private final ArrayList<JsonFieldValidator> fieldValidators = new ArrayList<JsonFieldValidator>();

    public JsonModel(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setFieldValue(String fieldName, Object value) {
        data.put(fieldName, value);
    }

    public boolean hasField(String fieldName) {
        return data.containsKey(fieldName);
    }

    public Object getField(String fieldName) {
        return data.get(fieldName);
    }

    public void addFieldValidator(JsonFieldValidator fieldValidator) {
        fieldValidators.add(fieldValidator);
    }

    /**
     * Every validator runs, even after one fails, and the results are merged in registration
     * order.
     */
    public ValidationResult validateFields() {
        ValidationResult validationResult = new ValidationResult();
        validationResult.addAll(runAllValidators());
        return validationResult;
    }

    private ArrayList<ValidationResult> runAllValidators() {
        ArrayList<ValidationResult> validationResults = new ArrayList<ValidationResult>();
        for (JsonFieldValidator fieldValidator : fieldValidators) {
            validationResults.add(fieldValidator.validate(this));
        }
        return validationResults;
    }

    public void transformFields() {
        for (JsonFieldValidator fieldValidator : fieldValidators) {
            fieldValidator.transformValue(this);
        }
    }

    /**
     * Renames a field and sets its value in one step. Removing first means the value is replaced
     * when currentFieldName equals targetFieldName.
     */
    public void transformField(String currentFieldName, String targetFieldName, Object newValue) {
        data.remove(currentFieldName);
        data.put(targetFieldName, newValue);
    }

    /**
     * This is the map's live key view, so it reflects later changes to the model.
     */
    public Set<String> getFieldNames() {
        return data.keySet();
    }
}
