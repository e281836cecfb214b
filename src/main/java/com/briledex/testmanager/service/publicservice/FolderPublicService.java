/*
 * Creates and updates folders through the plugin's public API. createFolder validates the request,
 * then walks the requested path one level at a time, reusing existing folders and creating missing
 * ones, and fails only when the final folder already exists. updateFolder loads the folder, merges
 * its stored custom field values into the request, validates the result and passes it to
 * FolderService. @Transactional runs each public method inside an Active Objects transaction.
 */
package com.briledex.testmanager.service.publicservice;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.service.FolderService;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.model.IdentityDTO;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.utils.CustomFieldUtil;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.service.validation.fieldvalidator.AllowedFieldsValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.CustomFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.FolderNameValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.FolderPathFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.FolderTypeValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.ProjectFieldValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
@ExportAsService
public class FolderPublicService {

    private final ActiveObjects ao;
    private final CommonServices commonServices;
    private final FolderService folderService;

    @Autowired
    public FolderPublicService(@ComponentImport ActiveObjects ao,
                               CommonServices commonServices,
                               FolderService folderService) {
        this.ao = ao;
        this.commonServices = commonServices;
        this.folderService = folderService;
    }

    public ServiceResult createFolder(JsonModel folderJson) {
        // The validators are registered first and run together in validateFields; any error
        // returns the collected messages before anything is written.
        folderJson.addFieldValidator(new AllowedFieldsValidator("name", "type", "projectKey"));
        folderJson.addFieldValidator(new FolderPathFieldValidator("name"));
        folderJson.addFieldValidator(new FolderTypeValidator("type"));
        folderJson.addFieldValidator(new ProjectFieldValidator(commonServices, "projectKey"));
        ValidationResult validationResult = folderJson.validateFields();
        if (validationResult.hasError()) {
            return new ServiceResult(validationResult);
        }
        // The values read below (folderNames, folderType, projectId) are taken from the model only
        // after this transformation.
        folderJson.transformFields();

        FolderEntity lastFolder = null;
        // path gathers the levels visited so far, each with a leading slash, and is used only to
        // name the folder in the error message.
        String path = "";
        Iterator<String> folderNames = Arrays.asList((String[])folderJson.getData().get("folderNames")).iterator();

        // Walk the path, reusing existing folders and creating missing ones; only the last one must be new
        while (folderNames.hasNext()) {
            String folderName = folderNames.next();
            path += "/" + folderName;

            FolderEntity folderForFolderName = loadFolderForParent(folderName,
                    (FolderEntity.FolderType) folderJson.getField("folderType"),
                    (Integer) folderJson.getField("projectId"),
                    lastFolder);

            // Example: names [A, B, C] with only /A existing at the root: A is found and reused, B
            // is created under A, and C, looked up under the new B, is created as well, so the id
            // of C is returned. If /A/B/C already existed, reaching C returns "The folder /A/B/C
            // already exists".
            if (folderForFolderName != null) {
                if (!folderNames.hasNext()) {
                    return returnWithError(validationResult, path);
                }

                lastFolder = folderForFolderName;
            } else {
                lastFolder = createNewFolder(folderJson, lastFolder, folderName);
            }
        }

        return new ServiceResult(validationResult, new IdentityDTO(lastFolder.getID()));
    }

    /**
     * Type and project come from the request, so every folder created along one path shares them;
     * a null parent makes it a root folder.
     */
    private FolderEntity createNewFolder(JsonModel folderJson, FolderEntity parentFolder, String folderName) {
        FolderEntity folder = ao.create(FolderEntity.class);
        folder.setName(folderName);
        folder.setFolderType((FolderEntity.FolderType) folderJson.getField("folderType"));
        folder.setProjectId((Integer) folderJson.getField("projectId"));
        folder.setParent(parentFolder);
        folder.save();

        return folder;
    }

    private ServiceResult returnWithError(ValidationResult validationResult, String folderName) {
        validationResult.addCustomMessage("The folder " + folderName + " already exists");
        return new ServiceResult(validationResult);
    }

    private FolderEntity loadFolderForParent(String folderName, FolderEntity.FolderType folderType, Integer projectId, FolderEntity parentFolder) {
        String whereStatement = "NAME = ? AND FOLDER_TYPE = ? AND PROJECT_ID = ? ";

        // The name is trimmed before matching, so surrounding spaces do not stop an existing
        // folder from being found.
        List<Serializable> params = new ArrayList<>(Arrays.asList(folderName.trim(), folderType, projectId));

        // A root folder needs PARENT_ID IS NULL, because in SQL comparing with = against a null
        // parameter matches no rows.
        if (parentFolder != null) {
            whereStatement += "AND PARENT_ID = ?";
            params.add(parentFolder.getID());
        } else {
            whereStatement += "AND PARENT_ID IS NULL";
        }

        FolderEntity[] folders = ao.find(FolderEntity.class, Query.select().where(whereStatement, params.toArray()));

        // Any match counts; if several siblings share the name, the first one returned is used.
        if (folders.length > 0) {
            return folders[0];
        }

        return null;
    }


    public ServiceResult updateFolder(int folderId, JsonModel folderJson) {
        // The folder is loaded first, so an unknown id throws NotFoundException before any
        // validation, and its project id limits the custom field check.
        FolderEntity folderEntity = findFolder(folderId);

        folderJson.addFieldValidator(new AllowedFieldsValidator("name", "customFields"));
        folderJson.addFieldValidator(new FolderNameValidator("name"));
        folderJson.addFieldValidator(new CustomFieldValidator(ao, "customFields", folderEntity.getProjectId(), CustomFieldEntity.CustomFieldCategory.FOLDER));

        // Merging happens before validateFields, so the validators check the merged values and not
        // only those sent in the request.
        CustomFieldUtil.mergeAbsentFields(folderEntity.getCustomFieldValues(), folderJson);

        ValidationResult validationResult = folderJson.validateFields();
        if (validationResult.hasError()) {
            return new ServiceResult(validationResult);
        }
        folderJson.transformFields();

        // The id is set after validation and transformation, so the id of the loaded entity goes
        // with the data map handed to FolderService.
        folderJson.setFieldValue("id", folderEntity.getID());
        folderService.updateFolder(folderJson.getData());

        return new ServiceResult(validationResult);
    }

    private FolderEntity findFolder(int folderId) {
        String whereStatement = "ID = ?";
        FolderEntity[] folderEntity = ao.find(FolderEntity.class, whereStatement, folderId);
        if (folderEntity.length == 0) {
            throw new NotFoundException("Folder not found with id " + folderId);
        }

        return folderEntity[0];
    }
}
