/*
 * Adds an iteration and an effort summary to the StatusSummaryReportDTO fields; JAXB binds both
 * through their public getter and setter pairs, the annotation's default access.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestResultByIterationAndStatusReportDTO extends StatusSummaryReportDTO {

    private IterationReportDTO iteration;
    private EffortReportDTO effort;

    public IterationReportDTO getIteration() {
        return iteration;
    }

    /**
     * The argument, named environment, is stored as the iteration.
     */
    public void setIteration(IterationReportDTO environment) {
        this.iteration = environment;
    }

    public EffortReportDTO getEffort() {
        return effort;
    }

    public void setEffort(EffortReportDTO effort) {
        this.effort = effort;
    }

}
