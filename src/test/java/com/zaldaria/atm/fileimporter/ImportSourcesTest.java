/*
 * Feeds a small hand-written upload through each non-native import source with
 * ImportTestSupport.importFile and checks the test cases that come out. The private helpers at the
 * end flatten fields, issue keys and custom fields into single strings, so one assertion compares
 * many values at once. Sources that need no column mapping use the String overload with a default
 * ImportConfig. The CSV test builds its own separator and column mappings. The last test checks
 * which of the two exceptions each kind of bad upload raises.
 */
package com.zaldaria.atm.fileimporter;

import static com.zaldaria.atm.fileimporter.ImportTestSupport.importFile;
import static com.zaldaria.atm.fileimporter.ImportTestSupport.mapping;
import static com.zaldaria.atm.fileimporter.ImportTestSupport.steps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldaria.atm.fileimporter.elements.CustomFieldElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.IssueElement;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.filetransformer.EmptyFileException;
import com.zaldaria.atm.fileimporter.filetransformer.UnparseableFileException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One small upload per import source, checked on the test cases that come out. The
 * native XML source is read back in ExportersTest.
 */
class ImportSourcesTest {

    /**
     * JUnit injects a fresh temporary directory for every test, and importFile passes it as the
     * directory argument of executeTransformation.
     */
    @TempDir
    File dir;

    @Test
    void csvRowsWithoutNameAddStepsToThePreviousTestCase() throws Exception {
        ImportConfig config = new ImportConfig();
        // The separator must match the ';' used in the header and rows below, so that a cell such
        // as "PRJ-1, ,PRJ-2" keeps its commas inside one column.
        config.csvSeparator = ';';
        // Mappings with a field name fill test case fields; Browser has none, so mapping() turns
        // it into a custom field of type SINGLE_LINE_TEXT.
        config.fieldMappings.addAll(Arrays.asList(
                mapping("Name", "name", null),
                mapping("Folder", "folder", null),
                mapping("Coverage", "coverage", null),
                mapping("Step", "testScriptStepByStepDescription", null),
                mapping("Result", "testScriptStepByStepExpectedResult", null),
                mapping("Browser", null, "SINGLE_LINE_TEXT")));
        // Row two has an empty Name, so its step is expected to join Login as step 1, and the
        // quoted Result cell of row one spans a line break. Row four names a test case that has no
        // step. The Folder cell " a / /b " and the Coverage cell "PRJ-1, ,PRJ-2" carry spaces and
        // an empty entry on purpose.
        String csv = "Name;Folder;Coverage;Step;Result;Browser\n"
                + "Login; a / /b ;PRJ-1, ,PRJ-2;Open;\"Shown\nready\";Firefox\n"
                + ";;;Submit;Done;\n"
                + "Logout;;;;;\n";

        List<TestCaseElement> testCases = importFile(ImportSourceTransformer.CSV, csv.getBytes(StandardCharsets.UTF_8), config, dir).testCases;

        // Only two test cases come out, because the nameless row adds a step to Login instead of a
        // test case of its own.
        assertEquals(2, testCases.size());
        TestCaseElement login = testCases.get(0);
        // The spaces and the empty segment of " a / /b " are dropped, which leaves "a/b".
        assertEquals("a/b", login.getFolder());
        // The blank middle entry of the coverage list is skipped, so only the two keys remain.
        assertEquals(Arrays.asList("PRJ-1", "PRJ-2"), keys(login));
        // Step indexes start at 0, and the line break inside the quoted cell comes back as "<br
        // />".
        assertEquals(Arrays.asList("0:Open=>Shown<br />ready", "1:Submit=>Done"), steps(login));
        assertEquals("Browser=Firefox", customFields(login));
        assertEquals("Logout", testCases.get(1).getName());
    }

