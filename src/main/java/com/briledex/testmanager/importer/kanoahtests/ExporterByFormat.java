/*
 * Writes a project's test cases to a temporary file in one of three formats, with each constant
 * supplying its own export. XML and XLS hand the work to the importer library's writers. PDF
 * renders a Velocity template over the test cases, converts the resulting HTML to XHTML with Jsoup
 * and lays it out with Flying Saucer's iText renderer. During PDF rendering, a custom user agent
 * redirects attachment image URLs to files read through the AttachmentService. Every failure is
 * rethrown unchecked, wrapping the original exception.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.ValuesFormatter;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.exporter.ExportExcel;
import com.zaldaria.atm.fileimporter.exporter.ExportXML;
import com.briledex.testmanager.service.attachment.AttachmentReader;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.ITextUserAgent;
import org.xhtmlrenderer.resource.ImageResource;

public enum ExporterByFormat {
    XML {
        @Override
        protected File export(ProjectRoot projectRoot, File fileTempDir, AttachmentService attachmentService) {
            try {
                // Each format creates its own temp file in the given directory, using a fixed
                // prefix and the format's extension, before writing into it.
                File file = FileUtils.createTempFile(
                        "kanoahtests-tests-export",
                        ".".concat("xml"), fileTempDir);
                return new ExportXML(projectRoot).exportToFile(file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    },
    PDF {
        @Override
        protected File export(ProjectRoot projectRoot, File fileTempDir, AttachmentService attachmentService) {
            try {
                File file = FileUtils.createTempFile(
                        "kanoahtests-tests-export",
                        ".".concat("pdf"), fileTempDir);

                // The engine is built and configured for each export; it loads the template from
                // the classpath and discards Velocity's own logging.
                VelocityEngine engine = new VelocityEngine();
                engine.setProperty("resource.loader", "classpath");
                engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());

                Logger logger = LoggerFactory.getLogger(getClass());
                logger.debug("Test Management for JIRA - PDF export: Setting property classpath.resource.loader.class = " + ClasspathResourceLoader.class.getName());

                engine.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
                engine.init();
                Template template = engine.getTemplate("com/briledex/testmanager/templates/pdf-export.vm");

                ValuesFormatter valuesFormatter = new ValuesFormatter();
                VelocityContext context = new VelocityContext();
                // The template can reference only these two names: the test case list as testCases
                // and a ValuesFormatter as formatter.
                context.put("testCases", projectRoot.testCases);
                context.put("formatter", valuesFormatter);

                StringWriter writer = new StringWriter();
                template.merge( context, writer );

                ITextRenderer renderer = new ITextRenderer();

                // A Unicode font is registered with Identity-H encoding and without embedding, so
                // that non-Latin text in test cases can be drawn.
                renderer.getFontResolver().addFont("fonts/arialuni.ttf", "Identity-H", false);

                // The callback receives the renderer's shared context and is then installed in it,
                // so every image the layout requests passes through getImageResource below.
                ImageUrlUserAgentCallback userAgentCallback = new ImageUrlUserAgentCallback(renderer.getOutputDevice(), attachmentService);
                userAgentCallback.setSharedContext(renderer.getSharedContext());
                renderer.getSharedContext().setUserAgentCallback(userAgentCallback);

                // Velocity produces HTML while this renderer parses its input as XML, hence the
                // conversion. layout must run before createPDF.
                renderer.setDocumentFromString(htmlToXhtml(writer));
                renderer.layout();

                FileOutputStream fos = new FileOutputStream(file);
                renderer.createPDF(fos);
                fos.close();

                return file;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Jsoup accepts unclosed or malformed tags and, with XML syntax selected, serializes a
        // well-formed document; a bare <br> comes out as <br />.
        private String htmlToXhtml(StringWriter writer) {
            Document doc = Jsoup.parse(writer.toString());
            doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
            return doc.html();
        }
    },
    XLS {
        @Override
        protected File export(ProjectRoot projectRoot, File fileTempDir, AttachmentService attachmentService) {
            try {
                File file = FileUtils.createTempFile(
                        "kanoahtests-tests-export",
                        ".".concat("xlsx"), fileTempDir);
                return new ExportExcel(projectRoot).build().
                        exportToFile(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    };

    protected abstract File export(ProjectRoot projectRoot, File fileTempDir, AttachmentService attachmentService);

    private static class ImageUrlUserAgentCallback extends ITextUserAgent {
        private static Logger logger = LoggerFactory.getLogger(ImageUrlUserAgentCallback.class);
        private final AttachmentService attachmentService;
        /**
         * find() is used, so the pattern matches anywhere in the URL, whether absolute or
         * relative. It expects one digit on each side of the version dot and captures the numeric
         * id; for .../rest/tests/1.0/attachment/image/42 the id is 42.
         */
        private static final Pattern pattern = Pattern.compile("/rest/tests/\\d\\.\\d/attachment/image/(\\d+)");

        public ImageUrlUserAgentCallback(ITextOutputDevice outputDevice, AttachmentService attachmentService) {
            super(outputDevice);
            this.attachmentService = attachmentService;
        }

        /**
         * Resolves attachment image URLs to the local attachment file; other URLs are loaded as usual.
         */
        @Override
        public ImageResource getImageResource(String uriStr) {
            logger.debug("Test Management for JIRA - PDF export: getting image resource");
            Matcher matcher = pattern.matcher(uriStr);
            if (!matcher.find()) {
                return super.getImageResource(uriStr);
            }
            String attachmentId = matcher.group(1);
            logger.debug("Test Management for JIRA - PDF export: pattern found! Attachment ID = " + attachmentId);

            // The id is looked up through the attachment service and turned into a file URI, which
            // the parent agent then loads like any other image.
            AttachmentReader attachmentReader = attachmentService.createAttachmentReader(Integer.valueOf(attachmentId));
            String absolutePath = attachmentReader.getAttachmentFile().toURI().toString();
            logger.debug("Test Management for JIRA - PDF export: image absolute path = " + absolutePath);
            return super.getImageResource(absolutePath);
        }
    }
}
