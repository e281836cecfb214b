/*
 * Maps a test plan to the keys of the issues its trace links point to. On first use, the trace
 * links of every plan given to the constructor are loaded into one shared index keyed by plan ID.
 * Each later plan is answered from that index with no further query. Links without an issue ID are
 * skipped, and links to issues IssueManager cannot find are dropped.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.google.common.collect.HashMultimap;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.RawEntity;

public class TestPlanIssueLinksMappingRule implements FieldMappingRule {

    private final TestPlanEntity[] testPlans;
    private final ActiveObjects activeObjects;
    private final IssueManager issueManager;

    /**
     * Holds null until init() first runs, then is reused for all later calls. HashMultimap stores
     * values in hash sets, so the order of the returned keys is not defined.
     */
    private HashMultimap<Integer, TraceLinkEntity> issueLinksIndex;

    public TestPlanIssueLinksMappingRule(TestPlanEntity[] testPlans, ActiveObjects activeObjects, IssueManager issueManager) {
        this.testPlans = testPlans;
        this.activeObjects = activeObjects;
        this.issueManager = issueManager;
    }

    @Override
    public String getFieldName() {
        return "issueLinks";
    }

    @Override
    public String getMappedFieldName() {
        return "issueLinks";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        init();
        // A plan with no loaded links gets an empty set from HashMultimap.get, so the result is an
        // empty list.
        int testPlanId = ((TestPlanEntity) entity).getID();
        Set<TraceLinkEntity> traceLinks = issueLinksIndex.get(testPlanId);
        return traceLinks.stream()
                .filter(traceLink -> traceLink.getIssueId() != null)
                .map(traceLink -> {
                    // The stored issue ID is turned into a Long for the lookup. A deleted or
                    // unknown issue gives null here and is filtered out below.
                    MutableIssue issueObject = issueManager.getIssueObject(Long.valueOf(traceLink.getIssueId()));
                    return issueObject != null ? issueObject.getKey() : null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }

    private void init() {
        // Guards one-time loading. Once the index exists, later calls return at once, even for
        // plans that were not in the constructor's array.
        if (testPlans == null || issueLinksIndex != null) return;
        issueLinksIndex = HashMultimap.create();
        List<Integer> testPlanIds = Arrays.stream(testPlans)
                .map(Entity::getID)
                .collect(Collectors.toList());
        // With no plan IDs the index stays empty and no query runs.
        if (testPlanIds.isEmpty()) {
            return;
        }
        // Only the ID, ISSUE_ID and TEST_PLAN_ID columns are read, filtered by TEST_PLAN_ID over
        // the collected IDs. Each streamed link is filed under the ID of its plan.
        QueryUtils.streamUsingPartition(activeObjects, TraceLinkEntity.class,
                "ID,ISSUE_ID,TEST_PLAN_ID",
                "TEST_PLAN_ID",
                testPlanIds,
                traceLink -> issueLinksIndex.put(traceLink.getTestPlan().getID(), traceLink));

    }
    
}
