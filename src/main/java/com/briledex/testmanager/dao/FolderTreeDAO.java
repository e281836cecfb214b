/*
 * Loads a project's folders from the database and builds them into an in-memory tree under a
 * synthetic root node for the project. For test case, test set and test run folder types, one
 * query fetches each folder with a left-joined count of matching entities. A second query counts
 * matching entities that have no folder, and that count goes into the root. buildFolderTree then
 * links each folder to its parent and calls sortFoldersAndAccumulateCount on the root.
 * Saved-report folders use a lighter query with no counts. A separate path groups folder ids by
 * parent and walks that map recursively to collect a folder's id and all its descendants' ids.
 */
package com.briledex.testmanager.dao;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.service.model.FolderDTO;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.RelationalPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;

@Component
public class FolderTreeDAO {
    /**
     * Every query goes through run(connection -> ...), and the lambda's result is returned to the
     * caller.
     */
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public FolderTreeDAO(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = Objects.requireNonNull(databaseAccessor);
    }


    /**
     * Three steps: choose the table definitions, load the counted folders, then count the unfiled
     * entities for the root. Only TEST_CASE, TEST_SET and TEST_RUN are accepted; any other type,
     * SAVED_REPORT included, throws in getFolderTreeTypeFor before any query runs.
     */
    public FolderDTO getFolderTreeWithCount(Long projectId, FolderEntity.FolderType folderType) {
        TreeDefinitions treeDefinitions = getFolderTreeTypeFor(folderType);
        List<FolderDTO> folders = getFolders(projectId, folderType, treeDefinitions);
        Long noFolderItemsCount = getNoFolderItemsCount(projectId, treeDefinitions);
        return buildFolderTree(folders, projectId, noFolderItemsCount);
    }

    /**
     * The root count is fixed at 0 because report folders are loaded without any item counts.
     */
    public FolderDTO getReportsFolderTree(Long projectId) {
        List<FolderDTO> folders = getReportFolders(projectId);
        return buildFolderTree(folders, projectId, 0L);
    }

    /**
     * The result always starts with rootFolderId itself, followed by its descendants in
     * depth-first order. For example, with the map {1:[2,3], 2:[4]} and root 1, the result is
     * [1,2,4,3]. An id that is nobody's parent yields a one-element list.
     */
    public List<Integer> getAllChildrenFolderIds(Integer rootFolderId, Long projectId) {
        final Map<Integer, List<Integer>> folderIdsByParentId = getFolderIdsByParentId(projectId);
        final List<Integer> childrenIds = getAllChidrenIds(rootFolderId, folderIdsByParentId);
        return childrenIds;
    }

    /**
     * An extra query runs first, only to find which project the folder belongs to before building
     * that project's parent map.
     */
    public List<Integer> getAllChildrenFolderIds(Integer rootFolderId) {
        FolderDTO folder = getFolder(rootFolderId);
        return getAllChildrenFolderIds(rootFolderId, folder.getProjectId());
    }

    /**
     * The entity filter (project, and for some types the version and archive flags) sits in the ON
     * clause rather than WHERE. Because of that, a folder with no matching entities still comes
     * back, with an itemsCount of 0, instead of being dropped by the left join. Counting the
     * entity id counts only joined non-null rows. Every selected folder column appears in groupBy
     * because each non-aggregated column must be grouped.
     */
    private List<FolderDTO> getFolders(Long projectId, FolderEntity.FolderType folderType, TreeDefinitions treeDefinitions) {
        return databaseAccessor.run(connection ->
                connection.select(Projections.bean(
                        FolderDTO.class,
                        TQLTables.FOLDER.id().as("id"),
                        TQLTables.FOLDER.projectId().as("projectId"),
                        TQLTables.FOLDER.parentId().as("parentId"),
                        TQLTables.FOLDER.index().as("index"),
                        TQLTables.FOLDER.name().as("name"),
                        TQLTables.FOLDER.createdOn().as("createdOn"),
                        TQLTables.FOLDER.createdBy().as("createdBy"),
                        TQLTables.FOLDER.updatedBy().as("updatedBy"),
                        TQLTables.FOLDER.updatedOn().as("updatedOn"),
                        treeDefinitions.countColumn.count().as("itemsCount")
                ))
                        .from(TQLTables.FOLDER)
                        .leftJoin(treeDefinitions.entityTable)
                        .on(treeDefinitions.getEntityFilterCondition(projectId).and(treeDefinitions.folderIdColumn.eq(TQLTables.FOLDER.id())))
                        .where(TQLTables.FOLDER.projectId().eq(projectId).and(TQLTables.FOLDER.type().eq(folderType.name())))
                        .groupBy(TQLTables.FOLDER.id(), TQLTables.FOLDER.projectId(), TQLTables.FOLDER.parentId(), TQLTables.FOLDER.index(), TQLTables.FOLDER.name(), TQLTables.FOLDER.createdOn(), TQLTables.FOLDER.createdBy(), TQLTables.FOLDER.updatedOn(), TQLTables.FOLDER.updatedBy())
                        .fetch());
    }

