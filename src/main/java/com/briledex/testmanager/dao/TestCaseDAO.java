/*
 * Reads test case entities from Active Objects by id, key, name, test script or a list of keys,
 * and lists a test case's versions. Rows sharing a KEY are versions of one test case. The "latest"
 * lookups filter on LATEST_VERSION = true, while getAllVersions and getOtherVersions return
 * versions with the highest major version first. Missing single lookups behave differently: by id
 * or key they throw NotFoundException, by name they return null, and by test script they throw
 * NoSuchElementException from Optional.get.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.service.model.TestResultDTO;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.utils.EntityUtils;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestCaseDAO {

    private final ActiveObjects activeObjects;

    @Autowired
    public TestCaseDAO(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Strings that EntityUtils.hasIdFormat accepts are parsed as integer ids and fetched directly.
     * Anything else is treated as a key and resolved to its latest version, archived or not.
     */
    public TestCaseEntity getTestCaseEntityByIdOrKey(String idOrKey) {
        if (EntityUtils.hasIdFormat(idOrKey)) {
            return getTestCaseById(Integer.parseInt(idOrKey));
        } else {
            return getTestCaseByKey(idOrKey);
        }
    }

    public TestCaseEntity getTestCaseByKey(String idOrKey) {
        return getTestCaseByKey(idOrKey, null);
    }

    /**
     * A null archived flag leaves archived state unfiltered. True or false adds an ARCHIVED
     * condition to the same query through QueryUtils.addWhere.
     */
    public TestCaseEntity getTestCaseByKey(String idOrKey, Boolean archived) {
        Query query = Query.select().where("KEY = ? AND LATEST_VERSION = ?", idOrKey, true);
        if (archived != null) {
            QueryUtils.addWhere(query, "ARCHIVED = ?", archived);
        }
        TestCaseEntity[] testCaseEntities = activeObjects.find(TestCaseEntity.class, query);
        if (testCaseEntities.length == 0) {
            throw new NotFoundException("Test case not found with key " + idOrKey);
        }
        return testCaseEntities[0];
    }

    /**
     * Joins test cases to step-by-step scripts on TEST_SCRIPT_ID and keeps the test cases whose
     * script has the given entity's ID.
     */
    public TestCaseEntity getTestCaseByTestScript(final StepByStepScriptEntity testScript) {
        final Query aoQuery = Query
                .select("ID")
                .from(TestCaseEntity.class)
                .alias(TestCaseEntity.class, "testCase")
                .alias(StepByStepScriptEntity.class, "stepByStepScript")
                .join(StepByStepScriptEntity.class, "stepByStepScript.ID = testCase.TEST_SCRIPT_ID")
                .where("stepByStepScript.ID = ?", testScript.getID());

        final TestCaseEntity[] testCases = activeObjects.find(TestCaseEntity.class, aoQuery);

        // Only rows whose getTestScript() is a StepByStepScriptEntity pass the filter. If none
        // passes, get() throws NoSuchElementException.
        return Arrays.stream(testCases)
                .filter(testCase -> testCase.getTestScript() instanceof StepByStepScriptEntity)
                .findFirst()
                .get();
    }

    public TestCaseEntity getTestCaseById(Integer id) {
        // A null result for an unknown id is turned into NotFoundException, so this never returns
        // null.
        TestCaseEntity testCaseEntity = activeObjects.get(TestCaseEntity.class, id);
        if (testCaseEntity == null) {
            throw new NotFoundException("Test case not found with id " + id);
        }
        return testCaseEntity;
    }

    /**
     * Passes the KEY column, the key list and an extra LATEST_VERSION = true condition to
     * QueryUtils, so only latest versions of the given keys are returned.
     */
    public TestCaseEntity[] getTestCasesByKey(List<String> testCaseKeys) {
        return QueryUtils.findUsingPartitionWithWhereClause(activeObjects, TestCaseEntity.class, "KEY", testCaseKeys,
                Query.select(),
                "LATEST_VERSION = ?", true);
    }

    /**
     * Returns every version with the key, archived or not, ordered by MAJOR_VERSION descending,
     * for example majors 3, 2, 1.
     */
    public TestCaseEntity[] getAllVersions(String key) {
        Query query = Query.select()
                .where("KEY = ?", key)
                .order("MAJOR_VERSION DESC");
        return activeObjects.find(TestCaseEntity.class, query);
    }

    /**
     * The id wins when both id and key are set. The key path only accepts a latest version that is
     * not archived.
     */
    public TestCaseEntity getTestCaseByIdOrKey(TestResultDTO testResultDTO) {
        if (testResultDTO.testCaseId != null) {
            return getTestCaseById(testResultDTO.testCaseId);
        } else {
            return getTestCaseByKey(testResultDTO.testCaseKey, false);
        }
    }

    /**
     * Same ordering as getAllVersions, but the given row is excluded by its ID.
     */
    public TestCaseEntity[] getOtherVersions(final TestCaseEntity testCase) {
        final Query query = Query.select()
                .where("KEY = ? AND ID != ?", testCase.getKey(), testCase.getID())
                .order("MAJOR_VERSION DESC");

        return activeObjects.find(TestCaseEntity.class, query);
    }

    /**
     * Returns the first non-archived latest version with this exact name in the project. It
     * returns null instead of throwing when nothing matches.
     */
    public TestCaseEntity getTestCaseByName(final String name, final Integer projectId) {
        final Query query = Query.select()
                .where("PROJECT_ID = ? AND NAME = ? AND LATEST_VERSION = ? AND ARCHIVED = ?",
                        projectId, name, true, false);
        TestCaseEntity[] testCaseEntities = activeObjects.find(TestCaseEntity.class, query);
        if (testCaseEntities.length != 0) {
            return testCaseEntities[0];
        }
        return null;
    }
}
