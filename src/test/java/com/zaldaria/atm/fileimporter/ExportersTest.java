package com.zaldaria.atm.fileimporter;

import static com.zaldaria.atm.fileimporter.ImportTestSupport.importFile;
import static com.zaldaria.atm.fileimporter.ImportTestSupport.mapping;
import static com.zaldaria.atm.fileimporter.ImportTestSupport.step;
import static com.zaldaria.atm.fileimporter.ImportTestSupport.steps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaria.atm.fileimporter.elements.CustomFieldElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.IssueElement;
import com.zaldaria.atm.fileimporter.elements.PageLinkElement;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.elements.TestCaseParameterElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptElement;
import com.zaldaria.atm.fileimporter.exporter.ExportExcel;
import com.zaldaria.atm.fileimporter.exporter.ExportXML;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each export format is read back through the import source that takes it.
 */
class ExportersTest {

    @TempDir
    File dir;

    @Test
    void xmlExportKeepsMarkupInCdataAndReadsBackAsNativeImport() throws Exception {
        TestCaseElement exported = testCase();
        exported.setName("Log\u0001in & <out>");
        IssueElement issue = new IssueElement();
        issue.setKey("PRJ-1");
        issue.setSummary("Broken <b>login</b>");
        exported.getIssues().add(issue);
        PageLinkElement page = new PageLinkElement();
        page.setAppId("app");
        page.setPageId("42");
        page.setTitle("Spec & notes");
        exported.getConfluencePageLinks().add(page);
        TestCaseParameterElement parameter = new TestCaseParameterElement();
        parameter.setIndex(0);
        parameter.setName("user");
        parameter.setDefaultValue("<admin>");
        exported.getTestCaseParameterElements().add(parameter);

        File file = new ExportXML(project(exported)).exportToFile(new File(dir, "export.xml"));
        assertTrue(Files.readString(file.toPath()).contains("<objective><![CDATA[<p>Check &amp; go</p>]]></objective>"));
        TestCaseElement imported = importFile(ImportSourceTransformer.KANOAHTESTS, Files.readAllBytes(file.toPath()), new ImportConfig(), dir).testCases.get(0);

        // The control character cannot be read as XML and is dropped on import.
        assertEquals("Login & <out>|<p>Check &amp; go</p>|Auth/Web", imported.getName() + "|" + imported.getObjective() + "|" + imported.getFolder());
        assertEquals(Arrays.asList("smoke", "ui"), imported.getLabels());
        assertEquals(Arrays.asList("0:<p>Open</p>=>Form", "1:Send=>Done"), steps(imported));
        assertEquals("PRJ-1 Broken <b>login</b>", imported.getIssues().get(0).getKey() + " " + imported.getIssues().get(0).getSummary());
        PageLinkElement importedPage = imported.getConfluencePageLinks().get(0);
        assertEquals("app 42 Spec & notes", importedPage.getAppId() + " " + importedPage.getPageId() + " " + importedPage.getTitle());
        TestCaseParameterElement importedParameter = imported.getTestCaseParameterElements().get(0);
        assertEquals("0 user <admin>", importedParameter.getIndex() + " " + importedParameter.getName() + " " + importedParameter.getDefaultValue());
        assertEquals("Browser=Firefox", imported.getCustomFields().get(0).getName() + "=" + imported.getCustomFields().get(0).getValue());
    }

    @Test
    void excelExportPutsFurtherStepsOnOwnRowsAndReadsBackAsExcelImport() throws Exception {
        TestCaseElement second = testCase();
        second.setName("Logout");
        second.getTestScriptElement().setSteps(new ArrayList<>(Arrays.asList(step("Quit", "Gone"))));
        File file = new ExportExcel(project(testCase(), second)).build().exportToFile(new File(dir, "export.xlsx"));

        ImportConfig config = new ImportConfig();
        String stepColumn = "Test Script (Step-by-Step) - ";
        config.fieldMappings.addAll(Arrays.asList(
                mapping("Name", "name", null),
                mapping("Objective", "objective", null),
                mapping("Folder", "folder", null),
                mapping("Labels", "labels", null),
                mapping(stepColumn + "Step", "testScriptStepByStepDescription", null),
                mapping(stepColumn + "Expected Result", "testScriptStepByStepExpectedResult", null),
                mapping("Browser", null, "SINGLE_LINE_TEXT")));
        ProjectRoot imported = importFile(ImportSourceTransformer.EXCEL, Files.readAllBytes(file.toPath()), config, dir);

        assertEquals(2, imported.testCases.size());
        TestCaseElement first = imported.testCases.get(0);
        // HTML is written as plain text; the folder gets a leading slash that the import drops.
        assertEquals("Login|Check & go|Auth/Web", first.getName() + "|" + first.getObjective() + "|" + first.getFolder());
        assertEquals(Arrays.asList("smoke", "ui"), first.getLabels());
        assertEquals(Arrays.asList("0:Open=>Form", "1:Send=>Done"), steps(first));
        assertEquals("Firefox", first.getCustomFields().get(0).getValue());
        assertEquals(Arrays.asList("0:Quit=>Gone"), steps(imported.testCases.get(1)));
    }

    private static TestCaseElement testCase() {
        TestCaseElement testCase = new TestCaseElement();
        testCase.setKey("PRJ-T1");
        testCase.setName("Login");
        testCase.setObjective("<p>Check &amp; go</p>");
        testCase.setFolder("Auth/Web");
        testCase.getLabels().addAll(Arrays.asList("smoke", "ui"));
        CustomFieldElement browser = new CustomFieldElement();
        browser.setName("Browser");
        browser.setType("SINGLE_LINE_TEXT");
        browser.setValue("Firefox");
        testCase.getCustomFields().add(browser);
        TestScriptElement script = new TestScriptElement();
        script.setType("steps");
        script.setSteps(new ArrayList<>(Arrays.asList(step("<p>Open</p>", "Form"), step("Send", "Done"))));
        script.getSteps().get(0).setIndex(0);
        script.getSteps().get(1).setIndex(1);
        testCase.setTestScriptElement(script);
        return testCase;
    }

    private static ProjectRoot project(TestCaseElement... testCases) {
        ProjectRoot projectRoot = new ProjectRoot();
        projectRoot.modelVersion = ProjectRoot.currentModelVersion;
        projectRoot.testCases.addAll(Arrays.asList(testCases));
        return projectRoot;
    }
}
