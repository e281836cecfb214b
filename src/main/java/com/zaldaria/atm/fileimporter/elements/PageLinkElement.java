/*
 * JAXB bean for one linked page in the exported XML. The two ids are plain elements, and the
 * title, which is free text, goes through ExportCdataAdapter so it is written as a CDATA section.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A Confluence page linked to the test case: the application link id, the page id and its title.
 */
public class PageLinkElement {

    private String appId;
    private String pageId;
    private String title;

    @XmlElement
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @XmlElement
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * The title is the only field that is wrapped in CDATA, because it is the only free text here.
     */
    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
