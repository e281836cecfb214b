/*
 * Turns a KQL string into statements and then into conditions on a query object of type T. read()
 * walks the text with a KqlReader and yields ReadStatements holding the field, whether it was
 * quoted, the operator and the value's source text. parse() sets the custom field finder's project
 * filter, resolves custom field ids, runs the transformers and caches the result. build() folds
 * each statement into the query through the builder found by the same name rule, so builders and
 * transformers must use matching names.
 */
package com.zaldaria.atm.kqlfilter;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A KQL query: statements "field operator value" joined by AND, for example
 * projectKey = "TM" AND status IN ("Draft", EMPTY) AND "Test type" ~ "smoke".
 * <p>
 * A field is a word or, for a custom field, a name in double quotes. The operators are =, !=, >,
 * >=, <, <=, ~ (contains), IN, NOT IN, IS and IS NOT. A value is a double-quoted text, a bare word
 * or number, or a list of those in parentheses.
 * <p>
 * parse() reads the text, looks up custom fields and runs the transformers; build() then hands each
 * statement to the builder of its field.
 */
public class KqlQuery<T> {

    /**
     * Key of the builder and the transformer used for every statement that has custom field ids.
     */
    static final String CUSTOM_FIELD = "CUSTOM_FIELD";
    private static final String PROJECT_KEY_FIELD = "projectKey";
    /**
     * Stop characters for a bare field name, so "status!=x" splits into status and != without
     * spaces.
     */
    private static final String OPERATOR_CHARACTERS = "=!<>~(),";

    private final String rawQuery;
    /**
     * Keyed by getName(); when two builders share a name, the later one in the list replaces the
     * earlier.
     */
    private final Map<String, KqlFieldQueryBuilder<T>> fieldQueryBuilders = new LinkedHashMap<>();
    /**
     * May be null. Then no statement gets custom field ids and no project filter is set.
     */
    private final KqlCustomFieldFinder customFieldFinder;
    private final Map<String, KqlStatementTransformer> statementTransformers = new LinkedHashMap<>();
    /**
     * Null until a parse() succeeds; build() checks it to know whether parsing is still needed.
     */
    private List<KqlStatement> statements;

    public KqlQuery(String rawQuery, List<KqlFieldQueryBuilder<T>> fieldQueryBuilders,
                    KqlCustomFieldFinder customFieldFinder, List<KqlStatementTransformer> statementTransformers) {
        // A null query becomes "", which read() rejects as "Empty query".
        this.rawQuery = rawQuery == null ? "" : rawQuery;
        this.customFieldFinder = customFieldFinder;
        fieldQueryBuilders.forEach(builder -> this.fieldQueryBuilders.put(builder.getName(), builder));
        statementTransformers.forEach(transformer -> this.statementTransformers.put(transformer.getName(), transformer));
    }

    /**
     * Reads the query and transforms its statements. Values the transformers can't find are
     * gathered over all statements and reported together as the nested exceptions of one
     * InvalidQueryException.
     */
    public KqlQuery<T> parse() throws InvalidQueryException {
        List<ReadStatement> readStatements = read();

        // This runs as a separate pass, so the filter is set before any custom field lookup even
        // when projectKey comes later, as in "Test type" ~ "x" AND projectKey = "TM". When there
        // are several projectKey = statements, the last one wins.
        for (ReadStatement read : readStatements) {
            if (PROJECT_KEY_FIELD.equals(read.fieldName) && "=".equals(read.operator) && customFieldFinder != null) {
                // A throwaway statement lends its value parsing, so "TM" arrives without quotes
                // and EMPTY arrives as null.
                customFieldFinder.setProjectKeyFilter(new KqlStatement(read.fieldName, read.operator, "", read.rawValue).getValueAsString());
            }
        }

        List<KqlStatement> transformed = new ArrayList<>();
        List<QueryValueNotFoundException> notFound = new ArrayList<>();
        for (ReadStatement read : readStatements) {
            // "statusId" becomes STATUS_ID.
            String name = toName(read.fieldName);
            // A quoted field is always a custom field; a bare one only when no built-in field has its name.
            boolean customFieldCandidate = read.quoted || (!fieldQueryBuilders.containsKey(name) && !statementTransformers.containsKey(name));
            // The list is empty both when the finder knows no such field and when there is no
            // finder.
            List<Integer> customFieldIds = customFieldCandidate && customFieldFinder != null
                    ? customFieldFinder.findCustomFieldIds(read.fieldName) : Collections.emptyList();
            KqlStatement statement = new KqlStatement(read.fieldName, read.operator, customFieldIds, read.rawValue);

            // A bare field that is in neither map and matches no custom field finds no transformer
            // here. It also finds no builder in build(), which then reports it as unrecognized.
            KqlStatementTransformer transformer = statementTransformers.get(customFieldIds.isEmpty() ? name : CUSTOM_FIELD);
            try {
                transformed.add(transformer == null ? statement : transformer.transform(statement));
            } catch (QueryValueNotFoundException e) {
                // Only this exception is gathered; any other exception from a transformer ends
                // parse() at once.
                notFound.add(e);
            }
        }
        if (!notFound.isEmpty()) {
            // Messages A and B give the message "A; B", and the exceptions themselves go along as
            // the nested list.
            throw new InvalidQueryException(Joiner.on("; ").join(notFound.stream().map(Throwable::getMessage).collect(Collectors.toList())), notFound);
        }
        // Assigned only when every statement was transformed, so a failed parse leaves the earlier
        // statements, or null, in place.
        statements = transformed;
        return this;
    }

