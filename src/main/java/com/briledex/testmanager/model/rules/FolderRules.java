/*
 * Looks up folders by their slash-separated path. getFullPath builds a path by walking parent
 * links up to the root. findFolder first queries candidates by last name, project and folder type,
 * then returns the first one whose rebuilt path equals the requested path exactly.
 */
package com.briledex.testmanager.model.rules;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.FolderEntity;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FolderRules {

    private final ActiveObjects activeObjects;

    @Autowired
    public FolderRules(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Recursive: a null parent contributes "", so every path begins with "/". For example, Smoke
     * under Regression under the root gives "/Regression/Smoke".
     */
    public static String getFullPath(FolderEntity folderEntity) {
        if(folderEntity == null) {
            return "";
        }
        return  getFullPath(folderEntity.getParent())+"/"+folderEntity.getName();
    }

    /**
     * fullFolderName must use getFullPath's form, with a leading slash. "/Regression/Smoke" splits
     * to ["", "Regression", "Smoke"], while "Regression/Smoke" never matches. An input of "/"
     * splits to an empty array and returns null.
     */
    public FolderEntity findFolder(String fullFolderName, Integer projectId, FolderEntity.FolderType folderType) {
        String[] folders = fullFolderName.split("/");

        if(folders.length == 0) {
            return null;
        }

        //Extract the last folder name in this path
        String folderName = folders[folders.length - 1];

        //Search for any folder with this name, in this project and this folder type
        FolderEntity[] folderEntities = activeObjects.find(FolderEntity.class, Query.select().where("NAME = ? AND PROJECT_ID = ? AND FOLDER_TYPE = ?", folderName, projectId, folderType));

        //Compare the path for each of these folders
        for(FolderEntity folderEntity : folderEntities) {
            // Folders with the same name can sit under different parents, so only an exact
            // full-path match is accepted, and the first such match is returned.
            if(getFullPath(folderEntity).equals(fullFolderName)) {
                return folderEntity;
            }
        }
        return null;

    }
}
