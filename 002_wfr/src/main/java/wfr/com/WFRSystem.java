package wfr.com;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

import wfr.database.DBConnection;
import wfr.database.DBMetadata;
import wfr.database.DBPool;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.exceptions.WFRSystemExpired;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.DebugManager;
import wfr.rules.DotNetFlowMethodsManager;
import wfr.rules.FlowMethodsManager;
import wfr.rules.ProfileManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.rules.WebServiceExporter;
import wfr.rules.WebServiceExporterFactoryInterface;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.HTMLInterface.HTMLUpload;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.ApplicationResources;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.util.WebrunClassLoader;
import wfr.web.websocket.chat.WFRChatManager;

/**
 * Classe abstrata que representa um sistema completo.
 */
public abstract class WFRSystem implements ComponentInterface,Serializable {	

	protected static final String LEGACY = "Legacy";
	protected static final String STANDARD = "Standard";
	protected static final String PROFESSIONAL = "Professional";
	protected static final String ENTERPRISE = "Enterprise";
	protected static final String EXTREME = "Extreme";
	protected static final String EMPTY_EDITION = "";
	
	private static final long serialVersionUID = -2139687594612026194L;
	private static Logger logger								=	Logger.getLogger(WFRSystem.class);
	public static final String DEFAULT_SYSTEM							=	"";
	public static final String DEFAULT_USER								=	"SYSTEM";
	public static final long NEW_PERMISSIONS_SUPPPORT			=	1000600000000L;
	public static final long REPORTS_MENU_SUPPORT 				=	1000600000000L;
	public static final String WEBRUN_VERSION					=	"1.2.0.88 .NET";
	public static final String WEBRUN_TYPE						=	"" + "";
	public static final String[] API_VERSION					=	{"1.0"};
	public static WebServiceExporterFactoryInterface WEBSERVICE_EXPORTER = new WebServiceExporter();
	
	/**
	 * "Políticas" de acesso do sistema.
	 */
	protected Map<String,WFRAccess> access									=	new HashMap<String,WFRAccess>();
	/**
	 * Propriedades avançadas do sistema.
	 */
	protected Map<String,String> advancedProperties						=	new HashMap<String,String>();
	/**
	 * Classe que realiza a captura digital.
	 */
	protected WFRDigitalCapture cap;
	/**
	 * Chave do serial do sistema (SIS_CHECK).
	 */
	protected String check;
	/**
	 * Código do sistema.
	 */
	protected String code;
	/**
	 * Configurações do Webrun para o banco de dados utilizado.
	 */
	protected Config config;
	/**
	 * Nome do banco de dados utilizado.
	 */
	protected String database;
	/**
	 * Tipos de dados do sistema.
	 */
	protected HashMap<String,WFRDataType> dataTypes;
	/**
	 * Nomes dos tipos de dados do sistema.
	 */
	protected HashMap<String,WFRDataType> dataTypesByName;	
	/**
	 * Conexão com o banco de dados.
	 */
	protected DBConnection db;
	/**
	 * Versão do banco de dados.
	 */
	protected long dbVersion										=	1000000000000L;
	/**
	 * Campos, propriedades e informações padrão do sistema. 
	 */
	protected HashMap<String,WFRField> defaults;
	/**
	 * Descrição do sistema.
	 */
	protected String description;
	/**
	 * Resumo do sistema.
	 */
	protected String resume;	
	/**
	 * Se o sistema pode ser editado ou não.
	 */
	protected boolean editable;
	/**
	 * Enconding do sistema.
	 */
	protected String encoding;
	/**
	 * Campo com o nome da entidade na tabela de entidades.
	 */
	protected String entityField;
	/**
	 * Nome da entidade do sistema.
	 */
	protected String entityName;
	/**
	 * Nome da tabela de entidades.
	 */
	protected String entityTable;
	/**
	 * Se o sistema possui acesso externo.
	 */
	protected boolean externalAccess;
	/**
	 * Códigos dos formulários que possuem acesso externo.
	 */
	protected List<String> externalForms;
	/**
	 * Códigos dos relatórios que possuem acesso externo.
	 */
	protected List<String> externalReports;
	/**
	 * Códigos das regras de negócios que possuem acesso externo.
	 */
	protected List<String> externalRules;
	protected static List<String> externalRulesMKF									=	new ArrayList<String>();
	/**
	 * Códigos dos Webservices criados.
	 */
	protected List<String> webServicesRules;
	/**
	 * Códigos dos WebFlows criados.
	 */
	protected List<String> webRules;
	/**
	 * Referência do arquivo no qual o sistema está vinculado.
	 */
	protected WFREFile file;
	protected FlowMethodsManager flowMethodsManager;
	/**
	 * Guids e códigos dos formulários do sistema.
	 */
	protected HashMap<String,Integer> formGuid										=	new HashMap<String,Integer>();
	/**
	 * Códigos e dados (estrutura, componentes, etc...) dos formulários do sistema.
	 */
	protected HashMap<String,WFRForm> forms;
	/**
	 * Guids e dados (estrutura, componentes, etc...) dos formulários do sistema.
	 */
	protected HashMap<String,WFRForm> formsByGuid;
	/**
	 * Ícone do sistema.
	 */
	protected WFRImage iconImage;
	/**
	 * Imagem do cabeçalho do sistema.
	 */
	protected WFRImage image;
	protected WFRRuleJSSystemManager jsManager;
	/**
	 * Marcadores para os menus do sistema.
	 */
	protected HashMap<String,WFRMenu> menuByCode									=	new HashMap<String,WFRMenu>();
	/**
	 * Menus do sistema.
	 */
	protected List<WFRMenu> menus;
	/**
	 * Metadados da conexão com o banco.
	 */
	private DBMetadata metadata; 
	/**
	 * Propriedades do sistema.
	 */
	protected WebrunProperties properties											=	new WebrunProperties();
	/**
	 * Código real do sistema (válidos com as três primeiras letras do {@link wfr.com.WFRSystem#code code}).
	 */
	protected String realCode;
	/**
	 * Se o sistema está sendo recarregado.
	 */
	protected boolean reloading;
	/**
	 * Códigos e dados (imagens, relatórios, etc...) dos relatórios do sistema.
	 */
	protected HashMap<String,Object> reports										=	new HashMap<String,Object>();
	/**
	 * Nomes e dados (imagens, relatórios, etc...) dos relatórios do sistema.
	 */
	protected HashMap<String,Object> reportsByName									=	new HashMap<String,Object>();
	protected WFRRuleManager ruleManager;
	/**
	 * Skin do sistema.
	 */
	protected WFRSkin skin;
	/**
	 * SQL SELECT para obtenção dos dados da entidade
	 */
	protected String SQLEntityData;
	/**
	 * SQL SELECT para obtenção das informações para o rodapé
	 */
	protected String SQLInfoData;
	/**
	 * SQL SELECT para obtenção da data limite de vigência do sistema
	 */
	protected String SQLLimitDate;
	/**
	 * Se o sistema possui ou não um Passaporte Webrun (serial).
	 */
	protected boolean freePassport;
	/**
	 * Formulário de definição do serial.
	 */
	protected WFRForm serialForm;
	
	public boolean serialVerify									=	true;
	
	/**
	 * Se o sistema requer a autenticação tradicional (DEFAULT) de usuário e senha.
	 */
	private boolean defaultAuthentication;
	/**
	 * Se o sistema pode alterar a senha ou não.
	 */
	private boolean canChangePassword;
	/**
	 * Propriedades do pool de conexões.
	 */
	protected DBPool.DBPoolProperties poolProperties;
	/**
	 * Se o agendador de tarefas está ativado.
	 */
	protected boolean isJobActivated;
	/**
	 * Se a tabela de arquivos (FR_ARQUIVO) existe ou não.
	 */
	protected boolean fileTableExists;
	/**
	 * Se o LiveUpdate está ativado.
	 */
	protected boolean isLiveUpdateActivated; 
	/**
	 * Se o sistema está fechado.
	 */	
	protected boolean closed;
	protected transient FlowJobController flowJob;
	/**
	 * Propriedades avançadas do sistema.
	 */
	protected SystemAdvancedProperties systemAdvancedProperties =	new SystemAdvancedProperties();
	/**
	 * Se o sistema autentica no banco de dados.
	 */
	protected boolean dbAuthentication;
	protected ApplicationResources applicationResources;

	protected boolean importAllJSScripts														=	true;

	protected String subConnectionsList                                   						=	"";
	protected List<String> subConnectionsName;
	protected List<DBConnection> subConnectionsRefList												=	new ArrayList<DBConnection>();
	/**
	 * Propriedades avançadas do sistema de segurança
	 */
	protected SystemSecurityProperties securityProperties;
	protected boolean hasEmbeddedReports;
	/**
	 * Se a multiplicação deve ser feita com alta precisão decimal
	 */
	protected boolean multiplyUsingHighPrecisionValue                                           =	false;
	/**
	 * Se o sistema foi criado para geração de código.
	 */
	private boolean forCodeGeneration;
	protected boolean dynamicallyImportJSRule													=	false;
	protected HTMLUpload htmlUpload;
	
	protected String securityVersion;

	protected boolean uploadAllowedOnExternalForm												=	true;

	protected boolean useGroupsDefaultPermission												=	true;

	protected Timer FLOW_JOB_CONTROLLER_TIMER													=	new Timer();
	
	private MakerFlowComponents makerFlowComponents;
	
	private WFRChatManager chatManager;
	
	static{
		
		externalRulesMKF.add("Geral - Campos do SQL");
		externalRulesMKF.add("Geral - Codificar Texto");
		externalRulesMKF.add("Geral - Criar Componente Servidor");
		externalRulesMKF.add("Geral - Decodificar Texto");
		externalRulesMKF.add("Geral - Gerar Script de Inicialização");
		externalRulesMKF.add("Geral - Gerar Script de Inicialização - Parse Evento");
		externalRulesMKF.add("Geral - JSON to Variante");
		externalRulesMKF.add("Geral - Obter Fonte de Dados");
		externalRulesMKF.add("Geral - Obter Limite da Consulta");
		externalRulesMKF.add("Geral - Obter Lista de WFRE do Contexto");
		externalRulesMKF.add("Geral - Obter Modo do Projeto");
		externalRulesMKF.add("Geral - Obter Nome do Contexto");
		externalRulesMKF.add("Geral - Obter Parametro de Requisição");
		externalRulesMKF.add("Geral - Obter SQL da Tabela");
		externalRulesMKF.add("Geral - Obter Tipo do Campo");
		externalRulesMKF.add("Geral - Obter URL do Contexto");
		externalRulesMKF.add("Geral - Tem Internet");
		externalRulesMKF.add("Geral - Traduzir Texto");
		externalRulesMKF.add("Geral - Tratar JSON");
		externalRulesMKF.add("Geral - Obter Informações da Consulta");
		
	}
	
	
	public  SystemSecurityProperties getSecurityProperties() {
		return securityProperties;
	}

	public boolean useGroupsDefaultPermission(){
		return useGroupsDefaultPermission;
	}

	/**
	 * Factory method para retornar o sistema, dependendo da existência da classe automática
	 * de cada sistema ou do parâmetro CommandLineSystem.
	 * @param file
	 * @return Sistema correspondente ao arquivo.
	 * @throws Exception
	 */
	public static WFRSystem getInstance(WFREFile file) throws Exception{
		return getInstance(file,false,false);
	}

	/**
	 * Factory method para retornar o sistema, dependendo da existência da classe automática
	 * de cada sistema ou do parâmetro CommandLineSystem.
	 * @param file
	 * @param dbSystem Se deve criar diretamente um sistema de banco de dados.
	 * @param dbOption Opção repassada ao sistema de banco de dados.
	 * @return Sistema correspondente ao arquivo.
	 * @throws Exception
	 */
	public static WFRSystem getInstance(WFREFile file, boolean dbSystem, boolean dbOption) throws Exception{
		try {
			if (dbSystem){
				return new WFRDBSystem(file, dbOption);
			}else if (WebrunClassLoader.classFileExists("wfr.com.systems.system_"+file.getCode().toLowerCase() + "." + file.getRealCode().toUpperCase() + "System")){
				return (WFRSystem)WebrunClassLoader.forName("wfr.com.systems.system_"+file.getCode().toLowerCase() + "." + file.getRealCode().toUpperCase() + "System").getConstructor(new Class<?>[]{WFREFile.class}).newInstance(file);
			}else if (new File(Functions.classFolder() + "wfr/com/systems/system_"+file.getCode().toLowerCase() + File.separatorChar + file.getRealCode().toUpperCase() + "System.class").exists()){
				return (WFRSystem)Class.forName("wfr.com.systems.system_"+file.getCode().toLowerCase() + "." + file.getRealCode().toUpperCase() + "System").getConstructor(new Class<?>[]{WFREFile.class}).newInstance(file);
			}else if (Functions.stringToBoolean(file.getParameter("CommandLineSystem"))){
				return new CommandLineSystem(file);			
			}else{
				return new WFRDBSystem(file, dbOption);
			}
		} catch (Exception e) {			
			if (e instanceof InvocationTargetException){
				if (e.getCause() != null && e.getCause() instanceof Exception){
					throw (Exception)e.getCause();
				}
			}
			throw e;
		}
	}

	public HTMLUpload getHtmlUpload() {
		return htmlUpload;
	}

	public WFRSystem(){}
	/**
	 * Construtor do sistema.
	 * @param file
	 * @throws Exception
	 */
	public WFRSystem(WFREFile file) throws Exception{
		create(file);
	}

	public DBMetadata getMetadata() {
		return metadata;
	}

	public ApplicationResources getApplicationResources() {
		return applicationResources;
	}

	/**
	 * Recupera a lista de traduções da thread.
	 * @return Traduções da thread.
	 */
	public Resources getResources(){
		return Resources.getThreadResources();
	}

	/**
	 * Valida se a importação dinâmica dentro dos scripts JS está ativa.
	 * @return Se a importação dinâmica está ativa.
	 */
	public boolean isDynamicallyImportJSRule() {
		return dynamicallyImportJSRule;
	}
	
	/**
	 * Valida se a importação de todos os scripts JS deve ser feita.
	 * @return Se todos os scripts devem ser importados.
	 */
	public boolean importAllJSScripts(){

		return importAllJSScripts;

	}

	/**
	 * Adiciona dados relativos (estrutura, componentes, etc...) a um formulário.
	 * @param form
	 */
	public void addForm(WFRForm form){		
		if (!this.forms.containsKey(form.getCodeStr())){
			this.forms.put(form.getCodeStr(), form);
			this.formsByGuid.put(form.getGuid(), form);
		}		
	}

