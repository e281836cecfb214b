/*
 * Turns a list of stored test case entities into the importer's element tree, a ProjectRoot
 * holding test cases and folders, and hands that tree to a format-specific exporter that writes an
 * XML, PDF or XLS file. A caller gets an instance from create, supplies lookup data through the
 * chained add and set methods, and then calls one of the exportFileTo methods. During conversion,
 * references are resolved through those lookups: user keys through the users index, component IDs
 * through the components index and issue links through the issues index. Confluence page titles
 * come from the application link, and step lists come from the full steps builder. Folder paths
 * are collected into folderIndex as a side effect of converting test cases, so folders can only be
 * converted after the test cases.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.ValuesFormatter;
import com.zaldaria.atm.fileimporter.elements.AttachmentElement;
import com.zaldaria.atm.fileimporter.elements.CustomFieldElement;
import com.zaldaria.atm.fileimporter.elements.IssueElement;
import com.zaldaria.atm.fileimporter.elements.PageLinkElement;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.elements.TestCaseFolderElement;
import com.zaldaria.atm.fileimporter.elements.TestCaseParameterElement;
import com.zaldaria.atm.fileimporter.elements.TestDataElement;
import com.zaldaria.atm.fileimporter.elements.TestDataWrapperElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptStepElement;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;
import com.briledex.testmanager.service.ConfluenceAppLink;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.utils.DateUtils;
import com.briledex.testmanager.utils.StepsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

/**
 * Builder-style exporter: each setter returns this so that calls can be chained. The instance
 * keeps state between calls, so it is meant to be configured once and then exported.
 */
public class BriledexTestsExporter
{
    /**
     * Placeholder title for a link when the title lookup succeeded but returned no entry for that
     * page ID.
     */
    private static final String TEXT_PAGE_NOT_FOUND = "Page not found. It may have been deleted or you don't have permission to view it.";
    /**
     * Title given to every link when the title lookup fails for any reason other than missing
     * authentication.
     */
    private static final String TEXT_UNEXPECTED_EXCEPTION = "Wiki Page - Failed to load page. Check your application link configuration.";
    /**
     * Title given to every link when the lookup needs credentials or the server answers with HTTP
     * 401.
     */
    private static final String TEXT_AUTH_EXCEPTION = "Wiki Page - Authenticate to see additional information.";
    /**
     * Root of the element tree. create builds it, the add methods fill its header fields, and
     * exportFile fills its test case and folder lists.
     */
    private ProjectRoot projectRoot;
    private List<TestCaseEntity> testCaseEntityList;
    /**
     * Maps component ID to components. Guava's index groups by key, so each key maps to a list,
     * and only the first entry in that list is used. It is null until addComponents runs, and
     * getComponentName dereferences it for any test case that has a component ID.
     */
    private ImmutableListMultimap<Long, ProjectComponent> componentsIndex;
    /**
     * Maps a slash-joined folder path to that folder's index. buildTestCasePath fills it while
     * test cases are converted. It is never cleared, so a second export on the same instance still
     * holds the paths from the first.
     */
    private final Map<String, Integer> folderIndex = new HashMap<>();
    private File fileTempDir;
    /**
     * Maps issue ID to issue. createIssuesElement dereferences it whenever a test case has at
     * least one issue link, so it must be set before exporting such data.
     */
    private Map<String, MutableIssue> issuesIndex;
    /**
     * Maps user key to user. getUserName dereferences it for any non-null creator or updater key.
     */
    private Map<String, ApplicationUser> usersIndex;
    private ValuesFormatter valuesFormatter;
    private ConfluenceAppLink confluenceAppLink;
    private FullStepsBuilder fullStepsBuilder;
    /**
     * Offset passed to the date formatter for DATE custom fields only. Creation and update dates
     * use DateUtils instead.
     */
    private Integer timezoneOffset;

    /**
     * Private, so instances can only be obtained through create, which sets up the root element
     * and the formatter.
     */
    private BriledexTestsExporter()
    {
    }

    /**
     * Starting point of the builder chain. The list is stored as given and is not copied. The root
     * gets a fixed model version and a fresh formatter that the other methods share.
     */
    public static BriledexTestsExporter create(final List<TestCaseEntity> testCaseEntities)
    {
        BriledexTestsExporter briledexTestsExporter = new BriledexTestsExporter();
        briledexTestsExporter.testCaseEntityList = testCaseEntities;
        briledexTestsExporter.projectRoot = new ProjectRoot();
        briledexTestsExporter.projectRoot.modelVersion = "1.0";
        briledexTestsExporter.valuesFormatter = new ValuesFormatter();

        return briledexTestsExporter;
    }

