/*
 * Orders, renumbers, compares and filters test steps and step results. The sort methods sort in
 * place: they group by parameter set or step group when both sides have one and otherwise fall
 * back to the index. The collect, subtract and filter methods work on StepID values, which lets a
 * caller find the ids present in one list but not the other and then pick out the matching items.
 * setIndexes renumbers steps afterwards, and removeAtWhoSpanTag strips mention markup out of HTML.
 */
package com.briledex.testmanager.utils;

import com.zaldaria.tm4j.reports.dto.TestScriptResultReportDTO;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;
import com.briledex.testmanager.model.steps.synch.StepID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public class StepsUtils {

    public static void orderStepsByIndex(StepEntity[] steps) {
        Arrays.sort(steps, Comparator.comparing(StepEntity::getIndex));
    }

    public static void orderTestScriptResultsByIndex(TestScriptResultEntity[] steps) {
        Arrays.sort(steps, (step1, step2) -> {
            int i = 0;
            // Parameter set ids are compared only when both are present; if either is null the
            // pair is ordered by index alone, so results with and without a parameter set
            // interleave by index.
            if (step1.getParameterSetId() != null && step2.getParameterSetId() != null) {
                i = step1.getParameterSetId().compareTo(step2.getParameterSetId());
            }

            if (i == 0) {
                i = step1.getIndex().compareTo(step2.getIndex());
            }
            return i;
        });
    }

    public static void orderStepDecoratorByIndex(List<StepDecorator> steps) {
        steps.sort((step1, step2) -> {

            int i = 0;
            // Steps in different groups are ordered by group ID first, so group 3 index 5 comes
            // before group 7 index 0; when either side has no group, the index alone decides.
            if (step1.getStepGroup() != null && step2.getStepGroup() != null) {
                i = Integer.compare(step1.getStepGroup().getID(), step2.getStepGroup().getID());
            }

            if (i == 0) {
                i = Integer.compare(step1.getIndex(), step2.getIndex());
            }
            return i;
        });
    }

    public static List<TestScriptResultEntity> filterTestScriptResultsByStepIds(TestScriptResultEntity[] scriptResults, List<StepID> stepIdsToRemove) {
        List<TestScriptResultEntity> steps = new ArrayList<>();
        for (TestScriptResultEntity step : scriptResults) {
            // Keeps the results whose StepID appears in the given list, using equals in a linear
            // scan, so the cost grows with both sizes.
            if (stepIdsToRemove.contains(new StepID(step))) {
                steps.add(step);
            }
        }
        return steps;
    }

    public static List<StepDecorator> filterTestCaseStepsByStepIds(List<StepDecorator> testCaseSteps, List<StepID> stepIdsToAdd) {
        List<StepDecorator> steps = new ArrayList<>();
        for (StepDecorator step : testCaseSteps) {
            if (stepIdsToAdd.contains(new StepID(step))) {
                steps.add(step);
            }
        }
        return steps;
    }

    public static List<StepID> collectResultStepIds(TestScriptResultEntity[] testResultSteps) {
        List<StepID> ids = new ArrayList<>();
        for (TestScriptResultEntity testResultStep : testResultSteps) {
            ids.add(new StepID(testResultStep));
        }
        return ids;
    }

    public static List<StepID> collectTestCaseStepIds(List<StepDecorator> testCaseSteps) {
        List<StepID> ids = new ArrayList<>();
        for (StepDecorator testCaseStep : testCaseSteps) {
            ids.add(new StepID(testCaseStep));
        }
        return ids;
    }

    /**
     * Returns the ids of the first list that are absent from the second, keeping their order and
     * duplicates: [a,b,c] minus [b] gives [a,c].
     */
    public static List<StepID> subtract(List<StepID> stepIds1, List<StepID> stepIds2) {
        List<StepID> stepsToAdd = new ArrayList<>();
        for (StepID stepId : stepIds1) {
            if (!stepIds2.contains(stepId)) {
                stepsToAdd.add(stepId);
            }
        }
        return stepsToAdd;
    }

    public static boolean isCallToTest(StepEntity step) {
        return step.getTestCase() != null;
    }

    /**
     * Overwrites each step's index with its list position, 0 to size-1, so the list should already
     * be sorted and filtered.
     */
    public static void setIndexes(List<StepDecorator> steps) {
        IntStream.range(0, steps.size())
                .forEach(index -> steps.get(index).setIndex(index));
    }

    public static void orderTestScriptResultsByParameterAndIndex(List<TestScriptResultReportDTO> testScriptResults) {
        testScriptResults.sort((step1, step2) -> {

            int i = 0;
            if (step1.getParameterSetGroup() != null && step2.getParameterSetGroup() != null) {
                i = step1.getParameterSetGroup().compareTo(step2.getParameterSetGroup());
            }

            if (i == 0) {
                i = Long.compare(step1.getIndex().longValue(), step2.getIndex().longValue());
            }

            return i;
        });
    }


    public static String removeAtWhoSpanTag(String content) {

        // Blank or null content yields an empty string rather than null.
        if(StringUtils.isBlank(content)){
            return "";
        }

        String newContent = content;
        // Matches a span tag whose class is "atwho-inserted" and whose text is one character other
        // than '<' followed by characters without '/', up to the closing tag.
        Matcher atWhoSpanTagMatcher = Pattern.compile("<span\\s+[^>]*class=\\\"atwho-inserted\\\"\\s*[^>]*>[^<][^\\/]+<\\/span>").matcher(content);

        while (atWhoSpanTagMatcher.find()) {
            String atWhoSpanTag = atWhoSpanTagMatcher.group();
            // A greedy match from the first '>' to '</span' captures the text, so <span
            // class="atwho-inserted" id="m1">@user</span> yields "@user".
            Matcher tagContentMatcher = Pattern.compile(">.+<\\/span").matcher(atWhoSpanTag);
            if (tagContentMatcher.find()) {
                String value = tagContentMatcher.group().replaceFirst(">", "").replace("</span", "");
                // Matching runs on the original content while replacements go into the working
                // copy, and replace swaps every identical copy of the tag at once.
                newContent = newContent.replace(atWhoSpanTag, value);
            }
        }

        return newContent;
    }

}
