package wfr.rules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.xpath.XPath;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;

public class WFRRuleCompiler extends WFRRuleCompilerAb {

	public WFRRuleCompiler(WFRSystem sys, boolean developmentMode) {
		this.sys = sys;
		this.developmentMode = developmentMode;
		// Field initializers run before this body, so the operators map already exists when it is
		// filled.
		fillOperators();
	}
	
	public final Map<String, RuleOperator> operators = new HashMap<String, RuleOperator>();
	
	protected void fillOperators() {
		// adds functions w/ only one operator
		operators.put("SQLADD", new RuleOperator("+"));
		// The LIKE builders in parseCompose use this entry as their concatenation operator.
		operators.put("SQLCONCAT", new RuleOperator("+"));
		
		// adds all sql functions
		operators.put("SQLAND", new RuleOperator("AND"));
		operators.put("SQLAVG", new RuleFunctionOperator("AVG"));
		operators.put("SQLDIVIDE", new RuleOperator("/"));
		operators.put("SQLMULTIPLY", new RuleOperator("*"));
		operators.put("SQLNOT", new RuleFunctionOperator("NOT"));
		operators.put("SQLOR", new RuleOperator("OR"));
		operators.put("SQLSUBTRACT", new RuleOperator("-"));
		operators.put("SQLSUM", new RuleFunctionOperator("SUM"));
		
		// adds special operators
		operators.put("SOEQUAL", new RuleOperator("="));
		operators.put("SONOTEQUAL", new RuleOperator("<>"));
		operators.put("SOLESSTHAN", new RuleOperator("<"));
		operators.put("SOLESSTHANOREQUALTO", new RuleOperator("<="));
		operators.put("SOGREATERTHAN", new RuleOperator(">"));
		operators.put("SOGREATERTHANOREQUALTO", new RuleOperator(">="));
		operators.put("SOBETWEEN", new RuleOperator("BETWEEN"));
		operators.put("SOINLIST", new RuleFunctionOperator("IN"));
		operators.put("SOISNULL", new RuleOperator("IS NULL"));
	}
	
	/**
	 * Get the sql operator representation based on the function name.
	 * undescription Obtém o operador SQL, baseado no nome da função.
	 * @param element the element informations
	 * @param functionName the function name
	 * @return a function operator
	 * @throws Exception if an error occurs.
	 */
	@Override
	public RuleOperator getSqlFunctionOp(Element element,
			String functionName) throws Exception {
		// The name is upper-cased before lookup, so callers may use any case, but every key put in
		// fillOperators must be upper case.
		if (functionName == null ||
			!operators.containsKey(functionName.toUpperCase())) {
			gerarMensagemErro(element,
							  ExceptionMessage.ERROR_SQL_FUNCTION_NOT_IMPLEMENTED);
		}
		
		return operators.get(functionName.toUpperCase());
	}
	
	/**
	 * Converts a sql delete tag to java syntax.
	 * undescription Converte um delete para sql de java.
	 * @param element the actual element
	 * @param indent blank spaces that separate a block of code
	 * @param body the string wrapper
	 * @throws Exception if an error occurs.
	 */
	@Override
	protected void parseSQLDelete(Element element, List<String> parameters,
			String indent, StringBuilder body) throws Exception {
		String tableName = element.getChild("TABLE").getValue();
		
		// The SQL is emitted as a quoted string literal, so every path must reach the closing
		// quote appended at the end.
		body.append("\"").append("DELETE FROM ").append(tableName);

		// Restrictions
		Element restrictionsElement = element.getChild("RESTRICTIONS");
		// Without RESTRICTIONS no WHERE clause is written, so the DELETE applies to every row of
		// the table.
		if (restrictionsElement != null) {
			body.append(" WHERE ");
			// The null operator means top-level restriction children are not joined by any
			// operator.
			parseCompose(restrictionsElement, parameters, indent, null, body);
		}
		body.append("\"");
	}
	