    @Test
    void testlinkSuitesBecomeFoldersAndIdsBecomeNames() throws Exception {
        // The outer suite has an empty name and adds no folder level, while Web and Auth nest.
        // Login therefore lands in Web/Auth. Home sits directly in Web after Auth closes, so its
        // folder is just Web.
        String xml = "<testsuite name=\"\"><testsuite name=\"Web\"><testsuite name=\"Auth\">"
                + "<testcase internalid=\"3\" name=\"Login\"><summary><![CDATA[<p>Sign in</p>]]></summary>"
                + "<preconditions><![CDATA[<p>User exists</p>]]></preconditions>"
                + "<status>7</status><importance>3</importance><estimated_exec_duration>1.5</estimated_exec_duration>"
                + "<steps><step><step_number>1</step_number><actions><![CDATA[<p>Open</p>]]></actions>"
                + "<expectedresults><![CDATA[<p>Form</p>]]></expectedresults></step></steps>"
                + "<custom_fields><custom_field><name>Notes</name><value>a &lt; b\nc</value></custom_field>"
                + "<custom_field><name>Build</name><value>42</value></custom_field></custom_fields>"
                + "<keywords><keyword name=\"smoke\"/></keywords></testcase></testsuite>"
                + "<testcase name=\"Home\"><status>1</status><importance>1</importance></testcase></testsuite></testsuite>";

        List<TestCaseElement> testCases = importFile(ImportSourceTransformer.TESTLINK, xml, dir).testCases;

        TestCaseElement login = testCases.get(0);
        // The summary becomes the objective and the preconditions become the precondition. Status
        // 7 comes out as Final, importance 3 as High, and the estimate 1.5 as 90000, which is 1.5
        // × 60000.
        assertEquals("Login|<p>Sign in</p>|<p>User exists</p>|Web/Auth|Final|High|90000", fields(login));
        assertEquals(Arrays.asList("smoke"), login.getLabels());
        assertEquals(Arrays.asList("0:<p>Open</p>=><p>Form</p>"), steps(login));
        // The multi-line Notes value is expected with type MULTI_LINE_TEXT and the numeric Build
        // value with NUMBER; the &lt; entity is decoded to "<".
        assertEquals("Notes:MULTI_LINE_TEXT=a < b\nc, Build:NUMBER=42", customFieldsWithType(login));
        // Home has no summary, preconditions or estimate, so those fields stay null and
        // String.join prints them as "null"; status 1 and importance 1 map to Draft and Low.
        assertEquals("Home|null|null|Web|Draft|Low|null", fields(testCases.get(1)));
    }

    @Test
    void testrailSectionsMarkdownReferencesAndCustomFields() throws Exception {
        // The suite name Master is not part of any folder. The Refunds section is nested inside
        // Shop, so its case should end up in Shop/Refunds.
        String xml = "<suite><name>Master</name><sections><section><name>Shop</name><cases>"
                + "<case><title>Pay</title><priority>High</priority><references>PRJ-7, see PRJ-8</references><custom>"
                + "<preconds>**Cart** filled</preconds>"
                + "<steps_separated><step><index>1</index><content>Click *Pay*</content><expected>Paid</expected></step></steps_separated>"
                + "<automated>true</automated><browser><id>2</id><value>Chrome</value></browser>"
                + "<platforms><item><id>1</id><value>Linux</value></item><item><id>2</id><value>Mac</value></item></platforms>"
                + "<due_date>2020-02-03</due_date></custom></case></cases>"
                + "<sections><section><name>Refunds</name><cases><case><title>Refund</title><custom>"
                + "<steps>Ask</steps><expected>Refunded</expected></custom></case></cases></section></sections>"
                + "</section></sections></suite>";

        List<TestCaseElement> testCases = importFile(ImportSourceTransformer.TESTRAIL, xml, dir).testCases;

        TestCaseElement pay = testCases.get(0);
        // The markdown in preconds is expected as an HTML paragraph with <strong>, and the
        // priority text passes through unchanged.
        assertEquals("Pay|null|<p><strong>Cart</strong> filled</p>|Shop|null|High|null", fields(pay));
        // Each steps_separated entry gives one step, with *Pay* turned into <em> and both texts
        // wrapped in <p>.
        assertEquals(Arrays.asList("0:<p>Click <em>Pay</em></p>=><p>Paid</p>"), steps(pay));
        // From "PRJ-7, see PRJ-8" only the two keys survive; the word "see" is dropped.
        assertEquals(Arrays.asList("PRJ-7", "PRJ-8"), keys(pay));
        // Each custom element gets a type from its shape: automated becomes CHECKBOX, an id/value
        // pair becomes a single-choice value, an item list becomes a multi-choice value joined by
        // commas, and due_date becomes "Due date" of type DATE.
        assertEquals("Automated:CHECKBOX=true, Browser:SINGLE_CHOICE_SELECT_LIST=Chrome, "
                + "Platforms:MULTI_CHOICE_SELECT_LIST=Linux,Mac, Due date:DATE=2020-02-03", customFieldsWithType(pay));
        TestCaseElement refund = testCases.get(1);
        assertEquals("Shop/Refunds", refund.getFolder());
        // Without steps_separated, the plain steps and expected texts of the custom block are
        // expected as one step.
        assertEquals(Arrays.asList("0:<p>Ask</p>=><p>Refunded</p>"), steps(refund));
    }

