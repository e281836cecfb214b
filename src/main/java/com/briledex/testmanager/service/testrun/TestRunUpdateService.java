/*
 * Re-derives a test run's stored summary fields by delegating to a TestRunRules instance that the
 * constructor builds from the injected ActiveObjects and UserManager.
 */
package com.briledex.testmanager.service.testrun;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.rules.TestRunRules;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestRunUpdateService {

    private ActiveObjects activeObjects;
    private UserManager userManager;

    private final TestRunRules testRunRules;

    @Autowired
    public TestRunUpdateService(ActiveObjects activeObjects,
                                UserManager userManager) {
        this.activeObjects = activeObjects;
        this.userManager = userManager;

        // Built here rather than injected, so each service instance owns its own rules object.
        testRunRules = new TestRunRules(activeObjects, userManager);
    }

    public void update(TestRunEntity testRun) {
        // Every call delegates with false as the second argument; the service adds no checks of
        // its own.
        testRunRules.updateUnnormalizedFieldsSkippingStatusIfNull(testRun, false);
    }

}