	/**
	 * Converts a sql insert tag to java syntax.
	 * undescription Converte um insert para sql de java.
	 * @param element the actual element
	 * @param indent blank spaces that separate a block of code
	 * @param body the string wrapper
	 * @throws Exception if an error occurs.
	 */
	@Override
	protected void parseSQLInsert(Element element, List<String> parameters,
			String indent, StringBuilder body) throws Exception {
		String tableName = element.getChild("TABLE").getValue();
		
		body.append("\"").append("INSERT INTO ").append(tableName).append(" (");
		List sqlFieldElements = element.getChildren("SQLFIELD");

		
		if (sqlFieldElements != null && !sqlFieldElements.isEmpty()) {
			Iterator itSqlFields = sqlFieldElements.iterator();
			while (itSqlFields.hasNext()) {
				Element sqlFieldElement = (Element) itSqlFields.next();
				String fieldName = sqlFieldElement.getAttributeValue("NAME");
				body.append(fieldName);
				
				// if it is not the last
				if (itSqlFields.hasNext()) {
					body.append(", ");
				}
			}
			body.append(") VALUES (");
			// The values pass walks the same list again, so each value lines up with the column
			// name written in the first pass.
			itSqlFields = sqlFieldElements.iterator();
			while (itSqlFields.hasNext()) {
				Element sqlFieldElement = (Element) itSqlFields.next();
				parseSQLElement(sqlFieldElement, parameters, indent, null, body);
				// if it is not the last
				if (itSqlFields.hasNext()) {
					body.append(", ");
				}
			}
			body.append(")");
		}
		
		body.append("\"");
	}
	
	/**
	 * Converts a sql update tag to java syntax.
	 * undescription Converte um update para sql de java.
	 * @param element the actual element
	 * @param indent blank spaces that separate a block of code
	 * @param body the string wrapper
	 * @throws Exception if an error occurs.
	 */
	@Override
	protected void parseSQLUpdate(Element element, List<String> parameters,
			String indent, StringBuilder body) throws Exception {
		String tableName = element.getChild("TABLE").getValue();

		body.append("\"").append("UPDATE ").append(tableName).append(" SET ");
		List sqlFieldElements = element.getChildren("SQLFIELD");
		
		// Sql Fields
		if (sqlFieldElements != null && !sqlFieldElements.isEmpty()) {
			Iterator itSqlFields = sqlFieldElements.iterator();
			while (itSqlFields.hasNext()) {
				Element sqlField = (Element) itSqlFields.next();
				String fieldName = sqlField.getAttributeValue("NAME");
				body.append(fieldName).append(" = ");
				parseSQLElement(sqlField, parameters, indent, null, body);

				// if it is not the last
				if (itSqlFields.hasNext()) {
					body.append(", ");
				}
			}
		}
		
		// Restrictions
		Element restrictionsElement = element.getChild("RESTRICTIONS");
		// Without RESTRICTIONS the UPDATE applies to every row of the table.
		if (restrictionsElement != null) {
			body.append(" WHERE ");
			parseCompose(restrictionsElement, parameters, indent, null, body);
		}
		body.append("\"");
	}
	
