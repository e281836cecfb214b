/*
 * Maps imported folder paths onto test case folder entities beneath a destination folder or the
 * project root, creating any that are missing. Callers set the persistence handle and the optional
 * destination, then build both indexes. One index, from the import elements, gives each path's
 * sort index; the other, from the database, gives existing folders by path relative to the
 * destination. getOrCreateFolder needs both indexes and keeps the database index current as it
 * creates folders, so repeated paths resolve to the same entity.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.elements.TestCaseFolderElement;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.FolderEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class FoldersBuilder {
    private Integer projectId;
    private List<TestCaseFolderElement> folders;
    private ActiveObjects activeObjects;
    private Map<String, Integer> folderElementIndex;
    private Map<String, FolderEntity> folderIndex;
    private FolderEntity destinationFolder;

    public static FoldersBuilder create(Integer projectId, List<TestCaseFolderElement> folders) {
        FoldersBuilder foldersBuilder = new FoldersBuilder();
        foldersBuilder.projectId = projectId;
        foldersBuilder.folders = folders;
        return foldersBuilder;
    }

    public FoldersBuilder setActiveObject(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
        return this;
    }

    public FoldersBuilder setDestinationFolder(FolderEntity destinationFolder) {
        this.destinationFolder = destinationFolder;
        return this;
    }

    public Map<String, FolderEntity> getFolderIndex() {
        return folderIndex;
    }

    public FoldersBuilder createFolderIndexFromXml() {
        this.folderElementIndex = new HashMap<>();
        for (TestCaseFolderElement folder: folders) {
            this.folderElementIndex.put(folder.fullPath, folder.index);
        }
        return this;
    }

    public FoldersBuilder createFolderIndexFromDatabase() {

        Query query = Query.select();

        // Only folders directly under the destination, or top-level folders when there is none,
        // seed the index, so setDestinationFolder must be called before this. Deeper folders are
        // reached through the recursion below.
        if (destinationFolder == null) {
            query = query.where("PROJECT_ID = ? AND PARENT_ID IS NULL AND FOLDER_TYPE = ?", projectId, FolderEntity.FolderType.TEST_CASE);
        } else {
            query = query.where("PROJECT_ID = ? AND PARENT_ID = ? AND FOLDER_TYPE = ?", projectId, destinationFolder.getID(), FolderEntity.FolderType.TEST_CASE);
        }

        FolderEntity[] projectFolders = activeObjects.find(FolderEntity.class, query);

        folderIndex = addFolderToIndex(projectFolders, "");

        return this;
    }

    /**
     * Creates and return the folder based on a path. If the path matches a folder entity in databased - the existing
     * folder is returned. If path is empty or null destination folder is returned.
     * If the path doesn't match any folder the new one is created.
     * If path has sub-folder - all sub-folders are created if do not exist (see recursive call).
     */
    public FolderEntity getOrCreateFolder(String path) {

        if (path == null || path.isEmpty()) {
            return destinationFolder;
        }

        FolderEntity folderEntity = folderIndex.get(path);

        if (folderEntity == null) {
            // Parents are resolved first. For "A/B/C" with nothing indexed, the recursion creates
            // A, then A/B, then A/B/C, and the empty parent path of A yields the destination
            // folder.
            FolderEntity parent = getOrCreateFolder((path.contains("/")) ? path.substring(0, path.lastIndexOf("/")) : "");

            folderEntity = activeObjects.create(FolderEntity.class);
            folderEntity.setParent(parent);
            folderEntity.setName((path.contains("/")) ? path.substring(path.lastIndexOf("/") + 1) : path);
            Integer elementIndex = folderElementIndex.get(path);
            // Paths absent from the import elements get index 0.
            folderEntity.setIndex(elementIndex == null ? 0 : elementIndex);
            folderEntity.setProjectId(projectId);
            folderEntity.setFolderType(FolderEntity.FolderType.TEST_CASE);
            folderEntity.save();
            // Recording the new folder stops later calls for the same path, or for its children,
            // from creating duplicates.
            folderIndex.put(path, folderEntity);
        }

        return folderEntity;
    }

    /**
     * Names containing either slash are rejected with an unchecked exception; '/' is the separator
     * in the index keys.
     */
    public void validateFolderName(String name) {
        if (name != null && (name.contains("/") || name.contains("\\"))) {
            throw new RuntimeException("Invalid folder name");
        }
    }

    /**
     * Walks the tree depth-first and keys each folder by its slash-joined path; child B of A
     * becomes "A/B". If two siblings share a name, the one visited later wins.
     */
    private Map<String, FolderEntity> addFolderToIndex(FolderEntity[] folders, String parentFolder) {
        Map<String, FolderEntity> folderIndex = new HashMap<>();
        for (FolderEntity folder: folders) {
            String path = parentFolder.concat(parentFolder.isEmpty() ? "" : "/").concat(folder.getName());
            folderIndex.put(path, folder);
            folderIndex.putAll(addFolderToIndex(folder.getChildren(), path));
        }
        return folderIndex;
    }
}
