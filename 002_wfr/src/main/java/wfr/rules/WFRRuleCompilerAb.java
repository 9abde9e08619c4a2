/*
 * Turns a rule's JDOM tree into the Java source of a class that runs that rule. getFunction drives
 * the work: it scans the REFERENCE elements to fill referenceMethods, writes the package, imports,
 * constructors, init() and a Javadoc block, and builds run() by handing the ACTION child to
 * parseAction. It then emits one protected method per reference, whose body comes from
 * parseMethod. The maps variable and input turn rule names into VARIABLE[i] and INPUT[i] slot
 * expressions, so they must be filled before any parse method resolves a name. Subclasses supply
 * the SQL dialect parts through the abstract methods, and every compile error is thrown as a
 * WFRRuleException by gerarMensagemErro.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

import wfr.com.MakerFlowComponents;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Instance state is only added to as the generator runs. getFunction appends to classContent
 * without clearing it, so each instance should compile a single rule.
 */
public abstract class WFRRuleCompilerAb implements RulesConstants {

	/**
	 * Real names of built-in functions that parseFunction and its SQL variants rewrite. When a
	 * call's direct PARAMS hold an ebfSQLExecuteQuery function, the matching CLOSE_RS name is
	 * emitted in place of the plain one.
	 */
	protected final static String EBF_SQLFIELD       = "ebfSQLField";
	protected final static String EBF_SQLFIELD_CLOSE_RS = "ebfSQLFieldCloseRS";
	protected final static String EBF_SQLEOF         = "ebfSQLEOF";
	protected final static String EBF_SQLEOF_CLOSE_RS   = "ebfSQLEOFCloseRS";
	/**
	 * Try and catch markers are emitted as block braces instead of calls, and parseExpression
	 * leaves out the semicolon after them.
	 */
	protected final static String EBF_TRY            = "ebfTry";
	protected final static String EBF_CATCH          = "ebfCatch";
	
	/**
	 * Read only by getActivityID, which pre-increments it, so the first ID handed out is
	 * ACTIVITY1.
	 */
	protected int activityNum;
	/**
	 * Text of the generated class. getFunction appends to it directly, and so does parseAction
	 * when its content argument is null; getFunction finally stores the whole text into the rule.
	 */
	protected StringBuilder classContent = new StringBuilder();
	/**
	 * Maps each upper-cased, trimmed parameter name to its slot expression, e.g. the third PARAM
	 * becomes "INPUT[2]". Name lookups check this map after the variable map and let it win.
	 */
	protected Map<String, String> input = new TreeMap<String, String>();
	/**
	 * Set at the start of getFunction. The parse methods read its debug and profile flags, and
	 * gerarMensagemErro reads its original name, so the field must be set before any of them runs.
	 */
	protected Rule rule;
	/**
	 * Read only by getParamID, which pre-increments it, so the first ID is PARAM1.
	 */
	protected int parameterNum;
	/**
	 * Supplies resource strings, the JavaScript rule manager and system properties. It must be
	 * non-null before getFunction, parseCallRule or compileJavaFunction runs.
	 */
	protected WFRSystem sys;
	protected boolean developmentMode;
	protected Map<String, String> variable = new TreeMap<String, String>();
	/**
	 * Key is a REFERENCE's trimmed COMPONENTNAME; the value tells whether the generated method for
	 * it needs a trailing InvalidVariant return. Because this is a HashMap, the generated
	 * reference methods come out in hash order, not document order.
	 */
	protected Map<String, Boolean> referenceMethods = Collections.synchronizedMap(new HashMap<String, Boolean>());


	/**
	 * Obtém a referência Java da variável
	 * 
	 * @param name Nome da variável
	 * @return Referência Java da variável
	 */
	protected String getVariable(String name) {
		// Keys are stored upper-cased and trimmed, so "total " and "TOTAL" resolve to the same
		// slot. An unknown name returns null, and a null name throws NullPointerException from
		// toUpperCase.
		return variable.get(name.toUpperCase().trim());
	}
	
	/**
	 * Obtém a referência Java do parâmetro de entrada
	 * 
	 * @param name Nome do parâmetro
	 * @return Referência Java do parâmetro
	 */
	protected String getInput(String name) {
		// Normalized the same way as getVariable, so a parameter can be referenced in any letter
		// case.
		return input.get(name.toUpperCase().trim());
	}
	
	protected Resources getResources() {
		return sys.getResources();
	}
	
	/**
	 * Adiciona a variável
	 * 
	 * @param name Nome da variável
	 * @param value Referência Java da variável
	 */
	protected void putVariable(String name, String value) {
		// Putting the same normalized name again replaces the earlier slot, so for duplicate VAR
		// names the later index wins.
		variable.put(name.toUpperCase().trim(), value);
	}
	
	/**
	 * Adiciona o parâmetro de entrada
	 * 
	 * @param name Nome do parâmetro
	 * @param value Referência Java do parâmetro
	 */
	protected void putInput(String name, String value) {
		// A later PARAM with the same normalized name replaces the earlier INPUT slot.
		input.put(name.toUpperCase().trim(), value);
	}
	
	/**
	 * Obtém um array de todos os valores do parâmetro informado
	 * 
	 * @param paramAttrNameList Valores do parâmetro
	 */
	protected String getArray(List<Element> paramAttrNameList) {
		// Builds a Java array-initializer literal from each element's text, escaped by
		// textToString. For example, elements holding a and b"c give {"a", "b\"c"}, and an empty
		// list gives {}.
		String result = "{";
		Element paramAttrNameElement;
		
		for(int i = 0; i < paramAttrNameList.size(); i++) {
			paramAttrNameElement = paramAttrNameList.get(i);
			// The separator goes only between items, so the last value has no trailing comma.
			if(i != 0) 
				result += ", ";
			result += "\"" + textToString(paramAttrNameElement.getValue()) + "\"";
		}
		return result + "}";
	}
	
	/**
	 * Localiza elementos <REFERENCE /> da regra
	 */
	protected final static Filter REFERENCE_FILTER = new Filter() {
		private static final long serialVersionUID = -3284148973111107129L;
		public boolean matches(Object obj) {
			if (!(obj instanceof Element))
				return false;
			
			Element element = (Element)obj;
			return element != null && element.getName().equals("REFERENCE");
		}
	};
	
	/**
	 * Starts from the parent, so an element that is itself a WHILE does not count. Any WHILE
	 * ancestor, at any depth, makes the result true.
	 */
	protected boolean descendantFromLoop(Element element) {
		element = element.getParentElement();
		while (element != null) {
			if ("WHILE".equals(element.getName())) {
				return true;
			}
			element = element.getParentElement();
		}
		return false;
	}
		
	/**
	 * Verifica se o último elemento do bloco onde a referência ocorre pela primeira vez é um RULERETURN
	 * 
	 * @param rootNode Elemento raiz
	 * @param componentName Nome da referência
	 * @return true se o bloco termina com RULERETURN
	 */
	protected boolean isReturnLastReferenceElement(Element rootNode, String componentName) {
		// Only the first element in document order whose COMPONENTNAME equals the name is checked.
		// The test looks at the last child of that element's parent. The root must have an ACTION
		// child, or getChild returns null and getDescendants throws.
		Iterator<Element> iterator = rootNode.getChild("ACTION").getDescendants(getReferenceNameFilter(componentName));
		Element referenceNameElement;
		List<Element> childrenList;
		
		if (iterator.hasNext()) {
			referenceNameElement = iterator.next();
			childrenList = referenceNameElement.getParentElement().getChildren();
			// For example, siblings EXPRESSION, REFERENCE, RULERETURN give true, while siblings
			// REFERENCE, EXPRESSION give false.
			return childrenList.get(childrenList.size() -1).getName().equals("RULERETURN");
		}
		return false;
	}
	
