/*
 * Extracts a condition's field name. A double-quoted name is taken when the condition starts with
 * a quote; otherwise the first run of allowed characters is taken. Names that keep their quotes
 * count as custom fields. setName can replace the parsed name afterwards.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KQLField {

  /**
   * Letters, digits, _)-*(@+? and a ! not followed by =, so in "a!=1" the name stops at "a"; a
   * space also ends it.
   */
  public static final String REGULAR_FIELD_PATTERN = "(?:[a-zA-Z0-9_)\\-*(@+?]|!(?!=))+";
  public static final String COMPOSED_FIELD_NAME_PATTERN = "\\\"{1}[^\\\"]+\\\"{1}";

  private String name;

  public KQLField(String kqlCondition) {
    this.name = extractFieldWithAliasFromCondition(kqlCondition);
  }

  private String extractFieldWithAliasFromCondition(String kqlCondition) {
    // The composed pattern keeps the quotes in the name, which isCustomField and
    // getCustomFieldName rely on.
    if (kqlCondition.startsWith("\""))
      return extractFieldWithPattern(kqlCondition, COMPOSED_FIELD_NAME_PATTERN);

    return extractFieldWithPattern(kqlCondition, REGULAR_FIELD_PATTERN);
  }

  private String extractFieldWithPattern(String kqlCondition, String pattern) {
    Pattern fieldPattern = Pattern.compile(pattern);
    Matcher fieldMatcher = fieldPattern.matcher(kqlCondition);

    if (fieldMatcher.find()) {
      return fieldMatcher.group();
    }

    // Reached only when no allowed character occurs anywhere in the condition.
    throw new RuntimeException("Error executing KQL: \'" + kqlCondition + "\'");
  }

  public String getName() {
    return name;
  }

  public boolean isCustomField() {
    return name.contains("\"");
  }

  public String getCustomFieldName() {
    return getName().replaceAll("\"", "");
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isFolder() {
    return name.startsWith("folder");
  }
}