    /**
     * Applies the same filter as the join in getFolders, restricted to rows whose folder id is
     * null. The result is the item count placed on the synthetic root.
     */
    private Long getNoFolderItemsCount(Long projectId, TreeDefinitions treeDefinitions) {
        return databaseAccessor.run(connection -> connection.select()
                .from(treeDefinitions.entityTable)
                .where(treeDefinitions.getEntityFilterCondition(projectId))
                .where(treeDefinitions.folderIdColumn.isNull())
                .fetchCount());
    }

    /**
     * Every folder's parent must be in the list, unless its parentId is null, in which case it
     * hangs from treeRoot. The order of the input list does not matter, because the id map is
     * complete before any linking starts. Two folders with the same id make toMap throw
     * IllegalStateException.
     */
    private FolderDTO buildFolderTree(List<FolderDTO> folders, Long projectId, Long noFolderItemsCount) {
        FolderDTO treeRoot = new FolderDTO(projectId, noFolderItemsCount);
        Map<Integer, FolderDTO> folderById = folders.stream().collect(Collectors.toMap(FolderDTO::getId, f -> f));

        for (FolderDTO folder : folders) {
            FolderDTO parentFolder = folder.getParentId() == null ? treeRoot : folderById.get(folder.getParentId());
            parentFolder.addChild(folder);
        }

        // Runs only after every folder has been attached, so it sees the whole tree.
        treeRoot.sortFoldersAndAccumulateCount();

        return treeRoot;
    }

    /**
     * Reads only SAVED_REPORT folders, with no join and no count. "locked" is a constant true
     * produced by the SQL itself, so every report folder comes back locked.
     */
    private List<FolderDTO> getReportFolders(Long projectId) {
        return databaseAccessor.run(connection ->
                connection.select(Projections.bean(
                        FolderDTO.class,
                        TQLTables.FOLDER.id().as("id"),
                        TQLTables.FOLDER.projectId().as("projectId"),
                        TQLTables.FOLDER.parentId().as("parentId"),
                        TQLTables.FOLDER.index().as("index"),
                        TQLTables.FOLDER.name().as("name"),
                        Expressions.asBoolean(true).as("locked")
                ))
                        .from(TQLTables.FOLDER)
                        .where(TQLTables.FOLDER.projectId().eq(projectId).and(TQLTables.FOLDER.type().eq(FolderEntity.FolderType.SAVED_REPORT.name())))
                        .fetch());
    }

    /**
     * Top-level folders (null parent) are excluded because they are nobody's child. Keys are
     * parent ids, and each value lists its child ids in the order the query returned them.
     */
    private Map<Integer, List<Integer>> getFolderIdsByParentId(Long projectId) {
        List<Tuple> foldersList = databaseAccessor.run(connection -> connection
                .select(TQLTables.FOLDER.id(), TQLTables.FOLDER.parentId())
                .from(TQLTables.FOLDER)
                .where(TQLTables.FOLDER.projectId().eq(projectId)
                        .and(TQLTables.FOLDER.parentId().isNotNull()))
                .fetch());

        return foldersList.stream().collect(groupingBy(t -> (Integer) t.get(TQLTables.FOLDER.parentId()), mapping(t -> (Integer) t.get(TQLTables.FOLDER.id()), toList())));
    }

