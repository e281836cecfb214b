/*
 * Suggests test plans whose name or key contains a search term, returning key and name pairs for
 * report pickers. filter resolves the project ids and builds a bean projection filled through the
 * "key" and "name" aliases. It then runs one QueryDSL query through the database accessor,
 * narrowed to those projects only when the id list is non-empty.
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
public class TestPlansReportsHelpersService {

    private final DatabaseAccessor databaseAccessor;
    private ProjectDAO projectDAO;

    @Autowired
    public TestPlansReportsHelpersService(DatabaseAccessor databaseAccessor, ProjectDAO projectDAO) {
        this.databaseAccessor = databaseAccessor;
        this.projectDAO = projectDAO;
    }

    public List<GenericKeyNamePairDTO> filter(String term, String projectKeysAsString) {
        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);

        QBean<GenericKeyNamePairDTO> projection = Projections.bean(
                GenericKeyNamePairDTO.class,
                TQLTables.TEST_PLAN.key().as("key"),
                TQLTables.TEST_PLAN.name().as("name")
        );

        return databaseAccessor.run(connection -> {
            SQLQuery<GenericKeyNamePairDTO> query = connection.select(
                            projection
                    )
                    .from(TQLTables.TEST_PLAN)
                    .where(TQLTables.TEST_PLAN.name().containsIgnoreCase(term)
                            .or(TQLTables.TEST_PLAN.key().containsIgnoreCase(term))
                    ).where(TQLTables.TEST_PLAN.archived().isFalse()
                            .or(TQLTables.TEST_PLAN.archived().isNull())
                    )
                    .orderBy(TQLTables.TEST_PLAN.name().asc())
                    .limit(50);

            // An empty id list skips this condition, so matching plans from every project are
            // eligible.
            if (!projectIds.isEmpty()) {
                query.where(TQLTables.TEST_PLAN.projectId().in(projectIds));
            }

            return query.fetch();
        });
    }
}
