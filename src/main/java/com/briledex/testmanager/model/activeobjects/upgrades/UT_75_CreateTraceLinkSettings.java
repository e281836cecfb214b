/*
 * Upgrade step for model version 75 that creates one trace link settings row for each project row.
 * The issue link type id and the issue-links-enabled flag are copied from the project. Three
 * options that add test cases, test plans or test runs through issues are set to false. Both
 * tables are migrated before any reads or writes.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkSettingsEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Upgrade task to create trace link settings. Also fetch issue creation settings from existing project configuration
 */
public class UT_75_CreateTraceLinkSettings implements ActiveObjectsUpgradeTask {
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_75_CreateTraceLinkSettings.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("75");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(TraceLinkSettingsEntity.class);
        ao.migrate(ProjectEntity.class);
        // A find call without a query returns all projects. With zero projects, no settings rows
        // are created.
        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);

        for (ProjectEntity projectEntity : projectEntities) {
            TraceLinkSettingsEntity traceLinkSettingsEntity = ao.create(TraceLinkSettingsEntity.class);
            traceLinkSettingsEntity.setProjectId(projectEntity.getProjectId());
            // These two values are copied so that the result's add-issue-link setting matches what
            // the project had configured.
            traceLinkSettingsEntity.setResultAddIssueLinkTypeId(projectEntity.getIssueLinkTypeId());
            traceLinkSettingsEntity.setResultAddIssueLink(projectEntity.getIssueLinksEnabled());

            // The three issue-side options are always written as false here, whatever the project
            // held before.
            traceLinkSettingsEntity.setIssueTestRunAddTestCases(false);
            traceLinkSettingsEntity.setIssueTestRunAddTestPlans(false);
            traceLinkSettingsEntity.setIssueTestPlanAddTestRuns(false);
            traceLinkSettingsEntity.save();
        }

        ao.flushAll();
        log.end();
    }
}
