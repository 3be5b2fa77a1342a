/*
 * Part of the stand-in grammars for the maker's parser library, which can't be had: the tokens
 * that the SQLite, PlSql and Db2 grammars share. The lexers read upper-cased characters, so words
 * are upper case here. Strings, quoted identifiers and comments are read whole, so a ';' inside
 * them never ends a statement.
 */
lexer grammar SqlCommon;

SEMI : ';' ;
STRING : '\'' ( ~'\'' | '\'\'' )* '\'' ;
QUOTED_ID : '"' ( ~'"' | '""' )* '"' ;
LINE_COMMENT : '--' ~[\r\n]* -> channel(HIDDEN) ;
BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN) ;
SPACES : [ \t\r\n\f]+ -> channel(HIDDEN) ;
WORD : [A-Z0-9_$#@\u0080-\uFFFF]+ ;
// A quote that opens no complete string or identifier is no token: the lexer reports an error.
OTHER : ~['"] ;
