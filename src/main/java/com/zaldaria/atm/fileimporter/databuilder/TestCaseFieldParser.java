/*
 * Maps each importable test case field to the code that writes a raw cell value into a
 * TestCaseElement, one enum constant per field. Constants are looked up by field name, the lower
 * camel form of the constant name. Most setters first clean the value, which turns blank text into
 * null. The three script kinds compete for one TestScriptElement: plain text or BDD is set only
 * while no non-empty script exists, and step columns build or extend a steps script unless a
 * non-empty plain script is already there. Step columns share the last step until its index is
 * set, so several columns of one row fill a single step.
 */
package com.zaldaria.atm.fileimporter.databuilder;

import com.zaldaria.atm.fileimporter.BuilderUtils;
import com.zaldaria.atm.fileimporter.datamapping.ExcelLabelHandler;
import com.zaldaria.atm.fileimporter.elements.IssueElement;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptStepElement;
import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public enum TestCaseFieldParser {
    NAME {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            testCaseElement.setName(trimValue(value));
        }
    },
    OBJECTIVE {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            testCaseElement.setObjective(trimRichTextValue(value));
        }
    },
    PRECONDITION {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            testCaseElement.setPrecondition(trimRichTextValue(value));
        }
    },
    FOLDER {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            // Each path segment is trimmed and empty segments are dropped, so " A / /B " becomes
            // "A/B"; a blank value sets the folder to null.
            String folder = trimValue(value);
            if (folder != null && !folder.isEmpty()) {
                String[] split = folder.split("/");
                ArrayList<String> validFolderNames = new ArrayList<>();
                for (int i = 0; i < split.length; i++) {
                    split[i] = trimValue(split[i]);
                    if (split[i] != null) {
                        validFolderNames.add(split[i]);
                    }
                }
                folder = Joiner.on("/").join(validFolderNames);
            }
            testCaseElement.setFolder(folder);
        }
    },
    PRIORITY_ID {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            testCaseElement.setPriority(trimValue(value));
        }
    },
    STATUS_ID {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            testCaseElement.setStatus(trimValue(value));
        }
    },
    COMPONENT_ID {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            testCaseElement.setComponent(trimValue(value));
        }
    },
    ESTIMATED_TIME {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            String trimmedValue = trimValue(value);
            // Blank input leaves the estimated time unchanged instead of clearing it.
            if (trimmedValue == null || trimmedValue.isEmpty()) return;
            // Whole numbers, with or without a trailing ".0", are multiplied by 1000, so "15.0" is
            // stored as "15000"; any other text, such as "1.5", is stored as given.
            if (integerRegex.matcher(trimmedValue).matches()) {
                Integer intValue = Double.valueOf(value).intValue() * 1000;
                testCaseElement.setEstimatedTime(intValue.toString());
            } else {
                testCaseElement.setEstimatedTime(value);
            }
        }
    },
    OWNER {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            testCaseElement.setOwner(trimValue(value));
        }
    },
    OWNER_ACCOUNT_ID {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            testCaseElement.setOwnerAid(trimValue(value));
        }
    },
    LABELS {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            testCaseElement.setLabels(ExcelLabelHandler.handleLabelsValue(trimValue(value)));
        }
    },
    COVERAGE {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            String trimmedValue = trimValue(value);
            if (trimmedValue == null || trimmedValue.isEmpty()) return;
            // Issue keys are comma separated; each is trimmed, blank entries are skipped, and keys
            // are appended to any already present, e.g. "A-1, ,A-2" adds two issues.
            String[] split = trimmedValue.split(",");
            for (int i = 0; i < split.length; i++) {
                String issueKey = trimValue(split[i]);
                if (issueKey != null) {
                    IssueElement issueElement = new IssueElement();
                    issueElement.setKey(issueKey);
                    testCaseElement.getIssues().add(issueElement);
                }
            }
        }
    },
    TEST_SCRIPT_PLAIN_TEXT {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            // Yields to a script that already has content, so whichever script column comes first
            // with a value wins; an empty script, even a steps one, is replaced.
            if (!isNullOrEmpty(testCaseElement.getTestScriptElement())) {
                return;
            }
            TestScriptElement plainTextTestScript = new TestScriptElement();
            plainTextTestScript.setType(PLAIN);
            plainTextTestScript.setDetails(trimRichTextValue(value));
            testCaseElement.setTestScriptElement(plainTextTestScript);
        }
    },
    TEST_SCRIPT_BDD {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            if (!isNullOrEmpty(testCaseElement.getTestScriptElement())) {
                return;
            }
            TestScriptElement bddTestScript = new TestScriptElement();
            bddTestScript.setType(BDD);
            // Unlike plain text, BDD details are stored untrimmed, with newlines kept.
            bddTestScript.setDetails(value);
            testCaseElement.setTestScriptElement(bddTestScript);
        }
    },
    TEST_SCRIPT_STEP_BY_STEP_DESCRIPTION {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            TestScriptElement scriptElement = getTestScriptElement(testCaseElement);
            // A non-empty plain script blocks step columns; an empty plain one has already been
            // swapped for a new steps script by getTestScriptElement.
            if (scriptElement.getType().equals(PLAIN)) {
                return;
            }
            TestScriptStepElement stepElement = getStepElement(scriptElement);
            stepElement.setDescription(trimRichTextValue(value));
            // Reattaches the script because getTestScriptElement may have returned a new one that
            // is not yet on the test case.
            setTestScriptElement(testCaseElement, scriptElement, stepElement);
        }
    },
    TEST_SCRIPT_STEP_BY_STEP_TEST_DATA {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            TestScriptElement scriptElement = getTestScriptElement(testCaseElement);
            if (scriptElement.getType().equals(PLAIN)) {
                return;
            }
            TestScriptStepElement stepElement = getStepElement(scriptElement);
            stepElement.setTestData(trimRichTextValue(value));
            setTestScriptElement(testCaseElement, scriptElement, stepElement);
        }
    },
    TEST_SCRIPT_STEP_BY_STEP_EXPECTED_RESULT {
        @Override
        public void setValue(TestCaseElement testCaseElement, String value) {
            TestScriptElement scriptElement = getTestScriptElement(testCaseElement);
            if (scriptElement.getType().equals(PLAIN)) {
                return;
            }
            TestScriptStepElement stepElement = getStepElement(scriptElement);
            stepElement.setExpectedResult(trimRichTextValue(value));
            setTestScriptElement(testCaseElement, scriptElement, stepElement);
        }
    };

    /**
     * value is the raw cell text and may be null for an empty cell; each implementation handles
     * null itself.
     */
    public abstract void setValue(TestCaseElement testCaseElement, String value);

    public String getFieldName() {
        // E.g. TEST_SCRIPT_PLAIN_TEXT yields "testScriptPlainText", the form stored in a mapping's
        // matchedFieldName.
        return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, this.name());
    }

    public static TestCaseFieldParser getParser(String fieldName) {
        String enumName = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, fieldName);
        // valueOf throws IllegalArgumentException when the converted name matches no constant.
        return valueOf(enumName);
    }

    private static void setTestScriptElement(TestCaseElement testCaseElement, TestScriptElement scriptElement, TestScriptStepElement stepElement) {
        if (scriptElement.getSteps() == null) {
            scriptElement.setSteps(new ArrayList<>());
        }
        // Keeps a step from being added twice when several columns of one row fill it.
        if (!scriptElement.getSteps().contains(stepElement)) {
            scriptElement.getSteps().add(stepElement);
        }
        testCaseElement.setTestScriptElement(scriptElement);
    }

    private static TestScriptStepElement getStepElement(TestScriptElement scriptElement) {
        // Returns the last step only while its index is null, meaning it was started in the
        // current row. ExcelDataBuilder sets indexes after each row, so the next row gets a new
        // step. E.g. a description and an expected result in one row share a step, while the next
        // row's description starts another.
        if (scriptElement.getSteps() != null && !scriptElement.getSteps().isEmpty()) {
            TestScriptStepElement lastStep = scriptElement.getSteps().get(scriptElement.getSteps().size() - 1);
            if (lastStep.getIndex() != null) {
                return new TestScriptStepElement();
            }
            return lastStep;
        }
        return new TestScriptStepElement();
    }

    private static TestScriptElement getTestScriptElement(TestCaseElement testCaseElement) {
        TestScriptElement testScriptElement = testCaseElement.getTestScriptElement();
        // Starts a fresh steps script when there is none or only an empty plain one; the new
        // script is not attached to the test case here.
        if (testScriptElement == null || (testScriptElement.getType().equals(PLAIN) && isNullOrEmpty(testScriptElement))) {
            TestScriptElement scriptElement = new TestScriptElement();
            scriptElement.setType(STEPS);
            scriptElement.setSteps(new ArrayList<>());
            return scriptElement;
        }
        return testScriptElement;
    }

    private static boolean isNullOrEmpty(TestScriptElement testScriptElement) {
        if (testScriptElement == null) {
            return true;
        }
        // Plain and BDD scripts are empty when their details are null or empty; a steps script is
        // empty when no step has a non-blank description, test data or expected result.
        if (testScriptElement.getType().equals(PLAIN) || testScriptElement.getType().equals(BDD)) {
            return testScriptElement.getDetails() == null || testScriptElement.getDetails().isEmpty();
        } else {
            if (testScriptElement.getSteps() == null || testScriptElement.getSteps().isEmpty()) {
                return true;
            }
            for (TestScriptStepElement testScriptStepElement : testScriptElement.getSteps()) {
                if (StringUtils.isNotBlank(testScriptStepElement.getDescription())
                        || StringUtils.isNotBlank(testScriptStepElement.getTestData())
                        || StringUtils.isNotBlank(testScriptStepElement.getExpectedResult())) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String trimRichTextValue(String value) {
        String trimmedValue = trimValue(value);
        // Turns each newline into an HTML break so multi-line cell text keeps its lines; blank
        // input stays null.
        return trimmedValue == null ? null : trimmedValue.replaceAll("\\n", "<br />");
    }

    public static final String STEPS = "steps";
    public static final String PLAIN = "plain";
    public static final String BDD = "bdd";

    /**
     * Matches digit runs with an optional ".0" suffix, e.g. "30" and "30.0" but not "30.5" or
     * "-1".
     */
    private static final Pattern integerRegex = Pattern.compile("\\d+(\\.0)?");

    public static String trimValue(String value) {
        if (value == null) {
            return null;
        }
        String trimmedValue = value.trim();
        // Whitespace-only values become null, so the setters treat them as absent.
        if (trimmedValue.isEmpty()) {
            return null;
        }
        return BuilderUtils.replaceNullCharacter(trimmedValue);
    }
}
