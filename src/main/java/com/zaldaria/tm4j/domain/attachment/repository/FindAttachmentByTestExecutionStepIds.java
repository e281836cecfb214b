/*
 * Loads the attachments tied to test execution steps by matching the given ids against the
 * ATTACHMENT testScriptResultId column. QueryUtils.findUsingPartitionFunction gets the id list and
 * a lambda that issues one SELECT for each id list it receives. Results come back as
 * AttachmentProjectionDTO beans carrying id, fileName, name and temporary.
 */
package com.zaldaria.tm4j.domain.attachment.repository;

import com.zaldaria.tm4j.domain.common.dto.AttachmentProjectionDTO;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.querydsl.core.types.Projections;

import java.util.List;

public class FindAttachmentByTestExecutionStepIds {

    protected static List<AttachmentProjectionDTO> run(DatabaseAccessor databaseAccessor, List<Integer> testExecutionStepIds) {
        return QueryUtils.findUsingPartitionFunction(partitionedTestExecutionStepIds ->
                        databaseAccessor.run(connection ->
                                connection.select(
                                        Projections.bean(AttachmentProjectionDTO.class, TQLTables.ATTACHMENT.id()
                                                .as("id"), TQLTables.ATTACHMENT.fileName().as("fileName"), TQLTables.ATTACHMENT.name()
                                                .as("name"), TQLTables.ATTACHMENT.temporary().as("temporary"))
                                )
                                        .from(TQLTables.ATTACHMENT)
                                        .where(TQLTables.ATTACHMENT.testScriptResultId().in(partitionedTestExecutionStepIds))
                                        .fetch()),
                testExecutionStepIds);
    }

}
