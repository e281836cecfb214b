/*
 * Copies test plans into new rows, all inside one new database transaction run through the
 * QueryDSL database accessor. For each source id, the plan row is copied first, because its
 * generated id is needed by the copies that follow: trace links, custom field values and label
 * links, each re-pointed at the new plan. The clone gets a localized name suffix and a new key
 * from KeyGeneratorService for the requested project. Its creation time is taken once per call and
 * kept in the now field.
 */
package com.briledex.testmanager.service;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.service.model.CloneIdListByProjectDTO;
import com.briledex.testmanager.utils.DateUtils;
import com.querydsl.core.Tuple;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestPlanCloneService {

    /**
     * Runs the transaction and supplies the connection that every clone query uses.
     */
    private final DatabaseAccessor databaseAccessor;

    /**
     * Supplies the next unique test plan key for the target project.
     */
    private final KeyGeneratorService keyGeneratorService;

    /**
     * Resolves the localized suffix appended to cloned plan names.
     */
    private final I18nHelper i18nHelper;

    /**
     * Set at the start of each cloneTestPlans call and read by cloneTestPlan, so every plan cloned
     * in one call carries the same createdOn value.
     */
    private Date now;

    @Autowired
    public TestPlanCloneService(final DatabaseAccessor databaseAccessor, final KeyGeneratorService keyGeneratorService, @ComponentImport final I18nHelper i18nHelper) {
        this.databaseAccessor = databaseAccessor;
        this.keyGeneratorService = keyGeneratorService;
        this.i18nHelper = i18nHelper;
    }

    public List<Integer> cloneTestPlans(CloneIdListByProjectDTO cloneIdListByProjectDTO, String createdBy) {
        List<Integer> idList = cloneIdListByProjectDTO.getSourceIdList();
        Integer projectId = cloneIdListByProjectDTO.getProjectId();
        now = DateUtils.getCurrentUTCDate();
        // The whole stream runs inside the transaction callback, so all plans and their child rows
        // are written on one connection. The returned list holds the new ids in the order of the
        // source id list.
        return databaseAccessor.runInNewTransaction(databaseConnection -> idList.stream()
                .map(sourceId -> {
                    Integer clonedId = cloneTestPlan(databaseConnection,sourceId, projectId, createdBy);
                    cloneTraceability(databaseConnection, sourceId, clonedId);
                    cloneCustomFields(databaseConnection, sourceId, clonedId);
                    cloneLabels(databaseConnection, sourceId, clonedId);
                    return clonedId;
                })
                .collect(Collectors.toList()));
    }

    private Integer cloneTestPlan(DatabaseConnection databaseConnection, Integer id, Integer projectId, String createdBy) {
        // fetchFirst reads at most one row for the source id, holding the ten columns copied
        // below.
        Tuple testPlanTuple = databaseConnection
                .select(TQLTables.TEST_PLAN.name(), TQLTables.TEST_PLAN.owner(), TQLTables.TEST_PLAN.folderId(), TQLTables.TEST_PLAN.projectId(), TQLTables.TEST_PLAN.statusId(),
                        TQLTables.TEST_PLAN.archived(), TQLTables.TEST_PLAN.objective(), TQLTables.TEST_PLAN.createdBy(), TQLTables.TEST_PLAN.createdOn(), TQLTables.TEST_PLAN.key())
                .from(TQLTables.TEST_PLAN)
                .where(TQLTables.TEST_PLAN.id().eq(id))
                .fetchFirst();

        // Most columns are copied from the source row, including projectId. The name gets the
        // suffix, createdOn is set to now, and the key is generated for the DTO's project id. An
        // empty createdBy keeps the source's creator, and any other value replaces it.
        Object clonedId = databaseConnection
                .insert(TQLTables.TEST_PLAN)
                .columns(TQLTables.TEST_PLAN.name(), TQLTables.TEST_PLAN.owner(), TQLTables.TEST_PLAN.folderId(), TQLTables.TEST_PLAN.projectId(), TQLTables.TEST_PLAN.statusId(),
                        TQLTables.TEST_PLAN.archived(), TQLTables.TEST_PLAN.objective(), TQLTables.TEST_PLAN.createdBy(), TQLTables.TEST_PLAN.createdOn(), TQLTables.TEST_PLAN.key())
                .values(handleTestPlanName(testPlanTuple), testPlanTuple.get(TQLTables.TEST_PLAN.owner()), testPlanTuple.get(TQLTables.TEST_PLAN.folderId()),
                        testPlanTuple.get(TQLTables.TEST_PLAN.projectId()), testPlanTuple.get(TQLTables.TEST_PLAN.statusId()), testPlanTuple.get(TQLTables.TEST_PLAN.archived()),
                        testPlanTuple.get(TQLTables.TEST_PLAN.objective()), createdBy.isEmpty() ? testPlanTuple.get(TQLTables.TEST_PLAN.createdBy()) : createdBy, now,
                        keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_PLAN, projectId))
                .executeWithKey(TQLTables.TEST_PLAN.id());

        // executeWithKey returns the generated id as an Object, so it is turned into an Integer
        // through its string form.
        return Integer.valueOf(clonedId.toString());
    }

    private String handleTestPlanName(Tuple testPlanTuple) {
        // The suffix comes from the i18n key, and the result is capped at 255 characters. For
        // example, a 250-character name plus a 10-character suffix gives 260 characters, which is
        // cut to 255, dropping the last 5 suffix characters.
        String testPlanName = testPlanTuple.get(TQLTables.TEST_PLAN.name()) + i18nHelper.getText("KTM.TEST_PLAN.CLONED");
        return testPlanName.length() > 255 ? testPlanName.substring(0, 255) : testPlanName;
    }

    /**
     * Copies each trace link of the source plan with every column unchanged except testPlanId,
     * which points at the clone. A plan with no links inserts nothing and yields an empty list.
     */
    private List<Integer> cloneTraceability(DatabaseConnection databaseConnection, Integer sourceTestPlanId, Integer clonedTestPlanId) {
        List<Tuple> sourceTraceabilityTupleList = databaseConnection
                .select(TQLTables.TRACE_LINK.issueId(), TQLTables.TRACE_LINK.confluencePageId(), TQLTables.TRACE_LINK.url(),
                        TQLTables.TRACE_LINK.urlDescription(), TQLTables.TRACE_LINK.testRunId(), TQLTables.TRACE_LINK.typeId(), TQLTables.TRACE_LINK.testPlanId())
                .from(TQLTables.TRACE_LINK)
                .where(TQLTables.TRACE_LINK.testPlanId().eq(sourceTestPlanId))
                .fetch();

        List<Integer> clonedTraceabilityIdList = new ArrayList<>();

        sourceTraceabilityTupleList
                .forEach(sourceTraceabilityTuple -> {
                    // Each insert returns its generated key, which is collected into the result
                    // list below.
                    Object id = databaseConnection
                            .insert(TQLTables.TRACE_LINK)
                            .columns(TQLTables.TRACE_LINK.issueId(), TQLTables.TRACE_LINK.confluencePageId(), TQLTables.TRACE_LINK.url(),
                                    TQLTables.TRACE_LINK.urlDescription(), TQLTables.TRACE_LINK.testRunId(), TQLTables.TRACE_LINK.typeId(), TQLTables.TRACE_LINK.testPlanId())
                            .values(sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.issueId()), sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.confluencePageId()), sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.url()),
                                    sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.urlDescription()), sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.testRunId()),  sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.typeId()), clonedTestPlanId)
                            .executeWithKey(TQLTables.TRACE_LINK.id());
                    clonedTraceabilityIdList.add(Integer.valueOf(id.toString()));
                });

        return clonedTraceabilityIdList;
    }

    /**
     * Copies the source plan's custom field values to the clone, one insert per row, replacing
     * only testPlanId.
     */
    private List<Integer> cloneCustomFields(DatabaseConnection databaseConnection, Integer sourceTestPlanId, Integer clonedTestPlanId) {
        List<Tuple> sourceCustomFieldTupleList = databaseConnection
                .select(TQLTables.CUSTOM_FIELD_VALUE.booleanValue(), TQLTables.CUSTOM_FIELD_VALUE.customFieldId(), TQLTables.CUSTOM_FIELD_VALUE.dateValue(),
                        TQLTables.CUSTOM_FIELD_VALUE.decimalValue(), TQLTables.CUSTOM_FIELD_VALUE.intValue(), TQLTables.CUSTOM_FIELD_VALUE.stringValue(), TQLTables.CUSTOM_FIELD_VALUE.testPlanId())
                .from(TQLTables.CUSTOM_FIELD_VALUE)
                .where(TQLTables.CUSTOM_FIELD_VALUE.testPlanId().eq(sourceTestPlanId))
                .fetch();

        List<Integer> clonedCustomFieldIdList = new ArrayList<>();

        sourceCustomFieldTupleList
                .forEach(sourceCustomFieldTuple -> {
                    // A null booleanValue is written as false, because the null check
                    // short-circuits before unboxing: null gives false, TRUE gives true and FALSE
                    // gives false. The other values are copied as read.
                    Object id = databaseConnection
                            .insert(TQLTables.CUSTOM_FIELD_VALUE)
                            .columns(TQLTables.CUSTOM_FIELD_VALUE.booleanValue(), TQLTables.CUSTOM_FIELD_VALUE.customFieldId(), TQLTables.CUSTOM_FIELD_VALUE.dateValue(),
                                    TQLTables.CUSTOM_FIELD_VALUE.decimalValue(), TQLTables.CUSTOM_FIELD_VALUE.intValue(), TQLTables.CUSTOM_FIELD_VALUE.stringValue(), TQLTables.CUSTOM_FIELD_VALUE.testPlanId())
                            .values(sourceCustomFieldTuple.get(TQLTables.CUSTOM_FIELD_VALUE.booleanValue()) != null && sourceCustomFieldTuple.get(TQLTables.CUSTOM_FIELD_VALUE.booleanValue()), sourceCustomFieldTuple.get(TQLTables.CUSTOM_FIELD_VALUE.customFieldId()), sourceCustomFieldTuple.get(TQLTables.CUSTOM_FIELD_VALUE.dateValue()),
                                    sourceCustomFieldTuple.get(TQLTables.CUSTOM_FIELD_VALUE.decimalValue()),  sourceCustomFieldTuple.get(TQLTables.CUSTOM_FIELD_VALUE.intValue()), sourceCustomFieldTuple.get(TQLTables.CUSTOM_FIELD_VALUE.stringValue()), clonedTestPlanId)
                            .executeWithKey(TQLTables.CUSTOM_FIELD_VALUE.id());
                    clonedCustomFieldIdList.add(Integer.valueOf(id.toString()));
                });

        return clonedCustomFieldIdList;
    }

    /**
     * Links the clone to the same label ids as the source, so labels are shared rather than
     * duplicated. The generated keys of the new link rows are not kept.
     */
    private void cloneLabels(DatabaseConnection databaseConnection, Integer sourceTestPlanId, Integer clonedTestPlanId) {
        List<Tuple> sourceLabelTupleList = databaseConnection
                .select(TQLTables.TEST_PLAN_LABEL.labelId(), TQLTables.TEST_PLAN_LABEL.testPlanId())
                .from(TQLTables.TEST_PLAN_LABEL)
                .where(TQLTables.TEST_PLAN_LABEL.testPlanId().eq(sourceTestPlanId))
                .fetch();

        sourceLabelTupleList
                .forEach(sourceLabelTuple -> {
                    databaseConnection
                            .insert(TQLTables.TEST_PLAN_LABEL)
                            .columns(TQLTables.TEST_PLAN_LABEL.labelId(), TQLTables.TEST_PLAN_LABEL.testPlanId())
                            .values(sourceLabelTuple.get(TQLTables.TEST_PLAN_LABEL.labelId()), clonedTestPlanId)
                            .executeWithKey(TQLTables.TEST_PLAN_LABEL.id());
                });
    }
}
