/*
 * Stand-in for the maker's DB2 grammar, which can't be had. It only splits a script into
 * statements: at ';' outside strings, quoted identifiers, comments and compound bodies
 * BEGIN [ATOMIC] ... END, which nest and may hold CASE ... END and END IF, END LOOP and the like.
 * What it cannot read (an unterminated string, an END with no BEGIN) is a syntax error.
 */
grammar Db2;
import SqlCommon;

db2_file : batch? EOF ;

batch : ( sql_statement | SEMI )+ ;

sql_statement : ( compound_statement | case_expression | ~( SEMI | BEGIN | END | END_CASE | CASE ) )+ ;

compound_statement : BEGIN ( compound_statement | case_expression | ~( BEGIN | END | END_CASE | CASE ) )* END ;

case_expression : CASE ( compound_statement | case_expression | ~( BEGIN | END | END_CASE | CASE ) )* ( END | END_CASE ) ;

BEGIN : 'BEGIN' ;
CASE : 'CASE' ;
END_CASE : 'END' [ \t\r\n]+ 'CASE' ;
END_CONTROL : 'END' [ \t\r\n]+ ( 'IF' | 'LOOP' | 'WHILE' | 'FOR' | 'REPEAT' ) ;
END : 'END' ;
