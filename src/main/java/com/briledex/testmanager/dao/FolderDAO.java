package com.briledex.testmanager.dao;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.qclasses.TQLClassesFactory;
import com.zaldaria.tm4j.tql.qclasses.TQLFolder;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.FolderUtils;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class FolderDAO {

    /**
     * Suffix marking that all descendants of the named folder should be included.
     */
    public static final String SUB_FOLDER_WILDCARD = "/**";
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public FolderDAO(final DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = Objects.requireNonNull(databaseAccessor);
    }

    /**
     * @param folderPaths list of folders with / . E.g."/folder1", "/folder1/subfolder2"
     * @return list of folder ids (including subfolders if path contains "/**" at the end)
     */
    public List<Integer> getFolderWithWildcard(final List<String> folderPaths, final List<Long> projectIds, final TQLConstants.FolderType folderType) {
        return folderPaths.stream()
                .map(folderPath -> {
                    Boolean addSubFolders = includeSubFolders(folderPath);
                    // The wildcard is stripped from the path string before it is split, wherever
                    // it occurs in it.
                    return getFolderIds(folderPath.replace(SUB_FOLDER_WILDCARD, ""), projectIds, folderType, addSubFolders);
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private Boolean includeSubFolders(String folderPath) {
        return folderPath.endsWith(SUB_FOLDER_WILDCARD);
    }

    /**
     * @param folderPath        is a full path of the folder. E.g. : "/parent/child/subchild"
     * @param projectIds        filtered by projects
     * @param addSubFolders     if true also adds sub folders of the found folder
     * @return list of folder ids matching the path, or all folder ids if the path is empty
     */
    public List<Integer> getFolderIds(final String folderPath, final List<Long> projectIds, TQLConstants.FolderType folderType, Boolean addSubFolders) {
        final List<String> folderPathAsList = FolderUtils.folderPathAsList(folderPath);

        // An empty path returns the IDs of every folder, without applying the project or type
        // filters.
        if (folderPathAsList.isEmpty()) {
            return allFolderIds();
        }

        List<Integer> folderIds = findFolderIdForFullPath(folderPathAsList, projectIds, folderType);

        if (folderIds.isEmpty()) {
            return new ArrayList<>();
        }

        if (addSubFolders) {
            // Descendant IDs are appended to the same list that is then returned.
            addSubFolderIds(folderIds);
            return folderIds;
        }

        return folderIds;
    }

    /**
     * @param folderPathAsList e.g. ["parent", "child"]
     * @param projectIds       filtered by projects
     * @param folderType       type
     * @return folder ids under given path
     */
    public List<Integer> findFolderIdForFullPath(final List<String> folderPathAsList, final List<Long> projectIds, TQLConstants.FolderType folderType) {
        return databaseAccessor.run(connection -> {
            SQLQuery<Integer> query = (SQLQuery<Integer>) connection.select(TQLTables.FOLDER.id())
                    .from(TQLTables.FOLDER);
            // This removes the last name from the list, so afterwards the list holds only
            // ancestors: ["parent", "child"] gives leaf "child" and leaves ["parent"].
            String leafFolderName = extractLeafFolderNameFromPath(folderPathAsList);

            // An empty project list means no project filter at all.
            if (!projectIds.isEmpty()) {
                query = query.where(TQLTables.FOLDER.projectId().in(projectIds));
            }

            query = query.where(TQLTables.FOLDER.type().eq(folderType.toString()));

            // An empty ancestor list here means a one-name path, so the leaf must be a top-level
            // folder with no parent.
            if (folderPathAsList.isEmpty()) {
                query = query.where(TQLTables.FOLDER.name().eq(leafFolderName)
                        .and(TQLTables.FOLDER.parentId().isNull()));
            } else {
                query = addJoinForParentFolder(query, TQLTables.FOLDER, folderPathAsList);
                query = query.where(TQLTables.FOLDER.name().eq(leafFolderName));
            }

            return query.fetch();
        });
    }

    private List<Integer> allFolderIds() {
        return databaseAccessor.run(connection -> connection.select(TQLTables.FOLDER.id())
                .from(TQLTables.FOLDER)
                .fetch());
    }

    // Joins each ancestor folder under a unique random alias, walking up the path until the root
    private SQLQuery<Integer> addJoinForParentFolder(SQLQuery<Integer> query, TQLFolder currentFolderJoin, List<String> folderPathAsList) {
        // Pops the nearest remaining ancestor. For ["a", "b", "c"] with leaf "c" already removed,
        // the first call joins "b" as parent of "c", and the second joins "a" as parent of "b"
        // with a null parent.
        String folderName = folderPathAsList.remove(folderPathAsList.size() - 1);
        // Each self join of the folder table needs its own alias, so a random 16-letter name is
        // generated per level.
        TQLFolder joinToParentFolder = TQLClassesFactory.forFolder(RandomStringUtils.randomAlphabetic(16));
        BooleanExpression parentFolderJoinCondition = currentFolderJoin.parentId().eq(joinToParentFolder.id())
                .and(joinToParentFolder.name().eq(folderName));

        if (folderPathAsList.isEmpty()) {
            // The topmost ancestor must have no parent, anchoring the whole path at a root folder.
            return query.innerJoin(joinToParentFolder).on(parentFolderJoinCondition
                    .and(joinToParentFolder.parentId().isNull()));
        }

        return addJoinForParentFolder(
                query.innerJoin(joinToParentFolder).on(parentFolderJoinCondition),
                joinToParentFolder,
                folderPathAsList);
    }

    private String extractLeafFolderNameFromPath(List<String> folderPathAsList) {
        return folderPathAsList.remove(folderPathAsList.size() - 1);
    }

    private void addSubFolderIds(List<Integer> folderIds) {
        // One query fetches the direct children of all given IDs at once, covering one level of
        // the tree.
        List<Integer> subFolderIds = databaseAccessor.run(connection -> ((SQLQuery<Integer>) connection
                .select(TQLTables.FOLDER.id())
                .from(TQLTables.FOLDER)
                .where(TQLTables.FOLDER.parentId().in(folderIds)))
                .fetch());

        if (!subFolderIds.isEmpty()) {
            // Deeper levels are collected into the child list first, so the final order is the
            // given IDs, then children, then grandchildren and so on; recursion stops at the first
            // empty level.
            addSubFolderIds(subFolderIds);
            folderIds.addAll(subFolderIds);
        }
    }

    public List<Integer> getSubfolderIds(final List<Integer> parentFolderIds) {
        // Works on a copy so the caller's list is not extended.
        ArrayList<Integer> folderIds = new ArrayList<>(parentFolderIds);
        addSubFolderIds(folderIds);
        return folderIds;
    }

    public String getFolderFullPath(Integer folderId) {
        Tuple folder = databaseAccessor.run(connection -> connection
                .select(TQLTables.FOLDER.parentId(), (TQLTables.FOLDER.name()))
                .from(TQLTables.FOLDER)
                .where(TQLTables.FOLDER.id().eq(folderId))
                .fetchOne());

        // The folder's own name is escaped and prefixed with a slash to form the last segment.
        String folderPath = String.format("/%s", FolderUtils.escapeFolderName(folder.get(TQLTables.FOLDER.name())));

        // A parent ID makes the method recurse and prepend the parent's path: "child" under
        // top-level "parent" gives "/parent/child".
        return folder.get(TQLTables.FOLDER.parentId()) != null
                ? getFolderFullPath(Integer.valueOf(folder.get(TQLTables.FOLDER.parentId()).toString())) + folderPath
                : folderPath;
    }

    public List<String> getFolderFullPaths(List<Integer> folderIds) {
        return folderIds
                .stream()
                .map(folderId -> getFolderFullPath(folderId))
                .collect(Collectors.toList());
    }
}
