package com.briledex.testmanager.tqlimpl;

import com.zaldaria.tm4j.tql.parser.TQLParser;
import com.zaldaria.tm4j.tql.parser.TQLParserResult;

import java.util.List;

public class TQLHelperHacks {

    /**
     * Parses the TQL string with a dependency-free parser only to collect the project keys it references.
     */
    @Deprecated
    public static List<String> extractProjectKeys(String tqlString) {
        // Both collaborators are null, so this parser is only used to read project keys from the
        // parse result.
        TQLParser parser = new TQLParser(null, null);
        TQLParserResult result = parser.parse(tqlString);
        return result.getProjectKeys();
    }

}
