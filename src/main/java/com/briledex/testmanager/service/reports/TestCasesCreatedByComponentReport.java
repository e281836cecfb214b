/*
 * Counts the latest, non-archived test cases matched by a TQL filter, per component and status, in
 * one grouped query, and then nests those counts under their component. Each query row carries a
 * component id, a status (name, color, i18n key) and a quantity. The rows are passed to the Jira
 * resolver, grouped in memory by component, and the groups are sorted by the report DTO's natural
 * order.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ComponentReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByComponentDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByComponentReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCase;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.atlassian.activeobjects.tx.Transactional;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestCasesCreatedByComponentReport {

	private final TQLQueryRunner tqlQueryRunner;

	private final JiraDependenciesResolver jiraDependenciesResolver;

	@Autowired
	public TestCasesCreatedByComponentReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
		this.tqlQueryRunner = tqlQueryRunner;
		this.jiraDependenciesResolver = jiraDependenciesResolver;
	}

	/**
	 * Returns one report DTO per distinct component, each holding that component's per-status
	 * rows. For example, rows (10, Draft, 3), (10, Approved, 2) and (11, Draft, 1) give two
	 * entries: component 10 with two rows and component 11 with one. An empty query result gives
	 * an empty list.
	 */
	public List<TestCasesCreatedByComponentReportDTO> build(String tql) {
		QBean<TestCasesCreatedByComponentDTO> projection = Projections.bean(TestCasesCreatedByComponentDTO.class,
				Projections.bean(StatusReportDTO.class, TQLTables.TEST_CASE_STATUS.name().as("name"),
						TQLTables.TEST_CASE_STATUS.color().as("color"), TQLTables.TEST_CASE_STATUS.i18nKey().as("i18nKey")).as("status"),
				Projections.bean(ComponentReportDTO.class, TQLTables.TEST_CASE.componentId().as("id")).as("component"),
				TQLTables.TEST_CASE_STATUS.name().count().as("quantity"));

		// The count is taken per group of component id and status fields, so a status shared by
		// two components yields two rows. A null archived flag counts as not archived.
		List<TestCasesCreatedByComponentDTO> results = tqlQueryRunner.select(projection).from(TQLTables.TEST_CASE)
				.join(new TQLJoinBuilderForTestCase()).with(new TQLWhereClauseFactoryForTestCase()).where(tql)
				.addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
				.addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
				.groupBy(TQLTables.TEST_CASE.componentId(), TQLTables.TEST_CASE_STATUS.name(), TQLTables.TEST_CASE_STATUS.color(),
						TQLTables.TEST_CASE_STATUS.i18nKey()).execute();

		// Resolve JIRA objects
		results.forEach(result -> jiraDependenciesResolver.addComponentName(result.getComponent()));

		// Group by component
		List<TestCasesCreatedByComponentReportDTO> testCasesCreatedByComponentReportDTOList = groupByComponent(results);

		// Sort by natural ordering
		testCasesCreatedByComponentReportDTOList.sort(null);

		return testCasesCreatedByComponentReportDTOList;
	}

	private List<TestCasesCreatedByComponentReportDTO> groupByComponent(List<TestCasesCreatedByComponentDTO> results) {

		// Rows fall into one group when their ComponentReportDTO objects are equal by equals and
		// hashCode. The map has no defined order, which is why build sorts afterwards, and a null
		// component would make groupingBy throw.
		Map<ComponentReportDTO, List<TestCasesCreatedByComponentDTO>> groupedByUser = results.stream()
				.collect(Collectors.groupingBy(TestCasesCreatedByComponentDTO::getComponent));

		return groupedByUser.entrySet().stream().map(entry -> {
			TestCasesCreatedByComponentReportDTO reportDTO = new TestCasesCreatedByComponentReportDTO();
			reportDTO.setComponent(entry.getKey());
			reportDTO.setTestCases(entry.getValue());
			return reportDTO;
		}).collect(Collectors.toList());
	}
}
