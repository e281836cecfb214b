/*
 * Reads trace links between an issue and test results, using the inherited databaseAccessor and
 * the blocks trace link type. forIssueId gets the type id and hands it to a method that runs a
 * count query and a paged row query with identical filters and joins, then wraps both in a
 * TraceLinkContainer. Each row is projected into a TraceLinkDTO that carries the result's user,
 * status, test case, test run and execution details.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.model.TraceLinkContainer;
import com.briledex.testmanager.service.model.TraceLinkTypeDTO;
import com.briledex.testmanager.service.model.tracelink.StatusForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestCaseForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestResultForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestRunForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.UserForTraceLinkDTO;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK_TYPE;

@Component
@Transactional
public class TestResultTraceLinkDAO extends TraceLinkDAO {

    @Autowired
    public TestResultTraceLinkDAO(final DatabaseAccessor databaseAccessor) {
        super(databaseAccessor);
    }

    /**
     * This method always uses the blocks trace link type, and the class has no path for the
     * related type.
     */
    public TraceLinkContainer forIssueId(final String issueId, final Integer startAt, final Integer maxResults) {
        int traceLinkTypeId = getBlocksTraceLinkTypeId();
        return getAllForIssueIdAndTraceLinkTypeId(issueId, traceLinkTypeId, startAt, maxResults);
    }

    /**
     * The inner joins drop links whose test result, result status, type or test case row is
     * missing. The left join to the test run keeps results that belong to no run. Rows are sorted
     * by test result id descending, so the highest ids come first.
     */
    private TraceLinkContainer getAllForIssueIdAndTraceLinkTypeId(final String issueId, final Integer traceLinkTypeId, final Integer startAt, final Integer maxResults) {
        final QBean<TraceLinkDTO> projection = getProjection();

        // The selected issue id column is needed only to form the select, because fetchCount
        // counts the joined rows whatever column is selected. It uses the same joins as the page
        // query, so the total matches the rows the page is drawn from.
        final Long total = databaseAccessor.run(databaseConnection ->
                ((SQLQuery<?>) databaseConnection.select(TRACE_LINK.issueId())
                        .from(TRACE_LINK)
                        .where(TRACE_LINK.issueId().eq(issueId))
                        .where(TRACE_LINK.typeId().eq(traceLinkTypeId))
                        .innerJoin(TRACE_LINK.testResult(), TEST_RESULT)
                        .innerJoin(TEST_RESULT.status(), TEST_RESULT_STATUS)
                        .innerJoin(TRACE_LINK.type(), TRACE_LINK_TYPE)
                        .innerJoin(TEST_RESULT.testCase(), TEST_CASE)
                        .leftJoin(TEST_RESULT.testRun(), TEST_RUN)
                        .orderBy(TEST_RESULT.id().desc()))
                        .fetchCount());
        final List<TraceLinkDTO> traceLinkDTOList = databaseAccessor.run(databaseConnection -> {
            final SQLQuery<TraceLinkDTO> sqlQuery = (SQLQuery<TraceLinkDTO>) databaseConnection.select(projection)
                    .from(TRACE_LINK)
                    .where(TRACE_LINK.typeId().eq(traceLinkTypeId))
                    .innerJoin(TRACE_LINK.testResult(), TEST_RESULT)
                    .innerJoin(TEST_RESULT.status(), TEST_RESULT_STATUS)
                    .innerJoin(TRACE_LINK.type(), TRACE_LINK_TYPE)
                    .innerJoin(TEST_RESULT.testCase(), TEST_CASE)
                    .leftJoin(TEST_RESULT.testRun(), TEST_RUN)
                    .orderBy(TEST_RESULT.id().desc())
                    .where(TRACE_LINK.issueId().eq(issueId));
            // A null startAt or maxResults leaves off the offset or limit, so passing both as null
            // returns every match.
            if (startAt != null) {
                sqlQuery.offset(startAt);
            }
            if (maxResults != null) {
                sqlQuery.limit(maxResults);
            }
            return sqlQuery.fetch();
        });

        // count is the size of this page and totalCount is the full match count. With 3 matching
        // links, startAt 2 and maxResults 5, count is 1 and the total is 3.
        TraceLinkContainer traceLinkContainer = new TraceLinkContainer();
        traceLinkContainer.setMaxResults(maxResults);
        traceLinkContainer.setStartAt(startAt);
        traceLinkContainer.setTotalCount(total);
        traceLinkContainer.setCount((long) traceLinkDTOList.size());
        traceLinkContainer.setTraceLinks(traceLinkDTOList);

        return traceLinkContainer;
    }

    /**
     * QueryDSL fills each DTO property whose name matches an alias, so renaming a property on any
     * of these DTO classes needs the alias changed here too. For a result with no test run, the
     * run key read through the left join is null.
     */
    private QBean<TraceLinkDTO> getProjection() {
        return Projections.bean(TraceLinkDTO.class, TRACE_LINK.id().as("id"),
                TRACE_LINK.issueId().as("issueId"),
                Projections.bean(TestResultForTraceLinkDTO.class,
                        Projections.bean(UserForTraceLinkDTO.class,
                                TEST_RESULT.userKey().as("userTestResultKey")).as("user"),
                        Projections.bean(StatusForTraceLinkDTO.class,
                                TEST_RESULT_STATUS.name().as("statusName"),
                                TEST_RESULT_STATUS.i18nKey().as("statusI18nKey"),
                                TEST_RESULT_STATUS.color().as("statusColor")
                        ).as("status"),
                        Projections.bean(TestCaseForTraceLinkDTO.class,
                                TEST_CASE.key().as("testCaseKey"),
                                TEST_CASE.name().as("testCaseName")
                        ).as("testCase"),
                        Projections.bean(TestRunForTraceLinkDTO.class,
                                TEST_RUN.key().as("testRunKey")
                        ).as("testRun"),
                        TEST_RESULT.testRunItemId().as("testRunItemId"),
                        TEST_RESULT.executionDate().as("date"),
                        TEST_RESULT.key().as("key")
                ).as("testResult"),
                Projections.bean(TraceLinkTypeDTO.class,
                        TRACE_LINK_TYPE.name().as("traceLinkTypeName"))
                        .as("type"));
    }


}
