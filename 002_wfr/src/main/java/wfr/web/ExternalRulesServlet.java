package wfr.web;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleManager;
import wfr.rules.WFRRuleMetaData;
import wfr.rules.WFRRuleType;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class ExternalRulesServlet extends HttpServlet {
   
	private static final long serialVersionUID = -5037974416177596278L;
	
	
	private static final List<String> FORBIDDEN_PARAMS = new ArrayList<String>();
    
    static {
    	FORBIDDEN_PARAMS.add("sys");
    	FORBIDDEN_PARAMS.add("formID");
    	FORBIDDEN_PARAMS.add("locale");
    	
    	FORBIDDEN_PARAMS.add("auth_user");
    	FORBIDDEN_PARAMS.add("auth_password");
    }
    
    /**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	    process(request, response);
	}
	
    /**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	    process(request, response);
	}
	
    /**
	 * @see HttpServlet#doPut(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	    process(request, response);
	}
	
    /**
	 * @see HttpServlet#doDelete(HttpServletRequest, HttpServletResponse)
	 */
	protected void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	    process(request, response);
	}
	
	/**
	 * Executa o servlet.
	 * @param req - HttpServletRequest
	 * @param response - HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void process(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding(Settings.CHARSET);
		
		HTMLInterface htmlInterface = null;
		boolean anonymousAccess = false;
        Resources resources = null;
	    
		try {
			String formID = "";
			String sys = "";
			String locale = null;
			
		    File dir = new File(WFRConfig.dir() + "/tmp/external_rules");
		    dir.mkdirs();
		    
			List<FileItem> uFile = null;
			boolean isMultiPart = ServletFileUpload.isMultipartContent(req);
			if (isMultiPart) {
			    DiskFileItemFactory factory = new DiskFileItemFactory();
                factory.setSizeThreshold(1024 * 1024 * 1024);
                factory.setRepository(dir);
	
                ServletFileUpload upload = new ServletFileUpload(factory);
                uFile = upload.parseRequest(req);
	            
	            Iterator<FileItem> i = uFile.iterator();
	            while (i.hasNext()) {
	            	FileItem item = i.next();
	            	String name = item.getFieldName();
		            
		            if (item.isFormField()) {
		            	String value = item.getString(Settings.CHARSET);
		                
		                if (name.equals("sys"))
		                	sys = value;
		                else if (name.equals("formID"))
		                	formID = value;
		                else if (name.equals("locale"))
		                	locale = value;
		            }
	            }
	            
			} else {
				formID = req.getParameter("formID");
				sys = req.getParameter("sys");
				locale = req.getParameter("locale");
			}

			if (sys == null || sys.trim().length() == 0)
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);

			
			boolean formWasSpecified = formID != null && formID.trim().length() > 0;
			
			htmlInterface = (HTMLInterface)req.getSession().getAttribute("WFR" + sys);
			if (htmlInterface == null || htmlInterface.getSystem() == null) {
			    htmlInterface = HTMLInterface.getInstance(req, sys, locale);
			    htmlInterface.setRemoteAddress(req.getRemoteAddr());
			    htmlInterface.setRemoteHost(req.getRemoteHost());
			}
			
			WFRSystem system = htmlInterface.getSystem();
            PrintWriter out = new PrintWriter(new StringWriter());
            
            String fullURI = req.getServletPath();
            String id = fullURI.substring(1).replace(".rule", "");
            
            //verifica sendo configurado propriedades avançadas para fechar a conexão após o fluxo web ser escutado
            boolean connClosed = Boolean.valueOf(system.getAdvancedProperty("Fluxo:RemoverConexaoFluxoWeb"));    
            if (!connClosed || system.isReloadable() || formWasSpecified){
            
            	// Sem dados de sessao, conecta com acesso anonimo
            	if (htmlInterface.getData() == null){
            	    allowsAnonymousAccess(req, htmlInterface);
            	    anonymousAccess = true;
            	}
            	
			}
            	
			
			if (!system.ruleTypeIsWebFlow(id))
			    throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_WEB_RULE, id);
			
			WFRData data = htmlInterface.getData();
			resources = htmlInterface.getResources();
            
            WFRResultSet rs = null;
            WFRFormData formData = null;
            if (formWasSpecified) {
                WFRForm form = system.getForm(formID, data.connection());
                rs = (WFRResultSet)data.getFormResultSet(formID, req);
                formData = new WFRFormData(rs, req, form, data, out);

                formData.fill();
            } else formData = new WFRFormData();
			
            WFRRuleClient client = new WFRRuleClient(system, data, out, req);
			
            WFRRuleManager manager =  system.getRuleManager();
			WFRRule rule = null;
			
			DBConnection conn = null;
			if(data != null) {
			     conn = data.connection();
			}
			rule = manager.getRuleClass(id, client, conn, formData, htmlInterface.isDevelopmentMode());
			
			WFRRuleMetaData types = rule.getMetaData();
			Variant[] initParams = new Variant[types.size()];
			String[] paramNames = rule.getInputNames();
			
			if (types.size() > 0) {
			    if (isMultiPart && uFile != null) { 
			        
		            Iterator<FileItem> i = uFile.iterator();
		            while (i.hasNext()) {
		                FileItem item = i.next();
		                
		                int index = getParamPosition(paramNames, item.getFieldName());
		                if (index > -1 && initParams.length > index) {
		                    if (item.isFormField()) {
		                        WFRRuleType type = types.get(index);
		                        String value = item.getString(Settings.CHARSET);
		                        
		                        initParams[index] = new Variant(type, value);
		                    	
		                    } else if (item.getSize() > 0L) {
		                        initParams[index] = new Variant(item.get());
		                        
		                    } else {
		                        item.delete();
		                    }
		                }
		            }
		            
			    } else {
                    Enumeration<?> names = req.getParameterNames();
                    while (names.hasMoreElements()) {
                        String name = (String) names.nextElement();
                        
                        boolean isValid = allowedParam(name);
                        int index = getParamPosition(paramNames, name);
                        
                        if (!isValid && index > -1)
                            throw new WFRException(ExceptionMessage.ERROR_INVALID_RULE_INPUT_PARAMETER, name);
                        
                        if (index > -1 && initParams.length > index)
                            initParams[index] = new Variant(types.get(index), req.getParameter(name));
                    }
			    }
			}
			
			// Parametros nao informados recebem VARIANT_NULL
			for (int i = 0; i < initParams.length; i++) {
			    if (initParams[i] == null)
			        initParams[i] = Variant.VARIANT_NULL;
			}
			
			Variant ret = null;
			
		    if (connClosed && !system.isReloadable()) {
		        ret = rule.execute(initParams);
                
            } else {
                data.connection().startTransactionIfNecessary();
                
                try {
                    ret = rule.execute(initParams);
                } catch (Exception ex) {
                    data.connection().rollbackTransaction();
                    throw ex;
                }

	            data.connection().commitTransaction();
			}
			
		    
			if (formWasSpecified) {
    			List<WFRComponent> changed = formData.updateResultSetWithChanged(data);
    			
    			for (int i = 0; i < changed.size(); i++) {
                    HTMLElement element = HTMLElementFactory.getInstance(htmlInterface, data, changed.get(i), system, rs, out);
                    element.setHttpServletRequest(req);
                    element.setHttpServletResponse(response);
                    element.innerHTML(new WFRPrintWriter(out), "");
                }
			}
			
			// Como a saida pode ser binaria, a opcao de retorno do conteudo sera pelo objeto
			// e nao pela String
			if (!ret.isNull()) {
			    Object returnedObject = ret.getObject();
			    
			    if (returnedObject != null && returnedObject instanceof byte[]) {
			        response.getOutputStream().write((byte[])returnedObject);
			        
			    } else {
			        response.getWriter().println(ret.toString());
			    }
			}
        
		} catch (Exception e) {
			if (resources == null)
				resources = Resources.getThreadResources();
			
			String errorMsg;
			if (e instanceof WebrunException) {
			    errorMsg = ((WebrunException)e).getShowMessage(resources);
			}
			else
			    errorMsg = e.getMessage();
	           
		    System.out.println(errorMsg);
		    
		    throw new ServletException(errorMsg);
		    
		} finally {
		    if (anonymousAccess && htmlInterface != null)
		        htmlInterface.disconnect();
		}
	}
	
	private boolean allowedParam(String paramName) throws Exception {
	    return !FORBIDDEN_PARAMS.contains(paramName);
	}
	
	private int getParamPosition(String[] paramNames, String name) {
	    int index = -1;
	    if (paramNames != null && paramNames.length > 0) {
	        for (int i = 0; i < paramNames.length; i++) {
	            if (paramNames[i].equalsIgnoreCase(name)) {
	                index = i;
	                break;
	            }
	        }
	    }
	    return index;
	}
	
	private void allowsAnonymousAccess(HttpServletRequest request, HTMLInterface htmlInterface) throws Exception {
        if (!htmlInterface.isAuthenticated()) {
                HttpSession session = request.getSession();
                if (session.getMaxInactiveInterval() != htmlInterface.getSessionTime())
                    session.setMaxInactiveInterval(htmlInterface.getSessionTime());
                
                htmlInterface.connect(request.getParameter("dataConnection"));
                
                request.setAttribute("externalAccess", true);
        }
	}
}
