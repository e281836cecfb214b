/*
 * Exercises EntityMapper and DTOMapper against real Active Objects entities, on a fresh in-memory
 * H2 database for each test. setUp saves two status option values and a Root/Sub folder pair, and
 * the field maps below refer to these by id, so setUp must run before any helper. createTestCase
 * sends a field map through the shared testCaseMapper, which writes the test case, its status,
 * folder and labels, and a CREATE history entry. createTestResult does the same for a result and
 * its issue links. The tests then check either the maps EntityMapper builds, as shaped by filters,
 * rejects and rules, or the stored rows and ChangeHistoryEntity entries.
 */
package com.briledex.testmanager.model.mapper;

import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryItemEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.mapper.rule.FolderFullNameFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.OptionValueNameFieldMappingRule;

import host.Database;
import host.H2ActiveObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mapping rules the REST jobs rest on, through the real entities on an in-memory H2 database.
 */
class MapperRulesTest {

    /**
     * Appended to the H2 URL so that each test opens a new named in-memory database and never sees
     * another test's rows. It is static so the count survives JUnit creating a new instance for
     * each test.
     */
    private static int databaseCount;

    private H2ActiveObjects ao;
    private DTOMapper<TestCaseEntity, Integer> testCaseMapper;
    /**
     * Both option values are status options of project 10: created test cases start on draft, and
     * the update test moves them to approved.
     */
    private OptionValueEntity draft;
    private OptionValueEntity approved;
    /**
     * A child of the folder named Root, so its full path is /Root/Sub, which the rule and
     * change-history assertions expect.
     */
    private FolderEntity subFolder;

    @BeforeEach
    void setUp() {
        ao = new H2ActiveObjects(new Database(Database.h2("jdbc:h2:mem:mapper" + databaseCount++)));
        ao.migrate(TestCaseEntity.class, TestResultEntity.class, ChangeHistoryEntity.class);
        // The mapper stamps this fixed user key as creator, updater and history author, and the
        // assertions compare those fields with it.
        testCaseMapper = new DTOMapper<>(ao, new FixedUser("alice"));
        // Saved before any test case is created, so the ids that createTestCase puts into its
        // field map already exist.
        draft = optionValue("Draft");
        approved = optionValue("Approved");
        FolderEntity root = folder("Root", null);
        subFolder = folder("Sub", root);
    }

