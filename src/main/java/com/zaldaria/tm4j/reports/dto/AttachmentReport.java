/*
 * Contract for anything that carries an attachment name, read and written through these two
 * accessors.
 */
package com.zaldaria.tm4j.reports.dto;

public interface AttachmentReport {
    String getName();
    void setName(String name);
}