	/**
	 * Converts a sql compose to java syntax.
	 * undescription Converte um compose para sql de java.
	 * @param element the actual element
	 * @param indent blank spaces that separate a block of code
	 * @param body the string wrapper
	 * @throws Exception if an error occurs.
	 */
	protected void parseCompose(Element element, List<String> parameters,
			String indent, String externalOperator, StringBuilder body) throws Exception {
		Iterator itChildren = element.getChildren().iterator();

		// parses each child
		while (itChildren.hasNext()) {
			Element child = (Element) itChildren.next();
			String childName = child.getName();
			String childsubtag = RulesFunctions.reduceVariable(child.getAttributeValue("TYPE"), true);
			
			// Exactly two SQLFIELD children compare two columns by their NAME attributes.
			// Otherwise the first SQLFIELD's name is the left side and the right side comes from
			// parseSQLElement.
			if ("COMPARE".equals(childName)) {
				// get the sql fields
				List sqlFields = child.getChildren("SQLFIELD");

				// if it is a compare with two fields
				if (!sqlFields.isEmpty() &&
					sqlFields.size() == 2) {
					
					// gets the first sql field
					Iterator itSqlFields = sqlFields.iterator();
					Element firstField = (Element) itSqlFields.next();

					// gets the more one sql field
					Element secondField = (Element) itSqlFields.next();
					
					body.append(firstField.getAttributeValue("NAME"));

					// LIKE patterns are built with the SQLCONCAT operator. For a column a and
					// field b: SOLIKE gives "a LIKE '%' + b + '%'" (contains), SOLIKEEND gives "a
					// LIKE '%' + b" (ends with), and SOLIKESTARTING gives "a LIKE b + '%'" (starts
					// with).
					if ("SOLIKEEND".equals(childsubtag) ||
						"SOLIKE".equals(childsubtag)) {
						body.append(" LIKE '%' ").append(getSqlFunctionOp(element, "SQLCONCAT")).append(" ");
					} 
					else if ("SOLIKESTARTING".equals(childsubtag)) {
						body.append(" LIKE ");
					} 
					else {
						body.append(" ").append(getSqlFunctionOp(element, childsubtag)).append(" ");
					}
					
					body.append(secondField.getAttributeValue("NAME"));
					
					if ("SOLIKEEND".equals(childsubtag)) {
						body.append(" ");						
					}
					else if ("SOLIKE".equals(childsubtag) ||
							 "SOLIKESTARTING".equals(childsubtag)) {
						body.append(" ").append(getSqlFunctionOp(element, "SQLCONCAT")).append(" '%' ");
					}
				} 
				else {
					body.append(child.getChild("SQLFIELD").getAttributeValue("NAME"));
					
					if ("SOLIKEEND".equals(childsubtag) ||
						"SOLIKE".equals(childsubtag)) {
						body.append(" LIKE '%' ").append(getSqlFunctionOp(element, "SQLCONCAT")).append(" ");
					}
					else if ("SOLIKESTARTING".equals(childsubtag)) {
						body.append(" LIKE ");
					} 
					else {
						body.append(" ").append(getSqlFunctionOp(element, childsubtag)).append(" ");
					}

					// IS NULL takes no right operand, so for SOISNULL only "col IS NULL" is
					// written.
					if (!"SOISNULL".equals(childsubtag)) {
						parseSQLElement(child, parameters, indent, childsubtag, body, true);
						if ("SOLIKEEND".equals(childsubtag)) {
							body.append(" ");
						}
						else if ("SOLIKE".equals(childsubtag) ||
								 "SOLIKESTARTING".equals(childsubtag)) {
							body.append(" ").append(getSqlFunctionOp(element, "SQLCONCAT")).append(" '%' ");
						}
					}
				}
				
				// The joining operator is written only between children, never after the last one.
				// A null operator writes nothing between children.
				if (itChildren.hasNext() &&
					externalOperator != null) {
					body.append(" ").append(externalOperator).append(" ");
				}
			} 
			else if ("COMPOSE".equals(childName)) {
				if (childsubtag != null && "NOT".equals(childsubtag))
					body.append(" NOT");

				// The nested group is joined by the raw TYPE attribute, not the reduced one. The
				// parentheses keep the group's precedence inside the outer expression.
				String operator = child.getAttributeValue("TYPE");
				
				body.append("(");
				parseCompose(child, parameters, indent, operator, body);
				body.append(")");
				
				if (itChildren.hasNext() &&
					externalOperator != null) {
					body.append(" ").append(externalOperator).append(" ");
				}
			}
		}
	}
	
	/**
	 * Converts a sql constant to java syntax.
	 * undescription Converte uma string constante para java.
	 * @param element the actual element
	 * @param indent blank spaces that separate a block of code
	 * @param sqlFieldOperand the element operator
	 * @param body the string wrapper
	 * @throws Exception if an error occurs.
	 */
	@Override
	protected void parseSQLConstant(Element element, String indent, String sqlFieldOperand, 
			StringBuilder body)  throws Exception {
		// Boolean.valueOf is true only for "true" in any case. A missing NULL attribute reads as
		// false.
		if (Boolean.valueOf(element.getAttributeValue("NULL"))) {
			body.append("NULL");
		}
		else {
			String type = RulesFunctions.reduceVariable(element.getAttributeValue("TYPE"), true);
			String value = element.getValue();
			if ("INTEIRO".equals(type) ||
				"FRACIONADO".equals(type) ||
				"NUMERO".equals(type)) {
				body.append(value);
			}
			else if ("DATA".equals(type) ||
					 "HORA".equals(type)) {
				// Dates and times go out as a quoted string cast to DATETIME, with the value
				// inserted as written.
				body.append("cast('").append(value).append("' AS DATETIME)");
			}
			else if ("LOGICO".equals(type)) {
				// Only "true", ignoring case, gives 1. Any other text, or none, gives 0.
				body.append(new Boolean(value).booleanValue() ? "1" : "0");
			}
			else if ("LETRAS".equals(type) ||
					 "CAMPO".equals(type) ||
					 "COMPONENTE".equals(type)) {
				body.append("'");

				 // The wildcard goes inside the quotes. For value abc: SOLIKE gives '%abc%',
				 // SOLIKEEND gives '%abc', SOLIKESTARTING gives 'abc%', and any other operand
				 // gives 'abc'.
				 if ("SOLIKE".equals(sqlFieldOperand) ||
					 "SOLIKEEND".equals(sqlFieldOperand)) {
					body.append("%");
				 }

				 body.append(Functions.stringToJava(value.replace("'", "''")));

				 if ("SOLIKE".equals(sqlFieldOperand) ||
					 "SOLIKESTARTING".equals(sqlFieldOperand)) {
					body.append("%");
				 }

				 body.append("'");
			} 
		}
	}

