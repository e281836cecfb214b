/*
 * Builds folder information for reports from the FOLDER table: each folder's full slash-separated
 * path, and each folder's position in a depth-first listing of the folder tree. For positions, it
 * loads each requested folder, pulls in missing ancestors until each hangs off a synthetic root
 * node, sorts every level, flattens the tree in pre-order, and stores each DTO's place in that
 * list. Paths are built by walking parent ids upward, with one query per level.
 */
package com.briledex.testmanager.service.reports.utils;

import com.zaldaria.tm4j.reports.dto.FolderReportDTO;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.FOLDER;

@Component
public class ReportFolderUtils {

    public static final String EMPTY = "";

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public ReportFolderUtils(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Example: if sorting puts root folders in the order A, B and C is A's only child, flattening
     * gives A, C, B, so the DTOs get indexes 0, 1 and 2. A DTO whose id is not in the list gets
     * null.
     */
    public void setFlattenIndexes(List<FolderReportDTO> folderReportDTOs) {
        List<FolderNode> folderNodeList = folderReportDTOs.stream()
            .map(e -> getFolderNodeById(e.getId()))
            .collect(Collectors.toList());

        FolderNode rootFolderNode = new FolderNode();

        folderNodeList.forEach(folderNode -> addFolderToTree(folderNode, rootFolderNode));
        sortTree(rootFolderNode);
        List<FolderNode> flattened = flattenTree(rootFolderNode);

        folderReportDTOs.forEach(folder -> folder.setIndex(getFlattenIndexForFolder(flattened, folder)));
    }

    public void addFolderPaths(List<FolderReportDTO> folderReportDTOs) {
        folderReportDTOs.forEach(this::addFolderPath);
    }

    public void addFolderPath(FolderReportDTO folderReportDTO) {
        String fullPath = getFullPath(folderReportDTO.getId());
        folderReportDTO.setFullPath(fullPath);
    }

    /**
     * Depth-first search from the given node; returns the first node with an equal id, or null
     * when none matches.
     */
    public FolderNode findNodeById(Integer id, FolderNode node) {
        if (node != null && node.getId() != null
            && node.getId().equals(id)) {
            return node;
        }

        for (FolderNode child : node.getChildren()) {
            FolderNode found = findNodeById(id, child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Integer getFlattenIndexForFolder(List<FolderNode> flattened, FolderReportDTO folder) {
        for (int i = 0; i < flattened.size(); i++) {
            if (flattened.get(i).getId().equals(folder.getId())) {
                return i;
            }
        }

        return null;
    }

    /**
     * Recurses to the topmost folder first, so ancestors come before the folder itself. For
     * example, folder B under top-level folder A gives "" + "/A" + "/B" = "/A/B". A null id ends
     * the recursion with an empty string.
     */
    private String getFullPath(Integer folderId) {
        if (folderId == null) {
            return EMPTY;
        }

        Tuple folder = getFolderById(folderId);

        // The parent id goes through its string form to become an Integer; null means the folder
        // is at the top level.
        Integer parentId = folder.get(FOLDER.parentId()) != null ? Integer.valueOf(folder.get(FOLDER.parentId()).toString()) : null;

        return getFullPath(parentId) + "/" + folder.get(FOLDER.name());
    }

    private Tuple getFolderById(Integer folderId) {
        List<Tuple> tuples = databaseAccessor.run(connection -> connection.select(FOLDER.name(), FOLDER.parentId())
            .from(FOLDER)
            .where(FOLDER.id().eq(folderId))
            .fetch());

        return tuples.get(0);
    }

    /**
     * Maps id, index and parentId onto a FolderNode bean by property name. fetchOne returns null
     * when no folder has that id.
     */
    private FolderNode getFolderNodeById(Integer folderId) {
        QBean<FolderNode> projection = Projections.bean(FolderNode.class, 
            FOLDER.id().as("id"), 
            FOLDER.index().as("index"), 
            FOLDER.parentId().as("parentId"));

        return databaseAccessor.run(connection -> connection.select(projection)
            .from(FOLDER)
            .where(FOLDER.id().eq(folderId))
            .fetchOne());
    }

    private void addFolderToTree(FolderNode folderNode, FolderNode root) {
        if (folderNode != null && findNodeById(folderNode.getId(), root) != null) {
            // Already in the tree, for example loaded earlier as an ancestor of another folder.
            return;
        }

        // Top-level folders attach directly to the root. Otherwise the parent is found in the
        // tree, or loaded and inserted first by recursion, so a whole missing ancestor chain is
        // added before the child is linked.
        if (folderNode != null && folderNode.getParentId() == null) {
            root.addChild(folderNode);
        } else {
            FolderNode parent = findNodeById(folderNode.getParentId(), root);

            if (parent == null) {
                parent = getFolderNodeById(folderNode.getParentId());
                folderNode.setParent(parent);

                addFolderToTree(parent, root);
            }

            parent.addChild(folderNode);
        }
    }

    private void sortTree(FolderNode root) {
        root.sortChildren();

        root.getChildren().forEach(this::sortTree);
    }

    private List<FolderNode> flattenTree(FolderNode root) {
        List<FolderNode> flattened = new ArrayList<>();

        root.getChildren().forEach(e -> {
            flattened.add(e);
            flattened.addAll(flattenTree(e));
        });

        return flattened;
    }
}
