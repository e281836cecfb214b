/*
 * Spring repository for test cycle items. It holds the injected DatabaseAccessor and passes it to
 * two static query classes: a find by test cycle ids and a delete by item ids.
 */
package com.zaldaria.tm4j.domain.testcycleitem.repository;

import com.zaldaria.tm4j.domain.common.dto.TestCycleItemProjectionDTO;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TestCycleItemRepository {

    /**
     * Shared by both operations; each call runs its own databaseAccessor.run block.
     */
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TestCycleItemRepository(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    public List<TestCycleItemProjectionDTO> findTestCycleItemByTestCycleIds(List<Integer> testCycleIds) {
        return FindTestCycleItemByTestCycleIds.run(databaseAccessor, testCycleIds);
    }

    public void deleteTestCycleByIds(List<Integer> testCycleItemIds) {
        DeleteTestCycleByIds.run(databaseAccessor, testCycleItemIds);
    }


}
