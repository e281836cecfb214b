/*
 * Drives the plug-in's import wizard end to end over HTTP as admin. A file of one source is
 * uploaded, its columns and custom fields are read through fieldmappings, its values are counted
 * through datamappings, and an import is started and polled until it hands out results. upload
 * returns the attachment id, which config wraps with project 10000 and the source's app id, and
 * that map feeds each later step. enableProject must run first, as it fills statuses and
 * priorities by name. Imports name their test cases with a unique tag, so search finds only that
 * test's cases.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestHost;
import host.TestHost.Reply;

/**
 * The import wizard over the private REST API (upload, field and data
 * mappings, the import run and its status) with an upload of every source it offers, into project
 * SHOP (10000), which is first enabled as a user does it, so it gets its statuses and priorities.
 */
class ImportJobsTest {

    /**
     * Base path of the private API; IMPORT is the wizard's root below it.
     */
    private static final String API = "/rest/tests/1.0";
    private static final String IMPORT = API + "/import";
    private static final String XML = "text/xml";
    /**
     * Status and priority ids of project 10000 by name, filled by enableProject and used to check
     * what an import assigned.
     */
    private static Map<String, Object> statuses;
    private static Map<String, Object> priorities;

    @BeforeAll
    static void enableProject() {
        // Enabling the project is what gives it the statuses and priorities read next.
        assertEquals(200, call("PUT", API + "/project/10000/", Map.of("briledexTestsEnabled", true)).status());
        statuses = idsByName(call("GET", API + "/project/10000/testcasestatus", null).list());
        priorities = idsByName(call("GET", API + "/project/10000/testcasepriority", null).list());
    }

    @Test
    void wizardPreviewsTheColumnsCustomFieldsAndValuesOfAnUpload() {
        // A header row, a named row, an empty row, and a row without priority; the quoted Labels
        // cell holds two labels.
        String csv = "Name,Status,Priority,Labels\nA,Approved,High,\"smoke,ui\"\n,,,\nB,Draft,,smoke\n";
        int csvFile = upload("csv", "text/csv", bytes(csv));
        // Without field mappings the wizard lists the header columns in file order.
        assertEquals(List.of(Map.of("name", "Name"), Map.of("name", "Status"), Map.of("name", "Priority"), Map.of("name", "Labels")),
                call("POST", IMPORT + "/csv/fieldmappings", config("csv", csvFile)).list());
        Map<String, Object> csvConfig = config("csv", csvFile);
        // Maps each column to its target field; datamappings needs at least the name mapped.
        csvConfig.put("fieldMappings", List.of(field("Name", "name"), field("Status", "statusId"),
                field("Priority", "priorityId"), field("Labels", "labels")));
        Map<String, Object> values = call("POST", IMPORT + "/csv/datamappings", csvConfig).map();
        // Rows without a name are skipped; an empty cell counts under no name.
        assertEquals(Map.of("labels", Map.of("smoke", 2, "ui", 1), "components", Map.of(),
                "statuses", Map.of("Approved", 1, "Draft", 1), "priorities", Map.of("High", 1, "", 1)), counts(values));
        // Values are only counted for a mapped name column.
        assertEquals(500, call("POST", IMPORT + "/csv/datamappings", config("csv", csvFile)).status());
        // Without a header row the columns are numbered, from the start row on.
        csvConfig.putAll(Map.of("firstRowIsHeader", false, "startRow", 4));
        // Four columns named "1" to "4" by position, as the header text is no longer used.
        assertEquals(List.of(Map.of("name", "1"), Map.of("name", "2"), Map.of("name", "3"), Map.of("name", "4")),
                call("POST", IMPORT + "/csv/fieldmappings", csvConfig).list());

        // Native XML: its custom fields, one per name and type, where a name with more types
        // drops its single-line one; no priorities are collected.
        int xmlFile = upload("kanoahtests", XML, bytes(project(
                testCase("A", "<status>Ready</status><priority>High</priority><component>Checkout</component>"
                        + "<customFields><customField name=\"Env\" type=\"SINGLE_LINE_TEXT\"><value>x</value></customField>"
                        + "<customField name=\"Build\" type=\"NUMBER\"><value>1</value></customField></customFields>"),
                testCase("B", "<status>Ready</status><labels><label>smoke</label></labels><customFields>"
                        + "<customField name=\"Env\" type=\"SINGLE_CHOICE_SELECT_LIST\"><value>x</value></customField>"
                        + "</customFields>"))));
        // A TreeMap so the comparison does not depend on reply order; a repeated name would
        // overwrite the earlier entry.
        Map<String, Object> fields = new TreeMap<>();
        call("POST", IMPORT + "/kanoahtests/fieldmappings", config("kanoahtests", xmlFile)).list()
                .forEach(f -> fields.put((String) ((Map<?, ?>) f).get("name"), ((Map<?, ?>) f).get("type")));
        // Env keeps only its select-list type, next to Build as NUMBER.
        assertEquals(Map.of("Build", "NUMBER", "Env", "SINGLE_CHOICE_SELECT_LIST"), fields);
        // A has no labels and B no component, each counted under ""; both statuses are Ready; A's
        // High priority is not collected.
        assertEquals(Map.of("labels", Map.of("", 1, "smoke", 1), "components", Map.of("Checkout", 1, "", 1),
                "statuses", Map.of("Ready", 2), "priorities", Map.of()),
                counts(call("POST", IMPORT + "/kanoahtests/datamappings", config("kanoahtests", xmlFile)).map()));
    }

