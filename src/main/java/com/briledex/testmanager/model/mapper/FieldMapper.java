/*
 * Contract for one field's mapping step and its priority.
 */
package com.briledex.testmanager.model.mapper;

import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;

interface FieldMapper {
    int getPriority();
    void map(ChangeHistoryHandler historyHandler);
}
