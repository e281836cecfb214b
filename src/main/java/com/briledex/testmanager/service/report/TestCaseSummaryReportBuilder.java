/*
 * Builds a TestCaseSummaryReport by streaming the test case rows chosen by an
 * ExtendedReportFilter. For each row it adds one entry and bumps the status, priority, component
 * and label tallies. The component and user decorators are set up once from the filter's component
 * IDs and user keys before streaming starts, so each row only has to look up display names. Labels
 * come from a multimap fetched up front and keyed by test case ID. getData creates a new report
 * and new decorators on every call and keeps no state between calls.
 */
package com.briledex.testmanager.service.report;

import com.google.common.collect.HashMultimap;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.service.report.decorator.ComponentReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.decorator.UserReportDecorator;
import com.briledex.testmanager.service.report.filter.ExtendedReportFilter;

import java.util.Set;

import net.java.ao.EntityStreamCallback;

public class TestCaseSummaryReportBuilder {
    private final ExtendedReportFilter extendedReportFilter;
    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;

    // -- Public

    public TestCaseSummaryReportBuilder(ExtendedReportFilter extendedReportFilter,
                                        ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.extendedReportFilter = extendedReportFilter;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
    }

    public TestCaseSummaryReport getData() {
        TestCaseSummaryReport report = new TestCaseSummaryReport();

        // Create the decorators
        ComponentReportDecorator componentReportDecorator = new ComponentReportDecorator(reportDecoratorComponentLocator)
                .init(extendedReportFilter.getComponentIds());
        UserReportDecorator userReportDecorator = new UserReportDecorator(reportDecoratorComponentLocator)
                .init(extendedReportFilter.getUserKeys());

        // Labels indexed by test case ID
        HashMultimap<Integer, String> labelsByTestCase = extendedReportFilter.getLabelsByTestCase();

        // The column list names the entity fields each streamed row is loaded with. The trailing
        // true is passed straight through to the filter.
        extendedReportFilter.iterateOverTestCases(
                "ID,KEY,OWNER,PROJECT_ID,NAME,STATUS_ID,PRIORITY_ID,COMPONENT_ID,ESTIMATED_TIME,MAJOR_VERSION,LATEST_VERSION",
                new EntityStreamCallback<TestCaseEntity, Integer>() {
                    @Override
                    public void onRowRead(TestCaseEntity testCaseEntity) {
                        // HashMultimap.get returns an empty set, not null, for a test case with no
                        // labels. The entry and the label tally therefore both get an empty set
                        // for such a row.
                        Set<String> labels = labelsByTestCase.get(testCaseEntity.getID());
                        String componentName = componentReportDecorator.decorate(testCaseEntity.getComponentId());
                        String owner = userReportDecorator.decorate(testCaseEntity.getOwner());

                        // Add test case to the report
                        report.addTestCase(TestCaseEntry.createEntry(testCaseEntity, componentName, owner, labels));
                        report.increaseStatusCount(testCaseEntity.getStatus().getID());
                        report.increasePriorityCount(testCaseEntity.getPriority().getID());
                        // The component tally is keyed by component ID, and the decorated name is
                        // passed along with it for display.
                        report.increaseComponentCount(testCaseEntity.getComponentId(), componentName);
                        report.increaseLabelsCount(labels);
                    }
                }, true
        );

        return report;
    }
}