    @Test
    void importRunsInTheBackgroundWithTheMappingsAndIsPolledToItsResults() {
        // Unique per test, so search finds only this import's cases.
        String tag = tag();
        // Destination folder, named after the tag.
        int folder = (Integer) call("POST", API + "/folder/testcase", Map.of("projectId", 10000, "name", tag)).map().get("id");
        // Case A carries every kind of field plus one unknown issue key; case B carries a bad
        // folder, a bad time and values with no mapping.
        int file = upload("kanoahtests", XML, bytes(project(
                testCase(tag + " A", "<folder>Web/Auth</folder><status>Ready</status><priority>High</priority>"
                        + "<component>Checkout</component><estimatedTime>1:30</estimatedTime>"
                        + "<labels><label>smoke</label></labels><testScript type=\"steps\"><steps>"
                        + "<step index=\"0\"><description>Open</description><expectedResult>Form</expectedResult></step>"
                        + "<step index=\"1\"><description>Send</description></step></steps></testScript>"
                        + "<issues><issue><key>SHOP-1</key></issue><issue><key>NOPE-9</key></issue></issues>"
                        + "<confluencePageLinks><pageLink><appId>c</appId><pageId>65537</pageId></pageLink></confluencePageLinks>"),
                testCase(tag + " B", "<folder>/bad</folder><status>Gone</status><priority>Weird</priority>"
                        + "<estimatedTime>soon</estimatedTime>"))));
        Map<String, Object> config = config("kanoahtests", file);
        config.put("destinationFolderId", folder);
        // Issue and page links are imported only when asked for.
        config.put("importIssueLinks", true);
        config.put("importConfluencePageLinks", true);
        // Label smoke becomes "<tag>-smoke", component Checkout becomes 10000 and status Ready
        // becomes the project's Approved; B's Gone and Weird have no mapping.
        config.put("dataMappings", Map.of("labels", List.of(Map.of("name", "smoke", "match", tag + "-smoke")),
                "components", List.of(Map.of("name", "Checkout", "match", "10000")),
                "statuses", List.of(Map.of("name", "Ready", "match", statuses.get("Approved").toString()))));
        // The start reply's body is the import id, used as is by poll.
        Reply started = call("POST", IMPORT, config);
        assertEquals(200, started.status());

        // Both cases are imported even though they carry parse errors.
        Map<String, Object> status = poll(started.body());
        assertEquals(2, status.get("totalTestCases"));
        assertEquals(2, status.get("importedTestCases"));
        Map<?, ?> results = (Map<?, ?>) status.get("importResults");
        assertEquals(2, results.get("testCaseCount"));
        // Flattens each parse error to "name:field=value:key", for example "<tag>
        // B:estimatedTime=soon:INVALID_TIME".
        List<String> errors = new ArrayList<>();
        for (Object testCase : (List<?>) results.get("testCaseErrors")) {
            for (Object error : (List<?>) ((Map<?, ?>) testCase).get("parsingErrors")) {
                Map<?, ?> e = (Map<?, ?>) error;
                errors.add(((Map<?, ?>) testCase).get("testCaseName") + ":" + e.get("fieldName") + "=" + e.get("value")
                        + ":" + e.get("errorMessageKey"));
            }
        }
        // The unknown key NOPE-9, the time "soon" and the folder "/bad" are errors; the unmapped
        // status and priority are not.
        assertEquals(List.of(tag + " A:coverage=NOPE-9:INVALID_ISSUE_KEY", tag + " B:estimatedTime=soon:INVALID_TIME",
                tag + " B:folder=/bad:INVALID_FOLDER"), errors);
        // Finished results are handed out once, and the uploaded file is gone.
        assertEquals(404, call("GET", IMPORT + "/" + started.body(), null).status());
        // The uploaded attachment is gone, so fieldmappings on it gets 404.
        assertEquals(404, call("POST", IMPORT + "/kanoahtests/fieldmappings", config("kanoahtests", file)).status());

        // The search sorts by name, so A is read first and B second.
        List<Object> read = search(tag, "id,name,statusId,priorityId,labels,componentId,estimatedTime,folderId");
        Map<?, ?> a = (Map<?, ?>) read.get(0);
        Map<?, ?> b = (Map<?, ?>) read.get(1);
        // A gets the mapped status and label, High matched by name, component 10000, and 1:30 as
        // 5,400,000 ms (90 minutes × 60,000).
        assertEquals(List.of(statuses.get("Approved"), priorities.get("High"), List.of(tag + "-smoke"), "10000", 5400000),
                List.of(a.get("statusId"), a.get("priorityId"), a.get("labels"), a.get("componentId"), a.get("estimatedTime")));
        // Unmapped values take the project's defaults; a test case without a folder lands in the destination.
        assertEquals(List.of(statuses.get("Draft"), priorities.get("Normal"), List.of(), folder),
                List.of(b.get("statusId"), b.get("priorityId"), b.get("labels"), b.get("folderId")));
        // A's folder Web/Auth is created below the destination folder, which is named after the
        // tag.
        assertEquals("/" + tag + "/Web/Auth", call("GET", API + "/folder/" + a.get("folderId"), null).map().get("fullName"));

        Map<String, Object> full = call("GET", API + "/testcase/" + a.get("id"), null).map();
        // Steps come back in index order, the second one without an expected result.
        List<?> steps = (List<?>) ((Map<?, ?>) ((Map<?, ?>) full.get("testScript")).get("stepByStepScript")).get("steps");
        assertEquals(List.of("Open", "Send"), steps.stream().map(s -> ((Map<?, ?>) s).get("description")).toList());
        // Only the valid key SHOP-1 is linked, read back as issue id 10000; NOPE-9 was dropped
        // with its error.
        assertEquals(List.of("10000"), ((List<?>) full.get("issueLinks")).stream().map(l -> ((Map<?, ?>) l).get("issueId")).toList());
        // The page link keeps its page id 65537.
        assertEquals(List.of("65537"), ((List<?>) full.get("confluencePageLinks")).stream().map(l -> ((Map<?, ?>) l).get("pageId")).toList());
    }

