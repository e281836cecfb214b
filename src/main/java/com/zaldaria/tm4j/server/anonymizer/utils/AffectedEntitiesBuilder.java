/*
 * Builds the fixed list of entity kinds that a user-key change reports to Jira's anonymization
 * flow, with one ANONYMIZE entry per kind. Each entry pairs a description key with a display key
 * formed by appending .URL.DISPLAY to it. Each entry also links to a URI from getUri, which builds
 * a fresh URI for every entry.
 */
package com.zaldaria.tm4j.server.anonymizer.utils;

import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityLink;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AffectedEntitiesBuilder {
	private static final Logger log = LoggerFactory.getLogger(AffectedEntitiesBuilder.class);

	/**
	 * The list has twelve entries and is the same on every call. numberOfOccurrences is 1 for each
	 * entry and is not counted from stored data, so it does not show how many records a user has.
	 * The result is an immutable Guava list, so callers cannot add or remove entries.
	 */
	public static Collection<AffectedEntity> buildForUserKeyChangeEvent() {
		return ImmutableList.of(
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.TEST_CASE")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.TEST_CASE.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.TEST_CYCLE")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.TEST_CYCLE.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.TEST_PLAN")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.TEST_PLAN.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.FOLDER")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.FOLDER.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.CUSTOM_FIELD_VALUE")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.CUSTOM_FIELD_VALUE.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.TEST_RESULT")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.TEST_RESULT.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.CHANGE_HISTORY")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.CHANGE_HISTORY.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.PERMISSION")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.PERMISSION.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.COMMENT")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.COMMENT.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.SAVED_FILTER")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.SAVED_FILTER.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.SAVED_REPORT")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.SAVED_REPORT.URL.DISPLAY"))
						.build(),
				AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
						.descriptionKey("KTM.ENTITY.CHANGE_HISTORY_ITEM")
						.numberOfOccurrences(1L)
						.link(new AffectedEntityLink(getUri(), "KTM.ENTITY.CHANGE_HISTORY_ITEM.URL.DISPLAY"))
						.build()
		);
	}

	/**
	 * Parses a constant address into a new URI on each call. On a URISyntaxException it logs a
	 * warning and returns null, and buildForUserKeyChangeEvent passes that value straight into
	 * AffectedEntityLink.
	 */
	private static URI getUri() {
		try {
			return new URI("http://www.atlassian.com");
		} catch (URISyntaxException e) {
			log.warn("Exception during URI parsing", e);
			return null;
		}
	}

}
