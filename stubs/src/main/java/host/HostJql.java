// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A parsed query of the host's small JQL: clauses joined by AND, then an optional
 * {@code ORDER BY field [ASC|DESC]}. A clause is {@code field = value}, {@code field in (v1, v2)}
 * or {@code field in fn(arg, ...)}; values are bare words or quoted strings. Which fields are
 * known is the search's business, not the parser's.
 */
public final class HostJql implements Query {

    private final String text;
    private final List<Clause> clauses = new ArrayList<>();
    private String orderBy;
    private boolean descending;

    /** One condition. For a function call the values are empty and the operand is set. */
    public static final class Clause implements TerminalClause {
        private final String name;
        private final List<String> values;
        private final FunctionOperand function;

        Clause(String name, List<String> values, FunctionOperand function) {
            this.name = name;
            this.values = values;
            this.function = function;
        }

        @Override
        public String getName() {
            return name;
        }

        public List<String> getValues() {
            return values;
        }

        /** The function called, or null. */
        public FunctionOperand getFunction() {
            return function;
        }

        @Override
        public String toString() {
            return name + (function != null ? " in " + function : " in " + values);
        }
    }

    private HostJql(String text) {
        this.text = text;
    }

    @Override
    public String getQueryString() {
        return text;
    }

    public List<Clause> getClauses() {
        return clauses;
    }

    /** The lower-case field to sort by, or null. */
    public String getOrderBy() {
        return orderBy;
    }

    public boolean isDescending() {
        return descending;
    }

    /** Parses the text; a syntax error throws IllegalArgumentException saying what was expected. */
    public static HostJql parse(String text) {
        HostJql query = new HostJql(text);
        new Parser(tokens(text == null ? "" : text), query).parse();
        return query;
    }

    /** A token: the text of a word or string, or the character of a symbol. */
    private static final class Token {
        final String text;
        final boolean quoted;

        Token(String text, boolean quoted) {
            this.text = text;
            this.quoted = quoted;
        }

        boolean is(String word) {
            return !quoted && text.equalsIgnoreCase(word);
        }
    }

    private static List<Token> tokens(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if ("(),=".indexOf(c) >= 0) {
                tokens.add(new Token(String.valueOf(c), false));
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder();
                int j = i + 1;
                while (j < text.length() && text.charAt(j) != c) {
                    if (text.charAt(j) == '\\' && j + 1 < text.length()) {
                        j++;
                    }
                    value.append(text.charAt(j++));
                }
                if (j >= text.length()) {
                    throw new IllegalArgumentException("unclosed quote at position " + i);
                }
                tokens.add(new Token(value.toString(), true));
                i = j + 1;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "(),=\"'".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(new Token(text.substring(i, j), false));
                i = j;
            }
        }
        return tokens;
    }

    private static final class Parser {
        private final List<Token> tokens;
        private final HostJql query;
        private int next;

        Parser(List<Token> tokens, HostJql query) {
            this.tokens = tokens;
            this.query = query;
        }

        void parse() {
            // Clauses can only be joined by AND, while Jira's JQL also has OR, NOT and parentheses
            // for grouping: here OR after a clause throws "expected AND at 'OR'", and NOT or an
            // opening parenthesis at the start of a clause fails as a field.
            while (next < tokens.size() && !peek().is("order")) {
                query.clauses.add(clause());
                if (next < tokens.size() && !peek().is("order")) {
                    expect("AND");
                }
            }
            if (next < tokens.size()) {
                expect("ORDER");
                expect("BY");
                // Only one sort field is kept, where Jira accepts a comma-separated list: in
                // "ORDER BY rank, key" the comma throws "unexpected ',' after ORDER BY".
                query.orderBy = word("a field").toLowerCase(Locale.ROOT);
                if (next < tokens.size() && (peek().is("asc") || peek().is("desc"))) {
                    query.descending = take().is("desc");
                }
                if (next < tokens.size()) {
                    throw new IllegalArgumentException("unexpected '" + peek().text + "' after ORDER BY");
                }
            }
        }

        private Clause clause() {
            String field = word("a field").toLowerCase(Locale.ROOT);
            // Only = and in are operators, unlike Jira's JQL, which also has !=, not in, ~, <, >,
            // is and was. For example, "status != Done" throws "expected IN at '!'", because !
            // becomes a token of its own.
            if (next < tokens.size() && peek().is("=")) {
                take();
                return new Clause(field, List.of(value()), null);
            }
            expect("IN");
            if (next < tokens.size() && peek().is("(")) {
                return new Clause(field, list(), null);
            }
            String function = word("a function or a list");
            return new Clause(field, List.of(), new FunctionOperand(function, list()));
        }

        private List<String> list() {
            expect("(");
            List<String> values = new ArrayList<>();
            if (next < tokens.size() && peek().is(")")) {
                take();
                return values;
            }
            values.add(value());
            while (next < tokens.size() && peek().is(",")) {
                take();
                values.add(value());
            }
            expect(")");
            return values;
        }

        private String value() {
            Token token = take();
            if (token == null || (!token.quoted && "(),=".contains(token.text))) {
                throw new IllegalArgumentException("expected a value" + (token == null ? " at the end" : " at '" + token.text + "'"));
            }
            return token.text;
        }

        private String word(String what) {
            Token token = take();
            if (token == null || token.quoted || "(),=".contains(token.text)) {
                throw new IllegalArgumentException("expected " + what + (token == null ? " at the end" : " at '" + token.text + "'"));
            }
            return token.text;
        }

        private void expect(String word) {
            Token token = take();
            if (token == null || !token.is(word)) {
                throw new IllegalArgumentException("expected " + word + (token == null ? " at the end" : " at '" + token.text + "'"));
            }
        }

        private Token peek() {
            return tokens.get(next);
        }

        private Token take() {
            return next < tokens.size() ? tokens.get(next++) : null;
        }
    }
}
