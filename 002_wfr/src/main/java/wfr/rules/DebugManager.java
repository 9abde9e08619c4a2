package wfr.rules;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

/*
 * Todas as informações de debugging dos rules são gerenciadas por este objeto.
 */
public class DebugManager
{
	public static final String GLOBAL_SESSION_ID          = "00000000000000000000000000000000"; //$NON-NLS-1$

	private static final String MAKER_USER_AGENT  = "Maker IDE"; //$NON-NLS-1$
	
	private static final Logger logger = Logger.getLogger(DebugManager.class);
	
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");  //$NON-NLS-1$
	
	private static final String IDENT = "  ";    //$NON-NLS-1$
	
	/* inicializado com tamanho zero */                                                           
	private final static Map<String, Map<String, DebugManager>> debugManagers = new HashMap<String, Map<String, DebugManager>>(0);  

	
	
	public static final DebugManager getGlobalDebugManager(WFRSystem system)
	{
		return getDebugManager(GLOBAL_SESSION_ID, system);
	}
	
	/* Retorna o mapa dos DebugManagers associados a um sistema. */
	private final static synchronized Map<String, DebugManager> getMap(WFRSystem system)
	{
		Map<String, DebugManager> map = debugManagers.get(system.getCode());
		if (map == null)
		{
			map = new HashMap<String, DebugManager>();
			debugManagers.put(system.getCode(), map);
		}
		
		return map;
	}
	
	/*
	 * Retorna o DebugManager associado a uma sessão. Se a sessão não tiver um DebugManager
	 * associado, associa-se um ao mesmo e este é retornado.
	 */
	public final static synchronized DebugManager getMyDebugManager(String username, WFRSystem system)
	{
		DebugManager debugManager = getMap(system).get(username);
		
		if (debugManager == null) 
			debugManager = addDebugManager(username, system);
		
		return debugManager;
	}
	
	/*
     * Associa Rules aos seus DebugManagers.
     */
	public final static synchronized DebugManager getDebugManager(String username, WFRSystem system)
	{
		DebugManager debugManager = getMap(system).get(username);
		
		if (!username.equals(GLOBAL_SESSION_ID))
		{
			// o dg manager que prevalece é o específico ou o global
			DebugManager globalDebugManager = getGlobalDebugManager(system);
			
			if (debugManager == null) 
				debugManager = addDebugManager(username, system);
			
			if (debugManager.isActive()) 
				return debugManager;
			else if (globalDebugManager.isActive()) 
				return globalDebugManager;
			else 
				return debugManager;
		}
		else
		{
			if (debugManager == null) debugManager = addDebugManager(username, system);
		}	
		
		return debugManager;
	}
	
	/* Associa um novo DebugManager a uma sessão. */
	private final static synchronized DebugManager addDebugManager(String username, WFRSystem system)
	{
		DebugManager debugManager = new DebugManager(system);
		debugManager.setSessionID(username);
		
		getMap(system).put(username, debugManager);
		
		if (username.equals(GLOBAL_SESSION_ID))
		{
			debugManager.global = true;
			debugManager.host = "";  										 //$NON-NLS-1$
			debugManager.username = "";                                      //$NON-NLS-1$
			debugManager.userAgent = "";                                     //$NON-NLS-1$
			debugManager.date = new Date();
			//O valor de developmentMode do DG global é sempre true
			debugManager.developmentMode = true;
		}
		
		return debugManager;		
	}
	
	/* Remover a associação entre o DebugManager e a sessão. */
	public final static synchronized void removeDebugManager(String username, WFRSystem system)
	{
		getMap(system).remove(username);      
	}
	
	/*
	 * Este método é responsável por retornar todas as sessões ativas no momento
	 * da solicitação.
	 */
	public static synchronized String getActiveSessions(WFRSystem system)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("<activeSessions>\n"); //$NON-NLS-1$
		
		DebugManager globalDebugManager = getGlobalDebugManager(system);
		
