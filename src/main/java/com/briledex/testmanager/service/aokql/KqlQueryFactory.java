/*
 * Builds KqlQuery instances over a raw query string, typed to SteroidedQuery, and picks how they
 * are wired by KQLType. Test case queries get one field query builder per KqlField constant and
 * one statement transformer per ActiveObjectsKqlStatementTransformer constant, each closing over
 * the injected ActiveObjects and Jira managers. Test plan queries get neither. Both get a custom
 * field finder that looks up CustomFieldEntity ids of the matching category, narrowed to one
 * project once setProjectKeyFilter has been called. Each call builds new builders, transformers
 * and a new finder, so no query state is shared between queries.
 */
package com.briledex.testmanager.service.aokql;

import com.zaldaria.atm.kqlfilter.KqlCustomFieldFinder;
import com.zaldaria.atm.kqlfilter.KqlFieldQueryBuilder;
import com.zaldaria.atm.kqlfilter.KqlQuery;
import com.zaldaria.atm.kqlfilter.KqlStatement;
import com.zaldaria.atm.kqlfilter.KqlStatementTransformer;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.tqlkqltranslator.KQLType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KqlQueryFactory {

    private final ActiveObjects activeObjects;
    private final ProjectComponentManager projectComponentManager;
    private final ProjectManager projectManager;
    private final IssueManager issueManager;

    @Autowired
    public KqlQueryFactory(@ComponentImport ActiveObjects activeObjects,
                      @ComponentImport ProjectComponentManager projectComponentManager,
                      @ComponentImport ProjectManager projectManager,
                      @ComponentImport IssueManager issueManager) {
        this.activeObjects = activeObjects;
        this.projectComponentManager = projectComponentManager;
        this.projectManager = projectManager;
        this.issueManager = issueManager;
    }

    /**
     * Any type other than TEST_PLAN falls back to the test case wiring, and a null type throws
     * NullPointerException from the switch.
     */
    public KqlQuery<SteroidedQuery> create(String rawQuery, KQLType type) {
        switch (type) {
            case TEST_CASE:
                return createForTestCase(rawQuery);
            case TEST_PLAN:
                return createForTestPlan(rawQuery);
            default:
                return createForTestCase(rawQuery);
        }
    }

    /**
     * Treats every query as a test case query.
     */
    public KqlQuery<SteroidedQuery> create(String rawQuery) {
        return create(rawQuery, KQLType.TEST_CASE);
    }

    /**
     * The builder and transformer lists are rebuilt on each call from the enum constants, so their
     * order follows the enum declaration order.
     */
    private KqlQuery<SteroidedQuery> createForTestCase(String rawQuery) {
        List<KqlStatementTransformer> kqlStatementTransformers = createFieldTransformers();
        List<KqlFieldQueryBuilder<SteroidedQuery>> kqlFieldQueryBuilders = createFieldQueryBuilders();

        return new KqlQuery<>(
                rawQuery, kqlFieldQueryBuilders,
                createCustomFieldFinder(CustomFieldEntity.CustomFieldCategory.TEST_CASE),
                kqlStatementTransformers
        );
    }

    /**
     * Passes no field query builders or statement transformers, so the only lookup attached is a
     * finder limited to TEST_PLAN custom fields.
     */
    private KqlQuery<SteroidedQuery> createForTestPlan(String rawQuery) {
        return new KqlQuery<>(
                rawQuery, Collections.emptyList(),
                createCustomFieldFinder(CustomFieldEntity.CustomFieldCategory.TEST_PLAN),
                Collections.emptyList()
        );
    }

    /**
     * Registers each KqlField constant under its name() and delegates to that constant's
     * buildQuery with the shared ActiveObjects instance.
     */
    private List<KqlFieldQueryBuilder<SteroidedQuery>> createFieldQueryBuilders() {
        return Arrays.stream(KqlField.values())
                .map(kqlField ->
                        new KqlFieldQueryBuilder<>(kqlField.name(),
                                (SteroidedQuery q, KqlStatement s) -> kqlField.buildQuery(q, s, activeObjects))
                )
                .collect(Collectors.toList());
    }

    /**
     * One transformer per enum constant, named by name(), whose function passes the statement and
     * all four injected services to that constant's transform.
     */
    private List<KqlStatementTransformer> createFieldTransformers() {
        return Arrays.stream(ActiveObjectsKqlStatementTransformer.values())
                .map(activeObjectsKqlStatementTransformer -> new KqlStatementTransformer(
                        activeObjectsKqlStatementTransformer.name(),
                        (s) -> activeObjectsKqlStatementTransformer.transform(
                                s, activeObjects, projectComponentManager,
                                projectManager, issueManager
                        )
                ))
                .collect(Collectors.toList());
    }

    /**
     * The returned finder keeps state: projectId stays null until setProjectKeyFilter is called,
     * and each KqlQuery gets its own finder.
     */
    private KqlCustomFieldFinder createCustomFieldFinder(CustomFieldEntity.CustomFieldCategory customFieldCategory) {
        return new KqlCustomFieldFinder() {
            // Null means no project filter, -1 marks an unknown key, and any other value is the
            // Jira project id narrowed to int.
            Integer projectId;

            @Override
            public void setProjectKeyFilter(String projectKey) {
                Project project = projectManager.getProjectByCurrentKey(projectKey);
                // Unknown project keys map to -1 so no custom field matches
                projectId = project == null ? -1 : project.getId().intValue();
            }

            @Override
            public List<Integer> findCustomFieldIds(String customFieldName) {

                // Without a project filter, fields with this name and category match in every
                // project, so a name used in two projects returns both ids. With a filter,
                // PROJECT_ID narrows the match, and -1 yields an empty list.
                Query query = projectId == null
                        ? Query.select()
                        .where("NAME = ? AND CATEGORY = ? ", customFieldName, customFieldCategory)
                        : Query.select()
                        .where("NAME = ? AND CATEGORY = ? AND PROJECT_ID = ?",
                                customFieldName, customFieldCategory, projectId
                        );

                // Only the entity ids are kept from the array ActiveObjects returns, and no match
                // gives an empty list.
                return Arrays.stream(activeObjects.find(CustomFieldEntity.class, query))
                        .map(Entity::getID)
                        .collect(Collectors.toList());
            }
        };
    }
}
