package wfr.rules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

import wfr.com.MakerFlowComponents;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Compilador de XML WFRRule em JavaScript para interpretação.
 * 
 * @package wfr.rules
 */
public class WFRRuleJSCompiler implements RulesConstants {

	/**
	 * Utilitário de log
	 */
	private static Logger logger = Logger
			.getLogger(WFRRuleJSCompiler.class);

	/**
	 * Nome do metodo ebf de Try
	 */
	protected static final String EBF_TRY = "ebfTry";

	/**
	 * Nome do metodo ebf de Catch
	 */
	protected static final String EBF_CATCH = "ebfCatch";

	/**
	 * Nome do metodo ebf de Translate
	 */
	protected static final String EBF_TRANSLATE = "ebfTranslate";

	/**
	 * Métodos de referência.
	 */
	protected Map<String,Boolean> referenceMethods;
	
	/**
	 * Objeto que contém os dados da aplicação.
	 */
	private WFRSystem sys;
	
	/**
	 * Objeto com as informações da regra.
	 */
	private Rule rule;
	
	/**
	 * Resources.
	 */
	private Resources resources;

	/**
	 * Flag de 'true' se regra é para ser compilada no modo debug
	 */
	private boolean debugMode;
	
	/**
	 * Construtor padrão.
	 * 
	 * @param sys {@link wfr.com.WFRSystem}:
	 * 			  Objeto que contém os dados da aplicação.
	 *
	 */
	public WFRRuleJSCompiler(WFRSystem sys) {
		// sys must not be null. resources is cached here and used by generateErrorFunction, while
		// getResources reads sys on each call.
		this.sys = sys;
		this.resources = sys.getResources();
	}
	
	/**
	 * Retorna o applicationResources atual.
	 * @return os resources do sistema.
	 */
	protected Resources getResources() {
		return this.sys.getResources();
	}
	
	/**
	 * Tratamento para pegar todos os elementos "REFERENCE" do XML, 
	 * para fazer o tratamento da regra de fluxo para retorno da última 
	 * DECISION dentro da WHILE.
	 */
	private static final Filter REFERENCE_FILTER = new Filter() {
		private static final long serialVersionUID = -3284148973111107129L;

		public boolean matches(Object o) {
			if (!(o instanceof Element)) {
				return false;
			}
			Element e = (Element) o;
			return (e != null) && (e.getName().equals("REFERENCE"));
		}
	};
	
	/**
	 * Tratamento para pegar todas as expressões "ebfTranslate" do XML.
	 */
	private static final Filter TRANSLATE_METHODS_FILTER =
			new Filter() {

		private static final long serialVersionUID = -3284148973111107129L;

		public boolean matches(Object o) {
			if (!(o instanceof Element)) {
				return false;
			}
			Element e = (Element) o;
			if ((e != null) && (e.getName().equals("FUNCTION"))) {
				String method =
						e.getAttributeValue("REALNAME"); 
				// The name is compared ignoring case.
				return method.equalsIgnoreCase(EBF_TRANSLATE);
			}
			return false;
		}
	};
	
	/**
	 * Verifica se o componente passado está contido dentro de um loop.
	 */
	private boolean descendantFromLoop(Element element) {
		// Any WHILE ancestor counts, however far up it is.
		Element parent = element.getParentElement();
		while (parent != null) {
			// esta dentro de um loop
			if ("WHILE".equals(parent.getName())) {
				return true;
				
			}
			parent = parent.getParentElement();
		}

		return false;
	}
	
