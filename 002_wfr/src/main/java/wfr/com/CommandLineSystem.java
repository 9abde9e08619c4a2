/*
 * WFRSystem variant that loads a system directly from the database without building its form list,
 * menus or reports: create() opens a connection, reads system properties and license fields, loads
 * translations, flow methods and rule managers, registers the MAIN access and runs the autodeploy
 * folders. The connection is closed at the end of create() even if a step fails. Forms are loaded
 * on request by code or GUID and cached in both form maps. Most system-level hooks for forms,
 * menus, reports and actions return empty lists, null or do nothing. Property lookups go through
 * the system's type 'S' component when there is one.
 */
package wfr.com;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.rules.FlowMethodsManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class CommandLineSystem extends WFRSystem
{
	/**
   * Serial default identifier.
   */
  private static final long serialVersionUID = -1930832069020419907L;
  /**
   * The first type 'S' component found on a form linked to this system, or null; its properties
   * are merged into the system properties and getProperty reads from it.
   */
  protected WFRComponent systemComponent;

  public CommandLineSystem(WFREFile file) throws Exception
	{
		super(file);
	}

  @Override
  protected void create(WFREFile file, boolean removeForms) throws Exception
  {
    this.file = file;
    this.code = file.getCode();
    // The system's database key is the first three characters of the file code, so a code shorter
    // than three characters throws here.
    this.realCode = code.substring(0, 3);

    if(removeForms)
    {
      // Forms are only cleared when asked; otherwise the maps and any forms already cached stay as
      // they are.
      this.forms = new HashMap<String, WFRForm>();
      this.formsByGuid = new HashMap<String, WFRForm>();
    }

    try
    {
    createConnection();

		//Reload Application Resources
		applicationResources = new ApplicationResources(this, this.db);
		applicationResources.generateTranslationsFile();

		//Carrega os métodos de fluxo.
    flowMethodsManager = new FlowMethodsManager(this);
    flowMethodsManager.setWebrunFunctions(this.db);
    // The flow method steps run in this order: functions are read from this connection, compiled,
    // then removed from the session.
    flowMethodsManager.compileJavaFunctions();
    flowMethodsManager.removeFromSession();

		ruleManager = new WFRRuleManager(this);

		jsManager = new WFRRuleJSSystemManager(this);
		// loadSystem reads the properties that createConnection filled in, so it must run after
		// the connection step.
		loadSystem(properties);

		// Generates the access.
		access.put("MAIN", new WFRAccess(this, this.db));

		// Processa frz do determinado autodeployDir do System.
		new AutoDeploy(this).process();
    }
    finally
    {
		// The connection made for loading is always closed here, both after success and after a
		// failure.
		if(this.db != null) this.db.closeConnection();
    }
  }

  private void createConnection() throws Exception
	{
    //Cria primeira conexão caso não exista.
		db = DBConnection.createConnection(file);

		// System properties are read as soon as the first connection exists, before
		// subconnections, because the following steps take this system as a parameter.
		createSystemProperties();

		//Carrega as subconexões.
		db.createSubconnections(this);

		//Salva as subconexões
		subConnectionsList = db.saveSubConnections(WFRConfig.systemsDir() + "/" + "_subConnections" + "/" + this.getCode()+"/");

		//Carrega database config.
		config = WFRConfig.database();

		//Carrega tipo de BD do sistema
		database = DBConnection.convert(file).getDBType();
	}

  @Override
  protected void loadSystem(WebrunProperties properties) throws Exception
	{
		String 	cnf_versao;
    boolean shouldThrowInvalidException = true;

		// Reads the check value and the two text fields that the passport calculation below is run
		// on.
		check 		  	= properties.getString("SIS_CHECK");
		description 	= properties.getString("SIS_DESCRICAO");
		resume 			= properties.getString("SIS_RESUMO");

		cnf_versao   	= "a423038f12e9027771469";

		if (cnf_versao.equals("Extreme"))
		{
			if (check.length()==24)
			{
				freePassport=(passportCalculate("Legacy", this.realCode,description,resume)==extractPassword(check));
				if(!freePassport) freePassport=(passportCalculate("Extreme", this.realCode,description,resume)==extractPassword(check));
			}
			else if (check.length()==25)
			{
				freePassport=false;
        shouldThrowInvalidException = false;
			}
		}
		else if (cnf_versao.equals("Enterprise"))
		{
			if (check.length()==24)
			{
				freePassport=(passportCalculate("Legacy", this.realCode,description,resume)==extractPassword(check));
				if(!freePassport) freePassport=(passportCalculate("Enterprise", this.realCode,description,resume)==extractPassword(check));
				if(!freePassport) freePassport=(passportCalculate("Professional", this.realCode,description,resume)==extractPassword(check));
				if(!freePassport) freePassport=(passportCalculate("Standard", this.realCode,description,resume)==extractPassword(check));
			}
			else if (check.length()==25)
			{
				freePassport=false;
        shouldThrowInvalidException = false;
			}
		}
		else if (cnf_versao.equals("Professional"))
		{
			freePassport=(passportCalculate("Professional",this.realCode, description,resume)==extractPassword(check));
			if(!freePassport)freePassport=(passportCalculate("Standard", this.realCode, description,resume)==extractPassword(check));
		}
		else if (cnf_versao.equals("Standard"))
			freePassport=(passportCalculate("Standard", this.realCode, description, resume)==extractPassword(check));

		// Loading fails unless the check matched one of the editions tried above, or the check has
		// 25 characters in one of the two branches that allow it.
		if(!freePassport && shouldThrowInvalidException)
			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, "Studio");
		else
		{
			if(!freePassport)
			{
				// A system without a matching passport must supply both SQL queries, each more
				// than three characters after trimming, or loading fails.
				SQLEntityData = properties.getString("SIS_SQLDADOSENTIDADE");
				if(SQLEntityData == null || SQLEntityData.trim().length() <= 3)
					throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);

				SQLLimitDate = properties.getString("SIS_SQLDATALIMITE");
				if(SQLLimitDate == null || SQLLimitDate.trim().length() <= 3)
					throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
			}
		}
	}

	@Override
  protected List<WebrunProperties> createSystemDataDictionary() throws Exception
	{
		return Collections.emptyList();
	}

	@Override
  protected List<WebrunProperties> createSystemDataTypes() throws Exception
	{
		return Collections.emptyList();
	}

  @Override
  protected void createSystemProperties() throws Exception
  {
    // The system component is found before the FR_SISTEMA query, and its properties are merged at
    // the end, so any key it shares with the SIS values replaces them.
    systemComponent = createSystemComponent();

    ResultSet rs = null;
    try
    {
      rs	= db.getResultSetParameterized("SELECT * FROM FR_SISTEMA WHERE SIS_CODIGO = ?", realCode);

      // A system code with no FR_SISTEMA row stops loading with SystemNotFoundException.
      if (!rs.next()) throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, realCode);

      ResultSet rs2 = null;
      try
      {
        // Only the first FR_CONFIGURACAO row is used, and only for the maker version; any failure
        // reading it is swallowed so loading goes on.
        rs2	= db.getResultSet("SELECT * FROM FR_CONFIGURACAO");
        if(rs2.next()) properties.putRsString("CNF_MAKER_VERSION", rs2);
      }
      catch(Exception ex)
      {
        //Falha ao ler a configuração é ignorada.
      }
      finally {DBConnection.close(rs2);}

      //Valores do SIS.
      properties.putRsString("SIS_DESCRICAO", 		rs);
      properties.putRsString("SIS_RESUMO", 			rs);
      properties.putRsInt("IMG_CODIGO", 		rs);
      properties.putRsInt("IMG_CODIGO_ICONE",		rs);
      properties.putRsString("SIS_SQLDATALIMITE", 		rs);
      properties.putRsString("SIS_SQLDADOSENTIDADE", 	rs);
      // SIS_SQLINFORMACOES is copied only when the column exists and holds text that is not blank,
      // so the key is missing rather than empty otherwise.
      if(WFRData.hasColumn("SIS_SQLINFORMACOES", rs))
        if(rs.getString("SIS_SQLINFORMACOES") != null && rs.getString("SIS_SQLINFORMACOES").trim().length() > 0) properties.putRsString("SIS_SQLINFORMACOES",	rs);
      properties.putRsString("SIS_CHECK", 			rs);
    }
    finally
    {
      //Fecha o rs
      DBConnection.close(rs);
    }

    //sistema componente
    if(systemComponent != null) properties.putAll(systemComponent.getComponentProperties());
  }

  protected WFRComponent createSystemComponent() throws Exception
  {
    WFRComponent retorno = null;

    ResultSet rs = null;
    try
    {
      // Finds the forms linked to this system that contain a type 'S' component; each form is
      // loaded and its own components are scanned.
      rs = db.getResultSetParameterized("SELECT F.FRM_CODIGO FROM FR_COMPONENTE C, FR_FORMULARIO F, FR_FORMULARIO_SISTEMA FS WHERE (F.FRM_CODIGO = FS.FRM_CODIGO) AND (C.FRM_CODIGO = F.FRM_CODIGO) AND (C.COM_TIPO = 'S') AND (FS.SIS_CODIGO = ?)", this.realCode);
      while(rs.next())
      {
        WFRForm form = getForm(rs.getString(1), this.db);
        List<WFRComponent> formComponents = form.getOwnComponents();
        for(int i = 0; i < formComponents.size(); i++)
        {
          // Returns the first type 'S' component of the first form that has one; null when no
          // linked form has one.
          if(formComponents.get(i).getType() == 'S') return formComponents.get(i);
        }
      }
    }
    finally {DBConnection.close(rs);}

    return retorno;
  }

  @Override
  protected List<WFRForm> createFormList() throws Exception
	{
		return Collections.emptyList();
	}

  @Override
  protected List<WFRMenu> createSystemMenus(DBConnection db) throws Exception
	{
		return null;
	}

  @Override
  protected WFRForm loadForm(DBConnection db, String formCoderef) throws Exception
	{
    int formCode;
    // A non-numeric reference is taken as a form GUID and turned into the numeric code by a
    // lookup; an unknown GUID throws ERROR_FORM_CODE_NOT_FOUND.
    if(!Functions.isNumeric(formCoderef))
    {
      ResultSet rs = null;
      try
      {
        rs = db.getResultSetParameterized("SELECT FRM_CODIGO FROM FR_FORMULARIO WHERE FRM_GUID = ?", formCoderef);
        if(!rs.next()) throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, formCoderef);
        formCode = rs.getInt("FRM_CODIGO");
      }
      finally {DBConnection.close(rs);}
    }
    else formCode = Integer.parseInt(formCoderef);

		WFRForm retorno = new WFRDBForm(this, db, formCode);
		// The loaded form is cached under its numeric code and under its GUID, so later lookups by
		// either key find the same instance.
		forms.put(String.valueOf(formCode), retorno);
		formsByGuid.put(retorno.getGuid(), retorno);
		return retorno;
	}

	@Override
	public synchronized void reloadForm(String formCode, DBConnection db) throws Exception
	{}

	@Override
	public synchronized void reloadReport(String reportCode) throws Exception
	{}

	@Override
	public WFRReport getReport(String reportCode, DBConnection db) throws Exception
	{
		return null;
	}

	@Override
  protected void afterCreate() throws Exception{}

	@Override
	public WFRForm getForm()
	{
		return null;
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions()
	{
		return null;
	}

	@Override
	public String getProperty(ComponentProperty property)
	{
    // Without a system component each property reads as an empty string.
    if(systemComponent == null) return "";
		return systemComponent.getProperty(property);
	}

  @Override
  public List<WFRAction> getActions(String executeMomentCode)
  {
    return null;
  }

  @Override
  public void updateSubconection(Integer connectionCode, String newRemoteCode, WFREFile objFile, Boolean noUpdateFrz) throws Exception {}
}
