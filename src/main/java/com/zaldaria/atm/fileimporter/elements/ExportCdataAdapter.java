/*
 * JAXB adapter that puts CDATA markers around text when writing and leaves read text as it is, for
 * the free-text elements of the export.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Wraps text in a CDATA section on the way out. JAXB escapes the markers, and ExportXML unescapes
 * each line afterwards, so the file holds a real CDATA section. Read text comes back unchanged,
 * since the parser has already removed the markers.
 */
public class ExportCdataAdapter extends XmlAdapter<String, String> {

    @Override
    public String unmarshal(String value) {
        return value;
    }

    @Override
    public String marshal(String value) {
        // Null stays null, so JAXB writes no element at all rather than an empty CDATA section.
        return value == null ? null : "<![CDATA[" + value + "]]>";
    }
}
