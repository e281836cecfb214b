/*
 * Reads trace links between issues and test cases with QueryDSL, through the databaseAccessor
 * inherited from TraceLinkDAO. getForIssueId picks the coverage or the blocks link type id from
 * the parent class. It then runs a count query and a page query with identical filters and joins,
 * and wraps both results in a TraceLinkContainer. Both queries keep, for each test case key, only
 * the row whose major version equals the highest non-archived major version linked to the same
 * issue with that type. getTestCaseSummaryForIssueId returns just the id and key of the linked
 * test cases and applies no version or archived filter.
 */
package com.briledex.testmanager.dao;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.service.model.TraceLinkContainer;
import com.briledex.testmanager.service.model.TraceLinkTypeDTO;
import com.briledex.testmanager.service.model.tracelink.StatusForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestCaseForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TraceLinkDTO;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestCaseTraceLinkDAO extends TraceLinkDAO {

    @Autowired
    public TestCaseTraceLinkDAO(final DatabaseAccessor databaseAccessor) {
        super(databaseAccessor);
    }

    /**
     * type must not be null, because the dispatch calls type.equals on it.
     */
    public TraceLinkContainer getForIssueId(final String issueId, final Integer startAt, final Integer maxResults, final TraceLinkTypeEntity.SystemKey type) {
        return getForIssueAndTraceLinkType(issueId, startAt, maxResults, type);
    }

    /**
     * Matches the link type by its system key name rather than by id, with no paging. Every linked
     * test case row is returned, including older versions.
     */
    public List<TestCaseForTraceLinkDTO> getTestCaseSummaryForIssueId(final String issueId, final TraceLinkTypeEntity.SystemKey type) {
        return databaseAccessor.run(connection -> ((SQLQuery<TestCaseForTraceLinkDTO>) connection
                .select(Projections.bean(TestCaseForTraceLinkDTO.class,
                        TQLTables.TEST_CASE.id().as("id"),
                        TQLTables.TEST_CASE.key().as("key")))
                .from(TQLTables.TRACE_LINK)
                .innerJoin(TQLTables.TRACE_LINK.testCase(), TQLTables.TEST_CASE)
                .innerJoin(TQLTables.TRACE_LINK.type(), TQLTables.TRACE_LINK_TYPE)
                .where(TQLTables.TRACE_LINK.issueId().eq(issueId))
                .where(TQLTables.TRACE_LINK_TYPE.systemKey().eq(type.name())))
                .fetch());
    }

    private TraceLinkContainer getForIssueAndTraceLinkType(String issueId, Integer startAt, Integer maxResults, TraceLinkTypeEntity.SystemKey type) {
        // COVERAGE selects the coverage type id, and every other SystemKey value falls through to
        // the blocks type id.
        if (type.equals(TraceLinkTypeEntity.SystemKey.COVERAGE)) {
            return getAllForIssueIdAndCoverageTraceLinkType(issueId, startAt, maxResults);
        } else {
            return getAllForIssueIdAndBlocksTraceLinkType(issueId, startAt, maxResults);
        }
    }

    private TraceLinkContainer getAllForIssueIdAndCoverageTraceLinkType(String issueId, Integer startAt, Integer maxResults) {
        // getCoverageTraceLinkTypeId comes from TraceLinkDAO.
        int typeId = getCoverageTraceLinkTypeId();
        return getAllForIssueIdAndTraceLinkTypeId(issueId, typeId, startAt, maxResults);
    }

    private TraceLinkContainer getAllForIssueIdAndBlocksTraceLinkType(String issueId, Integer startAt, Integer maxResults) {
        int typeId = getBlocksTraceLinkTypeId();
        return getAllForIssueIdAndTraceLinkTypeId(issueId, typeId, startAt, maxResults);
    }

    private TraceLinkContainer getAllForIssueIdAndTraceLinkTypeId(String issueId, Integer traceLinkTypeId,
                                                                  Integer startAt, Integer maxResults) {
        QBean<TraceLinkDTO> projection = getProjection();

        // The subquery is built once and reused in both queries. It is correlated to each query's
        // outer TEST_CASE key and TRACE_LINK issue id.
        SQLQuery<Integer> subQuery = mostRecentNotArchivedTestCaseSubQuery(traceLinkTypeId);

        // The count uses the same filters and joins as the page query but no offset or limit, so
        // total covers all pages. The orderBy does not change the count.
        Long total = databaseAccessor.run(databaseConnection -> ((SQLQuery<?>) ((SQLQuery<?>) databaseConnection
                .select(TQLTables.TRACE_LINK.id()))
                .from(TQLTables.TRACE_LINK)
                .where(TQLTables.TRACE_LINK.issueId().eq(issueId))
                .where(TQLTables.TRACE_LINK.typeId().eq(traceLinkTypeId))
                .innerJoin(TQLTables.TRACE_LINK.testCase(), TQLTables.TEST_CASE)
                .innerJoin(TQLTables.TEST_CASE.status(), TQLTables.TEST_CASE_STATUS)
                .innerJoin(TQLTables.TRACE_LINK.type(), TQLTables.TRACE_LINK_TYPE)
                .leftJoin(TQLTables.TEST_CASE.lastTestResultStatus(), TQLTables.TEST_RESULT_STATUS)
                .orderBy(TQLTables.TEST_CASE.key().asc())
                .where(TQLTables.TEST_CASE.majorVersion().eqAll(subQuery)))
                .fetchCount());

        // The inner joins drop links whose test case has no status row. The left join keeps test
        // cases without a last test result status.
        List<TraceLinkDTO> traceLinkDTOList = databaseAccessor.run(databaseConnection -> {
            SQLQuery<TraceLinkDTO> sqlQuery = (SQLQuery<TraceLinkDTO>) databaseConnection
                    .select(projection)
                    .from(TQLTables.TRACE_LINK)
                    .where(TQLTables.TRACE_LINK.issueId().eq(issueId))
                    .where(TQLTables.TRACE_LINK.typeId().eq(traceLinkTypeId))
                    .innerJoin(TQLTables.TRACE_LINK.testCase(), TQLTables.TEST_CASE)
                    .innerJoin(TQLTables.TEST_CASE.status(), TQLTables.TEST_CASE_STATUS)
                    .innerJoin(TQLTables.TRACE_LINK.type(), TQLTables.TRACE_LINK_TYPE)
                    .leftJoin(TQLTables.TEST_CASE.lastTestResultStatus(), TQLTables.TEST_RESULT_STATUS)
                    .orderBy(TQLTables.TEST_CASE.key().asc())
                    .where(TQLTables.TEST_CASE.majorVersion().eqAll(subQuery));
            // A null startAt or maxResults leaves offset or limit unset, so a null maxResults
            // returns every row from the offset onward. For example, startAt 20 and maxResults 10
            // return rows 21 to 30 in key order.
            if (startAt != null) {
                sqlQuery.offset(startAt);
            }
            if (maxResults != null) {
                sqlQuery.limit(maxResults);
            }

            return sqlQuery.fetch();
        });

        // The container echoes the requested startAt and maxResults, which may be null, together
        // with the full total and the size of this page. For example, a total of 25 with startAt
        // 20 and maxResults 10 gives a count of 5.
        TraceLinkContainer traceLinkContainer = new TraceLinkContainer();
        traceLinkContainer.setMaxResults(maxResults);
        traceLinkContainer.setStartAt(startAt);
        traceLinkContainer.setTotalCount(total);
        traceLinkContainer.setCount((long) traceLinkDTOList.size());
        traceLinkContainer.setTraceLinks(traceLinkDTOList);
        return traceLinkContainer;
    }

    /**
     * For the outer test case key and issue, this takes the highest majorVersion among rows with
     * that key that are linked to the same issue with this type and are not archived. Not archived
     * means archived is false or null. eqAll in the outer query keeps only the version equal to
     * that maximum. For example, with linked versions 1, 2 and 3 and version 3 archived, the
     * maximum is 2 and only version 2 is kept.
     */
    private SQLQuery<Integer> mostRecentNotArchivedTestCaseSubQuery(Integer traceLinkTypeId) {
        return (SQLQuery<Integer>) SQLExpressions
                .select(TQLTables.TEST_CASE_SUB_QUERY.majorVersion().max())
                .from(TQLTables.TEST_CASE_SUB_QUERY)
                .innerJoin(TQLTables.TRACE_LINK_TEST_CASE)
                .on(TQLTables.TRACE_LINK_TEST_CASE.testCaseId().eq(TQLTables.TEST_CASE_SUB_QUERY.id()))
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()))
                .where(TQLTables.TRACE_LINK_TEST_CASE.issueId().eq(TQLTables.TRACE_LINK.issueId()))
                .where(TQLTables.TRACE_LINK_TEST_CASE.typeId().eq(traceLinkTypeId))
                .where(TQLTables.TEST_CASE_SUB_QUERY.archived().isFalse().
                        or(TQLTables.TEST_CASE_SUB_QUERY.archived().isNull()));
    }

    /**
     * Nested beans fill TraceLinkDTO, its testCase with status and lastTestResultStatus, and its
     * type, setting properties by alias, so each alias must match a bean property name. skipNulls
     * makes lastTestResultStatus null when the left join finds no result status, instead of an
     * object with null fields.
     */
    private QBean<TraceLinkDTO> getProjection() {
        return Projections.bean(TraceLinkDTO.class,
                TQLTables.TRACE_LINK.id().as("id"),
                TQLTables.TRACE_LINK.issueId().as("issueId"),
                Projections.bean(TestCaseForTraceLinkDTO.class,
                        TQLTables.TEST_CASE.id().as("testCaseId"),
                        TQLTables.TEST_CASE.key().as("testCaseKey"),
                        TQLTables.TEST_CASE.name().as("testCaseName"),
                        TQLTables.TEST_CASE.majorVersion().as("majorVersion"),
                        TQLTables.TEST_CASE.projectId().as("projectId"),
                        Projections.bean(StatusForTraceLinkDTO.class,
                                TQLTables.TEST_CASE_STATUS.name().as("statusName"),
                                TQLTables.TEST_CASE_STATUS.i18nKey().as("statusI18nKey"),
                                TQLTables.TEST_CASE_STATUS.color().as("statusColor")).as("status"),
                        ExpressionUtils.as(Projections.bean(StatusForTraceLinkDTO.class,
                                TQLTables.TEST_RESULT_STATUS.name().as("name"),
                                TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey"),
                                TQLTables.TEST_RESULT_STATUS.color().as("color")).skipNulls(),
                                "lastTestResultStatus")
                ).as("testCase"),
                Projections.bean(TraceLinkTypeDTO.class,
                        TQLTables.TRACE_LINK_TYPE.name().as("traceLinkTypeName")
                ).as("type"));
    }
}
