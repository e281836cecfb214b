/*
 * One history event: the user key, the date, the kind of event (HistoryType), and the changed
 * object, identified by HistorySource together with sourceId. The individual field changes are
 * ChangeHistoryItemEntity rows that point back here through getChangeHistory.
 */
package com.briledex.testmanager.model.activeobjects;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("ChangeHistory")
public interface ChangeHistoryEntity extends Entity {
    @OneToMany(reverse = "getChangeHistory")
    ChangeHistoryItemEntity[] getChangeHistoryItems();

    HistorySource getSource();

    void setSource(HistorySource source);

    /**
     * A plain Integer id; which kind of object it refers to is given by getSource.
     */
    Integer getSourceId();

    void setSourceId(Integer sourceId);

    HistoryType getType();

    void setType(HistoryType type);

    Date getHistoryDate();

    void setHistoryDate(Date historyDate);

    String getUserKey();

    void setUserKey(String userKey);

    enum HistorySource {
        TEST_PLAN, TEST_RUN, TEST_CASE
    }

    enum HistoryType {
        CREATE, UPDATE, ARCHIVE, UNARCHIVE, ATTACHMENT, ISSUE, TEST_CASE, CONFLUENCE_PAGE
    }
}
