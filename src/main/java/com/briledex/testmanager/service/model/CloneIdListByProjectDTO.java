/*
 * Holds a bulk clone request bound by field, so the keys it reads and writes are sourceIdList,
 * projectId and tql, the names of the fields themselves.
 */
package com.briledex.testmanager.service.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of a bulk clone request: the ids of the test plans or test runs to clone, the project they
 * are cloned into, and for test runs the TQL choosing which items come along.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CloneIdListByProjectDTO {

    /**
     * Starts as an empty list, so a request that leaves the ids out yields no ids instead of null;
     * the setter can still store null.
     */
    private List<Integer> sourceIdList = new ArrayList<>();
    private Integer projectId;
    private String tql;

    public List<Integer> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Integer> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public String getTql() {
        return tql;
    }

    public void setTql(String tql) {
        this.tql = tql;
    }
}
