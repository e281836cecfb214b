/*
 * Runs the test-case import flow in three stages. uploadFile checks and converts an uploaded file,
 * then stores the result as an attachment. getFieldMappings and getDataMappings let the caller
 * preview how a file maps for a given ImportConfig. importFile parses the file on the calling
 * thread and hands the import to a one-off worker thread, recording progress in a TestCaseImport
 * row. getImportStatus polls that row and reads back the results, which are stored as XML. The
 * import source is picked per call from the appId, so every stage has to be given the same appId
 * for one file.
 */
package com.briledex.testmanager.service;

import com.zaldaria.atm.fileimporter.ImportSourceTransformer;
import com.zaldaria.atm.fileimporter.databuilder.DataBuilder;
import com.zaldaria.atm.fileimporter.elements.DataMappingElement;
import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ImportResults;
import com.zaldaria.atm.fileimporter.elements.ImportStatus;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.filetransformer.EmptyFileException;
import com.zaldaria.atm.fileimporter.filetransformer.UnparseableFileException;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.importer.kanoahtests.BriledexTestsImporter;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseImport;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.service.attachment.AttachmentConfiguration;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.rest.privateapi.UnsupportedImportFileException;
import com.briledex.testmanager.utils.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ImportService {

    private static final Logger.Log logger = Logger.getInstance(ImportService.class);

    private final ActiveObjects activeObjects;
    private final UserManager salUserManager;
    private final com.atlassian.jira.user.util.UserManager userManager;
    private final AttachmentConfiguration attachmentConfiguration;
    private final AttachmentService attachmentService;
    private final KeyGeneratorService keyGeneratorService;
    private final IssueManager issueManager;

    @Autowired
    public ImportService(@ComponentImport ActiveObjects activeObjects,
                         @ComponentImport("salUserManager") UserManager salUserManager,
                         @ComponentImport com.atlassian.jira.user.util.UserManager userManager,
                         AttachmentConfiguration attachmentConfiguration,
                         AttachmentService attachmentService,
                         KeyGeneratorService keyGeneratorService,
                         @ComponentImport IssueManager issueManager) {
        this.activeObjects = activeObjects;
        this.salUserManager = salUserManager;
        this.userManager = userManager;
        this.attachmentConfiguration = attachmentConfiguration;
        this.attachmentService = attachmentService;
        this.keyGeneratorService = keyGeneratorService;
        this.issueManager = issueManager;
    }

    /**
     * Rejects unsupported content types before anything is written to disk. It then converts the
     * upload into a file in the attachments temp directory and persists that file as an attachment
     * of projectId. The returned map holds only "attachmentId", which a later ImportConfig carries
     * so that importFile can remove the attachment once the import succeeds.
     */
    public Map<String, Object> uploadFile(FilePart filePart, final String appId, Integer projectId)
            throws IOException, EmptyFileException, UnparseableFileException, UnsupportedImportFileException {

        ImportSourceTransformer transformer = getImportSourceTransformer(appId);
        if (!transformer.isValidFileType(filePart.getContentType())) {
            throw new UnsupportedImportFileException("The file type '" + filePart.getContentType() +
                    "' is not supported.");
        }

        File tempDir = attachmentConfiguration.getAttachmentsTempDir();
        // The converter writes into tempDir, so the file has to be cleaned up after it has been
        // stored as an attachment.
        File transformedFile = transformer.getFileTransformer()
                .executeTransformation(filePart.getInputStream(), tempDir);

        // store the transformed file as an attachment
        AttachmentEntity attachmentEntity = attachmentService
                .createAttachmentWriter(filePart.getName(), new FileInputStream(transformedFile))
                .persist(projectId);
        // delete the transformed file
        transformedFile.delete();
        // The temp directory is removed only when it is empty, so files from other concurrent
        // uploads in the same directory are left alone.
        if (tempDir.isDirectory() && tempDir.listFiles().length == 0) {
            tempDir.delete();
        }

        return new HashMap<String, Object>() {{
            put("attachmentId", attachmentEntity.getID());
        }};
    }

    /**
     * Delegates to the field mapper of the transformer chosen by importConfig.appId. Any failure
     * in reading or mapping the file is passed to the caller unchanged.
     */
    public List<FieldMappingElement> getFieldMappings(File file, ImportConfig importConfig) throws Exception {
        return getImportSourceTransformer(importConfig.appId)
                .getFieldMapper()
                .createFieldMapping(file, importConfig);
    }

    /**
     * Works like getFieldMappings, but builds the data mapping through the same appId-selected
     * transformer.
     */
    public DataMappingElement getDataMappings(File file, ImportConfig importConfig) throws Exception {
        return getImportSourceTransformer(importConfig.appId)
                .getDataMapper()
                .createDataMapping(file, importConfig);
    }

    /**
     * Imports test cases from file based on the import configuration
     * @param file the file to import
     * @param importConfig the import configuration
     * @return the import record
     * @throws Exception due to various exceptions on the import process
     */
    public TestCaseImport importFile(File file, final ImportConfig importConfig) throws Exception {

        // Parsing happens here on the calling thread, so an unreadable file fails the request
        // directly instead of leaving behind an import record flagged as an error.
        DataBuilder dataBuilder = getImportSourceTransformer(importConfig.appId)
                .getDataBuilder();
        final ProjectRoot projectRoot = dataBuilder.createProjectRoot(file, importConfig);

        // A fresh single-thread executor is created for each call, so each import runs on its own
        // thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The record is created before the worker starts, and only its ID is passed across. The
        // worker loads its own instance through activeObjects.get.
        final TestCaseImport testCaseImport = activeObjects.create(TestCaseImport.class);
        final int testCaseImportId = testCaseImport.getID();
        // The remote user is read here on the request thread. The worker then stamps imported data
        // with this key rather than looking the user up itself.
        final String remoteUserKey = salUserManager.getRemoteUser().getUserKey().toString();

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TestCaseImport testCaseImport = activeObjects.get(TestCaseImport.class, testCaseImportId);
                    ImportResults importResults = BriledexTestsImporter.create(keyGeneratorService, userManager, issueManager)
                            .setImportConfiguration(importConfig)
                            .setUserKey(remoteUserKey)
                            .setCreatedDate(DateUtils.getCurrentUTCDate())
                            .setActiveObjects(activeObjects)
                            .importData(projectRoot, testCaseImport);

                    // The uploaded attachment is deleted only after importData returns. If the
                    // import fails, the attachment stays in place.
                    attachmentService.deleteAttachment(importConfig.attachmentId);
                    // Once results are written, getImportStatus treats the import as finished.
                    // Until then the results field is empty and fromXml returns null.
                    testCaseImport.setImportResults(toXml(importResults));
                    testCaseImport.save();
                } catch (Exception e) {
                    // The try-local record is out of scope here, so the flag is set on the
                    // instance created on the calling thread. getImportStatus then reports the
                    // failure.
                    testCaseImport.setImportError(true);
                    testCaseImport.save();

                    logger.error("Test Management for JIRA: error importing test cases", e);
                    throw new RuntimeException("Error serializing import result", e);
                }
            }
        });
        // shutdown lets the already-submitted task run to completion, after which the executor's
        // thread ends. The method returns without waiting for the task.
        executorService.shutdown();

        return testCaseImport;
    }

    /**
     * Meant to be polled. While results are still empty, it returns the running totalTestCases and
     * importedTestCases counts with null results. Once results exist, it deletes the record, so a
     * later poll for the same importId gets NotFoundException.
     */
    public ImportStatus getImportStatus(int importId) {
        TestCaseImport testCaseImport = activeObjects.get(TestCaseImport.class, importId);
        if (testCaseImport == null) {
            throw new NotFoundException("Test case import not found with id " + importId);
        } else if (testCaseImport.getImportError() != null && testCaseImport.getImportError()) {
            // A failed import is reported on every poll, and the flagged record is never deleted
            // by this method.
            throw new RuntimeException("Error importing test cases.");
        }

        ImportResults importResults;
        try {
            importResults = fromXml(testCaseImport.getImportResults());
        } catch (JAXBException e) {
            throw new RuntimeException("Error deserializing import result", e);
        }

        // The record is deleted only after its results are read into importResults, so the status
        // built below still has them.
        if (importResults != null) {
            activeObjects.delete(testCaseImport);
        }

        return new ImportStatus(importResults, testCaseImport.getTotalTestCases(),
                testCaseImport.getImportedTestCases());
    }

    /**
     * Creates a new JAXB context on each call and marshals the results into an XML string for the
     * TestCaseImport text field.
     */
    private String toXml(ImportResults importResults) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(ImportResults.class);
        Marshaller marshaller = jc.createMarshaller();
        StringWriter writer = new StringWriter();
        marshaller.marshal(importResults, writer);

        return writer.toString();
    }

    private ImportResults fromXml(String importResults) throws JAXBException {
        // A null or empty string means the worker has not finished yet. The caller reads a null
        // result as "still in progress".
        if (importResults == null || importResults.isEmpty()){
            return null;
        }

        JAXBContext jc = JAXBContext.newInstance(ImportResults.class);
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        Object unmarshalled = unmarshaller.unmarshal(new StringReader(importResults));
        return (ImportResults) unmarshalled;
    }

    /**
     * The appId is upper-cased before the lookup, so for example "abc" and "ABC" both resolve to
     * the constant named ABC.
     */
    private ImportSourceTransformer getImportSourceTransformer(String appId) {
        return ImportSourceTransformer.valueOf(appId.toUpperCase());
    }

}
