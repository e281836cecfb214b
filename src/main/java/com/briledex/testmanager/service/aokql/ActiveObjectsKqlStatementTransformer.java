/*
 * Rewrites parsed KQL statements that filter by readable names (component names, status and
 * priority names, folder names, project keys, issue keys, custom field option names) into
 * statements over numeric ids joined in an IN list. Most constants hand a name-to-ids lookup to
 * the shared createKqlStatement helper, which resolves every value, maps null values to "NULL" and
 * throws QueryValueNotFoundException naming the values that matched nothing. CUSTOM_FIELD instead
 * branches on the stored field's type, rewriting the operator for text and checkbox fields or
 * resolving option names for select lists.
 */
package com.briledex.testmanager.service.aokql;

import com.zaldaria.atm.kqlfilter.KqlStatement;
import com.zaldaria.atm.kqlfilter.QueryValueNotFoundException;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.utils.FolderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.java.ao.Query;

/**
 * Each constant reads only the services its lookup needs from the transform arguments.
 */
enum ActiveObjectsKqlStatementTransformer {

    COMPONENT {
        @Override
        public KqlStatement transform(KqlStatement statement, ActiveObjects activeObjects, ProjectComponentManager projectComponentManager, ProjectManager projectManager, IssueManager issueManager) {
            // A name can match several components case-insensitively, and all of their ids go into
            // the IN list.
            return createKqlStatement(statement,
                    (n) -> {
                        Collection<ProjectComponent> components = projectComponentManager.findByComponentNameCaseInSensitive(n);
                        // Lists.transform needs a List, so the Collection is copied into an
                        // ArrayList before the ids are mapped to strings.
                        return Lists.transform(new ArrayList<>(components), new Function<ProjectComponent, String>() {
                            @Nullable
                            @Override
                            public String apply(@Nullable ProjectComponent input) {
                                return input.getId().toString();
                            }
                        });
                    },
                    "componentId",
                    "component");
        }
    },
    STATUS {
        @Override
        public KqlStatement transform(KqlStatement statement, ActiveObjects activeObjects, ProjectComponentManager projectComponentManager, ProjectManager projectManager, IssueManager issueManager) {
            // A status name resolves against option values in the TEST_CASE_STATUS group, so
            // "Draft" stored with id 3 yields statusId IN (3).
            return createKqlStatementForOptionValue(statement,
                    activeObjects,
                    OptionValueEntity.Group.TEST_CASE_STATUS,
                    "statusId",
                    "status");
        }
    },
    PRIORITY {
        @Override
        public KqlStatement transform(KqlStatement statement, ActiveObjects activeObjects, ProjectComponentManager projectComponentManager, ProjectManager projectManager, IssueManager issueManager) {
            return createKqlStatementForOptionValue(statement,
                    activeObjects,
                    OptionValueEntity.Group.TEST_CASE_PRIORITY,
                    "priorityId",
                    "priority");
        }
    },
    FOLDER {
        @Override
        public KqlStatement transform(KqlStatement statement, ActiveObjects activeObjects, ProjectComponentManager projectComponentManager, ProjectManager projectManager, IssueManager issueManager) {
            // Folders are matched by name with the two trailing arguments null, and a name shared
            // by several folders contributes all of their ids.
            return createKqlStatement(statement,
                    (n) -> FolderUtils.getFolderIdsByName(activeObjects, n, null, null),
                    "folderId",
                    "folder");
        }
    },
    PROJECT_KEY {
        @Override
        public KqlStatement transform(KqlStatement statement, ActiveObjects activeObjects, ProjectComponentManager projectComponentManager, ProjectManager projectManager, IssueManager issueManager) {
            return createKqlStatement(statement,
                    (n) -> {
                        // An unknown key gives an empty list, which createKqlStatement reports as
                        // not found instead of emitting an empty IN list.
                        Project project = projectManager.getProjectByCurrentKey(n);
                        return (project == null ? Collections.emptyList() : Arrays.asList(project.getId().toString()));
                    },
                    "projectId",
                    "projectKey");
        }
    },
    ISSUE_KEYS {
        @Override
        public KqlStatement transform(KqlStatement statement, ActiveObjects activeObjects, ProjectComponentManager projectComponentManager, ProjectManager projectManager, IssueManager issueManager) throws QueryValueNotFoundException {
            return createKqlStatement(statement,
                    (n) -> {
                        // Issue keys work like project keys: a missing issue yields no ids and
                        // ends in QueryValueNotFoundException.
                        MutableIssue issue = issueManager.getIssueObject(n);
                        return (issue == null ? Collections.emptyList() : Arrays.asList(issue.getId().toString()));
                    },
                    "issueIds",
                    "issueKeys");
        }
    },

