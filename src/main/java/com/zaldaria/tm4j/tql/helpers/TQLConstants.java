/*
 * Holds the fixed value sets TQL uses as nested enums: folder types, custom field types, custom
 * field categories and option value groups. Declaration order fixes each constant's ordinal(), so
 * reordering constants changes those values.
 */
package com.zaldaria.tm4j.tql.helpers;

/**
 * Static constants used by TQL
 *
 */
public class TQLConstants {
    public enum FolderType {
        TEST_CASE,
        TEST_SET,
        TEST_RUN,
    }
    public enum CustomFieldType {
        CHECKBOX,
        DATE,
        DECIMAL,
        NUMBER,
        SINGLE_LINE_TEXT,
        MULTI_LINE_TEXT,
        USER_LIST,
        SINGLE_CHOICE_SELECT_LIST,
        MULTI_CHOICE_SELECT_LIST
    }
    public enum CustomFieldCategory {
        TEST_CASE,
        TEST_PLAN,
        TEST_RUN,
        TEST_EXECUTION,
    }
    public enum OptionValueGroup {
        TEST_RESULT_STATUS,
        TEST_CASE_PRIORITY,
        TEST_CASE_CATEGORY,
        TEST_CASE_STATUS,
        ITERATION,
        ENVIRONMENT,
        TEST_RUN_STATUS,
        TEST_PLAN_STATUS,
    }
}
