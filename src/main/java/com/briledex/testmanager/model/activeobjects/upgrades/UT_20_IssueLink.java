/*
 * Moves issue links out of the deprecated JiraIssueEntity relationship tables and into
 * IssueLinkEntity rows that hold the issue ID directly. upgrade first migrates both the old and
 * the new entity tables, because the legacy rows must still be readable while the new rows are
 * created. It then turns every test case relationship and every test result relationship into one
 * new link each, and flushes at the end. The old tables are read but not emptied.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.deprecated.JiraIssueEntity;
import com.briledex.testmanager.model.activeobjects.deprecated.JiraIssueToTestCaseRelationship;
import com.briledex.testmanager.model.activeobjects.deprecated.JiraIssueToTestResultRelationship;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Issue relationship update, connecting directly with JIRA issues, instead of duplicating information
 */
public class UT_20_IssueLink implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_20_IssueLink.class);

    @Override
    public ModelVersion getModelVersion() {
        // ActiveObjects runs this task when the stored model version is below 20.
        return ModelVersion.valueOf("20");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(JiraIssueToTestCaseRelationship.class); // Old class
        ao.migrate(JiraIssueToTestResultRelationship.class); // Old class
        ao.migrate(JiraIssueEntity.class); // Old class
        ao.migrate(IssueLinkEntity.class); // New class
        ao.migrate(TestCaseEntity.class);
        ao.migrate(TestResultEntity.class);

        JiraIssueToTestCaseRelationship[] testCaseRelationships = ao.find(JiraIssueToTestCaseRelationship.class);
        log.debug("updating " + testCaseRelationships.length + " test case relationships...");
        for (JiraIssueToTestCaseRelationship relationship : testCaseRelationships) {
            // Each relationship gives one link and nothing is merged: 3 test case rows and 2 test
            // result rows give 5 links, and a pair stored twice gives two links.
            IssueLinkEntity issueLinkEntity = ao.create(IssueLinkEntity.class);
            issueLinkEntity.setIssueId(relationship.getJiraIssue().getID());
            // The test case is fetched again by ID as a TestCaseEntity, so the link refers to the
            // entity type of the current model. A link made in this loop has no test result.
            issueLinkEntity.setTestCase(ao.get(TestCaseEntity.class, relationship.getTestCase().getID()));
            issueLinkEntity.save();
        }

        JiraIssueToTestResultRelationship[] testResultRelationships = ao.find(JiraIssueToTestResultRelationship.class);
        log.debug("updating " + testResultRelationships.length + " test result relationships...");
        for (JiraIssueToTestResultRelationship relationship : testResultRelationships) {
            IssueLinkEntity issueLinkEntity = ao.create(IssueLinkEntity.class);
            issueLinkEntity.setIssueId(relationship.getJiraIssue().getID());
            issueLinkEntity.setTestResult(ao.get(TestResultEntity.class, relationship.getTestResult().getID()));
            issueLinkEntity.save();
        }

        ao.flushAll();

        log.end();
    }

}
