/*
 * Reads trace links between an issue and test plans through QueryDSL queries run by the inherited
 * databaseAccessor. getForIssueIdAndType gets a trace link type id from the inherited helpers and
 * hands it to one shared method. That method runs a count query and a paged row query with the
 * same filters and joins, then packs both results into a TraceLinkContainer.
 * getTestPlanSummaryForIssueId works on its own: it matches the type by its system key through a
 * join and returns only test plan ids.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.service.model.TraceLinkContainer;
import com.briledex.testmanager.service.model.TraceLinkTypeDTO;
import com.briledex.testmanager.service.model.tracelink.TestPlanForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestPlanStatusForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TraceLinkDTO;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_PLAN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_PLAN_STATUS;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK_TYPE;

@Component
@Transactional
public class TestPlanTraceLinkDAO extends TraceLinkDAO {

    @Autowired
    public TestPlanTraceLinkDAO(final DatabaseAccessor databaseAccessor) {
        super(databaseAccessor);
    }

    /**
     * Only RELATED is tested for, so every other SystemKey is served as the blocks type. A null
     * type throws NullPointerException from the equals call.
     */
    public TraceLinkContainer getForIssueIdAndType(final String issueId, final Integer startAt, final Integer maxResults, final TraceLinkTypeEntity.SystemKey type) {
        if (type.equals(TraceLinkTypeEntity.SystemKey.RELATED)) {
            return getAllForIssueIdAndRelatedTraceLinkType(issueId, startAt, maxResults);
        } else {
            return getAllForIssueIdAndBlocksTraceLinkType(issueId, startAt, maxResults);
        }
    }

    /**
     * Returns one test plan id per matching trace link and applies no DISTINCT, so a plan linked
     * twice to the issue with this type appears twice. An empty list means there are no such
     * links. The type is matched by comparing its enum name to the system key column, not by id.
     */
    public List<Integer> getTestPlanSummaryForIssueId(final String issueId, final TraceLinkTypeEntity.SystemKey type) {
        return databaseAccessor.run(connection-> ((SQLQuery<Integer>) connection.select(TEST_PLAN.id())
                .from(TRACE_LINK)
                .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                .innerJoin(TRACE_LINK.type(), TRACE_LINK_TYPE)
                .where(TRACE_LINK.issueId().eq(issueId))
                .where(TRACE_LINK_TYPE.systemKey().eq(type.name())))
                .fetch());
    }

    private TraceLinkContainer getAllForIssueIdAndRelatedTraceLinkType(final String issueId, final Integer startAt, final Integer maxResults) {
        int traceLinkTypeId = getRelatedTraceLinkTypeId();

        return getAllForIssueIdAndTraceLinkTypeId(issueId, traceLinkTypeId, startAt, maxResults);
    }

    private TraceLinkContainer getAllForIssueIdAndBlocksTraceLinkType(final String issueId, final Integer startAt, final Integer maxResults) {
        int traceLinkTypeId = getBlocksTraceLinkTypeId();

        return getAllForIssueIdAndTraceLinkTypeId(issueId, traceLinkTypeId, startAt, maxResults);
    }

    /**
     * Both queries use the same where clauses and inner joins, so the total counts exactly the
     * rows the page is drawn from. A link whose plan, plan status or type row is missing is left
     * out of both. Rows come sorted by test plan key ascending.
     */
    private TraceLinkContainer getAllForIssueIdAndTraceLinkTypeId(final String issueId, final Integer traceLinkTypeId, final Integer startAt, final Integer maxResults) {
        final QBean<TraceLinkDTO> projection = getProjection();

        // fetchCount counts the matching joined rows whatever column is selected, and the ordering
        // has no effect on the count.
        final Long total = databaseAccessor.run(databaseConnection ->
                ((SQLQuery<?>) ((SQLQuery<?>) databaseConnection.select(TRACE_LINK.id()))
                        .from(TRACE_LINK)
                        .where(TRACE_LINK.issueId().eq(issueId))
                        .where(TRACE_LINK.typeId().eq(traceLinkTypeId))
                        .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                        .innerJoin(TEST_PLAN.status(), TEST_PLAN_STATUS)
                        .innerJoin(TRACE_LINK.type(), TRACE_LINK_TYPE)
                        .orderBy(TEST_PLAN.key().asc()))
                        .fetchCount());
        final List<TraceLinkDTO> traceLinkDTOList = databaseAccessor.run(databaseConnection -> {
            final SQLQuery<TraceLinkDTO> sqlQuery = (SQLQuery<TraceLinkDTO>) databaseConnection.select(projection)
                    .from(TRACE_LINK)
                    .where(TRACE_LINK.typeId().eq(traceLinkTypeId))
                    .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                    .innerJoin(TEST_PLAN.status(), TEST_PLAN_STATUS)
                    .innerJoin(TRACE_LINK.type(), TRACE_LINK_TYPE)
                    .orderBy(TEST_PLAN.key().asc())
                    .where(TRACE_LINK.issueId().eq(issueId));
            // A null startAt or maxResults leaves off the offset or limit, so passing both as null
            // fetches every matching link.
            if (startAt != null) {
                sqlQuery.offset(startAt);
            }
            if (maxResults != null) {
                sqlQuery.limit(maxResults);
            }
            return sqlQuery.fetch();
        });

        // startAt and maxResults are echoed as given, nulls included, while count is the size of
        // this page. With a total of 25, startAt 20 and maxResults 10, count is 5.
        TraceLinkContainer traceLinkContainer = new TraceLinkContainer();
        traceLinkContainer.setMaxResults(maxResults);
        traceLinkContainer.setStartAt(startAt);
        traceLinkContainer.setTotalCount(total);
        traceLinkContainer.setCount((long) traceLinkDTOList.size());
        traceLinkContainer.setTraceLinks(traceLinkDTOList);

        return traceLinkContainer;
    }

    /**
     * Builds nested beans, and QueryDSL fills each one by matching the alias on a column or inner
     * projection to a property of the target DTO. Here status sits inside testPlan, and testPlan
     * and type sit inside TraceLinkDTO, so renaming a DTO property needs the matching alias
     * changed here.
     */
    private QBean<TraceLinkDTO> getProjection() {
        return Projections.bean(TraceLinkDTO.class, TRACE_LINK.id().as("id"),
                            TRACE_LINK.issueId().as("issueId"),
                            Projections.bean(TestPlanForTraceLinkDTO.class,
                    TEST_PLAN.key().as("key"),
                    TEST_PLAN.name().as("testPlanName"),
                    Projections.bean(TestPlanStatusForTraceLinkDTO.class,
                            TEST_PLAN_STATUS.name().as("testPlanStatusName"),
                            TEST_PLAN_STATUS.i18nKey().as("i18nKey"),
                            TEST_PLAN_STATUS.color().as("color")
                                        ).as("status")).as("testPlan"),
                            Projections.bean(TraceLinkTypeDTO.class,
                                    TRACE_LINK_TYPE.name().as("traceLinkTypeName"))
                            .as("type"));

    }


}