	/**
	 * Gera o código Java da regra e o define na própria regra
	 *  
	 * @param rule Regra
	 * @param packageName Nome do pacote
	 * @param superClassName Classe pai específica da plataforma
	 */
	public void getFunction(Rule rule, String packageName, String superClassName) throws Exception {
		// Order matters here: referenceMethods must be complete before parseAction runs, because
		// parseAction and parseMethod decide on jumps by looking names up in it.
		this.rule = rule;
		Element rootNode = rule.getRoot();
		// First pass: collects every REFERENCE under ACTION, at any depth, before any code is
		// written.
		Iterator<Element> iterator = rootNode.getChild("ACTION").getDescendants(REFERENCE_FILTER);
		Element node;
		String componentName;
		StringBuilder returnString = new StringBuilder();
		Element child;
		List<Element>variableList;
		List<Element> paramAttrNameList = rootNode.getChildren("PARAM");
		Element paramAttrNameElement;
		Element authorElement;
		Element dateElement;
		Element headerElement;
		String strAux;
		
		while(iterator.hasNext()) {
			node = iterator.next();
			componentName = node.getAttributeValue("COMPONENTNAME");
			// REFERENCE elements without COMPONENTNAME are skipped. Duplicate names collapse into
			// one key, and the last occurrence decides the flag.
			if (componentName != null) {
                /*
                 * Se a referência ocorrer dentro de laço E o bloco não terminar em RULERETURN,
                 * o método protegido pode terminar sem retorno (InvalidVariant)
                 */
                referenceMethods.put(componentName.trim(), descendantFromLoop(node) && !isReturnLastReferenceElement(rootNode, componentName));
            }
        }
		
		/* Contém informação do tipo de retorno, caso este esteja definido */
		child = rootNode.getChild("DECLARERETURN");
		
		// DECLARERETURN must carry a TYPE attribute, or trim() is called on null and throws. A
		// blank TYPE emits no return metadata.
		if (child != null && child.getAttributeValue("TYPE").trim().length() > 0) {
			appendTab(2, returnString);
			// returnString holds the body lines of the generated init(); they are inserted once
			// init() is opened further down.
			returnString.append("metaData.setReturnType(\"").append(child.getAttributeValue("TYPE")).append("\");");
			/* Deve inserir mais uma linha no retorno explicito, mas apenas se houve retorno definido */
			appendNewLine(returnString);
		}
		
		/* armazena os valores inputs, que serão usados como lista de parametros na interface */
		for(int i = 0; i < paramAttrNameList.size(); i++) { 
			// The position in the PARAM list becomes the argument index of run, so the first PARAM
			// reads INPUT[0]. The inputs are registered before any parsing so expressions can
			// resolve them.
			paramAttrNameElement = paramAttrNameList.get(i);
			putInput(paramAttrNameElement.getValue(), "INPUT[" + i + "]");
			appendTab(2, returnString);
			// One metaData.add per parameter, in PARAM order, using each PARAM's TYPE attribute as
			// written.
			returnString.append("metaData.add(\"").append(paramAttrNameElement.getAttributeValue("TYPE")).append("\");");
			appendNewLine(returnString);
		}
		/*
		 * Declara a classe, como a respectiva extensão, o construtor padrão e os valores da constantes
		 */
		/* Adiciona a lista das variaveis */
		variableList = rootNode.getChildren("VAR");
		// From here on the class text is built in a fixed order: package, imports, class header,
		// the two constructors, init(), the Javadoc, run(), and then the reference methods.
		classContent.append("package ").append(packageName).append(";");
		appendNewLine(2, classContent);
		classContent.append("import wfr.rules.*;");
		appendNewLine(classContent);
		classContent.append("import wfr.database.*;");
		appendNewLine(classContent);
		classContent.append("import wfr.sys.*;");
		appendNewLine(classContent);
		classContent.append("import wfr.com.*;");
		appendNewLine(2, classContent);
		classContent.append("import wfr.exceptions.*;");
		appendNewLine(2, classContent);
		classContent.append("import java.util.*;");
		appendNewLine(classContent);
		classContent.append("import java.sql.*;");
		appendNewLine(2, classContent);
		// The rule description, if not blank, becomes the Javadoc of the generated class.
		insertComment(classContent, rule.getDescricao(),"");
		// The superclass is named as packageName plus superClassName, so the platform base class
		// must live in the same package as the generated one.
		classContent.append("public class ").append(rule.getNome()).append(" extends ").append(packageName).append(".").append(superClassName).append(" {");
		appendNewLine(2, classContent);
		appendTab(classContent);
		/* Construtor Padrão */
		classContent.append("public ").append(rule.getNome()).append("() {");
		appendNewLine(classContent);
		appendTab(2, classContent);
		classContent.append("init();");
		appendNewLine(classContent);
		appendTab(classContent);
		classContent.append("}");
		appendNewLine(2, classContent);
		appendTab(classContent);
		// The four-argument constructor forwards to super before calling init(), so the metadata
		// is set after the superclass has been built.
		classContent.append("public ").append(rule.getNome());
		classContent.append("(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, ");
		classContent.append("WFRFormData fields) {");
		appendNewLine(classContent);
		appendTab(2, classContent);
		classContent.append("super(manager, connection, client, fields);");
		appendNewLine(classContent);
		appendTab(2, classContent);
		classContent.append("init();");
		appendNewLine(classContent);
		appendTab(classContent);
		classContent.append("}");
		appendNewLine(2, classContent);
		/* Gera um método para inicializar na criação do objeto, definindo constantes e outras informações necessárias */
		appendTab(classContent);
		classContent.append("/**");
		appendNewLine(classContent);
		appendTab(classContent);
		// The generated Javadoc text for init() comes from the resource bundle, so its language
		// follows the system resources.
		classContent.append(" * ").append(getResources().getString(ExceptionMessage.INFO_DEFINE_RULENAME_VARS_PARAMS));
		appendNewLine(classContent);
		appendTab(classContent);
		classContent.append(" */");
		appendNewLine(classContent);
		appendTab(classContent);
		// The generated init() fills metaData, variableNames and inputNames, and sets ruleName to
		// the rule's original name as escaped by Functions.stringToJava.
		classContent.append("private void init() {");
		appendNewLine(classContent);
		/* metadados de retorno e parâmetros */
		classContent.append(returnString);
		appendTab(2, classContent);
		// variableNames lists the VAR elements in order, so entry i names the same variable as the
		// VARIABLE[i] slot that run creates.
		classContent.append("this.variableNames = new String[]" + getArray(variableList) + ";");
		appendNewLine(classContent);
		appendTab(2, classContent);
		classContent.append("this.inputNames = new String[]" + getArray(paramAttrNameList) + ";");
		appendNewLine(classContent);
		appendTab(2, classContent);
		// stringToJava is used here rather than textToString, so the original name is escaped by
		// the utility class's own rules.
		classContent.append("this.ruleName = \"" + Functions.stringToJava(this.rule.getNomeOriginal()) + "\";");
		appendNewLine(classContent);
		appendTab(classContent);
		classContent.append("}");
		appendNewLine(2, classContent);		
		/* Gera os comentários sobre variáveis e parâmetros de entrada */
		appendTab(classContent);
		classContent.append("/**");
		appendNewLine(classContent);
		// The mapping lines are listed only when the rule declares variables; the separator line
		// after them is always written.
		if (variableList.size() > 0) {
			appendTab(classContent);
			classContent.append(" * ").
				append(getResources().getString(ExceptionMessage.INFO_COMPILER_VARIABLES_MAPPING)).
				append(":<br/>");
			appendNewLine(classContent);
			for (int i=0; i<variableList.size(); i++) {
				Element variableElement = variableList.get(i);
				appendTab(classContent);
				classContent.append(" * ").append("VARIABLE[").
					append(i).append("] = ").append(variableElement.getValue());
				appendNewLine(classContent);
			}
		}
		appendTab(classContent);
		classContent.append(" *");
		appendNewLine(classContent);
		/* PARAMETROS E DESCRICOES*/
		if (paramAttrNameList.size() > 0) {
			for(int i = 0; i < paramAttrNameList.size(); i++) {
				paramAttrNameElement = paramAttrNameList.get(i);
				appendTab(classContent);
				classContent.
					append(" * @param ").
					append(paramAttrNameElement.getValue()).
					append(" ");
				classContent.append(getResources().getString(
					ExceptionMessage.INFO_COMPILER_INPUT_EQUAL, "INPUT[" + i + "]"));
				appendNewLine(classContent);
			}
		}
		/* Gera Header da regra */
		headerElement = rootNode.getChild("HEADER");
		// HEADER is optional, and AUTHOR and DATE each add a tag only when their trimmed text is
		// non-empty.
		if (headerElement != null) {
			authorElement = headerElement.getChild("AUTHOR");
			if (authorElement != null) {
				strAux = authorElement.getValue();
				if (strAux != null && strAux.trim().length() > 0) {
					appendTab(classContent);
					classContent.append(" * @author ").
						append(strAux.trim());
					appendNewLine(classContent);
				}
			}
			dateElement = headerElement.getChild("DATE");
			if (dateElement != null) {
				strAux = dateElement.getValue();
				if (strAux != null && strAux.trim().length() > 0) {
					appendTab(classContent);
					classContent.append(" * @since ").
						append(strAux.trim());
					appendNewLine(classContent);
				}
			}
		}
		appendTab(classContent);
		classContent.append(" */");
		appendNewLine(classContent);
		// Definição do metodo 'run'
		appendTab(classContent);
		// run takes varargs, so a caller may pass fewer Variants than there are PARAMs; reading a
		// missing INPUT slot then fails at runtime in the generated class.
		classContent.append("public Variant run(Variant... INPUT) throws Exception {");
		appendNewLine(classContent);

		/* Parse profile code */		
		if (rule.isProfileMode()) {
			// Opens a try block that parseProfileFlowEnd closes with a finally. Both calls test
			// the same rule flag, so the braces stay balanced.
			parseProfileFlowStart(tab(2), classContent);
		}

		/* Verifica interrupção da thread antes de iniciar execução*/
		appendTab(2, classContent);
		// The generated run checks for interruption once before any rule step runs, and parseLoop
		// adds the same check to every loop pass.
		classContent.append("checkInterrupt();");
		appendNewLine(2, classContent);
		/*
		 * Cria e inicializa variavel...
		 */
		appendTab(2, classContent);
		// The array is sized to the number of VAR elements, so a rule with no variables gets new
		// Variant[0].
		classContent.append("Variant[] VARIABLE = new Variant[" + variableList.size() + "];");
		appendNewLine(2, classContent);
		appendTab(2, classContent);
		// Keeping both arrays on the instance lets code outside run reach the current values, and
		// the reference methods get them passed as arguments.
		classContent.append("this.currentVariables = VARIABLE;");
		appendNewLine(classContent);
		appendTab(2, classContent);
		classContent.append("this.currentInputs = INPUT;");
		appendNewLine(classContent);
		// Each variable is registered here, so variable names can only be resolved after this
		// loop. parseAction runs after it for that reason.
		if (variableList.size() > 0) {
			appendNewLine(classContent);
			for (int i=0; i<variableList.size(); i++) {
				Element variableElement = variableList.get(i);
				// The TYPE is normalized by RulesFunctions.reduceVariable before it is compared
				// with the type names below.
				String type = RulesFunctions.reduceVariable(variableElement.getAttributeValue("TYPE"), true);
				String variable = "VARIABLE[" + i + "]";
				// The slot expression is registered under the variable's text, so an EXPRESSION
				// whose RETURN holds that name assigns to VARIABLE[i].
				putVariable(variableElement.getValue(), variable);
				
				appendTab(2, classContent);
				
				// Defaults by type: INTEIRO gets 0L, FRACIONADO or NUMERO get 0D, LOGICO gets
				// false, text-like types get an empty string, and DATA, HORA, TABELA and any other
				// type get a null-valued Variant.
				if ("INTEIRO".equals(type)) {// inteiro;
					classContent.append(variable).append(" = VariantPool.get(0L)");
				} else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {// float;
					classContent.append(variable).append(" = VariantPool.get(0D)");
				} else if ("DATA".equals(type)) {// date;
					classContent.append(variable).append(" = VariantPool.get((Object) null)");
				} else if ("HORA".equals(type)) {// date;
					classContent.append(variable).append(" = VariantPool.get((Object) null)");
				} else if ("LOGICO".equals(type)) {// boolean;
					classContent.append(variable).append(" = VariantPool.get(false)");
				} else if ("LETRAS".equals(type) || 
						"CAMPO".equals(type) || 
						"COMPONENTE".equals(type) || 
						"COR".equals(type) || 
						"FORMULARIO".equals(type) || 
						"FLUXO".equals(type) || 
						"RELATORIO".equals(type)) 
				{
					classContent.append(variable).append(" = VariantPool.get(\"\")");
				} else if ("TABELA".equals(type)) {
					classContent.append(variable).append(" = VariantPool.get((Object) null)");
				} else {// Na dúvida como será implementado deixa como null
					classContent.append(variable).append(" = VariantPool.get((Object) null)");
				}
				
				classContent.append(";");
				// No line break follows the last assignment; the appendNewLine after the loop
				// supplies it.
				if(i < variableList.size() - 1) 
					appendNewLine(classContent);
			}
		}
		appendNewLine(classContent);
		
		// In debug mode the generated run lifts its time limit to Long.MAX_VALUE before any step
		// executes.
		if (rule.isDebugMode()) {
			insertComment(classContent, "Set max time to debug mode.", tab(2));
			appendTab(2, classContent);
			classContent.append("setTimeout(Long.MAX_VALUE);");
			appendNewLine(2, classContent);
		}
		// SEGUE COM O PARSER DAS ATIVIDADES
		parseAction(rootNode.getChild("ACTION"), tab(2), null);
		// The action body was passed null content, so parseAction wrote it straight into
		// classContent just before this newline.
		appendNewLine(classContent);

		// The finally block must come after the whole action body, so that markFlowEnd runs on
		// every exit path, including the return statements inside the body.
		if (rule.isProfileMode()) {
			parseProfileFlowEnd(tab(2), classContent);
		}
		
		// FIM DA FUNCAO run
		appendTab(classContent);
		classContent.append("}");
		appendNewLine(2, classContent);
		
		/* Adiciona as referências */
		for (String ref: referenceMethods.keySet()) {
			// Each reference key becomes a protected method that takes the VARIABLE and INPUT
			// arrays, so the jumped-to code works on the same slots as run.
			appendTab(classContent);
			classContent.append("protected Variant ").
				append(ref).append("(Variant[] VARIABLE, Variant[] INPUT) throws Exception {");
			appendNewLine(classContent);
			// The body is the code of the first element carrying this COMPONENTNAME, followed by
			// its later siblings. If no such element exists the body is empty.
			String methodContent = parseMethod(rootNode, ref, tab(2));
			classContent.append(methodContent);
			// For flagged references the method may reach its end without a return, so a final
			// InvalidVariant return is added. parseReference's instanceof test treats that value
			// as "no result, keep going".
			if (referenceMethods.get(ref)) {
				appendNewLine(classContent);
				appendTab(2, classContent);
				classContent.append("return InvalidVariant.getInstance();");
				appendNewLine(classContent);
			}
			appendTab(classContent);
			classContent.append("}");
			appendNewLine(2, classContent);
		}
		classContent.append("}");
		// The finished class text is handed to the rule; the compiler does not compile it itself.
		rule.setFunction(classContent.toString());
	}

	/**
	 * Cria um filtro para os elementos com o COMPONENTNAME informado
	 * 
	 * @param componentName Nome da referência
	 */
	private Filter getReferenceNameFilter(final String componentName) {
		// This matches any element whose COMPONENTNAME equals the name exactly, with no trimming,
		// whatever the tag, unlike REFERENCE_FILTER.
		return new Filter() {
			private static final long serialVersionUID = -1305757376895372238L;

			public boolean matches(Object obj) {
				if (!(obj instanceof Element))
					return false;
				
				Element element = (Element)obj;
				return element != null && componentName.equals(element.getAttributeValue("COMPONENTNAME"));
			}
		};
	}

	/**
	 * Função que recebe uma regra e transforma em classe Java do método de recuperação de referência.
	 * 
	 * @param root Raiz do elemento
	 * @param componentName Nome do componente da regra que está sendo referenciado
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @return Regra formatada representando o bloco java da função
	 */
	public String parseMethod(Element root, String componentName, String indentation) throws Exception {
		// Finds the first element under ACTION with this COMPONENTNAME and emits code from it. If
		// there is none the result is an empty string.
		String result = "";
		Iterator<Element> iterator = root.getChild("ACTION").getDescendants(getReferenceNameFilter(componentName));
		if (iterator.hasNext()) {
			result = parseMethod(iterator.next(), indentation);
		} 
		return result;
	}