    public BriledexTestsExporter addProjectId(final Integer projectId)
    {
        projectRoot.projectId = projectId;
        return this;
    }

    public BriledexTestsExporter addProjectKey(final String projectKey)
    {
        projectRoot.projectKey = projectKey;
        return this;
    }

    /**
     * The date is stored already formatted as text, not as a Date.
     */
    public BriledexTestsExporter addExportDate(final Date exportDate)
    {
        projectRoot.exportDate = valuesFormatter.formatDateTime(exportDate);
        return this;
    }

    public BriledexTestsExporter addJiraVersion(final String jiraVersion)
    {
        projectRoot.jiraVersion = jiraVersion;
        return this;
    }

    /**
     * Builds an immutable multimap from component ID to component. Components that share an ID
     * keep their input order under the same key.
     */
    public BriledexTestsExporter addComponents(final Collection<ProjectComponent> components)
    {
        componentsIndex = Multimaps.index(components, new Function<ProjectComponent, Long>()
        {
            @Override
            public Long apply(ProjectComponent projectComponent)
            {
                return projectComponent.getId();
            }
        });
        return this;
    }

    public BriledexTestsExporter setIssuesIndex(final Map<String, MutableIssue> issuesMap)
    {
        this.issuesIndex = issuesMap;
        return this;
    }

    public BriledexTestsExporter setUsersIndex(final Map<String, ApplicationUser> usersIndex)
    {
        this.usersIndex = usersIndex;
        return this;
    }

    public BriledexTestsExporter setConfluenceAppLink(final ConfluenceAppLink confluenceAppLink)
    {
        this.confluenceAppLink = confluenceAppLink;
        return this;
    }

    /**
     * XML passes no attachment service. Only the PDF path supplies one for the exporter to use.
     */
    public File exportFileToXml() throws IOException
    {
        return exportFile(ExporterByFormat.XML, null);
    }

    public File exportFileToPdf(AttachmentService attachmentService) throws IOException
    {
        return exportFile(ExporterByFormat.PDF, attachmentService);
    }

    public File exportFileToXls()
    {
        return exportFile(ExporterByFormat.XLS, null);
    }

    /**
     * The order matters. Converting test cases fills folderIndex through buildTestCasePath, so
     * folders must be converted afterwards or the folder list would miss the paths of the current
     * test cases. fileTempDir is passed as set, and may be null if setFileTempDir was never
     * called.
     */
    private File exportFile(ExporterByFormat exporter, AttachmentService attachmentService)
    {
        // convert TestCaseEntity to TestCaseElement
        projectRoot.testCases = convertTestCasesToXmlElement(exporter);

        // convert folderIndex
        projectRoot.folders = convertFolderMapToXmlElement();

        return exporter.export(projectRoot, fileTempDir, attachmentService);
    }

