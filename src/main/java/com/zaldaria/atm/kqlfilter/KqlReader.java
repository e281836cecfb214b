/*
 * Scans a KQL string with one position that moves forward. It serves KqlQuery when reading a whole
 * query and KqlStatement when reading a statement's values. Every check and read first skips white
 * space, through atEnd() or skipSpaces(), so callers never handle spaces themselves. A failed
 * check leaves the position just after those spaces. error() puts the current position into its
 * message.
 */
package com.zaldaria.atm.kqlfilter;

/**
 * A cursor over KQL text: double-quoted strings (with \" and \\ escapes), bare words and single
 * characters. Every read skips the white space before it.
 */
final class KqlReader {

    private final String text;
    /**
     * Index of the next unread character; it equals text.length() at the end.
     */
    private int position;

    KqlReader(String text) {
        this.text = text;
    }

    int position() {
        return position;
    }

    String textFrom(int start) {
        return text.substring(start, position).trim();
    }

    boolean atEnd() {
        // Skips white space as a side effect, and startsWith and next rely on that.
        skipSpaces();
        return position >= text.length();
    }

    boolean startsWith(char c) {
        return !atEnd() && text.charAt(position) == c;
    }

    boolean next(char c) {
        return next(String.valueOf(c));
    }

    boolean next(String literal) {
        // The literal must follow right after the skipped spaces.
        if (!atEnd() && text.startsWith(literal, position)) {
            position += literal.length();
            return true;
        }
        return false;
    }

    /**
     * Takes a word such as AND, in any case, only when it stands alone: "ANDROID" is not AND.
     */
    boolean nextKeyword(String keyword) {
        if (atEnd() || !text.regionMatches(true, position, keyword, 0, keyword.length())) {
            return false;
        }
        int end = position + keyword.length();
        // A letter, digit or underscore right after the keyword makes it part of a longer word.
        // Anything else ends it, such as the "(" in "IN(".
        if (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
            return false;
        }
        position = end;
        return true;
    }

    String readQuoted() {
        // Expects the position to be at the opening quote, which callers check with
        // startsWith('"').
        int start = position;
        position++;
        StringBuilder value = new StringBuilder();
        while (position < text.length()) {
            char c = text.charAt(position++);
            if (c == '"') {
                return value.toString();
            }
            // Only \" and \\ are escapes; any other backslash is kept, so "a\b" reads as a\b.
            if (c == '\\' && position < text.length() && (text.charAt(position) == '"' || text.charAt(position) == '\\')) {
                c = text.charAt(position++);
            }
            value.append(c);
        }
        // Goes back to the opening quote, so the error points to where the unterminated text
        // begins.
        position = start;
        throw error("Unterminated quoted text");
    }

    /**
     * Reads up to white space, a double quote or one of the stop characters; "" when none is there.
     */
    String readWord(String stopCharacters) {
        skipSpaces();
        int start = position;
        while (position < text.length() && isWordPart(text.charAt(position), stopCharacters)) {
            position++;
        }
        // Returns "" when the first character after the spaces already stops the word.
        return text.substring(start, position);
    }

    /**
     * Reads up to the next stop character outside quotes, e.g. one item of a list.
     */
    String readUntil(String stopCharacters) {
        skipSpaces();
        int start = position;
        while (position < text.length() && stopCharacters.indexOf(text.charAt(position)) < 0) {
            position++;
        }
        // White space inside an item is kept and only its ends are trimmed: in "( a b , c)" the
        // first item is "a b".
        return text.substring(start, position).trim();
    }

    InvalidQueryException error(String message) {
        // For example: "Value expected at position 9 of the query: status = ".
        return new InvalidQueryException(message + " at position " + position + " of the query: " + text);
    }

    private boolean isWordPart(char c, String stopCharacters) {
        return !Character.isWhitespace(c) && c != '"' && stopCharacters.indexOf(c) < 0;
    }

    void skipSpaces() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
    }
}
