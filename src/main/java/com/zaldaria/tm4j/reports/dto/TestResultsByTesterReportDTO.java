/*
 * Groups per-status result summaries under one tester for report output. createForUser fills only
 * the key of the user object created with the instance. It then appends one StatusSummaryReportDTO
 * per tester-and-status entry to the results list that starts empty.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByTesterReportDTO {

  /**
   * Created eagerly so createForUser can call getUser().setKey without a null check; calling
   * setUser(null) would make that chain throw.
   */
  private UserReportDTO user = new UserReportDTO();

  private List<StatusSummaryReportDTO> results = new ArrayList<>();

  public List<StatusSummaryReportDTO> getResults() {
    return results;
  }

  public void setResults(List<StatusSummaryReportDTO> results) {
    this.results = results;
  }

  public UserReportDTO getUser() {
    return user;
  }

  public void setUser(UserReportDTO user) {
    this.user = user;
  }

  public static TestResultsByTesterReportDTO createForUser(String userKey,
      List<TestResultByTesterAndStatusReportDTO> envsByStatus) {
    TestResultsByTesterReportDTO dto = new TestResultsByTesterReportDTO();
    // Only the key is set, so every other user field keeps its default.
    dto.getUser().setKey(userKey);

    // A null list throws NullPointerException; an empty one leaves results empty.
    envsByStatus.forEach(
        envByStatus ->
        {
          dto.getResults()
              .add(StatusSummaryReportDTO.createFor(envByStatus));
        }
    );
    return dto;
  }
}
