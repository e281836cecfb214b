/*
 * Builds a scorecard report that groups the results of one test result query by a chosen criterion
 * and, for each group, sums effort and counts results per status, completed against remaining, and
 * open against closed linked issues. getData runs the query on the shared TestResultFilter and
 * takes the criterion's distinct ids from the ScorecardType. It primes the decorator with those
 * ids, then calls handleCriteria once per id and once more with null for results that lack the
 * criterion. handleCriteria adds one labelled entry and fills it through calculateEffort and
 * calculateTestCases. Totals are calculated only after every entry exists.
 */
package com.briledex.testmanager.service.report;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.report.decorator.ComponentReportDecorator;
import com.briledex.testmanager.service.report.decorator.FolderReportDecorator;
import com.briledex.testmanager.service.report.decorator.IssueReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.decorator.TestRunReportDecorator;
import com.briledex.testmanager.service.report.decorator.UserReportDecorator;
import com.briledex.testmanager.service.report.filter.TestResultFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TestRunScorecardReportBuilder<T> {

    /**
     * Each constant supplies the three criterion-specific steps: which ids exist in the queried
     * results, which results belong to one id, and which decorator turns ids into labels. The
     * casts in filterById fix the id type: COMPONENT, TESTER and COVERAGE expect String ids,
     * FOLDER and TEST_RUN expect Integer ids, and a null id passes either cast unchanged.
     */
    public enum ScorecardType {
        COMPONENT {
            @Override
            HashSet<?> getAllIds(TestResultFilter testResultFilter) {
                return testResultFilter.getComponentIds();
            }

            @Override
            Collection<TestResultEntity> filterById(TestResultFilter testResultFilter, Object id) {
                return testResultFilter.filterByComponent((String) id);
            }

            @Override
            ReportDecorator<?> getDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
                return new ComponentReportDecorator(reportDecoratorComponentLocator);
            }
        },
        TESTER {
            @Override
            HashSet<?> getAllIds(TestResultFilter testResultFilter) {
                return testResultFilter.getUserKeys();
            }

            @Override
            Collection<TestResultEntity> filterById(TestResultFilter testResultFilter, Object id) {
                return testResultFilter.filterByUserKey((String) id);
            }

            @Override
            ReportDecorator<?> getDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
                return new UserReportDecorator(reportDecoratorComponentLocator);
            }
        },
        FOLDER {
            @Override
            HashSet<?> getAllIds(TestResultFilter testResultFilter) {
                return testResultFilter.getFolderIds();
            }

            @Override
            Collection<TestResultEntity> filterById(TestResultFilter testResultFilter, Object id) {
                return testResultFilter.filterByFolder((Integer) id);
            }

            @Override
            ReportDecorator<?> getDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
                return new FolderReportDecorator(reportDecoratorComponentLocator);
            }
        },
        COVERAGE {
            @Override
            HashSet<?> getAllIds(TestResultFilter testResultFilter) {
                return testResultFilter.getCoveredIssueIds();
            }

            @Override
            Collection<TestResultEntity> filterById(TestResultFilter testResultFilter, Object id) {
                return testResultFilter.filterByCoveredIssue((String) id);
            }

            @Override
            ReportDecorator<?> getDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
                return new IssueReportDecorator(reportDecoratorComponentLocator);
            }
        },
        TEST_RUN {
            @Override
            HashSet<?> getAllIds(TestResultFilter testResultFilter) {
                return testResultFilter.getTestRunIds();
            }

            @Override
            Collection<TestResultEntity> filterById(TestResultFilter testResultFilter, Object id) {
                return testResultFilter.filterByTestRun((Integer) id);
            }

            @Override
            ReportDecorator<?> getDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
                return new TestRunReportDecorator(reportDecoratorComponentLocator);
            }
        };

        abstract HashSet<?> getAllIds(TestResultFilter testResultFilter);

        abstract Collection<TestResultEntity> filterById(TestResultFilter testResultFilter, Object id);

        abstract ReportDecorator<?> getDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator);
    }

    private final ActiveObjects activeObjects;

    private final FilterParameter filterParameter;

    private final OptionValueEntity[] testResultStatuses;

    private final TestResultFilter testResultFilter;

    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;

    /**
     * Typed by an unchecked cast in the constructor, so nothing here verifies that T matches the
     * id type produced by the chosen ScorecardType.
     */
    private final ReportDecorator<T> decorator;

    private final ScorecardType type;

    public TestRunScorecardReportBuilder(ActiveObjects activeObjects, FilterParameter filterParameter,
                                         OptionValueEntity[] testResultStatuses, TestResultFilter testResultFilter,
                                         ScorecardType type,
                                         ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.activeObjects = activeObjects;
        this.filterParameter = filterParameter;
        this.testResultStatuses = testResultStatuses;
        this.testResultFilter = testResultFilter;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
        // One decorator per builder, shared by every entry this builder produces.
        this.decorator = (ReportDecorator<T>) type.getDecorator(reportDecoratorComponentLocator);
        this.type = type;
    }

    public TestRunScorecardReport getData() {
        testResultFilter.query(activeObjects, filterParameter);

        TestRunScorecardReport report = new TestRunScorecardReport();

        // Distinct ids of the chosen criterion; the group of results without one is handled by the
        // separate null call after the loop.
        HashSet<?> criteriaIds = type.getAllIds(testResultFilter);
        // Primed with every id before any decorate call, so the decorator sees the whole set at
        // once; the later decorate(null) for the no-criterion entry uses an id not passed here.
        decorator.init((Collection<T>) criteriaIds);
        // Computed once from the configured statuses and reused for every entry's remaining count.
        Collection<Integer> remainingStatusIds = testResultFilter.getRemainingStatusIds(Arrays.asList(testResultStatuses));

        for (Object criteriaId : criteriaIds) {
            handleCriteria(report, remainingStatusIds, (T) criteriaId);
        }

        //No filter ID
        handleCriteria(report, remainingStatusIds, null);

        // Runs after the last entry, the no-criterion one included, so totals cover every group.
        report.calculateTotals();
        return report;
    }

    /**
     * For a non-null id an entry is always added, even with no results; for null it is added only
     * when some results lack the criterion. Example: results for components A and B plus two
     * results without a component give three entries: A, B and one with a null id.
     */
    private void handleCriteria(TestRunScorecardReport report, Collection<Integer> remainingStatusIds, T id) {
        Collection<TestResultEntity> testResultEntities = type.filterById(testResultFilter, id);
        if (id == null && testResultEntities.isEmpty()) {
            return;
        }

        // Both display text and key are requested from the decorator, for the null id as well.
        TestRunScorecardReport.ScorecardEntry scorecard = report.addScorecardEntry(
                id, decorator.decorate(id), decorator.decorateKey(id));

        calculateEffort(scorecard, testResultEntities);

        calculateTestCases(remainingStatusIds, scorecard, testResultEntities);
    }

    /**
     * Example: 10 results of which 3 have a remaining status give total 10, remaining 3 and
     * completed 7; each status percentage for this entry uses 10 as its base.
     */
    private void calculateTestCases(Collection<Integer> remainingStatusIds,
                                    TestRunScorecardReport.ScorecardEntry scorecard,
                                    Collection<TestResultEntity> testResultEntities) {
        int totalCount = testResultEntities.size();

        //completed and remaining counts
        int remainingCount = testResultFilter.filterByStatuses(testResultEntities, remainingStatusIds).size();
        int completedCount = totalCount - remainingCount;

        //open and closed issue counts
        Set<String> issueIds = testResultFilter.getIssueIds(testResultEntities);
        // A fresh issue decorator per entry, primed with only this entry's issue ids before
        // createIssueEntry is called for them.
        IssueReportDecorator issueReportDecorator = new IssueReportDecorator(reportDecoratorComponentLocator).init(issueIds);
        int openIssues = 0;
        int closedIssues = 0;
        for (String issueId : issueIds) {
            // Only Boolean.TRUE counts as closed, so a null flag counts as open. Example: issues
            // with closed true, false and null give one closed and two open.
            if (Boolean.TRUE.equals(issueReportDecorator.createIssueEntry(issueId).closed)) {
                closedIssues++;
            } else {
                openIssues++;
            }
        }

        TestRunScorecardReport.TestCaseEntry testCaseEntry = scorecard.setTestCasesEntry(totalCount, completedCount,
                remainingCount, openIssues, closedIssues);

        // Every configured status gets a row, zero counts included.
        for (OptionValueEntity status : testResultStatuses) {
            int count = testResultFilter.filterByStatus(testResultEntities, status.getID()).size();
            testCaseEntry.addStatusEntry(status, count, totalCount);
        }
    }

    /**
     * Missing estimated or execution times count as zero. Example: estimates 30, null and 15 sum
     * to 45; execution times null, 20 and 10 sum to 30.
     */
    private void calculateEffort(TestRunScorecardReport.ScorecardEntry scorecard,
                                 Collection<TestResultEntity> testResultEntities) {
        Long estimatedEffort = 0L;
        Long actualEffort = 0L;
        for (TestResultEntity testResultEntity : testResultEntities) {
            estimatedEffort += testResultEntity.getEstimatedTime() == null ? 0L
                    : testResultEntity.getEstimatedTime().longValue();
            actualEffort += testResultEntity.getExecutionTime() == null ? 0L
                    : testResultEntity.getExecutionTime().longValue();
        }

        scorecard.setEffortEntry(estimatedEffort, actualEffort);
    }

}
