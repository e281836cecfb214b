/*
 * Spring component that builds configured EntityMapper instances for test cases, test plans, test
 * runs and test result lists. Each factory method assembles field rules from the injected Jira
 * managers and ActiveObjects, and rejects internal fields such as traceLinks and attachments.
 * Where a fields string is given, it also limits the output to those fields. The test plan mapper
 * nests the test run mapper, so a change to createTestRunEntityMapper also changes how runs appear
 * inside plans.
 */
package com.briledex.testmanager.model.rules;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.CommentsFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.CustomFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.mapper.rule.FlatTestScriptFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FolderFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.IssueIdFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.JiraComponentFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.JiraVersionFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.LabelsFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.OptionValueNameFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.ProjectKeyFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.SimpleIssueLinksMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestCaseKeyFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestDataFieldMappingRuleForPublicApi;
import com.briledex.testmanager.model.mapper.rule.TestPlanIssueLinksMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestRunItemFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestRunsFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestScriptResultsMappingRule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntityMapperFactory {

    private final IssueManager issueManager;
    private final ProjectComponentManager projectComponentManager;
    private final ProjectManager projectManager;
    private final ActiveObjects activeObjects;
    private final VersionManager versionManager;

    @Autowired
    public EntityMapperFactory(@ComponentImport IssueManager issueManager, @ComponentImport ProjectComponentManager projectComponentManager,
                               @ComponentImport ProjectManager projectManager, @ComponentImport ActiveObjects activeObjects,
                               @ComponentImport VersionManager versionManager) {
        this.issueManager = issueManager;
        this.projectComponentManager = projectComponentManager;
        this.projectManager = projectManager;
        this.activeObjects = activeObjects;
        this.versionManager = versionManager;
    }

    /**
     * fields is passed to FieldMatcher as a comma-separated field list. A null value passes null
     * to filter, which means no filter matcher is built. Option fields such as status,
     * lastTestResultStatus and priority are mapped through OptionValueNameFieldMappingRule, and
     * customFieldValues is output as customFields.
     */
    public EntityMapper createTestCaseEntityMapper(String fields) {
        FieldMappingRule[] fieldMappingRules = new FieldMappingRule[]{
                new LabelsFieldMappingRule(),
                new OptionValueNameFieldMappingRule("status"),
                new OptionValueNameFieldMappingRule("lastTestResultStatus"),
                new OptionValueNameFieldMappingRule("priority"),
                new SimpleIssueLinksMappingRule(issueManager),
                new JiraComponentFieldMappingRule(projectComponentManager),
                new FolderFieldMappingRule(),
                new FlatTestScriptFieldMappingRule(),
                new ProjectKeyFieldMappingRule(projectManager),
                new TestDataFieldMappingRuleForPublicApi(),
                new CustomFieldMappingRule(activeObjects, "customFieldValues", "customFields")
        };
        return new EntityMapper(fieldMappingRules)
                .reject(new FieldMatcher("id,archived,averageTime,confluencePageLinks,testResults,attachments,traceLinks"))
                .filter(fields !=null ? new FieldMatcher(fields) : null);
    }

    /**
     * testPlans goes to TestPlanIssueLinksMappingRule together with the current plan list. The
     * reject list leaves id, archived, attachments and traceLinks out of each plan.
     */
    public EntityMapper createTestPlanEntityMapper(String fields, final TestPlanEntity[] testPlans) {
        FieldMappingRule[] fieldMappingRules = new FieldMappingRule[]{
                new OptionValueNameFieldMappingRule("status"),
                new LabelsFieldMappingRule(),
                new ProjectKeyFieldMappingRule(projectManager),
                new FolderFieldMappingRule(),
                new CustomFieldMappingRule(activeObjects, "customFieldValues", "customFields"),
                new TestRunsFieldMappingRule(activeObjects, createTestRunEntityMapper(null).reject(new FieldMatcher("testRunItems"))),
                new TestPlanIssueLinksMappingRule(testPlans, activeObjects, issueManager),
                new CommentsFieldMappingRule(),
        };
        return new EntityMapper(fieldMappingRules)
                .reject(new FieldMatcher("id,archived,attachments,traceLinks"))
                .filter(fields != null ? new FieldMatcher(fields) : null);
    }

    /**
     * Runs output their testRunItems as items and resolve projectVersionId through VersionManager.
     * References to the case, the plan and results are rejected, which avoids deep nesting in the
     * output.
     */
    public EntityMapper createTestRunEntityMapper(String fields) {
        FieldMappingRule[] fieldMappingRules = new FieldMappingRule[]{
                new OptionValueNameFieldMappingRule("iteration"),
                new OptionValueNameFieldMappingRule("status"),
                new JiraVersionFieldMappingRule(versionManager, "projectVersionId"),
                new FolderFieldMappingRule(),
                new TestRunItemFieldMappingRule(activeObjects, "testRunItems", "items"),
                new ProjectKeyFieldMappingRule(projectManager),
                new IssueIdFieldMappingRule(issueManager, "issueId"),
                new CustomFieldMappingRule(activeObjects, "customFieldValues", "customFields")
        };
        return new EntityMapper(fieldMappingRules)
                .reject(new FieldMatcher("id,testCase,testPlan,testResults,environmentIds,userKeys,testResultStatuses,traceLinks,attachments"))
                .filter(fields != null ? new FieldMatcher(fields) : null);
    }

    /**
     * Takes no fields filter, and unlike the other mappers it does not reject id. testResultStatus
     * is output as status and sprint as iteration, and script results are nested through
     * TestScriptResultsMappingRule.
     */
    public EntityMapper createTestResultListEntityMapper() {
        FieldMappingRule[] fieldMappingRules = new FieldMappingRule[]{
                new OptionValueNameFieldMappingRule("testResultStatus", "status"),
                new OptionValueNameFieldMappingRule("environment"),
                new OptionValueNameFieldMappingRule("sprint", "iteration"),
                new JiraVersionFieldMappingRule(versionManager, "jiraVersionId"),
                new TestCaseKeyFieldMappingRule(),
                new SimpleIssueLinksMappingRule(issueManager),
                new TestScriptResultsMappingRule(issueManager),
                new CustomFieldMappingRule(activeObjects, "customFieldValues", "customFields")
        };
        return new EntityMapper(fieldMappingRules)
                .reject(new FieldMatcher("testRun,testRunItem,traceLinks,attachments"));
    }

}
