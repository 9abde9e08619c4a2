package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

/**
 * Representa um sistema do fonte de dados do WebRun.
 * 
 */
public class WFRDBSystem extends WFRSystem {

	private static final long serialVersionUID = -7511906668159907122L;
	private static Logger logger = Logger.getLogger(WFRSystem.class);
	protected WFRComponent systemComponent;

	/**
	 * Cria um novo sistema do fonte de dados do WFRE.
	 * 
	 * @param wfreFile
	 *            O WFRE utilizado para a definição do sistema a ser criado.
	 * @throws Exception
	 *             Erro ao criar o sistema.
	 */
	public WFRDBSystem(WFREFile wfreFile, boolean forCodeGeneration) throws Exception {
		setForCodeGeneration(forCodeGeneration);
		create(wfreFile);
	}

	/**
	 * Obtém o dicionário de dados do fonte de dados do WFRE.
	 * 
	 * @return O dicionário de dados do sistema.
	 */
	@Override
	protected List<WebrunProperties> createSystemDataDictionary()
			throws Exception {
		ArrayList<WebrunProperties> list = new ArrayList<WebrunProperties>();
		ResultSet rs = null;
		try {

			rs = db.getResultSet("SELECT * FROM FR_CAMPO");

			while (rs.next()) {
				WebrunProperties properties = new WebrunProperties();
				properties.put("TPD_CODIGO", rs.getInt("TPD_CODIGO"));
				properties.put("CMP_DESCRICAO", rs.getString("CMP_DESCRICAO"));
				properties.put("TAB_NOME", rs.getString("TAB_NOME"));
				properties.put("CMP_NOME", rs.getString("CMP_NOME"));
				properties.put("CMP_VALORPADRAO",
						rs.getString("CMP_VALORPADRAO"));
				list.add(properties);
			}
			list.trimToSize();
		} finally {
			DBConnection.close(rs);
		}
		return list;
	}

