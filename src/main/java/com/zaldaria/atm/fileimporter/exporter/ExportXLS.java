/*
 * Writes the test cases of a project root to a one-sheet streaming spreadsheet: a header row, then
 * one or more rows per test case. build lays out cells through a shared cursor (currentRow,
 * currentCellNumber, currentRowNumber), which each helper moves forward. exportToFile writes the
 * workbook and then disposes it, so build must run first and exportToFile only once. The columns
 * are fixed at construction from the sorted custom field and step custom field names gathered
 * across all test cases. Each test case skips the columns it lacks, so its cells line up with the
 * header. Step scripts put each step on its own row under the step columns, while plain-text and
 * BDD scripts jump over those columns to their own.
 */
package com.zaldaria.atm.fileimporter.exporter;

import com.zaldaria.atm.fileimporter.elements.CustomFieldElement;
import com.zaldaria.atm.fileimporter.elements.IssueElement;
import com.zaldaria.atm.fileimporter.elements.PageLinkElement;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptStepElement;
import com.zaldaria.atm.fileimporter.utils.EstimatedTimeHistoryFormatter;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.htmlparser.jericho.Source;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportXLS {

    public static final String WORD_JOINER_CHAR = "\u2060";
    public static final String EMPTY_STRING = "";
    /**
     * Spreadsheet limit for the text in one cell; limitCellLength cuts longer values to this many
     * characters.
     */
    private static final int MAX_CELL_LENGTH = 32767;
    private static final String STEP_BY_STEP_HEADER_PREFIX = "Test Script (Step-by-Step) - ";
    private static final String ACCOUNT_ID_SUFFIX = " (Account Id)";
    private static final String OWNER_ACCOUNT_ID = "Owner (Account Id)";
    /**
     * Leading columns in header order; buildTestCase writes values in this same order, so adding
     * or moving a name here needs the matching change there.
     */
    private final List<String> FIELDS = Arrays.asList(
            "Key", "Name", "Status", "Precondition", "Objective", "Folder", "Priority",
            "Component", "Labels", "Owner", OWNER_ACCOUNT_ID,"Estimated Time", "Coverage (Issues)", "Coverage (Pages)");
    /**
     * Three columns; the size of this list is also the offset the plain-text and BDD helpers use
     * to skip the step columns.
     */
    private final List<String> STEP_BY_STEP_FIELDS = Arrays.asList(
            "Test Script (Step-by-Step) - Step",
            "Test Script (Step-by-Step) - Test Data",
            "Test Script (Step-by-Step) - Expected Result");
    private final List<String> PLAIN_TEXT_FIELDS = Arrays.asList("Test Script (Plain Text)");
    private final List<String> BDD_FIELDS = Arrays.asList("Test Script (BDD)");

    private final ProjectRoot projectRoot;
    private final List<String> sortedCustomFieldNames;
    private final List<String> sortedStepCustomFieldNames;
    /**
     * Column cursor: addCellToCurrentRow writes here and advances it, while the plain-text, BDD
     * and account-id writes leave it in place.
     */
    private Integer currentCellNumber = 0;
    /**
     * Index of the next row to create; rows are only ever created in increasing order and never
     * revisited, which the streaming workbook needs because rows flushed out of its memory window
     * cannot be reached again.
     */
    private Integer currentRowNumber = 0;
    private Row currentRow;
    private final Sheet sheet;
    private final Workbook wb;
    /**
     * Controls three things together: the owner account id column, the account id cell in
     * buildTestCase, and the extra "(Account Id)" custom field columns.
     */
    private boolean addOwnerAid;

    public ExportXLS(final ProjectRoot projectRoot, boolean addOwnerAid) {
        this.addOwnerAid = addOwnerAid;
        this.projectRoot = projectRoot;
        // Must come after the addOwnerAid assignment, because sortedCustomFieldNames reads that
        // flag to decide whether to add account id columns.
        this.sortedCustomFieldNames = sortedCustomFieldNames(projectRoot);
        this.sortedStepCustomFieldNames = sortedStepCustomFieldNames(projectRoot);

        // The streaming workbook keeps only a window of recent rows in memory and flushes older
        // ones to temporary files, which dispose in exportToFile removes.
        this.wb = new SXSSFWorkbook();
        this.sheet = wb.createSheet();
    }

    public ExportXLS(final ProjectRoot projectRoot) {
        this(projectRoot, false);
    }

    /**
     * Row 0 is the header and row 1 is opened for the first test case; each script builder opens
     * the next row itself, so the loop only resets the column. Calling build twice would add a
     * second header below the data.
     */
    public ExportXLS build() {
        buildHeader();
        createNewRow();
        for (TestCaseElement testCase : projectRoot.testCases) {
            buildTestCase(testCase);
            resetCurrentCellNumber();
        }
        return this;
    }

    /**
     * The workbook is disposed even if writing fails, which deletes its temporary files; after
     * that it cannot be written again.
     */
    public File exportToFile(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        } finally {
            ((SXSSFWorkbook) wb).dispose();
        }
        return file;
    }

    private void buildHeader() {
        createNewRow();
        // The owner account id header is kept only when addOwnerAid is set, matching the
        // conditional cell in buildTestCase.
        List<String> fields = addOwnerAid ? FIELDS : FIELDS.stream().filter(f -> !f.equals(OWNER_ACCOUNT_ID)).collect(Collectors.toList());
        for (String fieldName : fields) {
            addCellToCurrentRow(fieldName);
        }
        for (String customFieldName : sortedCustomFieldNames) {
            addCellToCurrentRow(customFieldName);
        }
        for (String fieldName : STEP_BY_STEP_FIELDS) {
            addCellToCurrentRow(fieldName);
        }
        // Step custom field names get the step prefix, e.g. "Env" becomes "Test Script
        // (Step-by-Step) - Env".
        sortedStepCustomFieldNames.forEach(customFieldName -> addCellToCurrentRow(STEP_BY_STEP_HEADER_PREFIX + customFieldName));
        PLAIN_TEXT_FIELDS.forEach(this::addCellToCurrentRow);
        BDD_FIELDS.forEach(this::addCellToCurrentRow);

        // Leaves the cursor at column 0, ready for the row that build opens next.
        resetCurrentCellNumber();
    }

    private void buildTestCase(TestCaseElement testCase) {
        addCellToCurrentRow(testCase.getKey());
        addCellToCurrentRow(testCase.getName());
        addCellToCurrentRow(testCase.getStatus());
        addCellToCurrentRow(convertToPlainText(testCase.getPrecondition()));
        addCellToCurrentRow(convertToPlainText(testCase.getObjective()));

        // The folder gets a leading slash, e.g. "Regression/Login" becomes "/Regression/Login". A
        // missing folder still writes an empty cell so that later columns stay aligned.
        if (testCase.getFolder() != null) {
            addCellToCurrentRow("/" + testCase.getFolder());
        } else {
            addCellToCurrentRow(EMPTY_STRING);
        }

        addCellToCurrentRow(testCase.getPriority());
        addCellToCurrentRow(testCase.getComponent());
        addCellToCurrentRow(Joiner.on(", ").join(testCase.getLabels()));
        addCellToCurrentRow(testCase.getOwner());

        if (addOwnerAid) {
            addCellToCurrentRow(testCase.getOwnerAid());
        }

        // The estimated time is parsed as an integer before formatting. A non-numeric value throws
        // NumberFormatException and stops the build; null writes an empty cell.
        addCellToCurrentRow(testCase.getEstimatedTime() != null ?
                EstimatedTimeHistoryFormatter.format(Integer.parseInt(testCase.getEstimatedTime())) : EMPTY_STRING);

        addIssuesToCurrentRow(testCase);
        addConfluencePagesToCurrentRow(testCase);
        addCustomFieldsToCurrentRow(sortedCustomFieldNames, testCase.getCustomFields());

        // Only the exact types "steps" and "bdd" are handled specially; every other type is
        // written as plain text.
        if (testCase.getTestScriptElement().getType().equals("steps")) {
            buildSteps(testCase);
        } else if (testCase.getTestScriptElement().getType().equals("bdd")) {
            buildBddText(testCase);
        } else {
            buildPlainText(testCase);
        }
    }

    private String convertToPlainText(String htmlText) {
        // Null and empty values pass through unchanged, so absent values stay blank cells.
        if(htmlText == null || htmlText.isEmpty()) {
            return htmlText;
        }
        // strip word joiner characters before parsing the html
        Source source = new Source(htmlText.replace(WORD_JOINER_CHAR, ""));
        // The Jericho renderer turns the markup into readable text, and the fixed "\n" keeps line
        // breaks independent of the platform.
        return source.getRenderer().setNewLine("\n").toString();
    }

    private void buildPlainText(TestCaseElement testCase) {
        addPlainTextCellToCurrentRow(convertToPlainText(testCase.getTestScriptElement().getDetails()));
        createNewRow();
    }

    private void buildBddText(TestCaseElement testCase) {
        addBDDCellToCurrentRow(testCase.getTestScriptElement().getDetails());
        createNewRow();
    }

    private void buildSteps(TestCaseElement testCase) {
        // Remembers where the step columns start, just after the custom field columns, so every
        // step row writes under the same headers. The first step shares the test case row; later
        // steps get rows whose leading columns stay empty.
        int stepsStartCellNumber = currentCellNumber;
        for (TestScriptStepElement step : testCase.getTestScriptElement().getSteps()) {
            addCellToCurrentRow(convertToPlainText(step.getDescription()));
            addCellToCurrentRow(convertToPlainText(step.getTestData()));
            addCellToCurrentRow(convertToPlainText(step.getExpectedResult()));
            addCustomFieldsToCurrentRow(sortedStepCustomFieldNames, step.getCustomFields());
            // Rewinds to the step start before opening the next row; without it the next step
            // would continue further to the right.
            currentCellNumber = stepsStartCellNumber;
            createNewRow();
        }
        // With no steps the loop opens no row, so one is opened here for the next test case.
        if (testCase.getTestScriptElement().getSteps().isEmpty()) {
            createNewRow();
        }
    }

    private void addConfluencePagesToCurrentRow(TestCaseElement testCase) {
        // A null page list is treated as empty, which gives an empty cell; titles are joined with
        // ", ".
        final List<PageLinkElement> pages = testCase.getConfluencePageLinks() != null ? testCase.getConfluencePageLinks() : new ArrayList<>();
        Collection<String> pageNames = Collections2.transform(pages, new Function<PageLinkElement, String>() {
            @Nullable
            @Override
            public String apply(@Nullable PageLinkElement pageLinkElement) {
                return pageLinkElement.getTitle();
            }
        });
        addCellToCurrentRow(Joiner.on(", ").join(pageNames));
    }

    private void addIssuesToCurrentRow(TestCaseElement testCase) {
        // A null issue list is treated as empty; keys are joined with ", ", e.g. two issues give
        // "KEY-1, KEY-2".
        final List<IssueElement> issues = testCase.getIssues() != null ? testCase.getIssues() : new ArrayList<>();
        Collection<String> issueKeys = Collections2.transform(issues, new Function<IssueElement, String>() {
            @Nullable
            @Override
            public String apply(@Nullable IssueElement issueElement) {
                return issueElement.getKey();
            }
        });
        addCellToCurrentRow(Joiner.on(", ").join(issueKeys));
    }

    private void addCustomFieldsToCurrentRow(List<String> customFieldNames, List<CustomFieldElement> customFields) {
        // Sorts the caller's list in place by name, so the test case's or step's own custom field
        // list is reordered.
        Collections.sort(customFields, Comparator.comparing(CustomFieldElement::getName));
        // Walks the column names rather than the fields, advancing the cursor once per name, so
        // fields whose name is not a column are ignored.
        for (String customFieldName : customFieldNames) {
            Optional<CustomFieldElement> customFieldByName = customFields.stream()
                    .filter(cf -> cf.getName().equals(customFieldName))
                    .findFirst();

            if (customFieldByName.isPresent()) {
                CustomFieldElement customField = customFieldByName.get();
                addCellToCurrentRow(customField.isRichText() ?
                        convertToPlainText(customField.getValue()) : customField.getValue());

                // The account id is written one column past the value without advancing. The next
                // name in the list, "<name> (Account Id)", matches no field, so the else branch
                // steps past that column.
                if (addOwnerAid && customFieldNames.contains(customFieldName + ACCOUNT_ID_SUFFIX)) {
                    Optional.ofNullable(customField.getValueAid())
                            .ifPresent(userAid -> currentRow.createCell(currentCellNumber).setCellValue(userAid));
                }

            } else {
                // No value for this column: leave the cell empty but still advance, so later
                // columns stay aligned.
                currentCellNumber++;
            }
        }
    }

    private List<String> sortedCustomFieldNames(ProjectRoot projectRoot) {
        // The set drops names repeated across test cases. Sorting then uses natural String order,
        // which is case-sensitive, e.g. "Zeta" sorts before "alpha".
        Set<String> customFieldNames = new HashSet<>();
        for (TestCaseElement testCase : projectRoot.testCases) {
            for (CustomFieldElement customField : testCase.getCustomFields()) {
                customFieldNames.add(customField.getName());

                if (addOwnerAid) {
                    // An account id column is added only when some field with that name has a
                    // non-null account id, e.g. "Reviewer" adds "Reviewer (Account Id)".
                    Optional.ofNullable(customField.getValueAid())
                            .ifPresent(userAid -> customFieldNames.add(customField.getName() + ACCOUNT_ID_SUFFIX));
                }
            }
        }
        List<String> sortedCustomFieldNames = new ArrayList<>(customFieldNames);
        Collections.sort(sortedCustomFieldNames);
        return sortedCustomFieldNames;
    }

    private List<String> sortedStepCustomFieldNames(ProjectRoot projectRoot) {
        // Skips null scripts, step lists and custom field lists; distinct plus sorted gives one
        // column per name across all steps of all test cases.
        return projectRoot.testCases.stream()
                .filter(testCase -> testCase.getTestScriptElement() != null && testCase.getTestScriptElement().getSteps() != null)
                .map(testCase -> testCase.getTestScriptElement().getSteps())
                .flatMap(Collection::stream)
                .filter(step -> step.getCustomFields() != null)
                .map(step -> step.getCustomFields())
                .flatMap(Collection::stream)
                .map(customField -> customField.getName())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    private void addCellToCurrentRow(String cellContent) {
        currentRow.createCell(currentCellNumber++).setCellValue(limitCellLength(cellContent));
    }

    private void addPlainTextCellToCurrentRow(String cellContent) {
        // Jumps over the three step columns and the step custom columns, then writes without
        // advancing; the caller opens a new row right after. With 13 leading columns and no step
        // custom fields, the cell lands at 13 + 3 = 16.
        currentCellNumber += (STEP_BY_STEP_FIELDS.size() + sortedStepCustomFieldNames.size());
        currentRow.createCell(currentCellNumber).setCellValue(limitCellLength(cellContent));
    }

    private void addBDDCellToCurrentRow(String cellContent) {
        // Also skips the plain-text column, so in the same example the BDD cell lands at 13 + 3 +
        // 1 = 17, the last header column.
        currentCellNumber += (STEP_BY_STEP_FIELDS.size() + PLAIN_TEXT_FIELDS.size() + sortedStepCustomFieldNames.size());
        currentRow.createCell(currentCellNumber).setCellValue(limitCellLength(cellContent));
    }

    private void createNewRow() {
        currentRow = sheet.createRow(currentRowNumber++);
    }

    private void resetCurrentCellNumber() {
        currentCellNumber = 0;
    }

    private String limitCellLength(String cellContent) {
        // Truncates to the first 32767 characters, e.g. a 40000-character value keeps 32767; null
        // passes through.
        if(cellContent != null && cellContent.length() > MAX_CELL_LENGTH) {
            return cellContent.substring(0,MAX_CELL_LENGTH);
        }

        return cellContent;
    }
}
