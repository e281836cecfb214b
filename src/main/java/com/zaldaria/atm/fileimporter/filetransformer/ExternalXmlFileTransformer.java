/*
 * Converts an uploaded third-party XML export into the project format. The stream is copied to a
 * temp file, and the DTD reference line is dropped when the source is testtrack. The file is then
 * run through an XSL stylesheet chosen by the source name, and the result is checked for test
 * cases. The transformed file is returned and the intermediate input is deleted, so the caller
 * gets a new file, not the one it passed in.
 */
package com.zaldaria.atm.fileimporter.filetransformer;

import com.zaldaria.atm.fileimporter.ImportSourceTransformer;
import com.zaldaria.atm.fileimporter.XMLCleaningReader;
import com.zaldaria.atm.fileimporter.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ExternalXmlFileTransformer implements FileTransformer {

    private final String name;
    /**
     * Lower-case source key that selects both the stylesheet resource and whether DTD stripping
     * applies.
     */
    private final String source;

    public ExternalXmlFileTransformer(String name, String source) {
        this.name = name;
        this.source = source;
    }

    @Override
    public File executeTransformation(InputStream inputStream, File tempDir) throws UnparseableFileException, EmptyFileException {
        try {
            File inputFile = FileTransformerUtils.inputStreamToFile(inputStream, tempDir, name);
            return executeTransformation(inputFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public File executeTransformation(File file) throws UnparseableFileException, EmptyFileException {
        try {
            File inputFile = removeTestTrackDTD(file);
            TransformerFactory factory = TransformerFactory.newInstance();
            // A relative resource name, so the stylesheet is looked up beside this class's
            // package, e.g. source "testtrack" loads testtrack.xsl.
            InputStream xslStream = getClass().getResourceAsStream(source + ".xsl");
            Source xslt = new StreamSource(xslStream);
            Transformer transformer = factory.newTransformer(xslt);
            // The uploaded file is parsed without resolving external entities or DTDs
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // Written next to the input file; for testtrack that input is the stripped copy in the
            // default temp directory, not tempDir.
            File outputFile = FileUtils.createTempFile(source + "-output", ".xml", inputFile.getParentFile());
            // Both streams close before validation, so the output is complete when it is read
            // again.
            try (FileReader fileReader = new FileReader(inputFile);
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                Source fileSource = new SAXSource(xmlReader, new InputSource(new XMLCleaningReader(fileReader)));
                transformer.transform(fileSource, new StreamResult(outputStream));
            }

            FileTransformerUtils.validateTestCaseCount(outputFile);

            // Deletes whichever file was transformed: the uploaded copy, or for testtrack the
            // stripped copy.
            inputFile.delete();

            return outputFile;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new RuntimeException(e);
        } catch (TransformerException e) {
            throw new UnparseableFileException("Error transforming file. It seems to have an invalid transformation format.", e);
        }
    }

    /**
     * Acts only for the testtrack source: copies the file line by line into a new temp file, drops
     * the first line that mentions .dtd anywhere, and rewrites line endings with the platform
     * separator. Any other source gets the input file back untouched.
     */
    private File removeTestTrackDTD(File inputFile) throws IOException {
        if (!ImportSourceTransformer.TESTTRACK.name().toLowerCase().equals(source)) {
            return inputFile;
        }
        File tempFile = File.createTempFile(inputFile.getName(), "DTD");
        BufferedReader reader = new BufferedReader(new FileReader(inputFile));
        BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
        String currentLine;
        boolean dtdFound = false;

        while ((currentLine = reader.readLine()) != null) {
            String trimmedLine = currentLine.trim();
            if (!dtdFound && trimmedLine.contains(".dtd")) {
                dtdFound = true;
                continue;
            }
            writer.write(currentLine + System.getProperty("line.separator"));
        }

        writer.close();
        reader.close();

        return tempFile;
    }
}
