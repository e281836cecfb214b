/*
 * Maps the Folder table. A folder belongs to a project, has a type, name, integer index, locked
 * flag and optional parent, and carries audit fields. Child folders are the rows whose getParent
 * points here. Test cases, test plans, test runs and custom field values are reached through their
 * getFolder references. FolderType links each kind of folder to one entity class.
 */
package com.briledex.testmanager.model.activeobjects;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

/**
 * The preload list covers the id, type, project, parent, name, index and audit columns; LOCKED and
 * the one-to-many relations are not listed.
 */
@Table("Folder")
@Preload({ "ID", "FOLDER_TYPE", "PROJECT_ID", "PARENT_ID", "NAME", "INDEX",
        "CREATED_ON", "CREATED_BY", "UPDATED_ON", "UPDATED_BY" })
public interface FolderEntity extends Entity, AuditableEntity {
    FolderType getFolderType();

    void setFolderType(FolderType folderType);

    Integer getProjectId();

    void setProjectId(Integer projectId);

    FolderEntity getParent();

    void setParent(FolderEntity id);

    String getName();

    void setName(String name);

    Integer getIndex();

    void setIndex(Integer index);

    Boolean getLocked();

    void setLocked(Boolean locked);

    String createdBy();

    Date createdOn();

    String updatedBy();

    Date updatedOn();

    // Children are found by reversing getParent, so only folders whose parent is this row appear
    // here.
    @OneToMany(reverse = "getParent")
    FolderEntity[] getChildren();

    @OneToMany(reverse = "getFolder")
    TestCaseEntity[] getTestCases();

    @OneToMany(reverse = "getFolder")
    TestPlanEntity[] getTestPlans();

    @OneToMany(reverse = "getFolder")
    TestRunEntity[] getTestRuns();

    @OneToMany(reverse = "getFolder")
    CustomFieldValueEntity[] getCustomFieldValues();

    enum FolderType {
        TEST_CASE(TestCaseEntity.class),
        TEST_SET(TestPlanEntity.class),
        TEST_RUN(TestRunEntity.class),
        SAVED_REPORT(SavedReportEntity.class);

        private final Class<? extends RawEntity<?>> relatedEntity;

        <K> FolderType(Class<? extends RawEntity<K>> relatedEntity) {
            this.relatedEntity = relatedEntity;
        }

        @SuppressWarnings("unchecked")
        public <K> Class<? extends RawEntity<K>> getRelatedEntity() {
            return (Class<? extends RawEntity<K>>) relatedEntity;
        }
    }
}