    /**
     * Adds every statement's condition to the query, parsing first if that wasn't done. A field with
     * no builder is unrecognized.
     */
    public T build(T query) throws InvalidQueryException {
        // Parses at most once. Later calls reuse the cached statements and run the same builders
        // on the new query.
        if (statements == null) {
            parse();
        }
        for (KqlStatement statement : statements) {
            KqlFieldQueryBuilder<T> builder = fieldQueryBuilders.get(
                    statement.getCustomFieldIds().isEmpty() ? toName(statement.getFieldName()) : CUSTOM_FIELD);
            if (builder == null) {
                throw new InvalidQueryException("Unrecognized field: " + statement.getFieldName());
            }
            // Each builder gets the query returned by the one before, so conditions are added in
            // the order they were written.
            query = builder.build(query, statement);
        }
        return query;
    }

    private static String toName(String fieldName) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, fieldName);
    }

    private List<ReadStatement> read() {
        KqlReader reader = new KqlReader(rawQuery);
        List<ReadStatement> read = new ArrayList<>();
        // atEnd() skips white space first, so a query of only spaces is also empty.
        if (reader.atEnd()) {
            throw reader.error("Empty query");
        }
        do {
            read.add(readStatement(reader));
        } while (reader.nextKeyword("AND"));
        // Leftover text without AND, such as the second statement in "a = 1 b = 2", is reported at
        // the position where AND was expected.
        if (!reader.atEnd()) {
            throw reader.error("AND expected");
        }
        return read;
    }

    private ReadStatement readStatement(KqlReader reader) {
        boolean quoted = reader.startsWith('"');
        String fieldName = quoted ? reader.readQuoted() : reader.readWord(OPERATOR_CHARACTERS);
        // Rejects an empty bare word, as when the query starts with "=", and also a quoted name of
        // only spaces.
        if (fieldName.trim().isEmpty()) {
            throw reader.error("Field name expected");
        }
        String operator = readOperator(reader);

        reader.skipSpaces();
        // Taken after the spaces, so the value's source text begins at the value itself.
        int valueStart = reader.position();
        // A list holds one or more values separated by commas and ends with ")"; "()" fails in
        // readValue with "Value expected".
        if (reader.next('(')) {
            do {
                readValue(reader);
            } while (reader.next(','));
            if (!reader.next(')')) {
                throw reader.error(", or ) expected");
            }
        } else {
            readValue(reader);
        }
        // rawValue keeps quotes, escapes and parentheses as written, e.g. ("Draft", EMPTY), and
        // KqlStatement parses it again later.
        return new ReadStatement(fieldName.trim(), quoted, operator, reader.textFrom(valueStart));
    }

    private static String readOperator(KqlReader reader) {
        // Keyword operators are tried first. They match only as whole words, in any case, and come
        // back in upper case.
        if (reader.nextKeyword("IS")) {
            return reader.nextKeyword("NOT") ? "IS NOT" : "IS";
        }
        if (reader.nextKeyword("NOT")) {
            if (reader.nextKeyword("IN")) {
                return "NOT IN";
            }
            // NOT is valid only as part of NOT IN.
            throw reader.error("IN expected");
        }
        if (reader.nextKeyword("IN")) {
            return "IN";
        }
        // Two-character operators are tried before their one-character prefixes, so ">=" is not
        // read as ">" followed by a value starting with "=".
        for (String operator : new String[]{"!=", ">=", "<=", "=", ">", "<", "~"}) {
            if (reader.next(operator)) {
                return operator;
            }
        }
        throw reader.error("Operator expected");
    }

    private static void readValue(KqlReader reader) {
        if (reader.startsWith('"')) {
            reader.readQuoted();
        } else if (reader.readWord("(),").isEmpty()) {
            throw reader.error("Value expected");
        }
    }

    /**
     * The parts of one statement as read from the text, before custom field lookup and
     * transformation.
     */
    private static final class ReadStatement {
        private final String fieldName;
        private final boolean quoted;
        private final String operator;
        private final String rawValue;

        private ReadStatement(String fieldName, boolean quoted, String operator, String rawValue) {
            this.fieldName = fieldName;
            this.quoted = quoted;
            this.operator = operator;
            this.rawValue = rawValue;
        }
    }
}
