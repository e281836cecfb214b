/*
 * Builds one matrix row: a test case and, per environment name, the latest result status seen.
 * Results enter through addEnvironment, which uses findEnvironment to look up the entry with the
 * same name and keeps whichever has the later date. Rows are equal when their test case keys
 * match.
 */
package com.zaldaria.tm4j.reports.dto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultMatrixByEnvironmentDTO {
    private TestCaseReportDTO testCase;
    /**
     * Holds one entry per environment name only while entries arrive through addEnvironment;
     * setEnvironments stores a list as given.
     */
    private List<LastEnvironmentResultStatusReportDTO> environments = new ArrayList<>();

    public TestResultMatrixByEnvironmentDTO(TestCaseReportDTO testCase) {
        this.testCase = testCase;
    }

    public TestCaseReportDTO getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCaseReportDTO testCase) {
        this.testCase = testCase;
    }

    public List<LastEnvironmentResultStatusReportDTO> getEnvironments() {
        return environments;
    }

    public void setEnvironments(List<LastEnvironmentResultStatusReportDTO> environments) {
        this.environments = environments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TestResultMatrixByEnvironmentDTO that = (TestResultMatrixByEnvironmentDTO) o;
        return getTestCase().getKey().equals(that.getTestCase().getKey());
    }

    public void addEnvironment(LastEnvironmentResultStatusReportDTO lastEnvironmentResultStatus) {
        // Created per call, so this formatter, which is not thread-safe, is never shared. The
        // pattern has no zone, so both sides parse in the default time zone, and parse ignores
        // trailing text such as fractional seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Optional<LastEnvironmentResultStatusReportDTO> environment = findEnvironment(lastEnvironmentResultStatus);
        if (environment.isPresent()) {
            LastEnvironmentResultStatusReportDTO addedEnvironment = environment.get();
            try {
                Date addedEnvDate = dateFormat.parse(addedEnvironment.getDate());
                Date envToAddDate = dateFormat.parse(lastEnvironmentResultStatus.getDate());
                // Replaces only on a strictly later date: an entry at T10:00:00 gives way to one
                // at T11:00:00 of the same day, and the newer entry moves to the end of the list;
                // an equal or earlier date changes nothing.
                if (addedEnvDate.compareTo(envToAddDate) < 0) {
                    environments.remove(addedEnvironment);
                    environments.add(lastEnvironmentResultStatus);
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        } else {
            environments.add(lastEnvironmentResultStatus);
        }
    }

    private Optional<LastEnvironmentResultStatusReportDTO> findEnvironment(LastEnvironmentResultStatusReportDTO lastEnvironmentResultStatus) {
        return environments.stream()
                .filter(env -> env.getEnvironment().getName().equals(lastEnvironmentResultStatus.getEnvironment().getName()))
                .findFirst();
    }
}
