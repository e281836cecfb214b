package com.zaldaria.tm4j.server.anonymizer;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.UserPropertyChangeParameter;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryItemEntity;
import com.briledex.testmanager.model.activeobjects.CommentEntity;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.briledex.testmanager.model.activeobjects.SavedFilterEntity;
import com.briledex.testmanager.model.activeobjects.SavedReportEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.tqlimpl.TQLClassesImpl;
import com.zaldaria.tm4j.server.anonymizer.service.UserKeyChangeServiceImpl;
import com.zaldaria.tm4j.tql.qclasses.TQLClassesFactory;
import host.Database;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** A user who created a test case, a comment and a test result is renamed from "olduser" to "newuser". */
class Tm4jUserKeyChangeHandlerTest {

    private static final UserPropertyChangeParameter RENAME = new UserPropertyChangeParameter("olduser", "newuser");

    private Database database;
    private ActiveObjects ao;
    private Tm4jUserKeyChangeHandler handler;
    private TestCaseEntity testCase;
    private CommentEntity comment;
    private TestResultEntity testResult;

    @BeforeEach
    void setUp() {
        database = new Database(Database.h2("jdbc:h2:mem:" + UUID.randomUUID()));
        ao = new host.H2ActiveObjects(database);
        ao.migrate(TestCaseEntity.class, TestResultEntity.class, CommentEntity.class, ChangeHistoryItemEntity.class,
                PermissionEntity.class, SavedFilterEntity.class, SavedReportEntity.class);
        TQLClassesFactory.setTqlClasses(new TQLClassesImpl());
        handler = new Tm4jUserKeyChangeHandler(new UserKeyChangeServiceImpl(new DatabaseAccessor(database)));

        testCase = ao.create(TestCaseEntity.class);
        testCase.setCreatedBy("olduser");
        testCase.setOwner("someone");
        testCase.save();
        comment = ao.create(CommentEntity.class);
        comment.setTestCase(testCase);
        comment.setCreatedBy("olduser");
        comment.save();
        testResult = ao.create(TestResultEntity.class);
        testResult.setTestCase(testCase);
        testResult.setCreatedBy("olduser");
        testResult.setUserKey("olduser");
        testResult.save();
    }

    @Test
    void renameRewritesEveryColumnHoldingTheOldKeyAndReportsTheEntities() {
        ServiceResult result = handler.update(RENAME);

        assertTrue(result.isValid(), () -> result.getErrorCollection().getErrorMessages().toString());
        ao.flushAll();
        TestCaseEntity renamedCase = ao.get(TestCaseEntity.class, testCase.getID());
        assertEquals("newuser", renamedCase.getCreatedBy());
        assertEquals("someone", renamedCase.getOwner());
        assertEquals("newuser", ao.get(CommentEntity.class, comment.getID()).getCreatedBy());
        TestResultEntity renamedResult = ao.get(TestResultEntity.class, testResult.getID());
        assertEquals("newuser", renamedResult.getCreatedBy());
        assertEquals("newuser", renamedResult.getUserKey());

        List<String> affected = handler.getAffectedEntities(RENAME).stream()
                .map(AffectedEntity::getDescriptionKey).collect(Collectors.toList());
        assertTrue(affected.containsAll(List.of("KTM.ENTITY.TEST_CASE", "KTM.ENTITY.COMMENT", "KTM.ENTITY.TEST_RESULT")), affected::toString);
    }

    @Test
    void aFailingTableIsReportedWhileTheOthersAreStillRenamed() throws Exception {
        try (Connection connection = database.getConnection()) {
            connection.createStatement().execute("DROP TABLE AO_4D28DD_TEST_CASE CASCADE");
        }

        ServiceResult result = handler.update(RENAME);

        assertFalse(result.isValid());
        assertTrue(result.getErrorCollection().getErrorMessages().contains("Failed to update Test Cases"));
        ao.flushAll();
        assertEquals("newuser", ao.get(CommentEntity.class, comment.getID()).getCreatedBy());
    }
}
