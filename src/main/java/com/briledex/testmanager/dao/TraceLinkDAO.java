/*
 * Base class for trace link DAOs: holds the DatabaseAccessor that subclasses query through, and
 * maps the fixed system keys COVERAGE, BLOCKS and RELATED to the ids of their type rows.
 */
package com.briledex.testmanager.dao;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.querydsl.sql.SQLQuery;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK_TYPE;

abstract class TraceLinkDAO {

    final DatabaseAccessor databaseAccessor;

    TraceLinkDAO(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    Integer getCoverageTraceLinkTypeId() {
        return getTraceLinkTypeId(TraceLinkTypeEntity.SystemKey.COVERAGE);
    }

    Integer getBlocksTraceLinkTypeId() {
        return getTraceLinkTypeId(TraceLinkTypeEntity.SystemKey.BLOCKS);
    }

    Integer getRelatedTraceLinkTypeId() {
        return getTraceLinkTypeId(TraceLinkTypeEntity.SystemKey.RELATED);
    }

    /**
     * Each call runs a fresh query on the enum's name and takes the first row. An empty result
     * makes get(0) throw IndexOutOfBoundsException, and if several rows match, the first one
     * returned is used.
     */
    private Integer getTraceLinkTypeId(TraceLinkTypeEntity.SystemKey traceLinkTypeSystemKey) {
        return databaseAccessor.run(connection ->
                ((SQLQuery<Integer>) connection
                        .select(TRACE_LINK_TYPE.id())
                        .from(TRACE_LINK_TYPE)
                        .where(TRACE_LINK_TYPE.systemKey().eq(traceLinkTypeSystemKey.name())))
                        .fetch()
                        .get(0));
    }


}
