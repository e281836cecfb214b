/*
 * Holds a user's key and display name. Three setters write the same key field, so whichever
 * projection column supplies it, equals and hashCode see the same value, and the last call wins.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jira user: the key comes from the query, the display name from Jira. Equality uses the key only,
 * so rows built separately for one user group together.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class UserReportDTO {

    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Alias of setKey for the assigned-to column of a projection.
     */
    public void setAssignedToUserKey(String key) {
        this.key = key;
    }

    /**
     * Alias of setKey for the executed-by column of a projection.
     */
    public void setUserTestResultKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserReportDTO that = (UserReportDTO) o;
        // The name is ignored, so a user whose name has not yet been looked up still equals the
        // same user with the name filled in; null keys are equal to each other.
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
