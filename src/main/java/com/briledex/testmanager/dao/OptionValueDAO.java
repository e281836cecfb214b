/*
 * Reads project-scoped option values through ActiveObjects, filtered by project id, option group
 * and name. Each query combines a raw WHERE clause on PROJECT_ID and GROUP with a NAME IN clause
 * appended by QueryUtils.addInClause.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OptionValueDAO {
    public static final String DONE = "Done";
    public static final String NOT_EXECUTED = "Not Executed";

    private ActiveObjects ao;

    @Autowired
    public OptionValueDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Searches only the TEST_RESULT_STATUS group. Names with no match are simply missing from the
     * result, which can be an empty list.
     */
    public List<OptionValueEntity> getTestResultStatusesByName(Integer projectId, List<String> statusNames) {
        Query query = Query.select().where("PROJECT_ID = ? AND GROUP = ?", projectId, OptionValueEntity.Group.TEST_RESULT_STATUS.toString());
        QueryUtils.addInClause(query, "NAME", statusNames);
        OptionValueEntity[] resultStatuses = ao.find(OptionValueEntity.class, query);
        return Arrays.asList(resultStatuses);

    }

    /**
     * Returns the first "Done" row in the TEST_RUN_STATUS group. If no such row exists, the array
     * is empty and index 0 throws ArrayIndexOutOfBoundsException.
     */
    public OptionValueEntity getDefaultTestRunDoneStatus(Integer projectId) {
        Query query = Query.select().where("PROJECT_ID = ? AND GROUP = ?", projectId, OptionValueEntity.Group.TEST_RUN_STATUS.toString());
        QueryUtils.addInClause(query, "NAME", Arrays.asList(DONE));
        OptionValueEntity[] resultStatuses = ao.find(OptionValueEntity.class, query);
        return resultStatuses[0];
    }

    /**
     * Works like getDefaultTestRunDoneStatus, but looks up "Not Executed" in the
     * TEST_RESULT_STATUS group.
     */
    public OptionValueEntity getDefaultTestResultStatus(Integer projectId) {
        Query query = Query.select().where("PROJECT_ID = ? AND GROUP = ?", projectId, OptionValueEntity.Group.TEST_RESULT_STATUS.toString());
        QueryUtils.addInClause(query, "NAME", Arrays.asList(NOT_EXECUTED));
        OptionValueEntity[] resultStatuses = ao.find(OptionValueEntity.class, query);
        return resultStatuses[0];
    }



}