    /**
     * Each call adds its own id and then, recursively, the full subtree of each child. The parent
     * links must form a tree, and the recursion depth equals the depth of the folder tree.
     */
    private List<Integer> getAllChidrenIds(Integer rootFolderId, Map<Integer, List<Integer>> folderIdsByParentId) {
        final ArrayList<Integer> childrenIds = new ArrayList<>();

        childrenIds.add(rootFolderId);

        final List<Integer> folderIds = folderIdsByParentId.get(rootFolderId);
        if (folderIds == null) {
            return childrenIds;
        }

        for (Integer folderId : folderIds) {
            childrenIds.addAll(getAllChidrenIds(folderId, folderIdsByParentId));
        }

        return childrenIds;
    }

    private FolderDTO getFolder(Integer rootFolderId) {
        return databaseAccessor.run(connection -> connection
                .select(Projections.bean(
                        FolderDTO.class,
                        TQLTables.FOLDER.id().as("id"),
                        TQLTables.FOLDER.projectId().as("projectId"),
                        TQLTables.FOLDER.parentId().as("parentId"),
                        TQLTables.FOLDER.index().as("index"),
                        TQLTables.FOLDER.name().as("name")
                ))
                .from(TQLTables.FOLDER)
                .where(TQLTables.FOLDER.id().eq(rootFolderId))
                .fetchOne());
    }

    /**
     * TEST_SET maps to TEST_PLAN_TREE and TEST_RUN maps to TEST_CYCLE_TREE. A null folderType
     * fails none of the equals checks and reaches the else branch, where folderType.name() throws
     * NullPointerException.
     */
    private static TreeDefinitions getFolderTreeTypeFor(FolderEntity.FolderType folderType) {
        if (FolderEntity.FolderType.TEST_CASE.equals(folderType)) {
            return TreeDefinitions.TEST_CASE_TREE;
        } else if (FolderEntity.FolderType.TEST_SET.equals(folderType)) {
            return TreeDefinitions.TEST_PLAN_TREE;
        } else if (FolderEntity.FolderType.TEST_RUN.equals(folderType)) {
            return TreeDefinitions.TEST_CYCLE_TREE;
        } else {
            throw new RuntimeException("Folder tree not supported for folder type: " + folderType.name());
        }
    }

    /**
     * Each constant binds an entity table to four things: its folder id column (the join key and
     * the no-folder test), the column that is counted, and the project column used for the base
     * filter. A constant can override getEntityFilterCondition to add further conditions.
     */
    private enum TreeDefinitions {
        /**
         * Only rows with latestVersion true and archived false are counted, both in folders and at
         * the root.
         */
        TEST_CASE_TREE(TQLTables.TEST_CASE, TQLTables.TEST_CASE.folderId(), TQLTables.TEST_CASE.id(), TQLTables.TEST_CASE.projectId()) {
            @Override
            BooleanExpression getEntityFilterCondition(Long projectId) {
                return super.getEntityFilterCondition(projectId)
                        .and(TQLTables.TEST_CASE.latestVersion().isTrue())
                        .and(TQLTables.TEST_CASE.archived().isFalse());
            }
        },
        /**
         * Archived test plans are left out of all counts.
         */
        TEST_PLAN_TREE(TQLTables.TEST_PLAN, TQLTables.TEST_PLAN.folderId(), TQLTables.TEST_PLAN.id(), TQLTables.TEST_PLAN.projectId()) {
            @Override
            BooleanExpression getEntityFilterCondition(Long projectId) {
                return super.getEntityFilterCondition(projectId)
                        .and(TQLTables.TEST_PLAN.archived().isFalse());
            }
        },
        /**
         * Has no override, so every test run in the project is counted.
         */
        TEST_CYCLE_TREE(TQLTables.TEST_RUN, TQLTables.TEST_RUN.folderId(), TQLTables.TEST_RUN.id(), TQLTables.TEST_RUN.projectId());

        private final RelationalPath<?> entityTable;
        private final NumberPath folderIdColumn;
        private final NumberPath countColumn;
        private final NumberPath projectIdColumn;

        TreeDefinitions(RelationalPath<?> entityTable, NumberPath folderIdColumn, NumberPath countColumn, NumberPath projectIdColumn) {
            this.entityTable = entityTable;
            this.folderIdColumn = folderIdColumn;
            this.countColumn = countColumn;
            this.projectIdColumn = projectIdColumn;
        }

        /**
         * Overrides extend this through super, which keeps every count scoped to the project.
         */
        BooleanExpression getEntityFilterCondition(Long projectId) {
            return projectIdColumn.eq(projectId);
        }

    }

}
