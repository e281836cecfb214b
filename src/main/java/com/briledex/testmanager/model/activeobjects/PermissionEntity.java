/*
 * Stores one permission grant per row. A grant has a project id, one PermissionKey, a
 * PermissionType of GROUP, USER or ROLE, and a free-text parameter that goes with that type.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("Permission")
public interface PermissionEntity extends Entity {

    Integer getProjectId();

    void setProjectId(Integer projectId);

    PermissionType getType();

    void setType(PermissionType type);

    PermissionKey getKey();

    void setKey(PermissionKey key);

    String getParameter();

    void setParameter(String parameter);

    enum PermissionType {
        GROUP, USER, ROLE
    }

    /**
     * The keys fall into groups: test case actions, test plan actions, test run actions, data
     * configuration and reports, and execution.
     */
    enum PermissionKey {
        CREATE_TEST_CASE,
        EDIT_TEST_CASE,
        DELETE_TEST_CASE,
        ARCHIVE_TEST_CASE,
        MANAGE_TEST_CASE_FOLDERS,
        CREATE_TEST_CASE_VERSION,

        CREATE_TEST_PLAN,
        EDIT_TEST_PLAN,
        DELETE_TEST_PLAN,
        MANAGE_TEST_PLAN_FOLDERS,

        CREATE_TEST_RUN,
        EDIT_TEST_RUN,
        DELETE_TEST_RUN,
        MANAGE_TEST_RUN_FOLDERS,

        CONFIGURE_DATA,
        VIEW_REPORTS,

        EXECUTE_TEST_RUN,
        EXECUTE_TEST_EXECUTION,
        DELETE_TEST_EXECUTION,
    }
}
