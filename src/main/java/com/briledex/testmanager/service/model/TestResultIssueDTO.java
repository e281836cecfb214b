/*
 * Lists the issues for one test result. A null id throws when it is unboxed into the int field.
 */
package com.briledex.testmanager.service.model;

import java.util.ArrayList;
import java.util.List;

public class TestResultIssueDTO {
    public int testResultId;
    public List<IssueDTO> issues = new ArrayList<>();

    public TestResultIssueDTO(Integer id) {
        this.testResultId = id;
    }
}
