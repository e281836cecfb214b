/*
 * Holds one stored user key for trace-link output, serialised as userKey whichever setter filled
 * it.
 */
package com.briledex.testmanager.service.model.tracelink;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The user who ran a test result, as its stored user key. setUserTestResultKey is the alias the
 * DAO projection uses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserForTraceLinkDTO {

    private String userKey;

    public UserForTraceLinkDTO() {
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Writes the same field as setUserKey; no getter exists under this name.
     */
    public void setUserTestResultKey(String userTestResultKey) {
        this.userKey = userTestResultKey;
    }
}
