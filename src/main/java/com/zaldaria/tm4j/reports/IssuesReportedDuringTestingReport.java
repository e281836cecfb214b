/*
 * Returns one page of issues linked to test results, together with the total number of such
 * issues. Two queries share the same join and where-clause factory. The first selects distinct
 * issue ids with offset and limit, ordered by id descending. The second counts distinct ids with
 * no paging. The page ids become DTOs decorated by the resolver. startAt, maxResults and the total
 * are copied into the returned DTO so callers can request the next page.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.IssueReportedDuringTestingDTO;
import com.zaldaria.tm4j.reports.dto.IssuesReportedDuringTestingReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultWithJoinToIssuesReported;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactory;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.querydsl.core.Tuple;

import java.util.List;
import java.util.stream.Collectors;

public abstract class IssuesReportedDuringTestingReport {

    private final TQLQueryRunner tqlQueryRunner;
    private JiraDependenciesResolver jiraDependenciesResolver;


    public IssuesReportedDuringTestingReport(TQLQueryRunner tqlQueryRunner,
                                             JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }


    public IssuesReportedDuringTestingReportDTO build(String tql, Integer maxResults, Integer startAt) {
        // One factory instance serves both queries, so the page and the total apply the same
        // filter.
        TQLWhereClauseFactory tqlWhereClauseFactory = new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported();

        // groupBy gives one row per issue. Offset and limit then cut a page from the ids sorted
        // descending: startAt 20 with maxResults 10 returns the 21st to 30th ids. The fixed sort
        // keeps page boundaries stable between calls.
        List<Tuple> results = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId())
                .from(TQLTables.TEST_RESULT)
                    .join(new TQLJoinBuilderForTestResultWithJoinToIssuesReported())
                    .with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(TQLTables.TRACE_LINK.issueId())
                .offset(startAt)
                .limit(maxResults)
                .orderBy(TQLTables.TRACE_LINK.issueId().desc())
                .execute();

        // countDistinct counts issues rather than test-result rows, so the total matches what
        // paging through the grouped query would yield.
        List<Tuple> totalCountResult = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId().countDistinct())
                .from(TQLTables.TEST_RESULT)
                    .join(new TQLJoinBuilderForTestResultWithJoinToIssuesReported())
                    .with(tqlWhereClauseFactory)
                .where(tql)
                .execute();

        // Reads the first row because this aggregate has no groupBy and so returns a single row,
        // with a count of 0 when nothing matches.
        Long totalCount = totalCountResult.get(0).get(TQLTables.TRACE_LINK.issueId().countDistinct());

        IssuesReportedDuringTestingReportDTO issuesReportedDuringTestingReportDTO = new IssuesReportedDuringTestingReportDTO();
        // Echoes the requested paging values rather than the actual page size, so the last page
        // may hold fewer results than maxResults.
        issuesReportedDuringTestingReportDTO.setStartAt(startAt);
        issuesReportedDuringTestingReportDTO.setMaxResults(maxResults);
        issuesReportedDuringTestingReportDTO.setTotal(totalCount);

        List<IssueReportedDuringTestingDTO> issueReportedDuringTestingDTOS = getResults(results.stream()
                .map(t -> t.get(TQLTables.TRACE_LINK.issueId()))
                .map(Long::valueOf)
                .collect(Collectors.toList()));
        issuesReportedDuringTestingReportDTO.setResults(issueReportedDuringTestingDTOS);

        return issuesReportedDuringTestingReportDTO;
    }


    /**
     * Builds a DTO from each id in query order and lets the resolver decorate the list in place;
     * an empty id list passes an empty list through.
     */
    private List<IssueReportedDuringTestingDTO> getResults(List<Long> issueIdList) {
        List<IssueReportedDuringTestingDTO> issuesReportedDuringTesting = issueIdList.stream()
                .map(IssueReportedDuringTestingDTO::new).collect(Collectors.toList());

        jiraDependenciesResolver.decorateIssuesReportedDuringTest(issuesReportedDuringTesting);

        return issuesReportedDuringTesting;
    }
}
