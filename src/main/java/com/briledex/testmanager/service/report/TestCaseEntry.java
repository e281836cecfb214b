/*
 * Holds one test case for JAXB serialization in reports, with public fields bound directly. It can
 * be built from raw values or from a TestCaseEntity via createEntry. Status, priority and
 * component are wrapped in GenericIdEntry objects only when their IDs are non-null, and are
 * otherwise left null.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseEntry {
    /**
     * Column names as a single comma-separated string.
     */
    public static final String FIELDS = "ID,KEY,PROJECT_ID,NAME,STATUS_ID,PRIORITY_ID,COMPONENT_ID,ESTIMATED_TIME";
    public Integer majorVersion;
    public Boolean latestVersion;

    public Integer id;
    public List<String> labels;
    public String key;
    public String name;
    public Integer projectId;
    public GenericIdEntry status;
    public GenericIdEntry priority;
    public GenericIdEntry component;

    public String owner;

    public Long estimatedTime;

    public TestCaseEntry(Integer id, String key, String name, Integer projectId, Integer statusId, Integer priorityId, String componentId, String componentName, Long estimatedTime, Set<String> labels, Integer majorVersion, Boolean latestVersion) {
        // Delegates to the full constructor with a null owner.
        this(id, key, name, projectId, statusId, priorityId, componentId, componentName, null, estimatedTime, labels, majorVersion, latestVersion);
    }

    public TestCaseEntry(Integer id, String key, String name, Integer projectId, Integer statusId, Integer priorityId, String componentId, String componentName, String owner, Long estimatedTime, Set<String> labels, Integer majorVersion, Boolean latestVersion) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.projectId = projectId;
        if (statusId != null) {
            this.status = new GenericIdEntry(statusId);
        }
        if (priorityId != null) {
            this.priority = new GenericIdEntry(priorityId);
        }
        if (componentId != null) {
            this.component = new GenericIdEntry(componentId, componentName);
        }
        this.owner = owner;
        this.estimatedTime = estimatedTime;
        // Copies the label set into a list in the set's iteration order; null stays null.
        this.labels = labels != null ? new ArrayList<>(labels) : null;
        this.majorVersion = majorVersion;
        this.latestVersion = latestVersion;
    }

    /**
     * Reads the IDs from getStatus() and getPriority() directly, so the entity must have both.
     */
    public static TestCaseEntry createEntry(TestCaseEntity testCaseEntity, String componentName, String owner, Set<String> labels) {
        return new TestCaseEntry(testCaseEntity.getID(), testCaseEntity.getKey(), testCaseEntity.getName(),
                testCaseEntity.getProjectId(), testCaseEntity.getStatus().getID(), testCaseEntity.getPriority().getID(),
                testCaseEntity.getComponentId(), componentName, owner,
                testCaseEntity.getEstimatedTime(), labels, testCaseEntity.getMajorVersion(), testCaseEntity.getLatestVersion());
    }
}
