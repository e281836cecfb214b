/*
 * Resolves Jira user keys to users through UserManager and keeps a required, non-null
 * DatabaseAccessor. Single lookups return the raw result, while list lookups drop unknown keys.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UserDAO {

    private final DatabaseAccessor databaseAccessor;
    private final UserManager userManager;

    @Autowired
    public UserDAO(
            DatabaseAccessor databaseAccessor,
            @ComponentImport UserManager userManager) {
        this.databaseAccessor = Objects.requireNonNull(databaseAccessor);
        this.userManager = userManager;
    }

    /**
     * Unknown keys are dropped and input order is kept, so three keys with one unknown give two
     * users.
     */
    public List<ApplicationUser> getUsersByKeys(List<String> userKeys) {
        return userKeys.stream()
                .map(userKey -> userManager.getUserByKey(userKey))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Unlike getUsersByKeys, this passes through whatever UserManager returns, which is null for
     * an unknown key.
     */
    public ApplicationUser getUserByKey(String userKey) {
        return userManager.getUserByKey(userKey);
    }

}