		for(DebugManager debugManager : getMap(system).values())
		{
			//Somente as sessões com developmentMode = true são retornadas como sessões ativas.
			if((debugManager.isDevelopmentMode())&&
			   (!debugManager.getSessionID().equals(GLOBAL_SESSION_ID)))
			{ 
				sb.append(IDENT).append("<session id=\"").append(debugManager.getSessionID()).append("\" active=\"" + debugManager.isActive() + "\" paused=\"").append(debugManager.isPaused()).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				sb.append(IDENT).append(IDENT).append(Functions.formatMessage("<host>{0}</host>\n", debugManager.getHost())); //$NON-NLS-1$
				sb.append(IDENT).append(IDENT).append(Functions.formatMessage("<username>{0}</username>\n", Functions.stringToXMLString(debugManager.getUserName()))); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append(IDENT).append(IDENT).append(Functions.formatMessage("<date>{0}</date>\n", DATE_FORMAT.format(debugManager.getDate()))); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append(IDENT).append(IDENT).append(Functions.formatMessage("<userAgent>{0}</userAgent>\n", Functions.stringToXMLString(debugManager.getUserAgent()))); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append(IDENT).append("</session>\n"); //$NON-NLS-1$
			}
		}
		
		//Antes de retornar, precisamos dar conhecimento dos processos do DebugManager global.
		sb.append(IDENT).append("<session id=\"" + GLOBAL_SESSION_ID + "\" active=\"" + globalDebugManager.isActive() + "\" paused=\"" + globalDebugManager.isPaused() + "\">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		sb.append(IDENT).append(IDENT).append(Functions.formatMessage("<host>{0}</host>\n", globalDebugManager.getHost())); //$NON-NLS-1$
		sb.append(IDENT).append(IDENT).append(Functions.formatMessage("<username>{0}</username>\n", globalDebugManager.getUserName())); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(IDENT).append(IDENT).append(Functions.formatMessage("<date>{0}</date>\n", DATE_FORMAT.format(globalDebugManager.getDate()))); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(IDENT).append(IDENT).append(Functions.formatMessage("<userAgent>{0}</userAgent>\n", globalDebugManager.getUserAgent())); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(IDENT).append("</session>\n"); //$NON-NLS-1$
		
		sb.append("</activeSessions>\n"); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	public static final int NOSTATUS = 0;
	public static final int STEPINTO = 1;
	public static final int RESUME = 2;
	public static final int RESUMEALL = 3;
	public static final int STOP = 4;
	public static final int STEPOVER = 5;
	public static final int STEPRETURN = 6;
	
	private WFRSystem system;                        
	private boolean active = false;
	private boolean developmentMode = false;
	private int currentStatus = NOSTATUS;
	
	public class BreakPointInfo
	{
		public String flowID;
		public String expressionID;
	}

	private Map<String, BreakPointInfo> breakPoints = new HashMap<String, BreakPointInfo>(0);
	private int stepBreak = -1;         // flag para parar breakpoint (step )
	private String sessionID = "";      //$NON-NLS-1$   // identificação da sessão
	private String host = "";           //$NON-NLS-1$   // host do cliente	 		
	private String username = "";       //$NON-NLS-1$   // usuário utilizado na sessão
	private String userAgent = "";      //$NON-NLS-1$   // userAgent
	private Date date = new Date();     // hora de entrada	 		
	private boolean global = false;     // se é o dg global

	
	private DebugManager(WFRSystem system)
	{
		this.system = system;
	}
	
	/*
	 * Retorna o RuleManager.
	 */
	private WFRRuleManager getRuleManager()
	{
		return system.getRuleManager();
	}
	
	/*
	 * Transforma uma String em um documento.
	 */
	private Document getDocument(String xml)
	{
		Document doc;
		try
		{
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml.trim()));

			SAXBuilder builder = new SAXBuilder();
			// entidades e DTDs externos não são carregados
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			doc = builder.build(is);
			return doc;
		}
		catch (Exception e)
		{
			logger.error("SYSTEM","GER",e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}	
	
	/*
	 * Ativa ou desativa o debug da sessão.
	 * 
	 * Quando o DebugManager for para um estado inativo, o primeiro rule em execução
	 * associado a esta sessão tem sua execução retomada.
	 */
	public synchronized String setActive(boolean active)
		throws Exception
	{
		if (!WFRSystem.isStudio()) 
			return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_UPGRADE_ENTERPRISE_VERSION, "1.2.0.88 .NET"), system.getResources());
		
