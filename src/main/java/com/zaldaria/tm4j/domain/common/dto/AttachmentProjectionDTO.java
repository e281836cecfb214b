/*
 * Bean filled through its setters by a QueryDSL projection of attachment rows. It exposes the
 * temporary flag as a plain boolean, so callers never need to check it for null.
 */
package com.zaldaria.tm4j.domain.common.dto;

/**
 * QueryDSL bean projection of an attachment row. Name is only set by the lookups that select it.
 */
public class AttachmentProjectionDTO {

    private Integer id;

    private String fileName;

    private String name;

    /**
     * Boxed, as in the entity, so a row with no flag can be read; isTemporary() treats it as false.
     */
    private Boolean temporary;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTemporary() {
        return Boolean.TRUE.equals(temporary);
    }

    /**
     * Takes the boxed value, so a projection can pass a missing flag through unchanged.
     */
    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }
}
