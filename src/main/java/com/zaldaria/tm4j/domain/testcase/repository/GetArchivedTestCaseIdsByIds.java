/*
 * Takes a list of test case ids and returns the ones whose rows meet the archived condition. Rows
 * are read through a QueryDSL select that projects only the id.
 */
package com.zaldaria.tm4j.domain.testcase.repository;

import com.zaldaria.tm4j.domain.common.dto.TestCaseProjectionDTO;
import com.zaldaria.tm4j.domain.testcase.repository.shared.GetArchivedCondition;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;

public class GetArchivedTestCaseIdsByIds {

    public static List<Integer> run(DatabaseAccessor databaseAccessor,
                                    List<Integer> testCaseIds) {

        // Only the id column is projected into the DTO, because the caller needs nothing else.
        QBean<TestCaseProjectionDTO> projection = Projections.bean(TestCaseProjectionDTO.class,
                TEST_CASE.id().as("id")
        );

        // The select is written as a function of one id sublist, so QueryUtils can call it on
        // parts of testCaseIds and merge the rows. With no orderBy, the returned order is up to
        // the database.
        List<TestCaseProjectionDTO> testCases = QueryUtils.findUsingPartitionFunction(partitionedTestCaseIds ->
                        databaseAccessor.run(connection -> connection
                                .select(projection)
                                .from(TEST_CASE)
                                .where(TEST_CASE.id().in(partitionedTestCaseIds))
                                .where(GetArchivedCondition.get(true))
                                .fetch()),
                testCaseIds);

        // Ids that are not archived or have no row are simply left out, so the result can be
        // shorter than the input.
        return testCases.stream().map(TestCaseProjectionDTO::getId).collect(Collectors.toList());
    }
}
