/*
 * Writes a project root as XML to a target file in two passes. JAXB first marshals it to a
 * temporary file; exportToFile then streams that file's lines back and appends them to the target
 * in batches.
 */
package com.zaldaria.atm.fileimporter.exporter;

import com.zaldaria.atm.fileimporter.elements.ProjectRoot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Marshals the project with formatted output to a temp file. Each line is then XML-unescaped, so
 * entities such as &lt; become literal characters, and appended to the target.
 */
public class ExportXML {

    /**
     * Batch limit: the buffer is flushed once it holds more than 65536 lines, so every 65537
     * lines.
     */
    private static final int CAPACITY = 65539;
    private final Marshaller marshaller;
    private final JAXBContext jaxbContext;
    private final ProjectRoot projectRoot;

    public ExportXML(ProjectRoot projectRoot) throws JAXBException {
        this.projectRoot = projectRoot;
        this.jaxbContext = JAXBContext.newInstance(ProjectRoot.class);
        this.marshaller = this.jaxbContext.createMarshaller();
        // Formatted output puts elements on separate lines, so the later pass handles many short
        // lines rather than one long one.
        this.marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    }

    /**
     * Does nothing; all the work happens in exportToFile, so calling this is optional.
     */
    @Deprecated
    public ExportXML build() {
        return this;
    }

    public File exportToFile(File file) throws JAXBException, IOException {
        File tempFile = File.createTempFile("tm4j-export", ".xml");

        this.marshaller.marshal(this.projectRoot, tempFile);

        LineIterator it = FileUtils.lineIterator(tempFile, StandardCharsets.UTF_8.name());
        List<String> buffer = new ArrayList<>(CAPACITY);
        // Empties or creates the target first, because every later write appends to it.
        FileUtils.write(file, "", StandardCharsets.UTF_8);

        try {
            while (it.hasNext()) {
                buffer.add(StringEscapeUtils.unescapeXml(it.nextLine()));
                if (buffer.size() > CAPACITY - 3) {
                    // Append mode keeps the lines written by earlier flushes.
                    FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), buffer, true);
                    buffer.clear();
                }
            }
        } finally {
            it.close();
        }

        // Writes the last, partial batch; writeLines ends each line with the platform line
        // separator.
        FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), buffer, true);
        // The temporary file is removed only after the whole pass has succeeded.
        tempFile.delete();

        return file;
    }
}
