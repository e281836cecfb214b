/*
 * Checks that a request field, once it passes the inherited string validation, holds the key of an
 * existing user; a null value is accepted without any lookup.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.atlassian.jira.user.ApplicationUser;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.publicservice.CommonServices;
import com.briledex.testmanager.service.validation.ValidationResult;

public class UserFieldValidator extends StringFieldValidator { 

    private final CommonServices commonServices;

    public UserFieldValidator(CommonServices commonServices, String fieldName) {
        super(fieldName);
        this.commonServices = commonServices;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);

        if (validationResult.hasError())
            return validationResult;

        Object value = model.getField(fieldName);
        if (value == null)
            return validationResult;

        return checkUserExists(validationResult, (String) value);
    }

    /**
     * Looks the key up through commonServices.getUser; a null result adds an inexistent-user
     * error, and the same result object is returned.
     */
    private ValidationResult checkUserExists(ValidationResult validationResult, String userKey) {
       ApplicationUser user = commonServices.getUser(userKey);
       if (user == null)
        validationResult.addInexistentUserMessage(fieldName, userKey);
       
       return validationResult;
    }
}
