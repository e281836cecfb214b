/*
 * Jackson-bound Cucumber scenario holding its tags and steps. It derives a test case key from the
 * first test-case tag. It derives an overall status from the first failed or blocked step, falling
 * back to the first step. The parent feature must be set separately before getNameWithFeature is
 * used.
 */
package com.zaldaria.tm4j.automation.cucumber;

import com.zaldaria.tm4j.automation.customformat.CustomFormatConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are dropped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CucumberElement {

    private String name;

    private List<CucumberTag> tags = new ArrayList<>();

    private List<CucumberStep> steps = new ArrayList<>();

    private CucumberFeature cucumberFeature;

    public String getName() {
        return name;
    }

    /**
     * Requires setCucumberFeature to have been called first; otherwise cucumberFeature is null and
     * this throws NullPointerException.
     */
    public String getNameWithFeature() {
        return cucumberFeature.getName() + ": " + getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CucumberTag> getTags() {
        return tags;
    }

    public void setTags(List<CucumberTag> tags) {
        this.tags = tags;
    }

    public List<CucumberStep> getSteps() {
        return steps;
    }

    public void setSteps(List<CucumberStep> steps) {
        this.steps = steps;
    }

    public String getTestCaseKey() {
        CucumberTag testCaseTag = getTestCaseTag();
        // Null when no tag qualifies as a test case tag.
        return testCaseTag != null ? testCaseTag.getTestCaseKey() : null;
    }

    private CucumberTag getTestCaseTag() {
        Optional<CucumberTag> testCaseTag = getTags().stream().filter(CucumberTag::isTestCase).findFirst();
        return testCaseTag.orElse(null);
    }

    /**
     * Steps must be non-empty, because the orElse argument get(0) is evaluated eagerly even when a
     * failed step exists. Example: steps [passed, failed, blocked] give the failed step's result.
     */
    private CucumberResult findResult() {
        return getSteps().stream()
            .filter(CucumberStep::isFailedOrBlocked)
            .findFirst().orElse(getSteps().get(0)).getResult();
    }

    public String getCustomFormatStatus() {
        return findResult().getCustomFormatStatus();
    }

    public Boolean isFailedOrIsBlockedStatus() {
        // Each check calls getCustomFormatStatus again, so the steps are scanned up to twice.
        return isFailedStatus() || isBlockedStatus();
    }

    private Boolean isFailedStatus() {
        return CustomFormatConstants.FAILED.equals(getCustomFormatStatus());
    }

    private Boolean isBlockedStatus() {
        return CustomFormatConstants.BLOCKED.equals(getCustomFormatStatus());
    }

    /**
     * Appends a new tag and never removes existing ones, so getTestCaseKey still returns the key
     * of the first qualifying tag in the list.
     */
    public void setTestCaseKey(String testCaseKey) {
        CucumberTag testCaseKeyTag = new CucumberTag();
        testCaseKeyTag.setTestCaseKey(testCaseKey);
        getTags().add(testCaseKeyTag);
    }

    public void setCucumberFeature(CucumberFeature cucumberFeature) {
        this.cucumberFeature = cucumberFeature;
    }
}
