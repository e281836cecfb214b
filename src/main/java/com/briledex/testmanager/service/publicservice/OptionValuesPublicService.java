/*
 * Lists and adds option values that belong to one group within one project. Each call returns a
 * ServiceResult that holds either a validation message or data. Both public methods run the same
 * checks in order: the project key is present, the project exists, and the project service reports
 * the feature enabled for it. create also requires a name and rejects a name already used in the
 * same group and project, ignoring case, before it inserts. The first failed check returns at once
 * with a single message; on success the ValidationResult is empty. All SQL runs inside
 * databaseAccessor.run callbacks.
 */
package com.briledex.testmanager.service.publicservice;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.ProjectService;
import com.briledex.testmanager.service.model.IdentityDTO;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.querydsl.core.Tuple;
import com.querydsl.sql.SQLQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class OptionValuesPublicService {

    /**
     * Runs each query or insert lambda against a connection; create, nameIsDuplicated and
     * getOptionValues all go through it.
     */
    private final DatabaseAccessor databaseAccessor;
    private ProjectDAO projectDAO;
    private ProjectService projectService;

    @Autowired
    public OptionValuesPublicService(DatabaseAccessor databaseAccessor, ProjectDAO projectDAO, ProjectService projectService) {
        this.databaseAccessor = databaseAccessor;
        this.projectDAO = projectDAO;
        this.projectService = projectService;
    }

    /**
     * Returns every option value of the group in the named project, as maps sorted by name. A null
     * or blank key, an unknown project or a disabled project yields an error result with no data.
     */
    public ServiceResult<List<Map<String, Object>>> filter(OptionValueEntity.Group group, String projectKey) {
        if (paramIsMissing(projectKey)) {
            return new ServiceResult<>(projectKeyRequiredMessage());
        }

        // The lookup runs only after the blank-key check, so it never receives a null or blank
        // key.
        Project project = projectDAO.getProjectByKey(projectKey);

        if (project == null) {
            return new ServiceResult<>(projectNotFoundMessage(projectKey));
        }

        if (tm4jIsDisabledForProject(project)) {
            return new ServiceResult<>(tm4jDisabledMessage(projectKey));
        }

        List<Map<String, Object>> results = getOptionValues(group, project);

        return new ServiceResult<>(new ValidationResult(), results);
    }

    /**
     * Reads the keys "projectKey", "name" and "description" from params. description is optional
     * and is stored as given, possibly null. On success the result carries the id of the new row.
     */
    public ServiceResult<IdentityDTO> create(OptionValueEntity.Group group, Map<String, String> params) {
        String projectKey = params.get("projectKey");
        String name = params.get("name");
        String description = params.get("description");

        if (paramIsMissing(projectKey)) {
            return new ServiceResult<>(projectKeyRequiredMessage());
        }

        // The name check comes after the key check, so a request missing both reports only the
        // missing project key.
        if (paramIsMissing(name)) {
            return new ServiceResult<>(requiredNameMessage());
        }

        Project project = projectDAO.getProjectByKey(projectKey);

        if (project == null) {
            return new ServiceResult<>(projectNotFoundMessage(projectKey));
        }

        if (tm4jIsDisabledForProject(project)) {
            return new ServiceResult<>(tm4jDisabledMessage(projectKey));
        }

        // A name counts as a duplicate only within the same group and project, and case is
        // ignored. So "Smoke" blocks "smoke" in that group but not in another group or project.
        if (nameIsDuplicated(group, project.getId(), name)) {
            return new ServiceResult<>(duplicatedNameMessage(name));
        }

        // The group is stored in its toString form, which is also the string that filter and
        // nameIsDuplicated compare against.
        Integer optionValueId = databaseAccessor.run(databaseConnection -> {
            Object id = databaseConnection.insert(TQLTables.OPTION_VALUE)
                    .columns(
                            TQLTables.OPTION_VALUE.name(),
                            TQLTables.OPTION_VALUE.projectId(),
                            TQLTables.OPTION_VALUE.group(),
                            TQLTables.OPTION_VALUE.description()
                    )
                    .values(name, project.getId(), group.toString(), description)
                    .executeWithKey(TQLTables.OPTION_VALUE.id());
            // The generated key comes back as an Object whose numeric type depends on the driver.
            // Going through toString turns, for example, a Long 42 into the Integer 42.
            return Integer.valueOf(id.toString());
        });

        return new ServiceResult<>(new ValidationResult(), new IdentityDTO(optionValueId));
    }

    private boolean paramIsMissing(String param) {
        // Treats null, "" and "   " as missing. Only this check trims: callers keep the raw value,
        // so a name " A " is stored with its spaces.
        return param == null || param.trim().isEmpty();
    }

    /**
     * The Long parameter receives project.getId(), the numeric project id, despite its name.
     */
    private boolean nameIsDuplicated(OptionValueEntity.Group group, Long projectKey, String name) {
        Long count = databaseAccessor.run(connection -> {
            return connection
                    .select(TQLTables.OPTION_VALUE.name().count())
                    .from(TQLTables.OPTION_VALUE)
                    .where(TQLTables.OPTION_VALUE.name().equalsIgnoreCase(name))
                    .where(TQLTables.OPTION_VALUE.group().eq(group.toString()))
                    .where(TQLTables.OPTION_VALUE.projectId().eq(projectKey))
                    .fetchCount();
        });
        // Any count above zero means at least one row in the group and project already has this
        // name, ignoring case.
        return count > 0;
    }

    /**
     * Builds one map per distinct row, with the keys id, name, projectKey and description. Rows
     * come in ascending name order.
     */
    private List<Map<String, Object>> getOptionValues(OptionValueEntity.Group group, Project project) {
        List<Tuple> tuples = databaseAccessor.run(connection -> {
            SQLQuery<Tuple> sqlQuery = connection
                    .select(
                            TQLTables.OPTION_VALUE.id(),
                            TQLTables.OPTION_VALUE.name(),
                            TQLTables.OPTION_VALUE.projectId(),
                            TQLTables.OPTION_VALUE.description()
                    )
                    .distinct()
                    .from(TQLTables.OPTION_VALUE)
                    .where(TQLTables.OPTION_VALUE.group().eq(group.toString()))
                    .where(TQLTables.OPTION_VALUE.projectId().eq(project.getId()))
                    .orderBy(TQLTables.OPTION_VALUE.name().asc());

            return sqlQuery.fetch();
        });

        return tuples.stream().map(t -> new HashMap<String, Object>() {{
            put("id", t.get(TQLTables.OPTION_VALUE.id()));
            put("name", t.get(TQLTables.OPTION_VALUE.name()));
            // Turns the stored numeric project id back into a project key with one DAO lookup per
            // row.
            put("projectKey", projectDAO.getProjectById((Long) t.get(TQLTables.OPTION_VALUE.projectId())).getKey());
            // A null description becomes "", so every map carries a string under "description".
            put("description", Optional.ofNullable(t.get(TQLTables.OPTION_VALUE.description())).orElse(""));
        }}).collect(Collectors.toList());
    }

    private ValidationResult projectKeyRequiredMessage() {
        return errorMessage("Project key is required");
    }

    private ValidationResult tm4jDisabledMessage(String projectKey) {
        return errorMessage("TM4J is disabled for project " + projectKey);
    }

    private ValidationResult projectNotFoundMessage(String projectKey) {
        return errorMessage("Could not find project " + projectKey);
    }

    private ValidationResult requiredNameMessage() {
        return errorMessage("Name is required");
    }

    private ValidationResult duplicatedNameMessage(String name) {
        return errorMessage("Name must be unique: " + name);
    }

    /**
     * Each error result built here holds exactly one custom message.
     */
    private ValidationResult errorMessage(String message) {
        ValidationResult validationResult = new ValidationResult();
        validationResult.addCustomMessage(message);
        return validationResult;
    }

    /**
     * Negates the project service flag, so true means this project's requests are refused.
     */
    private boolean tm4jIsDisabledForProject(Project project) {
        return !projectService.getBriledexTestEnabledForProject(project);
    }
}
