/*
 * Counts labels, components and statuses across the test cases of an XML project file. The output
 * has the same name/count structure as the spreadsheet mapper, but priorities stay empty. The file
 * is unmarshalled in one step into a ProjectRoot, and then each test case adds its values to three
 * raw lists. These lists are reduced to distinct values with counts.
 */
package com.zaldaria.atm.fileimporter.datamapping;

import com.zaldaria.atm.fileimporter.BuilderUtils;
import com.zaldaria.atm.fileimporter.elements.DataMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

public class XmlDataMapper implements DataMapper {

    @Override
    public DataMappingElement createDataMapping(File file, ImportConfig importConfig) throws JAXBException, XMLStreamException {
        ProjectRoot projectRoot = BuilderUtils.unmarshall(file);
        DataMappingElement dataMappings = new DataMappingElement();
        List<String>
                labelList = new ArrayList<>(),
                componentList = new ArrayList<>(),
                statusList = new ArrayList<>();
        for(TestCaseElement testCase : projectRoot.testCases) {
            // A test case with no labels adds one null label, so the null entry counts unlabelled
            // cases; cases with labels [a], [] and [] give a=1 and null=2.
            if(testCase.getLabels().isEmpty()) {
                labelList.add(null);
            } else {
                labelList.addAll(testCase.getLabels());
            }
            // Component and status are added whatever their value, null included, so each of these
            // lists gets exactly one entry per test case.
            componentList.add(testCase.getComponent());
            statusList.add(testCase.getStatus());
        }
        Set<String> labelSet = new HashSet<>(labelList),
                componentSet = new HashSet<>(componentList),
                statusSet = new HashSet<>(statusList);
        dataMappings.labels.addAll(DataMappingUtils.getNameAndOccurences(labelSet, labelList));
        dataMappings.components.addAll(DataMappingUtils.getNameAndOccurences(componentSet, componentList));
        dataMappings.statuses.addAll(DataMappingUtils.getNameAndOccurences(statusSet, statusList));
        return dataMappings;
    }
}
