/*
 * Suggests distinct label names that contain a search term, sorted ascending and optionally
 * limited to the projects resolved from a key string. One QueryDSL query runs through the database
 * accessor and returns plain strings.
 */
package com.briledex.testmanager.service.reports.helpers;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.dao.ProjectDAO;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class LabelsReportsHelpersService {

    private final DatabaseAccessor databaseAccessor;
    private ProjectDAO projectDAO;

    @Autowired
    public LabelsReportsHelpersService(DatabaseAccessor databaseAccessor, ProjectDAO projectDAO) {
        this.databaseAccessor = databaseAccessor;
        this.projectDAO = projectDAO;
    }

    public List<String> filter(String term, String projectKeysAsString) {
        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);

        return databaseAccessor.run(connection -> {
            SQLQuery<String> query = connection.select(
                    TQLTables.LABEL.name()
                )
                .distinct()
                .from(TQLTables.LABEL)
                .where(TQLTables.LABEL.name().containsIgnoreCase(term))
                .orderBy(TQLTables.LABEL.name().asc());

            // With no resolved project ids the query covers labels of every project. Otherwise the
            // project condition is ANDed with the name match.
            if (!projectIds.isEmpty()) {
                query.where(TQLTables.LABEL.projectId().in(projectIds));
            }

            return query.fetch();
        });
    }
}
