/*
 * Folder operations for one folder type at a time. Folders are created, updated and read as field
 * maps, deleted by id, and for a project and type returned as a FolderDTO tree through
 * getFolderTreeAccumulated.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.service.model.FolderDTO;

import java.util.List;
import java.util.Map;

public interface FolderService {

    Map<String, Object> createFolder(Map<String, Object> folderDTOFields, FolderEntity.FolderType folderType);

    void updateFolders(List<Map<String, Object>> foldersFields);

    void deleteFolder(int folderId);

    void updateFolder(Map<String, Object> folderFields);

    Map<String, Object> getFolder(int id, String fields);

    FolderDTO getFolderTreeAccumulated(int projectId, FolderEntity.FolderType folderType);

}
