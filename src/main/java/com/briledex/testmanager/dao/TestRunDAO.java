/*
 * Loads test run entities by key through ActiveObjects. The batch load skips keys with no run,
 * while the single lookup throws NotFoundException when the key is absent.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestRunDAO {

    private final ActiveObjects activeObjects;

    @Autowired
    public TestRunDAO(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * An empty input returns a new empty list without querying, so no IN clause is built with no
     * values. Otherwise keys with no run are simply missing from the result, which is fixed-size
     * because it wraps the returned array.
     */
    public List<TestRunEntity> loadTestRunsByKeys(List<String> testRunKeys) {
        if (testRunKeys.isEmpty()) {
            return new ArrayList<>();
        }
        Query query = Query.select();
        QueryUtils.addInClause(query, "KEY", testRunKeys);
        return Arrays.asList(activeObjects.find(TestRunEntity.class, query));
    }

    /**
     * When several runs share the key, the first row returned is used.
     */
    public TestRunEntity getTestRunByKey(String testRunKey) {
        Query query = Query.select().from(TestRunEntity.class).where("KEY = ?", testRunKey);
        TestRunEntity[] testRunEntities = activeObjects.find(TestRunEntity.class, query);
        if (testRunEntities.length == 0) {
            throw new NotFoundException("Test run not found with key " + testRunKey + ".");
        }
        return testRunEntities[0];
    }
}
