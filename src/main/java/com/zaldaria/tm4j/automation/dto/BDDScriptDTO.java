/*
 * Bean filled through its setters by a QueryDSL projection, holding a script's id and its text.
 */
package com.zaldaria.tm4j.automation.dto;

/**
 * QueryDSL bean projection of a test case's BDD script.
 */
public class BDDScriptDTO {

    private Integer id;

    private String text;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
