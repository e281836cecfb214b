/*
 * Builds and finishes a project's folder tree. Nodes are linked with addChild, each holding the
 * count of items filed directly in it. sortFoldersAndAccumulateCount is then called once on the
 * root to order every level and fold the counts upward. A second call would add the subtree counts
 * in again, since each node would start from its already summed count.
 */
package com.briledex.testmanager.service.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A node of a project's folder tree. Folders are filled by QueryDSL bean projections, whose
 * aliases must match the setters. The root is not a stored folder: it has no id, and its item
 * count starts as the number of items filed in no folder.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FolderDTO {

    private Integer id;
    private Long projectId;
    private Integer parentId;
    private Integer index;
    private String name;
    private Date createdOn;
    private String createdBy;
    private Date updatedOn;
    private String updatedBy;
    private Boolean locked;
    /**
     * Items filed directly in the folder until sortFoldersAndAccumulateCount runs; from then on,
     * the items of the folder and of all folders below it.
     */
    private Long itemsCount;
    /**
     * Starts empty, so a leaf has an empty list rather than null and adds nothing to the sum.
     */
    private List<FolderDTO> children = new ArrayList<>();

    public FolderDTO() {
    }

    /**
     * Used for the root, which has only a project and a count; every other field stays null until
     * set.
     */
    public FolderDTO(Long projectId, Long itemsCount) {
        this.projectId = projectId;
        this.itemsCount = itemsCount;
    }

    public void addChild(FolderDTO folder) {
        children.add(folder);
    }

    /**
     * Sorts every level by index, then name, and adds each folder's count into its parent's, from
     * the leaves up. A missing count counts as 0.
     */
    public void sortFoldersAndAccumulateCount() {
        // Example: a root with 2 unfiled items, child A with 3 and A's own child with 4, and child
        // B with a null count gives A 7, B 0 and the root 2 + 7 + 0 = 9.
        long count = itemsCount == null ? 0L : itemsCount;
        for (FolderDTO child : children) {
            child.sortFoldersAndAccumulateCount();
            // The recursive call has just set the child's count to a long, so this never unboxes a
            // null.
            count += child.itemsCount;
        }
        // Sorting follows the recursion and only reorders, so it leaves the sums alone. Folders
        // with a null index go after numbered ones, and equal indexes are ordered by name, so
        // indexes 1 "b", 1 "a" and null come out "a", "b", then the null one.
        children.sort(Comparator.comparing(FolderDTO::getIndex, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(FolderDTO::getName, Comparator.nullsLast(Comparator.naturalOrder())));
        itemsCount = count;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Long getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(Long itemsCount) {
        this.itemsCount = itemsCount;
    }

    public List<FolderDTO> getChildren() {
        return children;
    }

    public void setChildren(List<FolderDTO> children) {
        this.children = children;
    }
}
