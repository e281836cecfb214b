/*
 * Turns folder ids into slash-separated paths from the root, such as "/A/B". init loads each
 * folder and builds its path by recursing up through its parents. Every folder on the way is
 * cached in the same map, so ancestors get entries too and each path is built only once. init must
 * run before decorate. Ids whose folder does not exist get no entry, so decorate returns null for
 * them.
 */
package com.briledex.testmanager.service.report.decorator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.FolderEntity;

import java.util.Collection;
import java.util.HashMap;

public class FolderReportDecorator implements ReportDecorator<Integer> {

    private final ActiveObjects activeObjects;

    /**
     * Keyed by folder id. Also serves as the memo for generateFullPath, so it holds every ancestor
     * reached, not only the requested ids.
     */
    private HashMap<Integer, String> folders;

    public FolderReportDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.activeObjects = reportDecoratorComponentLocator.getActiveObjects();
    }

    @Override
    public FolderReportDecorator init(Collection<Integer> ids) {
        this.folders = new HashMap<>();
        for(Integer id : ids) {
            FolderEntity folderEntity = activeObjects.get(FolderEntity.class, id);
            if(folderEntity != null) {
                generateFullPath(folderEntity);
            }
        }
        return this;
    }

    @Override
    public String decorate(Integer id) {
        if(id == null) {
            return null;
        }

        return folders.get(id);
    }

    @Override
    public String decorateKey(Integer id) {
        return null;
    }

    private String generateFullPath(FolderEntity folderEntity) {
        // A cache hit stops the recursion, so a shared parent is walked only once.
        if(folders.containsKey(folderEntity.getID())) {
            return folders.get(folderEntity.getID());
        }

        String fullPath;
        // Example: folder A has no parent and gives "/A". Its child B takes A's path and appends
        // "/B", giving "/A/B".
        if (folderEntity.getParent() == null) {
            fullPath = "/".concat(folderEntity.getName());
        } else {
            fullPath = generateFullPath(folderEntity.getParent())
                    .concat("/").concat(folderEntity.getName());
        }

        // The path is stored before returning, so sibling folders and later requested ids reuse
        // it.
        folders.put(folderEntity.getID(), fullPath);

        return fullPath;
    }
}
