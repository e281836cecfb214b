parser grammar FilterParser;

options { tokenVocab = FilterLexer; }

// A TQL text: conditions joined by AND, then an optional ORDER BY on one field.
// Example: testCase.projectKey = 'ABC' AND testCase.labelName IN ('ui', NULL) ORDER BY testCase.name ASC
parse
    : expression? orderby? EOF
    ;

expression
    : LPAREN expression RPAREN                            #parenExpression
    | left=expression binary right=expression             #binaryExpression
    | column BETWEEN low=value AND high=value             #betweenExpression
    | column operator value                               #operatorExpression
    | column inlist                                       #inlistExpression
    ;

alias
    : IDENTIFIER
    ;

customField
    : DOUBLE_QUOTED_STRING
    ;

// testCase.name, testCase."Custom field" or a bare name
column
    : (alias DOT)? (identifier | customField)
    ;

identifier
    : IDENTIFIER
    ;

binary
    : AND
    | OR
    ;

value
    : QUOTED_STRING                                       #quotedValue
    | (TRUE | FALSE)                                      #boolValue
    | (NULL | EMPTY)                                      #nullValue
    | interval                                            #ignoreIval
    | DATE                                                #dateValue
    | INTEGER                                             #integerValue
    | DECIMAL                                             #decimalValue
    | IDENTIFIER                                          #stringValue
    ;

inlist
    : NOT? IN list
    ;

list
    : LPAREN (value (COMMA value)*)? RPAREN
    ;

interval
    : INTERVAL+
    ;

operator
    : EQ | NE | UE | GT | GTE | LT | LTE | LIKE
    | IS NOT?
    ;

order
    : ASC
    | DESC
    ;

fieldorder
    : column order?
    ;

orderby
    : ORDER BY fieldorder
    ;
