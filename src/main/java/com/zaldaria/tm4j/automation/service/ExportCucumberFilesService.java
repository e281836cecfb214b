/*
 * Exports test cases' BDD scripts as one ZIP of .feature files, selecting the test cases either by
 * a query string or by ids. Each script is rendered with its test case's name and key into a
 * temporary file. The temporary files are copied into a temporary ZIP, with each entry named after
 * its test case key, and are then deleted. Both kinds of temporary file live in the attachments
 * temp directory, and the ZIP is marked for deletion at JVM exit. No matching test cases raises
 * EmptyZipFileException instead of producing an empty archive.
 */
package com.zaldaria.tm4j.automation.service;

import com.zaldaria.tm4j.automation.dto.BDDFileDTO;
import com.zaldaria.tm4j.automation.dto.TestCaseDTO;
import com.zaldaria.tm4j.automation.exception.EmptyZipFileException;
import com.zaldaria.tm4j.automation.transformer.FeatureFileContentBuilder;
import com.briledex.testmanager.service.attachment.AttachmentConfiguration;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.utils.FileUtils;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportCucumberFilesService {

    private TestCasesBddService testCasesBddService;
    private AttachmentConfiguration attachmentConfiguration;

    @Autowired
    public ExportCucumberFilesService(
        TestCasesBddService testCasesBddService,
        AttachmentConfiguration attachmentConfiguration
    ) {
        this.testCasesBddService = testCasesBddService;
        this.attachmentConfiguration = attachmentConfiguration;
    }

    public ServiceResult<File> getFeaturesFiles(String tql) throws Exception {
        return getZipFile(testCasesBddService.searchForTestCasesBdd(tql));
    }

    public ServiceResult<File> getFeaturesFiles(List<Integer> testCaseIds) throws IOException {
        return getZipFile(testCasesBddService.searchForTestCasesBddByIds(testCaseIds));
    }

    private ServiceResult<File> getZipFile(List<TestCaseDTO> testCases) throws IOException {
        List<BDDFileDTO> bddFiles = new ArrayList<>();

        for (TestCaseDTO testCaseDTO : testCases) {
            // Every test case passed in must have a BDD script, because its text is read directly.
            bddFiles.add(
                createFeatureFile(testCaseDTO.getName(),
                    testCaseDTO.getKey(),
                    testCaseDTO.getBddScript().getText())
            );
        }

        File zipFile = createZipFile(bddFiles);
        return new ServiceResult<>(new ValidationResult(), zipFile);
    }

    private File createZipFile(List<BDDFileDTO> bddFiles) throws IOException {
        // Checked before any file is created, so an empty selection writes nothing to disk.
        if (bddFiles.isEmpty()) {
            throw new EmptyZipFileException();
        }

        File zip = FileUtils.createTempFile("bdd-export", ".".concat("zip"), attachmentConfiguration.getAttachmentsTempDir());
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));

        for (BDDFileDTO bddFile : bddFiles) {
            // Each entry is named after its test case key plus .feature, not after the temporary
            // file's name.
            out.putNextEntry(new ZipEntry(bddFile.getName()));
            out.write(org.apache.commons.io.FileUtils.readFileToByteArray(bddFile.getFile()));
            out.closeEntry();
        }

        // Per-case temporary files are deleted once copied; the ZIP stream is closed afterwards,
        // and the ZIP itself is removed only at JVM exit.
        bddFiles.forEach(bddFile -> bddFile.getFile().delete());

        out.close();
        zip.deleteOnExit();
        return zip;
    }

    private BDDFileDTO createFeatureFile(String testCaseName, String testCaseKey, String bddScript) throws IOException {
        // FeatureFileContentBuilder combines the test case name and key with the script text into
        // the file content.
        String taggedBdd = new FeatureFileContentBuilder().build(testCaseName, testCaseKey, bddScript);

        // The test case key is used as the prefix of the temporary file name.
        File file = FileUtils.createTempFile(testCaseKey, ".feature", attachmentConfiguration.getAttachmentsTempDir());
        org.apache.commons.io.FileUtils.writeStringToFile(file, taggedBdd);

        return new BDDFileDTO(testCaseKey.concat(".feature"), file);
    }

}