	/**
	 * Verifica se o último elemento do bloco que contém a referência
	 * é um retorno da regra.
	 * 
	 * @param rule Objeto contendo o JDOM da regra.
	 * @param reference nome do componente da referência.
	 * @return true se o último elemento do bloco é um RULERETURN.
	 */
	private boolean isReturnLastReferenceElement(Element rule, String reference) {
		Element element;
		boolean ret = false;

		// se é o ultimo elemento do ACTION
		Filter filter = getReferenceNameFilter(reference);

		// Only the first element under ACTION whose COMPONENTNAME equals reference, in document
		// order, is examined, together with the last element of its block. In a block [X,
		// EXPRESSION, RULERETURN] where X is the first element named C, the result for C is true.
		// The sibling list is never empty, since it holds that element.
		Iterator it = rule.getChild("ACTION").getDescendants(filter);
		if (it.hasNext()) {
			element = ((Element) it.next());
			List children = element.getParentElement().getChildren();
			Element lastElement = (Element) children.get(children.size() - 1);
			// é retorno da regra
			ret = lastElement.getName().equals("RULERETURN");
		}

		return ret;
	}
	
	
	/**
	 * Método para conversão da regra para JavaScript.
	 * 
	 * @param rule Objeto com as informações da regra.
	 * @return Retorna o código compilado.
	 * @throws Exception Caso ocorra algum problema.
	 */
	public String getJsFunction(Rule rule) throws Exception {
		// Define a regra atual.
		this.rule = rule;

		// Header da regra.
		Element header = null;

		// Obtem o JDOM da regra.
		Element root = rule.getRoot();
		
		// Parâmetros da regra.
		List parameters = root.getChildren("PARAM");
		
		// Mapa de referências.
		this.referenceMethods = Collections.synchronizedMap(new HashMap<String, Boolean>());

		// Todos os REFERENCE's para análise de melhor referência para fluxo.
		Iterator it = root.getChild("ACTION").getDescendants(REFERENCE_FILTER);
		// Each call resets rule and referenceMethods, which the parse methods read, so one
		// instance compiles one rule at a time.
		while (it.hasNext()) {
			Element e = (Element) it.next();
			String name = e.getAttributeValue("COMPONENTNAME");
			if (name != null) {
				// The flag is true only when this REFERENCE sits anywhere under a WHILE and the
				// block holding the first element with the same COMPONENTNAME does not end in
				// RULERETURN. A true flag makes the generated method end with an InvalidVariant
				// sentinel, and makes call sites test for it instead of returning blindly. Keys
				// are trimmed, and a name seen twice keeps the flag computed last.
				this.referenceMethods.put(name.trim(),
						this.descendantFromLoop(e) && !this.isReturnLastReferenceElement(root, name));
			}
		}

		// Todos os métodos de tradução a serem compilados.
		List translateMethods = Collections.synchronizedList(new ArrayList());

		// Todos os FUNCTION's com real name sendo o ‘ebfTranslate’.
		it = root.getChild("ACTION").getDescendants(TRANSLATE_METHODS_FILTER);
		while (it.hasNext()) {
			Element e = (Element) it.next();
			if (translateMethods.contains(e)) {
				continue;
			}
			translateMethods.add(e);
		}

		// Stringbuilder para fazer a função JavaScript.
		StringBuilder jsFunctionStringBuilder = new StringBuilder();
		this.appendNewLine(jsFunctionStringBuilder);
		this.insertComment(jsFunctionStringBuilder, rule.getDescricao(), "");

		// The function is named by the literal token <%RULENAME%>, which is also used in every
		// prototype line below. A single textual replacement therefore renames the constructor and
		// all its methods together.
		jsFunctionStringBuilder.append("function <%RULENAME%>(parent, sys, formID) {");
		this.appendNewLine(jsFunctionStringBuilder);
			
			// Obtendo o nome original da regra para compilação.
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("this.ruleName = '").append(Functions
					.stringToJs(rule.getNomeOriginal())).append("';");
			this.appendNewLine(jsFunctionStringBuilder);
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("this.functionName = '").append(rule.getNome()).append("';");

			this.appendNewLine(jsFunctionStringBuilder);
			this.appendTab(jsFunctionStringBuilder);

			jsFunctionStringBuilder.append("this.parent = parent;");
			this.appendNewLine(jsFunctionStringBuilder);
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("this.sys = sys;");
			this.appendNewLine(jsFunctionStringBuilder);
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("this.formID = formID;");
			this.appendNewLine(jsFunctionStringBuilder);
			
			// Se tem métodos de tradução para compilar, cria o parâmetro 
			// translations.
			if (translateMethods.size() > 0) {
				this.appendNewLine(jsFunctionStringBuilder);
			}
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("this.translations = new Map();");
			
			// Se tem métodos de tradução para compilar, faz um ‘loop’ para 
			// definir todas as linguagens para cada tradução
			if (translateMethods.size() > 0) {
				// Creates one map per translated language before the lines from
				// parseTranslateMethod. Those lines call this.translations.get(langCod).add(...)
				// and need the map to exist already. this.translations itself is always created,
				// even when there is no ebfTranslate call.
				for (String langCod : this.sys.getApplicationResources()
						.getTranslatedLangList()) {
					this.appendNewLine(jsFunctionStringBuilder);
					this.appendTab(jsFunctionStringBuilder);
					jsFunctionStringBuilder
							.append("this.translations.add(\"")
							.append(langCod)
							.append("\", new Map());");
				}
				this.appendNewLine(jsFunctionStringBuilder, 2);
				
				// Faz um ‘loop’ para fazer a tradução do método passado.
				for (Object translateMethod : translateMethods) {
					// Executa o ‘parser’ para gerar a tradução do método.
					jsFunctionStringBuilder.append(this.parseTranslateMethod(rule, (Element) translateMethod));
				}
			} else {
				this.appendNewLine(jsFunctionStringBuilder);
			}
		
		jsFunctionStringBuilder.append("}");

		// Insere duas quebras de linha no ‘stringbuilder’.
		this.appendNewLine(jsFunctionStringBuilder);
		this.appendNewLine(jsFunctionStringBuilder);

		jsFunctionStringBuilder
				.append("<%RULENAME%>.prototype = new Rule;");

		// Insere duas quebras de linha no ‘stringbuilder’.
		this.appendNewLine(jsFunctionStringBuilder);
		this.appendNewLine(jsFunctionStringBuilder);
		
		jsFunctionStringBuilder.append("/**");
		this.appendNewLine(jsFunctionStringBuilder);

		jsFunctionStringBuilder.append(" * ").append(getResources().getString(
				ExceptionMessage.INFO_COMPILER_FUNCTION_EXECUTE_RULE,
				Functions.stringToJs(rule.getNomeOriginal())));

		// Possui parâmetros na regra?
		if (parameters.size() > 0) {
			this.appendNewLine(jsFunctionStringBuilder);

			// ‘loop’ na lista de parâmetros para declarar variáveis no contexto.
			for (int x = 0; x < parameters.size(); x++) {
				// Pega o parâmetro a ser declarado.
				Element param = (Element) parameters.get(x);

				jsFunctionStringBuilder.append(" * @param ").append(param.getValue());
				jsFunctionStringBuilder
						.append(" ")
						.append(getResources()
								.getString(
										ExceptionMessage.INFO_COMPILER_INPUT_EQUAL,
										"this.context['" + param.getValue() + "']"))
						.append("<br/>");
				this.appendNewLine(jsFunctionStringBuilder);
			}
		} else {
			this.appendNewLine(jsFunctionStringBuilder);
		}
		
		// Obtem o header da regra.
		header = root.getChild("HEADER");
		
		// Possui elemento HEADER na regra?
		if (header != null) {
			Element autor = header.getChild("AUTHOR");
			// Possui elemento AUTHOR na regra?
			if (autor != null) {
				String autorNome = autor.getValue();
				// Adiciona o valor do autor no StringBuilder.
				if (autorNome != null && autorNome.trim().length() > 0) {
					jsFunctionStringBuilder.append(" * @author ").append(autorNome.trim());
					this.appendNewLine(jsFunctionStringBuilder);
				}
			}
			Element date = header.getChild("DATE");
			// Incluiu o elemento DATE na regra?
			if (date != null) {
				String dateValue = date.getValue();
				// Adiciona o valor da data no StringBuilder.
				if (dateValue != null && dateValue.trim().length() > 0) {
					jsFunctionStringBuilder.append(" * @since ").append(dateValue.trim());
					this.appendNewLine(jsFunctionStringBuilder);
				}
			}
		}
		
		jsFunctionStringBuilder.append(" */");
		this.appendNewLine(jsFunctionStringBuilder);

		// Adiciona o conteúdo da função no StringBuilder.
		jsFunctionStringBuilder
				.append("<%RULENAME%>.prototype.run = function() {");
		
		this.appendNewLine(jsFunctionStringBuilder);
		
		// The try opened here is closed by the finally emitted after the action body, which is
		// also written only in debug mode. That way debugManager.stopRule runs however run()
		// exits. If compilation fails in between, the unclosed try is thrown away with the rest of
		// the builder.
		if (this.isDebugMode()) {
			this.appendNewLine(jsFunctionStringBuilder);
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("// Try to debug mode");
			this.appendNewLine(jsFunctionStringBuilder);
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("try {");
			this.appendNewLine(jsFunctionStringBuilder, 2);
		}
		
		this.appendTab(jsFunctionStringBuilder);
		jsFunctionStringBuilder.append("document.ruleNameForException = '")
			.append(Functions.stringToJs(rule.getNomeOriginal())).append("';");
		this.appendNewLine(jsFunctionStringBuilder);
		this.appendTab(jsFunctionStringBuilder);
		
		// Cria o contexto.
		jsFunctionStringBuilder.append("this.context = new Array();");
		this.appendNewLine(jsFunctionStringBuilder, 2);

		// Everything emitted from here is covered by this try. Any Exception, including the ones
		// gerarMensagemErro throws for malformed XML, discards the whole builder, header included,
		// and the error function from generateErrorFunction is returned instead. No partially
		// compiled code is returned for an Exception.
		try {
			// Se a regra possuir erro de compressão, informa que
			// a regra deve ser salva novamente
			if (rule.getCompressedError()) {
				// Checked first, so a rule in this state never has its body compiled. The catch
				// below turns the exception into the error function.
				throw new WFRRuleException(
						ExceptionMessage.ERROR_RULE_SAVE_AGAIN_FOR_UPDATE,
						rule.getNomeOriginal());
			}
		
			// Incluiu parâmetros na regra?
			if (parameters.size() > 0) {
				this.appendTab(jsFunctionStringBuilder);
				jsFunctionStringBuilder.append("// ")
						.append(getResources().getString(ExceptionMessage.LABEL_INPUT_PARAMETERS));
				this.appendNewLine(jsFunctionStringBuilder);
				// ‘loop’ na lista de parâmetros para declarar variáveis no contexto.
				for (int x = 0; x < parameters.size(); x++) {
					// Pega o parâmetro a ser declarado.
					Element param = (Element) parameters.get(x);
					String paramName = param.getValue();

					this.appendTab(jsFunctionStringBuilder);
					// Arguments are bound by position: the x-th PARAM element receives
					// arguments[x], so the order of PARAM elements is the call signature. The TYPE
					// attribute is written unescaped, and when it is absent, Java string
					// concatenation writes the text null.
					jsFunctionStringBuilder.append("this.context['").append(Functions.stringToJs(paramName)).append("'] = ");
					jsFunctionStringBuilder.append("this.checkType(arguments[")
							.append(x).append("], '" + param.getAttributeValue("TYPE") + "');");
					this.appendNewLine(jsFunctionStringBuilder, 2);
				}
			}
	
			// Obtem todas as variáveis da regra.
			List vars = root.getChildren("VAR");
	
			// Função java script tem variáveis?
			if (vars != null && !vars.isEmpty()) {
				this.appendTab(jsFunctionStringBuilder);
				jsFunctionStringBuilder.append("// ").append(getResources().getString(ExceptionMessage.LABEL_VARIABLES));
				this.appendNewLine(jsFunctionStringBuilder);
	
				/**
				 * Faz um ‘loop’ na lista de variaveis para incluir as
				 * variáveis no contexto da função
				 */
				for (Object object : vars) {
					// Obtem o tipo da variável.
					String type = RulesFunctions.reduceVariable(((Element) object)
							.getAttributeValue("TYPE"), true);
					// Obtem o nome da variável.
					String name = ((Element) object).getValue();
					
					this.appendTab(jsFunctionStringBuilder);
					jsFunctionStringBuilder.append("this.context['").append(Functions.stringToJs(name)).append("'] = ");
					
					// Variável numérica?
					if ("INTEIRO".equals(type)) {
						jsFunctionStringBuilder.append("0");
					} else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
						jsFunctionStringBuilder.append("0.0");
					// Variável do tipo data/hora?
					} else if ("DATA".equals(type) || "HORA".equals(type)) {
						jsFunctionStringBuilder.append("null");
					// Variável lógica?
					} else if ("LOGICO".equals(type)) {
						jsFunctionStringBuilder.append("false");
					// Variável do tipo “Letras” ou algum outro tipo que deve definir como vazio?
					} else if ("LETRAS".equals(type) || "CAMPO".equals(type) 
								|| "COMPONENTE".equals(type) || "COR".equals(type)
								|| "FORMULARIO".equals(type) || "FLUXO".equals(type)
								|| "RELATORIO".equals(type)) {
						jsFunctionStringBuilder.append("''");
					} else {
						jsFunctionStringBuilder.append("null");
					}
					jsFunctionStringBuilder.append(";");
					this.appendNewLine(jsFunctionStringBuilder, 2);
				}
			}
			
			if (isDebugMode()) {
				this.appendTab(jsFunctionStringBuilder);
				jsFunctionStringBuilder.append("debugManager.startRule(this);");
				this.appendNewLine(jsFunctionStringBuilder, 2);
			}
	
			// Faz o parser do ACTION do XML.
			this.parseAction(jsFunctionStringBuilder, root.getChild("ACTION"), "  ");
			
			if (this.isDebugMode()) {
				this.appendNewLine(jsFunctionStringBuilder);
				this.appendTab(jsFunctionStringBuilder);
				jsFunctionStringBuilder.append("// Finally to debug mode");
				this.appendNewLine(jsFunctionStringBuilder);
				this.appendTab(jsFunctionStringBuilder);
				jsFunctionStringBuilder.append("} finally { debugManager.stopRule(this); }");
				this.appendNewLine(jsFunctionStringBuilder);
			}
	
			this.appendNewLine(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("}");
			// One prototype method is added per key. The map is backed by a HashMap, so the order
			// of these methods in the output is not defined. Each one is a separate property
			// assignment, so the order does not change behaviour.
			if (this.referenceMethods.size() > 0) {
				// Duas quebras de linha.
				this.appendNewLine(jsFunctionStringBuilder, 2);

				Iterator<String> iterator = this.referenceMethods.keySet().iterator();
				String componentName;
				while (iterator.hasNext()) {
					componentName = iterator.next();
					jsFunctionStringBuilder.append(
						"<%RULENAME%>.prototype.").append(componentName)
						.append(" = function() {");
					
					this.appendNewLine(jsFunctionStringBuilder);
					jsFunctionStringBuilder.append(this.parseMethod(root, componentName, "    "));
					
					// This pairs with parseReference. When the flag is true, a call site returns
					// this method's result only if it is not an InvalidVariant. Falling off the
					// end here therefore lets execution continue past the call site, for instance
					// into the next pass of an enclosing while.
					if (this.referenceMethods.get(componentName)) {
						// Garante um retorno quando nenhum caminho do fluxo
						// retornar valor
						this.appendNewLine(jsFunctionStringBuilder);
						this.appendTab(jsFunctionStringBuilder, 2);
						jsFunctionStringBuilder.append("return new InvalidVariant();");
						this.appendNewLine(jsFunctionStringBuilder);
					}
					this.appendTab(jsFunctionStringBuilder);
					jsFunctionStringBuilder.append("}");
					// Duas quebras de linha.
					this.appendNewLine(jsFunctionStringBuilder, 2);
				}
			} else {
				// Uma quebra de linha.
				this.appendNewLine(jsFunctionStringBuilder);
			}
		} catch (Exception e) {
			logger.error("SYSTEM", "GER", e.getMessage(), e);
			jsFunctionStringBuilder = this.generateErrorFunction(rule, e);
		}
		
		// Retorna o código compilado.
		return jsFunctionStringBuilder.toString();
	}