    /**
     * With no filter, a to-one relation is given as its name plus Id (statusId) instead of a
     * nested map. Null values are left out, and dates are written as UTC ISO-8601 with
     * milliseconds. To-many relations become lists of maps, and an issue link map omits the field
     * that points back to its result.
     */
    @Test
    void entityMapperMapsRelationsAsIdsListsOrRequestedNestedMaps() {
        TestCaseEntity testCase = createTestCase();
        Map<String, Object> all = new EntityMapper().mapFields(testCase);
        assertEquals("Login", all.get("name"));
        assertEquals(draft.getID(), all.get("statusId"));
        assertFalse(all.containsKey("status"), "a relation is nested only when the filter names it");
        assertFalse(all.containsKey("objective"), "null values are left out");
        // The pattern requires a four-digit year, exactly three millisecond digits and a literal
        // Z, so a local-zone or seconds-only format fails this check.
        assertTrue(((String) all.get("createdOn")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        List<Map<String, Object>> labels = (List<Map<String, Object>>) all.get("labels");
        assertEquals("smoke", labels.get(0).get("name"));

        TestResultEntity testResult = createTestResult(testCase, "100", "200");
        List<Map<String, Object>> links = (List<Map<String, Object>>) new EntityMapper().mapFields(testResult).get("issueLinks");
        // Sorted first, so the assertion does not depend on the order in which the links are
        // returned.
        assertEquals(Arrays.asList("100", "200"), links.stream().map(link -> link.get("issueId")).sorted().collect(Collectors.toList()));
        assertFalse(links.get(0).containsKey("testResultId"), "the field back to the owner is left out");
    }

    /**
     * A filter names the fields to keep, and parentheses select sub-fields of a nested relation. A
     * reject then removes dotted paths, so status(name,group) minus status.group leaves status
     * holding only its name. A relation named in the filter is nested as a map instead of an id.
     */
    @Test
    void filterRejectAndRulesShapeTheFields() {
        TestCaseEntity testCase = createTestCase();
        Map<String, Object> filtered = new EntityMapper()
                .filter(new FieldMatcher("name,status(name,group),folder"))
                .reject(new FieldMatcher("status.group"))
                .mapFields(testCase);
        // Copied into a TreeMap so the key set compares in sorted order, whatever map type
        // mapFields returns.
        assertEquals(Arrays.asList("folder", "name", "status"), new ArrayList<>(new TreeMap<>(filtered).keySet()));
        assertEquals(map("name", "Draft"), filtered.get("status"));
        Map<String, Object> folder = (Map<String, Object>) filtered.get("folder");
        assertEquals("Sub", folder.get("name"));
        // The nested folder map gives its own to-one relation as parentId, the same id form used
        // at the top level.
        assertEquals(subFolder.getParent().getID(), folder.get("parentId"));

        // The rules replace the status map with the option value's name and give the folder a
        // fullName built from its ancestry. reject is chained before filter, yet key stays out, so
        // a rejected field is dropped even when the filter names it.
        Map<String, Object> ruled = new EntityMapper(new OptionValueNameFieldMappingRule("status"), new FolderFullNameFieldMappingRule(true))
                .reject(new FieldMatcher("key"))
                .filter(new FieldMatcher("key,status,folder"))
                .mapFields(testCase);
        assertEquals("Draft", ruled.get("status"));
        assertEquals("/Root/Sub", ((Map<String, Object>) ruled.get("folder")).get("fullName"));
        assertFalse(ruled.containsKey("key"));
    }

    /**
     * Creation resolves statusId and folderId to entities, parses the paramType string into its
     * enum, creates each listed label from its name, stamps createdBy, and records exactly one
     * CREATE history entry.
     */
    @Test
    void dtoMapperCreatesWithRelationsAndRecordsCreation() {
        TestCaseEntity testCase = createTestCase();
        assertEquals("Login", testCase.getName());
        assertEquals(draft.getID(), testCase.getStatus().getID());
        assertEquals(TestCaseEntity.ParamType.TEST_DATA, testCase.getParamType());
        assertEquals(Arrays.asList("smoke", "ui"), labelNames(testCase));
        assertEquals("alice", testCase.getCreatedBy());
        ChangeHistoryEntity[] histories = histories(testCase);
        assertEquals(1, histories.length);
        assertEquals(ChangeHistoryEntity.HistoryType.CREATE, histories[0].getType());
        assertEquals("alice", histories[0].getUserKey());
    }

    /**
     * An id in the map makes the mapper load and change the existing row. A null folderId clears
     * the folder, and a labels list replaces the label links. The UPDATE history entry lists only
     * the fields whose values actually changed.
     */
    @Test
    void dtoMapperUpdatesRelationsAndRecordsChangedFieldsOnly() {
        TestCaseEntity testCase = createTestCase();
        LabelEntity smoke = ao.find(LabelEntity.class, Query.select().where("NAME = ?", "smoke"))[0];
        // objective is already null and projectId is already 10, so neither appears among the
        // history items checked below.
        Map<String, Object> update = map("id", testCase.getID(), "name", "Login 2", "objective", null, "projectId", 10);
        update.put("statusId", approved.getID());
        update.put("folderId", null);
        // Naming only the smoke label by id drops the link to ui, while the ui label row itself
        // remains, as the count of 2 shows.
        update.put("labels", list(map("id", smoke.getID())));
        testCaseMapper.mapFields(TestCaseEntity.class, update);

        // Re-read from the database so the checks see stored values, not the instance the helper
        // returned.
        testCase = ao.get(TestCaseEntity.class, testCase.getID());
        assertNull(testCase.getFolder());
        assertEquals(Arrays.asList("smoke"), labelNames(testCase));
        assertEquals(2, ao.count(LabelEntity.class), "only the link to the label goes");
        assertEquals("alice", testCase.getUpdatedBy());
        ChangeHistoryEntity update1 = histories(testCase)[1];
        assertEquals(ChangeHistoryEntity.HistoryType.UPDATE, update1.getType());
        Map<String, String> items = new TreeMap<>();
        for (ChangeHistoryItemEntity item : update1.getChangeHistoryItems()) {
            items.put(item.getFieldName(), item.getOriginalValue() + " -> " + item.getNewValue());
        }
        // Items are keyed by column name and show readable values: the folder as its full path,
        // the status as its option name, and a cleared folder as null.
        assertEquals(map("FOLDER", "/Root/Sub -> null", "NAME", "Login -> Login 2", "STATUS", "Draft -> Approved"), items);

        // Sending the name that is already stored must leave two history entries: the creation and
        // the first update.
        testCaseMapper.mapFields(TestCaseEntity.class, map("id", testCase.getID(), "name", "Login 2"));
        assertEquals(2, histories(testCase).length, "an update changing nothing leaves no entry");
    }

    /**
     * In a one-to-many list, an entry with an id keeps the matching link and an entry without an
     * id creates a new link owned by this result. Existing links not listed are deleted, so of 100
     * and 200 plus the new 300, only the kept link and 300 remain.
     */
    @Test
    void oneToManyKeepsListedItemsDeletesTheOthersAndUnknownIdsFail() {
        TestResultEntity testResult = createTestResult(createTestCase(), "100", "200");
        IssueLinkEntity kept = testResult.getIssueLinks()[0];
        DTOMapper<TestResultEntity, Integer> resultMapper = new DTOMapper<>(ao, new FixedUser("alice"));
        resultMapper.mapFields(TestResultEntity.class,
                map("id", testResult.getID(), "issueLinks", list(map("id", kept.getID()), map("issueId", "300"))));

        IssueLinkEntity[] links = ao.find(IssueLinkEntity.class);
        assertEquals(Arrays.asList(kept.getIssueId(), "300"), Arrays.stream(links).map(IssueLinkEntity::getIssueId).sorted().collect(Collectors.toList()));
        assertTrue(Arrays.stream(links).allMatch(link -> link.getTestResult().getID() == testResult.getID()));

        // An id that matches no row makes the mapper throw instead of creating a new entity.
        assertThrows(NotFoundException.class, () -> resultMapper.mapFields(TestResultEntity.class, map("id", 999)));
    }

    /**
     * Every test case is built through the mapper under test, so its labels, relations and CREATE
     * entry all come from that code.
     */
    private TestCaseEntity createTestCase() {
        Map<String, Object> fields = map("name", "Login", "projectId", 10, "statusId", draft.getID(), "paramType", "TEST_DATA");
        fields.put("folderId", subFolder.getID());
        fields.put("labels", list(map("name", "smoke", "projectId", 10), map("name", "ui", "projectId", 10)));
        return testCaseMapper.mapFields(TestCaseEntity.class, fields);
    }

    private TestResultEntity createTestResult(TestCaseEntity testCase, String... issueIds) {
        List<Map<String, Object>> links = Arrays.stream(issueIds).map(issueId -> map("issueId", issueId)).collect(Collectors.toList());
        // A separate mapper typed for results, sharing the same database and user.
        return new DTOMapper<TestResultEntity, Integer>(ao, new FixedUser("alice"))
                .mapFields(TestResultEntity.class, map("testCaseId", testCase.getID(), "issueLinks", links));
    }

    private ChangeHistoryEntity[] histories(TestCaseEntity testCase) {
        // Ordered by ID, so index 0 is the creation entry and later indexes are the updates in the
        // order they were written.
        return ao.find(ChangeHistoryEntity.class, Query.select().where("SOURCE_ID = ?", testCase.getID()).order("ID"));
    }

    private static List<String> labelNames(TestCaseEntity testCase) {
        return Arrays.stream(testCase.getLabels()).map(LabelEntity::getName).sorted().collect(Collectors.toList());
    }

    private OptionValueEntity optionValue(String name) {
        OptionValueEntity optionValue = ao.create(OptionValueEntity.class);
        optionValue.setName(name);
        optionValue.setProjectId(10);
        optionValue.setGroup(OptionValueEntity.Group.TEST_CASE_STATUS);
        optionValue.save();
        return optionValue;
    }

    private FolderEntity folder(String name, FolderEntity parent) {
        FolderEntity folder = ao.create(FolderEntity.class);
        folder.setName(name);
        folder.setParent(parent);
        folder.setProjectId(10);
        folder.setFolderType(FolderEntity.FolderType.TEST_CASE);
        folder.save();
        return folder;
    }

    /**
     * Builds a mutable HashMap from alternating keys and values. Unlike the Map.of factories it
     * accepts null values, which the update test needs. An odd number of arguments fails with an
     * index error on the last key.
     */
    private static <V> Map<String, V> map(Object... keysAndValues) {
        Map<String, V> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    @SafeVarargs
    private static List<Map<String, Object>> list(Map<String, Object>... maps) {
        // Returns a resizable copy instead of the fixed-size view that Arrays.asList gives.
        return new ArrayList<>(Arrays.asList(maps));
    }

    /**
     * A UserManager with a fixed key. getRemoteUser returns null, so the key is the only user
     * information available to the code under test.
     */
    private static class FixedUser implements UserManager {
        private final String userKey;

        FixedUser(String userKey) {
            this.userKey = userKey;
        }

        @Override
        public UserProfile getRemoteUser() {
            return null;
        }

        @Override
        public UserKey getRemoteUserKey() {
            return new UserKey(userKey);
        }
    }
}
