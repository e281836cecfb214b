/*
 * Provides helper calls for XSLT templates: a folder path that grows and shrinks as folders are
 * entered and left, the export timestamp, a model version, and string clean-ups for Markdown, line
 * breaks, blank values and spaces. The path is the only state, so one instance keeps one running
 * path across calls, and callers must remove each folder they added, last one first.
 */
package com.zaldaria.atm.fileimporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.pegdown.PegDownProcessor;

public class GenericXsltHelper {

    /**
     * Each added folder ends with a slash, e.g. "a/b/" after adding "a" then "b".
     */
    private String path;

    public GenericXsltHelper() {
        path = "";
    }

    public void concatenateFolderToPath(String folderName) {
        if(folderName == null || folderName.isEmpty()){
            return;
        }
        // Null or empty names return early above, so no empty segment is ever appended.
        path = this.path.concat(folderName + "/");
    }

    /**
     * Strips one leading and one trailing slash, so "a/b/" gives "a/b".
     */
    public String getPath() {
        String pathWithoutSlashes = path;
        if(path.startsWith("/")) {
            pathWithoutSlashes = pathWithoutSlashes.substring(1);
        }
        if(path.endsWith("/")) {
            pathWithoutSlashes = pathWithoutSlashes.substring(0, pathWithoutSlashes.length()-1);
        }
        return pathWithoutSlashes;
    }


    public String getExportDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    public String getModelVersion() {
        return "1.0";
    }

    public String markdownToHtml(String inputMd) {
        if(inputMd == null || inputMd.isEmpty()) {
            return null;
        }
        PegDownProcessor pegDownProcessor = new PegDownProcessor();
        return pegDownProcessor.markdownToHtml(inputMd);
    }

    public String replaceBreaklinesForBr(String input) {
        if(input == null || input.isEmpty()) {
            return null;
        }
        // A lone \n and a \r\n pair each become one "<br />" followed by a newline.
        return input.replaceAll("\\n|(\\r\\n)", "<br />\n");
    }

    public String trim(String text) {
        if (text == null) {
            return null;
        }

        String trim = text.trim();
        // A paragraph holding only two quote characters counts as empty, like a blank string.
        if ("<p>\"\"</p>".equals(trim)) {
            return null;
        }

        return trim.isEmpty() ? null : trim;
    }

    public String replaceWhitespace(String text) {
        return text.replace(' ', '-').trim();
    }

    public void removeFolderFromPath(String folderName) {
        // Removes only a final "folderName/" segment; the name is quoted so any regex characters
        // in it match literally.
        path = path.replaceAll(Pattern.quote(folderName).concat("/$"), "");
    }
}