	@Override
	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		ArrayList<WebrunProperties> list = new ArrayList<WebrunProperties>();
		ResultSet rs = null;
		try {
			rs = db.getResultSet("SELECT * FROM FR_TIPODADO");
			while (rs.next()) {
				WebrunProperties properties = new WebrunProperties();
				properties.put("TPD_CODIGO", rs.getInt("TPD_CODIGO"));
				properties.put("TPD_DESCRICAO", rs.getString("TPD_DESCRICAO"));
				properties.put("TPD_MASCARAFORMATACAO",
						rs.getString("TPD_MASCARAFORMATACAO"));
				properties.put("TPD_MASCARAEDICAO",
						rs.getString("TPD_MASCARAEDICAO"));
				list.add(properties);
			}
			list.trimToSize();
		} finally {
			DBConnection.close(rs);
		}
		return list;
	}

	/*
	 * 
	 * Obtém as informações do sistema.
	 */
	@Override
	protected void createSystemProperties() throws Exception {
		this.systemComponent = createSystemComponent();
		ResultSet rs = null;
		String SELECT_SQL = "SELECT * FROM FR_SISTEMA WHERE SIS_CODIGO = ?";

		try {
			rs = db.getResultSetParameterized(SELECT_SQL, realCode);

			if (rs.next()) {
				ResultSet maker = null;
				try {
					// FR_CONFIGURACAO is read in its own try with an empty catch. A missing table
					// or column leaves CNF_MAKER_VERSION unset without failing the load.
					maker = db.getResultSet("SELECT * FROM FR_CONFIGURACAO");
					if (maker.next())
						properties.putRsString("CNF_MAKER_VERSION", maker);
				} catch (Exception e) {
				} finally {
					DBConnection.close(maker);
				}
				properties.putRsString("SIS_DESCRICAO", rs);
				properties.putRsString("SIS_RESUMO", rs);
				properties.putRsInt("IMG_CODIGO", rs);
				properties.putRsInt("IMG_CODIGO_ICONE", rs);
				properties.putRsString("SIS_SQLDATALIMITE", rs);
				properties.putRsString("SIS_SQLDADOSENTIDADE", rs);
				// The property is added only if the column exists and holds non-blank text; for
				// example, "   " is skipped.
				if (WFRData.hasColumn("SIS_SQLINFORMACOES", rs)
						&& rs.getString("SIS_SQLINFORMACOES") != null
						&& rs.getString("SIS_SQLINFORMACOES").trim().length() > 0) {
					properties.putRsString("SIS_SQLINFORMACOES", rs);
				}
				properties.putRsString("SIS_CHECK", rs);
			} else {
				// An unknown realCode stops the load with SystemNotFoundException.
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, new Object[] { realCode });
			}
		} finally {
			DBConnection.close(rs);
		}
		// The component is null when the system has no '$_FORMULARIO_DO_SISTEMA' form with an 'S'
		// component.
		if (systemComponent != null) {
			properties.putAll(systemComponent.getComponentProperties());
		}
	}
	
	@Override
	public void manageUploadOnExternalForms () throws Exception 
	{
		
		if (isSecurityVersion1())
		{		
			logger.info("SYSTEM", code, "Verificando se há alguma regra externa que utilize alguma função de upload.");
			ResultSet rs = null;
			try
			{
				rs = db.getResultSet("SELECT REG_NOME, REG_SCRIPT FROM FR_REGRAS");
				// percorrer todas as regras e análise do script. 
				while (rs.next())
				{
					// precisa existir o nome na lista de regras externas
					String ruleName = rs.getString("REG_NOME");
					if (getExternalRules().contains(ruleName))
					{
						String script = null;
						// Binary columns are read as bytes, unzipped when GZip-compressed, and
						// otherwise decoded with Settings.CHARSET. Other types are read as text.
						switch (rs.getMetaData().getColumnType(2)) {
							case Types.LONGVARBINARY:
							case Types.VARBINARY:
							case Types.BINARY:
							case Types.BLOB:
							{
								byte[] bytes = rs.getBytes("REG_SCRIPT");
								if (Functions.isGZipCompressed(bytes))
									script = Functions.uncompressing(bytes);
								else
									script = new String(rs.getBytes("REG_SCRIPT"),
											Settings.CHARSET);
								break;
							}
							default:
								script = rs.getString("REG_SCRIPT");
						}
						// (?s) lets the dots match line breaks. Each .+ needs at least one
						// character, so a script consisting of exactly "ebfUploadFile" does not
						// match.
						if (script!=null && script.matches("(?s).+(?:ebfUploadFile|ebfUploadMultipleFiles).+"))
						{
							logger.info("SYSTEM", code, "Fluxo externo \"" + ruleName + "\" encontrado com uso da função Upload.");
							this.uploadAllowedOnExternalForm = true;
							if (systemComponent != null)
								systemComponent.setProperty(ComponentProperty.UPLOAD_ALLOWED_ON_EXTERNAL_FORM, "true");
							// Returning on the first match skips the "false" assignment below; the
							// finally block still closes rs.
							return;
						}
					}
				}
			}
			finally
			{
				DBConnection.close(rs);			
			}
			this.uploadAllowedOnExternalForm = false;
			if (systemComponent != null)
				systemComponent.setProperty(ComponentProperty.UPLOAD_ALLOWED_ON_EXTERNAL_FORM, "false");
		}
		else
		{
			this.uploadAllowedOnExternalForm = true;
			if (systemComponent != null)
				systemComponent.setProperty(ComponentProperty.UPLOAD_ALLOWED_ON_EXTERNAL_FORM, "true");
		}
	}

	/**
	 * Carrega da base de dados do WFRE a lista de formulários do sistema.
	 * 
	 * @return A lista de formulários do sistema.
	 * @throws Exception
	 *             Erro ao criar a lista de formulários.
	 */
	@Override
	protected List<WFRForm> createFormList() throws Exception {
		ArrayList<WFRForm> list = new ArrayList<WFRForm>();
		// carrega os formulários agora, a menos que o carregamento por demanda
		// esteja ativo e não seja geração de código
		if (!Functions
				.stringToBoolean(getAdvancedProperty(
						"CarregarFormularioPorDemanda", "false"))||this.getForCodeGeneration()) {
			ResultSet rs = null;
			try {

				rs = db.getResultSetParameterized(
						"SELECT * FROM FR_FORMULARIO_SISTEMA WHERE SIS_CODIGO = ?", realCode);

				while (rs.next()) {
					int formCode = rs.getInt("FRM_CODIGO");
					try {
						list.add(new WFRDBForm(this, this.db, formCode));
					} catch (Exception ex) {
						logger.error("SYSTEM", code,
								"Erro ao carregar formulário " + formCode + ".",
								ex);
					}
				}
				list.trimToSize();
			} finally {
				DBConnection.close(rs);
			}
		}
		return list;
	}

	/**
	 * Carrega da base de dados do WFRE a lista de menus do sistema.
	 * 
	 * @param db
	 *            A conexão com a base de dados do WFRE.
	 * @return A lista de menus do sistema.
	 * @throws Exception
	 *             Erro ao criar a lista de menus.
	 */
	@Override
	protected List<WFRMenu> createSystemMenus(DBConnection db) throws Exception {
		return WFRMenu.getListMenu(db, this);
	}

	/**
	 * Obtém o componente S que representa o próprio sistema.
	 * 
	 * @return O componente S correspondente ao sistema ou null se o componente
	 *         não foi encontrado.
	 * @throws Exception
	 *             Erro ao obter o componente.
	 */
	protected WFRComponent createSystemComponent() throws Exception {
		WFRComponent submitComponent = null;

		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized("SELECT F.FRM_CODIGO "
					+ "FROM FR_COMPONENTE C, FR_FORMULARIO F, FR_FORMULARIO_SISTEMA FS "
					+ "WHERE (F.FRM_CODIGO = FS.FRM_CODIGO) AND (C.FRM_CODIGO = F.FRM_CODIGO) AND (C.COM_TIPO = 'S') AND (FS.SIS_CODIGO = ?) AND (F.FRM_DESCRICAO = '$_FORMULARIO_DO_SISTEMA')", realCode);

			while (rs.next()) {
				WFRForm form = this.getForm(rs.getString(1), this.db);
				List<WFRComponent> components = form.getOwnComponents();
				for (int i = 0; i < components.size(); i++) {
					if (components.get(i).getType() == 'S') {
						submitComponent = components.get(i);
						break;
					}
				}
				if (submitComponent != null)
					break;
			}
		} finally {
			DBConnection.close(rs);
		}
		return submitComponent;
	}

	/**
	 * Carrega o formulário que corresponde ao código especificado.
	 * 
	 * @param db
	 *            Conexão com o fonte de dados do sistema.
	 * @param formCodeStr
	 *            Código ou GUID do formulário.
	 * @return O formulário referente ao código especificado.
	 * @throws Exception
	 *             Erro ao carregar o formulário.
	 */
	@Override
	protected WFRForm loadForm(DBConnection db, String formCodeStr)
			throws Exception {
		WFRForm result = null;
		int formCode = -1;

		if (!Functions.isNumeric(formCodeStr)) {
			ResultSet rs = null;
			try {
				final String query = "SELECT FRM_CODIGO FROM FR_FORMULARIO WHERE FRM_GUID = ?";
				rs = db.getResultSetParameterized(query, formCodeStr);
				if (rs.next()) {
					formCode = rs.getInt("FRM_CODIGO");
				} else {
					throw new WFRException(
							ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND,
							formCodeStr);
				}
			} finally {
				DBConnection.close(rs);
			}
		} else {
			formCode = Integer.parseInt(formCodeStr);
		}

		result = new WFRDBForm(this, db, formCode);
		forms.put(String.valueOf(formCode), result);
		formsByGuid.put(result.getGuid(), result);
		return result;
	}

	/**
	 * Collects the form and, depth first, its recursive subforms and distinct grids. The contains
	 * check stops repeats and cycles, and each parent is added before its children.
	 */
	private void allForms(String formCode, DBConnection db, List<WFRForm> list)
			throws Exception {
		WFRForm form = getForm(formCode, db);
		if (!list.contains(form)) {
			list.add(form);
			List<WFRForm> subForms = form.getRecursiveSubForms();
			subForms.addAll(form.getRecursiveDistinctGrids());
			for (int i = 0; i < subForms.size(); i++) {
				allForms(subForms.get(i).getCodeStr(), db, list);
			}
		}
	}

	/**
	 * Atualiza o formulário do sistema com as informações contidas no fonte de
	 * dados do WebRun associado ao sistema.
	 * 
	 * @param formCode
	 *            O código do formulário a ser atualizado.
	 * @param db
	 *            Conexão com a base de dados do sistema.
	 * @throws Exception
	 *             Erro ao atualizar o formulário.
	 */
	@Override
	public synchronized void reloadForm(String formCode, DBConnection db)
			throws Exception {
		if (forms.containsKey(formCode)) {
			this.jsManager.processRules(db);
			WFRForm form = getForm(formCode, db);
			if (!(form instanceof WFRXMLForm)) {
				logger.info("SYSTEM", code, "Reiniciando formulário "
						+ form.getDescription() + ".");
				ArrayList<WFRForm> list = new ArrayList<WFRForm>();
				allForms(formCode, db, list);
				list.trimToSize();
				// Runs from last to first, so the subforms and grids reached later in the walk are
				// replaced before the forms that contain them.
				for (int i = list.size() - 1; i >= 0; i--) {
					WFRForm formOld = list.get(i);
					WFRForm formNew = new WFRDBForm(this, db, formOld.getCode());
					forms.put(formOld.getCodeStr(), formNew);
					formsByGuid.put(formNew.getGuid(), formNew);
					reloadFormFromMenu(formOld, formNew, menus);
				}
			}
		}
	}

	/**
	 * Menu items are matched by identity, so only items still pointing at formOld are repointed.
	 * Submenus are walked recursively.
	 */
	private void reloadFormFromMenu(WFRForm formOld, WFRForm formNew,
			List<WFRMenu> menus) throws Exception {
		for (WFRMenu menu : menus) {
			if (menu instanceof WFRMenuItem
					&& ((WFRMenuItem) menu).getForm() == formOld) {
				((WFRMenuItem) menu).setForm(formNew);
			}
			reloadFormFromMenu(formOld, formNew, menu.getSubMenus());
		}
	}

	@Override
	public synchronized void reloadReport(String reportID) throws Exception {
		Object reportEntry = reports.get(reportID);
		if (reportEntry == null)
			reportEntry = reportsByName.get(reportID);

		if (reportEntry != null) {
			if (reportEntry instanceof WFRMenuReport) {
				((WFRMenuReport) reportEntry).reload();
			} else {
				reports.remove(((WFRReport) reportEntry).getID());
				reportsByName.remove(((WFRReport) reportEntry).getName());
			}
		}
	}

	@Override
	public WFRReport getReport(String name, DBConnection db) throws Exception {
		Object reportEntry = reports.get(name);
		if (reportEntry == null)
			reportEntry = reportsByName.get(name);

		if (reportEntry != null) {
			return reportEntry instanceof WFRMenuReport ? ((WFRMenuReport) reportEntry)
					.getReport(db) : (WFRReport) reportEntry;
		} else {
			synchronized (this) {
				reportEntry = reports.get(name);
				if (reportEntry == null)
					reportEntry = reportsByName.get(name);
				if (reportEntry == null) {
					WFRReport report = WFRReportFactory.getInstance(this, name,
							db);
					reports.put(report.getID(), report);
					reportsByName.put(report.getName(), report);
					reportEntry = report;
				}
			}

			return reportEntry instanceof WFRMenuReport ? ((WFRMenuReport) reportEntry)
					.getReport(db) : (WFRReport) reportEntry;
		}
	}

	@Override
	protected void afterCreate() throws Exception {
		if (systemComponent != null)
			systemComponent.getForm().createJSManager();
	}

	@Override
	public WFRForm getForm() {
		return systemComponent != null ? systemComponent.getForm() : null;
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		return systemComponent != null ? systemComponent.getAllActions()
				: Collections.<String, List<WFRAction>> emptyMap();
	}

	/**
	 * Obtém o valor da propriedade associada ao sistema.
	 * 
	 * @param property
	 *            O nome da propriedade a ser pesquisada.
	 * @return O valor da propriedade que corresponde ao nome especificado.
	 */
	@Override
	public String getProperty(ComponentProperty property) {
		return systemComponent == null ? "" : systemComponent
				.getProperty(property);
	}

	/**
	 * Obtém a lista de objetos WFRAction associada ao evento especificado.
	 * 
	 * @param event
	 *            O evento associado às ações.
	 * @return A lista de ações do sistema associada ao evento especificado.
	 */
	@Override
	public List<WFRAction> getActions(String event) {
		return systemComponent != null ? systemComponent.getActions(event)
				: Collections.<WFRAction> emptyList();
	}

	/**
	 * Atualiza a propriedade Conexão{connectionNum} do sistema no fonte de
	 * dados do sistema principal.
	 * 
	 * @param connectionNum
	 *            A sequência da propriedade Conexão{connectionNum}.
	 * @param systemID
	 *            O código do sistema principal no qual a propriedade
	 *            Conexão{connectionNum} será atualizada.
	 * @param wfreFile
	 *            O objeto WFREFile associado ao sistema de origem da conexão.
	 * @throws Exception
	 *             Erro ao atualizar a propriedade.
	 */
	@Override
	public void updateSubconection(Integer connectionNum, String systemID,
			WFREFile wfreFile, Boolean dynamicMenus) throws Exception {
		ComponentProperty property = ComponentProperty.getByDescription("Conexao"
				+ connectionNum + "WFRE");

		this.systemComponent.setProperty(property, wfreFile.getBase64WFRE());
		String sysId = systemID;

		// Only the first three characters of systemID are used as sis_codigo; for example, "ABCD"
		// becomes "ABC".
		if (sysId.length() > 3) {
			sysId = sysId.substring(0, 3);
		}
		if (!dynamicMenus) {

			DBConnection dbConnection = null;
			try {
				dbConnection = DBConnection.createConnection(this.getFile());
				Integer formCode = null;
				Integer componentCode = null;

				ResultSet rs = null;
				try {
					final String SELECT_FORM_CODE = "SELECT frm_codigo from fr_formulario_sistema where sis_codigo = ?";
					rs = dbConnection.getResultSetParameterized(SELECT_FORM_CODE, sysId);

					// Stops at the first form of that system that has an 'S' component.
					while (rs.next()) {
						formCode = rs.getInt("frm_codigo");
						// wasNull is checked because getInt returns 0 for NULL.
						if (!rs.wasNull()) {
							ResultSet rs2 = null;
							try {
								final String SELECT_COM_CODE = "SELECT com_codigo FROM fr_componente where com_tipo = 'S' AND frm_codigo = ?";
								rs2 = dbConnection.getResultSetParameterized(SELECT_COM_CODE, formCode);
								if (rs2.next()) {
									componentCode = rs2.getInt("com_codigo");
									if (!rs2.wasNull()) {
										break;
									} else {
										componentCode = null;
									}
								}
							} finally {
								DBConnection.close(rs2);
							}
						} else {
							formCode = null;
						}
					}

				} finally {
					DBConnection.close(rs);
				}
				// Throws when no form with an 'S' component is found for the system.
				if (formCode != null & componentCode != null) {

					PreparedStatement ps = null;
					try {
						ps = dbConnection
								.getPreparedStatement("UPDATE fr_propriedade SET pro_valor = ? WHERE pro_nome = ? AND frm_codigo = ? AND com_codigo = ?");
						ps.setString(1, wfreFile.getBase64WFRE());
						ps.setString(2, "Conexao" + connectionNum + "WFRE");
						ps.setInt(3, formCode);
						ps.setInt(4, componentCode);
						ps.executeUpdate();
						dbConnection.commit();
					} finally {
						DBConnection.close(ps);
					}
				} else {
					throw new WFRException(
							ExceptionMessage.ERROR_SUBCONNECTION_NOT_FOUND);
				}

			} finally {
				DBConnection.closeObject(dbConnection);
			}
		}
	}
}
