/*
 * Maps each test case's issue links to DTOs. On first use it loads the links of every test case in
 * the batch given at construction, in one partitioned query, and caches them in a multimap keyed
 * by test case ID. Later calls only read that cache, so an instance serves one fixed batch of test
 * cases. The mapping back from a DTO always returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.HashMultimap;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import net.java.ao.EntityStreamCallback;
import net.java.ao.RawEntity;

/**
 * A rule for issue links.
 * For each test case, lists its issue links
 *
 */
public class IssueLinksMappingRule implements FieldMappingRule {
    
    private final ActiveObjects activeObjects;
    
    /**
     * Test cases whose links are preloaded together. When this is null, init builds no cache.
     */
    private final TestCaseEntity[] testCaseEntities;
    /**
     * Test case ID to its links. It stays null until init first runs with a batch.
     */
    private HashMultimap<Integer, IssueLinkEntity> issueLinksIndex;
    
    public IssueLinksMappingRule(TestCaseEntity[] testCaseEntities, ActiveObjects activeObjects) {
        this.testCaseEntities = testCaseEntities;
        this.activeObjects = activeObjects;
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
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Only the first call queries the database; later calls find the index already built.
        init();
        // Every entity passed in must be a TestCaseEntity, or the cast fails.
        int testCaseId = ((TestCaseEntity) entity).getID();
        // HashMultimap returns an empty set for an absent key, so a test case with no links maps
        // to an empty array.
        Set<IssueLinkEntity> issueLinkEntities = issueLinksIndex.get(testCaseId);
        return entityMapper.mapAll(issueLinkEntities.toArray(new IssueLinkEntity[0]));
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
    
    private void init() {
        // Returns at once when the cache already exists, which keeps the load to a single run.
        if (testCaseEntities == null || issueLinksIndex != null) return;
        
        // The index is set before the empty check, so an empty batch still leaves a non-null,
        // empty cache and is not retried.
        issueLinksIndex = HashMultimap.create();
        ArrayList<Integer> testCaseIds = getTestCaseIds();
        if (testCaseIds.isEmpty()) return;
        
        // Passes the test case IDs, the filter column and the only three columns to read. Each row
        // streamed back reaches the callback below.
        QueryUtils.streamUsingPartition(
            activeObjects, IssueLinkEntity.class, "ID,ISSUE_ID,TEST_CASE_ID", "TEST_CASE_ID",
            testCaseIds, new EntityStreamCallback<IssueLinkEntity, Integer>() {
                @Override
                public void onRowRead(IssueLinkEntity issueLink) {
                    // Files each link under the ID of its owning test case.
                    issueLinksIndex.put(issueLink.getTestCase().getID(), issueLink);
                }
            }
        );
    }

    private ArrayList<Integer> getTestCaseIds() {
        ArrayList<Integer> testCaseIds = new ArrayList<>();
        // IDs keep the batch order, and a repeated test case adds its ID twice.
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            testCaseIds.add(testCaseEntity.getID());
        }
        return testCaseIds;
    }

}
