/*
 * Resolves a folder path given as a string to a folder of a fixed type within one project, then
 * rewrites the field to carry the folder's id. validate runs the inherited string check, looks the
 * path up through FolderRules, and keeps the resulting entity in foundFolder. transformValue reads
 * that stored entity, so it must follow a validate call that reached the lookup; otherwise it
 * leaves the model unchanged.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.rules.FolderRules;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.publicservice.CommonServices;
import com.briledex.testmanager.service.validation.ValidationResult;

public class FolderFieldValidator extends StringFieldValidator {
    private final CommonServices commonServices;
    private final FolderRules folderRules;
    private final Integer projectId;
    private final FolderEntity.FolderType folderType;
    /**
     * Written only when validate reaches the lookup; left as it was on early returns.
     */
    private FolderEntity foundFolder;

    public FolderFieldValidator(CommonServices commonServices, FolderRules folderRules, String fieldName, Integer projectId, FolderEntity.FolderType folderType) {
        super(fieldName);

        this.commonServices = commonServices;
        this.folderRules = folderRules;
        this.projectId = projectId;
        this.folderType = folderType;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);
        // Any error from the inherited check skips the lookup and keeps foundFolder unchanged.
        if (validationResult.hasError()) {
            return validationResult;
        }

        Object value = model.getField(fieldName);
        // A null value is accepted as no folder to resolve.
        if (value == null) {
            return validationResult;
        }

        return checkFolderExists(validationResult, (String) value);
    }

    @Override
    public void transformValue(JsonModel model) {
        if (foundFolder == null) {
            return;
        }

        // For field "folder" the model gets "folderId" holding the entity's numeric ID in place of
        // the original field.
        model.transformField(fieldName, fieldName + "Id", foundFolder.getID());
    }

    private ValidationResult checkFolderExists(ValidationResult validationResult, String folderFullName) {
        // The lookup is scoped by both project and folder type, so the same path under another
        // type does not match.
        foundFolder = folderRules.findFolder(folderFullName, projectId, folderType);
        if (foundFolder == null) {
            // On a miss the message names the project by key, e.g. "The value /A/B was not found
            // for field folder on project PRJ."
            validationResult.addInexistentValueMessage(fieldName, folderFullName, commonServices.getProjectKey(projectId));
        }

        return validationResult;
    }
}
