// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

/**
 * A column value given when a row is created.
 */
public class DBParam {

    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
