/*
 * Writes test cases into a single-sheet streaming xlsx workbook: one header row, then a block of
 * rows per test case. Cells are placed by a shared column cursor and row cursor, not by name, so
 * the header's column order (fixed fields, sorted custom fields, step columns, step custom fields,
 * plain text script, BDD script) must match the order each test case writes its cells. Call build
 * once, then exportToFile, which disposes the workbook.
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

public class ExportExcel {

    public static final String WORD_JOINER_CHAR = "\u2060";
    public static final String EMPTY_STRING = "";

    private static final int MAX_CELL_LENGTH = 32767;
    private static final String STEP_BY_STEP_HEADER_PREFIX = "Test Script (Step-by-Step) - ";
    private static final String ACCOUNT_ID_SUFFIX = " (Account Id)";
    private static final String OWNER_ACCOUNT_ID = "Owner (Account Id)";

    /**
     * The Owner (Account Id) column is written only when addOwnerAid is set; buildHeader and
     * buildTestCase both apply that rule so the columns stay aligned.
     */
    private final List<String> FIELDS = Arrays.asList("Key", "Name", "Status", "Precondition", "Objective",
            "Folder", "Priority", "Component", "Labels", "Owner", OWNER_ACCOUNT_ID, "Estimated Time",
            "Coverage (Issues)", "Coverage (Pages)");
    private final List<String> STEP_BY_STEP_FIELDS = Arrays.asList(STEP_BY_STEP_HEADER_PREFIX + "Step", STEP_BY_STEP_HEADER_PREFIX + "Test Data", STEP_BY_STEP_HEADER_PREFIX + "Expected Result");
    private final List<String> PLAIN_TEXT_FIELDS = Arrays.asList("Test Script (Plain Text)");
    private final List<String> BDD_FIELDS = Arrays.asList("Test Script (BDD)");
    private final ProjectRoot projectRoot;
    private final List<String> sortedCustomFieldNames;
    private final List<String> sortedStepCustomFieldNames;
    /**
     * Column cursor shared by every add method; reset to 0 before each test case.
     */
    private Integer currentCellNumber = 0;
    private Integer currentRowNumber = 0;
    private Row currentRow;
    private final Sheet sheet;
    private final Workbook wb;
    private boolean addOwnerAid;

    public ExportExcel(ProjectRoot projectRoot, boolean addOwnerAid) {
        // addOwnerAid must be set before sortedCustomFieldNames runs, because it decides whether
        // account-id columns are collected.
        this.addOwnerAid = addOwnerAid;
        this.projectRoot = projectRoot;
        sortedCustomFieldNames = sortedCustomFieldNames(projectRoot);
        sortedStepCustomFieldNames = sortedStepCustomFieldNames(projectRoot);
        this.wb = new SXSSFWorkbook();
        this.sheet = wb.createSheet();
    }

    public ExportExcel(ProjectRoot projectRoot) {
        this(projectRoot, false);
    }

    /**
     * Row 0 is the header; each test case writes into the current row and its script builder ends
     * by creating the row the next case uses, so an empty last row remains.
     */
    public ExportExcel build() {
        buildHeader();
        createNewRow();
        for (TestCaseElement testCase : projectRoot.testCases) {
            buildTestCase(testCase);
            resetCurrentCellNumber();
        }
        return this;
    }

    /**
     * Disposing in finally clears the streaming workbook's temporary data even when writing fails.
     */
    public File exportToFile(File file) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            wb.write(outputStream);
        } finally {
            ((SXSSFWorkbook) wb).dispose();
        }
        return file;
    }

    private void buildHeader() {
        createNewRow();

        final List<String> fields = addOwnerAid ? FIELDS : FIELDS.stream()
                .filter(f -> !f.equals(OWNER_ACCOUNT_ID)).collect(Collectors.toList());

        for (String fieldName : fields) {
            addCellToCurrentRow(fieldName);
        }
        for (String customFieldName : sortedCustomFieldNames) {
            addCellToCurrentRow(customFieldName);
        }
        for (String fieldName : STEP_BY_STEP_FIELDS) {
            // note that step fields are prefixed with a custom string
            addCellToCurrentRow(fieldName);
        }
        sortedStepCustomFieldNames.forEach(customFieldName -> {
            // note that custom step fields are prefixed with a custom string
            addCellToCurrentRow(STEP_BY_STEP_HEADER_PREFIX + customFieldName);
        });

        PLAIN_TEXT_FIELDS.forEach(this::addCellToCurrentRow);
        BDD_FIELDS.forEach(this::addCellToCurrentRow);

        resetCurrentCellNumber();
    }

    private void buildTestCase(TestCaseElement testCase) {
        // Cells follow the header order. Estimated time must be an integer string or parseInt
        // throws; a null folder or time leaves an empty cell.
        addCellToCurrentRow(testCase.getKey());
        addCellToCurrentRow(testCase.getName());
        addCellToCurrentRow(testCase.getStatus());
        addCellToCurrentRow(convertToPlainText(testCase.getPrecondition()));
        addCellToCurrentRow(convertToPlainText(testCase.getObjective()));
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

        addCellToCurrentRow(testCase.getEstimatedTime() != null ? EstimatedTimeHistoryFormatter.format(Integer.parseInt(testCase.getEstimatedTime())) : EMPTY_STRING);
        addIssuesToCurrentRow(testCase);
        addConfluencePagesToCurrentRow(testCase);
        addCustomFieldsToCurrentRow(sortedCustomFieldNames, testCase.getCustomFields());

        // Only step scripts spread over several rows; plain text and BDD put their single cell
        // past the unused step columns.
        if (testCase.getTestScriptElement().getType().equals("steps")) {
            buildSteps(testCase);
        } else if (testCase.getTestScriptElement().getType().equals("bdd")) {
            buildBddText(testCase);
        } else {
            buildPlainText(testCase);
        }
    }

    /**
     * Strips U+2060 word joiners, then renders the HTML as text with newline line breaks.
     */
    private String convertToPlainText(String htmlText) {
        // only handle convertions if html text is not null and not empty
        if (htmlText == null || htmlText.isEmpty()) return htmlText;

        Source source = new Source(htmlText.replace(WORD_JOINER_CHAR, EMPTY_STRING));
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

    /**
     * The first step shares the test case's row; each later step gets its own row, starting at the
     * same column and leaving the test-case columns empty. Example: 13 fixed fields and 2 custom
     * fields put steps in columns 15 to 17, one row per step. With no steps a row is still added
     * so the next case starts fresh.
     */
    private void buildSteps(TestCaseElement testCase) {
        int stepsStartCellNumber = currentCellNumber;
        for (TestScriptStepElement step : testCase.getTestScriptElement().getSteps()) {
            addCellToCurrentRow(convertToPlainText(step.getDescription()));
            addCellToCurrentRow(convertToPlainText(step.getTestData()));
            addCellToCurrentRow(convertToPlainText(step.getExpectedResult()));
            addCustomFieldsToCurrentRow(sortedStepCustomFieldNames, step.getCustomFields());
            currentCellNumber = stepsStartCellNumber;
            createNewRow();
        }
        if (testCase.getTestScriptElement().getSteps().isEmpty()) {
            createNewRow();
        }
    }

    private void addConfluencePagesToCurrentRow(TestCaseElement testCase) {
        // A null link list counts as empty and gives an empty cell; titles are joined with commas.
        final List<PageLinkElement> pages = testCase.getConfluencePageLinks() != null ? testCase.getConfluencePageLinks() : new ArrayList<>();
        final Collection pageNames = Collections2.transform(pages, new Function<PageLinkElement, String>() {
            @Override
            @Nullable
            public String apply(@Nullable PageLinkElement pageLinkElement) {
                return pageLinkElement.getTitle();
            }
        });
        addCellToCurrentRow(Joiner.on(", ").join(pageNames));
    }

    private void addIssuesToCurrentRow(TestCaseElement testCase) {
        // A null issue list gives an empty cell; issue keys are joined with commas.
        final List<IssueElement> issues = testCase.getIssues() != null ? testCase.getIssues() : new ArrayList<>();
        final Collection issueKeys = Collections2.transform(issues, new Function<IssueElement, String>() {
            @Override
            @Nullable
            public String apply(@Nullable IssueElement issueElement) {
                return issueElement.getKey();
            }
        });
        addCellToCurrentRow(Joiner.on(", ").join(issueKeys));
    }

    private void addCustomFieldsToCurrentRow(List<String> customFieldNames, List<CustomFieldElement> customFields) {
        // Sorts the element's own list in place. Each requested column is filled by the first
        // field with that name, or left empty by advancing the cursor.
        Collections.sort(customFields, Comparator.comparing(CustomFieldElement::getName));
        for (String customFieldName : customFieldNames) {
            final Optional<CustomFieldElement> customFieldByName = customFields.stream().filter(cf -> cf.getName().equals(customFieldName)).findFirst();
            if (customFieldByName.isPresent()) {
                CustomFieldElement customField = customFieldByName.get();
                addCellToCurrentRow(customField.isRichText() ? convertToPlainText(customField.getValue()) : customField.getValue());
                // The account id goes into the column right after this field's value without
                // moving the cursor, which lines up with the header because the suffixed name
                // sorts after the plain name.
                if (addOwnerAid && customFieldNames.contains(customFieldName + ACCOUNT_ID_SUFFIX)) {
                    // written into the following "(Account Id)" column, which is skipped below
                    Optional.ofNullable(customField.getValueAid()).ifPresent(userAid -> {
                        currentRow.createCell(this.currentCellNumber).setCellValue(userAid);
                    });
                }
            } else {
                currentCellNumber++;
            }
        }
    }

    /**
     * Collects distinct names across all test cases, adding the name plus (Account Id) when owner
     * ids are exported and any occurrence has an account id, then sorts them alphabetically.
     */
    private List<String> sortedCustomFieldNames(ProjectRoot projectRoot) {
        final Set<String> customFieldNames = new HashSet<>();
        for (TestCaseElement testCase : projectRoot.testCases) {
            for (CustomFieldElement customField : testCase.getCustomFields()) {
                customFieldNames.add(customField.getName());
                if (addOwnerAid) {
                    Optional.ofNullable(customField.getValueAid()).ifPresent(userAid -> customFieldNames.add(customField.getName() + ACCOUNT_ID_SUFFIX));
                }
            }
        }
        List<String> sortedCustomFieldNames = new ArrayList<>(customFieldNames);
        Collections.sort(sortedCustomFieldNames);
        return sortedCustomFieldNames;
    }

    /**
     * Distinct, sorted custom field names from every step, skipping test cases without a script or
     * steps and steps without custom fields.
     */
    private List<String> sortedStepCustomFieldNames(ProjectRoot projectRoot) {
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
        // Skips the step and step custom field columns to reach the plain text column: cursor 15
        // with one step custom field writes at 15 + 3 + 1 = 19.
        currentCellNumber += (STEP_BY_STEP_FIELDS.size() + sortedStepCustomFieldNames.size());
        currentRow.createCell(currentCellNumber).setCellValue(limitCellLength(cellContent));
    }

    private void addBDDCellToCurrentRow(String cellContent) {
        // Also skips the plain text column, so with the same numbers the BDD cell lands at 20.
        currentCellNumber += (STEP_BY_STEP_FIELDS.size() + PLAIN_TEXT_FIELDS.size() + sortedStepCustomFieldNames.size());
        currentRow.createCell(currentCellNumber).setCellValue(limitCellLength(cellContent));
    }

    private void createNewRow() {
        currentRow = sheet.createRow(currentRowNumber++);
    }

    private void resetCurrentCellNumber() {
        currentCellNumber = 0;
    }

    /**
     * Truncates the content to the maximum length a spreadsheet cell can hold.
     */
    private String limitCellLength(String cellContent) {
        // Null content passes through unchanged.
        if (cellContent != null && cellContent.length() > MAX_CELL_LENGTH) {
            return cellContent.substring(0, MAX_CELL_LENGTH);
        }

        return cellContent;
    }
}
