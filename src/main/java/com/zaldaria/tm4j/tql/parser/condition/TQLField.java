/*
 * A field name that may carry an alias, with a flag for custom fields; the alias alone decides
 * which entity (test case, run, plan or result) the field belongs to.
 */
package com.zaldaria.tm4j.tql.parser.condition;

public class TQLField {
    private String alias;
    private String field;
    private boolean custom;

    /**
     * @deprecated Use all-args constructor instead
     */
    @Deprecated
    public TQLField(final TQLField tqlField) {
        // Copies alias, name and custom flag from the given field.
        this(tqlField.alias, tqlField.field, tqlField.custom);
    }

    public TQLField(final String alias, final String column, final boolean custom) {
        setName(alias, column);
        this.custom = custom;
    }

    public String getFullName() {
        // Without an alias the bare name is returned; alias "testCase" with field "name" gives
        // "testCase.name".
        if (alias == null) {
            return field;
        }
        else {
            return alias + "." + field;
        }
    }

    public String getNameWithoutAlias() {
        return field;
    }

    public String getAlias() {
        return alias;
    }

    public void setName(final String alias, final String column) {
        this.alias = alias;
        this.field = column;
    }

    @Override
    public String toString() {
        return "TQLField{" + "name= '" + getFullName() + "'}";
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isAliasForTestCase() {
        // Exact, case-sensitive match; a null alias makes every isAliasFor check false.
        return "testCase".equals(getAlias());
    }

    public boolean isAliasForTestRun() {
        return "testRun".equals(getAlias());
    }

    public boolean isAliasForTestPlan() {
        return "testPlan".equals(getAlias());
    }

    public boolean isAliasForTestResult() {
        return "testResult".equals(getAlias());
    }
}
