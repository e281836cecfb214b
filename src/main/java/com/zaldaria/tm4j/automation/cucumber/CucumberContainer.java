package com.zaldaria.tm4j.automation.cucumber;

import java.util.ArrayList;

/**
 * A Cucumber JSON report: its top level is an array of features.
 */
public class CucumberContainer extends ArrayList<CucumberFeature> {
}
