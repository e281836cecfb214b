/*
 * Checks that a field holds a list of issue keys that all resolve to issue ids, then rewrites
 * those keys as link objects. validate runs the base string-list check, resolves each key through
 * CommonServices and stores the result in issueIdCache. transformValue reads only that cache, so
 * it must run after validate on the same instance.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.publicservice.CommonServices;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IssueLinksFieldValidator extends StringListFieldValidator {

    private final CommonServices commonServices;
    /**
     * Maps each issue key seen by validate to its resolved id, or to null when the lookup found
     * none; entries are overwritten on later calls and never removed.
     */
    private final HashMap<String, String> issueIdCache;

    public IssueLinksFieldValidator(CommonServices commonServices, String fieldName) {
        super(fieldName);
        this.issueIdCache = new HashMap<>();
        this.commonServices = commonServices;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);

        if (validationResult.hasError()) {
            return validationResult;
        }

        Object value = model.getField(fieldName);
        if (value == null) {
            return validationResult;
        }

        // Reached only when the base check passed and the value is not null, so the value is a
        // List whose items are all Strings.
        return validateExistingIssues(validationResult, (List<String>) value);
    }

    @Override
    public void transformValue(JsonModel model) {
        Object value = model.getField(fieldName);

        if (value == null) {
            return;
        }

        List<String> issueKeys = (List<String>) value;
        List<HashMap<String, Object>> issueLinks = new ArrayList<>();

        for (String issueKey : issueKeys) {
            String issueId = this.issueIdCache.get(issueKey);

            // Keys that validate never saw, or that resolved to null, are dropped rather than
            // failing; a repeated key yields a repeated link.
            if (issueId == null) {
                continue;
            }

            issueLinks.add(new HashMap<String, Object>() {{
                put("issueId", issueId);
            }});
        }

        // The result goes to the fixed field "issueLinks", not to fieldName; e.g. keys [K1, K2]
        // with only K1 resolved give [{issueId: id of K1}].
        model.setFieldValue("issueLinks", issueLinks);
    }

    private ValidationResult validateExistingIssues(ValidationResult validationResult, List<String> issueKeys) {
        for (String issueKey : issueKeys) {
            String issueId = this.commonServices.getIssueId(issueKey);
            this.issueIdCache.put(issueKey, issueId);
            if (issueId == null) {
                validationResult.addInexistentValueMessage(fieldName, issueKey, null);
            }
        }

        return validationResult;
    }
}
