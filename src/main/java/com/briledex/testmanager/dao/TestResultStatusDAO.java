/*
 * Reads test result statuses with QueryDSL, and both queries are restricted to the
 * TEST_RESULT_STATUS option group. One method turns each project's default status into a
 * StatusReportDTO for reports. The other looks up statuses by name within one project and returns
 * the raw id and name tuples.
 */
package com.briledex.testmanager.dao;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.querydsl.core.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;

@Component
public class TestResultStatusDAO {
    
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TestResultStatusDAO(final DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Runs a single IN query for all projects. A project with no default status gets no entry and
     * one with several defaults gets several, so the result need not line up one-to-one with
     * projectIds.
     */
    public List<StatusReportDTO> getDefaultStatusByProjectIds(final List<Long> projectIds) {
        final List<Tuple> defaultStatuses = databaseAccessor.run(connection -> connection.select(
                        TEST_RESULT_STATUS.projectId(),
                        TEST_RESULT_STATUS.name(),
                        TEST_RESULT_STATUS.i18nKey(),
                        TEST_RESULT_STATUS.color())
                .from(TEST_RESULT_STATUS)
                .where(TEST_RESULT_STATUS.projectId().in(projectIds))
                .where(TEST_RESULT_STATUS.isDefault().isTrue())
                .where(TEST_RESULT_STATUS.group().eq(OptionValueEntity.Group.TEST_RESULT_STATUS.toString()))
                .fetch());

        return defaultStatuses.stream()
                .map(tuple -> {
                    StatusReportDTO status = new StatusReportDTO();
                    // The project id column value is converted through its string form into a
                    // Long, so this works whatever numeric type the column maps to.
                    status.setProjectId(Long.valueOf(tuple.get(TEST_RESULT_STATUS.projectId()).toString()));
                    status.setName(tuple.get(TEST_RESULT_STATUS.name()));
                    status.setI18nKey(tuple.get(TEST_RESULT_STATUS.i18nKey()));
                    status.setColor(tuple.get(TEST_RESULT_STATUS.color()));
                    return status;
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns tuples holding id and name, which are read back with TEST_RESULT_STATUS.id() and
     * name(). Names with no match in the project are simply absent, and the list order is not tied
     * to the order of statusNames.
     */
    public List<Tuple> getStatusByNames(Long projectId, List<String> statusNames) {
        return databaseAccessor.run(connection -> connection.select(
                TEST_RESULT_STATUS.id(),
                TEST_RESULT_STATUS.name())
                .from(TEST_RESULT_STATUS)
                .where(TEST_RESULT_STATUS.group().eq(OptionValueEntity.Group.TEST_RESULT_STATUS.toString()))
                .where(TEST_RESULT_STATUS.projectId().eq(projectId))
                .where(TEST_RESULT_STATUS.name().in(statusNames))
                .fetch());
    }
}
