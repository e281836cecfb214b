/*
 * Maps each supported import source to the four objects that process it, a field mapper, a data
 * mapper, a data builder and a file transformer, and to a check of the uploaded file's content
 * type. Every getter builds new objects on each call, so callers share no state through the enum.
 * The XML sources all use the XML mapper and builder and differ only in their file transformer.
 * The two spreadsheet sources share the Excel mapper and builder classes and differ by the reader
 * factory injected into them. Content types are matched exactly against fixed lists.
 */
package com.zaldaria.atm.fileimporter;

import com.zaldaria.atm.fileimporter.databuilder.DataBuilder;
import com.zaldaria.atm.fileimporter.databuilder.ExcelDataBuilder;
import com.zaldaria.atm.fileimporter.databuilder.XmlDataBuilder;
import com.zaldaria.atm.fileimporter.datamapping.DataMapper;
import com.zaldaria.atm.fileimporter.datamapping.ExcelDataMapper;
import com.zaldaria.atm.fileimporter.datamapping.XmlDataMapper;
import com.zaldaria.atm.fileimporter.excel.CsvFileReaderFactory;
import com.zaldaria.atm.fileimporter.excel.ExcelFileReaderFactory;
import com.zaldaria.atm.fileimporter.fieldmapping.ExcelFieldMapper;
import com.zaldaria.atm.fileimporter.fieldmapping.FieldMapper;
import com.zaldaria.atm.fileimporter.fieldmapping.XmlFieldMapper;
import com.zaldaria.atm.fileimporter.filetransformer.CsvFileTransformer;
import com.zaldaria.atm.fileimporter.filetransformer.ExcelFileTransformer;
import com.zaldaria.atm.fileimporter.filetransformer.ExternalXmlFileTransformer;
import com.zaldaria.atm.fileimporter.filetransformer.FileTransformer;
import com.zaldaria.atm.fileimporter.filetransformer.BriledexTestsXmlFileTransformer;

import java.util.Arrays;

public enum ImportSourceTransformer {

    /**
     * Uses its own XML transformer rather than the external-XML one the other XML sources share.
     */
    KANOAHTESTS() {
        @Override
        public FieldMapper getFieldMapper() {
            return new XmlFieldMapper();
        }

        @Override
        public DataMapper getDataMapper() {
            return new XmlDataMapper();
        }

        @Override
        public DataBuilder getDataBuilder() {
            return new XmlDataBuilder();
        }

        @Override
        public FileTransformer getFileTransformer() {
            // Every transformer here receives the constant's own name as its first argument.
            return new BriledexTestsXmlFileTransformer(this.name());
        }
    },
    /**
     * Accepts application/octet-stream, which CSV does not, while CSV accepts text/csv, which this
     * does not.
     */
    EXCEL() {
        @Override
        public boolean isValidFileType(String contentType) {
            // Exact, case-sensitive match: a type carrying parameters such as a charset, or a null
            // type, returns false.
            return Arrays.asList(new String[]{"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel", "application/octet-stream"
            }).contains(contentType);
        }

        @Override
        public FieldMapper getFieldMapper() {
            // A new ExcelFileReaderFactory is created for each object, so the mapper, data mapper
            // and builder never share one.
            return new ExcelFieldMapper(new ExcelFileReaderFactory());
        }

        @Override
        public DataMapper getDataMapper() {
            return new ExcelDataMapper(new ExcelFileReaderFactory());
        }

        @Override
        public DataBuilder getDataBuilder() {
            return new ExcelDataBuilder(new ExcelFileReaderFactory());
        }

        @Override
        public FileTransformer getFileTransformer() {
            return new ExcelFileTransformer(this.name());
        }
    },
    /**
     * Reuses the Excel mapper and builder classes; only the injected CsvFileReaderFactory and the
     * transformer differ from EXCEL.
     */
    CSV() {
        @Override
        public boolean isValidFileType(String contentType) {
            // Both spreadsheet types pass here as well, so an Excel content type satisfies both
            // the EXCEL and CSV checks.
            return Arrays.asList(new String[]{"text/csv", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel"
            }).contains(contentType);
        }

        @Override
        public FieldMapper getFieldMapper() {
            return new ExcelFieldMapper(new CsvFileReaderFactory());
        }

        @Override
        public DataMapper getDataMapper() {
            return new ExcelDataMapper(new CsvFileReaderFactory());
        }

        @Override
        public DataBuilder getDataBuilder() {
            return new ExcelDataBuilder(new CsvFileReaderFactory());
        }

        @Override
        public FileTransformer getFileTransformer() {
            return new CsvFileTransformer(this.name());
        }

    },
    /**
     * This and the three constants after it are identical except for the second argument given to
     * ExternalXmlFileTransformer.
     */
    QACOMPLETE() {
        @Override
        public FieldMapper getFieldMapper() {
            return new XmlFieldMapper();
        }

        @Override
        public DataMapper getDataMapper() {
            return new XmlDataMapper();
        }

        @Override
        public DataBuilder getDataBuilder() {
            return new XmlDataBuilder();
        }

        @Override
        public FileTransformer getFileTransformer() {
            // The second argument is a per-source key string given to the shared external-XML
            // transformer.
            return new ExternalXmlFileTransformer(this.name(), "qa-complete");
        }
    },
    TESTLINK() {
        @Override
        public FieldMapper getFieldMapper() {
            return new XmlFieldMapper();
        }

        @Override
        public DataMapper getDataMapper() {
            return new XmlDataMapper();
        }

        @Override
        public DataBuilder getDataBuilder() {
            return new XmlDataBuilder();
        }

        @Override
        public FileTransformer getFileTransformer() {
            return new ExternalXmlFileTransformer(this.name(), "testlink");
        }
    },
    TESTRAIL() {
        @Override
        public FieldMapper getFieldMapper() {
            return new XmlFieldMapper();
        }

        @Override
        public DataMapper getDataMapper() {
            return new XmlDataMapper();
        }

        @Override
        public DataBuilder getDataBuilder() {
            return new XmlDataBuilder();
        }

        @Override
        public FileTransformer getFileTransformer() {
            return new ExternalXmlFileTransformer(this.name(), "testrail");
        }
    },
    TESTTRACK() {
        @Override
        public FieldMapper getFieldMapper() {
            return new XmlFieldMapper();
        }

        @Override
        public DataMapper getDataMapper() {
            return new XmlDataMapper();
        }

        @Override
        public DataBuilder getDataBuilder() {
            return new XmlDataBuilder();
        }

        @Override
        public FileTransformer getFileTransformer() {
            return new ExternalXmlFileTransformer(this.name(), "testtrack");
        }
    };

    /**
     * Default for every constant that does not override it, which is all the XML sources: only the
     * two XML content types pass, and null gives false.
     */
    public boolean isValidFileType(String contentType) {
        return "text/xml".equals(contentType) || "application/xml".equals(contentType);
    }
    /**
     * Each constant must implement all four factories; a new constant without them fails to
     * compile.
     */
    public abstract FieldMapper getFieldMapper();

    public abstract DataMapper getDataMapper();

    public abstract DataBuilder getDataBuilder();

    public abstract FileTransformer getFileTransformer();
}
