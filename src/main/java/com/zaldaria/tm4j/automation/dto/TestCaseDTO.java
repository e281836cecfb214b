/*
 * Bean filled through its setters by a QueryDSL projection. It holds the test case's id, key and
 * name, and its BDD script as a nested BDDScriptDTO bean.
 */
package com.zaldaria.tm4j.automation.dto;

/**
 * QueryDSL bean projection of a test case with its BDD script, for the .feature export. Not the
 * service model's TestCaseDTO.
 */
public class TestCaseDTO {

    private Integer id;

    private String key;

    private String name;

    /**
     * A nested bean, so the projection fills the script's id and text separately from the test
     * case columns.
     */
    private BDDScriptDTO bddScript;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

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

    public BDDScriptDTO getBddScript() {
        return bddScript;
    }

    public void setBddScript(BDDScriptDTO bddScript) {
        this.bddScript = bddScript;
    }
}
