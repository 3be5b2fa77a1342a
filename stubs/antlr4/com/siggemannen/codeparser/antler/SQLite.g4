/*
 * Stand-in for the maker's SQLite grammar, which can't be had. It only splits a script into
 * statements: at ';' outside strings, quoted identifiers ("...", [...], `...`) and comments, and
 * CREATE [TEMP] TRIGGER ... BEGIN ... END whole, with the ';' of its body and any CASE ... END
 * inside it.
 */
grammar SQLite;
import SqlCommon;

parse : ( sql_stmt_list | SEMI )* EOF ;

sql_stmt_list : sql_stmt ( SEMI+ sql_stmt )* ;

sql_stmt : create_trigger_stmt | other_stmt ;

create_trigger_stmt : CREATE ( TEMP | TEMPORARY )? TRIGGER ~( BEGIN | SEMI )* BEGIN ( case_expr | ~( CASE | END ) )* END ;

case_expr : CASE ( case_expr | ~( CASE | END ) )* END ;

other_stmt : ~SEMI+ ;

CREATE : 'CREATE' ;
TEMP : 'TEMP' ;
TEMPORARY : 'TEMPORARY' ;
TRIGGER : 'TRIGGER' ;
BEGIN : 'BEGIN' ;
CASE : 'CASE' ;
END : 'END' ;
BRACKET_ID : '[' ~']'* ']' | '`' ( ~'`' | '``' )* '`' ;
