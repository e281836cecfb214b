/*
 * Checks how report DTOs collapse duplicate rows. The two matrix rows keep one test run per run
 * and day, and the newest result per environment. Equality of the issue, user, folder and coverage
 * DTOs decides how they group in hash maps and sets. QueryParamFieldsTreeBuilder turns a nested
 * field list into a tree.
 */
package com.zaldaria.tm4j.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldaria.tm4j.reports.displayColumns.QueryParamField;
import com.zaldaria.tm4j.reports.displayColumns.QueryParamFieldsTree;
import com.zaldaria.tm4j.reports.displayColumns.QueryParamFieldsTreeBuilder;
import com.zaldaria.tm4j.reports.dto.EnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.FolderReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.LastEnvironmentResultStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.LastTestRunStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByCoverageDTO;
import com.zaldaria.tm4j.reports.dto.TestResultMatrixByEnvironmentDTO;
import com.zaldaria.tm4j.reports.dto.TestResultMatrixByTestRunDTO;
import com.zaldaria.tm4j.reports.dto.TestRunReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ReportGroupingTest {

    /**
     * Only the run key and the date are set, which is all the matrix row looks at in this test.
     */
    private static LastTestRunStatusReportDTO runAt(String key, String date) {
        TestRunReportDTO testRun = new TestRunReportDTO();
        testRun.setKey(key);
        LastTestRunStatusReportDTO last = new LastTestRunStatusReportDTO();
        last.setTestRun(testRun);
        last.setDate(date);
        return last;
    }

    @Test
    void matrixKeepsOneTestRunEntryPerRunAndDay() {
        TestResultMatrixByTestRunDTO row = new TestResultMatrixByTestRunDTO(null, null);
        // The two R-2 runs on the first day should collapse into one entry, while the run on the
        // second day stays separate.
        row.addTestRun(runAt("R-2", "2024-03-05T10:00:00.000+01:00"));
        row.addTestRun(runAt("R-2", "2024-03-05T18:30:00.000+01:00"));
        row.addTestRun(runAt("R-2", "2024-03-06T09:00:00.000+01:00"));
        row.addTestRun(runAt("R-1", "2024-03-05T11:00:00.000+01:00"));
        // The two undated R-1 entries collapse into one entry with no date.
        row.addTestRun(runAt("R-1", null));
        row.addTestRun(runAt("R-1", null));

        // One entry per run and day, ordered by date with undated entries first.
        List<String> runs = row.getTestRuns().stream()
                .map(r -> r.getTestRun().getKey() + "@" + (r.getDate() == null ? "" : r.getDate().substring(0, 10)))
                .collect(Collectors.toList());
        // Expected trace: the undated R-1 comes first. Next is R-2 on the first day, which must be
        // the kept 10:00 run, since the 18:30 one would sort after R-1 at 11:00. Then R-1 on the
        // first day, then R-2 on the second day.
        assertEquals(Arrays.asList("R-1@", "R-2@2024-03-05", "R-1@2024-03-05", "R-2@2024-03-06"), runs);
    }

    private static LastEnvironmentResultStatusReportDTO resultIn(String environment, String date, String status) {
        EnvironmentReportDTO env = new EnvironmentReportDTO();
        env.setName(environment);
        StatusReportDTO statusDTO = new StatusReportDTO();
        statusDTO.setName(status);
        LastEnvironmentResultStatusReportDTO result = new LastEnvironmentResultStatusReportDTO();
        result.setEnvironment(env);
        result.setDate(date);
        result.setStatus(statusDTO);
        return result;
    }

    @Test
    void matrixKeepsTheNewestResultPerEnvironment() {
        TestResultMatrixByEnvironmentDTO row = new TestResultMatrixByEnvironmentDTO(null);
        // The environment with three results shows Fail, then a newer Pass, then an older Blocked.
        // The older Blocked added last must not replace the newer Pass, and that environment is
        // expected to end up after the other one.
        row.addEnvironment(resultIn("Chrome", "2024-03-05T10:00:00.000+01:00", "Fail"));
        row.addEnvironment(resultIn("Firefox", "2024-03-05T10:00:00.000+01:00", "Pass"));
        row.addEnvironment(resultIn("Chrome", "2024-03-06T10:00:00.000+01:00", "Pass"));
        row.addEnvironment(resultIn("Chrome", "2024-03-04T10:00:00.000+01:00", "Blocked"));

        assertEquals(Arrays.asList("Firefox:Pass", "Chrome:Pass"), row.getEnvironments().stream()
                .map(e -> e.getEnvironment().getName() + ":" + e.getStatus().getName())
                .collect(Collectors.toList()));
    }

    @Test
    void groupingKeysStayEqualWhileTheyAreDecorated() {
        Map<IssueReportDTO, String> byIssue = new HashMap<>();
        IssueReportDTO issue = new IssueReportDTO("10001");
        byIssue.put(issue, "links");
        // The key is mutated after it was put in the map, and a new DTO with only the same id
        // still finds the entry, so equality and hash go by the id alone.
        issue.setKey("PROJ-1");
        issue.setSummary("Decorated from Jira after grouping");
        assertEquals("links", byIssue.get(new IssueReportDTO("10001")));

        UserReportDTO alice = new UserReportDTO();
        alice.setKey("alice");
        UserReportDTO aliceNamed = new UserReportDTO();
        aliceNamed.setAssignedToUserKey("alice");
        aliceNamed.setName("Alice");
        // A user key set through setKey and one set through setAssignedToUserKey count as the same
        // user; the extra name does not matter.
        assertEquals(1, new HashSet<>(Arrays.asList(alice, aliceNamed)).size());

        // Test cases without a folder are grouped per project of the test case.
        Set<FolderReportDTO> folders = new HashSet<>(Arrays.asList(
                folder(null, 1L), folder(null, 2L), folder(7, 1L), folder(7, 1L)));
        // The two folderless entries differ by project, and the two entries for folder 7 with the
        // same project are equal, which gives 3.
        assertEquals(3, folders.size());

        // A test case linked twice to the same issue counts once for it.
        Set<TestCasesCreatedByCoverageDTO> testCases = new HashSet<>(Arrays.asList(
                testCase(1, "Pass"), testCase(1, "Pass"), testCase(2, "Pass")));
        // The two entries with id 1 are equal, which gives 2.
        assertEquals(2, testCases.size());
    }

    private static FolderReportDTO folder(Integer id, Long testCaseProjectId) {
        FolderReportDTO folder = new FolderReportDTO();
        folder.setId(id);
        folder.setTestCaseProjectId(testCaseProjectId);
        return folder;
    }

    private static TestCasesCreatedByCoverageDTO testCase(Integer id, String status) {
        TestCasesCreatedByCoverageDTO testCase = new TestCasesCreatedByCoverageDTO();
        testCase.setId(id);
        StatusReportDTO statusDTO = new StatusReportDTO();
        statusDTO.setName(status);
        testCase.setStatus(statusDTO);
        return testCase;
    }

    @Test
    void requestedFieldsAreParsedIntoATree() {
        // Parentheses open a child level and commas separate siblings at each level.
        QueryParamFieldsTree tree = new QueryParamFieldsTreeBuilder("key,testCase(name,status(name,color)),userKey").buildTree();

        assertEquals(Arrays.asList("key", "testCase", "userKey"),
                tree.getFields().stream().map(QueryParamField::getName).collect(Collectors.toList()));
        QueryParamField testCase = tree.getFields().get(1);
        // getFieldNames lists the children in order; status is the second child and has children
        // of its own.
        assertEquals(Arrays.asList("name", "status"), testCase.getFieldNames());
        assertEquals(Arrays.asList("name", "color"), testCase.getFields().get(1).getFieldNames());
    }
}
