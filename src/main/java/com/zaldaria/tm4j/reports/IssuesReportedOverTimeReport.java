/*
 * Counts reported issues per time bucket (day, week or month start). build selects issue ids from
 * trace links joined to reported issues, filters them with the TQL and drops null ids. The ids are
 * deduplicated into DTOs and decorated by the resolver. Each DTO's created date is then replaced
 * by the start of its period. The DTOs are grouped on that date, and each group becomes one DTO
 * holding the formatted date and the group size. getDateByPeriod is public and static, so it can
 * also be called without an instance.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.IssuesReportedOverTimeReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.reports.utils.ReportSettings;
import com.zaldaria.tm4j.reports.utils.ReportUtil;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForIssuesReported;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.querydsl.core.Tuple;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class IssuesReportedOverTimeReport {

    private final TQLQueryRunner tqlQueryRunner;
    private JiraDependenciesResolver jiraDependenciesResolver;
    private final TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported tqlWhereClauseFactory;


    public IssuesReportedOverTimeReport(TQLQueryRunner tqlQueryRunner,
                                        JiraDependenciesResolver jiraDependenciesResolver) {
        // Delegates with a fresh where-clause factory as the default.
        this(tqlQueryRunner, jiraDependenciesResolver, new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported());
    }


    public IssuesReportedOverTimeReport(TQLQueryRunner tqlQueryRunner,
                                        JiraDependenciesResolver jiraDependenciesResolver,
                                        TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }


    public List<IssuesReportedOverTimeReportDTO> build(String tql, ReportSettings.Period period) {

        // This query has no groupBy, so an issue linked by several trace links comes back several
        // times; getIssuesForResults removes the repeats. The isNotNull condition drops links that
        // carry no issue.
        List<Tuple> results = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId())
                .from(TQLTables.TRACE_LINK)
                    .join(new TQLJoinBuilderForIssuesReported())
                    .with(tqlWhereClauseFactory)
                .where(tql)
                .addCondition(TQLTables.TRACE_LINK.issueId().isNotNull())
                .execute();

        return getIssuesReportedOverTimeReportDTOs(results, period);
    }


    private List<IssuesReportedOverTimeReportDTO> getIssuesReportedOverTimeReportDTOs(List<Tuple> results, ReportSettings.Period period) {

        // The order matters: decoration must come before the date mapping, because the mapping
        // reads getCreated, and the mapping must come before grouping.
        List<IssueReportDTO> issues = getIssuesForResults(results);

        List<IssueReportDTO> issueReportDTOs = mapToIssueReportDTOs(issues, period);

        // Groups on the truncated date. With MONTH, issues created on day 3 and day 17 of the same
        // month both map to day 1 and fall into one group.
        Map<Date, List<IssueReportDTO>> issueReportDTOsGroupedByDate = issueReportDTOs.stream()
                .collect(Collectors.groupingBy(i -> i.getCreated()));

        return mapToIssuesReportedOverTimeReportDTOs(issueReportDTOsGroupedByDate);
    }


    private List<IssuesReportedOverTimeReportDTO> mapToIssuesReportedOverTimeReportDTOs(Map<Date, List<IssueReportDTO>> issueReportDTOsGroupedByDate) {
        // Output order follows the key set of the map built by groupingBy, so buckets are not
        // sorted by date.
        return issueReportDTOsGroupedByDate.keySet()
                .stream()
                .map(getIssuesReportedOverTimeReportDTO(issueReportDTOsGroupedByDate)).collect(Collectors.toList());
    }


    private Function<Date, IssuesReportedOverTimeReportDTO> getIssuesReportedOverTimeReportDTO(Map<Date, List<IssueReportDTO>> issueReportDTOsGroupedByDate) {
        return date -> {
            IssuesReportedOverTimeReportDTO issuesReportedOverTimeReportDTO = new IssuesReportedOverTimeReportDTO();
            issuesReportedOverTimeReportDTO.setDate(ReportUtil.formatDate(date));
            issuesReportedOverTimeReportDTO.setQuantity(issueReportDTOsGroupedByDate.get(date).size());
            return issuesReportedOverTimeReportDTO;
        };
    }


    private List<IssueReportDTO> mapToIssueReportDTOs(List<IssueReportDTO> issueReportDTOS, ReportSettings.Period period) {
        return issueReportDTOS.stream()
                .map(issueReportDTO -> {
                    // Mutates each DTO in place, so its original creation timestamp is lost after
                    // this step.
                    issueReportDTO.setCreated(getDateByPeriod(getDateForIssue(issueReportDTO.getCreated()), period));
                    return issueReportDTO;
                }).collect(Collectors.toList());
    }


    private List<IssueReportDTO> getIssuesForResults(List<Tuple> results) {
        // distinct makes sure an issue linked by several trace links is counted only once.
        List<IssueReportDTO> issueDTOs = results.stream()
                .map(t -> t.get(TQLTables.TRACE_LINK.issueId()))
                .distinct()
                .map(issueId -> new IssueReportDTO(issueId))
                .collect(Collectors.toList());

        jiraDependenciesResolver.decorateIssuesAndRemoveDeleted(issueDTOs);

        return issueDTOs;
    }


    private LocalDate getDateForIssue(Date date) {
        // Converts in the JVM's default time zone, so an instant near midnight can fall on a
        // different local day depending on the server's zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }


    /**
     * Returns the first day of the week or month (the default) containing the date;
     * for other periods the date itself is returned
     */
    public static Date getDateByPeriod(LocalDate date, ReportSettings.Period period) {
        // A local SimpleDateFormat instance, so concurrent callers never share one.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Gets the day to use: a null period or MONTH gives 1, WEEK gives the day of that
            // week's Monday, and any other period keeps the date's own day.
            Integer dayOfMonth = getDayOfMonth(date, period);

            // the first day of the week may fall in the previous month or year
            LocalDate periodDate = ReportSettings.Period.WEEK.equals(period) ? date.with(DayOfWeek.MONDAY) : date;

            // Builds an unpadded string such as year-3-5, which the yyyy-MM-dd pattern still
            // parses, giving local midnight in the default zone. For WEEK, the year and month come
            // from the Monday too. So for a Wednesday on the 2nd, whose Monday is the 31st of the
            // previous month, all three fields refer to that Monday.
            String dateAsString = periodDate.getYear() + "-" + periodDate.getMonthValue() + "-" + dayOfMonth;

            return dateFormat.parse(dateAsString);

        } catch (ParseException e) {
            // Rethrows the checked ParseException unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }


    private static Integer getDayOfMonth(LocalDate date, ReportSettings.Period period) throws ParseException {
        // A null period is treated the same as MONTH.
        if (period == null || period.equals(ReportSettings.Period.MONTH)) {
            return firstDayOfTheMonth();
        } else if (period.equals(ReportSettings.Period.WEEK)) {
            return  firstDayOfTheWeek(date);
        } else {
            return date.getDayOfMonth();
        }
    }


    private static Integer firstDayOfTheMonth() {
        return 1;
    }


    private static Integer firstDayOfTheWeek(LocalDate dateTime) {
        // with(DayOfWeek.MONDAY) moves within the ISO Monday-to-Sunday week, so a Sunday on the
        // 7th maps to Monday the 1st, and a Monday maps to itself.
        LocalDate localDate = LocalDate.of(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth());

        return localDate.with(DayOfWeek.MONDAY).getDayOfMonth();
    }
}