    @Test
    void qaCompleteTestsWithTypedCustomFields() throws Exception {
        // The title is padded with spaces, and the steps are listed with SeqNum 2 before SeqNum 1.
        String xml = "<Tests><Test><Title> Search </Title><Description>Find\nitems</Description><FolderName>Catalog</FolderName>"
                + "<Status>Active</Status><Priority>1-High</Priority>"
                + "<Steps><Step><SeqNum>2</SeqNum><Description>Submit</Description><ExpectedResult>List</ExpectedResult></Step>"
                + "<Step><SeqNum>1</SeqNum><Description>Type</Description><ExpectedResult>Text</ExpectedResult></Step></Steps>"
                + "<CustomFields><CustomField><Name>Due</Name><DataType>TextBoxDate</DataType><Value>03/04/2021</Value></CustomField>"
                + "<CustomField><Name>Done</Name><DataType>CheckBox</DataType><Value>Yes</Value></CustomField>"
                + "<CustomField><Name>Notes</Name><DataType>TextBoxMultiLineLarge</DataType><Value>x &amp; y</Value></CustomField>"
                + "</CustomFields></Test></Tests>";

        TestCaseElement search = importFile(ImportSourceTransformer.QACOMPLETE, xml, dir).testCases.get(0);

        // The title is trimmed and the description's newline gains a "<br />". There is no
        // precondition, FolderName becomes the folder, and status and priority pass through
        // unchanged.
        assertEquals("Search|Find<br />\nitems|null|Catalog|Active|1-High|null", fields(search));
        // Steps are reordered by SeqNum and then reindexed from 0, so SeqNum 1 (Type) comes first
        // as index 0.
        assertEquals(Arrays.asList("0:Type=>Text", "1:Submit=>List"), steps(search));
        // The slash date is read month first and written year-month-day, the CheckBox value Yes
        // becomes true, the large multi-line type maps to MULTI_LINE_TEXT, and &amp; is decoded.
        assertEquals("Due:DATE=2021-03-04, Done:CHECKBOX=true, Notes:MULTI_LINE_TEXT=x & y", customFieldsWithType(search));
    }

    @Test
    void testTrackDoctypeIsDroppedAndStepsTextMakesOneStep() throws Exception {
        // The DOCTYPE names an external DTD; as the test name says, it is dropped, and the import
        // has to succeed without that file.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE TestTrackData SYSTEM \"TestTrackData.dtd\">\n"
                + "<TestTrackData><testcase><test-case-number>4</test-case-number><summary>Print</summary>"
                + "<status>Open</status><priority>Low</priority><component>UI</component><description>Prints</description>"
                + "<steps>Press\nprint</steps><expected-results>Paper</expected-results>"
                + "<custom-field-value field-name=\"Printer\">Laser</custom-field-value></testcase></TestTrackData>";

        TestCaseElement print = importFile(ImportSourceTransformer.TESTTRACK, xml, dir).testCases.get(0);

        // The summary becomes the name and the description becomes the objective; the component
        // goes into its own field, checked next.
        assertEquals("Print|Prints|null|null|Open|Low|null", fields(print));
        assertEquals("UI", print.getComponent());
        // The free-text steps and expected-results become a single step, with the newline shown as
        // "<br />" plus the newline.
        assertEquals(Arrays.asList("0:Press<br />\nprint=>Paper"), steps(print));
        // The field-name attribute supplies the custom field name, and the field gets the type
        // SINGLE_LINE_TEXT.
        assertEquals("Printer:SINGLE_LINE_TEXT=Laser", customFieldsWithType(print));
    }

    @Test
    void emptyAndUnparseableUploadsAreRejected() {
        // A document that parses but holds no test cases raises EmptyFileException; one that
        // cannot be read raises UnparseableFileException. Closed and unclosed XML for the same
        // source show the difference.
        assertThrows(EmptyFileException.class, () -> importFile(ImportSourceTransformer.KANOAHTESTS, "<project><testCases/></project>", dir));
        assertThrows(UnparseableFileException.class, () -> importFile(ImportSourceTransformer.KANOAHTESTS, "<project><testCases>", dir));
        assertThrows(EmptyFileException.class, () -> importFile(ImportSourceTransformer.CSV, "", dir));
        assertThrows(UnparseableFileException.class, () -> importFile(ImportSourceTransformer.EXCEL, "not a workbook", dir));
        assertThrows(EmptyFileException.class, () -> importFile(ImportSourceTransformer.TESTLINK, "<testsuite name=\"\"/>", dir));
        assertThrows(UnparseableFileException.class, () -> importFile(ImportSourceTransformer.TESTRAIL, "<suite>", dir));
    }

    /**
     * String.join turns null fields into "null", which is why the expected strings contain that
     * word for absent values.
     */
    private static String fields(TestCaseElement t) {
        return String.join("|", t.getName(), t.getObjective(), t.getPrecondition(), t.getFolder(), t.getStatus(),
                t.getPriority(), t.getEstimatedTime());
    }

    private static List<String> keys(TestCaseElement testCase) {
        return testCase.getIssues().stream().map(IssueElement::getKey).collect(Collectors.toList());
    }

    private static String customFields(TestCaseElement testCase) {
        return testCase.getCustomFields().stream().map(f -> f.getName() + "=" + f.getValue()).collect(Collectors.joining(", "));
    }

    private static String customFieldsWithType(TestCaseElement testCase) {
        return testCase.getCustomFields().stream().map(ImportSourcesTest::withType).collect(Collectors.joining(", "));
    }

    private static String withType(CustomFieldElement field) {
        return field.getName() + ":" + field.getType() + "=" + field.getValue();
    }
}