	/** 
	 * Método responsável por gerar o parser para EBF de tradução.
	 * Irá alimentar um novo mapa no contexto da regra chamado
	 * 'translations' com string traduzida para todas as 
	 * linguagens da aplicação, para isso é feito algumas substituições 
	 * dos parâmetros de entrada da função ebf.
	 * 
	 * @param rule a regra.
	 * @param e o elemento da função EBF.
	 * @return uma strig com o novo JavaScript.
	 * @throws Exception disparada se houver erro ao gerar a tradução.
	 */
	private String parseTranslateMethod(Rule rule, Element e) throws Exception {
		StringBuilder sb = new StringBuilder();
		
		//Obtem a lista do nodo PARAMS do método de tradução 
		Element paramsNode = e.getChild("PARAMS");
		if (paramsNode != null && paramsNode.getChildren() != null) {
			// Only the first child of PARAMS is read, and PARAMS must have at least one child. If
			// that child is not a CONSTANT, origValue stays empty and no text from the rule is
			// translated.
			List list = List.class.cast(paramsNode.getChildren());
			//Obtem o primeiro parâmetro para fazer as substituições
			Element param = (Element) list.get(0);
			String origValue = "";
			if (param.getName().equals("CONSTANT")){
				origValue = param.getValue();
			}
			
			//Pega a linguagem base da aplicação
			String langCodBase = this.sys.getApplicationResources()
					.getBaseLanguage();
			
			for (String langCod : this.sys.getApplicationResources()
					.getTranslatedLangList()) {
				
				// Traduz a string de acordo com a linguagem base
				// do sistema para o cod da linguagem
				String trad = Functions.stringToJs(this.sys.getApplicationResources()
						.translate(origValue, langCodBase, langCod));
				String escapedValue = Functions.stringToJs(origValue);

				//Gera a string a ser inserida no arquivo para 
				// alimentação do map de traduções
				this.appendTab(sb);
				sb.append("this.translations.get(")
				  .append("\"").append(langCod).append("\"")
				  .append(").add(\"")
				  .append(escapedValue).append("\", \"")
				  .append(trad).append("\");");
				this.appendNewLine(sb);
			}
			
		}

		return sb.toString();
	}
	
	/**
	 * Cria um filtro para os elementos com o nome de componente informado.
	 * 
	 * @param componentName nome do componente.
	 * @return o filtro.
	 */
	private Filter getReferenceNameFilter(final String componentName) {
		return new Filter() {
			private static final long serialVersionUID = -1305757376895372238L;

			public boolean matches(Object o) {
				if (!(o instanceof Element)) {
					return false;
				}
				Element e = (Element) o;
				// Exact, untrimmed comparison. Elements without COMPONENTNAME never match.
				return ((e != null) && (componentName.equals(e
						.getAttributeValue("COMPONENTNAME"))));
			}
		};
	}
	
	/**
	 * Gera o corpo do método do componente referenciado, a partir do
	 * primeiro elemento com esse nome de componente.
	 * 
	 * @param element JDOM da regra.
	 * @param componentName nome do componente.
	 * @param tab indentação.
	 * @return o código gerado.
	 * @throws Exception
	 */
	public String parseMethod(Element element, String componentName,
			String tab) throws Exception {
		// Returns an empty string when no element under ACTION has this component name.
		String ret = "";

		Filter filter = getReferenceNameFilter(componentName);

		Iterator it = element.getChild("ACTION").getDescendants(filter);
		if (it.hasNext()) {
			ret = parseMethod((Element) it.next(), tab);
		}
		return ret;
	}
	
