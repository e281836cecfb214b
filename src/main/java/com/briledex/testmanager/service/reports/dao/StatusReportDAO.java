/*
 * Reads the test result status options as StatusReportDTO beans, optionally limited to some
 * projects, with statuses that share a name, i18n key and color collapsed into one row.
 */
package com.briledex.testmanager.service.reports.dao;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.SQLQuery;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class StatusReportDAO {
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public StatusReportDAO(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = Objects.requireNonNull(databaseAccessor);
    }

    /**
     * Projections.bean fills properties by alias, so each alias must match a StatusReportDTO
     * property name.
     */
    public List<StatusReportDTO> allStatuses(List<Long> projectIds) {
        return databaseAccessor.run(connection -> {
            SQLQuery<StatusReportDTO> query = connection.select(Projections.bean(StatusReportDTO.class,
                    TQLTables.TEST_RESULT_STATUS.name().as("name"),
                    TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey"),
                    TQLTables.TEST_RESULT_STATUS.color().as("color")
            ))
                    .from(TQLTables.TEST_RESULT_STATUS)
                    .where(TQLTables.TEST_RESULT_STATUS.group().eq(OptionValueEntity.Group.TEST_RESULT_STATUS.toString()));
            // An empty list means no project filter, giving statuses from every project; a null
            // list would throw here.
            if (!projectIds.isEmpty()) query = query.where(TQLTables.TEST_RESULT_STATUS.projectId().in(projectIds));
            // Grouping merges statuses repeated across projects, ordered by their smallest index.
            // Example: status indexed 0 in one project and 2 in another sorts at 0.
            return query
                    .groupBy(TQLTables.TEST_RESULT_STATUS.name(), TQLTables.TEST_RESULT_STATUS.i18nKey(), TQLTables.TEST_RESULT_STATUS.color())
                    .orderBy(TQLTables.TEST_RESULT_STATUS.index().min().asc())
                    .fetch();
        });
    }
}
