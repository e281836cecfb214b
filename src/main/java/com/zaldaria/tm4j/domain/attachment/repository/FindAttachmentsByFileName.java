/*
 * Returns every attachment whose stored file name equals the given one, in a single query with no
 * id partitioning. AttachmentDeleteService calls it to see whether other attachment rows still
 * share a file on disk before removing that file. Each row comes back as an
 * AttachmentProjectionDTO with id, fileName, name and temporary.
 */
package com.zaldaria.tm4j.domain.attachment.repository;

import com.zaldaria.tm4j.domain.common.dto.AttachmentProjectionDTO;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.types.Projections;

import java.util.List;

public class FindAttachmentsByFileName {

    protected static List<AttachmentProjectionDTO> run(DatabaseAccessor databaseAccessor, String fileName) {
        return databaseAccessor.run(connection ->
                connection.select(
                        Projections.bean(AttachmentProjectionDTO.class, TQLTables.ATTACHMENT.id()
                                .as("id"), TQLTables.ATTACHMENT.fileName().as("fileName"), TQLTables.ATTACHMENT.name()
                                .as("name"), TQLTables.ATTACHMENT.temporary()
                                .as("temporary"))
                )
                        .from(TQLTables.ATTACHMENT)
                        .where(TQLTables.ATTACHMENT.fileName().eq(fileName))
                        .fetch());
    }

}
