lexer grammar FilterLexer;

// Keywords and booleans are matched in any case; operator text is upper-cased by the parser.
options { caseInsensitive = true; }

AND     : 'AND';
OR      : 'OR';
NOT     : 'NOT';
IN      : 'IN';
IS      : 'IS';
BETWEEN : 'BETWEEN';
LIKE    : 'LIKE';
NULL    : 'NULL';
EMPTY   : 'EMPTY';
TRUE    : 'TRUE';
FALSE   : 'FALSE';
ORDER   : 'ORDER';
BY      : 'BY';
ASC     : 'ASC';
DESC    : 'DESC';

EQ  : '=';
NE  : '<>';
UE  : '!=';
GTE : '>=';
GT  : '>';
LTE : '<=';
LT  : '<';

LPAREN : '(';
RPAREN : ')';
COMMA  : ',';
DOT    : '.';

// yyyy-MM-dd, the form DateValue parses
DATE     : DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT;
// one part of a duration such as 2h or 30m
INTERVAL : '-'? DIGIT+ [wdhm];
DECIMAL  : '-'? DIGIT+ '.' DIGIT+;
INTEGER  : '-'? DIGIT+;

// 'text', with '' or \' for a quote inside
QUOTED_STRING : '\'' ( '\\' . | '\'\'' | ~['\\] )* '\'';
// "Custom field name"
DOUBLE_QUOTED_STRING : '"' ( '\\' . | '""' | ~["\\] )* '"';

IDENTIFIER : [a-z_] [a-z0-9_\-]*;

WS : [ \t\r\n]+ -> skip;

fragment DIGIT : [0-9];