	/**
	 * Parser dos elementos REFERENCE.
	 * 
	 * @param element
	 * @param tab
	 * @return
	 * @throws Exception
	 */
	public String parseMethod(Element element, String tab) throws Exception {
		StringBuilder jsFunctionStringBuilder = new StringBuilder();
		// Lista de elementos a partir desta referência.
		List children = element.getParentElement().getChildren();
		// index dessa referência.
		int ini = 0;
		Iterator it = children.iterator();
		// Finds the position of element among its siblings by walking until it is reached. If it
		// is never reached, ini ends at children.size() and nothing is generated.
		while (it.hasNext() && !((Element) it.next()).equals(element)) {
			ini++;
		}
		// Verifica se algum bloco foi de referencia (usado no evento else)
		boolean proxReference = false;
		String name;
		String componentName;
		Element e;

		for (int x = ini; x < children.size(); x++) {
			e = (Element) children.get(x);

			name = e.getName();
			componentName = e.getAttributeValue("COMPONENTNAME");

			// É referência a outro componente?
			boolean realReference = this.referenceMethods.containsKey(componentName) && x > ini;
			
			// Tipo de elemento.
			if (realReference || "REFERENCE".equals(name)) {
				// Faz o parse da referencia.
				this.parseReference(jsFunctionStringBuilder, e, tab);
				
				// A call to a registered method ends this method, since the emitted code returns.
				// Any other REFERENCE is emitted and the loop goes on. The continue skips the
				// reset below, so proxReference stays true for the next sibling and a RULERETURN
				// directly after it is dropped.
				if (this.referenceMethods.containsKey(componentName)) {
					break;
				} else {
					proxReference = true;
					continue;
				}
			} else if (isDebugMode() && !"REMARK".equals(name)) {
				this.parseDebug(jsFunctionStringBuilder, e, tab);
			}

			// é uma EXPRESSION ?
			if ("EXPRESSION".equals(name)) {
				this.parseExpression(jsFunctionStringBuilder, e, tab);
				// é uma decisão ?
			} else if ("DECISION".equals(name)) {
				this.parseDecision(jsFunctionStringBuilder, e, tab);
				// é uma expressão de repetição de instruções ?
			} else if ("WHILE".equals(name)) {
				this.parseLoop(jsFunctionStringBuilder, e, tab);
				// É instrução para la model ?
			} else if ("ACTIVITY".equals(name)) {
				this.parseActivity(jsFunctionStringBuilder, e, tab);
				// Executa outra regra ?
			} else if ("CALLRULE".equals(name)) {
				this.parseCallRule(jsFunctionStringBuilder, e, tab);
				// Returna da regra sem execução ?
			} else if ("RULERETURN".equals(name)) {
				// Logo após uma referência não grava o return,
				// pois a referência já retorna.
				if (!proxReference) {
					this.parseReturn(jsFunctionStringBuilder, e, tab);
				}
				// comentário ?
			} else if ("REMARK".equals(name)) {
				this.parseRemark(jsFunctionStringBuilder, e, tab);
			} else {
				this.gerarMensagemErro(e, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}
			
			proxReference = false;
		}

		// Retorna a função montada.
		return jsFunctionStringBuilder.toString();
	}
	
	/**
	 * Parser do elemento REFERENCE.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	public void parseReference(StringBuilder builder, Element element,
			String tab) throws Exception {
		
		// Obtem o nome do componente.
		String componentName = element
				.getAttributeValue("COMPONENTNAME");

		this.appendNewLine(builder);
		builder.append(tab);

		// componentName must be a key of referenceMethods, because the Boolean is unboxed here.
		// With the flag set, the result is held in a local var named after the component and
		// returned only if it is not an InvalidVariant. For component C this gives: var C =
		// this.C(); if (!(C instanceof InvalidVariant)) { return C; }. Without the flag, the call
		// is returned directly.
		if (this.referenceMethods.get(componentName)) {

			// retorna a execucao do fluxo apenas se este nao for um retorno invalido
			builder.append("var ").append(componentName)
				.append(" = this.").append(componentName).append("();").append("\n");

			builder.append(tab).append("if (!(").append(componentName).append(" instanceof InvalidVariant)) {").append("\n");
			builder.append(tab).append("  ");
			builder.append("return ").append(componentName).append(";").append("\n");
			builder.append(tab).append("}");
			
		} else {
			builder.append("return this.").append(componentName).append("();");
		}
		this.appendNewLine(builder);
	}

	/**
	 * Gera um método contendo código JavaScript com o erro gerado pela regra. 
	 * 
	 * @param rule Objeto contendo o JDOM da regra.
	 * @param e Exceção disparada na regra.
	 * @return
	 */
	private StringBuilder generateErrorFunction(Rule rule, Exception e) {
		StringBuilder jsFunctionStringBuilder = new StringBuilder();
		this.appendNewLine(jsFunctionStringBuilder);
		this.insertComment(jsFunctionStringBuilder, rule.getDescricao(), "");
		this.appendNewLine(jsFunctionStringBuilder);
		
		// This output names the function with rule.getNome() directly instead of the <%RULENAME%>
		// token. Its run() shows the error and returns null.
		jsFunctionStringBuilder.append("function ").append(rule.getNome()).append("(parent, sys, formID) {");
		this.appendNewLine(jsFunctionStringBuilder);
			
			// Obtendo o nome original da regra para compilação.
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("this.ruleName = '").append(Functions
					.stringToJs(rule.getNomeOriginal())).append("';");
			this.appendNewLine(jsFunctionStringBuilder);
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("this.functionName = '").append(rule.getNome()).append("';");

			this.appendNewLine(jsFunctionStringBuilder);
			this.appendTab(jsFunctionStringBuilder);

			jsFunctionStringBuilder.append("this.sys = sys;");
			this.appendNewLine(jsFunctionStringBuilder);
			this.appendTab(jsFunctionStringBuilder);
			jsFunctionStringBuilder.append("this.formID = formID;");
			this.appendNewLine(jsFunctionStringBuilder);
		
		jsFunctionStringBuilder.append("}");

		// Insere duas quebras de linha no ‘stringbuilder’.
		this.appendNewLine(jsFunctionStringBuilder);
		this.appendNewLine(jsFunctionStringBuilder);

		jsFunctionStringBuilder.append(rule.getNome()).append(".prototype = new Rule;");

		// Insere duas quebras de linha no ‘stringbuilder’.
		this.appendNewLine(jsFunctionStringBuilder);
		this.appendNewLine(jsFunctionStringBuilder);

		// Adiciona o conteúdo da função no StringBuilder.
		jsFunctionStringBuilder
				.append(rule.getNome()).append(".prototype.run = function() {");
		
		this.appendNewLine(jsFunctionStringBuilder);
		
		this.appendTab(jsFunctionStringBuilder);
		
		// Obtendo o nome original da regra para uso em mensagens ao client.
		jsFunctionStringBuilder.append("document.ruleNameForException = '")
			.append(Functions.stringToJs(rule.getNomeOriginal())).append("';");
		this.appendNewLine(jsFunctionStringBuilder);
		
		this.appendTab(jsFunctionStringBuilder);
		
		// Cria o contexto.
		jsFunctionStringBuilder.append("this.context = new Array();");
		this.appendNewLine(jsFunctionStringBuilder, 2);

		StringBuilder errorMsgBuilder = new StringBuilder();
		
		// Construindo mensagem de erro para lançamento ao usuário
		// Obtendo informações para serem repassadas para a criação da mensagem de erro
		errorMsgBuilder.append("<b>Regra:</b> ").append(rule.getNomeOriginal()).append("\n");
		if (e instanceof WFRRuleException) {
			if (((WFRRuleException) e).getComponentName() != null) {
				errorMsgBuilder.append("<b>Código do Componente:</b> ")
						.append(((WFRRuleException) e).getComponentName()).append("\n");
			}
			if (((WFRRuleException) e).getComponentDescription() != null) {
				errorMsgBuilder.append("<b>Descrição do Componente:</b> ")
						.append(((WFRRuleException) e).getComponentDescription()).append("\n");
			}
			// The Mensagem label is added only when some context field is present, so a bare
			// message is shown without it.
			if (((WFRRuleException) e).getRuleName() != null ||
					((WFRRuleException) e).getComponentName() != null ||
					((WFRRuleException) e).getComponentDescription() != null) {
				errorMsgBuilder.append("<b>Mensagem:</b> ");
			}
			errorMsgBuilder.append(e.getMessage());
		}
		
		this.appendTab(jsFunctionStringBuilder);
		
		// Only a WFRRuleException uses the HTML text built above. Other exceptions are formatted
		// from the exception and the resources cached by the constructor.
		if (e instanceof WFRRuleException) {
			jsFunctionStringBuilder.append(
					Functions.getInteractionErrorMessage(errorMsgBuilder.toString().trim()));
		} else {
			jsFunctionStringBuilder.append(
					Functions.getInteractionErrorMessage(e, this.resources));
		}
		
		this.appendNewLine(jsFunctionStringBuilder, 2);
		
		this.appendTab(jsFunctionStringBuilder);
		jsFunctionStringBuilder
				.append("return null;");
		this.appendNewLine(jsFunctionStringBuilder);
		jsFunctionStringBuilder.append("}");
		
		// Duas quebras de linha.
		this.appendNewLine(jsFunctionStringBuilder, 2);
		
		return jsFunctionStringBuilder;
	}
	
	/**
	 * Faz o parser das instruções ACTION.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	private void parseAction(StringBuilder builder, Element element, String tab)
			throws Exception {
		Element e;
		String name;

		List children = element.getChildren();
		if (children != null) {
			for (Iterator it = children.iterator(); it.hasNext();) {
				e = (Element) it.next();
				name = e.getName();

				final String componentName = e.getAttributeValue("COMPONENTNAME");
				// A child counts as a reference either by its REFERENCE tag or because its own
				// COMPONENTNAME is the target of some REFERENCE. In the second case the block
				// calls the generated prototype method instead of inlining the target.
				boolean IFReference = this.referenceMethods.containsKey(componentName) || "REFERENCE".equals(name);

				// Tipo de elemento.
				if (IFReference) {
					// For a jump target, its own statements and the ones after it are generated by
					// parseMethod as <%RULENAME%>.prototype.<name>.
					this.parseReference(builder, e, tab);
					// Depois de uma referência, não deve executar mais os próximos comandos
					break;
				} else if (isDebugMode() && !"REMARK".equals(name)) {
					this.parseDebug(builder, e, tab);
				}
				
				// é uma EXPRESSION ?
				if ("EXPRESSION".equals(name)) {
					this.parseExpression(builder, e, tab);
					// é uma decisão ?
				} else if ("DECISION".equals(name)) {
					this.parseDecision(builder, e, tab);
					// é uma expressão de repetição de instruções ?
				} else if ("WHILE".equals(name)) {
					this.parseLoop(builder, e, tab);
					// É instrução para la model ?
				} else if ("ACTIVITY".equals(name)) {
					this.parseActivity(builder, e, tab);
					// Executa outra regra ?
				} else if ("CALLRULE".equals(name)) {
					this.parseCallRule(builder, e, tab);
					// Returna da regra sem execução ?
				} else if ("RULERETURN".equals(name)) {
					this.parseReturn(builder, e, tab);
					// comentário ?
				} else if ("REMARK".equals(name)) {
					this.parseRemark(builder, e, tab);
				} else {
					this.gerarMensagemErro(e, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
				}
			}
		}
	}

	/**
	 * Parser do gerentes de debug de componentes.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	public void parseDebug(StringBuilder builder, Element element, String tab) 
			throws Exception {
		// Só vai gerar a instrução de debug do componente se possuir
		// o atributo "COMPONENTNAME", que são utilizados pela ferramenta
		// de debug
		Attribute atrComponentName = 
				element.getAttribute("COMPONENTNAME");
		
		// Elements without COMPONENTNAME produce no debug call.
		if (atrComponentName != null) {
			String description = element
					.getAttributeValue("DESCRIPTION");
			if (description == null) {
				description = "";
			} else {
				description = description.trim();
			}
			if (description.length() > 0) {
				this.insertComment(builder, "DEBUG: " + description, tab);
			}
			
			String componentName = atrComponentName.getValue();
			
			builder.append(tab);
			builder.append("debugManager.debug(this, ");
			builder.append("\"").append(componentName).append("\", ");
			builder.append("\"").append(Functions.stringToJs(description)).append("\"");
			// fim
			builder.append(");");
			this.appendNewLine(builder);
		}
	}

	/**
	 * Faz o parser de uma decisão passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	private void parseDecision(StringBuilder builder, Element element,
			String tab) throws Exception {
		// Adiciona a descrição da decisão na função JavaScript.
		this.insertComment(builder, element
				.getAttributeValue("DESCRIPTION"), tab);

		Element e;

		// Obtem a condição da decisão.
		Element condition = element.getChild("CONDITION");
		// Está indicado condição de execução ?
		if (condition != null) {
			// Insere o bloco de if.
			builder.append(tab);
			builder.append("if (parseBoolean(");

			// Obtem a lista de parâmetros.
			List children = condition.getChildren();
			if (!children.isEmpty()) {
				e = (Element) children.get(0);
				// Tipo de elemento.
				if ("FUNCTION".equals(e.getName())) {
					// Faz o parser da função.
					this.parseFunction(builder, e, tab, false);
				} else if ("VARIABLE".equals(e.getName())) {
					// Faz o parser da variável
					this.parseVariable(builder, e, tab);
				} else if ("CONSTANT".equals(e.getName())) {
					// Faz o parser da constante
					this.parseConstant(builder, e, tab);
				} else if ("CALLRULE".equals(e.getName())) {
					// Faz o parser da regra
					this.parseCallRuleForParams(builder, e, false);
				} else {
					this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
				}
			} else {
				this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_DECISION);
			}
			builder.append(")) {");
			this.appendNewLine(builder);

			// Insere o conteúdo do if.
			this.parseIfTrue(builder, element, tab + "  ");
			this.appendNewLine(builder);
			builder.append(tab);
			// The trailing space lets parseIfFalse append else { on the same line. When there is
			// no else, the line simply ends here.
			builder.append("} ");

			// Insere o conteúdo do 'else' se definido.
			this.parseIfFalse(builder, element, tab);
		}
	}

	/**
	 * Faz o parser de uma expressões de repetição passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	private void parseLoop(StringBuilder builder, Element element,
			String tab) throws Exception {
		// Adiciona a descrição do laço na função JavaScript.
		this.insertComment(builder, element
				.getAttributeValue("DESCRIPTION"), tab);

		Element e;

		// Obtem a condição do laço.
		Element condition = element.getChild("CONDITION");

		// Insere o bloco do laço.
		builder.append(tab);
		builder.append("while (parseBoolean(");

		// Está indicado condição de execução ?
		if (condition != null) {
			// Obtem a lista de parâmetros.
			List children = condition.getChildren();
			if (!children.isEmpty()) {
				e = (Element) children.get(0);
				// Tipo de elemento.
				if ("FUNCTION".equals(e.getName())) {
					// Faz o parser da função.
					this.parseFunction(builder, e, tab, false, false);
				} else if ("VARIABLE".equals(e.getName())) {
					// Faz o parser da variável
					this.parseVariable(builder, e, tab);
				} else if ("CONSTANT".equals(e.getName())) {
					// Faz o parser da constante
					this.parseConstant(builder, e, tab);
				} else if ("CALLRULE".equals(e.getName())) {
					// Faz o parser da regra
					this.parseCallRuleForParams(builder, e, false);
				} else {
					this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
				}
			}
		} else {
			this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION);
		}
		builder.append(")) {");
		this.appendNewLine(builder);

		// Obtem a lista de ações do bloco de loop.
		Element action = element.getChild("ACTION");
		if (action != null) {

			// Insere o conteúdo do loop.
			this.parseAction(builder, action, tab + "  ");
			
		}
		
		// Emitted inside the loop body after its actions, so the loop element reaches the debugger
		// once per pass.
		if (this.isDebugMode()) {
			// Faz o parser do debug
			this.parseDebug(builder, element, tab);
		}

		builder.append(tab);
		builder.append("}");
		this.appendNewLine(builder);
	}

	/**
	 * Faz o parser de uma expressão passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	private void parseExpression(StringBuilder builder, Element element,
			String tab) throws Exception {
		Element e;
		String name;

		// Adiciona a descrição da variável na função JavaScript.
		this.insertComment(builder, element
				.getAttributeValue("DESCRIPTION"), tab);

		// Variável de controle para 'ebfTry'.
		boolean isTryBlock = false;

		List children = element.getChildren();
		if (children != null && !children.isEmpty()) {
			// Faz um ‘loop’ na lista de parâmetros para gerar a função
			for (Iterator it = children.iterator(); it.hasNext();) {
				e = (Element) it.next();
				name = e.getName();

				// Obtem o nome da variável utilizada para armazenar o resultado.
				String varName = element
						.getAttributeValue("RETURN");
				// Gera o código padrão de associação e um nome de variável.
				boolean haveVar = varName != null && !varName.equals("");
				// With a RETURN attribute, each child is written as an assignment to that context
				// entry. Without one, parseFunction indents the call itself through appendPV.
				if (haveVar) {
					builder.append(tab);
					builder.append("this.context['").append(Functions.stringToJs(varName)).append("']")
						.append(" = ");
				}

				// Tipo de elemento.
				if ("VARIABLE".equals(name)) {
					// Faz o parser da variável.
					this.parseVariable(builder, e, tab);
				} else if ("CONSTANT".equals(name)) {
					// Faz o parser da constante
					this.parseConstant(builder, e, tab);
				} else if ("FUNCTION".equals(name)) {
					// Faz o parser da função.
					this.parseFunction(builder, e, tab, !haveVar);
					
					String realName = e.getAttributeValue("REALNAME");
					
					// Se for um destes, não deve colocar ponto e vírgula após fechar a função
					isTryBlock = EBF_TRY.equals(realName) || EBF_CATCH
							.equals(realName);
				} else if ("CALLRULE".equals(name)) {
					// Faz o parser da regra
					this.parseCallRule(builder, e, tab);
				} else {
					this.gerarMensagemErro(e, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
				}
				
				// Não insere ponto e vírgula quando for do tipo 'ebfTry'
				// ou 'ebfCatch', nem ao executar CALLRULE.
				if (!isTryBlock && !"CALLRULE".equals(name)) {
					builder.append(";");
				}
			}
		}
		this.appendNewLine(builder);
	}

	/**
	 * Realiza o parser da activity.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	public void parseActivity(StringBuilder builder, Element element, String tab) 
			throws Exception {
		Element e;
		String name;

		// Obtem o nome da activity
		String activityName = element
				.getAttributeValue("REALNAME");
		
		// A blank REALNAME emits nothing, not even the description comment.
		if (activityName != null && activityName.trim().length() > 0) {
			// Adiciona a descrição da variável na função JavaScript.
			this.insertComment(builder, element
					.getAttributeValue("DESCRIPTION"), tab);
	
			// Inicia a instrução.
			builder.append(tab);
	
			// Se houver elemento de retorno, associa o resultado à variável
			// indicada no atributo RETURN.
			Element elementReturn = element.getChild("RETURN");
			// The RETURN child only decides whether there is a result. The target variable comes
			// from the RETURN attribute, and a missing attribute throws.
			if (elementReturn != null && elementReturn.getValue() != null 
					&& !elementReturn.getValue().equals("")) {
				// Obtem o nome da variável.
				String varName = element.getAttributeValue("RETURN");
				
				if (varName == null || varName.equals("")) {
					this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
				}
	
				builder.append("this.context['").append(Functions.stringToJs(varName)).append("']")
					.append(" = ");
			}
	
			// Insere o nome da função.
			builder.append(activityName).append("(");
	
			// Obtem a lista de parâmetros da função.
			Element paramsElement = element.getChild("PARAMS");
			if (paramsElement != null) {
				// Obtem a lista de parâmetros da função.
				List params = paramsElement.getChildren();
				if (params != null && !params.isEmpty()) {
					Iterator it = params.iterator();
					// Faz um ‘loop’ na lista de parâmetros para gerar a função
					while (it.hasNext()) {
						e = (Element) it.next();
						name = e.getName();
	
						// Tipo de elemento.
						if ("FUNCTION".equals(name)) {
							// Faz o parser da função.
							this.parseFunction(builder, e, tab, false);
						} else if ("VARIABLE".equals(name)) {
							// Faz o parser da variável
							this.parseVariable(builder, e, tab);
						} else if ("CONSTANT".equals(name)) {
							// Faz o parser da constante
							this.parseConstant(builder, e, tab);
						} else if ("CALLRULE".equals(name)) {
							// Faz o parser da regra
							this.parseCallRuleForParams(builder, e, false);
						} else {
							this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
						}
	
						if (it.hasNext()) {
							builder.append(", ");
						}
					}
				}
			}
			builder.append(");");
			this.appendNewLine(builder);
		}
	}

	/**
	 * Faz o parser do 'IFTRUE' de uma decisão passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	private void parseIfTrue(StringBuilder builder, Element element, String tab) 
			throws Exception {
		// Obtem as intruções a serem executadas se a condição VERDADEIRA.
		Element ifTrue = element.getChild("IFTRUE");
		// Está indicado instruções ?
		if (ifTrue != null) {
			Element action = ifTrue.getChild("ACTION");
			// Insere o conteúdo do if.
			if (action != null) {
				builder.append(tab);
				this.appendTab(builder);
				this.parseAction(builder, action, tab);
			}
		}
	}

	/**
	 * Faz o parser do 'IFFALSE' de uma decisão passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	private void parseIfFalse(StringBuilder builder, Element element, String tab)
			throws Exception {
		// Obtem as intruções a serem executadas se a condição FALSA.
		Element ifFalse = element.getChild("IFFALSE");
		// Está indicado instruções para condição falsa ?
		if (ifFalse != null) {
			Element action = ifFalse.getChild("ACTION");
			// An else block is written only when IFFALSE has an ACTION with at least one child.
			if (action != null && action.getChildren().size() > 0) {
				builder.append("else {");
				this.appendNewLine(builder);

				// Insere o conteúdo do else.
				this.parseAction(builder, action, tab + "  ");
				this.appendNewLine(builder);

				// Finaliza a decisão.
				builder.append(tab);
				builder.append("}");
				this.appendNewLine(builder);
			}
		}
	}

	/**
	 * Faz o parser de uma função passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @param appendPV Indica se deve inserir a indentação antes da chamada.
	 * @throws Exception
	 */
	private void parseFunction(StringBuilder builder, Element element, 
			String tab,	boolean appendPV) throws Exception {
		this.parseFunction(builder, element, tab, appendPV, true);
	}
	
	/**
	 * Faz o parser de uma função passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @param appendPV Indica se deve inserir a indentação antes da chamada.
	 * @param insertBlankSpace não utilizado na geração
	 * @throws Exception
	 */
	private void parseFunction(StringBuilder builder, Element element, 
			String tab,	boolean appendPV, boolean insertBlankSpace) 
					throws Exception {

		// Obtem o nome da função original (que executa no servidor).
		String realName = element
				.getAttributeValue("REALNAME");

		// ebfTry and ebfCatch generate no calls. ebfTry opens a try block, and ebfCatch closes it
		// and opens catch (ex), so one try/catch spans the EXPRESSION elements placed between
		// them. These names are matched case-sensitively, unlike the operators below, and
		// parseExpression leaves out the semicolon after both.
		if (EBF_TRY.equals(realName)) {
			builder.append(tab).append("try {");
			return;
		} else if (EBF_CATCH.equals(realName)) {
			builder.append(tab).append("} catch (ex) {").append("\n");
			
			// Obtendo nó PARAMS/CONSTANT
			Element nodo = (Element) XPath.newInstance(
					"PARAMS/CONSTANT").
							selectSingleNode(element);
			
			// Only a non-blank constant names a handler rule, which is run with [ex.message,
			// ex.cause, ex] as its parameters. Without one, the catch block is empty and the
			// exception goes no further.
			if (nodo != null && nodo.getTextTrim().length() > 0) {
				// Obtendo texto do elemento
				String regra = nodo.getTextTrim();
				
				builder.append(tab).append("  ").append("var params = new Array();")
					.append("\n");
				builder.append(tab).append("  ")
					.append("params.push(ex.message);").append("\n");
				builder.append(tab).append("  ")
					.append("params.push(ex.cause);").append("\n");
				builder.append(tab).append("  ")
					.append("params.push(ex);").append("\n");
				builder.append(tab).append("  ")
					.append("executeRuleFromJS(\"")
					.append(Functions.stringToJs(regra))
					.append("\", params);");
				builder.append("\n");
			}
			
			builder.append(tab).append("}").append("\n");
			return;
		}

		// Flag de identificação da função OPRIF.
		boolean flagOPRIF = realName
				.equalsIgnoreCase("OPRIF");
		// Flag de identificação da função OPRAND.
		boolean flagOPRAND = realName
				.equalsIgnoreCase("OPRAND");
		// Flag de identificação da função OPROR.
		boolean flagOPROR = realName
				.equalsIgnoreCase("OPROR");
		// Flag de identificação da função OPRXOR.
		boolean flagOPRXOR = realName
				.equalsIgnoreCase("OPRXOR");
		// Flag de identificação da função OPRANDBIT.
		boolean flagOPRANDBIT = realName
				.equalsIgnoreCase("OPRANDBIT");
		// Flag de identificação da função OPRORBIT.
		boolean flagOPRORBIT = realName
				.equalsIgnoreCase("OPRORBIT");
		// Flag de identificação da função OPRSHIFTLEFT.
		boolean flagOPRSHIFTLEFT = realName
				.equalsIgnoreCase("OPRSHIFTLEFT");
		// Flag de identificação da função OPRSHIFTRIGHT.
		boolean flagOPRSHIFTRIGHT = realName
				.equalsIgnoreCase("OPRSHIFTRIGHT");
		// Flag de identificação da função OPRUNSIGNEDSHIFTRIGHT.
		boolean flagOPRUNSIGNEDSHIFTRIGHT = realName
				.equalsIgnoreCase("OPRUNSIGNEDSHIFTRIGHT");
		// é operação lógica ou de bits ?
		boolean isOperacaoMatematica = flagOPRAND || flagOPROR || flagOPRXOR
				|| flagOPRANDBIT || flagOPRORBIT || flagOPRSHIFTLEFT 
				|| flagOPRSHIFTRIGHT || flagOPRUNSIGNEDSHIFTRIGHT;
		
		// Flag de identificação da função para associação de evento.
		boolean isEventAssociate = realName.equalsIgnoreCase(
				"EBFEVENTASSOCIATE");
		
		if (appendPV) {
			builder.append(tab);
		}

		// Inicia a função.
		if (!(isOperacaoMatematica || flagOPRIF)) {
			if (isEventAssociate) {
				// EBFEVENTASSOCIATE is routed to ebfRuleEventAssociate. It is the only function
				// whose CALLRULE arguments are passed in embedded form.
				builder.append("ebfRuleEventAssociate.call(this");
			} else if (!flagOPRIF) {
				builder.append(realName).append(".call(this");
			} 
		} else {
			builder.append("(");
		}

		// Obtem a lista de parâmetros da função.
		Element params = element.getChild("PARAMS");
		// Without PARAMS the call closes right away, giving name.call(this), or () for an
		// operator.
		if (params == null) {
			// Fecha a função.
			builder.append(")");
			return;
		}

		// Obtem a lista de parâmetros da função.
		List children = params.getChildren();
		// Possui parâmetros ?
		if (children != null && !children.isEmpty()) {
			// Parâmetro é uma operação matemática ?
			if (!(isOperacaoMatematica || flagOPRIF)) {
				// This comma follows the this argument. Operators have no leading argument, so
				// they get none.
				builder.append(", ");
			}
			
			Iterator it = children.iterator();
			Element e;
			String name;
			boolean firstIf = true;
			while (it.hasNext()) {
				e = (Element) it.next();
				if (e == null || e.getName() == null) {
					this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
				}
				name = e.getName();

				// Tipo de elemento.
				if ("VARIABLE".equals(name)) {
					// Faz o parser da variável.
					this.parseVariable(builder, e, tab);
				} else if ("CONSTANT".equals(name)) {
					// Faz o parser da constante.
					this.parseConstant(builder, e, tab);
				} else if ("FUNCTION".equals(name)) {
					// Faz o parser da função.
					this.parseFunction(builder, e, tab, false);
				} else if ("CALLRULE".equals(name)) {
					this.parseCallRuleForParams(builder, e, isEventAssociate);
				} else {
					this.gerarMensagemErro(element,
							ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
				}

				if (it.hasNext()) {
					if (flagOPRIF) {
						if (firstIf) {
							builder.append(" ? ");
						} else {
							builder.append(" : ");
						}
					} else if (flagOPRAND) {
						builder.append(" && ");
					} else if (flagOPROR) {
						builder.append(" || ");
					} else if (flagOPRXOR) {
						builder.append(" ^ ");
					} else if (flagOPRANDBIT) {
						builder.append(" & ");
					} else if (flagOPRORBIT) {
						builder.append(" | ");
					} else if (flagOPRSHIFTLEFT) {
						builder.append(" << ");
					} else if (flagOPRSHIFTRIGHT) {
						builder.append(" >> ");
					} else if (flagOPRUNSIGNEDSHIFTRIGHT) {
						builder.append(" >>> ");
					} else {
						builder.append(", ");
					}
				}

				firstIf = false;
			}
			// Finaliza a função.
			builder.append(")");
		} else {
			// Finaliza a função sem parâmetros.
			builder.append(")");
		}
	}

	/**
	 * Faz o parser da variável passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	private void parseVariable(StringBuilder builder, Element element, 
			String tab) throws Exception {
		// Obtem o nome da variável.
		String varName = element.getAttributeValue("NAME");

		// A blank NAME throws. Otherwise the escaped name becomes a context lookup such as
		// this.context['total'].
		if (varName == null || varName.trim().length() == 0) {
			this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}

		// Gera o código da parte associada ao valor.
		builder.append("this.context['").append(Functions.stringToJs(varName))
			.append("']");
	}

	/**
	 * Faz o parser da constante passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	private void parseConstant(StringBuilder builder, Element element, 
			String tab) throws Exception {
		// Indica se a constante NULL.
		boolean constantNull = Boolean
				.valueOf(element.getAttributeValue("NULL"));

		// É constante null ?
		if (constantNull) {
			builder.append("null");
		} else {

			// Obtem um exemplo do tipo da constante.
			String type = RulesFunctions.reduceVariable(element
					.getAttributeValue("TYPE"), true);
			// Obtem o valor da constante.
			String constant = element.getValue();

			// Tipo da constante é data ?
			if ("DATA".equals(type)) {
				constant = this.parseDate(constant);
				builder.append(constant);
				// Tipo da constante é hora ?
			} else if ("HORA".equals(type)) {
				constant = this.parseHour(constant);
				builder.append(constant);
				// Tipo da constante é letras ?
			} else if ("LETRAS".equals(type) || "CAMPO".equals(type)
					|| "COMPONENTE".equals(type) || "COR".equals(type)
					|| "FORMULARIO".equals(type) || "FLUXO".equals(type)
					|| "RELATORIO".equals(type)) {
				builder.append("'").append(Functions.stringToJs(constant)).append("'");
				// Tipo da constante é inteiro ?
			} else if ("INTEIRO".equals(type)) {
				// The text is inserted unquoted, so it must already be a valid JavaScript numeric
				// literal: 42 gives parseInt(42).
				builder.append("parseInt(").append(constant).append(")");
				// Tipo da constante é fracionado ?
			} else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
				// Decimal commas become points, so 3,5 gives parseFloat(3.5). Every comma is
				// replaced.
				String c = constant.replaceAll(",", ".");
				builder.append("parseFloat(").append(c).append(")");
				// Tipo da constante é lógico ?
			} else if ("LOGICO".equals(type)) {
				// Lowercased so that TRUE or True become the JavaScript literal true.
				constant = constant.toLowerCase();
				builder.append(constant);
				// Tipo da constante é propriedade ?
			} else if ("PROPRIEDADE".equals(type)) {
				// Drops everything up to and including the first dot, so a.b.c gives 'b.c'.
				// Escaping runs first, so the dot is searched in the escaped text.
				builder.append("'").append(
						Functions.stringToJs(constant).replaceFirst(".*?\\.", "")).append("'");
			} else {
				this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}
		}
	}

	/**
	 * Gera um novo ‘String’ no padrão para data do JavaScript.
	 * 
	 * @param str
	 * @return
	 */
	private String parseDate(String str) {
		// Conversor de datas.
		Date date = Functions.toDate(str);
		// Calendário para comparação.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		StringBuilder result = new StringBuilder();
		result.append("new Date(");
		// Calendar.MONTH is zero-based, as is the month argument of the JavaScript Date
		// constructor, so no adjustment is needed: a date in March gives month 2. The fields come
		// from Calendar.getInstance(), which uses the server's default time zone, and milliseconds
		// are dropped.
		result.append(cal.get(Calendar.YEAR)).append(", ");
		result.append(cal.get(Calendar.MONTH)).append(", ");
		result.append(cal.get(Calendar.DAY_OF_MONTH)).append(", ");
		result.append(cal.get(Calendar.HOUR_OF_DAY)).append(", ");
		result.append(cal.get(Calendar.MINUTE)).append(", ");
		result.append(cal.get(Calendar.SECOND));
		result.append(")");
		
		return result.toString();
	}

	/**
	 * Gera um novo ‘String’ no padrão para hora do JavaScript.
	 * 
	 * @param str
	 * @return
	 */
	private String parseHour(String str) {
		// Conversor de datas.
		Date date = Functions.toDate(str);
		// Calendário para comparação.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		StringBuilder result = new StringBuilder();
		// Emits hour, minute, second and millisecond, so 14:05:30 gives new Time(14, 5, 30, 0).
		// The date part of the parsed value is not used.
		result.append("new Time(");
		result.append(cal.get(Calendar.HOUR_OF_DAY)).append(", ");
		result.append(cal.get(Calendar.MINUTE)).append(", ");
		result.append(cal.get(Calendar.SECOND)).append(", ");
		result.append(cal.get(Calendar.MILLISECOND));
		result.append(")");
		
		return result.toString();
	}

	/**
	 * Realiza o parser do call rule.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	public void parseCallRule(StringBuilder builder, Element element, String tab) 
			throws Exception {
		// Obtem a descrição informada ao chamar a regra.
		String comment = element
				.getAttributeValue("DESCRIPTION");
		
		// Insere o comentário.
		this.insertComment(builder, comment, tab);

		// Inicia a instrução.
		builder.append(tab);

		// Obtem o nome da variável utilizada para armazenar o resultado.
		String varName = element.getAttributeValue("RETURN");

		// Possui variável para armazenar o resultado ?
		if (varName != null && varName.length() > 0) {
			builder.append("this.context['").append(Functions.stringToJs(varName))
				.append("']").append(" = ");
		}

		// Obtem o nome da regra.
		String functionName = element.getAttributeValue("NAME");
		String function = RulesFunctions.reduceVariable(functionName);

		// Verifica se nome foi preenchido
		if (function.trim().length() == 0) {
			this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
		}

		// Obtem o nome real do componente atraves do nome da função
		String realFunctionName = MakerFlowComponents.getRealFunctionName(function);

		// Regra JavaScript?
		if (this.sys.getJSManager().isJSRule(function)) {
			builder.append("new ")
				.append(function)
				.append("(this, this.getSystem(), this.getForm()).run(");
			this.parseRuleParams(builder, element, false, false);
			builder.append(");");
		} else if (realFunctionName != null) {
			builder.append(realFunctionName + "(");
			this.parseRuleParams(builder, element, false, false);
			builder.append(");");
		} else {
			// Insere o nome da função do Java.
			builder.append("executeSyncJavaRule.call(this, ")
					.append("this.getSystem(), this.getForm(), '")
					.append(functionName).append("'");
			this.parseRuleParams(builder, element, true, true);
			// Fecha a função.
			builder.append(");");
		}

		this.appendNewLine(builder);
	}

	/**
	 * Realiza o parser do call rule para usar nos params de um método.
	 * 
	 * @param builder
	 * @param element
	 * @param embed Se for TRUE deve embarcar a execução em uma nova função
	 * @throws Exception
	 */
	private void parseCallRuleForParams(StringBuilder builder, Element element,
			boolean embed) throws Exception {

		// Obtem o nome da regra.
		String functionName = element.getAttributeValue("NAME");

		String function = RulesFunctions.reduceVariable(functionName);

		// Verifica se nome foi preenchido
		if (function.trim().length() == 0) {
			this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
		}

		// Se deve CHAMAR O EMBED
		if (embed) {
			
			// The embedded form yields two arguments for the enclosing call, the rule instance and
			// an array of its arguments, rather than the result of running the rule.
			if (this.sys.getJSManager().isJSRule(function)) {
				// Chamada da EmbedRunFunction para chamada do run da regra pcriada
				builder
						.append("new ")
						.append(function)
						.append("(this, this.getSystem(), this.getForm()), [");
				this.parseRuleParams(builder, element, false, false);
				builder.append("]");
			} else {
				//Monta executor Java
				StringBuilder javaCall = new StringBuilder();
				javaCall.append("executeSyncJavaRule.call(this, ")
						.append("this.getSystem(), this.getForm(), '")
						.append(functionName).append("'");

				this.parseRuleParams(javaCall, element, true, true);
				javaCall.append(")");

				builder.append("embedRunFunction(")
						.append("new Function(\"")
						.append(Functions.stringToJs(javaCall.toString()));

				// Fecha a função
				// e funções de ramada de executores
				builder.append("\"), this), null, true");

			}

		// Não deve usar o EMBED
		} else {
			// Not embedded: the call runs in place and yields its value. No semicolon is added,
			// because this is an expression inside another one.
			if (this.sys.getJSManager().isJSRule(function)) {
				// Executa a regra
				builder.append("new ").append(function).append("(this, this.getSystem(), this.getForm())")
						.append(".run(");
				this.parseRuleParams(builder, element, false, false);
				builder.append(")");
			} else {
				// Executa o método Java
				builder.append("executeSyncJavaRule.call(this, ")
					   .append("this.getSystem(), this.getForm(), '")
				       .append(functionName).append("'");
				this.parseRuleParams(builder, element, true, true);
				builder.append(")");
			}
		}
	}
	
	/**
	 * Método responsável por compilar os parâmetros. 
	 * 
	 * @param builder Objeto de StringBuilder.
	 * @param element Elemento da que contém àregra.
	 * @param firstParam Flag para inserir vírgula antes dos parâmetros.
	 * @param createArray Flag para inserir código do array.
	 * @throws Exception
	 */
	private void parseRuleParams(StringBuilder builder, Element element,
			boolean firstParam, boolean createArray) throws Exception {
		
		// Objeto para inserir param de volta.
		Element e;
		// Nome do parâmetro.
		String name;

		// Obtem a lista de parâmetros da função.
		Element params = element.getChild("PARAMS");
		List children = new ArrayList();

		if (params != null) {
			
			// Obtem a lista de parâmetros do método.
			children = params.getChildren();
			if (children == null) {
				children = new ArrayList();
			}
			
			// Deve separar com virgula ?
			if (firstParam && children != null && !children.isEmpty()) {
				builder.append(", ");
			}

			Iterator it = children.iterator();
			boolean newArrayCode = false;
			// Faz um ‘loop’ na lista de parâmetros para gerar a função
			if (createArray && it.hasNext()) {
				newArrayCode = true;
				builder.append("[");
			}
			
			while (it.hasNext()) {
				// Obtem o elemento.
				e = (Element) it.next();
				// Verifica se o elemento é valido.
				if (e != null && e.getName() != null) {
					name = e.getName();
					// Tipo de elemento.
					if ("VARIABLE".equals(name)) {
						// Faz o parser da variável.
						this.parseVariable(builder, e, "");
					} else if ("CONSTANT".equals(name)) {
						// Faz o parser da constante.
						this.parseConstant(builder, e, "");
					} else if ("FUNCTION".equals(name)) {
						// Faz o parser da função.
						this.parseFunction(builder, e, "", false);
					} else if ("CALLRULE".equals(name)) {
						// Executa outra regra ?
						this.parseCallRuleForParams(builder, e, false);
					} else {
						this.gerarMensagemErro(element,
								ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
					}

					if (it.hasNext()) {
						builder.append(", ");
					}
				}
			}
			
			if (newArrayCode) {
				builder.append("]");
			}
		}
	}

	/**
	 * Realiza o parser do return.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 * @throws Exception
	 */
	private void parseReturn(StringBuilder builder, Element element, String tab) 
			throws Exception {
		Element e;

		// Obtem os elementos contido no retorno.
		List children = element.getChildren();

		// Insere o comentário.
		this.insertComment(builder, element
				.getAttributeValue("DESCRIPTION"), tab);

		// Inicia a instrução.
		int returnStart = builder.length();
		builder.append(tab);
		builder.append("return ");

		// Only the first child is returned. With no children the statement is return null;.
		if (children != null && !children.isEmpty()) {
			e = (Element) children.iterator().next();

			// Tipo de elemento.
			if ("VARIABLE".equals(e.getName())) {
				// Faz o parser da variável.
				this.parseVariable(builder, e, tab);
			} else if ("CONSTANT".equals(e.getName())) {
				// Faz o parser da constante.
				this.parseConstant(builder, e, tab);
			} else if ("FUNCTION".equals(e.getName())) {
				// Faz o parser da função.
				this.parseFunction(builder, e, tab, false);
			} else if ("CALLRULE".equals(e.getName())) {
				// Executa outra regra ? O comentário da chamada fica antes do return.
				StringBuilder callComment = new StringBuilder();
				this.insertComment(callComment, e.getAttributeValue("DESCRIPTION"), tab);
				builder.insert(returnStart, callComment);
				Element call = (Element) e.clone();
				call.removeAttribute("DESCRIPTION");
				this.parseCallRule(builder, call, tab);
			} else {
				this.gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}
		} else {
			builder.append("null");
		}
		// Finaliza a instrução.
		builder.append(";");
		this.appendNewLine(builder);
	}

	/**
	 * Faz o parser da instrução de comentário passada.
	 * 
	 * @param builder
	 * @param element
	 * @param tab
	 */
	public void parseRemark(StringBuilder builder, Element element, String tab) {

		// Insere o comentário.
		this.insertComment(builder, element.getValue(), tab);
	}

	/**
	 * Lança uma nova exceção informando a descrição do erro
	 * 
	 * @param element Elemento que gerou o erro.
	 * @param message Mensagem do erro
	 * @throws Exception
	 */
	private void gerarMensagemErro(Element element, ExceptionMessage message) 
			throws Exception {
		// Obtem a descrição do erro.
		String erroDescription = element
				.getAttributeValue("DESCRIPTION");

		String componentName = element
				.getAttributeValue("COMPONENTNAME");
		
		// Always throws. It reads this.rule, so it only works after getJsFunction has set the
		// current rule. DESCRIPTION and COMPONENTNAME may be null.
		throw new WFRRuleException(message,
				rule.getNomeOriginal(), componentName, erroDescription);
	}

	/**
	 * Insere o comentário.
	 * 
	 * @param jsFunctionStringBuilder
	 * @param description
	 * @param tab
	 */
	private void insertComment(StringBuilder jsFunctionStringBuilder, String description, 
			String tab) {
		if (tab == null) {
			tab = "";
		}

		// Verifica se existe o comentário.
		if (description == null || description.trim().length() == 0) {
			// Blank text writes nothing, not even the surrounding comment markers.
			return;
		}

		// Quantidade de linha.
		int ctLine = 1;
		// Lista de linha.
		String[] lines = description.trim().replaceAll("\r", "").split("\n");

		this.appendNewLine(jsFunctionStringBuilder);
		
		// Método de comentário no padrão JavaDoc
		jsFunctionStringBuilder.append(tab).append("/**");
		this.appendNewLine(jsFunctionStringBuilder);
		
		// Faz um ‘loop’ na lista de remarks para incluir a função.
		for (String line : lines) {
			jsFunctionStringBuilder.append(tab).append(" * ").append(line);
			if (ctLine++ < lines.length) {
				jsFunctionStringBuilder.append("<br/>");
			}
			this.appendNewLine(jsFunctionStringBuilder);
		}
		
		jsFunctionStringBuilder.append(tab).append(" */");
		this.appendNewLine(jsFunctionStringBuilder);
	}

	/**
	 * Insere uma quebra de linha.
	 * 
	 * @param builder
	 */
	private void appendNewLine(StringBuilder builder) {
		this.appendNewLine(builder, 1);
	}

	/**
	 * Repete "count" quebras de linha.
	 * 
	 * @param builder
	 * @param count
	 */
	private void appendNewLine(StringBuilder builder, int count) {
		while (count-- > 0) {
			builder.append("\n");
		}
	}
	
	/**
	 * Insere uma tabulação no "builder".
	 * 
	 * @param builder
	 */
	private void appendTab(StringBuilder builder) {
		this.appendTab(builder, 1);
	}
	
	/**
	 * Repete "count" tabulações no "builder".
	 * 
	 * @param builder
	 * @param count
	 */
	private void appendTab(StringBuilder builder, int count) {
		while (count-- > 0) {
			// One tab level is two spaces, so appendTab(sb, 2) writes four.
			builder.append("  ");
		}
	}
	
	/**
	 * Seta se a regra é para ser compilada em modo de debug.
	 * 
	 * @param debugMode 
	 *        TRUE se debugMode 
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
	
	/**
	 * Verifica se a regra deve ser compilada em modo debug.
	 * 
	 * @return
	 */
	public boolean isDebugMode() {
		return this.debugMode;
	}
}
