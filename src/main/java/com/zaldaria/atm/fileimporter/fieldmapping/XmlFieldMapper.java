/*
 * Derives field mappings from the custom fields of an XML project file. The file is unmarshalled,
 * and the custom fields of each test case are folded into one list of distinct name and type
 * pairs. Names seen with several types are then thinned out. The list is passed through and
 * changed in place, so the same instance grows across test cases.
 */
package com.zaldaria.atm.fileimporter.fieldmapping;

import com.zaldaria.atm.fileimporter.BuilderUtils;
import com.zaldaria.atm.fileimporter.Constants;
import com.zaldaria.atm.fileimporter.elements.CustomFieldElement;
import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

public class XmlFieldMapper implements FieldMapper
{
    @Override
    public List<FieldMappingElement> createFieldMapping(File file, ImportConfig importConfig) throws JAXBException, XMLStreamException
    {
        ProjectRoot projectRoot = BuilderUtils.unmarshall(file);
        List<FieldMappingElement> fieldMappings = new ArrayList<>();

        for (TestCaseElement testCase : projectRoot.testCases) {
            fieldMappings = addFieldMappingsFromCustomFields(testCase.getCustomFields(), fieldMappings);
        }

        return removeDuplicatesWithSameNameAndDifferentType(fieldMappings);
    }

    /**
     * Adds each custom field whose exact name and type pair is not yet in the list. A field that
     * matches on name only is still added, which is what lets the next step see type conflicts.
     * Returns the same list it was given.
     */
    private List<FieldMappingElement> addFieldMappingsFromCustomFields(List<CustomFieldElement> customFieldElements, List<FieldMappingElement> existingConflicts)
    {
        for (CustomFieldElement customFieldElement : customFieldElements) {

            // Collections2.filter is a live view, checked once right before any add for this
            // field.
            Collection<FieldMappingElement> filteredMappings =
                    Collections2.filter(existingConflicts, new Predicate<FieldMappingElement>()
                    {
                        @Override
                        public boolean apply(FieldMappingElement fieldMappingElement)
                        {
                            return customFieldElement.getName().equals(fieldMappingElement.name)
                                    && customFieldElement.getType().equals(fieldMappingElement.type);
                        }
                    });

            if (filteredMappings.isEmpty()) {
                FieldMappingElement fieldMappingElement = new FieldMappingElement();
                fieldMappingElement.name = customFieldElement.getName();
                fieldMappingElement.type = customFieldElement.getType();
                existingConflicts.add(fieldMappingElement);
            }
        }
        return existingConflicts;
    }

    /**
     * Groups mappings by name. A name with one entry keeps it, and a name with several keeps every
     * entry except the one typed SINGLE_LINE_TEXT. Since pairs are already distinct there is at
     * most one text entry per name, so each name survives at least once: Priority as
     * SINGLE_LINE_TEXT plus one other type keeps only the other.
     */
    private List<FieldMappingElement> removeDuplicatesWithSameNameAndDifferentType(List<FieldMappingElement> fieldMappings)
    {
        List<FieldMappingElement> filteredMappingElements = new ArrayList<>();
        ConcurrentMap<String, List<FieldMappingElement>> fieldElementsByName =
                fieldMappings.parallelStream().unordered().collect(Collectors.groupingByConcurrent(FieldMappingElement::getName));

        fieldElementsByName.keySet().forEach(key ->
        {
            List<FieldMappingElement> duplicateFields = fieldElementsByName.get(key);

            if (duplicateFields.size() > 1) {
                duplicateFields.forEach(duplicateField -> {
                    if (!duplicateField.type.equals(Constants.CustomFields.SINGLE_LINE_TEXT.name())) {
                        filteredMappingElements.add(duplicateField);
                    }
                });
            } else {
                filteredMappingElements.add(duplicateFields.get(0));
            }
        });

        return filteredMappingElements;
    }
}
