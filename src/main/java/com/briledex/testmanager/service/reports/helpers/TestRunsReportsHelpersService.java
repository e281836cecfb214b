/*
 * Suggests test runs whose name or key contains a search term, returning key and name pairs for
 * report pickers. filter resolves the project ids and builds a bean projection filled through the
 * "key" and "name" aliases. It then runs one QueryDSL query through the database accessor. Unlike
 * the test case and test plan lookups, this query applies no archived or version condition.
 */
package com.briledex.testmanager.service.reports.helpers;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.helpers.dto.GenericKeyNamePairDTO;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestRunsReportsHelpersService {

    private final DatabaseAccessor databaseAccessor;
    private ProjectDAO projectDAO;

    @Autowired
    public TestRunsReportsHelpersService(DatabaseAccessor databaseAccessor, ProjectDAO projectDAO) {
        this.databaseAccessor = databaseAccessor;
        this.projectDAO = projectDAO;
    }

    public List<GenericKeyNamePairDTO> filter(String term, String projectKeysAsString) {
        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);

        QBean<GenericKeyNamePairDTO> projection = Projections.bean(
                GenericKeyNamePairDTO.class,
                TQLTables.TEST_RUN.key().as("key"),
                TQLTables.TEST_RUN.name().as("name")
        );

        return databaseAccessor.run(connection -> {
            SQLQuery<GenericKeyNamePairDTO> query = connection.select(
                            projection
                    )
                    .from(TQLTables.TEST_RUN)
                    .where(TQLTables.TEST_RUN.name().containsIgnoreCase(term)
                            .or(TQLTables.TEST_RUN.key().containsIgnoreCase(term))
                    ).orderBy(TQLTables.TEST_RUN.name().asc())
                    .limit(50);

            // The project condition is added only when ids were resolved. An empty list leaves
            // runs from all projects eligible.
            if (!projectIds.isEmpty()) {
                query.where(TQLTables.TEST_RUN.projectId().in(projectIds));
            }

            return query.fetch();
        });
    }
}
