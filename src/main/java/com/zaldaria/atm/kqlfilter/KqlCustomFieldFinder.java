/*
 * Interface KqlQuery calls to turn a quoted or unknown field name into custom field ids. An empty
 * list means no custom field.
 */
package com.zaldaria.atm.kqlfilter;

import java.util.List;

/**
 * Looks up the ids of the custom fields a statement names. KqlQuery sets the project filter from a
 * "projectKey = ..." statement before it asks for any custom field.
 */
public interface KqlCustomFieldFinder {

    void setProjectKeyFilter(String projectKey);

    List<Integer> findCustomFieldIds(String customFieldName);
}
