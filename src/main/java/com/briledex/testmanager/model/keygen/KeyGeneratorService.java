/*
 * Hands out sequential keys per project and key type, built from the project key, the type's
 * acronym and a stored counter. Each counter lives in a UniqueKeyEntity row, which is advanced by
 * the requested count or created on first use, and the issued numbers are the last count values up
 * to the new counter. The counting methods are synchronized on the service instance, so calls
 * through this instance do not interleave.
 */
package com.briledex.testmanager.model.keygen;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.rules.TestResultRules;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KeyGeneratorService {

    private final Logger logger = LoggerFactory.getLogger(KeyGeneratorService.class);

    private final ActiveObjects activeObjects;
    private final ProjectManager projectManager;

    @Autowired
    public KeyGeneratorService(@ComponentImport ActiveObjects activeObjects,
                               @ComponentImport ProjectManager projectManager) {
        this.activeObjects = activeObjects;
        this.projectManager = projectManager;
    }

    /**
     * Derives the project from the test result and asks for one test execution key.
     */
    public String getNextKey(TestResultEntity testResultEntity) {
        // retrieve project id from test result
        return getNextKey(UniqueKeyEntity.KeyType.TEST_EXECUTION, new TestResultRules().getProjectIdForTestResult(testResultEntity));
    }

    public synchronized String getNextKey(UniqueKeyEntity.KeyType keyType, int projectId) {
        // Requests a batch of one and returns its only element.
        return getNextKey(keyType, projectId, 1)[0];
    }

    public synchronized String[] getNextKey(UniqueKeyEntity.KeyType keyType, int projectId, int count) {
        if (count < 1) {
            // A zero or negative count reserves nothing and returns an empty array.
            return new String[0];
        }

        UniqueKeyEntity[] uniqueKeys = activeObjects.find(UniqueKeyEntity.class,
                Query.select().where("PROJECT_ID = ? AND TYPE = ?", projectId, keyType));

        if (uniqueKeys.length > 1) {
            // Only the first record found is used and advanced.
            logger.warn("Found more than one unique key record for project " + projectId);
        }

        String[] keys = new String[count];

        UniqueKeyEntity uniqueKey = uniqueKeys.length > 0
                ? increaseUniqueKey(uniqueKeys[0], count)
                : createUniqueKey(keyType, projectId, count);

        String baseKey = uniqueKey.getProjectKey() + "-" + keyType.getAcronym();

        for (int i = 0; i < count; i++) {
            // With a counter at 5 and count 3, the counter becomes 8 and the keys end in 6, 7 and
            // 8; a new record starts at 3, giving 1, 2 and 3.
            keys[i] = baseKey + (uniqueKey.getKeyNumber() - count + 1 + i);
        }

        return keys;
    }

    private UniqueKeyEntity increaseUniqueKey(UniqueKeyEntity uniqueKey, int count) {
        uniqueKey.setKeyNumber(uniqueKey.getKeyNumber() + count);
        uniqueKey.save();
        return uniqueKey;
    }

    private UniqueKeyEntity createUniqueKey(UniqueKeyEntity.KeyType keyType, int projectId, int count) {
        Project projectObj = projectManager.getProjectObj((long) projectId);
        // An unknown project yields an empty project key, so keys start with the dash.
        String projectKey = projectObj == null ? "" : projectObj.getKey();

        UniqueKeyEntity uniqueKey = activeObjects.create(UniqueKeyEntity.class);
        uniqueKey.setType(keyType);
        uniqueKey.setProjectId(projectId);
        uniqueKey.setProjectKey(projectKey);
        uniqueKey.setKeyNumber((long) count);
        uniqueKey.save();
        return uniqueKey;
    }
}
