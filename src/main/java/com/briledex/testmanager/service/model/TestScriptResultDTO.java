/*
 * Records the status and comment for one script step, identified by its index. Both index and
 * status are required.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.validation.OptionValueExists;
import com.briledex.testmanager.service.validation.Required;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TestScriptResultDTO {
	@Required
	public Integer index;

	@Required
	@OptionValueExists(group = OptionValueEntity.Group.TEST_RESULT_STATUS, projectField = "@inherit:projectKey")
	public String status;

	public String comment;
}
