/*
 * Records changes to a Confluence page link as page titles, fetched through ConfluenceAppLink
 * using the page id held on a ConfluencePageLinkEntity. The old title is fetched in
 * setOriginalValue and paired with the new title in addNewHistoryItem, so setOriginalValue must be
 * called first. A deletion records the deleted link's title as the old value and null as the new
 * one.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.net.ResponseException;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.service.ConfluenceAppLink;

import java.io.IOException;

/**
 * Updates ChangeHistories in case the value changes in {@link com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity}
 */
public class ConfluencePageLinksChangeHistoryMapper extends ChangeHistoryMapper {

	private final ConfluenceAppLink confluenceAppLink;

	public ConfluencePageLinksChangeHistoryMapper(
			ChangeHistoryHandler historyHandler, String fieldName) {
		super(historyHandler, fieldName);
		// Reflective callers look up this two-argument constructor; it takes the link service from
		// ComponentAccessor, while the three-argument constructor accepts a ready
		// ConfluenceAppLink.
		this.confluenceAppLink = new ConfluenceAppLink(
				ComponentAccessor.getComponent(ApplicationLinkService.class)
		);
	}

	public ConfluencePageLinksChangeHistoryMapper(ChangeHistoryHandler handler, String name, ConfluenceAppLink confluenceAppLink) {
		super(handler, name);
		this.confluenceAppLink = confluenceAppLink;
	}

	@Override
	public void setOriginalValue(Object originalValue) {
		this.originalValue = getPageTitle(originalValue);
	}

	@Override
	public void addNewHistoryItem(Object newValue) {
		historyHandler.addNewHistoryItem(fieldName, originalValue, getPageTitle(newValue));
	}

	@Override
	public void addDeletionHistoryItem(Object entity) {
		historyHandler.addNewHistoryItem(fieldName, getPageTitle(entity), null);
	}

	private String getPageTitle(Object confluencePageLinkEntity) {
		// A null entity gives null, so adding or removing a link produces a one-sided item.
		if(confluencePageLinkEntity == null){
			return null;
		}

		try {
			String pageId = ((ConfluencePageLinkEntity) confluencePageLinkEntity).getPageId();
			return confluenceAppLink.getPageTitle(pageId);
		} catch (ResponseException | CredentialsRequiredException | IOException e) {
			// A failed title fetch records the fixed text NOT_FOUND rather than failing the
			// mapping; if both sides fail, the handler drops the equal texts.
			return "NOT_FOUND";
		}
	}
}
