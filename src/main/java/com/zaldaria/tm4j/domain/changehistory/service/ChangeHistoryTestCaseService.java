/*
 * Records an unarchive change-history entry for each given test case id, stamping all of them with
 * the same current UTC time and the key of the user making the request. The timestamp and user key
 * are resolved once before the loop, then each id is passed with them to ChangeHistoryRepository,
 * one insert per id.
 */
package com.zaldaria.tm4j.domain.changehistory.service;

import com.zaldaria.tm4j.domain.changehistory.repository.ChangeHistoryRepository;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.utils.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChangeHistoryTestCaseService {

    private final ChangeHistoryRepository changeHistoryRepository;

    private final UserManager userManager;

    @Autowired

    public ChangeHistoryTestCaseService(ChangeHistoryRepository changeHistoryRepository, UserManager userManager) {
        this.changeHistoryRepository = changeHistoryRepository;
        this.userManager = userManager;
    }

    public void registerTestCasesAsUnarchived(List<Integer> testCaseIds) {
        final Date timestamp = getTimestamp();
        final String userKey = getUserKey();

        // The user key is looked up before the loop, so a request without a remote user fails even
        // when the list is empty and nothing would be inserted.
        testCaseIds.forEach(testCaseId -> unarchiveSingleTestCase(timestamp, userKey, testCaseId));
    }

    private void unarchiveSingleTestCase(Date timestamp, String userKey, Integer testCaseId) {
        changeHistoryRepository.registerTestCaseAsUnarchived(testCaseId, userKey, timestamp);
    }

    private Date getTimestamp() {
        return DateUtils.getCurrentUTCDate();
    }

    private String getUserKey() {
        // Throws NullPointerException when getRemoteUserKey returns null, before any row is
        // written.
        UserKey remoteUserKey = Objects.requireNonNull(userManager.getRemoteUserKey());
        return remoteUserKey.getStringValue();
    }
}
