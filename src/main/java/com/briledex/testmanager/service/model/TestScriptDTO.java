/*
 * Describes a test script. It has a required type that must match a TestScriptEntity.Type value,
 * free text checked as a BDD script, and a list of steps that starts empty.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.service.validation.EnumValueExists;
import com.briledex.testmanager.service.validation.Required;
import com.briledex.testmanager.service.validation.ValidBDDScript;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TestScriptDTO {
	@Required
	@EnumValueExists(type = TestScriptEntity.Type.class)
	public String type;

	@ValidBDDScript
	public String text;

	public List<StepDTO> steps = new ArrayList<>();
}
