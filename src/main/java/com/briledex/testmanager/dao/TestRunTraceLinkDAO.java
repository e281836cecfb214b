/*
 * Reads the trace links that tie an issue to test runs, using QueryDSL SQL queries run through the
 * DatabaseAccessor inherited from TraceLinkDAO. getForIssueIdAndType first turns a system key into
 * a link-type id. It then counts the matching links and fetches one page ordered by test run key,
 * maps each row into nested TraceLinkDTO, test run and status beans, and wraps them in a
 * TraceLinkContainer. getTestRunSummaryForIssueId returns only the ids of the linked test runs.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.service.model.TraceLinkContainer;
import com.briledex.testmanager.service.model.TraceLinkTypeDTO;
import com.briledex.testmanager.service.model.tracelink.TestRunForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestRunStatusForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TraceLinkDTO;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN_STATUS;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK_TYPE;

@Component
@Transactional
public class TestRunTraceLinkDAO extends TraceLinkDAO {

    @Autowired
    public TestRunTraceLinkDAO(DatabaseAccessor databaseAccessor) {
        super(databaseAccessor);
    }

    /**
     * RELATED is the only key handled on its own; every other system key, COVERAGE included, takes
     * the BLOCKS lookup. startAt and maxResults may be null, in which case no offset or limit is
     * applied.
     */
    public TraceLinkContainer getForIssueIdAndType(String issueId, Integer startAt, Integer maxResults,
                                                   TraceLinkTypeEntity.SystemKey type) {
        if (type.equals(TraceLinkTypeEntity.SystemKey.RELATED)) {
            return getAllForIssueIdAndRelatedTraceLinkType(issueId, startAt, maxResults);
        } else {
            return getAllForIssueIdAndBlocksTraceLinkType(issueId, startAt, maxResults);
        }
    }

    public List<Integer> getTestRunSummaryForIssueId(
            String issueId,
            TraceLinkTypeEntity.SystemKey type) {
        // Compares the enum name with the joined type row's system key, so no separate id lookup
        // is needed; an empty list comes back when nothing matches.
        return databaseAccessor.run(connection ->
                ((SQLQuery<Integer>) connection
                        .select(TEST_RUN.id())
                        .from(TRACE_LINK)
                        .innerJoin(TRACE_LINK.testRun(), TEST_RUN)
                        .innerJoin(TRACE_LINK.type(), TRACE_LINK_TYPE)
                        .where(TRACE_LINK.issueId().eq(issueId))
                        .where(TRACE_LINK_TYPE.systemKey().eq(type.name())))
                        .fetch());
    }

    private TraceLinkContainer getAllForIssueIdAndRelatedTraceLinkType(String issueId, Integer startAt, Integer maxResults) {
        // Costs one extra query per call to turn the system key into a row id, and throws if no
        // RELATED type row exists.
        int typeId = getRelatedTraceLinkTypeId();
        return getAllForIssueIdAndTraceLinkTypeId(issueId, typeId, startAt, maxResults);
    }

    private TraceLinkContainer getAllForIssueIdAndBlocksTraceLinkType(String issueId, Integer startAt, Integer maxResults) {
        int typeId = getBlocksTraceLinkTypeId();
        return getAllForIssueIdAndTraceLinkTypeId(issueId, typeId, startAt, maxResults);
    }

    private TraceLinkContainer getAllForIssueIdAndTraceLinkTypeId(String issueId, Integer traceLinkTypeId,
                                                                  Integer startAt, Integer maxResults) {

        QBean<TraceLinkDTO> projection = getProjection();

        // The total uses the same filters and inner joins as the page query below. Links whose
        // test run, status or type row is missing are left out of both, so the total stays
        // comparable to the page size.
        Long total = databaseAccessor.run(databaseConnection ->
                ((SQLQuery<?>) ((SQLQuery<?>) databaseConnection
                        .select(TRACE_LINK.id()))
                        .from(TRACE_LINK)

                        .where(TRACE_LINK.issueId().eq(issueId))
                        .where(TRACE_LINK.typeId().eq(traceLinkTypeId))

                        .innerJoin(TRACE_LINK.testRun(), TEST_RUN)
                        .innerJoin(TEST_RUN.status(), TEST_RUN_STATUS)
                        .innerJoin(TRACE_LINK.type(), TRACE_LINK_TYPE)

                        .orderBy(TEST_RUN.key().asc()))
                        .fetchCount());

        List<TraceLinkDTO> traceLinkDTOList = databaseAccessor.run(databaseConnection -> {
            SQLQuery<TraceLinkDTO> sqlQuery = (SQLQuery<TraceLinkDTO>) databaseConnection
                    .select(projection)
                    .from(TRACE_LINK)

                    .where(TRACE_LINK.typeId().eq(traceLinkTypeId))

                    .innerJoin(TRACE_LINK.testRun(), TEST_RUN)
                    .innerJoin(TEST_RUN.status(), TEST_RUN_STATUS)
                    .innerJoin(TRACE_LINK.type(), TRACE_LINK_TYPE)

                    .orderBy(TEST_RUN.key().asc())
                    .where(TRACE_LINK.issueId().eq(issueId));

            // Offset and limit are applied after the ordering by test run key, so consecutive
            // pages walk the links in key order.
            if (startAt != null) {
                sqlQuery.offset(startAt);
            }
            if (maxResults != null) {
                sqlQuery.limit(maxResults);
            }

            return sqlQuery.fetch();
        });

        // count is the size of this page and totalCount the size of the full result. For example,
        // with 25 matches, startAt 20 and maxResults 10 the page holds 5 rows, so count is 5 and
        // totalCount is 25. startAt and maxResults are echoed back as given, null included.
        TraceLinkContainer traceLinkContainer = new TraceLinkContainer();
        traceLinkContainer.setMaxResults(maxResults);
        traceLinkContainer.setStartAt(startAt);
        traceLinkContainer.setTotalCount(total);
        traceLinkContainer.setCount((long) traceLinkDTOList.size());
        traceLinkContainer.setTraceLinks(traceLinkDTOList);

        return traceLinkContainer;
    }

    /**
     * Each alias must match a bean property name of its DTO, because Projections.bean fills beans
     * through their setters by name. The status bean is nested inside testRun, and type sits
     * beside testRun on TraceLinkDTO.
     */
    private QBean<TraceLinkDTO> getProjection() {
        return Projections.bean(
                TraceLinkDTO.class,
                TRACE_LINK.id().as("id"),
                TRACE_LINK.issueId().as("issueId"),
                Projections.bean(
                        TestRunForTraceLinkDTO.class,
                        TEST_RUN.key().as("testRunKey"),
                        TEST_RUN.name().as("testRunName"),
                        TEST_RUN.projectId().as("projectId"),
                        Projections.bean(
                                TestRunStatusForTraceLinkDTO.class,
                                TEST_RUN_STATUS.name().as("testRunStatusName"),
                                TEST_RUN_STATUS.i18nKey().as("testRunI18nKey"),
                                TEST_RUN_STATUS.color().as("testRunColor"),
                                TEST_RUN_STATUS.id().as("testRunId")
                        ).as("status"),
                        TEST_RUN.testCaseCount().as("testCaseCount"),
                        TEST_RUN.testResultStatusIds().as("testResultStatusesString")
                ).as("testRun"),
                Projections.bean(
                        TraceLinkTypeDTO.class,
                        TRACE_LINK_TYPE.name().as("traceLinkTypeName")
                ).as("type")
        );
    }
}
