/*
 * Looks up the distinct trace-link URLs that contain a search term, for use as filter suggestions.
 * It runs one query through the injected DatabaseAccessor inside the class's transaction.
 */
package com.briledex.testmanager.service.reports.helpers;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

@Component
@Transactional
public class WebLinksReportsHelpersService {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public WebLinksReportsHelpersService(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Matching ignores case and the term may appear anywhere in the URL. Repeated URLs collapse to
     * one, and results come back in ascending order.
     */
    public List<String> filter(String term) {
        return databaseAccessor.run(connection -> connection.select(TRACE_LINK.url())
            .distinct()
            .from(TRACE_LINK)
            .where(TRACE_LINK.url().containsIgnoreCase(term))
            .orderBy(TRACE_LINK.url().asc())
            .fetch());
    }
}
