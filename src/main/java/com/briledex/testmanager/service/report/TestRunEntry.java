/*
 * Carries the fields of a test run for JAXB output. Status and iteration IDs are wrapped in
 * GenericIdEntry objects, and the version is given by name.
 */
package com.briledex.testmanager.service.report;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
class TestRunEntry {
    public final String key;
    public final String name;
    public final String description;
    public final GenericIdEntry status;
    public final String versionName;
    public final GenericIdEntry iteration;
    public final Date plannedStartDate;
    public final Date plannedEndDate;

    public TestRunEntry(String key, String name, String description, int statusId, String versionName, Integer iterationId, Date plannedStartDate, Date plannedEndDate) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.status = new GenericIdEntry(statusId);
        this.versionName = versionName;
        // An absent iteration ID leaves iteration null instead of wrapping null.
        this.iteration = (iterationId != null) ? new GenericIdEntry(iterationId) : null;
        this.plannedStartDate = plannedStartDate;
        this.plannedEndDate = plannedEndDate;
    }
}
