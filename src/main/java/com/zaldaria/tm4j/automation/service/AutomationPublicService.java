/*
 * Front service that wires together ZIP building, saving and export, and turns failures into
 * ServiceResult validation messages. The upload methods build a container from the ZIP and then
 * save it under the project key. The export methods hand off to the Cucumber export service. On
 * upload, an AutomationException becomes a result holding only its message. On export, every
 * exception except EmptyZipFileException is handled the same way, and EmptyZipFileException is
 * rethrown to the caller.
 */
package com.zaldaria.tm4j.automation.service;

import com.zaldaria.tm4j.automation.customformat.CustomFormatContainer;
import com.zaldaria.tm4j.automation.dto.AutomationDTO;
import com.zaldaria.tm4j.automation.exception.AutomationException;
import com.zaldaria.tm4j.automation.exception.EmptyZipFileException;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AutomationPublicService {

    private CustomFormatSaveService customFormatSaveService;
    private AutomationFilesService automationFilesService;
    private ExportCucumberFilesService exportCucumberFilesService;

    @Autowired
    public AutomationPublicService(
        CustomFormatSaveService customFormatSaveService,
        AutomationFilesService automationFilesService,
        ExportCucumberFilesService exportCucumberFilesService
    ) {
        this.customFormatSaveService = customFormatSaveService;
        this.automationFilesService = automationFilesService;
        this.exportCucumberFilesService = exportCucumberFilesService;
    }

    public ServiceResult<AutomationDTO> forCustomFormatFiles(FilePart filePart, String projectKey, Boolean autoCreateTestCases) {
        try {
            CustomFormatContainer customFormatContainer = automationFilesService.buildContainerForCustomFormatFiles(filePart);
            return customFormatSaveService.save(projectKey, customFormatContainer, autoCreateTestCases);
        } catch (AutomationException e) {
            return addAutomationExceptionMessage(e);
        }
    }

    public ServiceResult<AutomationDTO> forCucumberFiles(FilePart filePart, String projectKey, Boolean autoCreateTestCases) {
        try {
            CustomFormatContainer customFormatContainer = automationFilesService.buildContainerForCucumberFiles(filePart);
            return customFormatSaveService.save(projectKey, customFormatContainer, autoCreateTestCases);
        } catch (AutomationException e) {
            return addAutomationExceptionMessage(e);
        }
    }

    public ServiceResult<File> exportFeaturesFiles(String tql) {
        try {
            return exportCucumberFilesService.getFeaturesFiles(tql);
        } catch (EmptyZipFileException e) {
            throw e;
        } catch (Exception e) {
            return addAutomationExceptionMessage(e);
        }
    }

    public ServiceResult<File> exportFeaturesFiles(List<Integer> testCaseIds) {
        try {
            return exportCucumberFilesService.getFeaturesFiles(testCaseIds);
        } catch (EmptyZipFileException e) {
            throw e;
        } catch (Exception e) {
            return addAutomationExceptionMessage(e);
        }
    }

    /**
     * Generic in T so one helper serves both AutomationDTO and File results; the returned result
     * holds the exception message and no value.
     */
    private <T> ServiceResult<T> addAutomationExceptionMessage(Exception e) {
        ValidationResult validationResult = new ValidationResult();
        validationResult.addCustomMessage(e.getMessage());
        return new ServiceResult<>(validationResult);
    }

}
