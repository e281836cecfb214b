/*
 * Implements folder operations over ActiveObjects entities that group test cases, test plans and
 * test runs, plus saved-report folders. Field maps go through the injected DTO mapper to create or
 * update folder entities after a name check by FoldersBuilder, and reads come back as maps from
 * EntityMapper. Lookups by id share one helper that turns a missing row into NotFoundException.
 * Deletion walks the folder tree recursively and detaches the contained test items rather than
 * deleting them. Per-project tree summaries come from FolderTreeDAO.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.FolderTreeDAO;
import com.briledex.testmanager.importer.kanoahtests.FoldersBuilder;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.mapper.rule.FolderFullNameFieldMappingRule;
import com.briledex.testmanager.service.model.FolderDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ActiveObjectsFolderService implements FolderService {

    private final ActiveObjects activeObjects;
    private final DTOMapper<FolderEntity, Integer> dtoMapper;
    private FolderTreeDAO folderTreeDAO;

    @Autowired
    public ActiveObjectsFolderService(@ComponentImport ActiveObjects activeObjects,
                                      DTOMapper<FolderEntity, Integer> dtoMapper, FolderTreeDAO folderTreeDAO) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
        this.folderTreeDAO = folderTreeDAO;
    }

    @Override
    public Map<String, Object> createFolder(Map<String, Object> folder, FolderEntity.FolderType folderType) {

        // Here the fields are mapped to an entity before the name is checked, whereas updateFolder
        // validates first.
        FolderEntity folderEntity = dtoMapper.mapFields(FolderEntity.class,folder);

        validateFolderName(folder);

        // The folder type comes from the parameter, not the map, and it is set before the single
        // save.
        folderEntity.setFolderType(folderType);
        folderEntity.save();

        // Only the generated id is returned, wrapped in an anonymous HashMap subclass.
        return new HashMap<String, Object>(){{
            put("id",folderEntity.getID());
        }};
    }

    @Override
    public void updateFolder(Map<String, Object> folderFields) {
        validateFolderName(folderFields);
        dtoMapper.mapFields(FolderEntity.class, folderFields);
    }

    private void validateFolderName(Map<String, Object> folder) {
        FoldersBuilder foldersBuilder = new FoldersBuilder();
        // The name is cast to String, so a non-string value throws ClassCastException, and a
        // missing key passes null to the validator.
        foldersBuilder.validateFolderName((String) folder.get("name"));
    }

    @Override
    public Map<String, Object> getFolder(int id, String fields) {
        FolderEntity folderEntity = getFolderEntity(id);
        // A null fields string disables filtering so that every field is mapped; otherwise
        // FieldMatcher limits the output to the named fields.
        return new EntityMapper(new FolderFullNameFieldMappingRule(false))
                .filter(fields == null ? null : new FieldMatcher(fields))
                .mapFields(folderEntity);
    }

    @Override
    public void updateFolders(List<Map<String, Object>> foldersFields) {
        // Folders are processed in list order, and the first failing name check stops the loop for
        // the folders that follow.
        for (Map<String, Object> folderFields : foldersFields) {
            updateFolder(folderFields);
        }
    }

    @Override
    public void deleteFolder(int id) {
        // An unknown id throws NotFoundException before any deletion starts.
        FolderEntity folderEntity = getFolderEntity(id);
        deleteFolderHierarchy(folderEntity);
    }

    private FolderEntity getFolderEntity(int id) {
        // ActiveObjects get returns null for a missing primary key, which is why the explicit
        // check follows.
        FolderEntity folderEntity = activeObjects.get(FolderEntity.class, id);
        if (folderEntity == null) {
            throw new NotFoundException("There is no Folder with id " + id + ".");
        }
        return folderEntity;
    }

    @Override
    public FolderDTO getFolderTreeAccumulated(int projectId, FolderEntity.FolderType folderType) {
        // Saved-report folders use a separate tree query that takes no folder type; every other
        // type gets a tree with counts. The int project id is widened to long for both.
        if(FolderEntity.FolderType.SAVED_REPORT.equals(folderType))
            return folderTreeDAO.getReportsFolderTree((long) projectId);
        return folderTreeDAO.getFolderTreeWithCount((long) projectId, folderType);
    }

    private void deleteFolderHierarchy(FolderEntity folderEntity) {
        // The recursion is depth first. For example, with folder A holding child B, and B holding
        // test case T, the code detaches T, deletes B's custom field values and then B, and only
        // after that handles A's own items and deletes A.
        for (FolderEntity child : folderEntity.getChildren()) {
            deleteFolderHierarchy(child);
        }

        // Test cases, test plans and test runs are detached from the folder and saved, not deleted.
        for (TestCaseEntity testCaseEntity : folderEntity.getTestCases()) {
            testCaseEntity.setFolder(null);
            testCaseEntity.save();
        }

        for (TestPlanEntity testPlanEntity : folderEntity.getTestPlans()) {
            testPlanEntity.setFolder(null);
            testPlanEntity.save();
        }

        for (TestRunEntity testRunEntity : folderEntity.getTestRuns()) {
            testRunEntity.setFolder(null);
            testRunEntity.save();
        }

        // Custom field values are removed before the folder row itself.
        activeObjects.delete(folderEntity.getCustomFieldValues());
        activeObjects.delete(folderEntity);
    }
}
