package jobs;

import static jobs.ProjectJobsTest.REST;
import static jobs.ProjectJobsTest.U;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.TestHost;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Attachments over the private REST: upload, convert, clone, download, delete.
 */
class AttachmentJobsTest {

    static final String ATTACHMENT = REST + "/attachment";

    static Map<String, Object> upload(String path, String name, String content) {
        return TestHost.upload("admin", path, name, content.getBytes(StandardCharsets.UTF_8)).map();
    }

    static String content(Object id) {
        HttpResponse<byte[]> response = ExportJobsTest.download(ATTACHMENT + "/" + id);
        return response.statusCode() + " " + new String(response.body(), StandardCharsets.UTF_8);
    }

    @Test
    void temporaryUploadsAreConvertedOntoATestCaseAndDownloaded() {
        ProjectJobsTest.enableShop();
        int testCase = ProjectJobsTest.testCase(Map.of("name", "With files " + U));
        Map<String, Object> first = upload(ATTACHMENT + "/temporary", "notes-" + U + ".txt", "first file");
        Map<String, Object> second = upload(ATTACHMENT + "/temporary", "log-" + U + ".txt", "second file");
        assertEquals("notes-" + U + ".txt 10 admin", first.get("name") + " " + first.get("fileSize") + " " + first.get("userKey"));
        assertEquals("200 second file", content(second.get("id")));

        assertEquals(200, TestHost.call("admin", "POST", ATTACHMENT + "/convert", List.of(Map.of("id", first.get("id"), "testCaseId", testCase),
                Map.of("id", second.get("id"), "testCaseId", testCase))).status());
        // Once converted, the files are read from the persistent folder.
        assertEquals("200 first file", content(first.get("id")));
        assertEquals(List.of("notes-" + U + ".txt", "log-" + U + ".txt"), ((List<?>) TestHost.call("admin", "GET",
                REST + "/testcase/" + testCase + "?fields=attachments", null).map().get("attachments")).stream()
                .map(a -> ((Map<?, ?>) a).get("name")).toList());

        // Deleting an attachment of a test case writes the test case's history.
        assertEquals(200, TestHost.call("admin", "DELETE", ATTACHMENT + "/" + second.get("id"), null).status());
        assertEquals(404, ExportJobsTest.download(ATTACHMENT + "/" + second.get("id")).statusCode());
        Map<?, ?> history = (Map<?, ?>) TestHost.call("admin", "GET", REST + "/testcase/" + testCase + "/history", null).list().get(0);
        Map<?, ?> item = (Map<?, ?>) ((List<?>) history.get("changeHistoryItems")).get(0);
        assertEquals("ATTACHMENT ATTACHMENT log-" + U + ".txt", history.get("type") + " " + item.get("fieldName") + " " + item.get("originalValue"));
    }

    @Test
    void embeddedImagesAreServedWithTheirType() {
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP4z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg==");
        String link = (String) TestHost.upload("admin", ATTACHMENT + "/embeddedimage", "dot.png", png).map().get("link");
        assertTrue(link.matches("\\.\\./rest/tests/1\\.0/attachment/image/\\d+"), link);
        HttpResponse<byte[]> image = ExportJobsTest.download(REST + "/attachment/image/" + link.replaceAll(".*/", ""));
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(png, image.body());
    }

    @Test
    void projectUploadsAreClonedIntoAnotherProject() {
        Map<String, Object> a = upload(REST + "/project/10000/attachment", "spec-" + U + ".txt", "spec");
        Map<String, Object> b = upload(REST + "/project/10000/attachment", "data-" + U + ".csv", "a,b");
        assertEquals("10000 spec-" + U + ".txt 4", a.get("projectId") + " " + a.get("name") + " " + a.get("fileSize"));
        HttpResponse<byte[]> download = ExportJobsTest.download(ATTACHMENT + "/" + b.get("id"));
        assertEquals("attachment; filename=\"data-" + U + ".csv\"", download.headers().firstValue("Content-Disposition").orElse(""));

        // Unknown ids are left out of the map from each source id to its clone.
        Map<String, Object> clones = TestHost.call("admin", "POST", ATTACHMENT + "/clone/10001", List.of(a.get("id"), b.get("id"), 999999)).map();
        assertEquals(List.of(String.valueOf(a.get("id")), String.valueOf(b.get("id"))), clones.keySet().stream().sorted().toList());
        assertEquals("200 a,b", content(clones.get(String.valueOf(b.get("id")))));
        assertEquals("200 spec", content(clones.get(String.valueOf(a.get("id")))));
        assertEquals(Map.of(), TestHost.call("admin", "POST", ATTACHMENT + "/clone/10001", List.of()).map());
    }

    @Test
    void unknownAttachmentsAreNotFound() {
        assertEquals(404, ExportJobsTest.download(ATTACHMENT + "/999999").statusCode());
        assertEquals(404, ExportJobsTest.download(ATTACHMENT + "/image/999999").statusCode());
        assertEquals(404, TestHost.call("admin", "DELETE", ATTACHMENT + "/999999", null).status());
        assertEquals(404, TestHost.call("admin", "POST", ATTACHMENT + "/convert", List.of(Map.of("id", 999999))).status());
    }
}
