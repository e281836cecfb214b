/*
 * Loads attachment ids and names for a list of test result ids or test script result ids, and
 * returns them grouped by that owning id. Each method hands its id list and a query function to
 * QueryUtils.findUsingPartitionFunction. The query runs through the shared DatabaseAccessor, and
 * the combined rows are then grouped in memory.
 */
package com.briledex.testmanager.service.reports.dao;

import com.zaldaria.tm4j.reports.dto.AttachmentReportDTO;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.querydsl.core.types.Projections;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.ATTACHMENT;
import static java.util.Objects.requireNonNull;

@Component
@Transactional
public class AttachmentsReportDAO {

    /**
     * Spring supplies this through the constructor, and requireNonNull makes construction fail at
     * once instead of on the first query.
     */
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public AttachmentsReportDAO(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = requireNonNull(databaseAccessor);
    }

    /**
     * Besides id and name, only testResultId is projected, so these DTOs carry no test script
     * result id. The bean projection fills each DTO by alias name, so every alias must match a DTO
     * property. A test result id with no attachments gets no key in the map: ids [1,2], where only
     * 1 has attachments a and b, give {1=[a,b]}.
     */
    public Map<Number, List<AttachmentReportDTO>> getAttachmentsByTestResultIds(List<Number> testResultIds) {
        List<AttachmentReportDTO> testResultAttachments = (List<AttachmentReportDTO>) QueryUtils.findUsingPartitionFunction(objects -> databaseAccessor.run(connection ->
                connection.select(Projections.bean(AttachmentReportDTO.class,
                                ATTACHMENT.id().as("id"),
                                ATTACHMENT.name().as("name"),
                                ATTACHMENT.testResultId().as("testResultId")))
                        .from(ATTACHMENT)
                        .where(ATTACHMENT.testResultId().in(objects))
                        .fetch()), testResultIds);
        
        return testResultAttachments.stream().collect(Collectors.groupingBy(AttachmentReportDTO::getTestResultId));
    }

    /**
     * This follows the method above but is keyed on testScriptResultId, so testResultId stays
     * unset and the grouping uses the script result id.
     */
    public Map<Number, List<AttachmentReportDTO>> getAttachmentsByTestScriptResultIds(List<Number> testScriptResultIds) {
        List<AttachmentReportDTO> testResultAttachments = (List<AttachmentReportDTO>) QueryUtils.findUsingPartitionFunction(objects -> databaseAccessor.run(connection ->
                connection.select(Projections.bean(AttachmentReportDTO.class,
                                ATTACHMENT.id().as("id"),
                                ATTACHMENT.name().as("name"),
                                ATTACHMENT.testScriptResultId().as("testScriptResultId")))
                        .from(ATTACHMENT)
                        .where(ATTACHMENT.testScriptResultId().in(objects))
                        .fetch()), testScriptResultIds);

        return testResultAttachments.stream().collect(Collectors.groupingBy(AttachmentReportDTO::getTestScriptResultId));
    }

}
