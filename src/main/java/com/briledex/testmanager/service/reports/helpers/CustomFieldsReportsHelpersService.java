/*
 * Builds the list of non-archived custom fields of one category, each paired with its distinct
 * option names and distinct types. getAllCustomFieldsByCategory resolves the project ids once and
 * passes them to three QueryDSL queries run through the database accessor. The first query finds
 * the distinct field names, then each name costs one options query and one types query. Every
 * query adds a project restriction only when the id list is non-empty, so an empty list covers all
 * projects.
 */
package com.briledex.testmanager.service.reports.helpers;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.service.reports.helpers.dto.CustomFieldsReportsHelpersDTO;
import com.querydsl.sql.SQLQuery;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class CustomFieldsReportsHelpersService {

    private final DatabaseAccessor databaseAccessor;
    private final ProjectDAO projectDAO;

    @Autowired
    public CustomFieldsReportsHelpersService(DatabaseAccessor databaseAccessor, ProjectDAO projectDAO) {
        this.databaseAccessor = databaseAccessor;
        this.projectDAO = projectDAO;
    }

    public List<CustomFieldsReportsHelpersDTO> getAllCustomFieldsByCategory(CustomFieldEntity.CustomFieldCategory category, String projectKeysAsString) {
        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);

        // The names come back sorted ascending. The result keeps that order because the stream
        // maps exactly one DTO per name.
        List<String> customFieldDistinctNames = getCustomFieldsDistinctNames(category, projectIds);

        return customFieldDistinctNames.stream().map(name -> getCustomFieldDTO(name, projectIds)).collect(Collectors.toList());
    }

    /**
     * Fields are grouped by name, not by id. Fields sharing a name across the selected projects
     * therefore merge into one DTO whose options and types are the union. For example, a name
     * stored with two different type values in two projects yields both values in types.
     */
    private CustomFieldsReportsHelpersDTO getCustomFieldDTO(String name, List<Long> projectIds) {
        CustomFieldsReportsHelpersDTO customFieldItem = new CustomFieldsReportsHelpersDTO();
        List<String> options = getCustomFieldOptionsDistinctName(name, projectIds);
        List<String> types = getCustomFieldsDistinctTypes(name, projectIds);

        customFieldItem.setName(name);
        customFieldItem.setOptions(options);
        customFieldItem.setTypes(types);

        return customFieldItem;
    }

    /**
     * The category is compared by its toString form against the stored column text.
     */
    private List<String> getCustomFieldsDistinctNames(CustomFieldEntity.CustomFieldCategory category, List<Long> projectIds) {
        return databaseAccessor.run(connection -> {
            SQLQuery<String> stringSQLQuery = connection.select(
                    TQLTables.CUSTOM_FIELD.name()
            )
            .distinct()
            .from(TQLTables.CUSTOM_FIELD)
            .where(TQLTables.CUSTOM_FIELD.category().eq(category.toString()))
            .where(TQLTables.CUSTOM_FIELD.archived().isFalse())
            .orderBy(TQLTables.CUSTOM_FIELD.name().asc());

            // The query builder keeps the earlier conditions and combines each added where with
            // AND, so this step only narrows the result.
            if (!projectIds.isEmpty()) {
                stringSQLQuery.where(TQLTables.CUSTOM_FIELD.projectId().in(projectIds));
            }
            return stringSQLQuery.fetch();
        });
    }

    private List<String> getCustomFieldsDistinctTypes(String name, List<Long> projectIds) {
        return databaseAccessor.run(connection -> {
            SQLQuery<String> query = connection.select(
                            TQLTables.CUSTOM_FIELD.type()
                    )
                    .distinct()
                    .from(TQLTables.CUSTOM_FIELD)
                    .where(TQLTables.CUSTOM_FIELD.name().eq(name))
                    .where(TQLTables.CUSTOM_FIELD.archived().isFalse())
                    .orderBy(TQLTables.CUSTOM_FIELD.type().asc());

            if (!projectIds.isEmpty()) {
                query.where(TQLTables.CUSTOM_FIELD.projectId().in(projectIds));
            }
            return query.fetch();
        });
    }

    /**
     * The join reaches each option's owning field so options can be matched by field name, field
     * archived flag and field project. Options whose own archived flag is set are dropped as well.
     */
    private List<String> getCustomFieldOptionsDistinctName(String name, List<Long> projectIds) {
        return databaseAccessor.run(connection -> {
            // The raw TQL paths in the join erase the query type, so the cast restores it.
            SQLQuery query = (SQLQuery) connection.select(
                            TQLTables.CUSTOM_FIELD_OPTION.name()
                    )
                    .distinct()
                    .from(TQLTables.CUSTOM_FIELD_OPTION)
                    .leftJoin(TQLTables.CUSTOM_FIELD_OPTION.customField(), TQLTables.CUSTOM_FIELD)
                    .where(TQLTables.CUSTOM_FIELD.name().eq(name))
                    .where(TQLTables.CUSTOM_FIELD.archived().isFalse())
                    .where(TQLTables.CUSTOM_FIELD_OPTION.archived().isFalse())
                    .orderBy(TQLTables.CUSTOM_FIELD_OPTION.name().asc());

            if (!projectIds.isEmpty()) {
                query.where(TQLTables.CUSTOM_FIELD.projectId().in(projectIds));
            }
            return query.fetch();
        });
    }
}
