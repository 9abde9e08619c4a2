/*
 * Shared string constants for rule handling, grouped as node and element kinds, "SO"-prefixed
 * comparison names, header and type words, SQL function names, shift and bitwise operator names,
 * and text layout strings. Every constant except NEW_LINE, TAB, SQLCONSULTA and SQLATUALIZACAO
 * holds its own name as its value.
 */
package wfr.rules;

public interface RulesConstants 
{
     /**
      * Interface fields are implicitly public, static and final, so these are compile-time
      * constants that Java copies into every class using them; changing a value requires
      * recompiling those classes.
      */
     String SQL = "SQL";
     String PSQL = "PSQL";
     String SELECT = "SELECT";
     String INSERT = "INSERT";
     String UPDATE = "UPDATE";
     String DELETE = "DELETE";
     String NULL = "NULL";
     String VARIABLE = "VARIABLE";
     String VAR = "VAR";
     String COMMAND = "COMMAND";
     String OPRAND = "OPRAND";
     String OPROR = "OPROR";
     String OPRIF = "OPRIF";
     String CALLRULE = "CALLRULE";
     String DATA = "DATA";
     String WHILE = "WHILE";
     String DECISION = "DECISION";
     String EXPRESSION = "EXPRESSION";
     String COMPARE = "COMPARE";
     String RULERETURN = "RULERETURN";
     String PARAMSCOUNT = "PARAMSCOUNT";
     String PARAMS = "PARAMS";
     String DECLARERETURN = "DECLARERETURN";
     String REMARK = "REMARK";
     String DEFINE = "DEFINE";
     String TYPE = "TYPE";
     String CONDITION = "CONDITION";
     String IFTRUE = "IFTRUE";
     String IFFALSE = "IFFALSE";
     String NOT = "NOT";
     String REALNAME = "REALNAME";
     String PARAM = "PARAM";
     String REFERENCE = "REFERENCE";
     String CONSTANT = "CONSTANT";
     String AND = "AND";
     String OPRXOR = "OPRXOR";
     String COR = "COR";
     String COMPOSE = "COMPOSE";
          
     /**
      * Comparison names, each holding its own name.
      */
     String SOINLIST = "SOINLIST";
     String SOGREATERTHANOREQUALTO = "SOGREATERTHANOREQUALTO";
     String SOLESSTHANOREQUALTO = "SOLESSTHANOREQUALTO";
     String SOISNULL = "SOISNULL";
     String SOLIKESTARTING = "SOLIKESTARTING";
     String SOLIKEEND = "SOLIKEEND";
     String SOBETWEEN = "SOBETWEEN";
     String SOLIKE = "SOLIKE";
     String SONOTEQUAL = "SONOTEQUAL";
     String SOEQUAL = "SOEQUAL";
     String SOGREATERTHAN = "SOGREATERTHAN";
     String SOLESSTHAN = "SOLESSTHAN";
          
     /**
      * Header, type and component words, kept exactly as their names are spelled.
      */
     String ID = "ID";
     String NAME = "NAME";
     String AUTHOR = "AUTHOR";
     String DESCRIPTION = "DESCRIPTION";
     String HEADER = "HEADER";
     String SQLCONSTANT = "SQLCONSTANT";
     String RETURN = "RETURN";
     String ACTION = "ACTION";
     String PROPRIEDADE = "PROPRIEDADE";
     String DATE = "DATE";
     String HORA = "HORA";
     String NUMERO = "NUMERO";
     String FRACIONADO = "FRACIONADO";
     String LOGICO = "LOGICO";
     String INTEIRO = "INTEIRO";
     String LETRAS = "LETRAS";
     String COMPONENTE = "COMPONENTE";
     String COMPONENTNAME = "COMPONENTNAME";
     String FORMULARIO = "FORMULARIO";
     String RELATORIO = "RELATORIO";
     String ACTIVITY = "ACTIVITY";
     String FLUXO = "FLUXO";
     String TABELA = "TABELA";
     String TABLE = "TABLE";
     String CAMPO = "CAMPO";
     String FUNCTION = "FUNCTION";
     String EBFEXECUTEJS = "EBFEXECUTEJS";
     String EBFEVENTASSOCIATE = "EBFEVENTASSOCIATE";

     /**
      * RESTRICTIONS stands alone, outside the neighbouring groups.
      */
     String RESTRICTIONS = "RESTRICTIONS";
     
     /**
      * SQL function and operator names, each equal to its own name.
      */
     String SQLFUNCTION = "SQLFUNCTION";
     String SQLFIELD = "SQLFIELD";
     String SQLSUM = "SQLSUM";
     String SQLAVG = "SQLAVG";
     String SQLADD = "SQLADD";
     String SQLSUBTRACT = "SQLSUBTRACT";
     String SQLMULTIPLY = "SQLMULTIPLY";
     String SQLDIVIDE = "SQLDIVIDE";
     String SQLNOT = "SQLNOT";
     String SQLAND = "SQLAND";
     String SQLOR = "SQLOR";
     String SQLCONCAT = "SQLCONCAT";
     
     /**
      * Shift operator names, followed by the two bitwise ones.
      */
     String OPRSHIFTLEFT = "OPRSHIFTLEFT";
     String OPRSHIFTRIGHT = "OPRSHIFTRIGHT";
     String OPRUNSIGNEDSHIFTRIGHT = "OPRUNSIGNEDSHIFTRIGHT";
 	
 	 String OPRORBIT = "OPRORBIT";
     String OPRANDBIT = "OPRANDBIT";
     
     /**
      * NEW_LINE is a single line feed, and TAB is two spaces rather than a tab character.
      */
     String NEW_LINE = "\n";
     String TAB = "  ";
     
     // sql
     String SQLCONSULTA = "SQL_CONSULTA";
     /**
      * This value and SQLCONSULTA's contain an underscore that their constant names lack.
      */
     String SQLATUALIZACAO = "SQL_ATUALIZACAO";
}
