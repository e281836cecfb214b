/*
 * Copies a Jira status's id and name; a null status throws NullPointerException.
 */
package com.briledex.testmanager.service.model;

import com.atlassian.jira.issue.status.Status;

public class IssueStatusDTO {
	public String id;
	public String name;

	public IssueStatusDTO(Status status) {
		this.id = status.getId();
		this.name = status.getName();
	}
}
