/*
 * Groups per-status result summaries under one test type for report output. createForType sets the
 * type, then converts each type-and-status entry through StatusSummaryReportDTO.createFor. The
 * summaries are appended in input order to the results list that every instance starts with empty.
 * PUBLIC_MEMBER access binds the public type and results getter/setter pairs.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByTypeReportDTO {

  /**
   * Null until createForType or setType assigns it.
   */
  private TypeReportDTO type;

  private List<StatusSummaryReportDTO> results = new ArrayList<>();

  public List<StatusSummaryReportDTO> getResults() {
    return results;
  }

  public void setResults(List<StatusSummaryReportDTO> results) {
    this.results = results;
  }

  /**
   * The first parameter is stored as the type whatever value it holds, not only an automated one.
   */
  public static TestResultsByTypeReportDTO createForType(TypeReportDTO automated,
      List<TestResultByTypeAndStatusReportDTO> testResultByTypeAndStatusReportDTOList) {
    TestResultsByTypeReportDTO testResultsByTypeReportDTO = new TestResultsByTypeReportDTO();
    testResultsByTypeReportDTO.setType(automated);

    // One summary per input entry, in order; a null list throws NullPointerException.
    testResultByTypeAndStatusReportDTOList.forEach(
        type ->
        {
          testResultsByTypeReportDTO.getResults()
              .add(StatusSummaryReportDTO.createFor(type));
        }
    );
    return testResultsByTypeReportDTO;
  }

  public TypeReportDTO getType() {
    return type;
  }

  public void setType(TypeReportDTO type) {
    this.type = type;
  }
}
