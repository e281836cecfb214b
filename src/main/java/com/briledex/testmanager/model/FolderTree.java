/*
 * Loads folders (id, name, parent id) with QueryDSL and keeps them in memory as FolderNode objects
 * so that full slash-separated paths can be built. Both build methods query a starting set, either
 * by id or by a case-insensitive name match within one folder type and a list of projects. They
 * then fetch missing parents recursively until every ancestor is loaded, and replace nodes with
 * the result. Lookups and getFullPath search only nodes, so a build call must come first; before
 * that they find nothing.
 */
package com.briledex.testmanager.model;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.FOLDER;
import static com.briledex.testmanager.service.utils.FolderUtils.escapeFolderName;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.FolderEntity.FolderType;
import com.querydsl.core.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class FolderTree {
    private DatabaseAccessor databaseAccessor;
    private List<FolderNode> nodes = new ArrayList<>();

    public FolderTree(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Returns null when no loaded node has this id, which includes every call made before a build.
     */
    public FolderNode getFolderById(Integer folderId) {
        Optional<FolderNode> folderNode = nodes.stream()
                .filter(node -> node.id.equals(folderId))
                .findFirst();
        return folderNode.orElse(null);
    }

    /**
     * Case-insensitive substring match over all loaded nodes, so ancestors pulled in by the build
     * can match too; for example "ab" matches "Lab Tests".
     */
    public List<FolderNode> getFoldersByName(String name) {
        return this.nodes.stream()
                .filter(node -> node.name.toUpperCase().contains(name.toUpperCase()))
                .collect(Collectors.toList());
    }

    /**
     * Replaces any previously built nodes with the requested folders plus all of their ancestors.
     */
    public void buildFromLeafToRoot(List<Integer> folderIds) {
        List<Tuple> folders = loadFolderTree(folderIds);
        this.nodes = folders.stream().map(FolderNode::new).collect(Collectors.toList());
    }

    public void buildFromFolderName(String folderName, FolderType type, List<Long> projectIds) {
        List<Tuple> folders = loadFolderTree(folderName, type, projectIds);
        this.nodes = folders.stream().map(FolderNode::new).collect(Collectors.toList());
    }

    private List<Tuple> loadFolderTree(String folderName, FolderType type, List<Long> projectIds) {
        // The pattern wraps folderName in % and upper-cases it to compare against the upper-cased
        // column, which makes this a case-insensitive substring search.
        List<Tuple> folders = databaseAccessor.run(connection -> connection.select(FOLDER.id(), FOLDER.name(), FOLDER.parentId())
                .from(FOLDER)
                .where(FOLDER.name().upper().like(("%" + folderName + "%").toUpperCase())
                        .and(FOLDER.type().eq(type.name()).and(FOLDER.projectId().in(projectIds)))
                ).fetch());
        List<Integer> folderIds = folders.stream().map(t -> Integer.valueOf(t.get(FOLDER.id()).toString())).collect(Collectors.toList());
        List<Integer> parentIds = extractNotLoadedParentIds(folderIds, folders);
        if (!parentIds.isEmpty()) {
            // Parents are loaded with the id-based method, which recurses on its own; rows already
            // present in the first result are filtered out so that no folder appears twice.
            loadFolderTree(parentIds).stream().filter(t -> !folderIds.contains(Integer.valueOf(t.get(FOLDER.id()).toString()))).forEach(folders::add);
        }
        return folders;
    }

    private List<Tuple> loadFolderTree(List<Integer> folderIds) {
        // Example: ids [5], where 5's parent is 2 and 2's parent is root 1, runs queries for [5],
        // then [2], then [1], and returns all three rows.
        List<Tuple> folders = databaseAccessor.run(connection -> connection.select(FOLDER.id(), FOLDER.name(), FOLDER.parentId())
                .from(FOLDER)
                .where(FOLDER.id().in(folderIds)).fetch());
        List<Integer> parentIds = extractNotLoadedParentIds(folderIds, folders);
        if (!parentIds.isEmpty()) {
            loadFolderTree(parentIds).stream().filter(t -> !folderIds.contains(Integer.valueOf(t.get(FOLDER.id()).toString()))).forEach(folders::add);
        }
        return folders;
    }

    private List<Integer> extractNotLoadedParentIds(List<Integer> folderIds, List<Tuple> folders) {
        // Collects the non-null parent ids; root rows have a null parent and add nothing.
        // removeAll then drops ids already requested, so the recursion stops once only roots
        // remain.
        List<Integer> parentIds = folders.stream().map(folder -> folder.get(FOLDER.parentId()) != null ? Integer.valueOf(folder.get(FOLDER.parentId()).toString()) : null).filter(Objects::nonNull).collect(Collectors.toList());
        parentIds.removeAll(folderIds);
        return parentIds;
    }

    /**
     * A non-static inner class so that getFullPath can search the enclosing tree's nodes.
     */
    public class FolderNode {
        private Integer id;
        private String name;
        private final Integer parentId;

        public FolderNode(Tuple folder) {
            // The id is converted through toString, so any numeric column type becomes an Integer.
            this.id = folder.get(FOLDER.id()) != null ? Integer.valueOf(folder.get(FOLDER.id()).toString()) : null;
            this.parentId = folder.get(FOLDER.parentId()) != null ? Integer.valueOf(folder.get(FOLDER.parentId()).toString()) : null;
            // The name is stored in the form escapeFolderName returns, so paths are built from
            // those names.
            this.name = escapeFolderName(folder.get(FOLDER.name()));
        }

        /**
         * Recurses up to the root: a node "B" whose parent is root "A" yields "/A/B". The parent
         * must be among the loaded nodes, otherwise findFirst().get() throws
         * NoSuchElementException.
         */
        public String getFullPath() {
            if (this.parentId != null) {
                FolderNode parentFolder = nodes.stream().filter(n -> n.id.equals(this.parentId)).findFirst().get();
                return parentFolder.getFullPath() + String.format("/%s", this.name);
            } else {
                return String.format("/%s", this.name);
            }
        }
    }
}
