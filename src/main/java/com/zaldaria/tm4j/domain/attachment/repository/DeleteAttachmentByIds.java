/*
 * Deletes the ATTACHMENT rows whose primary id is in the given list. The list goes to
 * QueryUtils.deleteUsingPartitionFunction with a lambda that, for each id list the helper passes
 * in, runs one DELETE with an id IN filter through the DatabaseAccessor and returns the deleted
 * row count.
 */
package com.zaldaria.tm4j.domain.attachment.repository;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;

public class DeleteAttachmentByIds {

    protected static void run(DatabaseAccessor databaseAccessor, List<Integer> attachmentIds) {
        QueryUtils.deleteUsingPartitionFunction(partitionedAttachmentIds -> databaseAccessor.run(connection -> {
            long numDeleted = connection.delete(TQLTables.ATTACHMENT)
                    .where(TQLTables.ATTACHMENT.id().in(partitionedAttachmentIds))
                    .execute();
            return numDeleted;
        }), attachmentIds);
    }

}
