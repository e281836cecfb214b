/*
 * Rewrites test-case conditions that hold ids into conditions on names or keys. The names come
 * from database queries, Jira's component manager, or the issue and project DAOs. transform picks
 * a rewriter from a map keyed by exact field name; if none is found, names like CF_<id> get a
 * rewriter built from the stored custom field's name and type, and any other condition is returned
 * unchanged. Each rewriter formats a new condition string and reparses it through the KQLCondition
 * constructor, so the text it builds must fit that parser's quoting and operator grammar.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.SQLQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KQLTestCaseConditionTransformer implements KQLConditionTransformer {

    private DatabaseAccessor databaseAccessor;
    private IssueDAO issueDAO;
    private ProjectDAO projectDAO;
    /**
     * Keyed by exact, case-sensitive field name. It is filled once by configureTransformers during
     * construction and afterwards only read by transform.
     */
    private Map<String, Function<KQLCondition, KQLCondition>> transformers = new HashMap<>();

    /**
     * Initialize transformers map and map specific transformers.
     */
    @Autowired
    public KQLTestCaseConditionTransformer(DatabaseAccessor databaseAccessor, ProjectComponentManager projectComponentManager,
										   IssueDAO issueDAO, ProjectDAO projectDAO) {
        this.databaseAccessor = databaseAccessor;
        this.issueDAO = issueDAO;
        this.projectDAO = projectDAO;
        configureTransformers(projectComponentManager);
    }

    /**
     * Most rewriters also rename the field: statusId to status, componentId to component,
     * priorityId to priority, coverage to issueKeys, and projectId to projectKey.
     */
    private void configureTransformers(ProjectComponentManager projectComponentManager) {
        transformers.put("projectId", transformProject());
        transformers.put("statusId", transformStatus());
        transformers.put("componentId", transformComponent(projectComponentManager));
        transformers.put("owner", transformOwner());
		transformers.put("priorityId", transformPriority());
		transformers.put("labels", transformLabels());
		transformers.put("coverage", transformCoverage());
		transformers.put("folder", transformFolderPaths());

    }

    private Function<KQLCondition, KQLCondition> transformFolderPaths() {
		return (condition) -> {
			List<String> folderPaths = listOfFolderPaths(condition.getValue().getAsStringList());
			return new KQLCondition(String.format("folder %s (%s)", condition.getOperator().toString(), formatValuesForInOperator(folderPaths)));
		};
	}

	private List<String> listOfFolderPaths(List<String> pathList) {
    	return pathList.stream().map((p)-> p.concat("/**")).collect(Collectors.toList());
	}

	private Function<KQLCondition, KQLCondition> transformCoverage() {
		return (condition) -> {
			// Non-NULL values must parse as Long or NumberFormatException is thrown. Keys come
			// only from the issues getIssuesByIds returns, and NULL is put back at the end. For
			// example, coverage IN (5, NULL), where issue 5 has key K-5, becomes issueKeys IN
			// ("K-5",NULL).
			List<Long> issueIds = condition.getValue().getAsStringList().stream()
					.filter((value)-> !value.equals(KQLValue.NULL))
					.map(Long::valueOf)
					.collect(Collectors.toList());
			List<Issue> jiraIssues = issueDAO.getIssuesByIds(issueIds);
			List<String> issueKeys = jiraIssues.stream()
					.map(Issue::getKey).collect(Collectors.toList());
			if(condition.getValue().getAsStringList().contains(KQLValue.NULL)) {
				issueKeys.add(KQLValue.NULL);
			}
			return new KQLCondition(String.format("issueKeys %s (%s)", condition.getOperator().toString(), formatValuesForInOperator(issueKeys)));
		};
	}

	/**
	 * The original operator is kept and NULL is moved to the end.
	 */
	private Function<KQLCondition, KQLCondition> transformLabels() {
		return (condition) -> {
			// Label names pass through as given, only quoted.
			List<String> labelNames = listOfValuesWithNull(condition.getValue().getAsStringList());
			return new KQLCondition(String.format("labels %s (%s)", condition.getOperator().toString(), formatValuesForInOperator(labelNames)));
		};
	}

	private Function<KQLCondition, KQLCondition> transformPriority() {
		return (condition) -> {
			// Every value but NULL must parse as an integer. Ids with no matching row yield no
			// name. NULL is kept at the end, as for components.
			List<String> priorityNames = databaseAccessor.run(connection -> connection
					.select(TQLTables.TEST_CASE_PRIORITY.name())
					.from(TQLTables.TEST_CASE_PRIORITY)
					.where(TQLTables.TEST_CASE_PRIORITY.id().in(condition.getValue().getAsIntegerList()))
					.fetch());
			if (condition.getValue().getAsStringList().contains(KQLValue.NULL)) {
				priorityNames.add(KQLValue.NULL);
			}
			return new KQLCondition(String.format("priority %s (%s)", condition.getOperator().toString(), formatValuesForInOperator(priorityNames)));
		};
	}

	/**
	 * Like labels, this keeps the original operator and moves NULL to the end.
	 */
	private Function<KQLCondition, KQLCondition> transformOwner() {
		return (condition) -> {
			// User keys pass through as given, only quoted.
			List<String> userKeys = listOfValuesWithNull(condition.getValue().getAsStringList());
			return new KQLCondition(String.format("owner %s (%s)", condition.getOperator().toString(), formatValuesForInOperator(userKeys)));
		};
	}

	private Function<KQLCondition, KQLCondition> transformComponent(ProjectComponentManager projectComponentManager) {
        return (condition) -> {
            try {
                // NULL is removed before Long.valueOf, which would reject it, and appended again
                // after the names are looked up.
                List<Long> componentIds = condition.getValue().getAsStringList().stream()
                        .filter((value) -> !value.equals(KQLValue.NULL))
                        .map(Long::valueOf)
                        .collect(Collectors.toList());
                List<ProjectComponent> components = projectComponentManager.getComponents(componentIds);
                List<String> componentNames = components.stream()
                        .map(ProjectComponent::getName).collect(Collectors.toList());
                if (condition.getValue().getAsStringList().contains(KQLValue.NULL)) {
                    componentNames.add(KQLValue.NULL);
                }
                return new KQLCondition(String.format("component %s (%s)", condition.getOperator().toString(), formatValuesForInOperator(componentNames)));
            } catch (EntityNotFoundException e) {
                // A Function lambda cannot throw the checked EntityNotFoundException that
                // getComponents declares, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        };
    }

    private Function<KQLCondition, KQLCondition> transformStatus() {
        return (condition) -> {
            // getAsIntegerList skips NULL, so the query sees only real ids. For example, statusId
            // IN (1, NULL), with status 1 named Draft, becomes status IN ("Draft",NULL).
            List<String> statusNames = databaseAccessor.run(connection -> connection
                    .select(TQLTables.TEST_CASE_STATUS.name())
                    .from(TQLTables.TEST_CASE_STATUS)
                    .where(TQLTables.TEST_CASE_STATUS.id().in(condition.getValue().getAsIntegerList()))
                    .fetch());
            if (condition.getValue().getAsStringList().contains(KQLValue.NULL)) {
                statusNames.add(KQLValue.NULL);
            }
            return new KQLCondition(String.format("status %s (%s)", condition.getOperator().toString(), formatValuesForInOperator(statusNames)));
        };
    }

    private Function<KQLCondition, KQLCondition> transformProject() {
        return (condition) -> {
            // Only the first value is read and it must be a number. The operator is dropped and
            // the result always uses =, so projectId = 10 for a project keyed ABC becomes
            // projectKey = "ABC".
            Project project = projectDAO.getProjectById(condition.getValue().getAsLong());

            return new KQLCondition(String.format("projectKey = \"%s\"", project.getKey()));
        };
    }

    /**
     * Quotes each value except NULL and joins them with bare commas, so [A, NULL] gives "A",NULL.
     * That is a form getAsStringList splits back into [A, NULL] when the result is reparsed.
     */
    private String formatValuesForInOperator(final List<String> values) {
        return values.stream().map((value) -> {
            if(value.equals(KQLValue.NULL)) {
				return value;
			} else {
				return String.format("\"%s\"", value);
			}
        }).collect(Collectors.joining(","));
    }

    /**
     * Transform generic KQLCondition to test case KQLCondition.
     *
     * @param condition generic KQLCondition.
     * @return test case KQLCondition.
     */
    @Override
    public KQLCondition transform(KQLCondition condition) {
        // An exact lookup, so a quoted name or a differently cased name misses the map.
        Function<KQLCondition, KQLCondition> conditionTransformer = transformers.get(condition.getField().getName());

        if (conditionTransformer == null) {
            conditionTransformer = getCustomFieldTransformer(condition.getField().getName());
        }

        // With no rewriter, the same condition object is returned.
        return conditionTransformer != null ? conditionTransformer.apply(condition) : condition;
    }

    private Function<KQLCondition, KQLCondition> getCustomFieldTransformer(String fieldName) {
        // Only names like CF_12 qualify. A missing custom field row yields null, and the condition
        // stays unchanged.
        if(fieldName.startsWith("CF_")) {

            Integer customFieldId = extractCustomFieldIdFromFieldName(fieldName);
            Tuple customField = loadCustomFieldById(customFieldId);

            if (customField != null) {
                return customFieldTransformer(customField);
            }
        }
        return null;
    }

    private Function<KQLCondition, KQLCondition> customFieldTransformer(Tuple customField) {
        return (condition) -> {
            // The stored type string chooses one of three outputs. The stored name replaces
            // CF_<id> and is quoted, so reparsing takes KQLField's quoted-name path.
            if ((customField.get(TQLTables.CUSTOM_FIELD.type())).equals(CustomFieldEntity.CustomFieldType.MULTI_CHOICE_SELECT_LIST.toString())
                    || (customField.get(TQLTables.CUSTOM_FIELD.type())).equals(CustomFieldEntity.CustomFieldType.SINGLE_CHOICE_SELECT_LIST.toString())) {

                // Select-list fields turn option ids into option names and keep the original
                // operator.
                return new KQLCondition(String.format("\"%s\" %s (%s)", customField.get(TQLTables.CUSTOM_FIELD.name()), condition.getOperator().toString(),
                        getValueForCustomFieldOption(condition.getValue())));
            }
            else if ((customField.get(TQLTables.CUSTOM_FIELD.type())).equals(CustomFieldEntity.CustomFieldType.USER_LIST.toString())) {

				// User-list fields always get IN, whatever the incoming operator was.
				List<String> userKeys = listOfValuesWithNull(condition.getValue().getAsStringList());
				return new KQLCondition(String.format("\"%s\" IN (%s)",customField.get(TQLTables.CUSTOM_FIELD.name()), formatValuesForInOperator(userKeys)));
			}

            // Other types keep the operator and raw value text, so CF_3 = 5 on a field named Size
            // becomes "Size" = 5.
            return new KQLCondition(String.format("\"%s\" %s %s", customField.get(TQLTables.CUSTOM_FIELD.name()), condition.getOperator().toString(), condition.getValue().getRawValue()));
        };
    }

	/**
	 * Keeps the order of non-NULL values and adds one NULL at the end if any was present, so
	 * [NULL, a, b] becomes [a, b, NULL].
	 */
	private List<String> listOfValuesWithNull(List<String> values) {
		List<String> valuesWithNull = values.stream()
				.filter((value)-> !value.equals(KQLValue.NULL))
				.collect(Collectors.toList());
		if(values.contains(KQLValue.NULL)) {
			valuesWithNull.add(KQLValue.NULL);
		}
		return valuesWithNull;
	}

	private String getValueForCustomFieldOption(KQLValue customFieldOptionValues) {
        // Non-NULL values must be integer ids. Ids with no option row give no name.
        List<Integer> customFieldOptionIds = customFieldOptionValues.getAsStringList().stream()
                .filter((value) -> !value.equals(KQLValue.NULL)).map(Integer::valueOf)
                .collect(Collectors.toList());
        List<String> customFieldOptionNames = loadCustomFieldOptionNamesById(customFieldOptionIds);
        if(customFieldOptionValues.getAsStringList().contains(KQLValue.NULL)) {
			customFieldOptionNames.add(KQLValue.NULL);
        }
        return formatValuesForInOperator(customFieldOptionNames);
    }

    private List<String> loadCustomFieldOptionNamesById(List<Integer> customFieldOptionIds) {
        return databaseAccessor.run(connection -> connection
                .select(TQLTables.CUSTOM_FIELD_OPTION.name())
                .from(TQLTables.CUSTOM_FIELD_OPTION)
                .where(TQLTables.CUSTOM_FIELD_OPTION.id().in(customFieldOptionIds))
                .fetch());
    }

    private Tuple loadCustomFieldById(Integer customFieldId) {
        // fetchOne returns null when no row matches, and getCustomFieldTransformer then leaves the
        // condition alone.
        return databaseAccessor.run(connection -> connection
                .select(TQLTables.CUSTOM_FIELD.name(), TQLTables.CUSTOM_FIELD.type())
                .from(TQLTables.CUSTOM_FIELD)
                .where(TQLTables.CUSTOM_FIELD.id().eq(customFieldId))
                .fetchOne());
    }

    private Integer extractCustomFieldIdFromFieldName(String fieldName) {
        // Drops the three-character CF_ prefix, so CF_12 gives 12. A non-numeric rest throws
        // NumberFormatException.
        return Integer.valueOf(fieldName.substring(3));
    }
}
