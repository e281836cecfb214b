/*
 * Represents a Confluence page in report output, with mutable properties serialized through public
 * accessors. Because identity rests on the page id, an instance can be put in a set or used as a
 * map key before its remaining fields are filled and still be found afterwards.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Confluence page: the query gives its id, the title, url and icon come from Confluence later.
 * Equality uses the page id only, so it stays stable while the page is decorated.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ConfluencePageReportDTO {

    private String pageId;
    private String title;
    private String url;
    private String iconUrl;
    /**
     * Primitive, so it defaults to false and is written to XML even when never set.
     */
    private boolean error;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConfluencePageReportDTO that = (ConfluencePageReportDTO) o;
        // Title, url, iconUrl and error take no part, and two pages with null ids compare equal.
        return Objects.equals(pageId, that.pageId);
    }

    @Override
    public int hashCode() {
        // Must stay on the same field as equals so hashed collections keep finding a page after
        // its other fields change.
        return Objects.hash(pageId);
    }
}