    /**
     * Turns every path gathered in folderIndex into a folder element, in sorted path order.
     */
    private List<TestCaseFolderElement> convertFolderMapToXmlElement()
    {
        List<TestCaseFolderElement> folderIndexElement = new ArrayList<>();
        // Sort the folder paths alphabetically.
        ArrayList<String> folderKeys = new ArrayList<>(folderIndex.keySet());
        // Natural string order puts a parent before its children and before siblings that extend
        // its name. For example "Web", "Web/Login" and "Web2" sort in that order, because '/'
        // comes before '2'.
        Collections.sort(folderKeys, new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                return o1.compareTo(o2);
            }
        });

        // A local formatter that shadows the field. It is only used to escape path text.
        ValuesFormatter valuesFormatter = new ValuesFormatter();
        for (String key : folderKeys)
        {
            // Only the element text is escaped. The index lookup still uses the raw key as stored
            // in the map.
            folderIndexElement.add(new TestCaseFolderElement(valuesFormatter.escapeText(key), folderIndex.get(key)));
        }
        return folderIndexElement;
    }

    /**
     * Builds one element per entity, keeping the order of the entity list. Each element's fields
     * are filled from the entity, with null-safe lookups for status, priority and estimated time.
     */
    private List<TestCaseElement> convertTestCasesToXmlElement(final ExporterByFormat exporter)
    {
        List<TestCaseElement> testCaseElements = new ArrayList<>(testCaseEntityList.size());

        testCaseEntityList.stream().forEach
                (
                        testCaseEntity ->
                                {
                                    TestCaseElement testCaseElement = new TestCaseElement();
                                    testCaseElement.setId(testCaseEntity.getID());
                                    testCaseElement.setKey(testCaseEntity.getKey());
                                    testCaseElement.setMajorVersion(testCaseEntity.getMajorVersion());
                                    testCaseElement.setName(testCaseEntity.getName());
                                    testCaseElement.setObjective(closeUnclosedTags(testCaseEntity.getObjective()));
                                    testCaseElement.setPrecondition(closeUnclosedTags(testCaseEntity.getPrecondition()));
                                    // Besides returning the path, this call records the folder and
                                    // all of its ancestors in folderIndex.
                                    testCaseElement.setFolder(buildTestCasePath(testCaseEntity.getFolder()));
                                    testCaseElement.setStatus(testCaseEntity.getStatus() == null ? null : testCaseEntity.getStatus().getName());
                                    testCaseElement.setPriority(testCaseEntity.getPriority() == null ? null : testCaseEntity.getPriority().getName());
                                    testCaseElement.setComponent(getComponentName(testCaseEntity.getComponentId()));
                                    testCaseElement.setEstimatedTime(testCaseEntity.getEstimatedTime() == null ? null : testCaseEntity.getEstimatedTime().toString());
                                    // Labels are appended to the element's own list rather than
                                    // replacing it.
                                    testCaseElement.getLabels().addAll(getLabelsNames(testCaseEntity.getLabels()));
                                    if (testCaseEntity.getParamType() != null)
                                        testCaseElement.setParamType(testCaseEntity.getParamType().toString());
                                    List<TestDataWrapperElement> testData = getTestData(testCaseEntity.getTestData());
                                    // The wrapper list is only attached when there is at least one
                                    // test data set, so the element keeps its own default
                                    // otherwise.
                                    if (!testData.isEmpty())
                                        testCaseElement.setTestDataWrapper(testData);
                                    testCaseElement.setTestCaseParameterElements(createTestCaseParameterElements(testCaseEntity.getParameters()));
                                    testCaseElement.setCustomFields(createCustomFieldsElement(testCaseEntity.getCustomFieldValues()));
                                    testCaseElement.setTestScriptElement(createTestScriptElement(testCaseEntity.getTestScript(), exporter));
                                    testCaseElement.setIssues(createIssuesElement(testCaseEntity.getIssueLinks()));
                                    testCaseElement.setConfluencePageLinks(createPageLinksElement(testCaseEntity.getConfluencePageLinks()));
                                    testCaseElement.setAttachments(createAttachmentsElement(testCaseEntity.getAttachments()));
                                    // The owner is copied as stored, unlike the creator and
                                    // updater, which are turned into display names.
                                    testCaseElement.setOwner(testCaseEntity.getOwner());
                                    testCaseElement.setCreatedBy(getUserName(testCaseEntity.getCreatedBy()));
                                    // The stored time is treated as UTC, shifted to local time by
                                    // DateUtils and then formatted. A null date stays null.
                                    testCaseElement.setCreatedOn(testCaseEntity.getCreatedOn() == null ? null : valuesFormatter.formatDateTimeFromUTC(DateUtils.fromUTCToLocalTime(testCaseEntity.getCreatedOn())));
                                    testCaseElement.setUpdatedBy(getUserName(testCaseEntity.getUpdatedBy()));
                                    testCaseElement.setUpdatedOn(testCaseEntity.getUpdatedOn() == null ? null : valuesFormatter.formatDateTimeFromUTC(DateUtils.fromUTCToLocalTime(testCaseEntity.getUpdatedOn())));
                                    testCaseElements.add(testCaseElement);
                                });

        return testCaseElements;
    }

    /**
     * Null input gives null and an empty array gives an empty list, so the output keeps the
     * difference between "absent" and "none". Each parameter keeps its own index, and the list
     * follows array order.
     */
    private List<TestCaseParameterElement> createTestCaseParameterElements(final TestCaseParameterEntity[] parameters)
    {
        if (parameters == null)
        {
            return null;
        }
        if (parameters.length == 0)
        {
            return new ArrayList<>();
        }
        List<TestCaseParameterElement> testCaseParameterElements = new ArrayList<>();
        for (final TestCaseParameterEntity parameter : parameters)
        {
            final TestCaseParameterElement testCaseParameterElement = new TestCaseParameterElement();
            testCaseParameterElement.setName(parameter.getName());
            testCaseParameterElement.setDefaultValue(parameter.getDefaultValue());
            testCaseParameterElement.setIndex(parameter.getIndex());
            testCaseParameterElements.add(testCaseParameterElement);
        }
        return testCaseParameterElements;
    }

    /**
     * Always returns a list, never null. Each data set becomes one wrapper, and the wrapper is
     * added before its entries are filled, so a set with no entries still produces an empty
     * wrapper.
     */
    private List<TestDataWrapperElement> getTestData(final TestDataEntity[] testDataEntities)
    {
        final List<TestDataWrapperElement> testDataWrapperElements = new ArrayList<>();
        if (testDataEntities != null)
        {
            for (final TestDataEntity testDataEntity : testDataEntities)
            {
                final TestDataWrapperElement testDataWrapperElement = new TestDataWrapperElement();
                testDataWrapperElements.add(testDataWrapperElement);
                for (final TestDataEntryEntity testDataEntryEntity : testDataEntity.getEntries())
                {
                    final TestDataElement testDataElement = new TestDataElement();
                    testDataElement.setName(testDataEntryEntity.getName());
                    testDataElement.setIndex(testDataEntryEntity.getIndex());
                    // An entry linked to a data set item is exported by reference: its set name,
                    // the item name and the type "data_set". Any other entry is exported as free
                    // text with its stored value.
                    if (testDataEntryEntity.getDataSetItem() != null)
                    {
                        testDataElement.setDataSetName(testDataEntryEntity.getDataSetItem().getDataSet().getName());
                        testDataElement.setType("data_set");
                        testDataElement.setValue(testDataEntryEntity.getDataSetItem().getName());
                    }
                    else
                    {
                        testDataElement.setType("free_text_input");
                        testDataElement.setValue(testDataEntryEntity.getValue());
                    }
                    testDataWrapperElement.getTestData().add(testDataElement);
                }
            }
        }
        return testDataWrapperElements;
    }

    /**
     * Returns the display name when the key is known, falls back to the raw key when the user is
     * not in the index, and returns null only for a null key.
     */
    private String getUserName(String userKey)
    {
        if (userKey == null)
        {
            return null;
        }
        ApplicationUser applicationUser = usersIndex.get(userKey);
        return applicationUser == null ? userKey : applicationUser.getDisplayName();
    }

    /**
     * Only the attachment name is exported. Null and empty input follow the same
     * null-versus-empty-list rule as parameters.
     */
    private List<AttachmentElement> createAttachmentsElement(final AttachmentEntity[] attachments)
    {
        if (attachments == null)
        {
            return null;
        }
        if (attachments.length == 0)
        {
            return new ArrayList<>();
        }

        List<AttachmentElement> attachmentElements = new ArrayList<>();
        for (final AttachmentEntity attachment : attachments)
        {
            AttachmentElement attachmentElement = new AttachmentElement();
            attachmentElement.setName(attachment.getName());
            attachmentElements.add(attachmentElement);
        }

        return attachmentElements;
    }

    /**
     * Fetches all titles with one lookup, then builds one element per link in array order. On
     * failure, every link gets the same explanatory text in place of a title.
     */
    private List<PageLinkElement> createPageLinksElement(ConfluencePageLinkEntity[] confluencePageLinks)
    {
        if (confluencePageLinks == null)
        {
            return null;
        }

        if (confluencePageLinks.length == 0)
        {
            return new ArrayList<>();
        }

        List<PageLinkElement> pageLinkElements = new ArrayList<>();

        // Lists.transform returns a lazy view, so each page ID is read from the entity when the
        // lookup iterates the list.
        List<String> pageIds = Lists.transform(Arrays.asList(confluencePageLinks), new Function<ConfluencePageLinkEntity, String>()
        {
            @Override
            @Nullable
            public String apply(@Nullable ConfluencePageLinkEntity confluencePageLinkEntity)
            {
                return confluencePageLinkEntity.getPageId();
            }
        });

        Map<String, Map<String, Object>> pageTitles;
        try
        {
            pageTitles = confluenceAppLink.getTitlesForPages(pageIds);
        }
        catch (CredentialsRequiredException e)
        {
            pageTitles = titlesForException(pageIds, TEXT_AUTH_EXCEPTION);
        }
        catch (ResponseStatusException e)
        {
            // An HTTP 401 response is reported with the authentication text, and every other
            // status with the generic failure text.
            if (Response.Status.UNAUTHORIZED.equals(Response.Status.fromStatusCode(e.getResponse().getStatusCode())))
            {
                pageTitles = titlesForException(pageIds, TEXT_AUTH_EXCEPTION);
            }
            else
            {
                pageTitles = titlesForException(pageIds, TEXT_UNEXPECTED_EXCEPTION);
            }
        }
        catch (Exception e)
        {
            pageTitles = titlesForException(pageIds, TEXT_UNEXPECTED_EXCEPTION);
        }
        for (ConfluencePageLinkEntity pageLinkEntity : confluencePageLinks)
        {
            PageLinkElement pageLinkElement = new PageLinkElement();
            pageLinkElement.setPageId(pageLinkEntity.getPageId());
            pageLinkElement.setAppId(pageLinkEntity.getAppId());
            // A raw Map is used because the per-page values are untyped. Only the "title" key is
            // read, and it is cast to String.
            Map page = pageTitles.get(pageLinkEntity.getPageId());
            if (page != null)
            {
                pageLinkElement.setTitle((String) page.get("title"));
            }
            else
            {
                pageLinkElement.setTitle(TEXT_PAGE_NOT_FOUND);
            }
            pageLinkElements.add(pageLinkElement);
        }

        return pageLinkElements;
    }

    /**
     * Builds a lookup-shaped result in which every page ID maps to a one-entry map whose "title"
     * is the given message. This lets the success and failure paths share the same loop. If page
     * IDs repeat, they collapse into one key.
     */
    private Map<String, Map<String, Object>> titlesForException(List<String> pageIds, final String message)
    {
        Map<String, Map<String, Object>> pageTitles;
        pageTitles = new HashMap<>();
        for (String pageId : pageIds)
        {
            // Double-brace initialization creates an anonymous HashMap subclass for each page,
            // holding only the title entry.
            pageTitles.put(pageId, new HashMap<String, Object>()
            {{
                    put("title", message);
                }});
        }
        return pageTitles;
    }

    /**
     * Links whose issue ID is not found in issuesIndex are skipped without notice. For example,
     * three links of which one issue is missing give a list of two elements.
     */
    private List<IssueElement> createIssuesElement(final IssueLinkEntity[] issueLinks)
    {
        if (issueLinks == null)
        {
            return null;
        }
        if (issueLinks.length == 0)
        {
            return new ArrayList<>();
        }
        List<IssueElement> issueElements = new ArrayList<>();

        for (final IssueLinkEntity issueLink : issueLinks)
        {
            MutableIssue issue = issuesIndex.get(issueLink.getIssueId());
            if (issue != null)
            {
                IssueElement issueElement = new IssueElement();
                issueElement.setKey(issue.getKey());
                issueElement.setSummary(issue.getSummary());
                issueElements.add(issueElement);
            }

        }

        return issueElements;
    }

    /**
     * Builds the path from the root down by recursing through the parents. A folder "Login" under
     * "Web" gives "Web/Login". Every level is recorded in folderIndex, so "Web" and "Web/Login"
     * each get their own folder's index. The first index seen for a path is kept.
     */
    private String buildTestCasePath(final FolderEntity testCaseFolder)
    {
        if (testCaseFolder == null)
        {
            return null;
        }
        String path = testCaseFolder.getName();

        if (testCaseFolder.getParent() != null)
        {
            path = buildTestCasePath(testCaseFolder.getParent()) + "/" + path;
        }
        if (folderIndex.get(path) == null)
        {
            folderIndex.put(path, testCaseFolder.getIndex());
        }
        return path;
    }

    /**
     * The ID is stored as text and parsed as a long, so a non-numeric ID throws
     * NumberFormatException. An ID with no matching component gives null, because the multimap
     * returns an empty list for an unknown key.
     */
    private String getComponentName(String componentId)
    {
        if (componentId == null)
        {
            return null;
        }
        final ImmutableList<ProjectComponent> components = componentsIndex.get(Long.valueOf(componentId));

        if (components == null || components.isEmpty())
        {
            return null;
        }

        return components.get(0).getName();
    }

    /**
     * Null gives an empty list. Otherwise the names are a lazy view over the label array, in array
     * order.
     */
    private List<String> getLabelsNames(LabelEntity[] labelEntities)
    {
        if (labelEntities == null)
        {
            return new ArrayList<>();
        }

        return Lists.transform(Arrays.asList(labelEntities), new Function<LabelEntity, String>()
        {
            @Override
            public String apply(LabelEntity s)
            {
                return s.getName();
            }
        });
    }

    /**
     * Custom fields are sorted by their field's index. Every value yields an element with an
     * escaped name and a type, and a typed value is set only when the matching column is non-null.
     */
    private List<CustomFieldElement> createCustomFieldsElement(CustomFieldValueEntity[] customFieldValues)
    {
        List<CustomFieldElement> customFields = new ArrayList<>();
        if (customFieldValues == null || customFieldValues.length == 0)
        {
            return new ArrayList<>();
        }

        final List<CustomFieldValueEntity> customFieldValuesList = Arrays.asList(customFieldValues);
        // Arrays.asList is backed by the array, so this sort also reorders the caller's array in
        // place.
        customFieldValuesList.sort(Comparator.comparing(o -> o.getCustomField().getIndex()));

        for (final CustomFieldValueEntity customFieldValue : customFieldValuesList)
        {
            CustomFieldEntity customField = customFieldValue.getCustomField();
            CustomFieldElement customFieldElement = new CustomFieldElement();
            customFieldElement.setName(valuesFormatter.escapeText(customField.getName()));
            // The type's enum name is exported as text, and the switch below uses it to decide
            // which stored column holds the value.
            customFieldElement.setType(customField.getType().toString());

            switch (customField.getType())
            {
                case NUMBER:
                    if (customFieldValue.getIntValue() != null)
                    {
                        customFieldElement.setValue(customFieldValue.getIntValue().toString());
                    }
                    break;
                case DATE:
                    if (customFieldValue.getDateValue() != null)
                    {
                        customFieldElement.setValue(valuesFormatter.formatDateWithTimezone(customFieldValue.getDateValue(), timezoneOffset));
                    }
                    break;
                case DECIMAL:
                    if (customFieldValue.getDecimalValue() != null)
                    {
                        // Always seven decimals with a dot separator, whatever the default locale.
                        // For example, 3.5 becomes "3.5000000".
                        customFieldElement.setValue(customFieldValue.getDecimalValue() == null ? null : String.format(Locale.ENGLISH, "%.7f", customFieldValue.getDecimalValue()));
                    }
                    break;
                case CHECKBOX:
                    if (customFieldValue.getBooleanValue() != null)
                    {
                        customFieldElement.setValue(customFieldValue.getBooleanValue().toString());
                    }
                    break;
                case SINGLE_CHOICE_SELECT_LIST:
                    if (customFieldValue.getIntValue() != null)
                    {
                        customFieldElement.setValue(getSelectedOption(customFieldValue));
                    }
                    break;
                case MULTI_CHOICE_SELECT_LIST:
                    if (customFieldValue.getStringValue() != null)
                    {
                        customFieldElement.setValue(getSelectedOptions(customFieldValue));
                    }
                    break;
                default:
                    // Text-like types use the string column, with line-break tags rewritten so the
                    // markup stays well-formed.
                    customFieldElement.setValue(closeUnclosedTags(customFieldValue.getStringValue()));
            }

            customFields.add(customFieldElement);
        }

        return customFields;
    }

    /**
     * Finds the option whose ID equals the stored integer and returns its name. Iterables.find
     * throws NoSuchElementException if no option matches.
     */
    private String getSelectedOption(final CustomFieldValueEntity customFieldValue)
    {
        final CustomFieldOptionEntity[] options = customFieldValue.getCustomField().getOptions();
        CustomFieldOptionEntity selectedOption = Iterables.find(Arrays.asList(options), new Predicate<CustomFieldOptionEntity>()
        {
            @Override
            public boolean apply(CustomFieldOptionEntity customFieldOptionEntity)
            {
                return customFieldOptionEntity.getID() == customFieldValue.getIntValue();
            }
        });

        return selectedOption.getName();
    }

    /**
     * The string value holds option IDs each wrapped in dashes. Matching on "-id-" keeps ID 3 from
     * matching "-13-". For example, with options 3=A, 5=B and 7=C, a value containing "-3-" and
     * "-7-" gives "A, C", in option order.
     */
    private String getSelectedOptions(final CustomFieldValueEntity customFieldValue)
    {
        final CustomFieldOptionEntity[] options = customFieldValue.getCustomField().getOptions();
        List<String> optionNames = new ArrayList<>();

        for (CustomFieldOptionEntity customFieldOption : Arrays.asList(options))
        {
            if (customFieldValue.getStringValue().contains("-" + customFieldOption.getID() + "-"))
            {
                optionNames.add(customFieldOption.getName());
            }
        }

        return Joiner.on(", ").join(optionNames);
    }

    /**
     * Maps the script subtype to one of "plain", "bdd" or "steps". Any script that is neither
     * plain text nor BDD is cast to a step-by-step script, so other subtypes are not accepted
     * here.
     */
    private TestScriptElement createTestScriptElement(final TestScriptEntity testScriptEntity, final ExporterByFormat exporter)
    {
        if (testScriptEntity == null)
        {
            return null;
        }
        TestScriptElement testScriptElement = new TestScriptElement();

        if (testScriptEntity instanceof PlainTextScriptEntity)
        {
            testScriptElement.setType("plain");
            testScriptElement.setDetails(closeUnclosedTags(((PlainTextScriptEntity) testScriptEntity).getText()));
        }
        else if (testScriptEntity instanceof BDDScriptEntity)
        {
            testScriptElement.setType("bdd");
            testScriptElement.setDetails(closeUnclosedTags(((BDDScriptEntity) testScriptEntity).getText()));
        }
        else
        {
            testScriptElement.setType("steps");
            List<TestScriptStepElement> stepsElement = new ArrayList<>();
            List<StepDecorator> fullSteps;

            // XML keeps parameter placeholders unreplaced, while PDF and XLS get steps with
            // parameters substituted. fullStepsBuilder must be set before exporting step scripts.
            if (exporter.name().equals("XML"))
            {
                fullSteps = fullStepsBuilder.fullStepsListWithoutParametersReplacement((StepByStepScriptEntity) testScriptEntity);
            }
            else
            {
                fullSteps = fullStepsBuilder.fullStepsList((StepByStepScriptEntity) testScriptEntity);
            }

            // Steps are sorted by index before export, so the output order does not depend on the
            // builder's order.
            StepsUtils.orderStepDecoratorByIndex(fullSteps);
            for (final StepDecorator step : fullSteps)
            {
                TestScriptStepElement stepElement = new TestScriptStepElement();

                stepElement.setIndex(step.getIndex());
                stepElement.setType(step.getType().name());
                stepElement.setDescription(closeUnclosedTags(step.getDescription()));
                stepElement.setTestData(closeUnclosedTags(step.getTestData()));
                stepElement.setExpectedResult(closeUnclosedTags(step.getExpectedResult()));
                // Step custom fields go through the same typed conversion as test case fields,
                // including the sort by field index.
                stepElement.setCustomFields(createCustomFieldsElement(step.getCustomFieldValues()));

                stepsElement.add(stepElement);
            }

            testScriptElement.setSteps(stepsElement);
        }

        return testScriptElement;
    }

    public BriledexTestsExporter setFileTempDir(File fileTempDir)
    {
        this.fileTempDir = fileTempDir;

        return this;
    }

    /**
     * Rewrites each HTML line-break tag into its self-closing form and leaves other tags
     * untouched. For example, "<br>", "<br >" and "<br class='x'>" all become "<br/>", while
     * "<br/>" does not match and stays as is. Null passes through as null.
     */
    private String closeUnclosedTags(String input)
    {
        if (input == null)
        {
            return null;
        }

        return input.replaceAll("<br(\\s*|(\\s[\\w\\-=\"']*))>", "<br/>");
    }

    public BriledexTestsExporter setFullStepsBuilder(FullStepsBuilder fullStepsBuilder)
    {
        this.fullStepsBuilder = fullStepsBuilder;
        return this;
    }

    /**
     * Only used when formatting DATE custom field values, so it may stay null if none are
     * exported.
     */
    public BriledexTestsExporter setTimeZoneOffset(final Integer timezoneOffset)
    {
        this.timezoneOffset = timezoneOffset;
        return this;
    }
}
