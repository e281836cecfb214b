/*
 * Creates three test cases once and exports chosen subsets of them in each format. One case has a
 * step-by-step script with folders, labels, links and an inline image, one a plain-text script
 * with a non-ASCII name, and one a BDD script. Each test posts case IDs to the SHOP export
 * endpoint, takes the attachment ID from the reply, downloads the bytes in a second request and
 * parses them as XML, PDF, XLSX or ZIP. The static IDs come from the @BeforeAll method, so every
 * test depends on it having run first.
 */
package jobs;

import static jobs.ProjectJobsTest.REST;
import static jobs.ProjectJobsTest.SHOP;
import static jobs.ProjectJobsTest.U;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import host.Database;
import host.H2ActiveObjects;
import host.TestHost;
import host.TestHost.Reply;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Export of selected test cases in each format that ExporterByFormat writes and
 * as BDD features; each file is fetched back as the temporary attachment it is stored as, and read.
 */
class ExportJobsTest {

    /**
     * IDs of the three test cases and of the uploaded image. They are filled once before any test
     * and only read afterwards.
     */
    static int steps;
    static int plain;
    static int bdd;
    static int image;

    /**
     * The image is uploaded before the step case exists because its returned ID goes into the
     * objective's img src, and the PDF test expects that image to be embedded.
     */
    @BeforeAll
    static void testCases() {
        ProjectJobsTest.enableShop();
        image = (Integer) TestHost.upload("admin", REST + "/attachment/temporary", "dot.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP4z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg==")).map().get("id");
        // The null parent puts "Export" at the root and "Web" inside it, which the exports render
        // as the path "/Export …/Web".
        int folder = ProjectJobsTest.folder("testcase", "Export " + U, null);
        // The steps are given with index 1 first; the XML test expects them sorted by index, so
        // "Open page" comes out first. The estimate of 5400000 ms is 90 minutes, which the PDF
        // test expects as "1h 30m". The tests expect component 10000 to appear as "Checkout" and
        // the issue links to appear as SHOP-1 and SHOP-2.
        steps = ProjectJobsTest.testCase(Map.of("name", "Login " + U, "folderId", ProjectJobsTest.folder("testcase", "Web", folder),
                "componentId", "10000", "labels", List.of("smoke", "ui"), "estimatedTime", 5400000,
                "objective", "<p>Check <b>login</b> &amp; go<br><img src=\"../rest/tests/1.0/attachment/image/" + image + "\"></p>",
                "issueLinks", List.of(Map.of("issueId", "10000"), Map.of("issueId", "10001")),
                "confluencePageLinks", List.of(Map.of("pageId", "65537", "appId", "144880e9-a353-312f-9412-ed028e8166fa")),
                "testScript", Map.of("stepByStepScript", Map.of("steps", List.of(
                        Map.of("index", 1, "description", "Send <i>form</i>", "expectedResult", "Signed in"),
                        Map.of("index", 0, "description", "Open page", "testData", "url", "expectedResult", "Form shown"))))));
        // The non-ASCII name checks text encoding in XML and the PDF font, and the "&" in the
        // owner checks that XML keeps it inside CDATA.
        plain = ProjectJobsTest.testCase(Map.of("name", "Prüfung Привет " + U, "owner", "ops&qa", "testScript", Map.of("plainTextScript", Map.of("text", "Just <b>do</b> it"))));
        // The newlines in the BDD text must survive into one spreadsheet cell and into the feature
        // file.
        bdd = ProjectJobsTest.testCase(Map.of("name", "Pay " + U, "testScript", Map.of("bddScript", Map.of("text", "Given a basket\nWhen I pay\nThen I get a receipt"))));
    }

    /** Exports the test cases and fetches the stored file. */
    static byte[] export(String query, int... ids) {
        // The int varargs are boxed into a List<Integer> sent as the JSON body. An empty query
        // string leaves the format to the server's default.
        Reply reply = TestHost.call("admin", "POST", SHOP + "/export" + query, java.util.Arrays.stream(ids).boxed().toList());
        // The reply body is the failure message, so a rejected export shows the server's reason.
        assertEquals(200, reply.status(), reply.body());
        // The export reply names only the stored attachment; its bytes come from this second GET.
        return download("/rest/tests/1.0/attachment/" + reply.map().get("id")).body();
    }

    /**
     * The body is kept as raw bytes because the PDF, XLSX and ZIP readers need them undecoded.
     */
    static HttpResponse<byte[]> download(String path) {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestHost.host().port() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        try {
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            // The checked IOException or InterruptedException is rethrown unchecked so callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void xmlExportHoldsFoldersStepsAndLinks() {
        // Only the step and plain cases are exported, so the BDD case's name must be absent
        // further down.
        String xml = new String(export("?format=xml", steps, plain), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<projectKey>SHOP</projectKey>"), xml);
        // The root folder is written with index 0, and the nested folder's fullPath joins both
        // names with "/".
        assertTrue(xml.contains("<folder fullPath=\"Export " + U + "\" index=\"0\"/>") && xml.contains("<folder fullPath=\"Export " + U + "/Web\""), xml);
        assertTrue(xml.contains("<component><![CDATA[Checkout]]></component>") && xml.contains("<label><![CDATA[ui]]></label>"), xml);
        // The regex requires step 0 before step 1 whatever order they were created in, and keeps
        // the step's HTML tags.
        assertTrue(xml.matches("(?s).*<step index=\"0\">.*Open page.*<step index=\"1\">.*Send <i>form</i>.*"), xml);
        assertTrue(xml.contains("<key>SHOP-2</key>") && xml.contains("<title><![CDATA[Checkout specification]]></title>"), xml);
        assertTrue(xml.contains("<name><![CDATA[Prüfung Привет " + U + "]]></name>") && xml.contains("<testScript type=\"plain\">"), xml);
        assertTrue(!xml.contains("Pay " + U), xml);
        assertTrue(xml.contains("<owner><![CDATA[ops&qa]]></owner>"), xml);
        // The whole export must parse as well-formed XML, which fails if any raw "&" or markup
        // lands outside CDATA.
        assertDoesNotThrow(() -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void pdfExportHasOnePagePerTestCaseInTheEmbeddedFont() throws Exception {
        byte[] pdf = export("?format=pdf", steps, plain, bdd);
        PdfReader reader = new PdfReader(pdf);
        // There is one page per exported case, in the order the IDs were passed, so the pages hold
        // steps, then plain, then bdd.
        assertEquals(3, reader.getNumberOfPages());
        PdfTextExtractor text = new PdfTextExtractor(reader);
        String first = text.getTextFromPage(1);
        // Steps are numbered from 1 in index order, so index 0 prints as "1 Open page url Form
        // shown".
        for (String expected : new String[] {"Login " + U, "Checkout", "/Export " + U + "/Web", "smoke, ui", "1h 30m", "Objective", "login",
                "1 Open page url Form shown", "2 Send", "Signed in", "SHOP-1 Pay for the basket", "Checkout specification"}) {
            assertTrue(first.contains(expected), expected + " in " + first);
        }
        String second = text.getTextFromPage(2);
        assertTrue(second.contains("Prüfung Привет " + U) && second.contains("Just"), second);
        assertTrue(text.getTextFromPage(3).contains("Given a basket"));
        // ISO-8859-1 maps every byte to one char, so the raw PDF can be searched for the font name
        // and image subtype without decoding errors.
        String pdfText = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(pdfText.contains("DejaVuSans") && pdfText.contains("/Subtype/Image"), "font and the objective's image");
    }

    @Test
    void excelExportIsTheDefaultWithAStepPerRow() throws Exception {
        // An empty query gives the spreadsheet format.
        byte[] xlsx = export("", steps, bdd);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Only the listed columns are read; the step text is in column 13, test data in 14,
            // expected result in 15, plain text in 16 and BDD in 17.
            assertEquals("Key|Name|Folder|Test Script (Step-by-Step) - Step|Test Script (BDD)", cells(sheet.getRow(0), 0, 1, 5, 13, 17));
            // Row 1 carries the case fields together with its first step; column 17 is empty for a
            // step case.
            assertEquals("Login " + U + "|/Export " + U + "/Web|Checkout|smoke, ui|Open page|url|", cells(sheet.getRow(1), 1, 5, 7, 8, 13, 14, 17));
            assertTrue(cells(sheet.getRow(1), 0).matches("SHOP-T\\d+"));
            // Row 2 continues the same case, so key and name are blank, and the step's "<i>" tags
            // are stripped to "Send form".
            assertEquals("||Send form|Signed in", cells(sheet.getRow(2), 0, 1, 13, 15));
            // The BDD case follows on row 3 with its newlines kept inside the cell.
            assertEquals("Pay " + U + "|Given a basket\nWhen I pay\nThen I get a receipt", cells(sheet.getRow(3), 1, 17));
        }
        // A step case with no steps still takes one row, followed directly by the next case on row
        // 2.
        int noSteps = ProjectJobsTest.testCase(Map.of("name", "No steps " + U, "testScript", Map.of("stepByStepScript", Map.of("steps", List.of()))));
        int next = ProjectJobsTest.testCase(Map.of("name", "Next " + U, "testScript", Map.of("plainTextScript", Map.of("text", "Then this"))));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export("", noSteps, next)))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("No steps " + U + "|", cells(sheet.getRow(1), 1, 16));
            assertEquals("Next " + U + "|Then this", cells(sheet.getRow(2), 1, 16));
        }
        // Format names are matched in lower case only: anything else gives the spreadsheet.
        assertEquals("PK", new String(export("?format=XML", plain), 0, 2, StandardCharsets.ISO_8859_1));
    }

    /**
     * A missing cell reads as "", so every requested column keeps a slot; for example columns 1
     * and 16 of the empty-steps row give "No steps …|".
     */
    static String cells(Row row, int... columns) {
        List<String> values = new ArrayList<>();
        for (int column : columns) {
            values.add(row.getCell(column) == null ? "" : row.getCell(column).getStringCellValue());
        }
        return String.join("|", values);
    }

    @Test
    void bddExportZipsOnlyTheBddTestCasesAndNoneGivesNoContent() throws Exception {
        // With only one BDD case among the IDs, the ZIP must hold exactly one entry.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export("?format=bdd", steps, bdd)))) {
            ZipEntry entry = zip.getNextEntry();
            String feature = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            // The entry is named after the case key, and the same key appears in the feature's
            // @TestCaseKey tag.
            assertTrue(entry.getName().matches("SHOP-T\\d+\\.feature"), entry.getName());
            assertTrue(feature.startsWith("Feature: Pay " + U) && feature.contains("@TestCaseKey=" + entry.getName().replace(".feature", ""))
                    && feature.contains("When I pay"), feature);
            assertEquals(null, zip.getNextEntry());
        }
        // With no BDD case among the IDs, the server answers 204 and stores no file, so this call
        // bypasses export(), which requires 200.
        assertEquals(204, TestHost.call("admin", "POST", SHOP + "/export?format=bdd", List.of(steps, plain)).status());
    }

    @Test
    void dateCustomFieldsAreShiftedByTheCallersTimezoneOffset() {
        TestHost.host();
        // The DATE field and its value are written straight into the host's H2 database through
        // ActiveObjects rather than over REST.
        H2ActiveObjects ao = new H2ActiveObjects(new Database(Database.h2(System.getProperty(Database.URL_PROPERTY))));
        CustomFieldEntity due = ao.create(CustomFieldEntity.class);
        due.setName("Due " + U);
        due.setProjectId(10000);
        due.setType(CustomFieldEntity.CustomFieldType.DATE);
        due.setCategory(CustomFieldEntity.CustomFieldCategory.TEST_CASE);
        due.setIndex(0);
        due.save();
        CustomFieldValueEntity value = ao.create(CustomFieldValueEntity.class);
        value.setCustomField(due);
        value.setTestCase(ao.get(TestCaseEntity.class, plain));
        // Stored at 03:00 UTC. Offset 300 moves it back five hours to the previous evening, while
        // -120 moves it forward to 05:00 on the same day.
        value.setDateValue(Date.from(Instant.parse("2024-03-10T03:00:00Z")));
        value.save();

        // A browser's offset is UTC minus local time in minutes: 300 is five hours west of UTC.
        String west = new String(export("?format=xml&timezoneOffset=300", plain), StandardCharsets.UTF_8);
        String east = new String(export("?format=xml&timezoneOffset=-120", plain), StandardCharsets.UTF_8);
        // Only the west export crosses midnight, so the two exports print different days for the
        // same stored instant.
        assertTrue(west.contains("<customField name=\"Due " + U + "\" type=\"DATE\">") && west.contains("<value><![CDATA[2024-03-09]]></value>"), west);
        assertTrue(east.contains("<value><![CDATA[2024-03-10]]></value>"), east);
    }
}