		if ((active)&&(ProfileManager.getProfileManager(system, this.sessionID).isActive()))
		{
			return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_DEBUG_PROFILE_ON_ACTIVATION), system.getResources());
		}
		//Só é possível alterarmos o estado da sessão se estivermos em developmentMode = true
		if((!developmentMode)||(this.active == active))
			return ""; //$NON-NLS-1$
		
		this.active = active;
		
		//Somente teremos mais tratamento, se a sessão não estiver mais ativa
		if(!active)
		{
			Object[] runningRules = getRuleManager().getRunningRules();
			
			//Se existem rules em execução
			if(runningRules.length > 0)
			{ 
				//Retomamos o primeiro rule cuja sessão seja a deste DebugManager
				for(Object r : runningRules)
				{
					if(((WFRRule)r).getDebugManager().getSessionID().equals(sessionID)) 
					{ 
						((WFRRule)r).resumeAll(); 
						break;
					}
				}
			}
		}
		
		return ""; //$NON-NLS-1$
	}
	
	/*
	 * Retorna a variável active do DebugManager solicitado.
	 */
	public boolean isActive()
	{
		return active;
	}
	
	public String getJsonBreakPoints()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("["); //$NON-NLS-1$

		if ((isActive())&&(breakPoints.size() > 0))
		{
			boolean firstBreakPoint = true;
			for (BreakPointInfo bp : breakPoints.values())
			{
				if (firstBreakPoint)
					firstBreakPoint = false;
				else
					sb.append(", "); //$NON-NLS-1$

				sb.append("{flowId: \"").append(bp.flowID).append("\", ");                             //$NON-NLS-1$ //$NON-NLS-2$
				sb.append("expressionId: \"").append(bp.expressionID).append("\"}");                   //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		sb.append("]"); //$NON-NLS-1$

		return sb.toString();
	}
	
	/*
	 * Método de definição dos breakpoints.
	 */
	public void defineBreakPoints(String xmlBP)
	{
		//Somente se a sessão estiver ativa, poderemos definir os rules.
		if(!active) return;
		
		Document xmlDoc = getDocument(xmlBP);
				
		List itens = xmlDoc.getRootElement().getChildren("breakPoint"); //$NON-NLS-1$
		
		Map<String, BreakPointInfo> newBreakPoints = new HashMap<String, BreakPointInfo>(itens.size());
		for (Iterator iter = itens.iterator(); iter.hasNext();)
		{
			Element currentItem = (Element)iter.next();
			
			BreakPointInfo bp = new BreakPointInfo();
			bp.flowID = currentItem.getAttributeValue("flowID");           //$NON-NLS-1$
			bp.expressionID = currentItem.getAttributeValue("expressionID"); //$NON-NLS-1$
			
			newBreakPoints.put(bp.flowID + bp.expressionID, bp);
		}
		
		this.breakPoints = newBreakPoints;
	}
	
	
	/*
	 * Método responsável por verificar se o DebugManager tem um breakPoint.
	 */
	public boolean existsBreakPoint(int rid,String flowID,String expressionID)
	{
		//Somente se a sessão estiver ativa, poderemos capturar os breakpoints existentes
		if(!active) return false;
		
		return ((stepBreak==rid)||(this.breakPoints.containsKey(flowID + expressionID)));
	}
	
	
	/*
	 * Adiciona o rule à pilha de chamadas; se não for somente o resumo, inclui
	 * também suas entradas, variáveis e subfluxos.
	 */
	private void addRuleToCallStack(WFRRule rule, StringBuilder sb, String ident, boolean summaryOnly)
		throws Exception
	{
		sb.append(ident).append(Functions.formatMessage("<flow flowID=\"{0}\" rid=\"{1}\" currentExpression=\"{2}\" currentState=\"{3}\" target=\"{4}\" stepTime=\"{5}\"" + (summaryOnly ? "/" : "") + ">\n",  //$NON-NLS-1$ //$NON-NLS-2$
			Functions.stringToXMLString(rule.getRuleName()), 
			String.valueOf(rule.getRID()),
			Functions.stringToXMLString(rule.getLastAnalyzedBreakPointName()),
			rule.getStatusCode(),
			(rule instanceof WFRJSRule ? "client" : "server"), //$NON-NLS-1$ //$NON-NLS-2$
			String.valueOf(rule.getCurrentStepTime())));
		
		if (!summaryOnly)
		{
			sb.append(ident).append(IDENT).append("<inputs>\n"); //$NON-NLS-1$
			
			String[] inputs = rule.getInputNames();
			for (int i = 0; i < inputs.length; i++)
			{
				String inputName = inputs[i];
				
				Variant inputValue = rule.getVariableValueByName(inputName);
				Variant.VariantReducedInfo vri = inputValue.getReducedString();
					
				sb.append(ident).append(IDENT).append(IDENT);
				sb.append(Functions.formatMessage("<input id=\"{0}\" type=\"{1}\" reduced=\"{2}\" isNull=\"{3}\">{4}</input>\n", //$NON-NLS-1$
				Functions.stringToXMLString(inputName),
				inputValue.getType().getFlowName(),
				vri.reduced,
				inputValue.isNull(),
				Functions.stringToXMLString(vri.value)));
			}
			
			sb.append(ident).append(IDENT).append("</inputs>\n"); //$NON-NLS-1$
			sb.append(ident).append(IDENT).append("<variables>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			
			String[] variables = rule.getVariableNames();
			for (int i = 0; i < variables.length; i++)
			{
				String variableName = variables[i];
				
				Variant varValue = rule.getVariableValueByName(variableName); 
				Variant.VariantReducedInfo vri = varValue.getReducedString();
				
				sb.append(ident).append(IDENT).append(IDENT);
				sb.append(Functions.formatMessage("<variable id=\"{0}\" type=\"{1}\" reduced=\"{2}\" isNull=\"{3}\">{4}</variable>\n", //$NON-NLS-1$
				Functions.stringToXMLString(variableName),
				varValue.getType().getFlowName(),
				vri.reduced,
				varValue.isNull(),
				Functions.stringToXMLString(vri.value)));
			}
			
			sb.append(ident).append(IDENT).append("</variables>\n"); //$NON-NLS-1$
			sb.append(ident).append(IDENT).append("<subFlows>\n"); //$NON-NLS-1$

			Object[] children = rule.getChildren().toArray();
			for (int i = 0; i < children.length; i++)
			{
				WFRRule currentRule = (WFRRule)children[i];
				if(currentRule.getParent() == rule)
					addRuleToCallStack(currentRule, sb, ident + IDENT + IDENT, false);
			}
			
			sb.append(ident).append(IDENT).append("</subFlows>\n"); //$NON-NLS-1$
			sb.append(ident).append("</flow>\n"); //$NON-NLS-1$
		}
	}	
	
	public String getDebugInfo()
		throws Exception
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			sb.append("<?xml version=\"1.0\" encoding=\"").append(Settings.CHARSET).append("\"?>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("<debugInfo active=\"" + isActive() + "\" xml:space=\"preserve\">\n"); //$NON-NLS-1$ //$NON-NLS-2$

			sb.append("  ").append("<callStack>\n");   //$NON-NLS-1$ //$NON-NLS-2$

			//Somente se a sessão estiver ativa, temos debugInfo.
			if(active)
			{
				Object[] runningRules = getRuleManager().getRunningRules();
				
				//Somente são mostrados os rules sem rule pai e cujo statusId seja diferente de 1
				for (Object ruleObject : runningRules)
				{
					if((((WFRRule)ruleObject).getParent() == null)&&
					   (((WFRRule)ruleObject).getStatusId() != 1))
						addRuleToCallStack(((WFRRule)ruleObject), sb, "    ", false);  //$NON-NLS-1$
				}
			}
			
			sb.append("  ").append("</callStack>\n");   //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("</debugInfo>\n"); //$NON-NLS-1$
		}
		catch (Exception ex)
		{
			logger.debug(ex);
			throw ex;
		}
		
		return sb.toString();
	}
	
	/*
	 * Conforme visto o debug deve estar em pausa, para que seja retornado quais
	 * rules estão pausados.
	 */
	public String getDebugState()
		throws Exception
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version=\"1.0\" encoding=\"").append(Settings.CHARSET).append("\"?>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("<debugState>\n"); //$NON-NLS-1$
		
		if (active)
		{
			Object[] runningRules = getRuleManager().getRunningRules();
			
			//somente os rules com debug temos isPaused = true e queremos retornar estes
			for (Object ruleObject : runningRules)
			{
				if((((WFRRule)ruleObject).isPaused())&&
				   (((WFRRule)ruleObject).getDebugManager().getSessionID().equals(sessionID)))
					addRuleToCallStack(((WFRRule)ruleObject), sb, "  ", true);   //$NON-NLS-1$
			}
		}
		
		sb.append("</debugState>\n"); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	/*
	 * Retorna verdadeiro se o fluxo do DebugManager estiver pausado.
	 */
	public boolean isPaused()
	{
		if(active)
		{
			Object[] runningRules = getRuleManager().getRunningRules();
			
			//somente os rules com debug temos isPaused = true e queremos retornar estes
			for (Object ruleObject : runningRules)
			{
				if((((WFRRule)ruleObject).isPaused())&&
				   (((WFRRule)ruleObject).getDebugManager().getSessionID().equals(sessionID))) 
					return true;
			}
		}
		
		return false;
	}
	
	/* Remove o flag de parada do step */
	public void removeStepFlag()
	{
		this.stepBreak = -1;
		this.currentStatus = NOSTATUS;
	}
	
	/*
	 * Indica para qual o próximo passo que a execução deve ser realizada.
	 */
	public void defineNextDebugStep(int rid, int status)
		throws Exception
	{
		//Somente se a sessão estiver ativa, podemos definir o próximo passo.
		if(!active) return;
		
		/*
		 * Se o status for:
		 *  - StepInto 
		 *    Somente sairemos do modo StepInto, quando a action que está sendo executada for 
		 *    a id do rule relacionado ao passo (o stepBreak é setado com a id deste rule)
		 */
		//Definimos o estado atual
		this.currentStatus = status;
		
		//Obtemos a instância do rule que desejamos definir estado
		WFRRule rule = getRule(rid);
		if(rule == null) throw new DubugRuleNotFoundException("Rule not found");
		
		//Localizamos o rule de inicialização
		WFRRule root = rule.getRoot();
			
		switch(status)
		{
			case STEPINTO:
				this.stepBreak = root.getRID();
				
				if(rule != null) rule.resumeInto();
					
				break;
			case RESUME:	
				this.stepBreak = -1;
				
				if(rule != null) rule.resumeNext();
				
				break;
			case RESUMEALL:	
				this.stepBreak = -1;
					
				if(rule != null) rule.resumeAll();
			
				break;
			case STOP:
				this.stepBreak = -1;
					
				if(rule != null) rule.stop();
			
				break;
			case STEPOVER:
				this.stepBreak = root.getRID();
				
				if (rule != null) rule.resumeNextChild();

				break;
			case STEPRETURN:
				this.stepBreak = root.getRID();
					
				if (rule != null) rule.resumeCurrent();
					
				break;
		}
	}

	public void defineVariableValue(int rid, String variableName, String value, String type, String encoding, boolean isNull)
		throws Exception
	{
		//Somente se a sessão estiver ativa, podemos definir o valor de uma variável
		if(!active) return;
		
		WFRRule rule = getRule(rid);
		if (rule != null)
		{
			if(isNull || (value == null))
			    rule.setVariableValue(variableName, Variant.VARIANT_NULL);
			else if ("text/base64".equals(encoding) && value != null) 
				rule.setVariableValue(variableName, new Variant(Functions.getFromBase64(value)));
			else
				rule.setVariableValue(variableName, new Variant(WFRRuleType.get(type), value, false));
		}
	}
	
	/* Obtém o valor de uma variável. */ 
	public String getVariableValue(int rid, String variableName)
		throws Exception
	{
		//Somente se a sessão estiver ativa, podemos obter o valor de uma variável.
		if(active)
		{
			WFRRule rule = getRule(rid);
			if (rule != null) 
				return rule.getVariableValueByName(variableName).getXMLString();
		}
		
		return ""; //$NON-NLS-1$
	}
	
	/*
	 * Este método conterá apenas uma expressão, pois utilizamos o sessionId combinado com o nome do rule
	 * para podermos distinguir os processos.
	 */
	public boolean defineExpression(String xmlExp)
		throws Exception
	{
		//Somente se a sessão estiver ativa, podemos definir a expressão.
		if(!active) return false;
		
		DBConnection con = null;
		
		try
		{
			Document doc = Functions.parseXMLString(xmlExp, null, false);
	
			//Identificamos que existe o nodo /fmaker/global/rules/rule.
			XPath findRuleXpath = XPath.newInstance("/fmaker/global/rules/rule"); //$NON-NLS-1$
			Element ruleElement = (Element)findRuleXpath.selectSingleNode(doc.getRootElement());
			if (ruleElement != null)
			{
				con = system.getNewDBConnection();
				system.getRuleManager().createFromXML(con, doc.getRootElement(), sessionID);
			}
			
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			DBConnection.closeObject(con);
		}
	}
	
	/*
	 * Executa o rule solicitado anteriormente pelo defineExpression.
	 */
	public String runExpression(String ruleName, int ownerRid)
		throws Exception
	{
		//Somente se a sessão estiver ativa, podemos rodar o rule informado
		if(!active) return Variant.VARIANT_STRING_EMPTY.getXMLString();
		
		WFRRule rule = getRule(ownerRid);
		//Se encontrarmos o rule informado
		if (rule != null)
		{	
			WFRRule actualRule = system.getRuleManager().getRuleInstance(ruleName + sessionID, rule.connection, rule.getClient(), rule.fields);
			if (actualRule != null)
			{
				//antes de rodarmos a regra, precisamos posicionar o seu valores de currentVariables
				//a fim de que sejam utilizados pela regra na hora da execução.
				actualRule.setCurrentVariables(rule.getCurrentVariables());
				
				return actualRule.start(rule.getCurrentInputs()).getXMLString();
			}
		}
		
		return Variant.VARIANT_STRING_EMPTY.getXMLString();
	}

	/* Obtém a instância de um rule que está sendo debugado. */
	private WFRRule getRule(int rid)
	{
		WFRRule rule = null;
		try 
		{ 
			//Retornamos o rule indicado pelo rid, se estiver em execução
			rule = getRuleManager().getRunningRule(rid); 
		} 
		catch (Exception ex) 
		{ 
			
		}
		
		return rule;
	}
	

	/* Getters & Setters */
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String newHost)
	{
		//O valor de host para o debug global não é alterado.
		if(!global) this.host = newHost;
	}

	public String getUserName()
	{
		return username;
	}

	public void setUserName(String newUsername)
	{
		//O valor de userName para o debug global não é alterado.
		if(!global) this.username = newUsername;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date newDate)
	{
		//O valor da data para o debug global não é alterado.
		if(!global) this.date = newDate;
	}
	
	public String getSessionID()
	{
		return sessionID;
	}
	
	private void setSessionID(String sessionID)
	{
		this.sessionID = sessionID;
	}

	public boolean isDevelopmentMode()
	{
		return developmentMode;
	}

	public void setDevelopmentMode(boolean newDevelopmentMode)
		throws Exception
	{
		if (developmentMode != newDevelopmentMode)
		{
			if ((!newDevelopmentMode)&&(active)) 
				setActive(false);

			developmentMode = newDevelopmentMode;
		}
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String newUserAgent)
	{
		//O valor de userAgent para o debug global não é alterado.
		if(!global) this.userAgent = newUserAgent;
	}	
	
	public int getCurrentStatus()
	{
		return currentStatus;
	}
	
	public boolean isGlobal()
	{
		return global;
	}
	
	/**
	 * Valida que o acesso foi realizado por um dispositivo que está executando a Maker IDE. Caso o acesso não 
	 * possua o cabeçalho "User-Agent: Maker IDE", um WFRException é disparada.
	 * 
	 * @throws Exception
	 */
	public static void validateSecurity()
		throws Exception
	{
		HttpServletRequest req = HTMLInterface.CURRENT_REQUEST.get();
		if (req != null)
		{
			if (!MAKER_USER_AGENT.equals(req.getHeader("User-Agent"))) //$NON-NLS-1$
				throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
		}
		else
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
	}

	public WFRSystem getSystem()
	{
		return system;
	}

	public void setSystem(WFRSystem system)
	{
		this.system = system;
	}
	
	public class DubugRuleNotFoundException extends Exception
	{
		private static final long serialVersionUID = 1604543753634885025L;

		public DubugRuleNotFoundException(String message)
		{
			super(message);
		}
	}
}
