/*
 * Serves the manager's screen for the additional (sub)connections of a system and always finishes
 * by forwarding to the advanced-admin page. Up to ten connection definitions are loaded from
 * numbered system properties, and a saved .wfre file on disk is preferred over the property text.
 * The connection chosen by conCode then has parameters added, removed or edited from the request.
 * It is written back through updateAsSubconnection, and its converted form is exposed as request
 * attributes. Failures are not thrown: they append status=1 and a message key to the forwarded
 * query string.
 */
package wfr.web.actions;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFREFile;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRLoader;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.web.Action;

public class ConfigureSubconnectionsAction extends Action {

	private static final long serialVersionUID = 3003960214254188879L;

	private static final Logger logger = Logger.getLogger(ConfigureSubconnectionsAction.class);

	public ConfigureSubconnectionsAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext context)
			throws Exception {
		super(request, response, context);
	}

	/**
	 * Authentication is not required here, but the form authorization check stays on; the manager
	 * check happens inside execute.
	 */
	@Override
	protected void beforeExecute() throws Exception {
		isInnerPrintWriter = false;
		isCacheable = false;
		requiresAuthentication = false;
		allowsExternalAccess = true;
	    checkFormAuthorization = true;
	}

	@Override
	protected void execute() throws Exception {
		String query = "?sys="+getParameter("sys")+"&type=subconnections";
		// An empty conCode means no selection yet and is resolved later to the first defined slot;
		// a non-numeric value makes Integer.valueOf throw NumberFormatException.
		Integer conCode = (getParameter("conCode").equals("")?null:Integer.valueOf(getParameter("conCode")));
		String action = getParameter("subconnectionsAction");
		if(htmlInterface.isManager()){
			//Mapa para salvar todas as conexões personalizadas
			Map connections = new LinkedHashMap();
			//Carga inicial das conexões adicionais
			for(int i=1;i<=10;i++){
				// Keys are slot numbers 1 to 10, and LinkedHashMap keeps them in ascending order.
				// For example, if only slots 3 and 7 have a name, the map is {3, 7}.
				ComponentProperty pName = ComponentProperty.getByDescription("Conexao"+i+"Nome");
				ComponentProperty pWFRE = ComponentProperty.getByDescription("Conexao"+i+"WFRE");
				// A slot counts only when its name property exists and is non-empty; the WFRE
				// property is read only when no saved file exists.
				if(pName != null && system.getProperty(pName).length() > 0){
					String cName = system.getProperty(pName);
					// The cached file is at
					// configDir/saved/<folderSettingsCode>/subConnections/<name>.wfre, so two
					// slots with the same name share one file.
					File saved = new File(WFRConfig.configDir()+"/"+"saved"+"/"+system.getFolderSettingsCode()+"/"+"subConnections", cName+".wfre");
					WFREFile wfre = null;
					if(saved.exists()){
						logger.info("SYSTEM",system.getCode(), "Obtendo conexão adicional em cache: "+saved.getAbsoluteFile());
						wfre = new WFREFile(saved);
					}else{
						StringBuilder wfreContent = new StringBuilder(system.getProperty(pWFRE));
						wfre = new WFREFile(wfreContent);
						wfre.setName(cName);
					}
					connections.put(i, wfre);
				}
			}
			//Se nenhuma conexão adicional foi definida
			if (connections.size() < 1) {
				String errorMsg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SUBCONNECTIONS_DOES_NOT_EXISTS));
				query += "&status=1&message="+ errorMsg;
			} else {
				//Na primeira carga mostra a primeira conexão definida
				WFREFile wfre = null;
				// With slots {3, 7} and no conCode, the first key, 3, is selected.
				if(conCode == null) conCode = (Integer) connections.keySet().iterator().next();
				//Carga das informações da conexão selecionada
				wfre = (WFREFile) connections.get(conCode);
				// A conCode naming an undefined slot (for example 5 with slots {3, 7}) forwards
				// here and returns at once, so the final forward is not reached.
				if(wfre == null){
					String errorMsg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SUBCONNECTIONS_DOES_NOT_EXISTS));
					query += "&status=1&message="+ errorMsg;
					request.getRequestDispatcher("/advancedAdmin"+Settings.PAGES_EXTENSION+query).forward(request, response);
					return;
				}
				//Guarda a conexão selecionada na requisição
				request.setAttribute("conCode",conCode);
				//Se tiver que adicionar um novo parâmetro
				if(action.equals("configNewParameter")){
					String newParam = getParameter("parameter");
					if(newParam != null && newParam.trim().length() > 0){
						// A duplicate name leaves the parameter set unchanged and only reports
						// status 1.
						if(wfre.hasParameter(newParam)){
							String errorMsg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST));
							query += "&status=1&message="+ errorMsg;
						} else {
							wfre.setParameter(newParam, "");
						}
					}else{
						String errorMsg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER));						
						String newParameter = "";
						query += "&status=1&message="+ errorMsg;
					}
				}
				//Se tiver que remover um parâmetro
				if(action.equals("configRemoveParameter")){
					String removeParameter = getParameter("parameter");
					if(removeParameter != null && removeParameter.trim().length() > 0) wfre.removeParameter(removeParameter);
				}
				//Ajusta as configurações antes de mostrar
				if(action.length() > 0){
					for(String key : wfre.getParameters().keySet()) {
						if (request.getParameter("CONF_"+key)!=null){
							String value = getParameter("CONF_"+key);
							if(key.equalsIgnoreCase(WFRConfig.database().get(wfre.getDBType(), "PasswordField")) && value.equalsIgnoreCase("$password$")){
								continue;
							}
							wfre.setParameter(key,value);
						}
					}
				}
				//Salva a conexão adicional
				if(action.equals("configChangeAll")){
					// Only configChangeAll passes false as the third argument and reports status 2
					// with a reload-system message; every other request passes true.
					wfre.updateAsSubconnection(conCode,getParameter("sys"),false);
					String message = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
					query += "&status=2&message="+ message;
				}else{
					wfre.updateAsSubconnection(conCode,getParameter("sys"),true);
				}
				// The page receives the converted copy, and the password field name is taken from
				// the converted connection's database type, not the raw one.
				WFREFile conWFRE = DBConnection.convert(wfre);
				//Atualiza o campo de senha de acordo com o tipo de banco da conexão
				request.setAttribute("passwordField",WFRConfig.database().get(conWFRE.getDBType(),"PasswordField"));
				request.setAttribute("wfre",conWFRE);
				request.setAttribute("connections",connections);
			}
		}else{
			// A non-manager gets no connection attributes, only the error status in the query.
			String errorMsg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.ERROR_LOG_LIKE_MANAGER));
			query += "&status=1&message="+ errorMsg;
		}
		request.getRequestDispatcher("/advancedAdmin"+Settings.PAGES_EXTENSION+query).forward(request, response);
	}
}
