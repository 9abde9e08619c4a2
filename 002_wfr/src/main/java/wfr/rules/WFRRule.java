package wfr.rules;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.TIMESTAMP;

import wfr.com.CommandLineSystem;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.com.WebrunSocket;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public abstract class WFRRule implements Cloneable, Callable<Variant>
{
	protected final static int PAUSE_SLEEP = 1000;
	public static final int RUNNING = 0;
	public static final int STOPPED = 1;
	public static final int PAUSED = 2;

	public static final Variant[] BLANK_VARIANTS = new Variant[]
	{};

	private static int stackLevel = 0;

	private static Logger logger = Logger.getLogger(WFRRule.class);

	private DebugManager debugManager;
	private ProfileManager profileManager;
	private ProfileManager.ProfileFlow profileFlow;

	protected DBConnection connection;
	protected WFRFormData fields;
	protected WFRRuleClient client;
	protected WFRRuleManager manager;
	protected WFRRuleMetaData metaData;
	protected String ruleName;
	protected List<Object> openedResultSetList;
	protected boolean interrupted = false;
	protected boolean paused = false;
	protected boolean resumedAll = false;
	protected boolean resumedCurrent = false;
	protected boolean resumedNextChild = false;
	protected boolean running = false;
	protected Date startTime, endTime;
	protected boolean developmentMode;
	protected Variant[] currentVariables;
	protected String[] variableNames;
	protected Variant[] currentInputs;
	protected String[] inputNames;
	protected int status = WFRRule.STOPPED;
	protected WFRRule parent;
	protected List<WFRRule> children = Collections.synchronizedList(new ArrayList<WFRRule>());
	protected List<WFRRule> notifyEndListeners;
	protected String breakPointName = "";
	protected String lastAnalyzedBreakPointName;
	protected Long debugStepProfileTime;
	protected Long currentDebugStepTime;
	protected HashMap<String, WFRRule> called = new HashMap<String, WFRRule>();
	protected HashMap<String, Object> attributes;
	protected static Map<String, Variant> globalVars;
	protected static long defaultTimeout;
	protected long maxExecutionTime = defaultTimeout;
	private Variant[] inputs;
	public static Object DOTNET_WRAPPER_CLASS;
	protected Resources resources;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected FlowAuditTime flowAuditTime;
	protected boolean audit;
	protected long subflowsTime;

	public ProfileManager.ProfileFlow getProfileFlow()
	{
		return profileFlow;
	}
	static
	{
		defaultTimeout = WFRConfig.config().getInt("Sessao", "RuleTimeout");
		if (defaultTimeout <= 0)
		{
			defaultTimeout = 60;
		}
		globalVars = Collections.synchronizedMap(new HashMap<String, Variant>());
	}

	public void setProfileFlow(ProfileManager.ProfileFlow profileFlow)
	{
		this.profileFlow = profileFlow;
	}

	/**
	 * Seta o valor de um atributo de sessão.
	 *
	 * @param _key
	 * @param _value
	 * @param _global
	 * @throws Exception
	 */
	protected final Variant ebfSetSessionAttribute(Variant _key, Variant _value, Variant _global) throws Exception
	{
		Variant r;
		boolean is_global = _global.getBoolean();
		if (manager.getSys() instanceof CommandLineSystem)
		{
			is_global = true;// em sessões CommandLienSystem só pode ser possível salvar global
		}
		String key = _key.toString();
		if ((r = ebfGetSessionAttribute(_key, _global)) == null)
		{
			r = Variant.VARIANT_NULL;
		}
		if (is_global)
		{
			globalVars.put(key, _value);
		}
		else
		{
			client.setAttribute(key, _value.getObject());
		}
		return r;
	}

	/**
	 * Seta o valor de um atributo global de sessão
	 *
	 * @param _key
	 * @param _value
	 */
	public final static Variant setGlobalSessionAttribute(Variant _key, Variant _value)
	{
		Variant r;
		String key = _key.toString();
		if ((r = getGlobalSessionAttribute(_key)) == null)
		{
			r = Variant.VARIANT_NULL;
		}
		globalVars.put(key, _value);
		return r;
	}

	/**
	 * Retorna o valor de um atributo de sessão.
	 *
	 * @param _key
	 *            O indicador através do qual o atributo será acessado.
	 * @param _global
	 *            Se TRUE acessa um atributo global, senão acessa somente
	 *            para a sessão atual.
	 */
	protected final Variant ebfGetSessionAttribute(Variant _key, Variant _global) throws Exception
	{
		boolean is_global = _global.getBoolean();
		if (manager.getSys() instanceof CommandLineSystem)
		{
			is_global = true;// em sessões CommandLienSystem só pode ser possível salvar global
		}
		// Garante que _key seja String.
		Variant r = null;
		if (is_global)
		{
			r = globalVars.get(_key.toString());
		}
		else
		{
			r = VariantPool.get(client.getAttribute(_key.toString()));
		}
		if (r == null)
		{
			r = Variant.VARIANT_NULL;
		}
		return r;
	}

	/**
	 * Devolve o valor de um atributo global de sessão
	 *
	 * @param _key
	 */
	public final static Variant getGlobalSessionAttribute(Variant _key)
	{
		Variant r = globalVars.get(_key.toString());
		if (r == null)
		{
			r = Variant.VARIANT_NULL;
		}
		return r;
	}

	/**
	 * Remove um atributo de sessão.
	 *
	 * @param _key
	 * @param _global
	 * @throws Exception
	 */
	protected final Variant ebfRemoveSessionAttribute(Variant _key, Variant _global) throws Exception
	{
		Variant r = ebfGetSessionAttribute(_key, _global);
		if (_global.getBoolean() || manager.getSys() instanceof CommandLineSystem)
		{
			globalVars.remove(_key.toString());
		}
		else
		{
			client.removeAttribute(_key.getString());
		}
		if (r == null)
		{
			r = Variant.VARIANT_NULL;
		}
		return r;
	}

	/**
	 * Remove um atributo global de sessão
	 *
	 * @param _key
	 * @return O valor do atributo removido
	 */
	public final static Variant removeGlobalSessionAttribute(Variant _key)
	{
		Variant r = getGlobalSessionAttribute(_key);
		globalVars.remove(_key.toString());
		if (r == null)
		{
			r = Variant.VARIANT_NULL;
		}
		return r;
	}

	/**
	 * Cria uma nova instância da rule a partir desta instância, usada como protótipo.
	 */
	public WFRRule getNewInstance(WFRRuleManager _manager, DBConnection _db, WFRRuleClient _client, WFRFormData _fields) throws CloneNotSupportedException
	{
		WFRRule r = (WFRRule) this.clone();
		r.create(_manager, _db, _client, _fields);
		return r;
	}

	protected final Variant ebfGridSetPagination(Variant _form, Variant _component, Variant _pagination) throws Exception
	{
		if (_form != Variant.VARIANT_NULL)
		{
			WFRForm f = getSystem().getFormByGuid(_form.getString());
			WFRComponent c = f.getComponentByName(_component.getString());
			if (c != null && c.getType() == 'G')
			{
				HTMLInterface.CURRENT_REQUEST.get().getSession().setAttribute("paging_" + f.getGuid() + "_" + c.getName(), _pagination.getObject());
			}
		}
		return Variant.VARIANT_NULL;
	}

	/** Construtor padrão */
	@Deprecated
	public WFRRule()
	{
		metaData = new WFRRuleMetaData();
	}

	public WFRRuleMetaData getMetaData()
	{
		return metaData;
	}

	protected void closeDBObject(Object _o)
	{
		DBConnection.closeObject(_o);
		openedResultSetList.remove(_o);
		if (parent != null)
		{
			parent.closeDBObject(_o);
		}
	}

	/**
	 * Seta o valor de uma variável da regra.
	 *
	 * @param _name
	 *            O nome da variável.
	 * @param _value
	 *            O valor da variável.
	 */
	public void setVariableValue(String _name, Variant _value) throws WFRRuleException
	{
		int idx = -1;
		boolean found = false;
		boolean isInput = false;
		if (variableNames != null)
		{
			for (idx = 0; idx < variableNames.length; idx++)
			{
				if (variableNames[idx].equals(_name))
				{
					found = true;
					break;
				}
			}
		}
		if (!found && inputNames != null)
		{
			for (idx = 0; idx < inputNames.length; idx++)
			{
				if (inputNames[idx].equals(_name))
				{
					isInput = true;
					break;
				}
			}
		}

		if (found)
		{
			currentVariables[idx] = _value;
		}
		else if (isInput)
		{
			currentInputs[idx] = _value;
		}
		else
		{
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND, _name, ruleName);
		}
	}

	/**
	 * Recupera o valor de uma variável em tempo de execução.
	 *
	 * @param _name
	 *            O(s) nome(s) da(s) variável(is).
	 * @return O valor da variável.
	 */
	public Variant getVariableValueByName(String _name) throws WFRRuleException
	{
		int idx = -1;
		boolean found = false;
		boolean isInput = false;
		if (variableNames != null)
		{
			for (idx = 0; idx < variableNames.length; idx++)
			{
				if (variableNames[idx].equals(_name))
				{
					found = true;
					break;
				}
			}
		}
		if (!found && inputNames != null)
		{
			for (idx = 0; idx < inputNames.length; idx++)
			{
				if (inputNames[idx].equals(_name))
				{
					isInput = true;
					break;
				}
			}
		}

		Variant value;
		if (found)
		{
			value = currentVariables[idx];
		}
		else if (isInput && currentInputs.length > idx)
		{
			value = currentInputs[idx];
		}
		else
		{
			stop();
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND, _name, ruleName);
		}
		return value;
	}

	protected void setAttribute(String _idx, Object _o)
	{
		if (attributes == null)
		{
			attributes = new HashMap<String, Object>();
		}
		attributes.put(_idx, _o);
	}

	protected Object getAttribute(String _idx)
	{
		return attributes == null ? null : attributes.get(_idx);
	}

	protected Object removeAttribute(String _idx)
	{
		return attributes == null ? null : attributes.remove(_idx);
	}

	/**
	 * Processa o texto substituindo as marcações &lt;%= %&gt; pelos valores das
	 * variáveis e as marcações &lt;% %&gt; por chamadas que leem as variáveis.
	 *
	 * @param _rule
	 *            A regra a ser executada.
	 * @param _text
	 *            O texto.
	 * @return O texto processado.
	 */
	protected final String parseJavaContent(WFRRule _rule, String _text) throws Exception
	{
		StringBuffer buffer = new StringBuffer();
		Pattern pattern = Pattern.compile("<%=([^%]+)%>");

		Matcher matcher = pattern.matcher(_text);
		while (matcher.find())
		{
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(_rule.getVariableValueByName(matcher.group(1)).toString()));
		}
		matcher.appendTail(buffer);
		_text = buffer.toString();
		buffer = new StringBuffer();
		pattern = Pattern.compile("<%([^%]+)%>");
		matcher = pattern.matcher(_text);
		while (matcher.find())
		{
			matcher.appendReplacement(buffer, "((WFRRule) INPUT[0].getObject()).getVariableValueByName(\"$1\")");
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * Construtor padrão.
	 *
	 * @param _db
	 *            A conexão com o banco de dados.
	 * @param _client
	 *            O cliente onde a regra está sendo executada.
	 */
	public WFRRule(WFRRuleManager _manager, DBConnection _db, WFRRuleClient _client, WFRFormData _fields)
	{
		this();
		create(_manager, _db, _client, _fields);
	}

	public void create(WFRRuleManager _manager, DBConnection _db, WFRRuleClient _client, WFRFormData _fields)
	{
		connection = _db;
		client = _client;
		fields = _fields;
		manager = _manager;
		resources = manager.getSys().getResources();
		audit = Functions.stringToBoolean(WFRConfig.config().get("Sessao", "AuditarTempoFluxos"));
		if (audit)
		{
			flowAuditTime = new FlowAuditTime(this);
		}
	}

	protected final Variant callRule(WFRRule _parent, String ruleName, boolean _development, List<Variant> _inputs) throws Exception
	{
		return callRule(_parent, ruleName, _development, _inputs.toArray(new Variant[_inputs.size()]));
	}

	/**
	 * Executa uma regra a partir de outra.
	 *
	 * @param ruleName
	 *            O nome da regra a ser executada
	 * @param _development
	 *            Se TRUE modo de desenvolvimento. Neste modo, a regra não é
	 *            guardada entre as regras já chamadas.
	 * @param _inputs
	 *            Os parâmetros de entrada da regra.
	 */
	protected final Variant callRule(WFRRule _parent, String ruleName, boolean _development, Variant... _inputs) throws Exception
	{
		setDevelopmentMode(_development);
		if (_parent != null && _parent.getRuleName().equals(ruleName) && !_development)
		{
			return run(_inputs);
		}
		else
		{
			WFRRule r = this.called.get(ruleName);
			if (r == null)
			{
				r = manager.getRuleClass(ruleName, client, connection, fields, _development);
				if (!_development)
				{
					this.called.put(ruleName, r);
				}
			}
			r.setParent(_parent);
			r.setRequest(request);
			r.setResponse(response);
			r.setResources(resources);
			r.setSubflowsTime(0);
			if (resumedAll)
			{
				r.resumeAll();
			}
			if (resumedCurrent)
			{
				r.resumeCurrent();
			}
			if (resumedNextChild)
			{
				r.resumeCurrent();
			}
			Variant returnVar = r.start(_inputs);
			removeResumeNextChild();
			return returnVar;
		}
	}

	public final void addParentRunningRule(WFRRule r) throws Exception
	{
		setParent(r);
		addNotifyEndListener(r);
		if (r.resumedAll)
		{
			resumeAll();
		}
		if (r.resumedCurrent)
		{
			resumeCurrent();
		}
		if (r.resumedNextChild)
		{
			resumeCurrent();
		}
	}

	protected void removeResumeNextChild()
	{
		if (resumedNextChild)
		{
			resumedNextChild = false;
			cleanResumeCurrent();
		}

	}

	protected synchronized void addNotifyEndListener(WFRRule r)
	{
		if (notifyEndListeners == null)
		{
			notifyEndListeners = new ArrayList<WFRRule>(1);
		}
		notifyEndListeners.add(r);
	}

	protected void notifyEndListener(WFRRule r)
	{
		removeResumeNextChild();
	}

	protected final Variant callRule(WFRRule _parent, String ruleName, boolean _development) throws Exception
	{
		return callRule(_parent, ruleName, _development, (Variant[]) null);
	}

	/**
	 * Inicializa e executa a regra.
	 *
	 * @return O retorno da regra.
	 */
	public final Variant start(Variant... _inputs) throws Exception
	{
		// seta os recursos
		Resources.setThreadResources(resources);
		HTMLInterface.CURRENT_REQUEST.set(request);
		HTMLInterface.CURRENT_RESPONSE.set(response);
		// Atualiza variáveis gerenciais
		stackLevel++;
		logger.info("SYSTEM", getSystem().getCode(), "Regra iniciada [" + stackLevel + "]: " + getRuleName(), "Inicio: " + new Date());
		try
		{
			interrupted = false;
			running = true;
			status = RUNNING;
			if (parent == null)
			{
				startDebugStepProfile();
			}
			openedResultSetList = new ArrayList<Object>();
			startTime = new Date();
			notifyStart(this);
			return run(_inputs);
		}
		finally
		{
			end();
		}
	}

	public final Variant start() throws Exception
	{
		return start((Variant[]) null);
	}

	/**
	 * Para a regra caso ela esteja sendo executada.
	 */
	public void stop()
	{
		if (interrupted)
		{
			return;
		}
		interrupted = true;
		synchronized (this.children)
		{
			for (WFRRule r : this.children)
			{
				r.stop();
			}
		}
	}

	protected final void setTimeout(long timeout)
	{
		maxExecutionTime = timeout;
	}

	/**
	 * Pausa a execução da regra e sinaliza para que a depuração seja iniciada.
	 *
	 * @param _value
	 *            É retornado ao final da depuração deste ponto.
	 * @param _name
	 *            O nome da depuração
	 */
	protected final Variant breakPoint(Variant _value, Variant _name) throws Exception
	{
		if (developmentMode && !resumedAll && !resumedCurrent)
		{
			status = PAUSED;
			breakPointName = "";
			if (_name != null)
			{
				breakPointName = _name.toString();
			}
			markCurrentDebugStepTime();
			paused = true;
			while (paused)
			{
				try
				{
					Thread.sleep(PAUSE_SLEEP);
				}
				catch (Exception e)
				{
					stop();
				}
				checkInterrupt();
			}
			startDebugStepProfile();
		}
		return _value;
	}

	/**
	 * Devolve o gerenciador de depuração da sessão.
	 *
	 * @return O gerenciador.
	 */
	protected final DebugManager getDebugManager()
	{
		if (debugManager == null)
		{
			debugManager = DebugManager.getDebugManager(client.getSessionID(), client.getSystem());
		}
		return debugManager;
	}

	/**
	 * Devolve o gerenciador de profile da sessão.
	 *
	 * @return O gerenciador.
	 */
	protected final ProfileManager getProfileManager()
	{
		if (profileManager == null)
		{
			profileManager = ProfileManager.getProfileManager(client.getSystem(), client.getSessionID());
		}
		return profileManager;
	}

	/**
	 * Verifica se existe um ponto de depuração com o nome informado e, caso
	 * exista, pausa a regra nele.
	 *
	 * @param _name
	 * @param _value
	 * @throws Exception
	 */
	public Variant debug(Variant _name, Variant _value) throws Exception
	{
		if (developmentMode && !resumedAll && !resumedCurrent)
		{
			lastAnalyzedBreakPointName = _name.getString();
			WFRRule r = getRoot();
			if (getDebugManager().existsBreakPoint(r.getRID(), ruleName, _name.toString()))
			{
				breakPoint(Variant.VARIANT_NULL, _name);
			}
		}
		return Variant.VARIANT_NULL;
	}

	/**
	 * Resume a execução da regra para o próximo gatilho.
	 */
	public final void resumeNext()
	{
		paused = false;
		status = RUNNING;
	}

	public final void resumeInto()
	{
		paused = false;
		resumedNextChild = false;
		status = RUNNING;
	}

	/**
	 * Executa todas as próximas linhas em todas as sub-rotinas como se não
	 * tivesse nenhum breakPoint.
	 */
	public final void resumeAll()
	{
		if (resumedAll)
		{
			return;
		}
		if (this.parent != null)
		{
			this.parent.resumeAll();
		}
		resumedAll = true;
		for (WFRRule r : this.children)
		{
			r.resumeAll();
		}
		paused = false;
		status = RUNNING;
	}

	public final void resumeNextChild()
	{
		resumedNextChild = true;
		paused = false;
		status = RUNNING;
	}

	/**
	 * Pula para a próxima linha da sub-rotina. Neste caso, a próxima linha da
	 * sub-rotina será executada e então a depuração será retomada.
	 */
	public final void resumeCurrent()
	{
		resumedCurrent = true;
		paused = false;
		status = RUNNING;
	}

	private final void cleanResumeCurrent()
	{
		if (resumedCurrent)
		{
			resumedCurrent = false;
			for (WFRRule r : this.children)
			{
				r.cleanResumeCurrent();
			}
		}
	}

	/**
	 * Verifica se está pausada ou não.
	 *
	 * @return Indica se está pausada ou não.
	 */
	public final boolean isPaused()
	{
		return paused;
	}

	/**
	 * Devolve as variáveis atuais.
	 *
	 * @return As variáveis atuais.
	 */
	public final Variant[] getCurrentVariables()
	{
		return currentVariables == null ? BLANK_VARIANTS : currentVariables;
	}

	/**
	 * Seta as variáveis atuais.
	 *
	 * @param VARIANTS
	 */
	public void setCurrentVariables(Variant[] VARIANTS)
	{
		currentVariables = VARIANTS == null ? BLANK_VARIANTS : VARIANTS;
	}

	/**
	 * Devolve as variáveis de entrada.
	 *
	 * @return As variáveis de entrada.
	 */
	public final Variant[] getCurrentInputs()
	{
		return currentInputs == null ? BLANK_VARIANTS : currentInputs;
	}

	/**
	 * Retorna o status atual da regra.
	 *
	 * @return O status da rule.
	 */
	public final String getStatus()
	{
		String r = "Desconhecido";
		switch (status)
		{
			case RUNNING:
				r = "Executando";
				break;
			case STOPPED:
				r = "Parado";
				break;
			case PAUSED:
				r = "Pausado";
				break;
		}
		return r;
	}

	public final String getStatusCode()
	{
		String r = "unknow";
		switch (status)
		{
			case RUNNING:
				r = "running";
				break;
			case STOPPED:
				r = "stopped";
				break;
			case PAUSED:
				r = "paused";
				break;
		}
		return r;
	}

	public final int getStatusId()
	{
		return status;
	}

	/**
	 * Faz ações de finalização da regra.
	 */
	protected final void end()
	{
		status = STOPPED;
		running = false;
		endTime = new Date();
		if (parent == null)
		{
			for (Object o : this.openedResultSetList)
			{
				DBConnection.closeObject(o);
			}
		}
		else
		{
			for (Object o : this.openedResultSetList)
			{
				parent.openedResultSetList.add(o);
			}
		}
		if (audit)
		{
			this.flowAuditTime.process();
			long totalTime = this.getEndTime().getTime() - this.getStartTime().getTime();
			if (this.getParent() != null)
			{
				this.getParent().incSubflowsTime(totalTime);
			}
		}
		openedResultSetList.clear();
		notifyEnd(this);
		logger.info("SYSTEM", getSystem().getCode(), "Regra finalizada [" + stackLevel + "]: " + getRuleName(), "Fim: " + endTime);
		stackLevel--;
		if (parent == null)
		{
			getDebugManager().removeStepFlag();
		}
		parent = null;
		if (children != null)
		{
			children.clear();
		}
		if (notifyEndListeners != null)
		{
			notifyEndListeners.clear();
		}
		if (called != null)
		{
			called.clear();
		}
		request = null;
		response = null;
	}

	public abstract Variant run(Variant... _inputs) throws Exception;

	public Variant run() throws Exception
	{
		return run((Variant[]) null);
	}

	/**
	 * Retorna os dados na aplicação.
	 *
	 * @return Os dados na aplicação.
	 */
	public WFRData getData()
	{
		return client.getData();
	}

	/**
	 * Retorna o sistema na aplicação.
	 *
	 * @return Os sistema na aplicação.
	 */
	public WFRSystem getSystem()
	{
		return client.getSystem();
	}

	/**
	 * Retorna o cliente na aplicação.
	 *
	 * @return Os cliente na aplicação.
	 */
	public WFRRuleClient getClient()
	{
		return client;
	}

	/**
	 * Retorna o horário de início da regra.
	 *
	 * @return o horário de início da regra.
	 */
	public Date getStartTime()
	{
		return startTime;
	}

	/**
	 * Retorna o horário de término da regra.
	 *
	 * @return o horário de término da regra.
	 */
	public Date getEndTime()
	{
		return endTime;
	}

	public long getSubflowsTime()
	{
		return subflowsTime;
	}

	public void setSubflowsTime(long subflowsTime)
	{
		this.subflowsTime = subflowsTime;
	}

	public void incSubflowsTime(long time)
	{
		subflowsTime += time;
	}

	/**
	 * Atualiza o nome da regra em execução.
	 *
	 * @param _ruleName
	 *            O nome da regra.
	 */
	public void setRuleName(String _ruleName)
	{
		ruleName = _ruleName;
	}

	/**
	 * Atualiza o modo de desenvolvimento da regra em execução.
	 *
	 * @param _development
	 *            O modo de desenvolvimento da regra.
	 */
	public void setDevelopmentMode(boolean _development)
	{
		developmentMode = _development;
	}

	/**
	 * Altera a regra que chamou esta regra.
	 *
	 * @param _parent
	 *            A regra parent.
	 */
	public void setParent(WFRRule _parent)
	{
		parent = _parent;
	}

	/**
	 * Retorna o nome da regra.
	 */
	public String getRuleName()
	{
		return ruleName;
	}

	/**
	 * Devolve o RID da instância a partir do hashCode.
	 */
	public int getRID()
	{
		return Math.abs(hashCode());
	}

	/**
	 * Indica se a regra está em execução.
	 */
	public final boolean isRunning()
	{
		return running;
	}

	/**
	 * Indica se a regra está em modo de desenvolvimento.
	 *
	 * @return O modo de desenvolvimento.
	 */
	public boolean isDevelopmentMode()
	{
		return developmentMode;
	}

	/**
	 * Devolve a regra parent desta regra.
	 *
	 * @return A regra parent.
	 */
	public WFRRule getParent()
	{
		return parent;
	}

	public List<WFRRule> getChildren()
	{
		return children;
	}

	/**
	 * Registra o início de uma regra no gerenciador e nas regras ancestrais.
	 *
	 * @param _rule
	 *            A regra iniciada.
	 */
	private void notifyStart(WFRRule _rule)
	{
		manager.addRunningRule(this);
		if (parent != null)
		{
			parent.notifyStart(_rule);
		}
		if (_rule != this)
		{
			children.add(_rule);
		}
	}

	private void notifyEnd(WFRRule _rule)
	{
		if (_rule != this)
		{
			children.remove(_rule);
		}
		if (parent != null)
		{
			parent.notifyEnd(_rule);
		}
		if (status == WFRRule.STOPPED && children.size() == 0)
		{
			manager.removeRunningRule(this);
		}
		if (notifyEndListeners != null)
		{
			for (WFRRule r : notifyEndListeners)
			{
				r.notifyEndListener(this);
			}
			notifyEndListeners.clear();
			notifyEndListeners = null;
		}
	}

	/**
	 * Devolve o nome das variáveis da rule.
	 *
	 * @return O array de objetos contendo os nomes das variáveis.
	 */
	public String[] getVariableNames()
	{
		return variableNames;
	}

	/**
	 * Devolve o nome das variáveis de entrada da rule.
	 *
	 * @return O array de objetos contendo os nomes das variáveis de entrada.
	 */
	public String[] getInputNames()
	{
		return inputNames;
	}

	/**
	 * Devolve o nome do breakPoint atual.
	 *
	 * @return O nome do breakPoint atual.
	 */
	public String getBreakPointName()
	{
		return this.breakPointName;
	}

	/** Verifica se deve interromper a execução */
	protected final void checkInterrupt() throws Exception
	{
		if (interrupted)
		{
			throw new WFRException(ExceptionMessage.ERROR_ADMINISTRATOR_STOPPED_RULE_EXECUTION, this.ruleName);
		}
	}

	/** Soma os valores */
	protected final Variant oprAddLong(Variant... _variants) throws Exception
	{
		Long aux = 0L;
		for (Variant _variant : _variants)
		{
			aux += _variant.getLong();
		}
		return new Variant(aux);
	}

	/** Soma os valores */
	protected final Variant oprAddDouble(Variant... _variants) throws Exception
	{
		Double aux = 0.0;
		for (Variant _variant : _variants)
		{
			aux += _variant.getDouble();
		}
		return new Variant(aux);
	}

	/** Subtrai do primeiro valor os demais */
	protected final Variant oprSubtractLong(Variant... _variants) throws Exception
	{
		Long aux = _variants[0].getLong();
		for (int i = 1; i < _variants.length; i++)
		{
			Variant _variant = _variants[i];
			aux -= _variant.getLong();
		}
		return new Variant(aux);
	}

	/** Subtrai do primeiro valor os demais */
	protected final Variant oprSubtractDouble(Variant... _variants) throws Exception
	{
		Double aux = _variants[0].getDouble();
		for (int i = 1; i < _variants.length; i++)
		{
			Variant _variant = _variants[i];
			aux -= _variant.getDouble();
		}
		return new Variant(aux);
	}

	/** Multiplica os valores */
	protected final Variant oprMultiplyLong(Variant... _variants) throws Exception
	{
		Long aux = 1L;
		for (Variant _variant : _variants)
		{
			aux *= _variant.getLong();
		}
		return new Variant(aux);
	}

	/** Multiplica os valores */
	protected final Variant oprMultiplyDouble(Variant... _variants) throws Exception
	{
		if (this.getSystem().multiplyUsingHighPrecisionValue())
		{
			BigDecimal bigAux = BigDecimal.valueOf(1.0);
			for (Variant _variant : _variants)
			{
				bigAux = bigAux.multiply(BigDecimal.valueOf(_variant.getDouble()));
			}
			return new Variant(bigAux.doubleValue());
		}
		else
		{
			Double aux = 1.0;
			for (Variant _variant : _variants)
			{
				aux *= _variant.getDouble();
			}
			return new Variant(aux);
		}
	}

	/** Ebf Date Sum Day */
	protected final Variant ebfDateSumDay(Variant... _variants) throws Exception
	{
		Date aux = _variants[0].getDate();
		Calendar cauxDate = Calendar.getInstance();
		cauxDate.setTime(aux);
		Calendar cTemp = Calendar.getInstance();
		for (int i = 1; i < _variants.length; i++)
		{
			Variant _variant = _variants[i];
			cTemp.setTime(_variant.getDate());
			cauxDate.add(Calendar.DAY_OF_MONTH, cTemp.get(Calendar.DATE));
		}
		return new Variant(cauxDate.getTime());
	}

	/** Ebf Date Subtract Day */
	protected final Variant ebfDateSubtractDay(Variant... _variants) throws Exception
	{
		Date aux = _variants[0].getDate();
		Calendar cauxDate = Calendar.getInstance();
		cauxDate.setTime(aux);
		Calendar cTemp = Calendar.getInstance();
		for (int i = 1; i < _variants.length; i++)
		{
			Variant _variant = _variants[i];
			cTemp.setTime(_variant.getDate());
			cauxDate.add(Calendar.DAY_OF_MONTH, -cTemp.get(Calendar.DATE));
		}
		return new Variant(cauxDate.getTime());
	}

	/** Ebf Date Subtract Month */
	protected final Variant ebfDateSubtractMonth(Variant... _variants) throws Exception
	{
		Date aux = _variants[0].getDate();
		Calendar cauxDate = Calendar.getInstance();
		cauxDate.setTime(aux);
		Calendar cTemp = Calendar.getInstance();
		for (int i = 1; i < _variants.length; i++)
		{
			Variant _variant = _variants[i];
			cTemp.setTime(_variant.getDate());
			cauxDate.add(Calendar.MONTH, -(cTemp.get(Calendar.MONTH) + 1));
		}
		return new Variant(cauxDate.getTime());
	}

	/** Ebf Date Subtract Year */
	protected final Variant ebfDateSubtractYear(Variant... _variants) throws Exception
	{
		Date aux = _variants[0].getDate();
		Calendar cauxDate = Calendar.getInstance();
		cauxDate.setTime(aux);
		Calendar cTemp = Calendar.getInstance();
		for (int i = 1; i < _variants.length; i++)
		{
			Variant _variant = _variants[i];
			cTemp.setTime(_variant.getDate());
			cauxDate.add(Calendar.YEAR, -cTemp.get(Calendar.YEAR));
		}
		return new Variant(cauxDate.getTime());
	}

	protected final Variant oprIF(Variant _condition, Variant _then, Variant _else) throws Exception
	{
		return _condition.getBoolean() ? _then : _else;
	}

	protected String replaceFirst(String _haystack, String _needle, String _reeplace)
	{
		StringBuilder haystack = new StringBuilder(_haystack);
		int index = haystack.indexOf(_needle);
		int endIndex = index + _needle.length();
		if (index >= 0 && endIndex <= haystack.length())
		{
			haystack.replace(index, endIndex, _reeplace);
		}
		return haystack.toString();
	}

	protected String replaceAll(String _haystack, String _needle, String _reeplace)
	{
		int start = 0;
		int extra = 0;
		StringBuilder haystack = new StringBuilder(_haystack);
		int index;
		while ((index = haystack.indexOf(_needle, start)) != -1)
		{
			int endIndex = index + _needle.length();
			extra = _reeplace.length();
			start = index + extra;
			if (index >= 0 && endIndex <= haystack.length())
			{
				haystack.replace(index, endIndex, _reeplace);
			}
		}
		return haystack.toString();
	}

	protected Variant getFromDate(Variant _input, int _field) throws Exception
	{
		Variant r = Variant.VARIANT_NULL;
		Date _date = _input.getDate();
		if (_date != null)
		{
			Calendar caux = Calendar.getInstance();
			caux.setTime(_date);
			long v = caux.get(_field);
			if (_field == Calendar.MONTH)
			{
				v++;
			}
			r = new Variant(v);
		}
		return r;
	}

	/**
	 * Procura o componente de fm formulário através do formulário e nome do componente
	 *
	 * @param _form
	 * @param _component
	 * @return
	 */
	protected final WFRComponent findComponent(String _form, String _component)
	{
		WFRForm fData = this.client.getSystem().getFormByGuid(_form);
		if (fData != null)
		{
			WFRComponent c_tt = fData.getComponentByName(_component);
			if (c_tt != null)
			{
				return c_tt;
			}
		}
		return null;
	}

	protected boolean hasData(ResultSet rs) throws Exception
	{
		return DBConnection.resultSetHasData(rs);
	}

	/** Seleciona o campo do banco de dados, fecha o result set e retorna o valor do campo das tabelas */
	protected final Variant ebfSQLFieldCloseRS(Variant _rs, Variant _field) throws Exception
	{
		Variant r = Variant.VARIANT_NULL;
		ResultSet rs = null;
		try
		{
			rs = _rs.getResultSet();
			if (hasData(rs))
			{
				Object value = rs.getObject(_field.getString());
				if (value instanceof TIMESTAMP)
				{
					r = VariantPool.get(((TIMESTAMP) value).dateValue());
				}
				else
				{
					r = VariantPool.get(value);
				}
			}
		}
		finally
		{
			closeDBObject(rs);
			_rs.setResultSet(null);
		}
		return r;
	}

	/** Fecha o result set e verifica se tem mais resultados de acordo com o objeto interno */
	protected final Variant ebfSQLEOFCloseRS(Variant _rs) throws Exception
	{
		ResultSet rs = null;
		Variant r;
		try
		{
			rs = _rs.getResultSet();
			r = VariantPool.get(hasData(rs));
		}
		finally
		{
			closeDBObject(rs);
			_rs.setResultSet(null);
		}
		return r;
	}

	protected final Variant doNothing(final Variant dummy)
	{
		return dummy;
	}

	protected final void validateDBConnectionData(String _host, String _login) throws WFRRuleException
	{
		if (_host == null || _host.trim().length() == 0)
		{
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName, new ExceptionMessage[]
			{ ExceptionMessage.LABEL_SERVER });
		}
		if (_login == null || _login.trim().length() == 0)
		{
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName, new ExceptionMessage[]
			{ ExceptionMessage.LABEL_USER });
		}
	}

	protected final void validateDBConnectionData(String _host, String _login, String _user) throws WFRRuleException
	{
		if (_host == null || _host.trim().length() == 0)
		{
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName, new ExceptionMessage[]
			{ ExceptionMessage.LABEL_SERVER });
		}
		if (_login == null || _login.trim().length() == 0)
		{
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName, new ExceptionMessage[]
			{ ExceptionMessage.LABEL_DATABASE });
		}
		if (_user == null || _user.trim().length() == 0)
		{
			throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName, new ExceptionMessage[]
			{ ExceptionMessage.LABEL_USER });
		}
	}

	/** Conexão tipo HTTP */
	protected final Variant ebfHttpConnection(Variant _protocol, Variant _host, Variant _port, Variant _path, Variant _queryString) throws Exception
	{
		return new Variant(Functions.getURL(_protocol.toString(), _host.toString(), _port.getLong(), _path.toString(), _queryString.toString()));
	}

	protected final Variant ebfWithProgressBar(Variant _show, Variant _text, Variant _total) throws Exception
	{
		if (_show.getBoolean())
		{
			if (getAttribute("progressbar") == null)
			{
				client.showProgressBar(_text.toString());
				setAttribute("progressbar", 0);
			}
			int idx = (Integer) getAttribute("progressbar");
			client.setTextProgressBar(_text.toString());
			client.incProgressBar(_total.getDouble() > 0.00 ? (double) idx / _total.getDouble() * 100 : 0);
			setAttribute("progressbar", idx + 1);
		}
		else
		{
			if (getAttribute("progressbar") != null)
			{
				removeAttribute("progressbar");
				client.closeProgressBar();
			}
		}
		return _show;
	}

	protected final Variant ebfSQLDecrypt(Variant _value) throws Exception
	{
		if (_value.toString().length() <= 3)
		{
			return VariantPool.get("");
		}
		return VariantPool.get(Functions.xorDecrypt(Base64Decoder.decode(_value.toString().substring(3))));
	}

	protected final Variant ebfSQLEncrypt(Variant _value) throws Exception
	{
		return VariantPool.get(Base64Encoder.encode(Functions.xorDecrypt(_value.toString())));
	}

	/**
	 * Seta os dados de entrada caso exista
	 *
	 * @param _realData
	 */
	public void setInputs(Variant... _realData)
	{
		inputs = _realData;
	}

	public Variant call() throws Exception
	{
		return VariantPool.get(start(this.inputs));
	}

	/**
	 * Executa a regra em outra thread, aguardando o retorno até o tempo
	 * máximo de execução.
	 *
	 * @param _buffer
	 *            Os parâmetros de entrada da regra.
	 * @return O retorno da regra.
	 */
	public Variant execute(Variant... _buffer) throws Exception
	{
		return execute(false, _buffer);
	}

	protected final Variant execute(boolean _background, Variant... _buffer) throws Exception
	{
		Variant r = Variant.VARIANT_NULL;
		// obtem os recursos me de dados da thread
		resources = Resources.getThreadResources();
		request = HTMLInterface.CURRENT_REQUEST.get();
		response = HTMLInterface.CURRENT_RESPONSE.get();
		setInputs(_buffer);
		if (!_background)
		{
			ExecutorService executor = Executors.newFixedThreadPool(1);
			FutureTask<Variant> future = new FutureTask<Variant>(this);
			executor.execute(future);
			try
			{
				try
				{
					r = future.get(defaultTimeout > 0 ? defaultTimeout : 60, TimeUnit.SECONDS);
				}
				catch (TimeoutException e)
				{
					if (maxExecutionTime > defaultTimeout)
					{
						r = future.get(maxExecutionTime - defaultTimeout, TimeUnit.SECONDS);
					}
					else
					{
						throw e;
					}
				}
			}
			catch (TimeoutException e)
			{
				future.cancel(true);
				throw new WFRException(ExceptionMessage.ERROR_EXCEEDED_TIME_STOPPED_RULE_EXECUTION, this.ruleName, maxExecutionTime);
			}
			catch (ExecutionException e)
			{
				Throwable c = e.getCause();
				if (c instanceof Exception)
				{
					throw (Exception) c;
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				executor.shutdown();
			}
		}
		else
		{
			new WFRRuleThread().start();
		}
		return r;
	}

	/** Classe para execução em Tread das rules */
	private class WFRRuleThread extends Thread
	{
		public void run()
		{
			try
			{
				call();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
	}

	/**
	 * Exporta os dados do result set para um arquivo DBF.
	 *
	 * @param _data
	 *            Os dados a exportar.
	 * @param _file
	 *            O nome do arquivo DBF.
	 */
	protected final Variant ebfDataExportToDBF(Variant _data, Variant _file) throws Exception
	{
		Functions.exportResultSetToDBF(_data.getResultSet(), _file.getString());
		return Variant.VARIANT_NULL;
	}

	protected final Variant callClientFunction(String function, Variant... args) throws Exception
	{
		StringBuilder script = new StringBuilder();
		script.append("$mainform()." + function + "(");
		if (args != null && args.length > 0)
		{
			for (Variant arg : args)
			{
				script.append(arg.toJS()).append(",");
			}
			script.deleteCharAt(script.length() - 1);
		}
		script.append(");");
		client.executeJavascript(script.toString());
		return Variant.VARIANT_NULL;
	}

	/**
	 * Abre uma conexão TCP com o host e a porta informados. Host vazio
	 * conecta no computador local.
	 *
	 * @param _ip
	 *            Endereço do IP.
	 * @param _port
	 *            Porta.
	 * @return A conexão.
	 */
	protected final Variant ebfTCPIPConnection(Variant _ip, Variant _port) throws Exception
	{
		Variant r_tcp = Variant.VARIANT_NULL;
		String ip = _ip.getTrimString();
		String port = _port.getTrimString();
		if (ip.length() == 0)
		{
			ip = null;
		}
		if (port.trim().length() > 0)
		{
			r_tcp = VariantPool.get(new WebrunSocket(ip, Integer.parseInt(port)));
		}
		return r_tcp;
	}

	/**
	 * Envia uma string para a aplicação tcp conectada.
	 *
	 * @param _tcp
	 *            Conexão.
	 * @param _data
	 *            Os dados a enviar.
	 */
	protected final Variant ebfTCPIPDataSentString(Variant _tcp, Variant _data) throws Exception
	{
		Object tcp = _tcp.getObject();
		Object data = _data.getObject();
		if (tcp != null && tcp instanceof WebrunSocket && data != null)
		{
			WebrunSocket socket = (WebrunSocket) tcp;
			socket.write(data.toString());
		}
		return Variant.VARIANT_NULL;
	}

	/**
	 * Lê um caractere da conexão.
	 *
	 * @param _tcp
	 *            Conexão.
	 * @return caractere
	 */
	protected final Variant ebfTCPIPDataReadChar(Variant _tcp) throws Exception
	{
		Object tcp = _tcp.getObject();
		if (tcp != null && tcp instanceof WebrunSocket)
		{
			WebrunSocket socket = (WebrunSocket) tcp;
			return VariantPool.get(socket.readChar());
		}
		return Variant.VARIANT_NULL;
	}

	/**
	 * Lê uma linha da conexão.
	 *
	 * @param _tcp
	 *            Conexão.
	 * @return linha
	 */
	protected final Variant ebfTCPIPDataReadLine(Variant _tcp) throws Exception
	{
		Object tcp = _tcp.getObject();
		if (tcp != null && tcp instanceof WebrunSocket)
		{
			WebrunSocket socket = (WebrunSocket) tcp;
			return VariantPool.get(socket.readLine());
		}
		return Variant.VARIANT_NULL;
	}

	/**
	 * Obtém o IP atual do computador.
	 *
	 * @return ip
	 */
	protected final Variant ebfTCPIPgetIPConnection() throws Exception
	{
		return VariantPool.get(InetAddress.getLocalHost().getHostAddress());
	}

	/**
	 * Traduz uma chave através do array de recursos.
	 *
	 * @param key
	 *            A resource key.
	 */
	protected String translate(String key, Object... params)
	{
		if (fields == null)
		{
			return Functions.translate(key, (String) null, this.getSystem().getApplicationResources(), params);
		}
		return Functions.translate(key, this.fields.getForm(), this.getSystem().getApplicationResources(), params);
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public void setRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	public void setResponse(HttpServletResponse response)
	{
		this.response = response;
	}

	public Resources getResources()
	{
		return resources;
	}

	public void setResources(Resources resources)
	{
		this.resources = resources;
	}

	/**
	 * Devolve o nome do último breakPoint analisado
	 *
	 * @return
	 */
	public String getLastAnalyzedBreakPointName()
	{
		return lastAnalyzedBreakPointName == null ? "" : lastAnalyzedBreakPointName;
	}

	/**
	 * Devolve o inicio do temp da depuração
	 *
	 * @return
	 */
	private long getDebugStepProfileTime()
	{
		if (parent != null)
		{
			return parent.getDebugStepProfileTime();
		}
		return debugStepProfileTime == null ? 0 : debugStepProfileTime;
	}

	private void markCurrentDebugStepTime()
	{
		currentDebugStepTime = System.nanoTime() - getDebugStepProfileTime();
	}

	private void startDebugStepProfile()
	{
		if (parent != null)
		{
			parent.startDebugStepProfile();
		}
		else
		{
			debugStepProfileTime = System.nanoTime();
			currentDebugStepTime = 0L;
		}
	}

	public long getCurrentStepTime()
	{
		return currentDebugStepTime == null ? 0 : currentDebugStepTime;
	}

	public WFRRule getRoot()
	{
		WFRRule r = this;
		while (r.getParent() != null)
		{
			r = r.getParent();
		}
		return r;
	}

	public Method getDotNetMethod(String name)
	{
		for (Method m : DOTNET_WRAPPER_CLASS.getClass().getMethods())
		{
			if (m.getName().equals(name))
			{
				return m;
			}
		}
		return null;
	}

	protected final String URL_SERVER = "https://cloud.example/";
	protected final String SENTIMENTAL_ANALYZER = URL_SERVER + "CognitivoAnalisarSentimento.rule";
}
