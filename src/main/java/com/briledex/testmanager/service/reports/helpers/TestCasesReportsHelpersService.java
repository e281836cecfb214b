/*
 * Suggests test cases whose name or key contains a search term, returning key and name pairs for
 * report pickers. filter resolves the project ids and builds a bean projection. It then runs one
 * QueryDSL query through the database accessor, adding the project condition only when ids were
 * found.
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
public class TestCasesReportsHelpersService {

    private final DatabaseAccessor databaseAccessor;
    private ProjectDAO projectDAO;

    @Autowired
    public TestCasesReportsHelpersService(DatabaseAccessor databaseAccessor, ProjectDAO projectDAO) {
        this.databaseAccessor = databaseAccessor;
        this.projectDAO = projectDAO;
    }

    public List<GenericKeyNamePairDTO> filter(String term, String projectKeysAsString) {
        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);

        // Projections.bean fills GenericKeyNamePairDTO through the properties named by the
        // aliases, so the aliases must match the DTO's property names.
        QBean<GenericKeyNamePairDTO> projection = Projections.bean(
                GenericKeyNamePairDTO.class,
                TQLTables.TEST_CASE.key().as("key"),
                TQLTables.TEST_CASE.name().as("name")
        );

        return databaseAccessor.run(connection -> {
            SQLQuery<GenericKeyNamePairDTO> query = connection.select(
                            projection
                    )
                    .from(TQLTables.TEST_CASE)
                    .where(TQLTables.TEST_CASE.name().containsIgnoreCase(term)
                            .or(TQLTables.TEST_CASE.key().containsIgnoreCase(term))
                    ).where(TQLTables.TEST_CASE.archived().isFalse())
                    .where(TQLTables.TEST_CASE.latestVersion().isTrue())
                    .orderBy(TQLTables.TEST_CASE.name().asc())
                    .limit(50);

            if (!projectIds.isEmpty()) {
                query.where(TQLTables.TEST_CASE.projectId().in(projectIds));
            }

            return query.fetch();
        });
    }
}