	/**
	 * Parsing de referência
	 * 
	 * @param root Elemento referenciado
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @return Regra formatada representando o bloco java da função
	 */
	public String parseMethod(Element root, String indentation) throws Exception {
		// Emits code for the given element and every later sibling in its parent, stopping early
		// at the first sibling that is itself a jump target.
		StringBuilder content = new StringBuilder();
		Element parentNode = root.getParentElement();
		List<Element>actions = parentNode.getChildren();
		int referenceNumber = 0;
		Iterator<Element> iterator = actions.iterator();
		/* Onde foi referenciado */
		while (iterator.hasNext()) {
			if (iterator.next().equals(root)) {
				break;
			}
			referenceNumber++;
		}
		boolean isComponentClose = false;
		Element childNode;
		String tag;
		String componentName;
		boolean isProfilable;
		boolean isDebugable;
		// The loop starts at root itself, so the referenced element's own code is part of the
		// method.
		for(int i=referenceNumber; i < actions.size(); i++) {
			childNode = actions.get(i);
			tag = childNode.getName();
			componentName = childNode.getAttributeValue("COMPONENTNAME");
			// && binds tighter than ||, so this reads: (a later sibling is a jump target) or (the
			// element is a REFERENCE tag). The starting element is exempt from the first test,
			// which keeps it from jumping to itself.
			if (referenceMethods.containsKey(componentName) && i > referenceNumber || "REFERENCE".equals(tag)) {
				parseReference(childNode, indentation, content);
				// Once a jump target is emitted the method ends, because the jump code returns
				// from it. The isComponentClose path is reached only by a REFERENCE whose name is
				// not a key of referenceMethods.
				if (referenceMethods.containsKey(componentName)) {
					return content.toString();
				}
				isComponentClose = true;
				continue;
			}

			// REMARK never gets a debug call. Profiling also skips RULERETURN, DECISION and WHILE,
			// because parseReturn, parseDecision and parseLoop add their own profile markers.
			isDebugable = rule.isDebugMode() && !"REMARK".equals(tag);
			isProfilable = rule.isProfileMode() && !"REMARK".equals(tag) &&
				!"RULERETURN".equals(tag) && !"DECISION".equals(tag) && !"WHILE".equals(tag);

			if (isDebugable) {
				parseDebug(childNode, indentation, content);
			}
			
			if (isProfilable) {
				parseProfileExpressionStart(childNode, indentation, content);
			}
			
			/* Processa os elementos que fazem parte do corpo do metodo ou função */
			if ("EXPRESSION".equals(tag)) {
				// Each tag's parser writes into the same content builder, so the order of
				// statements in the method follows document order.
				parseExpression(childNode, indentation, content);
			} else if ("DECISION".equals(tag)) {
                parseDecision(childNode, indentation, content);
			} else if ("WHILE".equals(tag)) {
                parseLoop(childNode, indentation, content);
			} else if ("ACTIVITY".equals(tag)) {
				parseActivity(childNode, indentation, content);
			} else if ("CALLRULE".equals(tag)) {
				parseCallRule(childNode, indentation, false, true, true, content);
			} else if ("RULERETURN".equals(tag)) {
				// RULERETURN logo após uma referência já é coberto pelo retorno da referência
				if (!isComponentClose) {
					parseReturn(childNode, indentation, content);
				}
			} else if ("REMARK".equals(tag)) {
				parseRemark(childNode, indentation, content);
			} else {
				// An unknown tag throws, which aborts the whole compile for this rule.
				gerarMensagemErro(childNode, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}

			if (isProfilable) {
				parseProfileExpressionEnd(childNode, indentation, content);
			}
			// Reset after every regular element, so only a RULERETURN immediately after a
			// reference is skipped.
			isComponentClose = false;
		}
		return content.toString();
	}

	/**
	 * Funcao que recebe uma action no formato XML e transforma em classe Java 
	 * 
	 * @param action Raiz do elemento '<ACTION />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo. Se for nulo (null), será usado o 'classContent'.
	 */
	public void parseAction(Element action, String indentation, StringBuilder content) throws Exception {
		List<Element> subItems;
		String componentName;
		String tag;
		boolean isReference;
		boolean isDebugable;
		boolean isProfilable;
		boolean isRemote;

		subItems = action.getChildren();
		if (subItems != null) {
			StringBuilder actionContent;
			
			for(Element node : subItems) {
				componentName = node.getAttributeValue("COMPONENTNAME");
				tag = node.getName();
				isDebugable = rule.isDebugMode() && !"REMARK".equals(tag);
				// An element counts as a jump if its COMPONENTNAME is a reference key, not only
				// when its tag is REFERENCE.
				isReference = referenceMethods.containsKey(componentName) || "REFERENCE".equals(tag);
				// content never changes inside the loop, so isRemote has the same value for every
				// node.
				isRemote = content == null;
				actionContent = isRemote ? new StringBuilder() : content;
				if (isReference) {
					parseReference(node, indentation, actionContent);
					if (isRemote) {
						classContent.append(actionContent);
					}
					// Returning here stops the whole block: siblings after a jump are not emitted
					// in this block.
					return;
				}

				isProfilable = rule.isProfileMode() && !"REMARK".equals(tag) &&
					!"RULERETURN".equals(tag) && !"DECISION".equals(tag) && !"WHILE".equals(tag);
				
				if (isDebugable) {
					parseDebug(node, indentation, actionContent);
				}
				
				if (isProfilable) {
					parseProfileExpressionStart(node, indentation, actionContent);
				}

				if ("EXPRESSION".equals(tag)) {
					parseExpression(node, indentation, actionContent);
				} else if ("DECISION".equals(tag)) {
                    parseDecision(node, indentation, actionContent);
				} else if ("WHILE".equals(tag)) {
                    parseLoop(node, indentation, actionContent);
				} else if ("ACTIVITY".equals(tag)) {
					parseActivity(node, indentation, actionContent);
				} else if ("CALLRULE".equals(tag)) {
					parseCallRule(node, indentation, false, true, true, actionContent);
				} else if ("RULERETURN".equals(tag)) {
					// Unlike parseMethod, a RULERETURN is always emitted here.
					parseReturn(node, indentation, actionContent);
				} else if ("REMARK".equals(tag)) {
					parseRemark(node, indentation, actionContent);
				} else {
					gerarMensagemErro(node, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
				}
				
				if (isProfilable) {
					parseProfileExpressionEnd(node, indentation, actionContent);
				}
				
				// Remote output is flushed per node, so classContent holds every finished node in
				// order even if a later node throws.
				if (isRemote) {
					classContent.append(actionContent);
				}
			}
		}
	}

	/**
	 * Processa o elemento especial do tipo '<REFERENCE />'
	 * 
	 * @param reference Elemento da referência
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseReference(Element reference, String indentation, StringBuilder content) throws Exception {
		// With a true flag the code calls the reference method, returns its result unless it is an
		// InvalidVariant, and otherwise falls through to the following code. With a false flag it
		// returns the method's result unconditionally. For a flagged R1 the output is "Variant R1
		// = R1(VARIABLE, INPUT);" followed by the instanceof check.
		String componentName = reference.getAttributeValue("COMPONENTNAME");
		appendNewLine(content);
		content.append(indentation);
		// The name must be a key of referenceMethods, since unboxing the null that get returns for
		// a missing key throws NullPointerException.
		if (referenceMethods.get(componentName)) {
			content.append("Variant ").append(componentName).append(" = ").
				append(componentName).append("(VARIABLE, INPUT);");
			appendNewLine(content);
			content.append(indentation);
			content.append("if (!(").append(componentName).append(" instanceof ").
				append(InvalidVariant.class.getSimpleName()).append(")) {");
			appendNewLine(content);
			content.append(indentation).append("  ");
			content.append("return ").append(componentName).append(";");
			appendNewLine(content);
			content.append(indentation);
			content.append("}");
		} else {
			content.append("return ").append(componentName).append("(VARIABLE, INPUT);");
		}
		appendNewLine(content);
	}
	
	/**
	 * Processa o elemento '<EXPRESSION />'
	 * 
	 * @param expression Raiz do elemento '<EXPRESSION />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseExpression(Element expression, String indentation, StringBuilder content) throws Exception {
		// Writes an optional "target = " and then each child's expression. The target is the input
		// slot when the RETURN name is a parameter, and otherwise the variable slot.
		String attribute;
		boolean hasAttribute;
		List<Element> subItems = expression.getChildren();
		String variable;
		String iORv;
		boolean skipSemicolon = false;
		String functionName;
		
		insertComment(content, expression.getAttributeValue("DESCRIPTION"), indentation);
		
		if (subItems != null && !subItems.isEmpty()) {
			for(Element node : subItems) {
				// The RETURN attribute belongs to the EXPRESSION, not to the child, so every child
				// assigns to the same target.
				attribute = expression.getAttributeValue("RETURN");
				hasAttribute = attribute != null && !attribute.equals("");
				
				if (hasAttribute) {
					variable = getVariable(attribute);
					iORv = getInput(attribute);
					if (iORv != null) {
						variable = iORv;
					}
					content.append(indentation);
					content.append(variable).append(" = ");
				}
				
				if ("VARIABLE".equals(node.getName())) {
					parseVariable(node, indentation, content);
				} else if ("CONSTANT".equals(node.getName())) {
					// A CONSTANT without a target is rejected, because a bare literal is not a
					// Java statement.
					if (!hasAttribute) {
						gerarMensagemErro(expression, ExceptionMessage.ERROR_CONSTANT_TYPE_NEEDS_ALLOCATION);
					}
					parseConstant(node, indentation, content);
				} else if ("FUNCTION".equals(node.getName())) {
					// The indentation is written here only when no assignment was written, because
					// the assignment already wrote it.
					parseFunction(node, indentation, content, !hasAttribute);					
					functionName = node.getAttributeValue("REALNAME");
					// ebfTry and ebfCatch emit braces instead of an expression, so a semicolon
					// after them would be out of place.
					skipSemicolon = EBF_TRY.equals(functionName) || EBF_CATCH.equals(functionName); 
				} else if ("CALLRULE".equals(node.getName())) {
					// insertTab is true only without an assignment. A CALLRULE ends its own
					// statement through parseCallRule, which is why it is left out of the
					// semicolon test.
					parseCallRule(node, indentation, false, true, !hasAttribute, content);
				} else {
					gerarMensagemErro(expression, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
				} 
				if (!skipSemicolon && !"CALLRULE".equals(node.getName())) {
					content.append(";");
				}
				
			}
		}
		appendNewLine(content);
	}
	
	/**
	 * Gera a chamada de depuração para o elemento
	 * 
	 * @param debug Elemento a ser depurado
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseDebug(Element debug, String indentation, StringBuilder content) throws Exception {
		// Only elements with a COMPONENTNAME get a debug call. The trimmed description is also
		// written as a "DEBUG:" comment when it is not empty.
		Attribute attr = debug.getAttribute("COMPONENTNAME");
		
		if (attr != null) {
			String rawDescription = debug.getAttributeValue("DESCRIPTION");
			String description = rawDescription == null ? "" : rawDescription.trim();

			if (description.length() > 0) {
				insertComment(content, "DEBUG: " + description, indentation);
			}
			String compoentName = attr.getValue();
			content.append(indentation);
			content.append("debug(VariantPool.get(\"").append(compoentName).append("\"), ");
			// The description goes through Functions.stringToJava before being placed inside the
			// generated string literal.
			content.append("VariantPool.get(\"").append(Functions.stringToJava(description)).append("\"));");
			appendNewLine(content);
		}
	}
	
	/**
	 * Marca o início do fluxo  
	 * 
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileFlowStart(String indentation, StringBuilder content) throws Exception {
		// This opens the try whose finally is written by parseProfileFlowEnd; the two must be
		// emitted as a pair.
		content.append(indentation).append("try {");
		appendNewLine(content);
		content.append(indentation);
		content.append("getProfileManager().markFlowStart(this);");
		appendNewLine(2, content);
	}
	
	/**
	 * Marca o fim do fluxo  
	 * 
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileFlowEnd(String indentation, StringBuilder content) throws Exception {
		// Closing the try with a finally makes markFlowEnd run even when the rule body returns or
		// throws.
		content.append(indentation).append("} finally {");
		appendNewLine(content);
		content.append(indentation).append("  ");
		content.append("getProfileManager().markFlowEnd(this);");
		appendNewLine(content);
		content.append(indentation).append("}");
		appendNewLine(2, content);
	}
	
	/**
	 * Decora a expressão com informações de Profile (início da expressão).
	 * 
	 * @param expression Raiz do elemento '<EXPRESSION />' do tipo função
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileExpressionStart(Element expression, String indentation, StringBuilder content) 
		throws Exception 
	{
		// Start and end markers both depend on COMPONENTNAME being present, so each start written
		// for an element has a matching end.
		Attribute attrCompName = expression.getAttribute("COMPONENTNAME");
		
		if (attrCompName != null) {
			String rawDescription = expression.getAttributeValue("DESCRIPTION");
			String description = rawDescription == null ? "" : rawDescription.trim();
			String compoentName = attrCompName.getValue();
			appendNewLine(content);
			content.append(indentation);
			content.append("getProfileManager().markExpressionStart(this, \"").append(compoentName).
				append("\", ");
			content.append("\"").append(Functions.stringToJava(description)).
				append("\", \"").append(expression.getName()).append("\");");
			appendNewLine(content);
		}
	}
	
	/**
	 * Decora a expressão com informações de Profile (fim da expressão).
	 * 
	 * @param expression Raiz do elemento '<EXPRESSION />' do tipo função
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileExpressionEnd(Element expression, String indentation, StringBuilder content) 
		throws Exception 
	{
		// Emits the end marker only under the same COMPONENTNAME test that
		// parseProfileExpressionStart used.
		Attribute attrCompName = expression.getAttribute("COMPONENTNAME");
		
		if (attrCompName != null) {
			appendNewLine(content);
			content.append(indentation);
			content.append("getProfileManager().markExpressionEnd(this);");
			appendNewLine(2, content);
		}
	}
	
	/**
	 * Decora a expressão de laço WHILE com informações de Profile (início da expressão).
	 * 
	 * @param expression Raiz do elemento '<WHILE />' do tipo função
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileLoopStart(Element expression, StringBuilder content) throws Exception {
		// Wraps the loop condition as "markLoopStart(this, name, desc) && markLoopEnd(this,
		// <cond>)"; parseProfileLoopEnd supplies the closing parenthesis. For example, condition
		// VARIABLE[0].getBoolean() becomes getProfileManager().markLoopStart(this, "W1", "d") &&
		// getProfileManager().markLoopEnd(this, VARIABLE[0].getBoolean()).
		Attribute attrCompName = expression.getAttribute("COMPONENTNAME");
		
		if (attrCompName != null) {
			String rawDescription = expression.getAttributeValue("DESCRIPTION");
			String description = rawDescription == null ? "" : rawDescription.trim();
			String compoentName = attrCompName.getValue();

			content.append("getProfileManager().markLoopStart(this, \"").append(compoentName).
				append("\", ");
			content.append("\"").append(Functions.stringToJava(description)).
				append("\") && getProfileManager().markLoopEnd(this, ");
		}
	}
	
	/**
	 * Decora a expressão do laço WHILE com informações de Profile (fim da expressão).
	 * 
	 * @param expression Raiz do elemento '<WHILE />' do tipo função
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileLoopEnd(Element expression, StringBuilder content) 
		throws Exception 
	{
		Attribute attrCompName = expression.getAttribute("COMPONENTNAME");
		
		if (attrCompName != null) {
			// Closes the markLoopEnd call opened by parseProfileLoopStart, under the same
			// COMPONENTNAME test.
			content.append(")");
		}
	}
	
	/**
	 * Decora o início de uma decisão da regra
	 * 
	 * @param expression Raiz do elemento '<DECISION />'
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileDecisionStart(Element expression, StringBuilder content) throws Exception {
		// Wraps the decision condition the same way as loops, using markDecisionStart and
		// markDecisionEnd; the matching parenthesis comes from parseProfileDecisionEnd.
		Attribute attrCompName = expression.getAttribute("COMPONENTNAME");
		
		if (attrCompName != null) {
			String rawDescription = expression.getAttributeValue("DESCRIPTION");
			String description = rawDescription == null ? "" : rawDescription.trim();
			String compoentName = attrCompName.getValue();

			content.append("getProfileManager().markDecisionStart(this, \"").append(compoentName).
				append("\", ");
			content.append("\"").append(Functions.stringToJava(description)).
				append("\") && getProfileManager().markDecisionEnd(this, ");
		}
	}
	
	/**
	 * Decora o fim de uma decisão da regra
	 * 
	 * @param expression Raiz do elemento '<DECISION />' do tipo função
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileDecisionEnd(Element expression, StringBuilder content) 
		throws Exception 
	{
		Attribute attrCompName = expression.getAttribute("COMPONENTNAME");
		
		if (attrCompName != null) {
			content.append(")");
		}
	}
	
	/**
	 * Decora o início de um RULERETURN
	 * 
	 * @param expression Raiz do elemento '<RULERETURN />' do tipo função
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileReturnStart(Element expression, String indentation, StringBuilder content) 
		throws Exception 
	{
		// The start marker is a separate statement placed before the return line, not part of the
		// returned expression.
		Attribute attrCompName = expression.getAttribute("COMPONENTNAME");
		
		if (attrCompName != null) {
			String rawDescription = expression.getAttributeValue("DESCRIPTION");
			String description = rawDescription == null ? "" : rawDescription.trim();
			String compoentName = attrCompName.getValue();

			appendNewLine(content);
			content.append(indentation);
			content.append("getProfileManager().markReturnStart(this, \"").
				append(compoentName).append("\", ");
			content.append("\"").append(Functions.stringToJava(description)).append("\");");
			appendNewLine(content);
		}
	}
	
	/**
	 * Decora a "abertura" do fim de um RULERETURN
	 * 
	 * @param expression Raiz do elemento '<RULERETURN />' do tipo função
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileReturnEndOpen(Element expression, StringBuilder content) 
		throws Exception 
	{
		Attribute attrCompName = expression.getAttribute("COMPONENTNAME");
		
		if (attrCompName != null) {
			// Together with parseProfileReturnEndClose this turns the line into "return
			// getProfileManager().markReturnEnd(this, <expr>);".
			content.append("getProfileManager().markReturnEnd(this, ");
		}
	}
	
	/**
	 * Decora o "fechamento" do fim de um RULERETURN
	 * 
	 * @param expression Raiz do elemento '<RULERETURN />' do tipo função
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseProfileReturnEndClose(Element expression, StringBuilder content) 
		throws Exception 
	{
		Attribute attrCompName = expression.getAttribute("COMPONENTNAME");
		
		if (attrCompName != null) {
			content.append(")");
		}
	}

	/**
	 * Processa uma decisão.
	 * 
	 * @param decision Raiz do elemento '<DECISION />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseDecision(Element decision, String indentation, StringBuilder content) throws Exception {
		// Without a CONDITION only the description comment is written; IFTRUE and IFFALSE are then
		// ignored.
		insertComment(content, decision.getAttributeValue("DESCRIPTION"), indentation);
		
		Element node = decision.getChild("CONDITION");
		if (node != null) {
			content.append(indentation);
			content.append("if (");			
		} else {
			return;
		}
		
		if (rule.isProfileMode()) {
			parseProfileDecisionStart(decision, content);
		}
		List<Element> subItems = node.getChildren();
		// Only the first child of CONDITION is compiled; any others are ignored.
		if (!subItems.isEmpty()) {
			Element subItem = subItems.get(0);
			if ("FUNCTION".equals(subItem.getName())) {
				parseFunction(subItem, indentation,  content, false);
			} else if ("VARIABLE".equals(subItem.getName())) {
				parseVariable(subItem, indentation, content);
			} else if ("CONSTANT".equals(subItem.getName())) {
				parseConstant(subItem, indentation, content);
			} else if ("CALLRULE".equals(subItem.getName())) {
				// A CALLRULE in the condition is compiled as nested, so it writes no semicolon or
				// newline inside the if.
				parseCallRule(subItem, "", true, false, false, content);
			} else {
				gerarMensagemErro(decision, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
			}
		} else {
			gerarMensagemErro(decision, ExceptionMessage.ERROR_RULE_INVALID_DECISION);
		}
		// This appends the platform accessor, so the condition code must produce a Variant; e.g.
		// VARIABLE[1] becomes VARIABLE[1].getBoolean().
		content.append(appendBooleanExpression());

		if (rule.isProfileMode()) {
			parseProfileDecisionEnd(decision, content);
		}

		content.append(") {");
		appendNewLine(content);
		// The true branch is indented two spaces deeper than the if.
		parseIfTrue(decision, indentation + "  ", content);
		appendNewLine(content);
		content.append(indentation);
		// The closing brace is followed by a space so that parseIfFalse can continue the line with
		// "else {".
		content.append("} ");

		// Ifs posteriores ao if true
		parseIfFalse(decision, indentation, content);
	}

	/**
	 * Processa uma função.
	 * 
	 * @param function Raiz do elemento '<FUNCTION />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 * @param tab - Se deverá (true) ou não (false) processar o tab antes da função.
	 */
	public void parseFunction(Element function, String indentation, StringBuilder content, boolean tab) throws Exception {
		// Writes a Java call from a FUNCTION element. The name is REALNAME, the arguments are the
		// PARAMS children in order, and nested functions recurse through this method.
		String realName = function.getAttributeValue("REALNAME");
		Element subItem;
		List<Element> subItems;
		String elementName;
		
		/*
		 * Mapeia operações especiais de outras funções do WebFormRules
		 */
		if (EBF_SQLFIELD.equals(realName)) {
			// Only a direct PARAMS/FUNCTION child named ebfSQLExecuteQuery triggers the swap to
			// the CLOSE_RS variant.
			subItem = (Element) XPath.newInstance("PARAMS/FUNCTION[@REALNAME = 'ebfSQLExecuteQuery']").selectSingleNode(function);
			if (subItem != null) {
				realName = EBF_SQLFIELD_CLOSE_RS;
			}
		} else if (EBF_SQLEOF.equals(realName)) {
			subItem = (Element) XPath.newInstance("PARAMS/FUNCTION[@REALNAME = 'ebfSQLExecuteQuery']").selectSingleNode(function);
			if (subItem != null) {
				realName = EBF_SQLEOF_CLOSE_RS;
			}
		} else if (EBF_TRY.equals(realName)) {
			// ebfTry writes only "try {" with no line break and ignores its parameters; the
			// matching catch comes from a later ebfCatch expression.
			content.append(indentation).append("try {");
			return;
		} else if (EBF_CATCH.equals(realName)) {
			// ebfCatch closes the try block and opens a catch for Exception named ex.
			content.append(indentation).append("} catch (Exception ex) {").append(newLine(1));
			// The first CONSTANT of type Fluxo names the rule that handles the exception. Without
			// one, the generated catch body is empty.
			subItem = (Element) XPath.newInstance("PARAMS/CONSTANT[@TYPE=\"Fluxo\"]").selectSingleNode(function);
			
			if (subItem != null && subItem.getTextTrim().length() > 0) {
				// Adiciona regra para tratamento de Exceptions
				realName = subItem.getTextTrim();
				// The generated handler receives the exception message, the cause's message when
				// it is non-empty, and the exception itself, plus an optional fourth argument.
				content.append(indentation).append("  ").append("List<Variant> params = new ArrayList<Variant>(4);").
					append(newLine(1));
				content.append(indentation).append("  ").
					append("boolean hasCause = (ex.getCause() != null && ex.getCause().getMessage() != null && ex.getCause().getMessage().length() > 0);").
					append(newLine(1));
				content.append(indentation).append("  ").
					append("params.add(VariantPool.get(ex.getMessage()));").
					append(newLine(1));
				content.append(indentation).append("  ").
					append("params.add(VariantPool.get(hasCause ? ex.getCause().getMessage() : null));").
					append(newLine(1));
				content.append(indentation).append("  ").append("params.add(VariantPool.get(ex));").append(newLine(1));
				// PARAMS is known to exist here, because the Fluxo constant was found beneath it.
				subItem = (Element) XPath.newInstance("PARAMS").selectSingleNode(function);
				// The second PARAMS child (index 1), if present, is compiled and passed as the
				// extra handler argument.
				if (subItem.getChildren().size() >= 2 && subItem.getChildren().get(1) != null) {
					content.append(indentation).append("  ").append("params.add(");
					subItem = (Element) subItem.getChildren().get(1);
					elementName = subItem.getName();
					if ("VARIABLE".equals(elementName)) {
						parseVariable(subItem, indentation, content);
					} else if ("CONSTANT".equals(elementName)) {
						parseConstant(subItem, indentation, content);
					} else if ("FUNCTION".equals(elementName)) {
						parseFunction(subItem, indentation, content, false);					
					} else if ("CALLRULE".equals(elementName)) {
						parseCallRule(subItem, "", true, false, false, content);
					} else {
						gerarMensagemErro(function, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
					}
					content.append(");").append(newLine(1));
				}
				// The handler rule is called by name through callRule, with the name escaped by
				// textToString.
				content.append(indentation).append("  ").append("callRule(this, \"").
					append(textToString(realName)).append("\", isDevelopmentMode(), params);").append(newLine(1));
			}
			
			// Closes the catch block and returns, so an ebfCatch never reaches the normal call
			// path.
			content.append(indentation).append("}").append(newLine(1));
			return;
		}

		/*
		 * Processamento normal
		 */

		boolean ifOperator = realName.equalsIgnoreCase("OPRIF");
		// Operator names are compared ignoring case, so "oprAnd" and "OPRAND" behave the same.
		boolean opAnd = realName.equalsIgnoreCase("OPRAND");
		boolean opOr = realName.equalsIgnoreCase("OPROR");
		boolean xorOperator = realName.equalsIgnoreCase("OPRXOR");
		boolean opAndBit = realName.equalsIgnoreCase("OPRANDBIT");
		boolean opOrBit = realName.equalsIgnoreCase("OPRORBIT");
		boolean opShiftLeft = realName.equalsIgnoreCase("OPRSHIFTLEFT");
		boolean opShiftRight = realName.equalsIgnoreCase("OPRSHIFTRIGHT");
		boolean opUnsignedShiftRight = realName.equalsIgnoreCase("OPRUNSIGNEDSHIFTRIGHT");
		// Each logical, bitwise and shift operator is written infix inside
		// doNothing(VariantPool.get(...)), with every operand converted to boolean. OPRAND on A
		// and B gives doNothing(VariantPool.get(VARIABLE[0].getBoolean() &&
		// VARIABLE[1].getBoolean())).
		boolean opOperator = opAnd || opOr || xorOperator || opAndBit || opOrBit ||
			opShiftLeft || opShiftRight || opUnsignedShiftRight;

		// tab is true only when the call starts its own statement; inside expressions no
		// indentation is written.
		if (tab) {
			content.append(indentation);
		}
		if(opOperator) {
			content.append("doNothing(VariantPool.get");
		} else if(!ifOperator) {
			// For any other function the REALNAME is used verbatim as the Java method name. OPRIF
			// writes no name and becomes a bare parenthesized conditional.
			content.append(realName);
		}
		// This parenthesis directly follows the name, or VariantPool.get for operators, or stands
		// alone for OPRIF.
		content.append("(");
		subItem = function.getChild("PARAMS");
		if (subItem != null) {
			subItems = subItem.getChildren();
			if (subItems != null && !subItems.isEmpty()) {
				boolean first = true;
				
				for (Iterator<Element> subItemsIterator = subItems.iterator(); subItemsIterator.hasNext();) {
					subItem = subItemsIterator.next();
					if (subItem != null && subItem.getName() != null) {
						elementName = subItem.getName();
						if ("VARIABLE".equals(elementName)) {
							parseVariable(subItem, indentation, content);
						} else if ("CONSTANT".equals(elementName)) {
							parseConstant(subItem, indentation, content);
						} else if ("FUNCTION".equals(elementName)) {
							parseFunction(subItem, indentation, content, false);					
						} else if ("CALLRULE".equals(elementName)) {
							parseCallRule(subItem, "", true, false, false, content);
						} else {
							gerarMensagemErro(function, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
						}
						// The boolean accessor goes after every operand of an operator, so each
						// one must be a Variant expression.
						if (opOperator) {
							content.append(appendBooleanExpression());
						}
						
						if (subItemsIterator.hasNext()) {
							// OPRIF with cond, a and b gives (VARIABLE[0].getBoolean() ?
							// VARIABLE[1] : VARIABLE[2]). Only the first operand is converted to
							// boolean.
							if(ifOperator) {
								if(first) {
									content.append(appendBooleanExpression() + " ? ");
								} else {
									content.append(" : ");
								}
							} else if (opAnd) {
								content.append(" && ");
							} else if (opOr) {
								content.append(" || ");
							} else if (xorOperator) {
								content.append(" ^ ");
							} else if (opAndBit) {
								content.append(" & ");
							} else if (opOrBit) {
								content.append(" | ");
							} else if (opShiftLeft) {
								content.append(" << ");
							} else if (opShiftRight) {
								content.append(" >> ");
							} else if (opUnsignedShiftRight) {
								content.append(" >>> ");
							} else {
								// For a regular function the separator is ", ", so the arguments
								// follow PARAMS order.
								content.append(", ");
							}
						}						
					} else {
						// A null child or one without a name aborts the compile with a
						// missing-parameter error.
						gerarMensagemErro(function, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
					}
					// first is cleared after every child, so only the separator after the first
					// operand gets "?".
					first  = false;
				}
				// Closes the argument list; operators need a second parenthesis to close the
				// VariantPool.get call as well as doNothing.
				content.append(")");
				if(opOperator) {
					content.append(")");
				}				
			} else {
				// An empty PARAMS, or no PARAMS at all, still writes "()", so the output is always
				// a complete call.
				content.append(")");
			}
		} else {
			// Don't have subItems
			content.append(")");
		}
	}
	
	/**
	 * An else block is written only when IFFALSE has an ACTION with children. Its text continues
	 * the line after the "} " written by parseDecision.
	 */
	protected void parseIfFalse(Element decision, String indentation, StringBuilder content) throws Exception {
		Element ifFalse = decision.getChild("IFFALSE");
		
		if (ifFalse != null) {
			Element action = ifFalse.getChild("ACTION");
			
			if (action != null && action.getChildren().size() > 0) {
				content.append("else {");
				appendNewLine(content);
				// The false branch is compiled with content set, so it goes into the same builder
				// as the if, and a jump inside it ends that branch.
				parseAction(action, indentation + "  ", content);
				appendNewLine(content);
				content.append(indentation);
				content.append("}");
				appendNewLine(content);
			}
		}
	}
	
	/**
	 * Without IFTRUE or its ACTION the true branch is empty. The prefix written here comes before
	 * whatever the first statement writes.
	 */
	protected void parseIfTrue(Element decision, String indentation, StringBuilder content) throws Exception {
		Element ifTrue = decision.getChild("IFTRUE");
		
		if (ifTrue != null) {
			Element action = ifTrue.getChild("ACTION");
			if (action != null) {
				content.append(indentation);
				appendTab(content);
				parseAction(action, indentation, content);
			}
		}
	}
	
	/**
	 * Processa uma variável.
	 * 
	 * @param variable Raiz do elemento '<VARIABLE />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseVariable(Element variable, String indentation, StringBuilder content) 
		throws Exception
	{
		// NAME is required, because getAttribute returns null without it and getValue then throws.
		// A slot mapped to an empty string is rejected.
		String var = getVariable(variable.getAttribute("NAME").getValue());
		if ((var != null) && (var.equals(""))) {
			gerarMensagemErro(variable, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}
		/* Início de mapeamento da INPUT */
		String iORv = getInput(variable.getAttribute("NAME").getValue());
		// The input slot takes precedence when a name is both a parameter and a variable.
		if (iORv != null) {
			var = iORv;
		}
		// A name found in neither map gives a null reference, which StringBuilder writes as the
		// text null.
		content.append(var);
	}
	
	/**
	 * Processa uma constante.
	 * 
	 * @param constant Raiz do elemento '<CONSTANT />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseConstant(Element constant, String indentation, StringBuilder content) 
		throws Exception
	{
		// Boolean.valueOf accepts "true" in any case, and any other value, including a missing
		// attribute, counts as false.
		if (Boolean.valueOf(constant.getAttributeValue("NULL"))) { // null
			content.append("Variant.VARIANT_NULL");
		} else {
            String type = RulesFunctions.reduceVariable(constant.getAttributeValue("TYPE"), true);
            String value = constant.getValue();
            Element sqlConstant;
            Element psqlConstant;
            if ("INTEIRO".equals(type)) {// inteiro;
                // The value is pasted as a literal, e.g. 42 becomes VariantPool.get(42L), so it
                // must already be valid Java integer syntax.
                content.append("VariantPool.get(").append(value).append("L)");
            } else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {// float;
                // Commas become dots, so 3,5 becomes VariantPool.get(3.5D).
                String strValue = value.replaceAll(",", ".");
                content.append("VariantPool.get(").append(strValue).append("D)");
            } else if ("DATA".equals(type)) {// date;
                // Dates stay text and are parsed at runtime by Functions.toDate.
                content.append("VariantPool.get(wfr.util.Functions.toDate(\"");
                content.append(value).append("\"))");
            } else if ("HORA".equals(type)) {// hour;
                content.append("VariantPool.get(wfr.util.Functions.toDate(\"");
                // A time gets a fixed date prefix so that the same toDate parser can read it.
                content.append("1/1/1980 ").append(value).append("\"))");
            } else if ("LOGICO".equals(type)) {// boolean;
                // The boolean text is interpreted by Functions.stringToBoolean, and only the two
                // shared Variant constants are emitted.
                if (Functions.stringToBoolean(value)) {
                    content.append("Variant.VARIANT_TRUE");
                } else {
                    content.append("Variant.VARIANT_FALSE");
                }
            } else if ("LETRAS".equals(type) || 
                    "CAMPO".equals(type) || 
                    "COMPONENTE".equals(type) || 
                    "COR".equals(type) || 
                    "FORMULARIO".equals(type) || 
                    "FLUXO".equals(type) || 
                    "RELATORIO".equals(type)) 
            {
                // Text-like constants are escaped by textToString before being placed inside
                // quotes.
                content.append("VariantPool.get(\"").append(textToString(value)).append("\")");
            }  else if ("SQL".equals(type) || "SQL_ATUALIZACAO".equals(type) || "SQL_CONSULTA".equals(type)) {
                sqlConstant = constant.getChild("SQL");
                psqlConstant = constant.getChild("PSQL");
                // An SQL-typed constant with neither an SQL nor a PSQL child appends nothing.
                if (sqlConstant != null) {
                    parseSQL(sqlConstant, indentation, content);
                } else if (psqlConstant != null) {
                    parsePSQL(psqlConstant, indentation, content);
                }
            } else {
                // Any other type aborts the compile with an unknown-type error.
                gerarMensagemErro(constant, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
            }
        }
	}

	/**
	 * Escapa barras, aspas e quebras de linha para uso em literal Java.
	 * 
	 * @param value Valor a ser transformado
	 * @return Valor preparado para inserir no java
	 */
	protected String textToString(String value)
	{
		// Escapes only backslash, double quote and line feed; other characters, carriage return
		// included, are copied as they are. For example, a"b\ becomes a\"b\\. A null value throws
		// NullPointerException.
		StringBuilder result = new StringBuilder();	
		int length = value.length();
		char ch;
		for(int i = 0; i < length; i++) {
			ch = value.charAt(i);
			if (ch == '\\') { /* \ */
				result.append("\\\\");
			} else if (ch == '"') { /* " */
				result.append("\\\"");
			} else if (ch == '\n') { /* enter */
				result.append("\\n");
			} else {						
				result.append(ch);
			}
		}
		return result.toString();
	}

	/**
	 * The subclass writes the statement text and fills queries with the bound expressions;
	 * setSQLParameters then appends the count and the list.
	 */
	private void parseSQL(Element sqlConstant, String indentation, StringBuilder content) 
		throws Exception 
	{
		List<String> queries = new ArrayList<String>();
		boolean hasQueries = true;
		String sqlConstantType = sqlConstant.getAttributeValue("TYPE");

		if ("UPDATE".equals(sqlConstantType)) {
			parseSQLUpdate(sqlConstant, queries, indentation, content);
			// True when the CONSTANT holding this SQL element has siblings; only then is the
			// trailing (Variant[]) null left out for a statement with no parameters.
			hasQueries = ((Element)sqlConstant.getParent().getParent()).getChildren().size() > 1;
			setSQLParameters(queries, hasQueries, content, indentation);
		} else if ("INSERT".equals(sqlConstantType)) {
			parseSQLInsert(sqlConstant, queries, indentation, content);
			hasQueries = ((Element)sqlConstant.getParent().getParent()).getChildren().size() > 1;
			setSQLParameters(queries, hasQueries, content, indentation);
		} else if ("DELETE".equals(sqlConstantType)) {
			parseSQLDelete(sqlConstant, queries, indentation, content);
			hasQueries = ((Element)sqlConstant.getParent().getParent()).getChildren().size() > 1;
			setSQLParameters(queries, hasQueries, content, indentation);
		} else {
			// Any TYPE other than UPDATE, INSERT or DELETE aborts the compile.
			gerarMensagemErro(sqlConstant, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
		}
	}
	
	/**
	 * Replaces the named :params in a free-form command with ? and compiles one bound expression
	 * per parameter, in the order WFRData.getParams returns them.
	 */
	private void parsePSQL(Element psqlConstant, String indentation, StringBuilder content) 
		throws Exception 
	{
		List<String> queries = new ArrayList<String>();
		Element commandElement = psqlConstant.getChild("COMMAND");
		String commandTxt;
		List<String> params;
		Element defineElement;

		if (commandElement != null) {
			// Line breaks become spaces so the command fits in a single Java string literal.
			commandTxt = commandElement.getValue().replaceAll("\n", " ").trim();
			params = WFRData.getParams(commandTxt);
			List<String> keys = new ArrayList<String>(params);
			// Sorting and then reversing puts longer names sharing a prefix first. With ID and
			// IDX, :IDX is replaced before :ID, so it does not turn into ?X.
			Collections.sort(keys);
			Collections.reverse(keys);
			
			for (String key : keys) {
				// replaceAll treats the pattern as a regular expression, so every occurrence of
				// the name is replaced.
				commandTxt = commandTxt.replaceAll(":" + key, "?");
			}
			
			for (String param : params) {
				// The parameter name is inserted into the XPath inside single quotes. A parameter
				// without a DEFINE yields null, and parseDefine then binds a null Variant.
				defineElement = (Element) XPath.newInstance("PARAMS/DEFINE[@NAME = '" + param + "']").
					selectSingleNode(psqlConstant);
				parseDefine(defineElement, queries, indentation, content);
			}

			// The command literal comes after any code parseDefine wrote and before the count and
			// parameter list from setSQLParameters.
			content.append("\"").append(textToString(commandTxt)).append("\"");
			setSQLParameters(
				queries, ((Element)psqlConstant.getParent().getParent()).getChildren().size() > 1, 
				content, indentation);
		}
	}

	/**
	 * Like parsePSQL, but it writes the whole "command", count, params argument group into
	 * content, and any code from nested functions goes to sqlContent.
	 */
	private void parsePSQLForSQL(Element psqlConstant, StringBuilder content, String indentation, 
			StringBuilder sqlContent) 
		throws Exception 
	{
		List<String> queries = new ArrayList<String>();
		Element commandElement = psqlConstant.getChild("COMMAND");
		String commandTxt;
		List<String> params;
		Element defineElement;

		if (commandElement != null) {
			commandTxt = commandElement.getValue().replaceAll("\n", " ").trim();
			params = WFRData.getParams(commandTxt);
			List<String> keys = new ArrayList<String>(params);
			Collections.sort(keys);
			Collections.reverse(keys);
			
			for (String key : keys) {
				commandTxt = commandTxt.replaceAll(":" + key, "?");
			}
			
			for (String param : params) {
				defineElement = (Element) XPath.newInstance("PARAMS/DEFINE[@NAME = '" + param + "']").
					selectSingleNode(psqlConstant);
				parseDefine(defineElement, queries, indentation, sqlContent);
			}
			StringBuilder sqlParams = new StringBuilder();

			sqlParams.append("\"" + textToString(commandTxt) + "\", ");
			if (queries != null && !queries.isEmpty()) {
				// The count comes first and then each expression, e.g. "\"SELECT ... ?\", 2,
				// VARIABLE[0], INPUT[1]".
				sqlParams.append(queries.size());
				for (String sql: queries) {
					sqlParams.append(", ").append(sql);
				}
			} else {
				// With no parameters the list is 0, and (Variant[]) null is added on a new line
				// only when the constant has no siblings, the same rule setSQLParameters uses.
				boolean hasQueries = ((Element)psqlConstant.getParent().getParent()).getChildren().size() > 1;
				sqlParams.append(0);
				if (!hasQueries) {
					sqlParams.append(", ").append(newLine(1)).append(indentation).append("(Variant[]) null");
				}
			}
			content.append(sqlParams.toString());
		}
	}
	
	/**
	 * Adds exactly one expression per parameter, so the list stays aligned with the ? markers. A
	 * missing DEFINE, or one with no usable child, binds Variant.VARIANT_NULL.
	 */
	private void parseDefine(Element defineElement, List<String> sqlParams, String indentation, StringBuilder content) 
		throws Exception 
	{
		if (defineElement == null) {
			sqlParams.add("Variant.VARIANT_NULL");
		} else {
			Element constantElement = defineElement.getChild("CONSTANT");
			Element defineElementChild = defineElement.getChild("FUNCTION");
			Element variableElement = defineElement.getChild("VARIABLE");
			StringBuilder builder;

			// When a DEFINE has several children the priority is CONSTANT, then VARIABLE, then
			// FUNCTION.
			if (constantElement != null) {
				parseConstantForPSQL(constantElement, sqlParams);
			} else if (variableElement != null) {
				parseVariableForPSQL(variableElement, sqlParams, indentation);
			} else if (defineElementChild != null) {
				builder = new StringBuilder();
				// The function call is built in its own builder so the whole call becomes one
				// bound parameter.
				parseFunctionForPSQL(defineElementChild, builder, indentation, content);
				sqlParams.add(builder.toString());
			} else {
				sqlParams.add("Variant.VARIANT_NULL");
			}
		}
	}
	
	/**
	 * A reduced form of parseFunction for PSQL arguments. Only OPRAND, OPROR and OPRIF are written
	 * as operators, and constants are inlined rather than sent through parseConstant.
	 */
	private void parseFunctionForPSQL(Element function, StringBuilder content, String indentation, 
		StringBuilder sqlContent) throws Exception 
	{
		String realName = function.getAttributeValue("REALNAME");
		Element subItem;
		List<Element> subItems;
		String elementName;
		String variable;
		Element element;
		
		/*
		 * Mapeia operações especiais de outras funções do WebFormRules
		 */
		if (EBF_SQLFIELD.equals(realName)) {
			subItem = (Element) XPath.newInstance("PARAMS/FUNCTION[@REALNAME = 'ebfSQLExecuteQuery']").selectSingleNode(function);
			if (subItem != null) {
				realName = EBF_SQLFIELD_CLOSE_RS;
			}
		} else if (EBF_SQLEOF.equals(realName)) {
			subItem = (Element) XPath.newInstance("PARAMS/FUNCTION[@REALNAME = 'ebfSQLExecuteQuery']").selectSingleNode(function);
			if (subItem != null) {
				realName = EBF_SQLEOF_CLOSE_RS;
			}
		}

		/*
		 * Processamento normal
		 */

		boolean ifOperator = realName.equalsIgnoreCase("OPRIF");
		boolean opAnd = realName.equalsIgnoreCase("OPRAND");
		boolean opOr = realName.equalsIgnoreCase("OPROR");

		if (opAnd || opOr) {
			// As in parseFunction, AND and OR are wrapped in doNothing(VariantPool.get(...)) with
			// boolean accessors on their operands.
			content.append("doNothing(VariantPool.get");
		} else if(!ifOperator) {
			content.append(realName);
		}
		
		content.append("(");
		subItem = function.getChild("PARAMS");
		if (subItem != null) {
			subItems = subItem.getChildren();
			if (subItems != null && !subItems.isEmpty()) {
				boolean first = true;

				for (Iterator<Element> subItemsIterator = subItems.iterator(); subItemsIterator.hasNext();) {
					subItem = subItemsIterator.next();
					// Children that are null or have no name are skipped without an error here.
					if (subItem != null && subItem.getName() != null) {
						elementName = subItem.getName();
						if ("VARIABLE".equals(elementName)) {
							variable = getVariable(subItem.getAttribute("NAME").getValue());
							String iORv = getInput(subItem.getAttribute("NAME").getValue());
							if (iORv != null) {
								variable = iORv;
							}
							content.append(variable);
						} else if ("CONSTANT".equals(elementName)) {
							if (Boolean.valueOf(subItem.getAttributeValue("NULL"))) {// null
								content.append("Variant.VARIANT_NULL");
							} else {
								String type = RulesFunctions.reduceVariable(subItem.getAttributeValue("TYPE"), true);
								String value = subItem.getValue();
								if ("INTEIRO".equals(type)) {// inteiro;
									// Integers are boxed through Long.valueOf here, unlike the
									// plain literal that parseConstant writes.
									content.append("VariantPool.get(java.lang.Long.valueOf(" + value + "L))");
								} else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {// float;
									content.append("VariantPool.get(java.lang.Double.valueOf(" + value.replaceAll(",", ".") + "D))");
								} else if ("DATA".equals(type)) {// date;
									content.append("VariantPool.get(wfr.util.Functions.toDate(\"" + value + "\"))");
								} else if ("HORA".equals(type)) {// hour
									content.append("VariantPool.get(wfr.util.Functions.toDate(\"");
									content.append("1/1/1980 ").append(value).append("\"))");
								} else if ("LOGICO".equals(type)) {// boolean;
									if (Functions.stringToBoolean(value)) {
										content.append("Variant.VARIANT_TRUE");
									} else {
										content.append("Variant.VARIANT_FALSE");
									}
								} else if ("LETRAS".equals(type) || 
										"CAMPO".equals(type) || 
										"COMPONENTE".equals(type) || 
										"COR".equals(type) || 
										"FORMULARIO".equals(type) || 
										"FLUXO".equals(type)) 
								{
									content.append("VariantPool.get(\"" + textToString(value) + "\")");
								} else if ("SQL".equals(type) || "SQL_CONSULTA".equals(type)) {
									// An SQL or SQL_CONSULTA constant with a PSQL child expands
									// into a nested command, count and parameter group.
									element = subItem.getChild("PSQL");
									if (element != null) {
										parsePSQLForSQL(element, content, "", sqlContent);
									}
								}
							}
						} else if ("CALLRULE".equals(elementName)) {
							parseCallRuleForSQL(subItem, content, null, false, sqlContent);
						} else if ("FUNCTION".equals(elementName)) {
							parseFunctionForPSQL(subItem, content, indentation, sqlContent);
						} else if ("SQL".equals(elementName) || "SQL_CONSULTA".equals(elementName)) {
							element = subItem.getChild("PSQL");
							if (element != null) {
								parsePSQLForSQL(element, content, indentation, sqlContent);
							}
						} else {
							gerarMensagemErro(function, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
						}
						if (opAnd || opOr) {
							content.append(appendBooleanExpression());
						}
						
						if (subItemsIterator.hasNext()) {
							if (ifOperator) {
								if (first) {
									content.append(appendBooleanExpression() + " ? ");
								} else {
									content.append(" : ");
								}
							} else if (opAnd) {
								content.append(" && ");
							} else if (opOr) {
								content.append(" || ");
							} else {
								content.append(", ");
							}
						}						
					}
					first  = false;
				}
			} 
		} 
		// The closing parenthesis is written even when PARAMS is missing or empty, so the output
		// is always a complete call.
		content.append(")");
		if (opAnd || opOr) {
			content.append(")");
		}		
	}
	
	/**
	 * Adds the slot expression to the parameter list instead of writing it inline; an unknown name
	 * adds null to the list.
	 */
	private void parseVariableForPSQL(Element variable, List<String> sqlParams, String indentation) 
		throws Exception
	{
		String var = getVariable(variable.getAttribute("NAME").getValue());
		
		if (var != null && var.equals("")) {
			// Variable invalid
			gerarMensagemErro(variable, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}
		/* Início de mapeamento da INPUT */
		String input = getInput(variable.getAttribute("NAME").getValue());
		if (input != null) {
			var = input;
		}
		sqlParams.add(var);
	}
	
	/**
	 * Processa uma constante PSQL.
	 * 
	 * @param constant Raiz do elemento '<CONSTANT />'
	 * @param sqlParams Parametros do SQL
	 */
	private void parseConstantForPSQL(Element constant, List<String> sqlParams) 
		throws Exception
	{
		// Supports only scalar and text types; anything else, SQL included, aborts the compile.
		if (Boolean.valueOf(constant.getAttributeValue("NULL"))) { // null
			sqlParams.add("Variant.VARIANT_NULL");
		} else {
			String type = RulesFunctions.reduceVariable(constant.getAttributeValue("TYPE"), true);
			String value = constant.getValue();

			if ("INTEIRO".equals(type)) {// inteiro;
				sqlParams.add("VariantPool.get(" + value + "L)");
			} else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {// float;
				String strValue = value.replaceAll(",", ".");
				sqlParams.add("VariantPool.get(" + strValue + "D)");
			} else if ("DATA".equals(type)) {// date;
				sqlParams.add("VariantPool.get(wfr.util.Functions.toDate(\"" + value + "\"))");
			} else if ("HORA".equals(type)) {// hour;
				sqlParams.add("VariantPool.get(wfr.util.Functions.toDate(\"1/1/1980 " + value + "\"))");
			} else if ("LOGICO".equals(type)) {// boolean;
				if (Functions.stringToBoolean(value)) {
					sqlParams.add("Variant.VARIANT_TRUE");
				} else {
					sqlParams.add("Variant.VARIANT_FALSE");
				}
			} else if ("LETRAS".equals(type) || 
					"CAMPO".equals(type) || 
					"COMPONENTE".equals(type) || 
					"COR".equals(type) || 
					"FORMULARIO".equals(type) || 
					"FLUXO".equals(type)) 
			{
				sqlParams.add("VariantPool.get(\"" + textToString(value) + "\")");
			} else {
				gerarMensagemErro(constant, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
			}
		}
	}

	/**
	 * Adiciona ao content os parâmetros da SQL.
	 * 
	 * @param params Lista de parâmetros
	 * @param hasQueries Se possui consultas
	 * @param content Onde será adicionado o conteúdo
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 */
	private void setSQLParameters(List<String> params, boolean hasQueries, StringBuilder content, String indentation) 
	{
		// Two parameters give ", 2, " followed by each expression on its own line, indented two
		// more spaces. No parameters give ", 0", plus ", (Variant[]) null" when hasQueries is
		// false.
		if (params != null && !params.isEmpty()) {
			content.append(", ").append(params.size());
			for (String sql: params) {
				content.append(", ").append(newLine(1)).append(indentation + "  ").append(sql);
			}
		} else {
			content.append(", 0");
			if (!hasQueries) {
				content.append(", (Variant[]) null");
			}
		}
	}

	/**
	 * Chama parseSQLElement definindo skipSqlField padrão para false 
	 */
	public void parseSQLElement(Element element, List<String> sqlParams, String indentation, String parentSQLTagName, 
			StringBuilder sqlContent) 
		throws Exception
	{
		// By default a SQLFIELD child is compiled.
		parseSQLElement(element, sqlParams, indentation, parentSQLTagName, sqlContent, false);
	}

	/**
	 * Compiles only one child, chosen in this priority: CONSTANT, SQLCONSTANT, VARIABLE, FUNCTION,
	 * SQLFUNCTION, CALLRULE, then SQLFIELD unless skipped. With no child left, the compile aborts.
	 */
	public void parseSQLElement(Element element, List<String> sqlParams, String indentation, String parentSQLTagName, 
		StringBuilder sqlContent, boolean skipSqlField) 
			throws Exception
	{
		Element constant = element.getChild("CONSTANT");
		Element function = element.getChild("FUNCTION");
		Element variable = element.getChild("VARIABLE");
		Element sqlConstant = element.getChild("SQLCONSTANT");
		Element sqlFunction = element.getChild("SQLFUNCTION");
		Element sqlField = element.getChild("SQLFIELD");
		Element callRule = element.getChild("CALLRULE");

		if (constant != null) {
			// A constant writes "?" into sqlContent and adds its Java expression to sqlParams, so
			// markers and values stay paired.
			parseConstantForSQL(constant, sqlParams, null, true, sqlContent);
		} else if (sqlConstant != null) {
			parseSQLConstant(sqlConstant, indentation, parentSQLTagName, sqlContent);
		} else if (variable != null) {
			parseVariableForSQL(variable, sqlParams, null, indentation, true, sqlContent);
		} else if (function != null) {
			StringBuilder fnBuilder = new StringBuilder();
			// The whole function call becomes one bound parameter, added to sqlParams only after
			// it has been fully built.
			parseFunctionForSQL(function, fnBuilder, sqlParams, indentation, true, sqlContent);
			sqlParams.add(fnBuilder.toString());
		} else if (sqlFunction != null) {
			parseSQLFunction(sqlFunction, sqlParams, indentation, parentSQLTagName, sqlContent);
		} else if (callRule != null) {
			parseCallRuleForSQL(callRule, null, sqlParams, true, sqlContent);
		} else if (!skipSqlField && sqlField != null) {
			parseSQLField(sqlField, sqlContent);
		} else {
			gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
		}
	}
	
	private void parseFunctionForSQL(Element function, StringBuilder fnBuilder, List<String> sqlParams, String indentation, 
			boolean isStandalone, StringBuilder sqlContent) 
		throws Exception 
	{
		// Only the outermost standalone call writes a "?"; nested calls pass isStandalone false
		// and add nothing to the SQL text.
		if (fnBuilder.length() == 0 && isStandalone) {
			sqlContent.append("?");
		}

		String realName = function.getAttributeValue("REALNAME");
		Element subItem;
		List<Element> subItems;
		String elementName;
		String variable;
		Element element;
		
		/*
		 * Mapeia operações especiais de outras funções do WebFormRules
		 */
		if (EBF_SQLFIELD.equals(realName)) {
			subItem = (Element) XPath.newInstance("PARAMS/FUNCTION[@REALNAME = 'ebfSQLExecuteQuery']").selectSingleNode(function);
			if (subItem != null) {
				realName = EBF_SQLFIELD_CLOSE_RS;
			}
		} else if (EBF_SQLEOF.equals(realName)) {
			subItem = (Element) XPath.newInstance("PARAMS/FUNCTION[@REALNAME = 'ebfSQLExecuteQuery']").selectSingleNode(function);
			if (subItem != null) {
				realName = EBF_SQLEOF_CLOSE_RS;
			}
		}

		/*
		 * Processamento normal
		 */

		boolean ifOperator = realName.equalsIgnoreCase("OPRIF");
		boolean opAnd = realName.equalsIgnoreCase("OPRAND");
		boolean opOr = realName.equalsIgnoreCase("OPROR");

		if (opAnd || opOr) {
			fnBuilder.append("doNothing(VariantPool.get");
		} else if(!ifOperator) {
			fnBuilder.append(realName);
		}
		
		fnBuilder.append("(");
		subItem = function.getChild("PARAMS");
		if (subItem != null) {
			subItems = subItem.getChildren();
			if (subItems != null && !subItems.isEmpty()) {
				boolean first = true;

				for (Iterator<Element> subItemsIterator = subItems.iterator(); subItemsIterator.hasNext();) {
					subItem = subItemsIterator.next();
					if (subItem != null && subItem.getName() != null) {
						elementName = subItem.getName();
						if ("VARIABLE".equals(elementName)) {
							variable = getVariable(subItem.getAttribute("NAME").getValue());
							String iORv = getInput(subItem.getAttribute("NAME").getValue());
							if (iORv != null) {
								variable = iORv;
							}
							fnBuilder.append(variable);
						} else if ("CONSTANT".equals(elementName)) {
							if (Boolean.valueOf(subItem.getAttributeValue("NULL"))) {// null
								fnBuilder.append("Variant.VARIANT_NULL");
							} else {
								String type = RulesFunctions.reduceVariable(subItem.getAttributeValue("TYPE"), true);
								String value = subItem.getValue();
								if ("INTEIRO".equals(type)) {// inteiro;
									fnBuilder.append("VariantPool.get(" + value + "L)");
								} else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {// float;
									// Commas in the value become dots, as in parseConstant.
									fnBuilder.append("VariantPool.get(" + value.replaceAll(",", ".") + "D)");
								} else if ("DATA".equals(type)) {// date;
									fnBuilder.append("VariantPool.get(wfr.util.Functions.toDate(\"" + value + "\"))");
								} else if ("HORA".equals(type)) {// hour;
									fnBuilder.append("VariantPool.get(wfr.util.Functions.toDate(\"");
									fnBuilder.append("1/1/1980 ").append(value).append("\"))");
								} else if ("LOGICO".equals(type)) {// boolean;
									if (Functions.stringToBoolean(value)) {
										fnBuilder.append("Variant.VARIANT_TRUE");
									} else {
										fnBuilder.append("Variant.VARIANT_FALSE");
									}
								} else if ("LETRAS".equals(type) || 
										"CAMPO".equals(type) || 
										"COMPONENTE".equals(type) || 
										"COR".equals(type) || 
										"FORMULARIO".equals(type) || 
										"FLUXO".equals(type)) 
								{
									fnBuilder.append("VariantPool.get(\"" + textToString(value) + "\")");
								} else if ("SQL".equals(type) || "SQL_CONSULTA".equals(type)) {
									element = subItem.getChild("PSQL");
									if (element != null) {
										parsePSQLForSQL(element, fnBuilder, indentation, sqlContent);
									}
								} else {
									// Unlike parseFunctionForPSQL, an unsupported constant type
									// aborts the compile here.
									gerarMensagemErro(function, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
								}
							}
						} else if ("CALLRULE".equals(elementName)) {
							parseCallRuleForSQL(subItem, fnBuilder, null, false, sqlContent);
						} else if (elementName.equals("FUNCTION")) {
							// Nested functions share fnBuilder, so they become part of the outer
							// call's single bound expression.
							parseFunctionForSQL(subItem, fnBuilder, sqlParams, indentation, false, sqlContent);					
						} else {
							gerarMensagemErro(function, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
						}
						if (opAnd || opOr) {
							fnBuilder.append(appendBooleanExpression());
						}
						
						if (subItemsIterator.hasNext()) {
							if (ifOperator) {
								if (first) {
									fnBuilder.append(appendBooleanExpression() + " ? ");
								} else {
									fnBuilder.append(" : ");
								}
							} else if (opAnd) {
								fnBuilder.append(" && ");
							} else if (opOr) {
								fnBuilder.append(" || ");
							} else {
								fnBuilder.append(", ");
							}
						}						
					}
					first  = false;
				}
			} 
		} 
		fnBuilder.append(")");
		if (opAnd || opOr) {
			fnBuilder.append(")");
		}		
	}
	
	/**
	 * When sqlParams is null the expression is appended to sqlBuilder; otherwise it is added to
	 * the list. For example, a standalone INTEIRO 5 with a list writes "?" into sqlContent and
	 * adds "VariantPool.get(5L)".
	 */
	private void parseConstantForSQL(Element constant, List<String> sqlParams, StringBuilder sqlBuilder, boolean isStandalone, 
			StringBuilder sqlContent) 
		throws Exception 
	{
		if (Boolean.valueOf(constant.getAttributeValue("NULL"))) { // null
			if (isStandalone) {
				sqlContent.append("?");
			}
			// The null check comes first, so a NULL constant binds Variant.VARIANT_NULL whatever
			// its TYPE.
			String sqlValue = "Variant.VARIANT_NULL";
			if (sqlParams == null) {
				sqlBuilder.append(sqlValue);
			} else {
				sqlParams.add(sqlValue);
			}
		} else {
			String type = RulesFunctions.reduceVariable(constant.getAttributeValue("TYPE"), true);
			String value = constant.getValue();

			if ("INTEIRO".equals(type)) {// inteiro;
				if (isStandalone) {
					sqlContent.append("?");
				}
				String sqlValue = "VariantPool.get(" + value + "L)";
				if (sqlParams == null) {
					sqlBuilder.append(sqlValue);
				} else {
					sqlParams.add(sqlValue);
				}
			} else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {// float;
				if (isStandalone) {
					sqlContent.append("?");
				}
				String strValue = value.replaceAll(",", ".");
				String sqlValue = "VariantPool.get(" + strValue + "D)";
				if (sqlParams == null) {
					sqlBuilder.append(sqlValue);
				} else {
					sqlParams.add(sqlValue);
				}
			} else if ("DATA".equals(type)) {// date;
				if (isStandalone) {
					sqlContent.append("?");
				}
				String sqlValue = "VariantPool.get(wfr.util.Functions.toDate(\"" + value + "\"))";
				if  (sqlParams == null) {
					sqlBuilder.append(sqlValue);
				} else {
					sqlParams.add(sqlValue);	
				}
			} else if ("HORA".equals(type)) {// Hour
				if (isStandalone) {
					sqlContent.append("?");
				}
				String sqlValue = "VariantPool.get(wfr.util.Functions.toDate(\"1/1/1980 " + value + "\"))";
				if  (sqlParams == null) {
					sqlBuilder.append(sqlValue);
				} else {
					sqlParams.add(sqlValue);	
				}
			} else if ("LOGICO".equals(type)) {// boolean;
				if (isStandalone) {
					sqlContent.append("?");
				}
				String sqlValue;
				if (Functions.stringToBoolean(value)) {
					sqlValue = "Variant.VARIANT_TRUE";
				} else {
					sqlValue = "Variant.VARIANT_FALSE";
				}
				if  (sqlParams == null) {
					sqlBuilder.append(sqlValue);
				} else {
					sqlParams.add(sqlValue);	
				}
			} else if ("LETRAS".equals(type) || 
					"CAMPO".equals(type) || 
					"COMPONENTE".equals(type) || 
					"COR".equals(type) || 
					"FORMULARIO".equals(type) || 
					"FLUXO".equals(type)) 
			{
				if (isStandalone) {
					sqlContent.append("?");
				}
				String sqlValue = "VariantPool.get(\"" + textToString(value) + "\")";
				if  (sqlParams == null) {
					sqlBuilder.append(sqlValue);
				} else {
					sqlParams.add(sqlValue);	
				}
			} else {
				// Types outside the scalar and text ones abort the compile; an SQL-typed constant
				// is not accepted here.
				gerarMensagemErro(constant, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}
		}
	}
	
	/**
	 * Like parseVariable, but it writes "?" when standalone and sends the slot expression to the
	 * list or the builder. An input slot takes precedence over a variable slot.
	 */
	private void parseVariableForSQL(Element variable, List<String> sqlParams, StringBuilder sqlBuilder, String indentation, 
			boolean isStandalone, StringBuilder sqlContent) 
		throws Exception 
	{
		String var = getVariable(variable.getAttribute("NAME").getValue());
		
		if (var != null && var.equals("")) {
			// Variable invalid
			gerarMensagemErro(variable, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}
		/* Início de mapeamento da INPUT */
		String input = getInput(variable.getAttribute("NAME").getValue());
		if (isStandalone) {
			sqlContent.append("?");
		}
		String strValue = input == null ? var : input;
		if (sqlParams == null) {
			sqlBuilder.append(strValue);
		} else {
			sqlParams.add(strValue);
		}
	}
	
	/**
	 * Processa um elemento '<SQLFUNCTION />'.
	 * 
	 * @param sqlFunction Raiz do elemento '<SQLFUNCTION />'
	 * @param sqlParams Parametros do SQL
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param parentSQLTagName Nome da tag pai
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseSQLFunction(Element sqlFunction, List<String> sqlParams, String indentation, 
			String parentSQLTagName, StringBuilder content) 
		throws Exception
	{
		// PARAMS is required, because getChildren is called on it without a null check. With no
		// parameters nothing at all is appended.
		String realName = sqlFunction.getAttributeValue("REALNAME");
		Element subItem;
		List<Element> subItems;
		String elementName;
		subItem = sqlFunction.getChild("PARAMS");
		subItems = subItem.getChildren();
		if (subItems != null && !subItems.isEmpty()) {
			// The subclass picks the operator. A function-style operator writes its name and
			// comma-separated arguments; any other is written infix, e.g. a + operator over two
			// constants gives "(? + ?)" and two list entries.
			RuleOperator operator = getSqlFunctionOp(sqlFunction, realName);
			if (operator.isFunction()) {
				content.append(operator);
			}
			
			content.append("(");
			
			for (Iterator<Element> subItemsIterator = subItems.iterator(); subItemsIterator.hasNext();) {
				subItem = subItemsIterator.next();
				if (subItem != null && subItem.getName() != null) {
					elementName = subItem.getName();
					if ("VARIABLE".equals(elementName)) {
						parseVariableForSQL(subItem, sqlParams, null, indentation, true, content);
					} else if ("CONSTANT".equals(elementName)) {
						parseConstantForSQL(subItem, sqlParams, null, true, content);						
					} else if ("FUNCTION".equals(elementName)) {
						StringBuilder builder = new StringBuilder();
						parseFunctionForSQL(subItem, builder, sqlParams, indentation, true, content);
						sqlParams.add(builder.toString());
					} else if ("SQLFUNCTION".equals(elementName)) {
						// Nested SQL functions recurse into the same SQL text and parameter list,
						// so the order of ? markers matches the order of the list.
						parseSQLFunction(subItem, sqlParams, indentation, parentSQLTagName, content);
					} else if ("SQLFIELD".equals(elementName)) {
						parseSQLField(subItem, content);
					} else if ("SQLCONSTANT".equals(elementName)) {
						parseSQLConstant(subItem, indentation, parentSQLTagName, content);
					} else if ("CALLRULE".equals(elementName)) {
						parseCallRuleForSQL(subItem, null, sqlParams, true, content);
					} else {
						gerarMensagemErro(sqlFunction, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
					}
					
					if (subItemsIterator.hasNext()) {
						if(operator.isFunction()) {
							content.append(", ");
						} else {
							content.append(" ").append(operator).append(" ");
						}
					}
				}
			}
			content.append(")");
		}
	}

	/**
	 * Retorna um operador considerando o nome real da função.
	 * 
	 *
	 * @param function Função operador
	 * @param realName Nome real da função.
	 * @return Operador que representa uma função
	 */
	protected abstract RuleOperator getSqlFunctionOp(Element function, String realName) 
		throws Exception;

	/**
	 * Processa um elemento '<SQLFIELD />'.
	 * 
	 * 
	 * @param sqlField Raiz do elemento '<SQLFIELD' do tipo função
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseSQLField(Element sqlField, StringBuilder content) {
		// The NAME attribute is written into the SQL text as it is, without escaping or a ?
		// marker.
		content.append(sqlField.getAttributeValue("NAME"));
	}
	
	/**
	 * Processa um laço 'WHILE'.
	 * 
	 * @param parent Raiz do elemento '<WHILE />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseLoop(Element parent, String indentation, StringBuilder content) throws Exception {
		// Writes a Java while loop. A missing or empty CONDITION throws after "while (" has been
		// written, which discards the whole compile anyway.
		insertComment(content, parent.getAttributeValue("DESCRIPTION"), indentation);
		Element node = parent.getChild("CONDITION");
		content.append(indentation);
		content.append("while (");

		if (rule.isProfileMode()) {
			parseProfileLoopStart(parent, content);
		}
		// Only the first child of CONDITION is used, as in parseDecision.
		if (node != null) {
			List<Element> subItems = node.getChildren();
			if (!subItems.isEmpty()) {
				Element subItem = subItems.get(0);
				if ("FUNCTION".equals(subItem.getName())) {
					parseFunction(subItem, indentation, content, false);
				} else if ("VARIABLE".equals(subItem.getName())) {
					parseVariable(subItem, indentation, content);
				} else if ("CONSTANT".equals(subItem.getName())) {
					parseConstant(subItem, indentation, content);
				} else if ("CALLRULE".equals(subItem.getName())) {
					parseCallRule(subItem, "", true, false, false, content);
				} else {
					gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
				}
			} else {
				gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION);
			}
		} else {
			gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION);
		}
		
		/* Fecha o while*/
		content.append(appendBooleanExpression());

		if (rule.isProfileMode()) {
			parseProfileLoopEnd(parent, content);
		}
		content.append(") {");
		appendNewLine(content);
		content.append(indentation);
		appendTab(content);

		// Método para habilitar controle de abandono ativo do laço
		content.append("checkInterrupt();");
		appendNewLine(content);
		Element action = parent.getChild("ACTION");
		if (action != null) {
			// The body is compiled into the same builder, and a jump inside it ends the body at
			// that point.
			parseAction(action, indentation + "  ", content);
		}
		if (rule.isDebugMode()) {
			// In debug mode the loop's debug call comes at the end of the body, so it runs once
			// per pass.
			parseDebug(parent, indentation, content);
		}
		
		content.append(indentation);
		content.append("}");
		appendNewLine(content);
	}
	
	/**
	 * Writes the call arguments comma-separated and returns true when PARAMS had any children. The
	 * caller uses that result to decide whether to add (Variant[]) null.
	 */
	private boolean parseRuleParams(Element ruleElement, StringBuilder mainMethodStatements) 
		throws Exception
	{
		List<Element> subItems = new ArrayList<Element>();
		Element element;
		Element subItemParams = ruleElement.getChild("PARAMS");
		String elementName;
		
		// Without PARAMS the list stays empty and the result is false.
		if (subItemParams != null) {
			List<Element> paramsElements = subItemParams.getChildren();
			if (paramsElements != null) {
				subItems = paramsElements;
			}

			for (Iterator<Element> subItemsIterator = subItems.iterator(); subItemsIterator.hasNext();) {
				element = subItemsIterator.next();	
				if (element != null && element.getName() != null) {
					elementName = element.getName();
					if ("VARIABLE".equals(elementName)) {
						parseVariable(element, "", mainMethodStatements);
					} else if ("CONSTANT".equals(elementName)) {
						parseConstant(element, "", mainMethodStatements);
					} else if ("FUNCTION".equals(elementName)) {
						parseFunction(element, "", mainMethodStatements, false);
					} else if ("CALLRULE".equals(elementName)) {
						parseCallRule(element, "", true, false, false, mainMethodStatements);
					} else {
						gerarMensagemErro(ruleElement, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
					}
			
					if (subItemsIterator.hasNext()) {
						mainMethodStatements.append(", ");
					}	
				}
			}
		}
		return !subItems.isEmpty();
	}

	/**
	 * SQL form of parseRuleParams: the arguments are written into mainMethodStatements, and
	 * sqlContent is used only for separators when that builder is still empty.
	 */
	private boolean parseRuleSQLParams(Element ruleElement, StringBuilder mainMethodStatements,
		StringBuilder sqlContent) 
			throws Exception
	{
		List<Element> subItems = new ArrayList<Element>();
		Element element;
		Element subItemParams = ruleElement.getChild("PARAMS");
		String elementName;
		
		if (subItemParams != null) {
			List<Element> paramsElements = subItemParams.getChildren();
			if (paramsElements != null) {
				subItems = paramsElements;
			}

			for (Iterator<Element> subItemsIterator = subItems.iterator(); subItemsIterator.hasNext();) {
				element = subItemsIterator.next();	
				if (element != null && element.getName() != null) {
					elementName = element.getName();
					if ("VARIABLE".equals(elementName)) {
						parseVariableForSQL(element, null, mainMethodStatements, "", false, sqlContent);
					} else if ("CONSTANT".equals(elementName)) {
						parseConstantForSQL(element, null, mainMethodStatements, false, sqlContent);
					} else if ("FUNCTION".equals(elementName)) {
						parseFunctionForSQL(element, mainMethodStatements, null, "", false, sqlContent);
					} else if ("CALLRULE".equals(elementName)) {
						parseCallRuleForSQL(element, mainMethodStatements, null, false, sqlContent);
					} else {
						gerarMensagemErro(ruleElement, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
					}

					if(subItemsIterator.hasNext()) {
						if (mainMethodStatements != null && mainMethodStatements.length() > 0) {
							mainMethodStatements.append(", ");
						} else {
							sqlContent.append(", ");
						}
					}	
				}
			}
		}
		return !subItems.isEmpty();
	}

	/**
	 * Processa uma atividade.
	 * 
	 * @param activity Raiz do elemento '<ACTIVITY />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseActivity(Element activity, String indentation, StringBuilder content) 
		throws Exception
	{
		// A blank or missing REALNAME emits nothing. Otherwise it writes
		// WFRRuleActivities.<REALNAME>(manager, connection, client, fields, args...), with the
		// arguments in PARAMS order.
		String functionName = activity.getAttributeValue("REALNAME");
		
		if (functionName != null && functionName.trim().length() > 0) {
			String methodName = WFRRuleActivities.class.getSimpleName();
			insertComment(content, activity.getAttributeValue("DESCRIPTION"), indentation);

			content.append(indentation);
			String attr;
			String variable;
			String iORv;

			// An assignment is written only when a non-empty RETURN child element exists; the
			// target name itself comes from the RETURN attribute.
			if (activity.getChild("RETURN") != null && activity.getChild("RETURN").getValue() != null &&
				!activity.getChild("RETURN").getValue().equals("")) {
				attr = activity.getAttributeValue("RETURN");
				variable = getVariable(attr);
				if ((variable != null) && (variable.equals(""))) {
					gerarMensagemErro(activity, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
				}
				iORv = getInput(activity.getAttributeValue("RETURN"));
				if (iORv != null) {
					variable = iORv;
				}
				content.append(variable).append(" = ");
			}
			content.append(methodName).append(".").append(functionName).append("(");
			// The four context names must exist in the generated class's scope; the run method
			// there sees them through its superclass.
			content.append("manager, connection, client, fields");

			Element subItemParams = activity.getChild("PARAMS");
			
			if (subItemParams != null) {
				List<Element> subItems = subItemParams.getChildren();
				
				if (subItems != null && !subItems.isEmpty()) {
					// The comma after fields is written only when there is at least one argument.
					content.append(", ");
					Element subItem;

					for (Iterator<Element> subItemsIterator = subItems.iterator(); subItemsIterator.hasNext();) {
						subItem = subItemsIterator.next();
						if ("FUNCTION".equals(subItem.getName())) {
							parseFunction(subItem, indentation, content, false);					
						} else if ("VARIABLE".equals(subItem.getName())) {
							parseVariable(subItem, indentation, content);
						} else if ("CONSTANT".equals(subItem.getName())) {
							parseConstant(subItem, indentation, content);
						} else if ("CALLRULE".equals(subItem.getName())) {
							parseCallRule(subItem, "", true, false, false, content);
						} else {
							gerarMensagemErro(activity, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
						}
						
						if (subItemsIterator.hasNext()) {
							content.append(", ");
						}
					}
				}
			}
			// This statement always ends with ");" and a line break.
			content.append(");");
			appendNewLine(content);
		}
	}
	
	/**
	 * Processa uma chamada para outra regra.
	 * 
	 * @param subItem Raiz do elemento '<CALLRULE />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param nested Se o elemento está aninhado em outro
	 * @param insertEof Se deve adicionar o caractere fim de linha (;).
	 * @param insertTab Se deve adicionar um tab ao início da linha.
	 * @param content Onde será adicionado o conteúdo
	 */
	protected void parseCallRule(Element subItem, String indentation, boolean nested, boolean insertEof, 
		boolean insertTab, StringBuilder content) throws Exception 
	{
		// Chama a regra ou funções do WebFormRules (ebf)
		String tmpRuleName = subItem.getAttributeValue("NAME");
		// Names that MakerFlowComponents maps to a real function are rewritten in place into
		// FUNCTION elements and compiled by parseFunction. Because the tree is changed, a second
		// compile of the same tree sees FUNCTION, not CALLRULE.
		String ruleName = MakerFlowComponents.getRealFunctionName(RulesFunctions.reduceVariable(tmpRuleName));
		if (tmpRuleName != null && ruleName != null) {
			subItem.setName("FUNCTION");
			subItem.setAttribute("REALNAME", ruleName);
			parseFunction(subItem, indentation, content, insertTab);					
			return;
		}
		
		String variable;
		String iORv;
		insertComment(content, subItem.getAttributeValue("DESCRIPTION"), indentation);
		if (insertTab) {
			content.append(indentation);
		}
		String attr;
		
		// An empty or missing NAME aborts the compile before the name is reduced.
		if ((tmpRuleName == null) || (tmpRuleName.equals(""))) {
			// Empty name rule
			gerarMensagemErro(subItem, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
		}
		
		ruleName = RulesFunctions.reduceVariable(tmpRuleName);
		
		// Chama regra escrita em Javascript
		if (sys.getJSManager().isJSRule(ruleName)) {
			// A JavaScript rule cannot be nested inside an expression; otherwise it becomes a
			// client.callJSRule statement, with (Variant[]) null when there are no arguments.
			if (nested) {
				// Illegal function parameters, These parameters are obtained before are calls
				gerarMensagemErro(subItem, ExceptionMessage.ERROR_RULE_ILLEGAL_FUNCTION_PARAMETER);
			}
			
			content.append("client.callJSRule(\"").append(ruleName).append("\", ");
			content.append("fields").append(", ");
			if (!parseRuleParams(subItem, content)) {
				content.append("(Variant[]) null");
			}
			content.append(");");
			appendNewLine(content);
		} else {
			// Assignment if it has return
			if (insertTab) {
				// The assignment target is added only for statement-level calls, which are the
				// ones with insertTab true.
				attr = subItem.getAttributeValue("RETURN");
				if ((attr != null) && (!attr.equals(""))) {
					variable = getVariable(attr);
					iORv = getInput(attr);
					if (iORv != null) {
						variable = iORv;
					}
					content.append(variable).append(" = ");
				}
			}
			
			content.append("callRule(");
			// Verificar número de parametros
			String paramsCountStr = subItem.getAttributeValue("PARAMSCOUNT");
			// A PARAMSCOUNT that disagrees with the number of PARAMS children throws, e.g.
			// PARAMSCOUNT 2 with three children. A non-numeric value throws NumberFormatException
			// from parseInt.
			if (paramsCountStr != null && !paramsCountStr.equals("")) {
				int paramsCount = Integer.parseInt(paramsCountStr);
				int paramsSize = 0;
				Element paramsElement = subItem.getChild("PARAMS");
				if (paramsElement != null) {
					List<Element> paramsChildren = paramsElement.getChildren();
					if (paramsChildren != null) {
						paramsSize = paramsChildren.size();
					}
				}
				if (paramsCount != paramsSize) {
					throw new WFRRuleException(ExceptionMessage.ERROR_RULE_CALL_PARAMS_COUNT, tmpRuleName, 
						new Object[]{tmpRuleName, paramsCount, paramsSize});
				}
			}
			content.append("this, ");
			// The name is embedded as written in NAME, not reduced and not escaped.
			content.append("\"").append(tmpRuleName).append("\"").append(", ");
			content.append("developmentMode").append(", ");
			if (parseRuleParams(subItem, content)) {
				content.append(")");
			} else {
				content.append("(Variant[]) null").append(")");
			}
			// A nested call writes neither a semicolon nor a line break, so it can sit inside a
			// larger expression.
			if (!nested) {
				if (insertEof) {
					content.append(";");
				}
				appendNewLine(content);
			}
		}
	}
	
	/**
	 * SQL form of a rule call: writes "?" when standalone and produces one callRule expression.
	 * That expression goes to content when sqlParams is null, and otherwise into the list.
	 */
	private void parseCallRuleForSQL(Element subItem, StringBuilder content, List<String> sqlParams, boolean isStandalone, 
			StringBuilder sqlContent) 
		throws Exception 
	{
		if (isStandalone) {
			sqlContent.append("?");
		}
		StringBuilder sqlValue = new StringBuilder();

		sqlValue.append("callRule(");
		String ruleName = subItem.getAttributeValue("NAME");	
		// A missing NAME throws NullPointerException here, before the empty check.
		if (ruleName.equals("")) {
			// Empty name rule
			gerarMensagemErro(subItem, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
		}

		sqlValue.append("this, ");
		sqlValue.append("\"").append(ruleName).append("\"").append(", ");
		sqlValue.append("developmentMode").append(", ");
		if (parseRuleSQLParams(subItem, sqlValue, sqlContent)) {
			sqlValue.append(")");
		} else {
			sqlValue.append("(Variant[]) null").append(")");
		}
		if (sqlParams == null) {
			content.append(sqlValue.toString());
		} else {
			sqlParams.add(sqlValue.toString());	
		}
	}
	
	/**
	 * Processa um RULERETURN.
	 * 
	 * @param subItem Raiz do elemento '<RULERETURN />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseReturn(Element subItem, String indentation, StringBuilder content) 
		throws Exception
	{
		// Only the first child is returned; with no children the generated code returns
		// Variant.VARIANT_NULL.
		insertComment(content, subItem.getAttributeValue("DESCRIPTION"), indentation);
		Element child;
	    List<Element> subItems = subItem.getChildren();
	    
		// In profile mode the return is preceded by a markReturnStart statement and its value is
		// wrapped in markReturnEnd.
		if (rule.isProfileMode()) {
			parseProfileReturnStart(subItem, indentation, content);
		}
		
		content.append(indentation);
		content.append("return ");

		if (rule.isProfileMode()) {
			parseProfileReturnEndOpen(subItem, content);
		}
		
		if (subItems != null && !subItems.isEmpty()) {
			child = subItems.iterator().next();
			String elementName = child.getName();
			
			if ("VARIABLE".equals(elementName)) {
				parseVariable(child, indentation, content);
			} else if ("CONSTANT".equals(elementName)) {
				parseConstant(child, indentation, content);				
			} else if("FUNCTION".equals(elementName)) {
				parseFunction(child, indentation, content, false);				
			} else if ("CALLRULE".equals(elementName)) {
				parseCallRule(child, indentation, false, false, false, content);
			} else {
				gerarMensagemErro(subItem, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}					
		} else {
			content.append("Variant.VARIANT_NULL");
		}

		if (rule.isProfileMode()) {
			parseProfileReturnEndClose(subItem, content);
		}
		
		content.append(";");
		appendNewLine(content);
	}
	
	/**
	 * Processa um REMARK.
	 * 
	 * @param remark Raiz do elemento '<REMARK />'
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 * @param content Onde será adicionado o conteúdo
	 */
	public void parseRemark(Element remark, String indentation, StringBuilder content)  {
		// A REMARK produces only a comment; no executable code comes from it.
		insertComment(content, remark.getValue(), indentation);
	}

	/**
	 * Função para gerar mensagens de erro ao compilar.
	 * 
	 * @param element Elemento com problema
	 * @param exMessage Mensagem de erro
	 */
	protected void gerarMensagemErro(Element element, ExceptionMessage exMessage) 
		throws Exception 
	{
		// This always throws, so code after a call to it in the callers is never reached at
		// runtime.
		String description = element.getAttributeValue("DESCRIPTION");
		String componentname = element.getAttributeValue("COMPONENTNAME");

		// The exception carries the rule's original name and the failing element's COMPONENTNAME
		// and DESCRIPTION, either of which may be null.
		throw new WFRRuleException(exMessage, rule.getNomeOriginal(), componentname, description);
	}
	
	/**
	 * Adiciona um bloco de comentário ao conteúdo formatado.
	 * 
	 * @param content Onde será adicionado o comentário
	 * @param text Texto do comentário
	 * @param indentation Caracteres Tab (\t), mas pode ser espaços
	 */
	protected void insertComment(StringBuilder content, String text, String indentation) {
		if (indentation == null) {
			indentation = "";
		}
		if (text == null || text.trim().length() == 0) {
			return;
		}
		text = text.trim();
		text = text.replaceAll("\r", "");
		String[] lines = text.split("\n");			
		// The block starts with a line break, so a comment never shares a line with code written
		// before it.
		content.append(newLine(1)).
			append(indentation).append("/**").
			append(newLine(1));

		int lineNum = 1;
		for(String line : lines) {
			content.append(indentation).append(" * ").append(line);

			/* Para melhor visualização do comentário*/
			if(lineNum++ < lines.length) {
				content.append("<br/>");
			}
			appendNewLine(content);
		}
		content.append(indentation).append(" */").append(newLine(1));
	}

	protected void appendNewLine(StringBuilder builder) {
		appendNewLine(1, builder);
	}

	/**
	 * A count of zero or less writes nothing.
	 */
	protected void appendNewLine(int count, StringBuilder builder) {
		while (count-- > 0) {
			builder.append(newLine(1));
		}
	}

	protected void appendTab(StringBuilder builder) {
		appendTab(1, builder);
	}

	/**
	 * Each level is tab(1), which is two spaces, so appendTab(2, b) adds four spaces.
	 */
	protected void appendTab(int count, StringBuilder builder) {
		while (count-- > 0) {
			builder.append(tab(1));
		}
	}

	/**
	 * Pre-increment, so the first call returns ACTIVITY1.
	 */
	protected String getActivityID() {
		return "ACTIVITY" + ++activityNum;
	}

	protected String getParamID() {
		return "PARAM" + ++parameterNum;
	}
	
	/**
	 * Returns count line feeds; a count of zero or less gives an empty string.
	 */
	protected String newLine(int count)
	{
		String val = "";
		while (count-- > 0) {
			val += "\n";
		}
		return val;
	}
	
	/**
	 * An indentation level is two spaces, so tab(2) is the four-space indentation used for
	 * statements inside run.
	 */
	protected String tab(int count) {
		String val = "";
		while (count-- > 0) {
			val += "  ";
		}
		return val;
	}

	/**
	 * Subclasses write the statement text into content and add each bound expression to queries;
	 * parseSQL then passes queries to setSQLParameters.
	 */
	protected abstract void parseSQLUpdate(Element sqlConstant, List<String> queries, String indentation, 
			StringBuilder content) 
		throws Exception ;

	protected abstract void parseSQLInsert(Element sqlConstant, List<String> queries, String indentation, 
			StringBuilder content) 
		throws Exception ;

	protected abstract void parseSQLDelete(Element sqlConstant, List<String> queries, String indentation, 
			StringBuilder content) 
		throws Exception ;

	/**
	 * Writes dialect-specific SQL text for an SQLCONSTANT. It is called from both parseSQLElement
	 * and parseSQLFunction.
	 */
	protected abstract void parseSQLConstant(Element sqlConstant, String indentation, String parentSQLTagName, 
			StringBuilder content) 
		throws Exception ;

	/**
	 * Gera a classe Java de uma função, com o código informado no método run.
	 * 
	 * @param returnString String que contêm o código da regra
	 * @param packageName Nome do pacote
	 * @param javaName Nome do java
	 * @param classSuperName Nome da classe super
	 * @return Conteúdo com a regra no formato Java
	 */
	public StringBuilder compileJavaFunction(String returnString, String packageName, String javaName, 
		String classSuperName) 
	{
		// Builds a class from a ready-made run body. It does not touch classContent or the rule,
		// and it reads sys only for the API version.
		StringBuilder returns = new StringBuilder();
			
		returns.append("package ").append(packageName).append(";").append(newLine(2));
		returns.append("import wfr.rules.*;").append(newLine(1));
		returns.append("import wfr.database.*;").append(newLine(1));
		returns.append("import wfr.sys.*;").append(newLine(1));
		returns.append("import wfr.com.*;").append(newLine(1));
		returns.append("import wfr.exceptions.*;").append(newLine(1));
		returns.append("import java.util.*;").append(newLine(1));
		returns.append("import java.sql.*;").append(newLine(2));
		
		// classSuperName is used as given, so here it must already be resolvable from the target
		// package or fully qualified.
		returns.append("public class ").append(javaName).append(" extends ").append(classSuperName).append(" {").append(newLine(1));
		returns.append("  public ").append(javaName).
			append("(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, WFRFormData fields) {").
			append(newLine(1));
		returns.append("    super(manager, connection, client, fields);").append(newLine(1));
		returns.append("  }").append(newLine(2));
		// Construtor simples
		returns.append("  public ").append(javaName).append("() {").append(newLine(1));
		// Unlike getFunction, these constructors call super and never an init method.
		returns.append("    super();").append(newLine(1));
		returns.append("  }").append(newLine(2));
		/* Método para obter a versão da API */
		returns.append("  public String getAPIVersion() throws Exception {").append(newLine(1));
		// The generated getAPIVersion returns the CURRENT_API_VERSION property as it was when this
		// source was generated.
		returns.append(
			"    return \"").append(sys.getProperty(ComponentProperty.CURRENT_API_VERSION)).append(
			"\";").append(newLine(1)
		);
		returns.append("  }").append(newLine(2));
		// Inicia o método run
		returns.append("  public Variant run(Variant... INPUT) throws Exception {").append(newLine(1));
		// lista de ResultSets abertos
		returns.append("    this.openedResultSetList = new ArrayList();").append(newLine(2));
		// No line break follows this assignment, so returnString starts on the same line; it must
		// include its own return statement.
		returns.append("    this.ruleName = \"" + Functions.stringToJava(javaName) + "\";");
		returns.append(returnString).append(newLine(1));
		returns.append("  }").append(newLine(1));
		returns.append("}").append(newLine(1));
		return returns;
	}
	
	public String appendBooleanExpression() {
		// On the .NET platform getBoolean evidently yields a boxed value, so booleanValue() is
		// added; on Java the accessor is used alone.
		return Functions.isDotNetPlatform() ? ".getBoolean().booleanValue()" : ".getBoolean()";
	}
}
