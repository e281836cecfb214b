/*
 * Lists the test cases linked to one Jira issue. The issue key is resolved to its id, test cases
 * are joined with their issue-link rows, archived ones are left out, and each result is turned
 * into a map by a mapper built from the requested fields.
 */
package com.briledex.testmanager.service.publicservice;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.rules.EntityMapperFactory;

import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
@ExportAsService
public class IssueLinkPublicService {

    private final ActiveObjects activeObjects;
    private final EntityMapperFactory entityMapperFactory;
    private final CommonServices commonServices;

    @Autowired
    public IssueLinkPublicService(@ComponentImport ActiveObjects activeObjects,
                                  EntityMapperFactory entityMapperFactory,
                                  CommonServices commonServices) {
        this.activeObjects = activeObjects;
        this.entityMapperFactory = entityMapperFactory;
        this.commonServices = commonServices;
    }

    public List<Map<String, Object>> getTestCases(String issueKey, String fields) {
        String issueId = commonServices.getIssueId(issueKey);
        // An unknown key is rejected here, so the query below runs only with an id that Jira
        // resolved.
        if (issueId == null) {
            throw new NotFoundException("Issue not found with key " + issueKey + ".");
        }

        // The join on TEST_CASE_ID keeps only test cases that have a link row. ISSUE_ID is
        // compared with the id as a string, which is the form getIssueId returns.
        Query query = Query.select().from(TestCaseEntity.class)
                .alias(TestCaseEntity.class, "testCase")
                .alias(IssueLinkEntity.class, "issueLink")
                .join(IssueLinkEntity.class, "issueLink.TEST_CASE_ID = testCase.ID")
                .where("issueLink.ISSUE_ID = ? AND testCase.ARCHIVED = ?",
                        issueId, false);

        TestCaseEntity[] testCaseEntities = activeObjects.find(TestCaseEntity.class, query);
        return entityMapperFactory.createTestCaseEntityMapper(fields).mapAll(testCaseEntities);
    }
}