	/**
	 * Wrap the rule code into a well defined class with variables, inputs
	 * and a constructor.
	 * @param rule a rule entity
	 * @param rulesNamespace a namespace to the rules that will compose a single
	 * 			dll
	 * @param rulesBaseClassName a base class name to the rules that will compose
	 * 			a single dll
	 * @throws Exception if an error occurs.
	 */
	@Override
	public void getFunction(Rule rule, String rulesNamespace,
							String rulesBaseClassName) throws Exception {
		// If this is the java platform
		if (!Functions.isDotNetPlatform()) {
			super.getFunction(rule, rulesNamespace, rulesBaseClassName);
		}
		else {
			this.rule = rule;

			// Gets the rule root element and fills all method references
			final Element root = rule.getRoot();
			Iterator referencesItr = root.getChild("ACTION")
				.getDescendants(REFERENCE_FILTER);
			
			while (referencesItr.hasNext()) {
				Element ref = (Element) referencesItr.next();
				String componentName = ref.getAttributeValue("COMPONENTNAME");
				
				if (componentName != null) {
					// A true value makes the generated method end with "return
					// InvalidVariant.getInstance();" and makes each call site test for that marker
					// before returning. The map must be filled before parseAction runs, because
					// parseReference reads it. A repeated component name keeps only the last
					// computed flag.
					referenceMethods.put(componentName.trim(), descendantFromLoop(ref) &&
							(!isReturnLastReferenceElement(root, componentName)));
				}
			}
			
			// Create the meta data to return types and input params
			StringBuilder metaDataBody = new StringBuilder();
			Element declareReturnTag = root.getChild("DECLARERETURN");
			
			// A blank TYPE writes no return type into the metadata.
			if (declareReturnTag != null &&
				declareReturnTag.getAttributeValue("TYPE").trim().length() > 0) {
				appendTab(2, metaDataBody);
				metaDataBody.append("metaData.setReturnType(\"").append(
					declareReturnTag.getAttributeValue("TYPE")).append("\");");
				appendNewLine(1, metaDataBody);
			}
			
			List paramElements = root.getChildren("PARAM");
			for (int i = 0; i < paramElements.size(); i++) {
				Element elementParam = (Element) paramElements.get(i);
				
				// The order of the PARAM elements fixes the argument positions of the generated
				// run(params Variant[] INPUT). For example, the second PARAM is read as INPUT[1].
				// This must be registered before parseAction resolves names.
				putInput(elementParam.getValue(), "INPUT[" + i + "]");
				
				appendTab(2, metaDataBody);
				metaDataBody.append("metaData.add(\"").append(
					elementParam.getAttributeValue("TYPE")).append("\");");
				appendNewLine(metaDataBody);
			}

			List variableElements = root.getChildren("VAR");

			// namespace & using's
			classContent.append("using System;");
			appendNewLine(classContent);
			classContent.append("using wfr.rules;");
			appendNewLine(classContent);
			classContent.append("using wfr.database;");
			appendNewLine(classContent);
			classContent.append("using wfr.sys;");
			appendNewLine(classContent);
			classContent.append("using wfr.com;");
			appendNewLine(2, classContent);
			classContent.append("using wfr.exceptions;");
			appendNewLine(2, classContent);
			classContent.append("using java.util;");
			appendNewLine(classContent);
			classContent.append("using java.sql;");
			appendNewLine(2, classContent);
			insertComment(classContent, rule.getDescricao(), "");
			classContent.append("namespace ").append(rulesNamespace).append(" {");
			appendNewLine(2, classContent);
			
			// open class
			classContent.append("public class ").append(rule.getNome()).append(" : ").append(
				rulesNamespace).append(".").append(rulesBaseClassName).append(" {");
			appendNewLine(2, classContent);

			appendTab(classContent);
			
			// constructor without parameters
			classContent.append("public ").append(rule.getNome()).append("() {");
			appendNewLine(classContent);
			appendTab(2, classContent);
			classContent.append("init();");
			appendNewLine(classContent);
			appendTab(classContent);
			classContent.append("}");
			appendNewLine(2, classContent);

			appendTab(classContent);
			
			// constructor with parameters
			classContent.append("public ").append(rule.getNome());
			classContent.append("(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, ");
			classContent.append("WFRFormData fields) ");
			// Both constructors call init(), so the metadata and the name arrays are set whichever
			// constructor is used.
			classContent.append(": base(manager, connection, client, fields) {");
			appendNewLine(classContent);
			appendTab(2, classContent);
			classContent.append("init();");
			appendNewLine(classContent);
			appendTab(classContent);
			classContent.append("}");
			appendNewLine(2, classContent);
			
			appendTab(classContent);
			
			// init method
			classContent.append("/**");
			appendNewLine(classContent);
			appendTab(classContent);
			classContent.append(" * ").append(getResources().getString(
				ExceptionMessage.INFO_DEFINE_RULENAME_VARS_PARAMS));
			appendNewLine(classContent);
			appendTab(classContent);
			classContent.append(" */");
			appendNewLine(classContent);
			appendTab(classContent);
			classContent.append("private void init() {");
			appendNewLine(classContent);

			// insert init method body
			classContent.append(metaDataBody);
			
			// define variableNames
			appendTab(2, classContent);
	        classContent.append("this.variableNames = new string[]")
	        	.append(getArray(variableElements)).append(";");
			appendNewLine(classContent);
			appendTab(2, classContent);

	        // define inputNames
	        classContent.append("this.inputNames = new string[]")
	        	.append(getArray(paramElements)).append(";");
			appendNewLine(classContent);
			appendTab(2, classContent);

	        // define rule name
	        classContent.append("this.ruleName = \"" +
	        		Functions.stringToJava(rule.getNomeOriginal()) + "\";");
			appendNewLine(classContent);

	        appendTab(classContent);
			classContent.append("}");
			appendNewLine(2, classContent);
			appendTab(classContent);

			// initializes the function
			classContent.append("/**");
			appendNewLine(classContent);
			if (variableElements.size() > 0) {
				appendTab(classContent);
				classContent.append(" * ").append(getResources().getString(
					ExceptionMessage.INFO_COMPILER_VARIABLES_MAPPING)).append(":<br/>");
				appendNewLine(classContent);
				// variables..
				for (int i = 0; i < variableElements.size(); i++) {
					Element varElement = (Element) variableElements.get(i);
					appendTab(classContent);
					classContent.append(" * ").append("VARIABLE[").
						append(i).append("] = ").append(varElement.getValue());
					appendNewLine(classContent);
				}
			}
			appendTab(classContent);
			classContent.append(" *");
			appendNewLine(classContent);
			
			// comments with parameters
			if (paramElements.size() > 0) {
				for (int i = 0; i < paramElements.size(); i++) {
					Element paramElement = (Element) paramElements.get(i);
					
					appendTab(classContent);
					classContent.append(" * @param ").append(paramElement.getValue()).append(" ");
					classContent.append(getResources().getString(ExceptionMessage.INFO_COMPILER_INPUT_EQUAL,
							"INPUT[" + i + "]"));
					appendNewLine(classContent);
				}
			}

			// header tags
			Element header = root.getChild("HEADER");
			if (header != null) {
				Element authorElement = header.getChild("AUTHOR");
				if (authorElement != null) {
					String authorValue = authorElement.getValue();
					if (authorValue != null && authorValue.trim().length() > 0) {
						appendTab(classContent);
						classContent.append(" * @author ").append(authorValue.trim());
						appendNewLine(classContent);
					}
				}
				Element dateElement = header.getChild("DATE");
				if (dateElement != null) {
					String dateValue = dateElement.getValue();
					if (dateValue != null && dateValue.trim().length() > 0) {
						appendTab(classContent);
						classContent.append(" * @since ").append(dateValue.trim());
						appendNewLine(classContent);
					}
				}
			}
			
			appendTab(classContent);
			
			classContent.append(" */");
			appendNewLine(classContent);
			appendTab(classContent);
			classContent.append("public override Variant run(params Variant[] INPUT) {");
			appendNewLine(classContent);
			
			if (rule.isProfileMode()) {
				// The profile start is emitted at the top of run, and its matching end is emitted
				// after the action body.
				parseProfileFlowStart(tab(2), classContent);
			}
			
			appendTab(2, classContent);
			// The interrupt check runs before any variable setup or action code.
			classContent.append("checkInterrupt();");
			appendNewLine(2, classContent);
			appendTab(2, classContent);
			// The array size equals the VAR count, which matches the highest index assigned below
			// plus one.
			classContent.append("Variant[] VARIABLE = new Variant[" + variableElements.size() + "];");
			appendNewLine(2, classContent);
			appendTab(2, classContent);
			classContent.append("this.currentVariables = VARIABLE;");
			appendNewLine(classContent);
			appendTab(2, classContent);
			classContent.append("this.currentInputs = INPUT;");
			appendNewLine(classContent);
			
			// if there are variables,
			// sets the default value
			if (variableElements.size() > 0) {
				appendNewLine(classContent);
				
				for (int i = 0; i < variableElements.size(); i++) {
					Element varElement = (Element) variableElements.get(i);
					String varType = RulesFunctions.reduceVariable(varElement.getAttributeValue("TYPE"), true);
					String variable = "VARIABLE[" + i + "]";
					
					// Registering the name-to-slot mapping here, before parseAction, is what lets
					// the action body resolve variable names. Slot i follows the order of the VAR
					// elements, the same order used for the doc lines and the array size.
					putVariable(varElement.getValue(), variable);
					
					appendTab(2, classContent);
					
					// Defaults: INTEIRO gets 0L, FRACIONADO and NUMERO get 0D, LOGICO gets false,
					// and text-like, colour, form and flow types get an empty string. Every other
					// type gets null.
					if ("INTEIRO".equals(varType)) {
						classContent.append(variable).append(" = VariantPool.get(0L)");
					}
					else if ("FRACIONADO".equals(varType) ||
							 "NUMERO".equals(varType)) {
						classContent.append(variable).append(" = VariantPool.get(0D)");
					}
					else if ("DATA".equals(varType)) {
						classContent.append(variable).append(" = VariantPool.get((Object) null)");
					}
					else if ("HORA".equals(varType)) {
						classContent.append(variable).append(" = VariantPool.get((Object) null)");
					}
					else if ("LOGICO".equals(varType)) {
						classContent.append(variable).append(" = VariantPool.get(false)");
					}
					else if ("LETRAS".equals(varType) ||
							 "CAMPO".equals(varType) ||
							 "COMPONENTE".equals(varType)) {
						classContent.append(variable).append(" = VariantPool.get(\"\")");
					}
					else if ("COR".equals(varType) ||
							 "FORMULARIO".equals(varType) ||
							 "FLUXO".equals(varType)) {
						classContent.append(variable).append(" = VariantPool.get(\"\")");
					}
					else if ("TABELA".equals(varType)) {
						classContent.append(variable).append(" = VariantPool.get((Object) null)");	
					}
					else {
						classContent.append(variable).append(" = VariantPool.get((Object) null)");
					}
					
					// appends the semicolon
					classContent.append(";");
					
					// appends a new line if the current variable is not
					// the last.
					if (i < variableElements.size() - 1) {
						appendNewLine(classContent);
					}
					
				}
			}
			
			appendNewLine(classContent);
			
			if (rule.isDebugMode()) {
				insertComment(classContent, "Set max time to debug mode.", tab(2));
				appendTab(2, classContent);
				// In debug mode the timeout is set to Long.MAX_VALUE, so a paused run is not cut
				// off.
				classContent.append("setTimeout(java.lang.Long.MAX_VALUE);");
				appendNewLine(2, classContent);
			}
			
			Element actionElement = root.getChild("ACTION");
			parseAction(actionElement, tab(2), null);

			appendNewLine(classContent);
			
			if (rule.isProfileMode()) {
				parseProfileFlowEnd(tab(2), classContent);
			}
			
			appendTab(classContent);
			// close run action method
			classContent.append("}");
			appendNewLine(2, classContent);

			// Process reference methods
			for (String componentName : referenceMethods.keySet()) {
				appendTab(classContent);
				// Each reference becomes a method taking the caller's VARIABLE and INPUT arrays,
				// so it shares the run state.
				classContent.append("protected Variant ").append(componentName).append(
					"(Variant[] VARIABLE, Variant[] INPUT) {");
				appendNewLine(classContent);
				
				// Process the computable part
				String refbody = parseMethod(root, componentName, tab(2));
				
				// Append the computed value to the main writter
				classContent.append(refbody);
				
				// Check whether the last return is valid. If not adjust the
				// return with an invalid variant.
				if (referenceMethods.get(componentName).booleanValue()) {
					appendNewLine(classContent);
					appendTab(2, classContent);
					classContent.append("return InvalidVariant.getInstance();");
					appendNewLine(classContent);
				}
				
				appendTab(classContent);
				
				// close method
				classContent.append("}");
				appendNewLine(2, classContent);
			}
			
			// close class
			classContent.append("}");
			
			// close namespace
			classContent.append("}");
			
			rule.setFunction(classContent.toString());
		}
	}

