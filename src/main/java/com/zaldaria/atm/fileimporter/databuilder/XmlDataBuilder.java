/*
 * Builds a ProjectRoot by unmarshalling an XML file directly, without consulting the import
 * configuration. JAXB and XML stream errors propagate to the caller.
 */
package com.zaldaria.atm.fileimporter.databuilder;

import com.zaldaria.atm.fileimporter.BuilderUtils;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;

import java.io.File;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

public class XmlDataBuilder implements DataBuilder {
    @Override
    public ProjectRoot createProjectRoot(File file, ImportConfig importConfig) throws JAXBException, XMLStreamException {
        return BuilderUtils.unmarshall(file);
    }
}