	/**
	 * Adiciona uma referência relativa a um formulário no menu do sistema.
	 * @param form
	 * @param menuItem
	 */
	public void addForm(WFRForm form, WFRMenuItem menuItem){		
		this.forms.put(String.valueOf(form.getCode()),form);		
	}
	
	/**
	 * Adiciona dados relativos (imagens, relatórios, etc...) a um relatório.
	 * @param report
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void addReport(WFRMenuReport report) throws Exception{		
		this.reports.put(String.valueOf(report.getDBCode()), report);		
	}

	/**
	 * Calcula o passaporte Webrun (antigo serial) do sistema.
	 * @param System
	 * @param code
	 * @param description
	 * @param resume
	 * @return Passaport Webrun (antigo serial).
	 * @throws WFRException
	 */
	public static int passportCalculate(String System, String code, String description, String resume) throws WFRException{
		int retorno 	=	0;
		if (code != null){
			code = code.trim();
		}
		if (description != null){
			description = description.trim();
		}
		if (resume != null){
			if (!resume.contains("\r")){
				if (resume.contains("\n")){
					resume = resume.replaceAll("\n", "\r\n");
				}
			}
			resume = resume.trim();
		}
		if (code==null) code = "";
		if (code.length() >= 3){
			String dados = "";
			if (System.equals("")){
				String parte = "";
				String temp = Functions.MD5AsString(Functions.MD5AsString(code+System+""+resume,"ISO-8859-1")+Functions.invert(code+""+code+resume+description),"ISO-8859-1");
				for (int i=1;i<4;i++){
					String dados_2 = Functions.MD5AsString(temp.substring(temp.length()-(i*2))+Functions.invert(code+description+System+String.valueOf("".length()*1024)),"ISO-8859-1");						
					parte += dados_2.substring(6,11);
				}
				String dados_2 = Functions.MD5AsString(parte+Functions.invert(code+description+System)+Functions.invert(System+description)+Functions.invert(description+code+System)+String.valueOf(resume.length()*1024),"ISO-8859-1").substring(6,11);
				dados = parte+dados_2;					
				dados = Functions.invert(dados.substring(dados.length()/2,dados.length())) + Functions.invert(dados.substring(0,dados.length()/2));
			}
			if (System.equals(EXTREME)){
				String parte = "";
				String temp = Functions.MD5AsString(Functions.MD5AsString(code+System+resume+String.valueOf(3.9),"ISO-8859-1")+Functions.invert(description+code+resume),"ISO-8859-1");
				for (int i=1;i<4;i++){
					String dados_2 = Functions.MD5AsString(temp.substring(temp.length()-(i*2))+Functions.invert(code+description+System),"ISO-8859-1");						
					parte += dados_2.substring(6,11);
				}
				String dados_2 = Functions.MD5AsString(parte+Functions.invert(code+description)+Functions.invert(System+description)+Functions.invert(code+System)+String.valueOf(resume.length()*1024),"ISO-8859-1").substring(6,11);
				dados = parte+dados_2;
				dados = Functions.invert(dados.substring(dados.length()/2,dados.length())) + Functions.invert(dados.substring(0,dados.length()/2));
			}else if (System.equals(LEGACY)){
				String parte = "";
				String temp;
				for (int i=0;i<3;i++){
					temp = Functions.MD5AsString(String.valueOf(code.charAt(i)),"ISO-8859-1");
					parte += temp.substring(0,5);
				}
				temp = Functions.MD5AsString(parte, "ISO-8859-1");
				temp = temp.substring(0,5);
				dados = parte + temp;
			}else if (System.equals(ENTERPRISE)){				
				String parte = "";
				String temp = Functions.MD5AsString(Functions.MD5AsString(code+description+System,"ISO-8859-1")+Functions.invert(resume),"ISO-8859-1");
				for (int i=1;i<4;i++){
					String dados_2 = Functions.MD5AsString(temp.substring(temp.length()-(i*2))+Functions.invert(code),"ISO-8859-1");						
					parte += dados_2.substring(0,5);						
				}
				String dados_2 = Functions.MD5AsString(parte+Functions.invert(System)+Functions.invert(code)+String.valueOf(resume.length()*1024),"ISO-8859-1").substring(0,5);
				dados = parte+dados_2;				
			} else if (System.equals(PROFESSIONAL)){
				String parte = "";
				String temp;
				for (int i=0;i<3;i++){
					temp = Functions.MD5AsString(code.charAt(i)+Functions.invert(description)+resume+String.valueOf(description.length()*3142),"ISO-8859-1");
					parte = temp.substring(0,5)+parte;
				}
				temp = Functions.MD5AsString(parte+Functions.MD5AsString(parte+Functions.invert(resume)+System),"ISO-8859-1");
				temp = temp.substring(0,5);
				dados = parte + temp;
			} else if (System.equals(STANDARD)){
				String parte = Functions.MD5AsString(Functions.invert(code),"ISO-8859-1");
				parte += Functions.MD5AsString(Functions.invert(resume)+Functions.invert(description), "ISO-8859-1");
				String temp = Functions.MD5AsString(parte+code, "ISO-8859-1").toUpperCase();
				parte = "";
				for (int i=0;i<3;i++){
					String dados_2 = Functions.MD5AsString(temp.substring(i)+code,"ISO-8859-1");
					parte += dados_2.substring(0,5);
				}
				temp = Functions.MD5AsString(parte, "ISO-8859-1");
				temp = temp.substring(0,5);
				dados = parte + temp;			
			}
			retorno = extractPassword(dados);
		}else throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION,"Studio");
		return retorno;
	}

	/**
	 * Extrai o código de registro de acordo com a entrada.
	 * @param texto
	 * @return Senha extraida do registro.
	 */
	public static int extractPassword(String texto){
		texto = texto.toUpperCase();
		int retorno = 0;
		for (int i=0;i<texto.length();i++){
			if (!((texto.length()==24)&&((i==5)||(i==11)||(i==17)||(i==23)))){
				retorno += texto.charAt(i);
			}	
		}
		return retorno;
	}

	/**
	 * Valida o registro com o código e chave já dados além de verificar sua validade em relação as permissões de acesso.
	 * @param data
	 * @param writer
	 * @param request
	 * @param debug
	 * @throws Exception
	 */
	private void checkSerial(WFRData data, java.io.PrintWriter writer, javax.servlet.http.HttpServletRequest request, boolean debug, HTMLInterface htmli) throws Exception{

		if (freePassport){

			List<WFRAction> actions	=	getActions("Ao Verificar Serial");
			WFRRule ruleClass = null;

			serialVerify = true;

			if (actions != null && !actions.isEmpty()){					
				String ruleName = ((WFRAction)actions.get(0)).getParam("Nome");
				try{
					WFRRuleClient ruleClient = new WFRRuleClient(this,data,writer,request); 
					WFRFormData formData = new WFRFormData();
					ruleClass = ruleManager.getRuleClass(ruleName,ruleClient,data.connection(),formData,debug);
					data.connection().startTransactionIfNecessary();
					serialVerify = ruleClass.execute().getBoolean();
					data.connection().commitTransaction();					
				}catch(Exception ex){
					logger.error("SYSTEM", code, "Erro ao executar regra de negócio '" +ruleName+  "' ao verificar serial.", ex);
					try{
						if (data != null){
							data.connection().rollbackTransaction();
						}
					}catch (Exception ex2){
						logger.error("SYSTEM", code, "Erro ao dar rollbak na regra de negócio '" +ruleName+  "' ao verificar serial.", ex2);
					}
					throw new WFRRuleException(ExceptionMessage.ERROR_RULE_EXECUTION_ON_SERIAL_CHECK,ruleName);
				} 
			}

			if (!serialVerify){
				if (serialForm != null){

					HTMLForm hForm = new HTMLForm(htmli,this,serialForm.getCodeStr(),data,writer,true,true,request);
					writer.println("<script type=\"text/javascript\">");
					writer.println(hForm.getFormOpenCommand().replace("","dataConnection:'"+data.getDataConnection()+""));			
					writer.println("</script>");
					throw new WFRException(ExceptionMessage.INFO_SYSTEM_SERIAL_DEFINITION_TRY,getCode());
				}
			}
		}else{
			checkSerial(data.connection());
		}
	}
	
	/**
	 * Verifica se o registro anexado ao sistema é válido.
	 * @param connect
	 * @throws Exception
	 */
	public void checkSerial(DBConnection connect) throws Exception{
		String entityName	=	this.entityName;
		String check		=	this.check;
		String SQLLimitDate	=	this.SQLLimitDate;
		String SQLEntityData	=	this.SQLEntityData;
		
		if (file.getConnections().size() > 0 && !Functions.stringToBoolean(getAdvancedProperty("AutenticacaoCentralizada"))){
							
			ResultSet rs = null;
			ResultSet rs2 = null;
			try
			{		
				rs = connect.getResultSetParameterized("SELECT SIS_CHECK, SIS_SQLDATALIMITE, SIS_SQLDADOSENTIDADE FROM FR_SISTEMA WHERE SIS_CODIGO = ?",realCode);		
				if (rs.next()){
					SQLEntityData = rs.getString("SIS_SQLDADOSENTIDADE");
					SQLLimitDate = rs.getString("SIS_SQLDATALIMITE");
					check = rs.getString("SIS_CHECK");
				}

				if (SQLEntityData == null || SQLEntityData.trim().length() <= 3){
					throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);
				}
				if (SQLLimitDate == null || SQLLimitDate.trim().length() <= 3){
					throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
				}		

				if (isSignatured(SQLEntityData) && isSignatured(SQLLimitDate)){
					SQLEntityData = Functions.xorDecrypt(Base64Decoder.decode(SQLEntityData.substring(3)));
					SQLLimitDate = Functions.xorDecrypt(Base64Decoder.decode(SQLLimitDate.substring(3)));
				}

				rs2 = connect.getResultSet(SQLEntityData);
				if (rs2.next()){
					entityName = rs2.getString(1);
				}		
			}finally{
				DBConnection.close(rs2,rs);
			}			

		}			
		
		WFRSerial serial = new WFRSerial();
		serial.setNomeEntidade(entityName);
		serial.setCodigoSistema(realCode);
		ResultSet rs = null;
		try
		{		
			rs = connect.getResultSetParameterized("SELECT SIS_CHECK FROM FR_SISTEMA WHERE SIS_CODIGO = ?",realCode);		
			while (rs.next()){
				String temp = rs.getString("SIS_CHECK");
				if (temp != null){
					check = temp;
				}
			}
		}finally{
			DBConnection.close(rs);
		}		
		serial.setChaveSerial(check);		
		Date now = java.util.Calendar.getInstance().getTime();
		Date temp = serial.getDataValidade().getTime();		
		if (now.compareTo(temp) > 0){
			throw new WFRSystemExpired(ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED,entityName);
		}
		ResultSet rsLimit = null;
		try{
			rsLimit = connect.getResultSet(SQLLimitDate);
			while (rsLimit.next()){
				Date temp2 = rsLimit.getDate(1);
				if (temp2 != null){			
					if (temp2.compareTo(temp) > 0){
						throw new WFRSystemExpired(ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED,entityName);
					}
				}
			}
		}finally{
			DBConnection.close(rsLimit);
		}		
	}
	
	/**
	 * Verifica se a versão da API do WebService é compatível com a da aplicação.
	 * 
	 * @throws Exception
	 */
	public void checkAPIVersion() throws Exception{		

		if (getProperty(ComponentProperty.CURRENT_API_VERSION).trim().length() > 0){
			checkAPIVersion(API_VERSION, getProperty(ComponentProperty.CURRENT_API_VERSION));
		}
	}

	/**
	 * Verifica se a versão da API do WebService é compatível com a da aplicação.
	 * 
	 * @param apiVersions Versões da API da aplicação.
	 * @param currentAPIVersion Versão atual da API do WebService.
	 * @throws Exception
	 */
	public void checkAPIVersion(String[] apiVersions, String currentAPIVersion) throws Exception{		

		if (apiVersions != null && apiVersions.length > 0){
			for (String version : apiVersions) {
				checkAPIVersion(version, currentAPIVersion);
			}
		}
	}
	/**
	 * Verifica se a versão da API do WebService é compatível com a da aplicação.
	 * 
	 * @param apiVersion Versões da API da aplicação.
	 * @param currentAPIVersion Versão atual da API do WebService.
	 * @throws Exception
	 */
	public void checkAPIVersion(String apiVersion, String currentAPIVersion) throws Exception{		

		if (apiVersion != null && apiVersion.trim().length() > 0 && currentAPIVersion != null && currentAPIVersion.trim().length() > 0){

			String[] versions = apiVersion.split("\\.");
			String[] currentVersions = currentAPIVersion.trim().split("\\.");

			int count	=	0;
			while (count < versions.length && count < currentVersions.length) {
				int version			=	Integer.parseInt(versions[count].trim());
				int currentVersion	=	Integer.parseInt(currentVersions[count].trim());

				if (currentVersion > version){
					throw new WFRException(ExceptionMessage.ERROR_INCOMPATIBLE_API_VERSION,currentAPIVersion,apiVersion);
				}

				count++;

			}
		}
	}
	
	/**
	 * Cria um sistema a partir do arquivo.
	 * @param file
	 * @throws Exception
	 */
	protected void create(WFREFile file) throws Exception{
		create(file,true);
	}

	protected void beforeCreate() throws Exception{
		
	}
	
	protected void afterCreate() throws Exception{
		
	}
	
	/**
	 * Cria o sistema a partir do arquivo.
	 * @param file
	 * @throws Exception
	 */
	protected void create(WFREFile file, boolean createForms) throws Exception{
		
		beforeCreate();
		
		this.file = file;
		code = file.getCode();
		realCode = code.substring(0,3);		
		dbAuthentication = Functions.stringToBoolean(file.getParameter("DbAuthentication"));
		if (createForms){
			forms = new HashMap<String,WFRForm>();
			formsByGuid = new HashMap<String,WFRForm>();
		}
		editable = WFRConfig.config().getList("Sessao","SistemasEditaveis").contains(realCode);
		if (Functions.isDotNetPlatform()){
			new File(WFRConfig.dir() + File.separator + "tmp").mkdir();
		}
		deleteImages();		
		createConnection();		
		String advancedPropertiesGlobal = Functions.mapToString(WFRConfig.config().getMapStringItems("PropriedadesAvancadas"), "=", "\n").trim();
		String advancedPropertiesLocal = getProperty(ComponentProperty.AVANCADO).trim();
		if (advancedPropertiesGlobal.length() > 0){
			if (advancedPropertiesLocal.length() > 0){
				advancedPropertiesLocal = "" + advancedPropertiesLocal;
			}
			advancedPropertiesLocal = advancedPropertiesGlobal + advancedPropertiesLocal;
		}
		advancedProperties = Functions.stringToMap(advancedPropertiesLocal, "\n","=");
		securityProperties = new SystemSecurityProperties();

		useGroupsDefaultPermission = Functions.stringToBoolean(getAdvancedProperty("Grupos:PermissaoPadrao", "true"));

		htmlUpload = new HTMLUpload(this);

		securityVersion = getAdvancedProperty("VersaoSeguranca", "0");

		systemAdvancedProperties.disableShortcuts = Functions.stringToBoolean(getAdvancedProperty("DesabilitarAtalhos", "false"));
		systemAdvancedProperties.callOnClickOnFormEnter = Functions.stringToBoolean(getAdvancedProperty("ExecutarAoEntrarEventoClick", "false"));
		importAllJSScripts = Functions.stringToBoolean(getAdvancedProperty("ImportarTodosScriptsJS", "true"));
		dynamicallyImportJSRule = Functions.stringToBoolean(getAdvancedProperty("ImportarFluxoClienteDinamicamente"));

		loadDefaults(createSystemDataTypes(),createSystemDataDictionary());
		applicationResources = new ApplicationResources(this,db);
		applicationResources.generateTranslationsFile();
		
		if (Functions.isDotNetPlatform()){
			flowMethodsManager = new DotNetFlowMethodsManager(this);
		}else{
			flowMethodsManager = new FlowMethodsManager(this);
		}
		
		flowMethodsManager.setWebrunFunctions(db);
		flowMethodsManager.compileJavaFunctions();
		flowMethodsManager.compileJavascriptFunctions();
		flowMethodsManager.removeFromSession();
		
		jsManager = new WFRRuleJSSystemManager(this);
		
		setMakerFlowComponents(new MakerFlowComponents(this));
		getMakerFlowComponents().process();
		
		if (this instanceof WFRDBSystem){
			jsManager.processRules(db);			
		}
		
		ruleManager = new WFRRuleManager(this);		
		externalForms = Functions.stringToList(getProperty(ComponentProperty.FORMULARIOS_EXTERNOS),"\n");
		externalReports = Functions.stringToList(getProperty(ComponentProperty.RELATORIOS_EXTERNOS),"\n");
		externalRules = Functions.stringToList(getProperty(ComponentProperty.FLUXOS_EXTERNOS),"\n");
		webServicesRules = Functions.stringToList(getProperty(ComponentProperty.WEB_SERVICES),"\n");
		webRules = Functions.stringToList(getProperty(ComponentProperty.FLUXOS_WEB),"\n");
		loadSystem(properties);
		fileTableExists = Functions.tableExists("FR_ARQUIVO",db);		
		defaultAuthentication = ((getActions("Ao Autenticar") == null || getActions("Ao Autenticar").size() == 0) && !getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase("false"));
		canChangePassword = (defaultAuthentication || (getActions("Ao Mudar Senha") != null && getActions("Ao Mudar Senha").size() > 0));
		
		boolean createAccessForms = isAuthControlEnabled();

		if (createAccessForms){
			List<WFRAction> authActions = getActions("Ao Autenticar");
			createAccessForms = authActions == null || authActions.size() == 0;
		}

		if (createAccessForms){
			createAccessForms();
		}
		access.put("MAIN",new WFRAccess(this,db));
		skin = new WFRSkin(this,getAccess());

		String scheduler = WFRConfig.config().get("Sessao", "AgendadorTarefas");
		if (scheduler.trim().length() == 0){
			scheduler = "1";
		}
		isJobActivated = Functions.stringToBoolean(scheduler) && Functions.tableExists("FR_TAREFA",db) && Functions.tableExists("FR_TAREFA_TEMPO",db) && Functions.tableExists("FR_REGRAS",db);

		if (isJobActivated){
			FLOW_JOB_CONTROLLER_TIMER.scheduleAtFixedRate(new FlowJobTaskController(this), 0, 60000);
			logger.info("SYSTEM", code, "Agendador de Tarefas ATIVO.");
		}else{
			logger.info("SYSTEM", code, "Agendador de Tarefas INATIVO. O parâmetro AgendadorTarefas pode estar inativo ou alguma(s) das seguintes tabelas não existe(m): FR_TAREFA e/ou FR_TAREFA_TEMPO e/ou FR_REGRAS.");
		}

		isLiveUpdateActivated = (getAdvancedProperty("LiveUpdateServer").length() > 0);		

		String serialFormCode = getProperty(ComponentProperty.FORMULARIO_DO_SERIAL);
		
		if (serialFormCode.length() > 0 && !serialFormCode.equals("0")) {
			serialForm = getForm(serialFormCode,db);
			setFormAsExternal(serialForm);
		}

		logger.debug("Publicando regras marcadas para webservice...");
		WEBSERVICE_EXPORTER.export(this,db);

		int size = externalForms.size();
		for (int i=0;i<size;i++){
			try{
				WFRForm f = getForm(externalForms.get(i),db);
				externalForms.add(f.getCodeStr());
			}catch(Exception ex){}
		}

		size = externalReports.size();
		for (int i=0;i<size;i++){					
			String report = externalReports.get(i);
			if (isReloadable()){
				ResultSet rsExternalReps = null;
				try{
					rsExternalReps = db.getResultSetParameterized("SELECT REL_CODIGO FROM FR_RELATORIO WHERE SIS_CODIGO = ? AND REL_NOME = ?",realCode,report);
					if (rsExternalReps.next()){
						externalReports.add(rsExternalReps.getString("REL_CODIGO"));
					}
				}finally{
					DBConnection.close(rsExternalReps);
				}
			}else{
				Map<String,String> mapNames = Functions.stringToMap(Functions.getFileContent(WFRConfig.dir()+File.separator+"reports"+File.separator+"system_"+getCode().toLowerCase()+File.separator+"names.properties").toString(), "\n", "=");
				String reportCode = mapNames.get(report);
				externalReports.add(reportCode);
			}
		}
		if (Functions.stringToBoolean(getAdvancedProperty("AutoDeploy", "true")) && isReloadable() && !isForCodeGeneration()){
			new AutoDeploy(this).process();
		}
		
		if (Functions.stringToBoolean(getAdvancedProperty("DeployMakerFlowComponents", "true")) && isReloadable()){
			logger.debug("SYSTEM", code, "Carregando componentes do autodeploy...");
			new File(WFRConfig.dir()+"\\jsRule\\system_"+getCode()+"\\"+"webrunMakerComponents"+"").delete();
			getMakerFlowComponents().compile();
			logger.debug("SYSTEM", code, "Componentes carregados.");
		}

		String reports =  WFRConfig.dir() + File.separator + "reports"+File.separator+"system_"+getRealCode().toLowerCase();
		File folderReportsExist = new File(reports);

		hasEmbeddedReports = folderReportsExist.exists();

		multiplyUsingHighPrecisionValue = Functions.stringToBoolean(getAdvancedProperty("UsarMultiplicaçãoComAltaPrecisãoDecimal", "false"));

		boolean compileAllRules = Functions.stringToBoolean(getAdvancedProperty("Sistema:AoCarregar:CompilarTodosFluxos"));

		if (isReloadable() && compileAllRules){

			ResultSet rsRules	=	null;

			try {

				rsRules = db.getResultSet("SELECT REG_NOME FROM FR_REGRAS WHERE REG_DESTINO = 2");

				while (rsRules.next()){

					String debugID			=	"";
					HttpServletRequest req		=	HTMLInterface.CURRENT_REQUEST.get();
					
					boolean debugActive 	=	false;
					boolean profileActive	=	false;
					
					if (req != null){

						DebugManager debugManager = DebugManager.getDebugManager(req.getSession().getId(),this);
						ProfileManager profileManager =	ProfileManager.getProfileManager(this, req.getSession().getId());

						if (debugManager.isActive()){
							debugActive = true;
							debugID		= "Debug"+debugManager.getSessionID();
						}else if (profileManager.isActive()){
							profileActive 	= true;
							debugID 		= "Profiler"+profileManager.getSessionID();
						}
					}

					try {
						ruleManager.create(db,rsRules.getString("REG_NOME")
							, debugID, true, true, debugActive, profileActive, true);
					} catch (Exception e) {}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}finally{
				DBConnection.close(rsRules);
			}

		}
		
		try{
			callRuleAfterConnection(db, null);
			if (subConnectionsRefList.size() > 0){
				int sizeSub = subConnectionsRefList.size();
				for (int i = 0;i < sizeSub;i++){
					callRuleAfterConnection(db, subConnectionsRefList.get(0));
					removeSubConnection(subConnectionsRefList.get(0));
				}
			}
		}catch(Exception ex){
			logger.error("SYSTEM", getCode(), "Erro ao executar o fluxo da propriedade Fluxo:AposConectar.", ex);
		}
		
		manageUploadOnExternalForms();
		
		afterCreate();
		
		db.closeConnection();
	}
	
	public void callRuleAfterConnection(DBConnection connect, DBConnection subConnection) throws Exception{
		
		if (!getAdvancedProperty("Fluxo:AposConectar").isEmpty()){
			Functions.callRuleAfterConnection(this, connect, subConnection);
		}
		
	}
	
	public void manageUploadOnExternalForms() throws Exception{}
	
	public String getSecurityVersion() {
		return securityVersion;
	}

	public boolean isSecurityVersion1(){
		return "1".equals(securityVersion);
	}

	public boolean getFileTableExists() {
		return fileTableExists;
	}

	public boolean isLiveUpdateActivated() {
		return isLiveUpdateActivated;
	}

	public boolean hasEmbeddedReports() {
		return hasEmbeddedReports;
	}

	/**
	 * Cria os formulários de acessos para manipular o sistema.
	 */
	protected void createAccessForms(){		
		try{

			XPath xpath = XPath.newInstance("/fmaker/system/form");
			String fileAccessPermissionFormsPath	=	"";

			fileAccessPermissionFormsPath	=	WFRConfig.dir()+"/WFRForms/permissions_"+db.getDriverName()+".xml";

			File fileAccessPermissionForms	=	new File(fileAccessPermissionFormsPath);

			if (!fileAccessPermissionForms.exists()){
				fileAccessPermissionFormsPath	=	WFRConfig.dir()+"/WFRForms/permissions.xml";				
			}			

			List<Element> list = (List<Element>)xpath.selectNodes(Functions.parseXML(fileAccessPermissionFormsPath,null,false));
			for(int i = 0;i < list.size();i++){												
				WFRForm form = new WFRXMLForm(this,db,list.get(i));
				form.setOnlyManager(true);
				form.setProperty(ComponentProperty.IDIOMA_BASE,"");
				form.setProperty(ComponentProperty.SOMENTE_ADMINISTRADOR, "true");
				addForm(form);
			}
		}catch(Exception ex){
			logger.error("SYSTEM", code, ex);
		}
	}

	/**
	 * Cria os formulários (estrutura, componentes, rótulos, etc...) adicionados automaticamente.
	 * @param file
	 * @param external
	 * @throws Exception
	 */
	protected void createXMLForms(File file, boolean external) throws Exception{
		createXMLForms(file.getCanonicalPath(),external);
	}

	/**
	 * Cria os formulários (estrutura, componentes, rótulos, etc...) adicionados automaticamente.
	 * @param file
	 * @param external
	 * @throws Exception
	 */
	protected void createXMLForms(String file, boolean external) throws Exception{
		try{
			Document document = Functions.parseXML(file,null,false);						
			List<Element> forms = ((List<Element>)XPath.newInstance("/fmaker/system/form").selectNodes(document));
			if (forms != null){
				for (Element xml: forms){
					WFRXMLForm newForm = new WFRXMLForm(this,db,xml);
					addForm(newForm);										
					if (external) setFormAsExternal(newForm);					
				}
			}
		}catch(Exception ex){
			logger.error("SYSTEM", code, Functions.handleUserErrorMessage(ex,getResources()),ex);
		}
	}

	/**
	 * Cria os formulários (estrutura, componentes, rótulos, etc...) adicionados automaticamente.
	 * @param forms
	 * @param external
	 * @throws Exception
	 */
	protected void createXMLForms(List<Element> forms, boolean external) throws Exception{
		if (forms != null){
			for (Element xml: forms){
				WFRXMLForm newForm = new WFRXMLForm(this,db,xml,true);
				addForm(newForm);										
				if (external) setFormAsExternal(newForm);			
			}
		}
	}

	/**
	 * Cria as regras de negócios adicionados automaticamente.
	 * @param wfreFile
	 * @param external
	 * @throws Exception
	 */
	protected void createXMLRules(File wfreFile, boolean external) throws Exception{
		createXMLRules(wfreFile.getCanonicalPath(),external);
	}

	/**
	 * Cria as regras de negócios adicionados automaticamente.
	 * @param wfreFile
	 * @param external
	 * @throws Exception
	 */
	protected void createXMLRules(String wfreFile, boolean external) throws Exception{
		if (externalRules == null){
			externalRules = new ArrayList<String>();
		}
		try{
			Document document = Functions.parseXML(wfreFile,null,false);						
			List<Element> rules = ((List<Element>)XPath.newInstance("/fmaker/global/rules/rule").selectNodes(document));
			if (rules != null){
				for (Element xml: rules){
					ruleManager.createFromXML(db,xml);
					if (external){				
						String ruleName = ((Element)XPath.newInstance("property[@name = 'REG_NOME']").selectSingleNode(xml)).getTextTrim();
						externalRules.add(ruleName);
					}
				}		
			}
		}catch(Exception ex){
			logger.error("SYSTEM", code, Functions.handleUserErrorMessage(ex,getResources()),ex);			
		}
	}

	/**
	 * Cria as imagens adicionadas automaticamente via arquivo.
	 * @param images Elementos das imagens em Base64.
	 */
	public void createImagesFromFile(List<Element> images){
		if (images != null){
			try{
				for (Element xml: images){
					String imagePath = WFRImage.getImagePath(code,xml.getAttribute("IMG_GUID").getValue());
					Functions.saveBytesToFile(Functions.getFromBase64(xml.getText()), WFRConfig.dir()+File.separatorChar+imagePath);
				}
			}catch(Exception ex){
				logger.error("SYSTEM", code, Functions.handleUserErrorMessage(ex,getResources()),ex);			
			}
		}
	}

	/**
	 * Cria as regras de negócios do servidor adicionados automaticamente.
	 * @param rules	Regras de negócios.
	 * @param external	Se possui acesso externo.
	 */
	protected void createServerXMLRules(List<Element> rules, boolean external){
		
		if (externalRules == null){
			externalRules = new ArrayList<String>();
		}
		try{
			if (rules != null){
				Element element = null;
				for (Element xml: rules){					
					XPath path = XPath.newInstance("property[@name = 'REG_DESTINO']");
					element = Element.class.cast((path.selectSingleNode(xml)));
					if (element != null){
						int dest = Integer.parseInt(element.getTextTrim());
						if (dest == 2){							
							ruleManager.createFromXML(db,xml);									
							if (external){				
								String ruleName = ((Element)XPath.newInstance("property[@name = 'REG_NOME']").selectSingleNode(xml)).getTextTrim();
								externalRules.add(ruleName);
							}
						}
					}
				}		
			}
		}catch(Exception ex){
			logger.error("SYSTEM", code, Functions.handleUserErrorMessage(ex,getResources()),ex);			
		}
	}

	/**
	 * Cria as regras de negócios em linguagem Javascript adicionados automaticamente.
	 * @param wfreFile
	 * @param external
	 * @throws Exception
	 */
	protected void createJSXMLRulesFromFile(String wfreFile, boolean external) throws Exception{
		if (externalRules == null){
			externalRules = new ArrayList<String>();
		}
		try{
			Document document = Functions.parseXML(wfreFile,null,false);						
			List<Element> rules = ((List<Element>)XPath.newInstance("/fmaker/global/rules/rule").selectNodes(document));
			List<Element> rulesClient = new ArrayList<Element>();
			if (rules != null){
				Element element = null;
				for (Element xml: rules){					
					XPath path = XPath.newInstance("property[@name = 'REG_DESTINO']");
					element = Element.class.cast((path.selectSingleNode(xml)));
					if (element != null && Integer.parseInt(element.getTextTrim()) == 1){
						rulesClient.add(xml);						
					}else if (external){
						String ruleName = ((Element)XPath.newInstance("property[@name = 'REG_NOME']").selectSingleNode(xml)).getTextTrim();
						externalRules.add(ruleName);
					}
				}		
				jsManager.createFromXML(rulesClient);
			}
		}catch(Exception ex){
			logger.error("SYSTEM", code, Functions.handleUserErrorMessage(ex,getResources()),ex);			
		}
	}

	/**
	 * Cria as regras de negócios adicionados automaticamente.
	 * @param filesXml
	 * @param external
	 * @throws Exception
	 */
	protected void createJSXMLRulesFromFileList(List<Element> filesXml, boolean external) throws Exception{
		if (externalRules == null){
			externalRules = new ArrayList<String>();
		}
		List<Element> list = null;
		Element element = null;
		List<Element> rulesClient = new ArrayList<Element>();
		if (filesXml != null){
			for (Element fileXml: filesXml){
				list = ((List<Element>)XPath.newInstance("/fmaker/global/rules/rule").selectNodes(fileXml));
				for (Element xml: list){
					XPath path = XPath.newInstance("property[@name = 'REG_DESTINO']");
					element = Element.class.cast((path.selectSingleNode(xml)));
					if (element != null){
						int dest = Integer.parseInt(element.getTextTrim());
						if (dest == 1){
							rulesClient.add(xml);													
							if (external){
								String ruleName = ((Element)XPath.newInstance("property[@name = 'REG_NOME']").selectSingleNode(xml)).getTextTrim();
								externalRules.add(ruleName);
							}
						}
					}
				}		
			}
			if (rulesClient.size() > 0){
				jsManager.createFromXML(rulesClient);
			}
		}
	}
	/**
	 * Cria a conexão com o banco de dados.
	 * @throws Exception
	 */
	private void createConnection() throws Exception{
		
		db = DBConnection.createConnection(file);
		db.setSaveMetadataCache(isForCodeGeneration());
		db.setUseMetadataCache(!isReloadable());

		if (isForCodeGeneration()){
			
			String pathSystem = WFRConfig.dir()+File.separatorChar+"metadataCache/system_"+file.getCode().toLowerCase();
			Functions.cleanPath(new File(pathSystem));	
			db.setMetadataCacheFolder(pathSystem);

		}else{
			
			db.setMetadataCacheFolder(Functions.classFolder()+File.separatorChar+"wfr/com/systems/system_"+file.getCode().toLowerCase()+File.separatorChar+"metadataCache");

		}
		
		createSystemProperties();
		db.createSubconnections(this);
		subConnectionsList	=	db.saveSubConnections(WFRConfig.systemsDir()+"/"+"_subConnections"+"/"+getCode()+"/");
		subConnectionsName	=	new ArrayList<String>(db.getSubConnections().keySet());
		config = WFRConfig.database();
		database = DBConnection.convert(file).getDBType();
		String digitalCaptureServer = WFRConfig.config().get("ServidorDigital","Servidor");
		String port = WFRConfig.config().get("ServidorDigital","Porta");
		String host = digitalCaptureServer.length() > 0 ? digitalCaptureServer : db.getServer().trim();
		Integer porta = 9192;
		try{
			porta = new Integer(port);
		}catch(Exception ex){}
		cap = new WFRDigitalCapture(host,porta);
		metadata = db.getMetaData();		
	}

	/**
	 * Retorna a lista de formulários do sistema.
	 * @return Form com todos os formulários do sistema.
	 * @throws Exception
	 */
	abstract protected List<WFRForm> createFormList() throws Exception;

	/**
	 * Cria os formulários do sistema.
	 * @param forms Formulários do sistema.
	 * @throws Exception
	 */
	private void createForms(List<WFRForm> forms) throws Exception{
		for (WFRForm form : forms){
			this.forms.put(form.getCodeStr(), form);
			this.formsByGuid.put(form.getGuid(), form);
		}			
	}

	/**
	 * Cria o dicionário de dados do sistema.
	 * @throws Exception
	 */
	abstract protected List<WebrunProperties> createSystemDataDictionary() throws Exception;

	/**
	 * Cria os tipos de dados do sistema.
	 * @throws Exception
	 */
	abstract protected List<WebrunProperties> createSystemDataTypes() throws Exception;

	/**
	 * Cria os menus do sistema.
	 * @param dbConnect
	 * @throws Exception
	 * @return Lista de menu de components do sistema.
	 */
	abstract protected List<WFRMenu> createSystemMenus(DBConnection dbConnect) throws Exception;

	/**
	 * Cria as propriedades do sistema.
	 * @throws Exception
	 */
	abstract protected void createSystemProperties() throws Exception;

	/**
	 * Deleta as imagens do sistema.
	 * @throws Exception
	 */
	protected void deleteImages() throws Exception{
		File path = new File(WFRConfig.dir()+"/images/");		
		File[] listFile = path.listFiles();
		boolean deleteOld = (code.indexOf("(") != -1);
		if (listFile != null){
			for (File file : listFile){
				if (file.getName().startsWith("IMG"+code)){
					if ((deleteOld) || (!deleteOld && file.getName().indexOf("(") == -1)){
						try{
							file.delete();
						}catch(Exception ex){}	
					}
				}
			}
		}
	}

	/**
	 * Sai do modo de recarregamento do sistema.
	 */
	public void endReload(){
		reloading = false;
	}

	/**
	 * Indica se o formulário está carregado no sistema.
	 * @param code = Código/GUID do formulário.
	 * @return Valor indicando o carregamento do formulário.
	 * @throws Exception
	 */
	public  boolean formIsLoaded(String code) throws Exception{
		return this.forms.containsKey(code) || formsByGuid.containsKey(code);
	}

	/**
	 * Recupera o acesso de forma "centralizada"
	 * @return 
	 */
	public  WFRAccess getAccess(){
		try{			
			String dataConnection = "";
			HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
			if (request != null){
				HTMLInterface hInterface = (HTMLInterface)request.getAttribute("Interface");
				if (hInterface != null && hInterface.getData() != null){
					WFRData data = hInterface.getData();
					return getAccess(data.getDataConnection(),data);
				}
			}
		}catch (Exception ex){
			logger.error(ex);
		}
		return access.get("MAIN");
	}

	/**
	 * Recupera a política de acesso de acordo com a conexão de dados. 
	 * @param dataConnection	Conexão de dados.
	 * @param data	Sessão de Dados
	 * @return Política de acesso da conexão de dados.
	 * @throws Exception
	 */
	private WFRAccess getAccess(String dataConnection, WFRData data) throws Exception{		
		if (dataConnection == null || dataConnection.trim().length() == 0){
			dataConnection = "";	
		}
		if (!this.access.containsKey(dataConnection)){
			synchronized (this.access) {
				if (!this.access.containsKey(dataConnection)){
					WFRAccess accessVal = new WFRAccess(this,data.connection());
					this.access.put(dataConnection,accessVal);
					return accessVal;
				}else{
					return this.access.get(dataConnection);
				}
			} 
		}	
		return this.access.get(dataConnection);
	}

	/**
	 * Recria a política de acesso do sistema de acordo com o objeto de conexão.
	 * @param db	Conexão com o banco de dados.
	 * @throws Exception
	 */
	private void newAccess(DBConnection db) throws Exception{
		HTMLInterface hInterface = null;
		String dataConnection		=	"";
		try{
			HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
			if (request != null){
				hInterface = (HTMLInterface)request.getAttribute("Interface");
				if (hInterface != null && hInterface.getData() != null){
					dataConnection = hInterface.getData().getDataConnection();
				}
			}
		}catch (Exception ex){
			logger.error(ex);
		}
		access.put(dataConnection,new WFRAccess(this,db));
	}

	/**
	 * Retorna a lista de ações atreladas de acordo com o evento (String).
	 * @param event	Lista de ações atreladas de acordo com o evento.
	 * @return Lista de ações.
	 */
	abstract public List<WFRAction> getActions(String event);

	abstract public Map<String,List<WFRAction>> getAllActions();

	/**
	 * Recupera todas as propriedades avançadas do sistema.
	 * @return Propriedades avançadas.
	 */
	public SystemAdvancedProperties getAdvancedProperties(){
		return systemAdvancedProperties;
	}
	
	/**
	 * Retorna a propriedade avançada do sistema com base no nome passado por parâmetro.
	 * @param propertyName Nome da propriedade.
	 * @return Propriedade avançada (String).
	 */
	public String getAdvancedProperty(String propertyName){
		if (advancedProperties.containsKey(propertyName)){
			return advancedProperties.get(propertyName);
		}
		return "";
	}
	
	/**
	 * Retorna a propriedade avançada do sistema com base no nome passado por parâmetro.
	 * @param propertyName Nome da propriedade.
	 * @param defaultValue Valor padrão da propriedade se não econtrada.
	 * @return Propriedade avançada (String).
	 */
	public String getAdvancedProperty(String propertyName,String defaultValue){
		if (advancedProperties.containsKey(propertyName)){
			return advancedProperties.get(propertyName);
		}
		return defaultValue;
	}
	
	/**
	 * Recupera todos os tipos de dados do sistema.
	 * @return Lista de tipos de dados do sistema.
	 */
	public Map<String,WFRDataType> getAllDataTypes(){		
		return dataTypes;
	}
	
	/**
	 * Recupera a lista de nomes tipos de dados do sistema.
	 * @return Lista de nomes de tipos de dados do sistema.
	 */
	public Map<String,WFRDataType> getAllDataTypesByName(){		
		return dataTypesByName;
	}

	/**
	 * Recupera todos os campos do sistema.
	 * @return Lista de todos os campos do sistema.
	 */
	public  Map<String, WFRField> getAllFields(){
		return defaults;
	}

	/**
	 * Recupera o código do sistema.
	 * @return Código do sistema.
	 */
	public String getCode(){
		return code;
	}

	/**
	 * Recupera a configuração de mapeamento de colunas de determinado tipo de banco.
	 * @param databasePath Nome da configuração.
	 * @return Valor da configuração.
	 */
	public String getConfig(String databasePath){
		return config.get(database, databasePath);
	}

	/**
	 * Recupera a versão do banco de dados.
	 * @return Versão do banco de dados.
	 */
	public long getDBVersion() {
		return dbVersion;
	}

	public void addSubConnection(DBConnection connection){
		if (connection != null){
			subConnectionsRefList.add(connection);
		}
	}
	
	public void removeSubConnection(DBConnection connection){
		if (connection != null){
			subConnectionsRefList.remove(connection);
		}
	}
	
	/**
	 * Recupera a descrição sistema.
	 * @return Descrição do sistema.
	 */
	public String getDescription(){
		return Functions.translate(description, (String) null,applicationResources);
	}

	/**
	 * Retorna a classe responsável pela captura digital.
	 * @return wfr.sys.WFRDigitalCapture
	 */
	public WFRDigitalCapture getDigitalCapture(){
		return cap;
	}

	/**
	 * Recupera o nome da entidade registrada.
	 * @return Nome da entidade registrada.
	 * @throws Exception
	 */
	public String getEntityName() throws Exception{
		return entityName;
	}

	/**
	 * Recupera o nome da entidade registrada.
	 * @param data	Sessão de Dados.
	 * @return Nome da entidade registrada.
	 * @throws Exception
	 */
	public String getEntityName(WFRData data) throws Exception{

		if (data != null){

			DBConnection connection =	data.connection();

			ResultSet rsEntityName	=	null;

			try {
				
				rsEntityName = connection.getResultSetParameterized("SELECT SIS_SQLDADOSENTIDADE FROM FR_SISTEMA WHERE SIS_CODIGO = ?",realCode);

				if (rsEntityName.next()){
					
					String SQLEntityData = rsEntityName.getString("SIS_SQLDADOSENTIDADE");
					
					if (SQLEntityData != null && SQLEntityData.length() > 0){

						if (isSignatured(SQLEntityData)){
							String decryptedSQL = Functions.xorDecrypt(Base64Decoder.decode(SQLEntityData.substring(3)));
							ResultSet rs =	null;							
							try{
								rs = connection.getResultSet(decryptedSQL);
								if (rs.next()){
									return rs.getString(1);
								}
							}finally{
								DBConnection.close(rs);
							}
						}

						return SQLEntityData;

					}

				}

			} finally {
				DBConnection.close(rsEntityName);
			}

		}

		return getEntityName(); 
		
	}
	
	/**
	 * Retorna se o sistema possui acesso externo ou não.
	 * #return Valor booleano se possui acesso externo ou não.
	 */
	public boolean getExternalAccess(){
		return externalAccess;
	}

	/**
	 * Recupera a lista de formulários com acesso externo.
	 * @return Lista de formulários com acesso externo.
	 */
	public List<String> getExternalForms(){
		return externalForms;
	}

	/**
	 * Recupera a lista de relatórios com acesso externo.
	 * @return Lista de relatórios com acesso externo.
	 */
	public List<String> getExternalReports(){
		return externalReports;
	}

	/**
	 * Recupera a lista de regras com acesso externo.
	 * @return Lista de regras com acesso externo.
	 */
	public List<String> getExternalRules(){
		return externalRules;
	}

	/**
	 * Recupera a lista de códigos de regras de WebService.
	 * @return Lista com Códigos das Regras de Webservice.
	 */
	public List<String> getWebServicesRules(){
		return webServicesRules;
	}

	/**
	 * Recupera a lista de códigos de regras de Web.
	 * @return Lista de regras criadas.
	 */
	public List<String> getWebRules(){
		return webRules;
	}

	/**
	 * Recupera o campo indicado pelo nome.
	 * @param nome	Nome do campo.
	 * @return Campo correspondente ao nome digitado
	 */
	public WFRField getField(String nome){
		return defaults.get(nome.trim().toUpperCase());
	}

	/**
	 * Recupera um campo de acordo com a tabela e nome digitados.
	 * @param table	Tabela onde o campo é localizado.
	 * @param field	Campo a ser localizado.
	 * @return Campo correspondente aos parâmetros digitados.
	 */
	public WFRField getField(String table, String field){
		return getField(null,table,field);
	}

	/**
	 * Recupera um campo de acordo com as informações digitadas.
	 * @param owner	Referente ao nome da tabela.
	 * @param table	Referente a um dos aspectos de uma tabela (possivelmente o alias).
	 * @param field	Nome do campo.
	 * @return Campo correspondente de acordo com as informações digitadas.
	 */
	public WFRField getField(String owner, String table, String field){		
		String postfix = "";
		if (table != null && table.contains(":")){
			int sep = table.indexOf(":");
			postfix = table.substring(0,sep+1);			
			table = table.substring(sep+1);
		}
		if (owner != null && owner.length() > 0){
			WFRField ownerField = defaults.get((postfix + owner + "." + table + "." + field).toUpperCase());
			if (ownerField != null){
				return ownerField;
			}
		}
		return defaults.get((postfix + table + "." + field).toUpperCase());
	}

	/**
	 * Recupera um arquivo criado por um sistema.
	 * @return Arquivo utilizado para criação de um sistema.
	 */
	public WFREFile getFile(){
		return file;
	}

	/**
	 * Retorna o Gerenciador de métodos do Fluxo.
	 * @return Gerenciador de Métodos do Fluxo.
	 */
	public FlowMethodsManager getFlowMethodsManager(){
		return flowMethodsManager;
	}

	/**
	 * Recupera o nome da pasta de configurações do usuário.
	 * @return Nome da pasta de configurações do usuário (código do sistema + "_SETTINGS").
	 */
	public String getFolderSettingsCode(){
		return code +"_SETTINGS";
	}

	/**
	 * Retorna os dados do primeiro formulário do sistema.
	 * @return Dados do primeiro formulário do sistema.
	 */
	abstract public WFRForm getForm();

	/**
	 * Retorna os dados de um formulário de acordo com o código do formulário.
	 * @param code	Código do formulário.
	 * @param dbConnect	Conexão com o banco de dados
	 * @return Dados do formulários do sistema.
	 * @throws Exception
	 */
	public WFRForm getForm(String code,DBConnection dbConnect) throws Exception{		
		WFRForm form = null;
		if ((form = forms.get(code)) == null && (form = formsByGuid.get(code)) == null){
			form = loadForm(dbConnect,code);
		}
		return form;
	}

	/**
	 * Adiciona um código como externo, ou seja, torna-o legível por outros sistemas que tenham referência ao mesmo.
	 * @param form Formulário.
	 */
	public synchronized void setFormAsExternal(WFRForm form){
		if (!form.getGuid().equals("")){
			externalForms.remove(form.getCodeStr());
			externalForms.remove(form.getGuid());
			externalForms.add(form.getCodeStr());
			externalForms.add(form.getGuid());
		}
	}
	
	/**
	 * Recupera os dados do formulário atrelado a um determinado GUID.
	 * @param formGUID	GUID do formulário.
	 * @return Formulário.
	 */
	public WFRForm getFormByGuid(String formGUID){
		return formsByGuid.get(formGUID);
	}

	/**
	 * Recupera os dados dos formulários.
	 * @return Forms dos formulários do sistema.
	 */
	public Map<String,WFRForm> getForms(){
		return forms;
	}

	/**
	 * Recupera os dados dos formulários.
	 * @return Forms dos formulários do sistema.
	 */
	public Map<String,WFRForm> getFormsClone(){
		return (Map<String,WFRForm>)forms.clone();
	}

	/**
	 * Calcula um código numérico a partir do GUID do formulário.
	 * @param formGUID
	 * @return Código numérico do formulário.
	 */
	public int getGuidCode(String formGUID){
		return Math.abs(formGUID.hashCode());
	}

	/**
	 * Recupera o ícone do sistema usado na árvore do Html Interface.
	 * @return Ícone do sistema.
	 */
	public WFRImage getIconImage(){		
		return iconImage;
	}

	/**
	 * Recupera a imagem do cabeçalho do sistema.
	 * @return Imagem do cabeçalho do sistema
	 */
	public WFRImage getImage(){
		return image;
	}

	/**
	 * Obtém a rotina SQL de dados de informações de um sistema.
	 * @param db
	 * @return String com a rotina SQL de dados de informações do sistema.
	 * @throws Exception
	 */
	public String getInfoData(DBConnection db) throws Exception{
		if (SQLInfoData.length() > 0){
			String retorno = "";
			try{
				ResultSet rs = null;
				try{
					rs = db.getResultSet(SQLInfoData,1);
					if (rs.next()){
						retorno += rs.getString(1)+" ";
					}
				}finally{
					DBConnection.close(rs);
				}
			}catch(Exception ex){
				logger.error("SYSTEM", code, "Erro ao capturar informações de barra de status",ex);
			}
			return retorno;
		}else{
			return "";
		}
	}

	/**
	 * Retorna o gerenciador de regras de negócio (WebFlow) em Javascript.
	 * @return Retorna um objeto wfr.rules.WFRRuleJSSystemManager
	 */
	public WFRRuleJSSystemManager getJSManager(){
		return this.jsManager;
	}

	/**
	 * Recupera os menus do sistema.
	 * @return Menus do sistema.
	 */
	public List<WFRMenu> getMenus(){
		return menus;
	}
	
	/**
	 * Retorna as propriedades do Pool de Conexões.
	 * @return Propriedades do Pool de Conexões.
	 */
	private DBPool.DBPoolProperties getPoolProperties(){
		if (poolProperties == null){
			poolProperties = new DBPool.DBPoolProperties();
			poolProperties.id = RandomGUID.newGUID();
			if (getAdvancedProperty("pool.initialSize").length() > 0){
				poolProperties.initialSize = Integer.parseInt(getAdvancedProperty("pool.initialSize"));
			}
			if (getAdvancedProperty("pool.maxActive").length() > 0){
				poolProperties.maxActive = Integer.parseInt(getAdvancedProperty("pool.maxActive"));
			}
			if (getAdvancedProperty("pool.maxWait").length() > 0){
				poolProperties.maxWait = Integer.parseInt(getAdvancedProperty("pool.maxWait"));
			}
			if (getAdvancedProperty("pool.minIdle").length() > 0){
				poolProperties.minIdle = Integer.parseInt(getAdvancedProperty("pool.minIdle"));
			}
			if (getAdvancedProperty("pool.maxIdle").length() > 0){
				poolProperties.maxIdle = Integer.parseInt(getAdvancedProperty("pool.maxIdle"));
			}

		}
		return poolProperties;
	}

	/**
	 * Recupera uma nova conexão com as propriedades do banco de dados atual.
	 * @return Nova conexão com uma das propriedades do banco de dados.
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection() throws Exception{
		return getNewDBConnection(db.getProperties().user, db.getProperties().password);
	}

	public DBConnection getFRConnection(DBConnection connect) throws Exception{
		if (connect != null && connect.existsSubconnection("__FR_CONNECTION__")){
			return connect.getSubconnection("__FR_CONNECTION__");
		}else if (connect != null && file.getConnections().size() <= 0){
			return connect;
		}else{
			DBConnection db = getNewDBConnection();
			db.setTempConnection(true);
			return db;
		}
	}

	/**
	 * Recupera a conexão usada para o controle de acesso.
	 * @return Conexão de acesso.
	 * @throws Exception
	 */
	public DBConnection getAccessConnection(DBConnection connect) throws Exception{
		if (connect != null && connect.existsSubconnection("__FR_CONNECTION__")){
			return connect.getSubconnection("__FR_CONNECTION__");
		}else if (connect != null && (file.getConnections().size() <= 0 || !Functions.stringToBoolean(getAdvancedProperty("AutenticacaoCentralizada")))){
			return connect;
		}else{
			DBConnection db = getNewDBConnection();
			db.setTempConnection(true);
			return db;
		}
	}

	public void closeTempConnection(DBConnection connect){
		if (connect != null && connect.isTempConnection()){
			try{				
				connect.closeConnection();
			}catch(Exception ex){
				logger.error(ex);
			}
		}
	}

	/**
	 * Verifica se o sistema foi configurado para autenticar inicialmente com o usuário e senha padrões (DEFAULT).
	 * @return Se requer a autenticação padrão do sistema.
	 */
	public boolean isAuthControlEnabled(){
		return defaultAuthentication && !Functions.stringToBoolean(getAdvancedProperty("AutenticacaoCentralizada"));
	}

	/**
	 * Verifica se o sistema poderá trocar a senha ou não.
	 * @return Indica se o usuário conectado poderá trocar sua senha.
	 */
	public boolean isAuthChangePasswordEnabled(){
		return canChangePassword;
	}

	/**
	 * Recupera uma nova conexão com o banco de dados considerando o usuário e senha. 
	 * @param user	Usuário de acesso ao sistema.
	 * @param password	Senha atrelada ao usuário de acesso ao sistema
	 * @return Nova conexão com o banco de dados.
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection(String user, String password) throws Exception{
		return getNewDBConnection(user,password,null,null);
	}

	/**
	 * Recupera uma nova conexão com o banco de dados considerando o usuário e senha. 
	 * @param entityName	Nome da entidade em questão.
	 * @param data	Sessão de Dados
	 * @return Nova conexão com o banco de dados.
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection(String entityName, WFRData data) throws Exception{
		return this.getNewDBConnection(db.getProperties().user, db.getProperties().password,entityName,data);
	}
	
	/**
	 * Recupera uma nova conexão com o banco de dados considerando o usuário e senha. 
	 * @param user	Usuário de acesso ao sistema.
	 * @param password	Senha atrelada ao usuário de acesso ao sistema
	 * @param entityName	Nome da entidade em questão.
	 * @param data	Sessão de Dados
	 * @return Nova conexão com o banco de dados.
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection(String user, String password, String entityName, WFRData data) throws Exception{

		boolean usePool = false;
		boolean updateSession = false;

		if (this.getAdvancedProperty("pool.updateSession").length() > 0){
			updateSession = Functions.stringToBoolean(this.getAdvancedProperty("pool.updateSession"));
		}
		
		if (this.getAdvancedProperty("pool").length() > 0){
			usePool = Functions.stringToBoolean(this.getAdvancedProperty("pool"));
		}
		
		if (file.getParameter("DataSource").length() > 0){
			usePool = true;
		}

		DBConnection newDB = null;
		if (entityName != null && entityName.length() > 0){
			if (!file.getConnections().containsKey(entityName)){
				logger.error("SYSTEM", code, "A entidade \"" + entityName + "\" não foi encontrada. Provavelmente o wfre foi removido ou renomeado.");
				throw new WFRException(ExceptionMessage.ERROR_ENTITY_NOT_FOUND,entityName);
			}
			newDB = DBConnection.createConnection(file.getConnections().get(entityName));
			if (data != null){
				data.setFile(file.getConnections().get(entityName));				
			}
			logger.debug("SYSTEM", code, "Utilizando conexão " + file.getConnections().get(entityName).getFile()+"...");
		}
		
		if (newDB == null){

			newDB = db.getNewDBConnection(usePool,getPoolProperties(),updateSession,user, password, dbAuthentication);
			try{
				callRuleAfterConnection(newDB, null);
			}catch(Exception ex){
				logger.error("SYSTEM", getCode(), "Erro ao executar o fluxo da propriedade Fluxo:AposConectar.", ex);
			}
		
		}

		if (getAdvancedProperty("AbrirCursorPorPagina").length() > 0 && Functions.stringToBoolean(getAdvancedProperty("AbrirCursorPorPagina"))){
			newDB.setOpenCursorOnNewPage(true);
		}

		if (getAdvancedProperty("MaximoPaginasPorConsulta").length() > 0 && Functions.isNumeric(getAdvancedProperty("MaximoPaginasPorConsulta"))){
			newDB.setMaxPages(Integer.parseInt(getAdvancedProperty("MaximoPaginasPorConsulta")));
		}

		if (getAdvancedProperty("ControlarTransacoesDeSubconexoes").length() > 0){
			newDB.controlSubConnectionsTransactions(Functions.stringToBoolean(getAdvancedProperty("ControlarTransacoesDeSubconexoes")));
		}
		
		newDB.setWfreFile(getFile());
		newDB.setMetadataCacheFolder(this.db.getMetadataCacheFolder());
		newDB.setUseMetadataCache(!isReloadable());
		newDB.setSaveMetadataCache(false);
		
		return newDB;
	}

	/**
	 * Fecha todas as sub conexões e altera o status para fechado.
	 */
	public void close(){
		
		for (int i = 1;i <= 10;i++){

			ComponentProperty property = ComponentProperty.getByDescription("Conexao"+i+"Nome");
			
			if (property != null && getProperty(property).length() > 0){
			
				try{

					String name = getProperty(ComponentProperty.getByDescription("Conexao"+i+"Nome"));

					WFREFile wfreSubconnectionFile	=	null;
					File savedWfreSubconnectionFile	=	new File(WFRConfig.configDir() + "/saved/" + getFolderSettingsCode() + "/subConnections",name+".wfre");

					if (savedWfreSubconnectionFile.exists()){

						logger.info("SYSTEM", getCode(), "Obtendo conexão adicional em cache: "+savedWfreSubconnectionFile.getAbsoluteFile());
						wfreSubconnectionFile = new WFREFile(savedWfreSubconnectionFile);

					}else{

						StringBuilder wfreSubconnectionData = new StringBuilder(getProperty(ComponentProperty.getByDescription("Conexao"+i+"WFRE")));
						wfreSubconnectionFile = new WFREFile(wfreSubconnectionData);
						wfreSubconnectionFile.setName(name);

					}

					if (poolProperties != null){
						DBPool.close(poolProperties.id+wfreSubconnectionFile.getName());
					}
				}catch(Exception ex){
					logger.error("SYSTEM", getCode(), ex);
				}
			}
		}
		try{
			DBPool.close(poolProperties);	
		}catch(Exception ex){}
		if (flowJob != null){
			flowJob.killAll();
		}
		FLOW_JOB_CONTROLLER_TIMER.cancel();
		closed = true;
	}

	/**
	 * Retorna se o sistema está fechado ou ativo.
	 * @return Status do sistema.
	 */
	public boolean isClosed(){
		return closed;
	}
	
	/**
	 * Retorna as propriedades gerais do sistema.
	 * @return Propriedades gerais do sistema.
	 */
	public  WebrunProperties getProperties(){
		return properties;
	}

	/**
	 * Recupera a propriedade do sistema correspondendo ao código real do sistema.
	 * @param code	Código do sistema.
	 * @return Propriedade referente ao código do sistema.
	 */
	abstract public String getProperty(ComponentProperty code);
	
	/**
	 * Recupera o código real do sistema.
	 * @return Código real do sistema.
	 */
	public String getRealCode(){
		return realCode;
	}

	/**
	 * Recupera um relatório específico.
	 * @param reportName	Nome do relatório.
	 * @param db	Conexão com o banco de dados.
	 * @return Relatório em questão recuperado de acordo com as informações digitadas.
	 * @throws Exception
	 */
	abstract public WFRReport getReport(String reportName,DBConnection db) throws Exception;

	/**
	 * Retorna o gerenciador de regras de negócio (WebFlow).
	 * @return Retorna um objeto wfr.rules.WFRRuleManager
	 */
	public WFRRuleManager getRuleManager(){
		return this.ruleManager;
	}

	/**
	 * Retorna a "skin" do sistema.
	 * @return skin do sistema.
	 */
	public WFRSkin getSkin(){return skin;}
	
	/**
	 * Recupera a rotina SQL de dados de uma entidade do sistema.
	 * @return String com rotina SQL de dados de uma entidade do sistema.
	 */
	public String getSQLEntityData(){
		return SQLEntityData;
	}

	/**
	 * Obtém a rotina SQL de dados de informações de um sistema.
	 * @return String com a rotina SQL de dados de informações do sistema.
	 */
	public String getSQLInfoData(){
		return SQLInfoData;
	}

	/**
	 * Obtém a rotina SQL de limite de vigência do sistema.
	 * @return String com a rotina SQL de limite de vigência do sistema.
	 */
	public String getSQLLimitDate(){
		return SQLLimitDate;
	}

	/**
	 * Verifica se o sistema é editável.
	 * @return Valor booleano se o sistema é editável.
	 */
	public boolean isEditable(){
		return editable;
	}

	/**
	 * Valida se o sistema é recarregável ou não.
	 * @return Se o sistema pode ser recarregado ou não.
	 */
	public boolean isReloadable(){
		return true;
	}

	/**
	 * Valida se a função de recarregar sistemas está ativa ou não.
	 * @return Se a função de recarregar sistemas está ativa ou não.
	 */
	public boolean isReloadFunctionEnabled(){
		return isReloadable() && file.getConnections().size() == 0;
	}

	/**
	 * Verifica se a entrada digitada possui a signatura "@$&".
	 * @param text	Entrada a ser analisada se possui a signatura.
	 * @return Valor booleano indicando se a entrada possui a signatura ou não.
	 */
	private boolean isSignatured(String text){
		return (text.length() >= 3 && text.substring(0,3).equals("@$&"));
	}

	public boolean ruleTypeIsWebFlow(String name){
		boolean webFlow = false;
		if (name != null && name.trim().length() > 0){
			webFlow = webRules.contains(name);
			if (!webFlow){
				webFlow = Functions.stringToBoolean( advancedProperties.get(""+name) );
				if (!webFlow){
					webFlow = Functions.stringToBoolean( advancedProperties.get("Web_Flow_"+name) );
				}
			}
		}
		return webFlow; 
	}
	
	/**
	 * Carrega os valores padrão para campos.
	 * @param dataTypes	Tipos de dados do sistema.
	 * @param dictonaryDateb	Dicionário de dados do sistema e seus respectivos valores.
	 * @throws Exception
	 */
	public void loadDefaults(List<WebrunProperties> dataTypes,List<WebrunProperties> dictonaryDateb) throws Exception{
		logger.info("SYSTEM", code, "Carregando valores padrão para campos.");
		defaults = new HashMap<String,WFRField>();
		this.dataTypes = new HashMap<String,WFRDataType>();
		dataTypesByName = new HashMap<String,WFRDataType>();
		WFRField result;
		for (WebrunProperties dataType : dataTypes){
			WFRDataType newDataType = new WFRDataType(dataType.getInt("TPD_CODIGO"),dataType.getString("TPD_DESCRICAO"),dataType.getString("TPD_MASCARAFORMATACAO"),dataType.getString("TPD_MASCARAEDICAO"),this);
			this.dataTypes.put(dataType.getString("TPD_CODIGO").trim(), newDataType);
			this.dataTypesByName.put((dataType.getString("TPD_DESCRICAO") != null ? dataType.getString("TPD_DESCRICAO").trim() : ""), newDataType);
		}
		for (WebrunProperties field : dictonaryDateb){
			WFRDataType dataType = null;
			if (field.getString("TPD_CODIGO") != null){
				dataType = this.dataTypes.get(field.getString("TPD_CODIGO").trim());
			}
			result = new WFRField(this,field.getString("CMP_DESCRICAO"),field.getString("TAB_NOME"),field.getString(""),field.getString("CMP_VALORPADRAO"),dataType);
			defaults.put((result.getTable().trim()+"."+result.getField().trim()).toUpperCase(),result);
		}
	}

	/**
	 * Carrega o formulário de acordo com o código dado.
	 * @param db	Conexão com o banco de dados
	 * @param code	Código do formulário a ser carregado.
	 * @return Formulário carregado.
	 * @throws Exception
	 */
	protected abstract WFRForm loadForm(DBConnection db,String code) throws Exception;

	/**
	 * Carrega o sistema de acordo com as propriedades digitadas.
	 * @param result	Propriedades de campos do sistema.
	 * @throws Exception indicando o carregamento do sistema.
	 */	
	protected void loadSystem(WebrunProperties result) throws Exception{
		
		try{
			if (result.getString("CNF_MAKER_VERSION") != null){
				dbVersion = Functions.convertVersion(result.getString("CNF_MAKER_VERSION"));
			}
		}catch(Exception ex){}
		
		logger.info("SYSTEM", code, "Carregando "+result.getString("SIS_DESCRICAO")+".");
		description = result.getString("SIS_DESCRICAO");
		resume = result.getString("SIS_RESUMO");
		image = new WFRImage(this,db,result.getInt("IMG_CODIGO"));		
		iconImage = new WFRImage(this,db,result.getInt("IMG_CODIGO_ICONE"));
		SQLLimitDate = result.getString("SIS_SQLDATALIMITE");
		SQLEntityData = result.getString("SIS_SQLDADOSENTIDADE");
		SQLInfoData = "";
		SQLInfoData = result.getString("SIS_SQLINFORMACOES",true);		
		check = result.getString("SIS_CHECK");
		boolean verifyCheck = true;
		if (EMPTY_EDITION.equals("")){
			if (check.length() == 24){
				freePassport = (passportCalculate(LEGACY,realCode,description,resume) == extractPassword(check));
				if (!freePassport) freePassport = (passportCalculate(EMPTY_EDITION,realCode,description,resume) == extractPassword(check));
			}else if (check.length() == 25){
				freePassport = false;
				verifyCheck = false;
			}
		}		
		if (EMPTY_EDITION.equals(EXTREME)){
			if (check.length() == 24){
				freePassport = (passportCalculate(LEGACY,realCode,description,resume) == extractPassword(check));
				if (!freePassport) freePassport = (passportCalculate(EXTREME,realCode,description,resume) == extractPassword(check));
			}else if (check.length() == 25){
				freePassport = false;
				verifyCheck = false;
			}
		}else if (EMPTY_EDITION.equals(ENTERPRISE)){
			if (check.length() == 24){
				freePassport = (passportCalculate(LEGACY,realCode,description,resume) == extractPassword(check));
				if (!freePassport) freePassport = (passportCalculate(ENTERPRISE,realCode,description,resume) == extractPassword(check));
				if (!freePassport) freePassport = (passportCalculate(PROFESSIONAL,realCode,description,resume) == extractPassword(check));
				if (!freePassport) freePassport = (passportCalculate(STANDARD,realCode,description,resume) == extractPassword(check));
			}else if (check.length() == 25){
				freePassport = false;
				verifyCheck = false;
			}
		}else if (EMPTY_EDITION.equals(PROFESSIONAL)){
			freePassport = (passportCalculate(PROFESSIONAL,realCode,description,resume) == extractPassword(check));
			if (!freePassport) freePassport = (passportCalculate(STANDARD,realCode,description,resume) == extractPassword(check));			
		}else if (EMPTY_EDITION.equals(STANDARD)){
			freePassport = (passportCalculate(STANDARD,realCode,description,resume) == extractPassword(check));
		}
		if (!freePassport && verifyCheck){
			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION,Settings.MIN_MAKER_STUDIO);
		}
		if (!freePassport){
			if (SQLEntityData == null || SQLEntityData.trim().length() <= 3){
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);
			}
			if (SQLLimitDate == null || SQLLimitDate.trim().length() <= 3){
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
			}		
			if (isSignatured(SQLEntityData) && isSignatured(SQLLimitDate)){
				SQLEntityData = Functions.xorDecrypt(Base64Decoder.decode(SQLEntityData.substring(3)));
				SQLLimitDate = Functions.xorDecrypt(Base64Decoder.decode(SQLLimitDate.substring(3)));
			}
			ResultSet results = null;
			try	{
				results = db.getResultSet(SQLEntityData);
				if (results.next()){
					entityName = results.getString(1);
					entityField = results.getMetaData().getColumnName(1);
				}
				entityTable = WFRData.getMainTable(SQLEntityData);
			}
			finally{
				DBConnection.close(results);
			}
		}				
		createForms(createFormList());
		menus = createSystemMenus(db);
		logger.info("SYSTEM", code, "Sistema "+result.getString("SIS_DESCRICAO")+" carregado com sucesso.");

	}

	public WFRData logon(String username, String password, String dataConnection, boolean checkPassword, String remoteHost, String remoteAddress) throws Exception{
		return logon(username, password, dataConnection, checkPassword, remoteHost, remoteAddress, false, new PrintWriter(new StringWriter()), null, null);
	}
	
	/**
	 * Executa o processo de logon do sistema.
	 * @param username Usuário pertencente ao sistema.
	 * @param password Senha do usuário pertencente ao sistema.
	 * @param dataConnection Conexão utilizada no processo de logon.
	 * @param checkPassword Se a senha deve ser validada (exceto quando coincide com a senha NTLM da requisição).
	 * @return Sessão de Dados.
	 * @throws Exception
	 */
	public WFRData logon(String username, String password, String dataConnection, boolean checkPassword, String remoteHost, String remoteAddress, boolean debug, java.io.PrintWriter writer, javax.servlet.http.HttpServletRequest request, HTMLInterface hInt) throws Exception{
		
		WFRData data			=	null;
		WFRData sysData			=	null;
		WFRAccessUser user		=	null;
		ResultSet rs 		= null;
		ResultSet rsGp		= null;
		boolean successInitSystem 			= false;

		try{

			if (dbAuthentication){
				data = new WFRData(this,hInt,username,password,dataConnection);
				checkPassword		=	false;
				WFREFile wfreFile	=	new WFREFile(file.getLocalFile());
				wfreFile.setParameter(config.get(database, "UserField"),username);
				wfreFile.setParameter(config.get(database, "PasswordField"),password);
				File f	=	new File(Functions.temporaryFolder() +
						File.separatorChar + "Webrun" + File.separatorChar +
						wfreFile.caculateMemoryMD5() + ".wfre");

				if (!f.exists()) {
					wfreFile.saveAs(f);		
				} else {
					wfreFile	=	new WFREFile(f);
				}

				data.setFile(wfreFile);

			}else{
				data = new WFRData(this,hInt,dataConnection);
			}

			sysData		=	data;

			if (Functions.stringToBoolean(getAdvancedProperty("AutenticacaoCentralizada"))){
				
				if (dbAuthentication){					
					
					sysData	=	new WFRData(this,hInt,username,password);
					WFREFile wfreFile	=	new WFREFile(file.getLocalFile());
					wfreFile.setParameter(config.get(database, "UserField"),username);
					wfreFile.setParameter(config.get(database, "PasswordField"),password);
					File f				=	new File(Functions.temporaryFolder() +
							File.separatorChar + "Webrun" + File.separatorChar +
							wfreFile.caculateMemoryMD5() + ".wfre");

					if (!f.exists()) {
						wfreFile.saveAs(f);		
					} else {
						wfreFile	=	new WFREFile(f);
					}

					sysData.setFile(wfreFile);
					
				}else{
					sysData	=	new WFRData(this,hInt);
				}
				
				data.connection().createSubconnection("__FR_CONNECTION__", sysData.connection());
			}

			request.getSession().setAttribute("AuthenticationData", sysData);
			checkSerial(sysData, writer, request, debug, hInt);
			request.getSession().removeAttribute("AuthenticationData");
			
			successInitSystem = true;
			
			boolean caodGeranteMaster = true;

			if (getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase("false") && username.equals("WEBRUN_DEFAULT") && password.equals("WEBRUN_DEFAULT")){
				user = WFRAccessUser.DEFAULT_USER;
			}else{
				
				if (password.indexOf("'") != -1 || username.indexOf("'") != -1){
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_LOGON_INVALID_CHARACTERS);
				}

				if (username.length() == 0 || password.length() == 0){
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD,username,password);
				}

				Variant loginRule = new Variant(-1L);
				boolean login = true;
				WFRRule ruleClass = null;
				String nameLoginRule = null;

				List<WFRAction> actions	=	getActions("Ao Autenticar");
				if (actions != null && actions.size() > 0){				
					nameLoginRule = actions.get(0).getParam("Nome");
				}

				if (nameLoginRule != null){					
					try{
						WFRRuleClient ruleClient = new WFRRuleClient(this,sysData,writer,request);
						WFRFormData formData = new WFRFormData();
						ruleClass = ruleManager.getRuleClass(nameLoginRule,ruleClient,sysData.connection(),formData,debug);
						login = false;
						sysData.connection().startTransactionIfNecessary();
						loginRule = ruleClass.execute(VariantPool.get(username),VariantPool.get(password));
						sysData.connection().commitTransaction();
					}catch(WFRCompileException ex){
						logger.error("SYSTEM", code, "Erro ao executar regra de negócio '" +nameLoginRule+  "' ao autenticar.", ex);
						try{
							if (sysData != null){
								sysData.connection().rollbackTransaction();
							}
						}catch (Exception ex2){
							logger.error("SYSTEM", code, "Erro ao dar rollbak na regra de negócio '" +nameLoginRule+  "' ao autenticar.", ex2);
						}
						throw ex;
					}
				}

				if (!Functions.isNumeric(loginRule.getString())){
					username = loginRule.getString();
					checkPassword = false;
					login = true;
				}else{
					if (loginRule.getLong().longValue() == 0) login = true;
				}

				if (!login){

					if (loginRule.getLong() == -1)
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED,username,password,getDescription());

					boolean manager = false;
					if (loginRule.getLong().longValue() == -9){
						manager = true;
					}
					sysData.connection().setSession(getRealCode(),username,username,remoteHost,remoteAddress);
					if (getAdvancedProperty("AoAutenticarLegacy").length() > 0 && getAdvancedProperty("AoAutenticarLegacy").equals("1")) {
						user = getAccess(dataConnection, data).getUser(username,data.connection(),loginRule.getLong().intValue(),'N',-1,new java.sql.Date(new java.util.Date().getTime()),manager);
					}else{
						user = getAccess(dataConnection, data).getUser(username, loginRule.getLong().intValue(), 'N', -1, new java.sql.Date(new java.util.Date().getTime()), manager);
					}

				}else{

					rs = sysData.connection().getResultSetParameterized2("SELECT * FROM FR_USUARIO WHERE USR_LOGIN = ?",username);

					if (rs.next()==false){

						if (username.contains("\\")){
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD,username,password);
						}else{

							DBConnection.close(rs);

							rs = sysData.connection().getResultSetParameterized2("SELECT USR_LOGIN, USR_CODIGO FROM FR_USUARIO WHERE USR_LOGIN LIKE ?","%"+username);

							boolean found = false;

							while (rs.next()){

								if (rs.getString("USR_LOGIN").endsWith("\\"+username)){
									username = rs.getString("USR_LOGIN");
									found = true;
									break;
								}

							}

							if (!found){
								throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD,username,password);
							}

						}
					}

					if (checkPassword && (!password.equals(request.getAttribute("NTLM_PASSWORD")))){

						if (username.contains("\\")){

							String domain = username.split("\\\\")[0];
							String user2 = username.split("\\\\")[1];

							Hashtable<String,String> env = new Hashtable<String,String>();
							env.put("java.naming.security.authentication", "simple");
							env.put("java.naming.security.principal",user2+"@"+domain);
							env.put("java.naming.security.credentials", password);
							env.put("java.naming.factory.initial" ,"com.sun.jndi.ldap.LdapCtxFactory");
							env.put("java.naming.provider.url", "ldap://"+domain+".local"+" ldap://"+domain);														
							
							try{
								new InitialDirContext(env).close();
							}catch(Exception ex){
								throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD,username,password);
							}
						}else{
							// A senha do usuário é MD5 ( [Código do Usuário] + [Senha] ) 
							String passwordFromServer = Functions.MD5AsString(rs.getString("USR_CODIGO") + password);
							if (!passwordFromServer.equals(rs.getString("USR_SENHA"))) throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD,username,password);
						}

					}

					sysData.connection().setSession(getRealCode(),username,username,remoteHost,remoteAddress);
					user = getAccess(dataConnection, sysData).getUser(username,sysData.connection());

					if (!user.isManagerOf(getCode())){
						rsGp = sysData.connection().getResultSetParameterized("SELECT * FROM FR_USUARIO_SISTEMA WHERE USR_CODIGO = ? AND SIS_CODIGO = ?", rs.getInt("USR_CODIGO"),getRealCode());
						if (rsGp.next()){
							if (!rsGp.getString("USS_ACESSAR").equals("")){
								throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED,username,password,getDescription());
							}
							
							caodGeranteMaster = rsGp.getString("USS_ACESSO_EXTERNO").equals("");
						}else{
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED,username,password,getDescription());				
						}
					}
				}

				boolean acessoExterno = true;

				List list = WFRConfig.config().getList("Sessao", "PrefixoExterno");

				for (int i=0;i <list.size();i++){
					if (Pattern.compile((String) list.get(i)).matcher(remoteAddress).matches()){
						acessoExterno = false;
						break;
					}
				}

				if (acessoExterno){

					list = WFRConfig.config().getList("Sessao", "PrefixoInterno");
					if (list.size() > 0){
						acessoExterno = false;
					}

					for (int i=0;i <list.size();i++){
						if (Pattern.compile((String) list.get(i)).matcher(remoteAddress).matches()){
							acessoExterno = true;
							break;
						}
					}

				}

				if (!user.isManagerOf(getCode())){				

					if (user.getGroups().isEmpty()){				
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_GROUP_NOT_ASSOCIATED,username,password); 
					}else{				

						if (!caodGeranteMaster && !acessoExterno){
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_INTERNAL_ACCESS_ONLY,username,password);							
						}

						list = WFRConfig.config().getList("Sessao", "Bloqueios");		

						boolean ok = true;

						for (int i=0;i <list.size();i++){
							if (Pattern.compile((String) list.get(i)).matcher(remoteAddress).matches()){
								ok = false;
								break;
							}
						}				
						if (!ok){
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_BLOCKED_IP,username,password); 		
						}					
					}				
				}	 

				user.checkAccessPeriodExpiredAtLogon();
				user.setInternal(acessoExterno);
			}
			sysData.setUser(user);
			data.setUser(user);
		}catch(Exception ex){

			if (sysData != null && successInitSystem){
				sysData.close();
				if (data != sysData) data.close();
			}
			throw ex;

		}finally{

			DBConnection.close(rs,rsGp);

			if (sysData != null && sysData != data){
				if (successInitSystem){
					sysData.close(null,false);
				}
			}
		}
		return data;
	}

	/**
	 * Verifica se o sistema é legado (propriedade avançada Legado ou ausência de passaporte).
	 * @return Se o sistema é legado.
	 */
	public boolean isLegacy(){
		if (getAdvancedProperty("Legado").length() > 0){
			return Functions.stringToBoolean(getAdvancedProperty("Legado"));
		}else{		
			return !freePassport;
		}
	}

	/**
	 * Recarrega as políticas de acesso através da conexão dada.
	 * @param db	Conexão com o banco de dados.
	 * @throws Exception
	 */
	public void redoAccess(DBConnection db) throws Exception{
		logger.info("SYSTEM", code, "Refazendo políticas de acesso.");		
		newAccess(db);
		skin = new WFRSkin(this,getAccess());
	}

	/**
	 * Recarrega o formulário de acordo com o código digitado.
	 * @param db	Conexão com o banco de dados.
	 * @param code	Código do formulário.
	 * @throws Exception
	 */
	abstract public void reloadForm(String code,DBConnection db) throws Exception;

	/**
	 * Recarrega o menu do sistema.
	 * @param db	Conexão com o banco de dados
	 * @throws Exception
	 */
	synchronized public void reloadMenus(DBConnection db) throws Exception{
		logger.info("SYSTEM", code, "Recarregando menu principal.");
		this.db = db;
		menus = createSystemMenus(db);
	}

	/**
	 * Recarrega os relatórios de acordo com o código digitado.
	 * @param code	Código do relatório.
	 * @throws Exception
	 */
	abstract public void reloadReport(String code)throws Exception;

	/**
	 * Verifica se um relatório específico está carregado.
	 * @param name	Nome ou código do relatório.
	 * @return Resultado indicando se o relatório está carregado ou não.
	 * @throws Exception
	 */
	public boolean reportIsLoaded(String name) throws Exception{
		boolean result = (reports.containsKey(name) || reportsByName.containsKey(name));
		if (result){

			Object report = null;

			if (Functions.isNumeric(name)){
				report = reports.get(name);
			}else{
				report = reportsByName.get(name);
			}

			if (report instanceof WFRMenuReport){
				return ((WFRMenuReport)report).isLoaded();
			}else{
				return (report != null);
			}

		}else{
			return result;
		}
	}

	/**
	 * Define o serial do sistema.
	 * @param request
	 * @param entityName	Nome da entidade.
	 * @param check
	 * @throws Exception
	 */
	public void setSerial(HttpServletRequest request, String entityName, String check) throws Exception{
		WFRData data = (WFRData.class.cast(request.getSession().getAttribute("AuthenticationData")));
        DBConnection connect = null;
		try{
			if (data == null){
				connect = HTMLInterface.getInstance(request,code).getData().connection().getNewDBConnection();
			}else{
				connect = data.connection().getNewDBConnection();
			}
			WFRSerial serial = new WFRSerial();
			serial.setNomeEntidade(entityName);
			serial.setCodigoSistema(realCode);
			serial.setChaveSerial(check);
			connect.startTransaction();
			try
			{
				PreparedStatement ps	=	null;
				try{
					ps = connect.getPreparedStatement("UPDATE FR_SISTEMA SET SIS_CHECK = ? WHERE SIS_CODIGO = ?");
					ps.setString(1, check);
					ps.setString(2, realCode);
					ps.execute();
				}finally{
					DBConnection.close(ps);
				}
				PreparedStatement ps2	=	null;
				try{
					ps2 = connect.getPreparedStatement("UPDATE "+entityTable+" SET "+entityField+" = ?");
					ps2.setString(1, entityName);
					ps2.execute();
				}finally{
					DBConnection.close(ps2);
				}
				connect.commitTransaction();
			}
			catch (Exception ex)
			{
				logger.error("SYSTEM", getCode(), ex);
				connect.rollbackTransaction();
			}
			if ((file.getConnections().size() > 0 && Functions.stringToBoolean(getAdvancedProperty("AutenticacaoCentralizada")))  ||
					file.getConnections().size() == 0){
				this.entityName = entityName;
				this.check = check;
			}
			request.getSession().removeAttribute("AuthenticationData");
		}finally{
			DBConnection.closeObject(connect);
		}
	}

	public boolean getFreePassport(){
		return freePassport;
	}

	@Override
	public String toString(){
		return code;
	}

	public WFRForm getSerialForm(){
		return serialForm;
	}

	/**
	 * Obtém a constante de sistema de acordo com o nome da constante.
	 * @param DBConnection db 			Conexão.
	 * @param HTMLInterface htmli		Objeto HTMLInterface.
	 * @param String name 				Nome da constante.
	 * @return O valor encontrado para a respectiva constante.
	 */
	public Object getSystemConstant(DBConnection db, HTMLInterface htmli, String name) throws Exception	 {
		return getSystemConstant(db, htmli.getData(), htmli.isDevelopmentMode(), name,  null);
	}

	/**
	 * Obtém a constante de sistema de acordo com o nome da constante.
	 * @param DBConnection db 			Conexão.
	 * @param WFRData data 				Sessão de Dados.
	 * @param String name 				Nome da constante.
	 * @return O valor encontrado para a respectiva constante.
	 */
	public Object getSystemConstant(DBConnection db, WFRData data, boolean developmentMode, String name) throws Exception	 {
		return getSystemConstant(db, data, developmentMode, name,  null);
	}
	
	/**
	 * Obtém a constante de sistema de acordo com o nome da constante.
	 * @param DBConnection db 			Conexão.
	 * @param HTMLInterface htmli		Objeto HTMLInterface.
	 * @param String name 				Nome da constante.
	 * @param HttpServletRequest	req	Objeto HttpServletRequest.
	 * @return O valor encontrado para a respectiva constante.
	 */
	public Object getSystemConstant(DBConnection db, HTMLInterface htmli, String name, HttpServletRequest request) throws Exception {
		return getSystemConstant(db, htmli.getData(), htmli.isDevelopmentMode(), name, request);
	}

	/**
	 * Obtém a constante de sistema de acordo com o nome da constante.
	 * @param DBConnection db 			Conexão.
	 * @param WFRData data 				Sessão de Dados.
	 * @param String name 				Nome da constante.
	 * @param HttpServletRequest	req	Objeto HttpServletRequest.
	 * @return O valor encontrado para a respectiva constante.
	 */
	public Object getSystemConstant(DBConnection db, WFRData data, boolean developmentMode, String name, HttpServletRequest request) throws Exception{

		if (request == null){
			request	=	HTMLInterface.CURRENT_REQUEST.get();
		}

		// Valor da constante solicitada.
		Object result = null;
		
		if (name.equalsIgnoreCase("data")){
			result = new java.sql.Date(new java.util.Date().getTime());
		}else if (name.equalsIgnoreCase("datahora")){
			result = new Timestamp(new java.util.Date().getTime());
		}else if (name.equalsIgnoreCase("usuário") || name.equalsIgnoreCase("usuario") || name.equalsIgnoreCase("maker_codigo_usuario")){
			result = db.getAccessUser().getCode();
		}else if (name.equalsIgnoreCase("login") || name.equalsIgnoreCase("maker_login_usuario")){				
			result = db.getAccessUser().getLogin();
		}else if (name.equalsIgnoreCase("administrador") || name.equalsIgnoreCase("maker_administrador")){
			result = db.getAccessUser().isRootManager()?"":"";
		}else if (name.equalsIgnoreCase("hora")){
			result = new java.sql.Date(new java.util.Date().getTime());
		}else if (name.equalsIgnoreCase("horasimples")){
			result = new java.sql.Date(new java.util.Date().getTime());
		}else if (name.equalsIgnoreCase("")){
			result = Integer.parseInt(new SimpleDateFormat("").format(new java.util.Date()));
		}else if (name.equalsIgnoreCase("")){
			result = Integer.parseInt(new SimpleDateFormat("").format(new java.util.Date()));
		}else if (name.equalsIgnoreCase("")){
			result = Integer.parseInt(new SimpleDateFormat("yyyy").format(new java.util.Date()));
		}else if (name.equalsIgnoreCase("guid")){
			result = new RandomGUID().toString();
		}else if (name.equalsIgnoreCase("conexaoID")){
			result = data.connection().getConnectionID();
		}else if (name.equalsIgnoreCase("conexaoGUID")){
			result = data.connection().getConnectionGUID();		
		}else if (name.equalsIgnoreCase("")){
			result = data.getHtmlInterface().getRemoteAddress();
		}else if (name.equalsIgnoreCase("host")){
			result = data.getHtmlInterface().getRemoteHost();
		}else if (name.equalsIgnoreCase("rand1")){
			result = Math.round(Math.random()*9D);
		}else if (name.equalsIgnoreCase("rand2")){
			result = Math.round(Math.random()*99D);
		}else if (name.equalsIgnoreCase("rand3")){
			result = Math.round(Math.random()*999D);
		}else if (name.equalsIgnoreCase("rand4")){
			result = Math.round(Math.random()*9999D);
		}else if (name.equalsIgnoreCase("rand5")){
			result = Math.round(Math.random()*99999D);
		}else if (name.equalsIgnoreCase("rand6")){
			result = Math.round(Math.random()*999999D);
		}else if (name.equalsIgnoreCase("sistema") || name.equalsIgnoreCase("maker_sistema")){
			result = getRealCode();
		}else if (name.equalsIgnoreCase("sistemanome")){
			result = getDescription();
		}else if (name.equalsIgnoreCase("conexaoponte")){
			result = data.getDataConnection();
		}else if (name.toLowerCase().startsWith("database:")){
			String databaseEntry = name.split(":")[1].trim();
			String propriety = getConfig(databaseEntry);
			result = propriety;
		}else if (name.toLowerCase().startsWith("sistema:")){
			String[] params =	name.split(":");			
			String code = params[1].trim();
			String propriety = params[2].trim();
			String value = WFRConfig.config().get(code, propriety);
			result = value;
		}else if (name.toLowerCase().startsWith("propriedades:")){

			// Obtendo a propriedade solicitada entre os ":" em name
			String propriety = name.split(":")[1].trim();
			ComponentProperty componentProperty = ComponentProperty.getByDescription(propriety);
			// Obtendo o valor da propriedade solicitada, por meio do método getProperty e definindo o retorno
			String value = getProperty(componentProperty);
			result = value;

		}else if (name.toLowerCase().startsWith("avancadas:")){
			// Obtendo a propriedade avançada solicitada entre os ":" em name
			String advancedPropriety = name.split(":")[1].trim();
			// Obtendo o valor da propriedade avançada solicitada, por meio do método getAdvancedProperty e definindo o retorno
			String advancedValue = getAdvancedProperty(advancedPropriety);
			result = advancedValue;
		}else if (name.toLowerCase().startsWith("formulario:")){
			// Separando o código do formulário e o nome do campo
			String[] paramns = name.split(":");
			String formCode = paramns[1].trim();
			String formField = "";
			for (int i = 2;i < paramns.length;i++){
				if (formField.length() != 0){
					formField += "_";
				}
				formField += paramns[i].trim();
			}
			Object object = null;
			if ((!Functions.isNumeric(formCode)) && 
					(!formCode.startsWith("{")) && 
					(formCode.length() == 32)){
				formCode = "" + formCode.subSequence(0, 8) + "-" + 
						formCode.subSequence(8, 12) + "-" + 
						formCode.subSequence(12, 16) + "-" + 
						formCode.subSequence(16, 20) + "-" + 
						formCode.substring(20) + "}";
			}
			// Obtendo o ResultSet do formulário
			ResultSet rs = data.getFormResultSet(getForm(formCode,db).getCodeStr());
			if (data.hasData(rs)){	
				// O valor do formField será recuperado através do ResultSet
				result = rs.getObject(formField);
			}
		}else if (name.toLowerCase().startsWith("sessao:")){
			Object resultSession = request.getSession().getAttribute(name.split(":")[1].trim());
			if (resultSession instanceof Variant){				
				result = ((Variant)resultSession).getObject();
			}else{
				result = resultSession;
			}
			
			if (result != null && result instanceof Date){
				Date aux = Date.class.cast(result);				
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(aux);				
				if (calendar.get(Calendar.HOUR_OF_DAY) > 0 || calendar.get(Calendar.MINUTE) > 0 || calendar.get(Calendar.SECOND) > 0){
					result = new Timestamp(aux.getTime());
				}
				
			}
		} else if (name.toLowerCase().startsWith("")){
			String ruleName														=	name.split(":")[1].trim();
			WFRRule ruleClass													=	null;
			try{
				WFRRuleClient ruleClient										=	new WFRRuleClient(this,data,new PrintWriter(new StringWriter()),request);
				WFRFormData formData											=	new WFRFormData();
				ruleClass														=	ruleManager.getRuleClass(ruleName,ruleClient,data.connection(),formData,developmentMode);
				data.connection().startTransactionIfNecessary();
				Variant resultTmp												=	ruleClass.execute();
				data.connection().commitTransaction();
				
				result = resultTmp.getObject();
				
				if (result instanceof Date){
					Date aux = Date.class.cast(result);				
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(aux);				
					if (calendar.get(Calendar.HOUR_OF_DAY) > 0 || calendar.get(Calendar.MINUTE) > 0 || calendar.get(Calendar.SECOND) > 0){
						result = new Timestamp(aux.getTime());
					}
				}
				
			}catch(Exception ex){
				data.connection().rollbackTransaction();
				logger.error("SYSTEM", code, "Erro ao executar regra de negócio '" +ruleName+  "' no valor padrão.", ex);
				
			}							
		} else if (name.toLowerCase().startsWith("componente:") && request != null){

			String componentName													=	name.split(":")[1].trim();
			String formCode															=	(request.getParameter("formFilter") != null) ? request.getParameter("formFilter") : request.getParameter("formID");

			WFRForm form																=	data.getSystem().getForm(formCode, data.connection());

			if (form != null){

				WFRComponent component													=	form.getComponentByName(componentName);

				if (component != null){

					String value														=	request.getParameter("WFRInput"+component.getCode());

					if (value == null){
						Enumeration<String> paramNames									=	request.getParameterNames();												
						while (paramNames.hasMoreElements() && value == null) {
							String string												=	paramNames.nextElement();
							if (string.endsWith("_"+component.getCode())){
								value													=	request.getParameter(string);
							}
						}
					}

					if (value != null && value.length() == 0){
						result														=	null;
					}else if (db.getDriverName().equals("Interbase") && value != null && isValidateDate(value)){
						result														=	parseDateInterbase(value,data);
					}else{
						result														=	value;
					}
				}				
			}

		}

		return result;
	}

	public boolean isValidateDate(String value){
		Pattern pattern = null; 
		if ((value.indexOf("/") == 4) || (value.indexOf("-") == 4) || (value.indexOf(".") == 4)){
				
			pattern =	Pattern.compile("");
		
		}else if ((value.indexOf("/") == 2) || (value.indexOf("-") == 2) || (value.indexOf(".") == 2)){
			
			pattern = Pattern.compile("");
		
		}
		
		if (pattern != null){

			if (pattern.matcher(value).find()){		
				
				return true;
				
			} else {
				
				return false;
				
			}
		} else {
			
			return false;
		
		}
	}

	private Object parseDateInterbase(String value,WFRData data) throws Exception{
		Object result 					=	null;
		SimpleDateFormat sdf 			=	null;
		String date						=	null;

		try {

			date	=	value.replaceAll("\\.", "/");
			date	=	date.replaceAll("-", "/");

			if ((date.indexOf("/") == 2)){
				if ((date.indexOf(":") < 0)){
					sdf =	new SimpleDateFormat("dd/MM/yyyy");
				}else{
					sdf =	new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				}
			}else if ((date.indexOf("/") == 4)){
				if ((date.indexOf(":") < 0)){
					sdf =	new SimpleDateFormat("yyyy/MM/dd");
				}else{
					sdf =	new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				}
			}

			result =	sdf.parse(date);

		} catch (Exception e) {

			// A value the pattern cannot parse is passed on as given, as for other databases.
			result	=	value;
			e.printStackTrace();
		}
		return result;
	}

	public boolean isDbAuthentication(){
		return dbAuthentication;
	}

	public void setDbAuthentication(boolean dbAuthentication){
		this.dbAuthentication = dbAuthentication;
	}

	/**
	 * Sinaliza se o sistema é Studio.
	 * @return	Se é Studio.
	 */
	public static boolean isStudio(){
		return EMPTY_EDITION.equals("");
	}

	/**
	 * Sinaliza se o sistema é do tipo Extreme.
	 * @return	Se é Extreme.
	 */
	public static boolean isExtremeType(){
		return EMPTY_EDITION.equals(EXTREME);
	}

	/**
	 * Sinaliza se o sistema é do tipo Enterprise.
	 * @return	Se é Enterprise.
	 */
	public static boolean isEnterpriseType(){
		return EMPTY_EDITION.equals(ENTERPRISE);
	}

	/**
	 * Sinaliza se o sistema é do tipo Standard.
	 * @return	Se é Standard.
	 */
	public static boolean isStandardType(){
		return EMPTY_EDITION.equals(STANDARD);
	}

	/**
	 * Sinaliza se o sistema é do tipo Professional.
	 * @return	Se é Professional.
	 */
	public static boolean isProfessionalType(){
		return EMPTY_EDITION.equals(PROFESSIONAL);
	}

	public abstract void updateSubconection(Integer connectionId, String propName, WFREFile wfreFile,Boolean toSave) throws Exception;

	public void loadDataDictonary() throws Exception {
		loadDefaults(createSystemDataTypes(),createSystemDataDictionary());
	}

	public  String getSubConnectionsList(){
		return subConnectionsList;
	}
	
	public List<String> getSubConnectionsName(){
		return subConnectionsName;
	}
	
	public boolean multiplyUsingHighPrecisionValue(){
		return multiplyUsingHighPrecisionValue;
	}
	
	public boolean isUploadAllowedOnExternalForm() {
		return uploadAllowedOnExternalForm;
	}
	
	/**
	 * Retorna se o sistema foi criado para geração de código
	 * @return	criado	ou não
	 */
	public boolean isForCodeGeneration() {
		return forCodeGeneration;
	}

	/**
	 * Define se o sistema foi criado para geração de código
	 * @param forCodeGeneration	- true para gerar código
	 */
	public void setForCodeGeneration(boolean forCodeGeneration) {
		this.forCodeGeneration = forCodeGeneration;
	}
	
	public boolean getForCodeGeneration() {
		return forCodeGeneration;
	}

	public class SystemAdvancedProperties{
		
		public boolean callOnClickOnFormEnter				=	false;
		public boolean disableShortcuts						=	false;		

	}

	/**
	 * Propriedades avançadas de segurança do sistema.
	 */
	public class SystemSecurityProperties{
		private boolean permissionRemoveInvisibleFields;
		private boolean formRemoveDBName;
		private boolean formValidateNavigatorAction;
		private List<String> uploadAllowedFolders;
		private List<String> uploadBlockedExtensions;

		SystemSecurityProperties() {
			permissionRemoveInvisibleFields = Functions.stringToBoolean(getAdvancedProperty("Seguranca:Permissao:RemoverCamposInvisiveis"));
			formRemoveDBName = Functions.stringToBoolean(getAdvancedProperty("Seguranca:Formulario:RemoverNomeBD"));
			formValidateNavigatorAction = Functions.stringToBoolean(getAdvancedProperty("Seguranca:Formulario:ValidarAcaoNavegador"));

			String allowedFolders = getAdvancedProperty("Seguranca:Upload:PastasPermitidas").trim();
			if (allowedFolders.length() > 0 && !allowedFolders.equals("*")){
				uploadAllowedFolders = Arrays.asList(allowedFolders.split(";"));
			} else {
				uploadAllowedFolders = Collections.emptyList();
			}

			String blockedExtensions = getAdvancedProperty("Seguranca:Upload:ExtensoesBloqueadas").trim();
			if (blockedExtensions.length() > 0){
				uploadBlockedExtensions = Arrays.asList(blockedExtensions.split(";"));
			} else if (blockedExtensions.equals("*")){
				uploadBlockedExtensions = Collections.emptyList();
			} else {
				uploadBlockedExtensions = Arrays.asList(new String[] {"","","","","","",
						"","","","","",""});
			}
		}

		/**
		 * Remover campos invisíveis da permisão.
		 * @return
		 */
		public boolean permissionRemoveInvisibleFields() {
			return permissionRemoveInvisibleFields;
		}

		/**
		 * Deve remover o nome do banco de dados do Payload do formulário.
		 * @return
		 */
		public boolean formRemoveDBName() {
			return formRemoveDBName;
		}

		/**
		 * Deve validar ação do navegador nos formulários.
		 * @return
		 */
		public boolean formValidateNavigatorAction() {
			return formValidateNavigatorAction;
		}

		/**
		 * Valida se a pasta foi permitida para upload de arquivos.
		 * 
		 * @param folder
		 *                Pasta a ser validada.
		 * @return true se a pasta foi permitida.
		 */
		public boolean uploadFolderAllowed(String folder) {
			if (!isSecurityVersion1()) {
				return true;
			}
			if (uploadAllowedFolders.isEmpty()) {
				return true;
			}
			for (String allowedFolder : uploadAllowedFolders) {
				allowedFolder = Functions.getAbsoluteFolder(allowedFolder).replace("..", "").replace("\\", "/").toLowerCase();
				if (Functions.getAbsoluteFolder(folder).replace("..", "").replace("\\", "/").toLowerCase().startsWith(allowedFolder)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Valida se a extensão foi bloqueada para upload de arquivos.
		 * 
		 * @param extension
		 *                Extensão a ser validada.
		 * @return true se a extensão foi bloqueada.
		 */
		public boolean uploadExtensionBlocked(String extension) {
			if (!isSecurityVersion1()) {
				return false;
			}
			if (uploadBlockedExtensions.isEmpty()) {
				return false;
			}
			for (String blockedExtension : uploadBlockedExtensions) {
				if (blockedExtension.equalsIgnoreCase(extension)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Valida a extensão do arquivo.
		 * 
		 * @param file
		 *                Arquivo para a validação.
		 * @throws Exception
		 */
		public void uploadValidateExtension(File file) throws Exception {
			String fileName = file.getAbsolutePath().replaceFirst("", "");
			if (uploadExtensionBlocked(fileName)) {
				file.delete();
				throw new Exception("File extension unallowed [" + fileName.toUpperCase() + "].");
			}
		}

		public void uploadValidateExtension(File file, Resources resources) throws Exception {
			String fileName = file.getAbsolutePath().replaceFirst("", "");
			if (uploadExtensionBlocked(fileName)) {
				file.delete();
				throw new Exception(resources.getString(ExceptionMessage.ERROR_UNSUPPORTED_FILE_FORMAT));
			}
			if (isSecurityVersion1() && !wfr.util.Functions.validateFileType(file)) {
				file.delete();
				throw new Exception(resources.getString(ExceptionMessage.ERROR_UNSUPPORTED_FILE_FORMAT));
			}
		}


	}

	public MakerFlowComponents getMakerFlowComponents() {
		return makerFlowComponents;
	}

	public void setMakerFlowComponents(MakerFlowComponents makerFlowComponents) {
		this.makerFlowComponents = makerFlowComponents;
	}
	
	public WFRChatManager getChatManager() {
		
		if (chatManager == null){
			chatManager = new WFRChatManager(this);
		}
		
		return chatManager;
		
	}
	
	public List<String> getExternalRulesMKF() {
		return externalRulesMKF;
	}
}
