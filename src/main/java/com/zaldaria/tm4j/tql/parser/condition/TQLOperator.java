/*
 * Turns an operator token from a query into one of a fixed set of operators and answers which one
 * it is. Tokens are matched exactly against the enum's strings, and the query methods group
 * equivalent spellings.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.util.Arrays;

public class TQLOperator {
    private final Operator operator;

    public enum Operator {
        EQ("="),
        NE("<>"),
        UE("!="),
        GT(">"),
        GTE(">="),
        LT("<"),
        LTE("<="),
        IN("IN"),
        /**
         * The token has no space, so only "NOTIN" maps here; "NOT IN" as one string does not
         * match.
         */
        NOT_IN("NOTIN"),
        LIKE("LIKE"),
        IS("IS"),
        IS_NOT("ISNOT"),
        BETWEEN("BETWEEN");

        private final String tok;

        Operator(final String tok) {
            this.tok = tok;
        }

        public static Operator getOperator(final String tok) {
            // Linear scan with case-sensitive equality; an unknown or null token throws
            // IllegalArgumentException with no message, so "like" fails while "LIKE" maps to LIKE.
            return Arrays.stream(values())
                    .filter(o -> o.tok.equals(tok))
                    .findFirst()
                    .orElseThrow(IllegalArgumentException::new);
        }
    }

    public TQLOperator(final String op) {
        // Construction fails at once for a token outside the enum, so every instance holds a known
        // operator.
        operator = Operator.getOperator(op);
    }

    public boolean isEq() {
        return operator.equals(Operator.EQ);
    }

    public boolean isNe() {
        // Both "<>" and "!=" count as not-equal.
        return operator.equals(Operator.NE) || operator.equals(Operator.UE);
    }

    public boolean isGt() {
        return operator.equals(Operator.GT);
    }

    public boolean isGte() {
        return operator.equals(Operator.GTE);
    }

    public boolean isLt() {
        return operator.equals(Operator.LT);
    }

    public boolean isLte() {
        return operator.equals(Operator.LTE);
    }

    public boolean isIn() {
        return operator.equals(Operator.IN);
    }

    public boolean isNotIn() {
        return operator.equals(Operator.NOT_IN);
    }

    public boolean isLike() {
        return operator.equals(Operator.LIKE);
    }

    public boolean isIs() {
        return operator.equals(Operator.IS);
    }

    public boolean isIsNot() {
        return operator.equals(Operator.IS_NOT);
    }

    public boolean isBetween() {
        return operator.equals(Operator.BETWEEN);
    }

    @Override
    public String toString() {
        return "TQLOperator{" + "operator=" + operator + '}';
    }
}
