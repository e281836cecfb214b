/*
 * Eagerly preloaded entity that links a test case to an external page, identified by an
 * application id and a page id; the test case setter carries @DeleteEntityOnSettingNull.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.DeleteEntityOnSettingNull;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("confluencePageLink")
@Preload
public interface ConfluencePageLinkEntity extends Entity {
    String getAppId();
    void setAppId(String appId);

    String getPageId();
    void setPageId(String pageId);

    TestCaseEntity getTestCase();

    @DeleteEntityOnSettingNull
    void setTestCase(TestCaseEntity testCase);
}
