/*
 * Normalises a string-list labels field by replacing each space with an underscore and dropping
 * duplicates while keeping first-seen order.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.service.JsonModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class LabelsFieldValidator extends StringListFieldValidator {

    public LabelsFieldValidator(String fieldName) {
        super(fieldName);
    }

    @Override
    public void transformValue(JsonModel model) {
        Object value = model.getField(fieldName);

        if (value == null) {
            return;
        }

        List<String> labels = (List<String>) value;
        // The LinkedHashSet removes labels that become equal after replacement and keeps their
        // order; e.g. ["a b", "a_b", "c"] becomes ["a_b", "c"].
        LinkedHashSet<Object> transformedLabels = new LinkedHashSet<>();

        for (String label : labels) {
            // replaceAll takes a regex, and a single space matches only space characters, not
            // tabs.
            transformedLabels.add(label.replaceAll(" ", "_"));
        }

        model.setFieldValue(fieldName, new ArrayList<>(transformedLabels));
    }
}
