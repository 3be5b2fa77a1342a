/*
 * Stand-in for the maker's PL/SQL grammar, which can't be had. It only splits a script into
 * statements: plain SQL ends at ';' outside strings, quoted identifiers and comments; a PL/SQL unit
 * (CREATE [OR REPLACE] FUNCTION, PROCEDURE, PACKAGE [BODY], TRIGGER, TYPE [BODY], or a block that
 * starts with DECLARE or BEGIN) runs to a line holding only '/', or to the end, with its final ';';
 * a SQL*Plus command (PROMPT, EXIT) that starts a line is taken to the end of that line.
 */
grammar PlSql;
import SqlCommon;

sql_script : ( unit_statement | sql_plus_command | SEMI | SLASH_LINE )* EOF ;

unit_statement : plsql_unit | sql_statement ;

plsql_unit : ( CREATE ( OR REPLACE )? ( FUNCTION | PROCEDURE | PACKAGE BODY? | TRIGGER | TYPE BODY? ) | DECLARE | BEGIN ) ~SLASH_LINE* ;

sql_statement : ~( SEMI | SLASH_LINE | SQLPLUS_LINE )+ ;

sql_plus_command : SQLPLUS_LINE ;

SLASH_LINE : { getCharPositionInLine() == 0 }? '/' [ \t]* ( '\r'? '\n' | '\r' | EOF ) ;
SQLPLUS_LINE : { getCharPositionInLine() == 0 }? ( 'PROMPT' | 'EXIT' ) ( [ \t;] ~[\r\n]* )? ;
CREATE : 'CREATE' ;
OR : 'OR' ;
REPLACE : 'REPLACE' ;
FUNCTION : 'FUNCTION' ;
PROCEDURE : 'PROCEDURE' ;
PACKAGE : 'PACKAGE' ;
BODY : 'BODY' ;
TRIGGER : 'TRIGGER' ;
TYPE : 'TYPE' ;
DECLARE : 'DECLARE' ;
BEGIN : 'BEGIN' ;