    @Test
    void everySourceOfTheWizardReachesTheImporter() throws IOException {
        String tag = tag();
        // csv and excel need the Name column mapped; the XML sources take names from their own
        // elements.
        Map<String, Object> csvMappings = Map.of("fieldMappings", List.of(field("Name", "name")));
        importAll("kanoahtests", XML, bytes(project(testCase(tag + " xml1", ""), testCase(tag + " xml2", ""))), Map.of());
        importAll("csv", "text/csv", bytes("Name\n" + tag + " csv1\n" + tag + " csv2\n"), csvMappings);
        // The workbook has one column: the Name header, then two rows.
        importAll("excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                workbook("Name", tag + " xls1", tag + " xls2"), csvMappings);
        importAll("qacomplete", "application/xml", bytes("<Tests><Test><Title>" + tag + " qac1</Title></Test><Test><Title>"
                + tag + " qac2</Title></Test></Tests>"), Map.of());
        importAll("testlink", XML, bytes("<testsuite name=\"\"><testcase name=\"" + tag + " tl1\"/><testcase name=\"" + tag
                + " tl2\"/></testsuite>"), Map.of());
        importAll("testrail", XML, bytes("<suite><sections><section><name>S</name><cases><case><title>" + tag
                + " tr1</title></case><case><title>" + tag + " tr2</title></case></cases></section></sections></suite>"), Map.of());
        // The TestTrack file starts with an XML declaration and a DOCTYPE, which the import must
        // get past.
        importAll("testtrack", XML, bytes("<?xml version=\"1.0\"?>\n<!DOCTYPE TestTrackData SYSTEM \"TestTrackData.dtd\">\n"
                + "<TestTrackData><testcase><summary>" + tag + " tt1</summary></testcase><testcase><summary>" + tag
                + " tt2</summary></testcase></TestTrackData>"), Map.of());

        // Sorted names; with the shared tag prefix they order by source suffix, so the expected
        // list is built in that alphabetical order.
        List<String> names = search(tag, "id,name").stream().map(t -> (String) ((Map<?, ?>) t).get("name")).sorted().toList();
        List<String> expected = new ArrayList<>();
        for (String source : List.of("csv", "qac", "tl", "tr", "tt", "xls", "xml")) {
            expected.addAll(List.of(tag + " " + source + "1", tag + " " + source + "2"));
        }
        assertEquals(expected, names);
    }

    @Test
    void wizardRejectsWrongUploadsAndReportsFailedOrUnknownImports() {
        // TestHost.upload sends a binary content type, which the upload endpoint refuses with 415.
        Reply wrongType = TestHost.upload("admin", IMPORT + "/csv/uploadfile?projectid=10000", "t.csv", bytes("Name\nA\n"));
        assertEquals(415, wrongType.status());
        // An empty file is refused with 500 and the key EMPTY_FILE_ERROR.
        Reply empty = uploadReply("csv", "text/csv", new byte[0]);
        assertEquals(List.of(500, "EMPTY_FILE_ERROR"), List.of(empty.status(), empty.map().get("key")));
        // Truncated XML is refused with UNPARSEABLE_FILE_ERROR.
        Reply broken = uploadReply("kanoahtests", XML, bytes("<project><testCases>"));
        assertEquals(List.of(500, "UNPARSEABLE_FILE_ERROR"), List.of(broken.status(), broken.map().get("key")));
        // An unknown app id in the path also fails with 500.
        assertEquals(500, uploadReply("nosuchtool", XML, bytes(project(testCase("A", "")))).status());
        // An unknown attachment and an unknown import id both get 404.
        assertEquals(404, call("POST", IMPORT + "/csv/fieldmappings", config("csv", 999999)).status());
        assertEquals(404, call("GET", IMPORT + "/999999", null).status());

        // A run that fails in the background (a project without statuses) is reported as an
        // error, and the uploaded file stays.
        int file = upload("kanoahtests", XML, bytes(project(testCase("A", ""), testCase("B", ""))));
        Map<String, Object> config = config("kanoahtests", file);
        // Project 99999 has no statuses, so the import fails in the background after starting.
        config.put("projectId", 99999);
        String id = call("POST", IMPORT, config).body();
        Reply failed = null;
        // Polls at most 100 times, 100 ms apart, until the status stops being 200; failed starts
        // as null so the first request is always made.
        for (int i = 0; i < 100 && (failed == null || failed.status() == 200); i++) {
            failed = call("GET", IMPORT + "/" + id, null);
            sleep();
        }
        assertEquals(500, failed.status());
        // The file is still there after the failed run, so datamappings on it succeeds.
        assertEquals(200, call("POST", IMPORT + "/kanoahtests/datamappings", config("kanoahtests", file)).status());
    }

    private static void importAll(String app, String type, byte[] content, Map<String, Object> extra) {
        // Uploads one source, starts its import and expects both of its test cases imported; app
        // names the failing source in assertion messages.
        Map<String, Object> config = config(app, upload(app, type, content));
        config.putAll(extra);
        Reply started = call("POST", IMPORT, config);
        assertEquals(200, started.status(), app);
        assertEquals(2, ((Map<?, ?>) poll(started.body()).get("importResults")).get("testCaseCount"), app);
    }

    /** Polls the import until it hands out its results. */
    private static Map<String, Object> poll(String importId) {
        // At most 100 polls, 100 ms apart, about 10 seconds; each reply must be 200, and one
        // carrying importResults ends the wait.
        for (int i = 0; i < 100; i++) {
            Reply reply = call("GET", IMPORT + "/" + importId, null);
            assertEquals(200, reply.status(), reply.body());
            if (reply.map().get("importResults") != null) {
                return reply.map();
            }
            sleep();
        }
        throw new AssertionError("The import did not finish");
    }

    private static List<Object> search(String tag, String fields) {
        // Matches the tag with LIKE and sorts by name; the query is URL-encoded because it holds
        // spaces and quotes.
        String query = URLEncoder.encode("testCase.keyName LIKE '" + tag + "' ORDER BY testCase.name ASC", StandardCharsets.UTF_8);
        // At most 50 results, enough for one tag's cases.
        Map<String, Object> found = call("GET", API + "/testcase/search?query=" + query + "&fields=" + fields + "&maxResults=50", null).map();
        return (List<Object>) found.get("results");
    }

    private static int upload(String app, String type, byte[] content) {
        Reply reply = uploadReply(app, type, content);
        assertEquals(200, reply.status(), reply.body());
        // The reply's attachmentId is what config passes to every later step.
        return (Integer) reply.map().get("attachmentId");
    }

    /** Posts one file as the multipart field "file", with its content type (TestHost.upload sends a binary type). */
    private static Reply uploadReply(String app, String type, byte[] content) {
        // The boundary is made unique with nanoTime; the body is one part named "file" with the
        // given content type, followed by the closing boundary.
        String boundary = "----imp" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload\"\r\n"
                + "Content-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(content);
        out.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Sent straight to the host's port with basic authentication as admin, uploading for
        // project 10000.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestHost.host().port() + IMPORT + "/" + app
                        + "/uploadfile?projectid=10000"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(bytes("admin:admin"))).build();
        try {
            // A network failure or an interruption becomes an unchecked exception, so callers
            // declare nothing.
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), response.body());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> config(String app, int attachmentId) {
        // Mutable so tests can add mappings or change projectId.
        return new HashMap<>(Map.of("attachmentId", attachmentId, "projectId", 10000, "appId", app));
    }

