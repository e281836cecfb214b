/*
 * Exports the test results that match a TQL query string to an .xls file. It selects a fixed set
 * of test result, run, case, status, environment, iteration and priority columns as QueryDSL
 * tuples. It asks the column builder for column definitions based on those tuples. It then hands
 * the tuples, columns and the attachments temp directory to TestResultsXLS, which writes the sheet
 * and returns the file.
 */
package com.briledex.testmanager.service.reports.export;

import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactory;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.briledex.testmanager.service.attachment.AttachmentConfiguration;
import com.querydsl.core.Tuple;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

@Component
public class TestResultsExportService {


    private final AttachmentConfiguration attachmentConfiguration;
    private final TQLQueryRunner tqlQueryRunner;
    /**
     * Always built in the constructor as the test result factory rather than injected, so where
     * clauses are always read against test results.
     */
    private final TQLWhereClauseFactory whereClauseFactory;
    private TestResultsXLSColumnsBuilder testResultsXLSColumnsBuilder;

    @Autowired
    public TestResultsExportService(AttachmentConfiguration attachmentConfiguration, TQLQueryRunner tqlQueryRunner,
            TestResultsXLSColumnsBuilder testResultsXLSColumnsBuilder) {

        this.attachmentConfiguration = attachmentConfiguration;
        this.tqlQueryRunner = tqlQueryRunner;
        this.whereClauseFactory = new TQLWhereClauseFactoryForTestResult();
        this.testResultsXLSColumnsBuilder = testResultsXLSColumnsBuilder;
    }

    /**
     * Queries, builds and writes in one call. The columns and temp directory must be set before
     * createFile, because building the sheet walks the columns and the temp file is created in
     * that directory.
     */
    public File exportToXLS(String tql) throws IOException {
        List<Tuple> testResults = selectTestResults(tql);
        TestResultsXLS testResultsXLS = new TestResultsXLS(testResults);

        // The builder receives the fetched tuples, so the column set can depend on the data
        // selected.
        testResultsXLS.setColumns(testResultsXLSColumnsBuilder.buildColumns(testResults));
        testResultsXLS.setTempDir(attachmentConfiguration.getAttachmentsTempDir());

        return testResultsXLS.createFile();
    }

    /**
     * Runs the TQL text as the where clause over test results, with the join builder adding the
     * tables behind the selected run, case, status, environment, iteration and priority paths.
     * Each selected path is a value the tuples can supply to the column formatters.
     */
    private List<Tuple> selectTestResults(String tql) {
        return tqlQueryRunner.select(
                TEST_RESULT.id(),
                TEST_RESULT.userKey(),
                TEST_RESULT.assignedTo(),
                TEST_RESULT.plannedStartDate(),
                TEST_RESULT.plannedEndDate(),
                TEST_RESULT.actualStartDate(),
                TEST_RESULT.executionDate(),
                TEST_RESULT.automated(),
                TEST_RESULT.executionTime(),
                TEST_RESULT.estimatedTime(),
                TEST_RESULT.jiraVersionId(),
                TEST_RESULT_STATUS.name(),
                ENVIRONMENT.name(),
                TEST_RESULT_ITERATION.name(),
                TEST_RUN.projectId(),
                TEST_RUN.id(),
                TEST_RUN.key(),
                TEST_RUN.name(),
                TEST_RUN.description(),
                TEST_RUN.folderId(),
                TEST_RUN_STATUS.name(),
                TEST_RUN.versionId(),
                ITERATION.name(),
                TEST_RUN.owner(),
                TEST_RUN.plannedStartDate(),
                TEST_RUN.plannedEndDate(),
                TEST_CASE.projectId(),
                TEST_CASE.id(),
                TEST_CASE.key(),
                TEST_CASE.name(),
                TEST_CASE.componentId(),
                TEST_CASE.owner(),
                TEST_CASE.createdBy(),
                TEST_CASE.createdOn(),
                TEST_CASE.majorVersion(),
                TEST_CASE.estimated(),
                TEST_CASE.objective(),
                TEST_CASE.precondition(),
                TEST_CASE_STATUS.name(),
                TEST_CASE.folderId(),
                TEST_CASE_PRIORITY.name()
        ).from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(whereClauseFactory)
                .where(tql)
                .execute();
    }

}