	/**
	 * Converts a function element to java syntax to c#.
	 * undescription Converte uma funcão para a sintaxe c#.
	 * @param element the actual element
	 * @param indent blank spaces that separate a block of code
	 * @param body the string wrapper
	 * @param addIndentation whether the indentation is prepended to the call
	 * @throws Exception if an error occurs
	 */
	@Override
	public void parseFunction(Element element, String indent, StringBuilder body,
			boolean addIndentation) throws Exception {
		// If this is the java platform
		if (!Functions.isDotNetPlatform()) {
			super.parseFunction(element, indent, body, addIndentation);
		}
		else {
			String fName = element.getAttributeValue("REALNAME");

			// ebfSQLField becomes ebfSQLFieldCloseRS when one of its parameters
			// is an ebfSQLExecuteQuery call
			if ("ebfSQLField".equals(fName)) {
				// Only a FUNCTION that is a direct child of PARAMS is matched. A query call nested
				// deeper does not trigger the CloseRS variant.
				Element closeRSCandidate = (Element) XPath.newInstance(
						"PARAMS/FUNCTION[@REALNAME = 'ebfSQLExecuteQuery']")
						.selectSingleNode(element);
				if (closeRSCandidate != null) {
					fName = "ebfSQLFieldCloseRS";
				}
			}
			// ebfSQLEOF becomes ebfSQLEOFCloseRS when one of its parameters
			// is an ebfSQLExecuteQuery call
			else if ("ebfSQLEOF".equals(fName)) {
				Element closeRSCandidate = (Element) XPath.newInstance(
						"PARAMS/FUNCTION[@REALNAME = 'ebfSQLExecuteQuery']")
						.selectSingleNode(element);
				if (closeRSCandidate != null) {
					fName = "ebfSQLEOFCloseRS";
				}
			}
			else if ("ebfTry".equals(fName)) {
				// Process the try block
				body.append(indent).append("try {");
				// Only the opening of the try block is written here, and the parameters are
				// skipped. The closing brace comes from the "} catch" emitted for a following
				// ebfCatch.
				return;
			}
			else if ("ebfCatch".equals(fName)) {
				// A handler rule is called only when the first CONSTANT parameter has non-blank
				// text. It receives the message, the source when hasCause holds (otherwise null),
				// and the exception itself. Without such a constant the generated catch block is
				// empty.
				body.append(indent).append("} catch (Exception ex) {")
					.append("\n");

				// Try to find out the handler parameter constant
				Element constantParamElement = (Element) XPath.newInstance(
						"PARAMS/CONSTANT").selectSingleNode(element);

				if (constantParamElement != null &&
					constantParamElement.getTextTrim().length() > 0) {
					String ruleName = constantParamElement.getTextTrim();

					// creates the parameter variables
					body.append(indent).append("  ")
					    .append("List paramss = new ArrayList(3);")
					    .append("\n");

					body.append(indent).append("  ");

					// defines the cause
					body.append("bool hasCause = (ex.Source != null && ex.Message != null && ex.Message.Length > 0);")
					    .append("\n");

					// fills variables with parameters
					body.append(indent).append("  ")
						.append("paramss.add(VariantPool.get(ex.Message));")
						.append("\n");
					body.append(indent).append("  ")
						.append("paramss.add(VariantPool.get(hasCause ? ex.Source : null));")
						.append("\n");
					body.append(indent).append("  ")
						.append("paramss.add(VariantPool.get(ex));")
						.append("\n");
					
					// creates the handler function call
					body.append(indent).append("  ")
						.append("callRule(this, \"")
						.append(textToString(ruleName))
						.append("\", isDevelopmentMode(), paramss);")
						.append("\n");
				}

				// Process the catch block
				body.append(indent).append("}").append("\n");
				return;
			}
			
			boolean opr_if= fName.equalsIgnoreCase("OPRIF");
			boolean opr_and = fName.equalsIgnoreCase("OPRAND");
			boolean opr_or = fName.equalsIgnoreCase("OPROR");
			boolean opr_xor = fName.equalsIgnoreCase("OPRXOR");
			boolean opr_andbit = fName.equalsIgnoreCase("OPRANDBIT");
			boolean opr_orbit = fName.equalsIgnoreCase("OPRORBIT");
			boolean opr_shiftleft = fName.equalsIgnoreCase("OPRSHIFTLEFT");
			boolean opr_shiftright = fName.equalsIgnoreCase("OPRSHIFTRIGHT");
			boolean opr_unsignedshiftright = fName.equalsIgnoreCase("OPRUNSIGNEDSHIFTRIGHT");
			
			// Logical, bitwise and shift operators are emitted as infix C# expressions wrapped
			// back into a Variant. For example, OPRAND over a and b becomes
			// "doNothing(VariantPool.get(a<s> && b<s>))", where <s> is the suffix from
			// appendBooleanExpression. OPRIF is neither wrapped nor named, so it becomes a bare
			// parenthesised conditional.
			boolean convertBooleanResponse = opr_and || opr_or ||
				opr_xor || opr_andbit || opr_orbit || opr_shiftleft ||
				opr_shiftright || opr_unsignedshiftright;
			
			if (addIndentation) {
				body.append(indent);
			}
			// binary operators are wrapped so the result is converted back to a variant
			if (convertBooleanResponse) {
				body.append("doNothing(VariantPool.get");
			}
			else if (!opr_if) {
				body.append(fName);
			}
			
			body.append("(");
			
			Element paramsElement = element.getChild("PARAMS");
			// A function with no PARAMS element, or with empty PARAMS, is emitted as a call with
			// no arguments.
			if (paramsElement == null) {
				body.append(")");
				return;
			}
			
			List children = paramsElement.getChildren();
			
			if (children == null || children.isEmpty()) {
				body.append(")");
				return;
			}
			
			Iterator itChildrens = children.iterator();
			
			// Only the first parameter is followed by "? ", and every later one by " : ". A
			// three-parameter OPRIF therefore yields "(c<s> ? x : y)".
			boolean cond = true;
	
			while (itChildrens.hasNext()) {
				Element child = (Element) itChildrens.next();
				
				if (child != null && child.getName() != null) {
					String pchildName = child.getName();
					
					if ("VARIABLE".equals(pchildName)) {
						parseVariable(child, indent, body);
					}
					else if ("CONSTANT".equals(pchildName)) {
						parseConstant(child, indent, body);
					}
					else if ("FUNCTION".equals(pchildName)) {
						parseFunction(child, indent, body, false);
					}
					else if ("CALLRULE".equals(pchildName)) {
						parseCallRule(child, "", true, false, false, body);
					}
					else {
						gerarMensagemErro(element,
								ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
					}
		
					if (convertBooleanResponse) {
						// Appends the suffix
						body.append(appendBooleanExpression());
					}
		
					if (itChildrens.hasNext()) {
						if (opr_if) {
							if (cond) {
								body.append(appendBooleanExpression() + " ? ");
							}
							else {
								body.append(" : ");
							}
						}
						else if (opr_and) {
							body.append(" && ");
						}
						else if (opr_or) {
							body.append(" || ");
						}
						else if (opr_xor) {
							body.append(" ^ ");
						}
						else if (opr_andbit) {
							body.append(" & ");
						}
						else if (opr_orbit) {
							body.append(" | ");
						}
						else if (opr_shiftleft) {
							body.append(" << ");
						}
						else if (opr_shiftright) {
							body.append(" >> ");
						}
						else if (opr_unsignedshiftright) {
							body.append(" >>> ");
						}
						else {
							body.append(", ");
						}
					}
				}
				else {
					gerarMensagemErro(element,
							ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
				}
				
				// This is cleared after every parameter, so only the first one gets the "? "
				// separator.
				cond = false;
			}
			
			body.append(")");
			
			if (convertBooleanResponse) {
				// The second parenthesis closes the doNothing wrapper opened above. Both are
				// needed only when convertBooleanResponse is set.
				body.append(")");
			}
		}
	}
	
	/**
	 * Parses a reference tag.
	 * undescription Converte uma referência para sintaxe c#.
	 * @param element the current element
	 * @param indent the blank spaces that separate a block of code
	 * @param body the string wrapper
	 * @throws Exception if an error occurs.
	 */
	@Override
	public void parseReference(Element element, String indent,
			StringBuilder body) throws Exception {
		// If this is the java platform
		if (!Functions.isDotNetPlatform()) {
			super.parseReference(element, indent, body);
		}
		else {
			String componentName = element.getAttributeValue("COMPONENTNAME");

			appendNewLine(body);
			
			body.append(indent);
			
			// The component must already be in referenceMethods, which getFunction fills before
			// parsing the action; an unknown name gives null here and booleanValue() throws. True
			// means the method may fall through, so its result is returned only when it is not the
			// InvalidVariant marker, and execution continues otherwise.
			if (referenceMethods.get(componentName).booleanValue()) {
				body.append("Variant ").append(componentName).append("Variable").
					append(" = ").append(componentName).append(
					"(VARIABLE, INPUT);");
				appendNewLine(body);
				body.append(indent);
				body.append("if (!(").append(componentName).append("Variable").
					append(" is ").append(InvalidVariant.class.getSimpleName()).append(
					")) {");
				appendNewLine(body);
				body.append(indent).append("  ");
				body.append("return ").append(componentName)
					.append("Variable").append(";");
				appendNewLine(body);
				body.append(indent);
				body.append("}");
			}
			else {
				body.append("return ").append(componentName).append(
					"(VARIABLE, INPUT);");
			}
			
			appendNewLine(body);
		}
	}

}
