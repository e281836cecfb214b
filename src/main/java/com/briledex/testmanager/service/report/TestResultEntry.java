/*
 * Holds one test result for reports in final fields, with JAXB field access. The status and
 * environment option values are flattened into plain strings, and the execution date is stored
 * both raw and formatted.
 */
package com.briledex.testmanager.service.report;

import com.zaldaria.tm4j.reports.utils.ReportUtil;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Holds the info of a single test result for reports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
class TestResultEntry {

    // -- Entry properties
    public final String name;
    public final String testPlanKey;
    public final String testRunKey;
    public final String testCaseKey;
    /**
     * Only the formatted executionDate string is serialized; the raw Date is kept for use in
     * memory.
     */
    @XmlTransient //Not serialized
    public final Date originalExecutionDate;
    public final String executionDate;
    public final Long estimatedTime;
    public final Long executionTime;
    public final List<GenericKeyEntry> issues;
    public final GenericKeyEntry user;
    public final Boolean automated;
    /**
     * Private fields are still serialized, because the access type is FIELD rather than public
     * members.
     */
    private final String statusI18n;
    private final String statusName;
    private final String statusColor;
    private final String environment;

    // -- Public

    public TestResultEntry(
            String name, String testPlanKey, String testRunKey, String testCaseKey,
            OptionValueEntity status, Date executionDate,
            Long estimatedTime, Long executionTime,
            String userKey, String userName, OptionValueEntity environment,
            Boolean automated, List<GenericKeyEntry> issues) {

        this.name = name;
        this.testPlanKey = testPlanKey;
        this.testRunKey = testRunKey;
        this.testCaseKey = testCaseKey;
        // status must not be null, since its key, name and colour are read here and a null throws
        // NullPointerException.
        this.statusI18n = status.getI18nKey();
        this.statusName = status.getName();
        this.statusColor = status.getColor();
        this.executionDate = ReportUtil.formatDate(executionDate);
        this.originalExecutionDate = executionDate;
        this.estimatedTime = estimatedTime;
        this.executionTime = executionTime;
        // A user entry is built only when a key is present; with a key but no name, the entry
        // still holds the key. A null key leaves user null.
        this.user = userKey != null ? new GenericKeyEntry(userKey, userName) : null;
        // Only the environment's name is kept, or null when no environment is given.
        this.environment = environment != null ? environment.getName() : null;
        this.automated = automated;
        this.issues = issues;
    }
}
