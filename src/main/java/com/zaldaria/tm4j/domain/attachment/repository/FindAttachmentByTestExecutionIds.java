/*
 * Loads the attachments tied to test executions by matching the given ids against the ATTACHMENT
 * testResultId column. QueryUtils.findUsingPartitionFunction receives the id list and a lambda
 * that runs one SELECT for each id list it is handed. Projections.bean fills
 * AttachmentProjectionDTO under the aliases id, fileName and temporary, so name stays unset.
 */
package com.zaldaria.tm4j.domain.attachment.repository;

import com.zaldaria.tm4j.domain.common.dto.AttachmentProjectionDTO;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.querydsl.core.types.Projections;

import java.util.List;

public class FindAttachmentByTestExecutionIds {

    protected static List<AttachmentProjectionDTO> run(DatabaseAccessor databaseAccessor, List<Integer> testExecutionIds) {
        return QueryUtils.findUsingPartitionFunction(partitionedTestExecutionIds ->
                databaseAccessor.run(connection ->
                        connection.select(
                                Projections.bean(AttachmentProjectionDTO.class, TQLTables.ATTACHMENT.id()
                                        .as("id"), TQLTables.ATTACHMENT.fileName().as("fileName"), TQLTables.ATTACHMENT.temporary()
                                        .as("temporary"))
                        )
                                .from(TQLTables.ATTACHMENT)
                                .where(TQLTables.ATTACHMENT.testResultId().in(partitionedTestExecutionIds))
                                .fetch()),
                testExecutionIds);
    }

}
