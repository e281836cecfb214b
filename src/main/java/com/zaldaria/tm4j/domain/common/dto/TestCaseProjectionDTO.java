/*
 * Carries one test case id, null until setId runs, in a mutable bean.
 */
package com.zaldaria.tm4j.domain.common.dto;

/**
 * QueryDSL bean projection; the repositories only select the id.
 */
public class TestCaseProjectionDTO {

    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
