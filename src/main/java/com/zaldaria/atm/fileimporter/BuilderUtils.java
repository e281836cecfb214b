package com.zaldaria.atm.fileimporter;

import com.zaldaria.atm.fileimporter.elements.GenericDataElement;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class BuilderUtils {

    public static ProjectRoot unmarshall(File file) throws JAXBException, XMLStreamException {

        JAXBContext jaxbContext = JAXBContext.newInstance(ProjectRoot.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);

        try (FileReader fileReader = new FileReader(file)) {
            XMLStreamReader xsr = inputFactory.createXMLStreamReader(new XMLCleaningReader(fileReader));
            try {
                return (ProjectRoot) jaxbUnmarshaller.unmarshal(xsr);
            } finally {
                xsr.close();
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> getStringListBasedOnObjectAttribute(List<GenericDataElement> object) {
        return Lists.transform(object,
                new Function<GenericDataElement, String>() {
                    @Override
                    public String apply(GenericDataElement o) {
                        return o.name;
                    }
                });
    }

    public static String replaceNullCharacter(String text) {
        if(text == null || text.isEmpty()) {
            return text;
        }

        return text.replaceAll(Character.toString('\u0000'), "");
    }
}
