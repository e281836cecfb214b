/*
 * Links a saved report to a project and a folder and carries audit fields. Folder changes go
 * through FoldersChangeHistoryMapper under the FOLDER field name.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.changehistory.FoldersChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("SavedReport")
@Preload
public interface SavedReportEntity extends Entity, AuditableEntity {

    Integer getProjectId();

    void setProjectId(Integer projectId);

    FolderEntity getFolder();

    @Mapper(value = FoldersChangeHistoryMapper.class, fieldname = "FOLDER")
    void setFolder(FolderEntity folder);
}
