/*
 * Helpers for slash-separated folder paths and for the folder rows stored through ActiveObjects.
 * The string helpers split, escape and unescape path segments, where a backslash before "/" marks
 * a slash that belongs to a folder name. The lookup helpers resolve a path one segment at a time:
 * filterByNameAndParent matches the first segment under a given parent or at root level,
 * optionally narrowed by project, and getFolderIdsByName recurses into each match with the
 * remaining segments. createLockedFolderForCustomReport adds a locked saved-report folder to a
 * project only when that project has none yet.
 */
package com.briledex.testmanager.service.utils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Joiner;
import com.briledex.testmanager.model.activeobjects.FolderEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class FolderUtils {

    /**
     * Returns the last segment and ignores escaped slashes. String.split drops trailing empty
     * strings, so "a/b/" gives "b", while "/" gives an empty array, which is why the empty result
     * exists.
     */
    public static String getFolderNameForFullPath(String fullFolderPath) {
        String[] paths = fullFolderPath.split("/");
        if (paths.length == 0) {
            return "";
        }
        return paths[paths.length - 1];
    }

    /**
     * Splits only on slashes not preceded by a backslash, drops the empty segments that leading,
     * trailing or doubled slashes produce, then unescapes each name. Example: "/a\/b/c" gives
     * ["a/b", "c"].
     */
    public static List<String> folderPathAsList(String folderPath) {
        return Arrays.asList(folderPath.split("(?<!\\\\)/"))
                .stream()
                .filter(folderName -> !folderName.isEmpty())
                .map(folderName -> unescapeFolderName(folderName))
                .collect(Collectors.toList());
    }

    public static String unescapeFolderName(String folderName) {
        return folderName.replaceAll("\\\\/", "/");
    }

    public static String escapeFolderName(String folderName) {
        return folderName.replaceAll("/", "\\\\/");
    }

    public static FolderEntity[] getFoldersByName(ActiveObjects activeObjects, String folderName, FolderEntity parent, Long... projectIds) {
        String[] folderNames = getFolderNamesByPath(folderName);

        Query query = filterByNameAndParent(parent, folderNames);
        if (projectIds.length > 0) {
            query = QueryUtils.addWhere(query, "PROJECT_ID IN (" + QueryUtils.queryPlaceholder(projectIds) + ")", projectIds);
        }
        return getFolderEntities(activeObjects, query);
    }

    /**
     * Returns IDs as strings; the root path "/" yields the single marker "NULL" instead of an ID.
     * A path with no match at some level yields an empty list.
     */
    public static List<String> getFolderIdsByName(ActiveObjects activeObjects, String folderName, FolderEntity parent, Long projectId) {
        if ("/".equals(folderName))
            return Collections.singletonList("NULL");

        String[] folderNames = getFolderNamesByPath(folderName);

        Query query = filterByNameAndParent(parent, folderNames);

        if (projectId != null)
            query = QueryUtils.addWhere(query, "PROJECT_ID = ?", new Object[]{projectId});

        FolderEntity[] folderEntities = getFolderEntities(activeObjects, query);
        // Every folder that matches the first segment is followed, so duplicate names at one level
        // can produce several leaf IDs.
        return getIdsByFolderEntities(activeObjects, projectId, folderNames, folderEntities);
    }

    private static List<String> getIdsByFolderEntities(ActiveObjects activeObjects, Long projectId, String[] folderNames, FolderEntity[] folderEntities) {
        List<String> ids = new ArrayList<>();
        List<String> childrenNames = Arrays.asList(folderNames)
                .subList(1, folderNames.length);
        for (FolderEntity folderEntity : folderEntities) {
            if (childrenNames.isEmpty()) {
                ids.add(folderEntity.getID() + "");
            } else {
                // Recurses with the remaining segments, prefixed with "/" again, and with this
                // folder as the parent. Example: "/a/b" first finds every "a" under the given
                // parent, then each call looks for "b" under one of those folders.
                List<String> folderIds = getFolderIdsByName(activeObjects, "/" + Joiner.on("/").join(childrenNames), folderEntity, projectId);
                ids.addAll(folderIds);
            }
        }
        return ids;
    }

    private static FolderEntity[] getFolderEntities(ActiveObjects activeObjects, Query query) {
        return activeObjects.find(FolderEntity.class, query);
    }

    /**
     * Drops the first character unconditionally, so the path must be non-empty and start with the
     * separator.
     */
    private static String[] getFolderNamesByPath(String folderName) {
        return folderName.substring(1).split("/");
    }

    private static Query filterByNameAndParent(FolderEntity parent, String[] folderNames) {
        Query query = Query.select();
        if (parent != null) {
            query = query.where("NAME = ? AND PARENT_ID = ?", folderNames[0], parent.getID());
        } else {
            // A null parent means root-level folders.
            query = query.where("NAME = ? AND PARENT_ID IS NULL", folderNames[0]);
        }
        return query;
    }

    /**
     * Repeat calls do nothing once such a folder exists. The existence check matches on project,
     * type and lock flag, but not on the name.
     */
    public static void createLockedFolderForCustomReport(ActiveObjects ao, Integer projectId) {
        if (folderForCustomReportsExists(ao, projectId)) {
            return;
        }

        // No parent is set on the new folder here.
        FolderEntity folderEntity = ao.create(FolderEntity.class, new DBParam[0]);
        folderEntity.setProjectId(projectId);
        folderEntity.setFolderType(FolderEntity.FolderType.SAVED_REPORT);
        folderEntity.setLocked(true);
        folderEntity.setIndex(1);
        folderEntity.setName("Custom reports");
        folderEntity.save();
    }

    private static boolean folderForCustomReportsExists(ActiveObjects ao, Integer projectId) {
        Query query = Query.select().where("PROJECT_ID = ? AND FOLDER_TYPE = ? AND LOCKED = ?", projectId, FolderEntity.FolderType.SAVED_REPORT, true);

        return ao.count(FolderEntity.class, query) > 0;
    }
}