    CUSTOM_FIELD {
        @Override
        public KqlStatement transform(KqlStatement statement, ActiveObjects activeObjects, ProjectComponentManager projectComponentManager, ProjectManager projectManager, IssueManager issueManager) throws QueryValueNotFoundException {
            // Only the first custom field id decides the type, while transformToListCustomField
            // later checks the options of every listed field.
            CustomFieldEntity customField = CustomFieldUtils.getCustomField(activeObjects, statement.getCustomFieldIds().get(0));
            switch (customField.getType()) {
                case MULTI_CHOICE_SELECT_LIST:
                case SINGLE_CHOICE_SELECT_LIST:
                    return transformToListCustomField(statement, activeObjects);
                case MULTI_LINE_TEXT:
                case SINGLE_LINE_TEXT:
                    return transformToTextCustomField(statement);
                case CHECKBOX:
                    return transformToCheckboxCustomField(statement);
                // Any other field type passes through unchanged.
                default:
                    return statement;
            }
        }

        private KqlStatement transformToTextCustomField(KqlStatement statement) {
            // An operator such as "=" becomes "~" so text fields match by containment, and "!~" is
            // kept because it already contains "~".
            if (!statement.getOperator().contains("~")) { // transform text CF to contains
                return new KqlStatement(statement.getFieldName(), "~", statement.getCustomFieldIds(), statement.getValueAsString());
            }
            return statement;
        }

        private KqlStatement transformToCheckboxCustomField(KqlStatement statement) {
            // A raw value starting with a double quote is rebuilt with "=" from
            // getValueAsString(), and any other value keeps its parsed form.
            if (statement.getRawValue().startsWith("\"")) {
                return new KqlStatement(statement.getFieldName(), "=", statement.getCustomFieldIds(), statement.getValueAsString());
            }
            return statement;
        }

        // For each value, each field adds at most one entry: the id of its first option whose
        // trimmed name or id string equals the value, or "NULL" for a null value if the field has
        // any options. Unmatched values are dropped rather than reported, so ["High", "7"] with
        // options High=4 and id 7 gives IN (4,7).
        private KqlStatement transformToListCustomField(KqlStatement statement, ActiveObjects activeObjects) {
            ArrayList<String> values = new ArrayList<>();

            for (String value : statement.getValuesAsString()) {
                for (CustomFieldEntity customField : CustomFieldUtils.getCustomFields(activeObjects, statement.getCustomFieldIds())) {
                    for (CustomFieldOptionEntity option : customField.getOptions()) {
                        if (value == null) { //search for EMPTY list value
                            values.add("NULL"); //add NULL value to search for null list values
                            break;
                        } else if (option.getName().trim().equals(value) || String.valueOf(option.getID()).equals(value)) {
                            values.add(Integer.toString(option.getID()));
                            break;
                        }
                    }
                }
            }
            // An empty list would give "()", so "(-1)" is substituted to keep the IN clause well
            // formed.
            String statementValues = (values.isEmpty() ? "(-1)" : "(" + Joiner.on(",").join(values) + ")");
            return new KqlStatement(statement.getFieldName(), "IN", statement.getCustomFieldIds(), statementValues);
        }
    }
    ;

    public abstract KqlStatement transform(KqlStatement statement, ActiveObjects activeObjects, ProjectComponentManager projectComponentManager, ProjectManager projectManager, IssueManager issueManager) throws QueryValueNotFoundException;

    /**
     * Option values are shared per group, so this wraps createKqlStatement with a lookup that
     * filters on both the group and the exact name.
     */
    private static KqlStatement createKqlStatementForOptionValue(KqlStatement statement,
            ActiveObjects activeObjects,
            final OptionValueEntity.Group group,
            String fieldName,
            String originalFieldName) {
        return createKqlStatement(statement,
                (name) -> {
                    // Every entity in the group with that exact name matches, so duplicate names
                    // yield several ids.
                    OptionValueEntity[] optionValueEntities = activeObjects.find(OptionValueEntity.class,
                            Query.select().where("GROUP = ? AND NAME = ?", group, name));
                    return Lists.transform(Arrays.asList(optionValueEntities), new Function<OptionValueEntity, String>() {
                        @Nullable
                        @Override
                        public String apply(@Nullable OptionValueEntity input) {
                            return String.valueOf(input.getID());
                        }
                    });
                },
                fieldName,
                originalFieldName);
    }

    /**
     * Each value maps through searchable to zero or more ids, all collected into one IN list under
     * the new field name. For example, values ["A","B"] with A giving [10] and B giving [11,12]
     * produce "(10,11,12)", while an empty value list yields "()".
     */
    private static KqlStatement createKqlStatement(KqlStatement statement, SearchableByName searchable, String fieldName, String originalFieldName) {
        List<String> ids = new ArrayList<>();
        ArrayList<String> notFoundValues = new ArrayList<>();

        for (String statementValue : statement.getValuesAsString()) {
            if (statementValue == null) { //search for EMPTY list value
                ids.add("NULL"); //add NULL value to search for null list values
                continue;
            }

            // The lookup is expected to return a non-null list, because isEmpty is called on it
            // directly.
            List<String> foundIds = searchable.searchIdsForName(statementValue);
            if (foundIds.isEmpty()) {
                notFoundValues.add(statementValue);
            } else {
                ids.addAll(foundIds);
            }
        }

        // Every value is resolved before this check, so the message lists all misses at once, e.g.
        // "Value(s) not found for field projectKey: ABC, XYZ".
        if (!notFoundValues.isEmpty()) {
            throw new QueryValueNotFoundException("Value(s) not found for field " + originalFieldName + ": " + Joiner.on(", ").join(notFoundValues));
        }
        return new KqlStatement(
                fieldName,
                "IN",
                "",
                "(" + Joiner.on(",").join(ids) + ")");
    }
}
