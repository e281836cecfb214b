/*
 * Forms one node of an in-memory folder tree. The projected parentId tells the builder which node
 * to pass to addChild and setParent, and sortChildren orders one level so that a walk visits
 * folders in display order. sortChildren touches only direct children, so every node that is
 * walked has to be sorted on its own.
 */
package com.briledex.testmanager.service.reports.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A folder in the tree ReportFolderUtils builds to number folders in display order. id, index and
 * parentId are filled by a bean projection of the folder row; the root placeholder keeps them
 * null.
 */
public class FolderNode {

    private Integer id;

    private Integer index;

    private Integer parentId;

    /**
     * Has no getter in this class, so nothing here reads the parent link once it is set.
     */
    private FolderNode parent;

    /**
     * Created eagerly and final, so getChildren never returns null; it returns this live list, and
     * changes to it change the tree.
     */
    private final List<FolderNode> children = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setParent(FolderNode parent) {
        this.parent = parent;
    }

    public List<FolderNode> getChildren() {
        return children;
    }

    public void addChild(FolderNode child) {
        children.add(child);
    }

    /**
     * Orders the direct children by their index among siblings; children without an index go
     * last. The sort is stable, so equal indexes keep the order they were added in.
     */
    public void sortChildren() {
        // Example: children added with indexes 2, null, 1 end up ordered 1, 2, null.
        children.sort(Comparator.comparing(FolderNode::getIndex, Comparator.nullsLast(Comparator.naturalOrder())));
    }
}
