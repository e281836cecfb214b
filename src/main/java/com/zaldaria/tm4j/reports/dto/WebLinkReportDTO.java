/*
 * Holds a web link's url and description, both plain strings.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A web link covered by test cases; links are equal when url and description match.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class WebLinkReportDTO {

    private String url;
    private String description;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WebLinkReportDTO that = (WebLinkReportDTO) o;
        // Both fields must match, so one url listed with two descriptions gives two separate
        // links; a null field matches only null.
        return Objects.equals(url, that.url) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so changing either while the link is a key in a
        // HashMap makes it unreachable.
        return Objects.hash(url, description);
    }
}
