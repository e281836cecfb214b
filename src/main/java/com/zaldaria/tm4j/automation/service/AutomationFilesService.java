/*
 * Turns an uploaded ZIP into one CustomFormatContainer in one of two ways. Each entry is parsed
 * either as Cucumber output, with the combined result converted, or as custom-format data, with
 * its executions merged. Both paths share one extraction step. That step rejects a null part, a
 * part with no name or no stream, and an archive that yields no entries. Any IOException along the
 * way is reported as InvalidZipFileException, so callers see a single unchecked error type.
 */
package com.zaldaria.tm4j.automation.service;

import com.zaldaria.tm4j.automation.cucumber.CucumberContainer;
import com.zaldaria.tm4j.automation.customformat.CustomFormatContainer;
import com.zaldaria.tm4j.automation.exception.InvalidZipFileException;
import com.zaldaria.tm4j.automation.transformer.CucumberParser;
import com.zaldaria.tm4j.automation.transformer.CustomFormatConverter;
import com.zaldaria.tm4j.automation.transformer.CustomFormatParser;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.briledex.testmanager.service.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AutomationFilesService {

    public CustomFormatContainer buildContainerForCucumberFiles(FilePart filePart) {
        try {
            List<InputStream> cucumberFiles = extractFilesFromZip(filePart);

            CucumberContainer cucumberContainer = new CucumberContainer();
            for (InputStream cucumberFile : cucumberFiles) {
                CucumberParser cucumberParser = new CucumberParser(cucumberFile);
                // Results from every file are gathered into one Cucumber container before anything
                // is converted.
                cucumberContainer.addAll(cucumberParser.parse());
                cucumberFile.close();
            }

            // Conversion runs once, on the combined container, after all files have been parsed.
            return CustomFormatConverter.convert(cucumberContainer);
        } catch (IOException e) {
            throw new InvalidZipFileException();
        }
    }

    public CustomFormatContainer buildContainerForCustomFormatFiles(FilePart filePart){
        try {
            List<InputStream> customFormatFiles = extractFilesFromZip(filePart);

            CustomFormatContainer customFormatContainer = new CustomFormatContainer();
            for (InputStream customFormatFile : customFormatFiles) {
                CustomFormatParser customFormatParser = new CustomFormatParser(customFormatFile);
                // Only the executions of each parsed file are copied into the combined container.
                customFormatContainer.addAllExecutions(customFormatParser.parse().getExecutions());
                customFormatFile.close();
            }

            return customFormatContainer;
        } catch (IOException e) {
            throw new InvalidZipFileException();
        }
    }

    private List<InputStream> extractFilesFromZip(FilePart filePart) throws IOException {
        validateFilePart(filePart);

        List<InputStream> cucumberFiles = FileUtils.readZipFile(filePart.getInputStream());
        // An archive that yields no entries is treated the same as a missing or unreadable one.
        if (cucumberFiles.isEmpty()) {
            throw new InvalidZipFileException();
        }
        return cucumberFiles;
    }

    private void validateFilePart(FilePart filePart) throws IOException {
        // getInputStream can throw IOException here, and the public methods also turn that into
        // InvalidZipFileException.
        boolean isMissingFile = (filePart == null || filePart.getName() == null
            || filePart.getInputStream() == null);
        if (isMissingFile) {
            throw new InvalidZipFileException();
        }
    }

}
