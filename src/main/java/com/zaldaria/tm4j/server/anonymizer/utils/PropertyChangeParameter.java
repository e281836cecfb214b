/*
 * Holds an immutable pair of strings, set once in the constructor and accepted as given, null
 * included.
 */
package com.zaldaria.tm4j.server.anonymizer.utils;

/**
 * One user key change: every value equal to the source is to be replaced by the target.
 */
public class PropertyChangeParameter {

	private final String source;
	private final String target;

	public PropertyChangeParameter(String source, String target) {
		this.source = source;
		this.target = target;
	}

	public String getSource() {
		return source;
	}

	public String getTarget() {
		return target;
	}
}