    private static Map<String, Object> field(String column, String fieldName) {
        // Maps a source column to the plug-in field it fills.
        return Map.of("name", column, "matchedFieldName", fieldName);
    }

    /** Each data mapping list as value name (no name as "") to its count. */
    private static Map<String, Object> counts(Map<String, Object> dataMappings) {
        // For each list (labels, components, statuses, priorities), maps each value's name to its
        // "occurences" count, as the reply spells it; a null name becomes "" through
        // String.valueOf, giving for instance High 1 and "" 1.
        Map<String, Object> counts = new HashMap<>();
        dataMappings.forEach((list, values) -> {
            Map<String, Object> byName = new HashMap<>();
            ((List<?>) values).forEach(v -> byName.put(String.valueOf(((Map<?, ?>) v).get("name")).replace("null", ""),
                    ((Map<?, ?>) v).get("occurences")));
            counts.put(list, byName);
        });
        return counts;
    }

    private static Map<String, Object> idsByName(List<Object> options) {
        Map<String, Object> ids = new HashMap<>();
        options.forEach(o -> ids.put((String) ((Map<?, ?>) o).get("name"), ((Map<?, ?>) o).get("id")));
        // Fails unless at least three options were read, with the options as its message.
        assertTrue(ids.size() >= 3, ids.toString());
        return ids;
    }

    private static String project(String... testCases) {
        // Wraps the test cases in a native export for project SHOP.
        return "<project><projectKey>SHOP</projectKey><testCases>" + String.join("", testCases) + "</testCases></project>";
    }

    private static String testCase(String name, String body) {
        // body is inserted as it is, so callers pass ready-made XML elements.
        return "<testCase><name>" + name + "</name>" + body + "</testCase>";
    }

    private static byte[] workbook(String... cells) throws IOException {
        // One cell per row in column 0, so the first row is the header; try-with-resources closes
        // both the workbook and the stream.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue(cells[i]);
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static Reply call(String method, String path, Object body) {
        return TestHost.call("admin", method, path, body);
    }

    private static void sleep() {
        try {
            // 100 ms between polls.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tag() {
        // Unique per call, so each test's search finds only its own test cases.
        return "imp" + System.nanoTime();
    }

    private static byte[] bytes(String text) {
        // UTF-8 bytes of the text.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
