/*
 * Joins the URLs of the web links traced to a row's entity into comma-separated text, using
 * trace-link rows grouped beforehand by the grouper expression's value.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WebLinkFieldFormatter implements FieldFormatter {

    private Map<Integer, List<Tuple>> groupedWebLinks;
    private Expression grouperExpression;

    public WebLinkFieldFormatter(Map<Integer, List<Tuple>> groupedWebLinks, Expression grouperExpression){
        this.groupedWebLinks = groupedWebLinks;
        this.grouperExpression = grouperExpression;
    }

    @Override
    public String format(Tuple tuple) {
        List<Tuple> webLinks = groupedWebLinks.get(tuple.get(grouperExpression));
        // An entity with no group yields null. URLs keep the order of the grouped list, e.g. two
        // links give "url1,url2", and a row with no url contributes the text "null".
        if(webLinks != null){
            return webLinks.stream().map(e -> e.get(TQLTables.TRACE_LINK.url())).collect(Collectors.joining(","));
        }
        return null;
    }
}
