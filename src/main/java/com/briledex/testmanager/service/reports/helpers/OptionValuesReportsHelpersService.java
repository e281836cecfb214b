/*
 * Suggests distinct option value names in one group that contain a search term, sorted ascending.
 * filter resolves the project ids from the key string and runs one QueryDSL query through the
 * database accessor. The query gets a project condition only when ids were found.
 */
package com.briledex.testmanager.service.reports.helpers;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class OptionValuesReportsHelpersService {

    private final DatabaseAccessor databaseAccessor;
    private ProjectDAO projectDAO;

    @Autowired
    public OptionValuesReportsHelpersService(DatabaseAccessor databaseAccessor, ProjectDAO projectDAO) {
        this.databaseAccessor = databaseAccessor;
        this.projectDAO = projectDAO;
    }

    public List<String> filter(OptionValueEntity.Group group, String term, String projectKeysAsString) {
        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);

        return databaseAccessor.run(connection -> {
            SQLQuery<String> query = connection.select(
                    TQLTables.OPTION_VALUE.name()
                )
                .distinct()
                .from(TQLTables.OPTION_VALUE)
                .where(TQLTables.OPTION_VALUE.name().containsIgnoreCase(term))
                .where(TQLTables.OPTION_VALUE.group().eq(group.toString()))
                .orderBy(TQLTables.OPTION_VALUE.name().asc());

            // An empty id list leaves the query unscoped, so values from all projects are
            // returned. Because of distinct, a name used in several projects still appears once.
            if (!projectIds.isEmpty()) {
                query.where(TQLTables.OPTION_VALUE.projectId().in(projectIds));
            }

            return query.fetch();
        });
    }
}
