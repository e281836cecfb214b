/*
 * Looks up trace link types through ActiveObjects by system key, returning the first match or
 * null. It also fixes which type is the default for each kind of test entity: COVERAGE for test
 * cases, RELATED for test runs and test plans, BLOCKS for test results.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TraceLinkTypeDAO {

    private final ActiveObjects ao;

    @Autowired
    public TraceLinkTypeDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    public TraceLinkTypeEntity getBySystemKey(TraceLinkTypeEntity.SystemKey systemKey) {
        // The enum is bound as the query parameter for the SYSTEM_KEY column rather than written
        // into the SQL text.
        Query typeQuery = Query.select().where("SYSTEM_KEY = ?", systemKey);

        return getTraceLinkTypeByQuery(typeQuery);
    }

    public TraceLinkTypeEntity getDefaultTypeForTestCase() {
        return getBySystemKey(TraceLinkTypeEntity.SystemKey.COVERAGE);
    }

    /**
     * When no type matches, callers get null rather than an exception, unlike the id lookup in
     * TraceLinkDAO, so they must check the result.
     */
    private TraceLinkTypeEntity getTraceLinkTypeByQuery(Query typeQuery) {
        TraceLinkTypeEntity[] types = ao.find(TraceLinkTypeEntity.class, typeQuery);
        if (types.length > 0) {
            return types[0];
        } else {
            return null;
        }
    }

    /**
     * Returns every type row, with no filter or ordering applied.
     */
    public TraceLinkTypeEntity[] getAll() {
        return ao.find(TraceLinkTypeEntity.class);
    }

    public TraceLinkTypeEntity getDefaultTypeForTestRun() {
        return getBySystemKey(TraceLinkTypeEntity.SystemKey.RELATED);
    }

    public TraceLinkTypeEntity getDefaultTypeForTestPlan() {
        return getBySystemKey(TraceLinkTypeEntity.SystemKey.RELATED);
    }

    public TraceLinkTypeEntity getDefaultTypeForTestResult() {
        return getBySystemKey(TraceLinkTypeEntity.SystemKey.BLOCKS);
    }
}
