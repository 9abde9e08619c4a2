/*
 * Receives a multipart upload, writes the first file from the field named "upload" into a
 * destination folder, and answers with a script that runs a named rule with the saved file and the
 * request's P_ parameters. The destination comes from the url parameter: under security version 1
 * it is mapped through the system's upload table, otherwise it falls back to an Upload folder
 * under the config directory. Chat components use a fixed chat upload folder and receive a JSON
 * description of the file instead of a script. The returnType parameter chooses between a full
 * HTML page that closes its window afterwards and bare script text. Any failure is logged and
 * reported as a 400 response with a JSON body.
 */
package wfr.web.actions;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.web.Action;

/**
 * Realiza o upload de arquivos para a pasta designada.
 * 
 */
public class UploadFileAction extends Action  {

	/** long serialVersionUID */
	private static final long serialVersionUID = 6820977806319777371L;

	/** Logger */
	private static final Logger logger = Logger.getLogger( UploadFileAction.class );
	
	/**
	 * This is the default response type; chat replies and error replies switch it to
	 * application/json.
	 */
	private static final String CONTENT_TYPE = "text/html";


	public UploadFileAction( HttpServletRequest request , HttpServletResponse response , ServletContext context ) throws Exception {

		super( request , response , context );
	}
	
	@Override
	protected void beforeExecute() throws Exception {
		allowsExternalAccess = true;
		checkFormAuthorization = true;
	}
	
	@Override
	protected void execute() throws Exception {
		String ruleOK = this.getTrimParameter("ruleName");
		String formID = this.getParameter("formID");
		String destinationDir = this.getTrimParameter("url");
		
		if( system.isSecurityVersion1() ) {
			// Under security version 1 the url parameter is a key into the system's upload map,
			// not a path.
			destinationDir = system.getHtmlUpload().get(destinationDir);
		} else {
			if( destinationDir.length() == 0 ) {
				destinationDir = WFRConfig.dir() + "/Upload" ; // Pasta default para upload.
			}
		}
		
		// A TreeMap holds the P_ parameters with their values converted by fromISOtoBASE. They are
		// later read back by index as P_0 up to P_(n-1), where n is the number of P_ parameters.
		Map<String,String> parameters = new TreeMap<String,String>();
		Enumeration<String> parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements()) {
		    String name = parameterNames.nextElement();		     
		    if (name.startsWith("P_")) {
		        String value = request.getParameter(name);
		        parameters.put(name, Functions.fromISOtoBASE(value));
		    }
		}	
		
		response.setContentType( CONTENT_TYPE );
        
		WFRForm form = system.getForm( this.form , htmlInterface.getData().connection() );
        
        // A component is resolved only when comID is given; without one, typeComponent is an empty
        // string and the chat branches are skipped.
        WFRComponent component = this.getParameter("comID").isEmpty() ? null : form.getComponent(this.getParameter("comID"));
        
        String typeComponent = (component != null) ? (component.getProperty( ComponentProperty.CLASSE_COMPONENTE )) : ("");
        
        if(typeComponent != null && typeComponent.equalsIgnoreCase("Chat")){
        	destinationDir = WFRConfig.dir() + File.separator + "chat" + File.separator + "upload" ;// Pasta para arquivos upados do chat.
        }
        
        try {
            String path = "";
        	File destDir = new File(destinationDir);
        	// Creates the folder if needed; the same folder also serves as the repository for
        	// temporary upload files.
        	destDir.mkdirs();

            // Check that we have a file upload request
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if(!isMultipart){
                throw new ServletException("You can upload files only for multipart requests.");
            }

            // Create a factory for disk-based file items
            FileItemFactory factory = new DiskFileItemFactory();
            ((DiskFileItemFactory)factory).setSizeThreshold(1024);
            ((DiskFileItemFactory)factory).setRepository(destDir);
            
            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);
            
            // Set maximum size per file
            upload.setFileSizeMax(Integer.MAX_VALUE); //2 GB - 1 byte
            // Part headers, including file names, are decoded with the configured charset.
            upload.setHeaderEncoding(Settings.CHARSET);
            
            // Parse the request
            List<?> items = upload.parseRequest(request);
            File file = null;
            if(items != null){
                Iterator<?> it = items.iterator();
                while (it.hasNext()) {
                    FileItem fileItem = (FileItem)it.next();
                    String fileName = fileItem.getName();
                    // Ordinary form fields and parts without a file name are skipped.
                    if(fileItem.isFormField() || fileName == null){
                    	continue;
                    }
                    if(Settings.CHARSET.equalsIgnoreCase("iso-8859-1")){
                    	// With ISO-8859-1 configured, the name's bytes are re-read as UTF-8. For
                    	// example, "é" sent as UTF-8 but decoded as "Ã©" is turned back into "é".
                    	fileName = new String( fileName.getBytes(Settings.CHARSET),  "UTF-8" );
                    }
                    // Processa acentos, se necessário.
                    if(Functions.shouldRemoveUploadFileAccents(htmlInterface)){
                    	fileName = Functions.removeAccents(fileName);
                    }
                    
                    // Keeps only the last backslash-separated segment, so "C:\docs\a.txt" becomes
                    // "a.txt"; getName then strips forward-slash directories as well.
                    if (fileName.indexOf("\\") > -1){
                        String parts[] = fileName.split("\\\\");
                        fileName = parts[parts.length-1];
                    }
                    // Mantém apenas o nome do arquivo, sem diretórios.
                    fileName = FilenameUtils.getName(fileName);

                    // Apenas o primeiro campo "upload" é gravado.
                    if("upload".equals(fileItem.getFieldName())) {
	                    file = new File(destDir, fileName);
	                    path = file.getAbsolutePath();
	                    fileItem.write(file);
	                    // The extension check runs on the file already written; any exception it
	                    // raises is handled by the catch below.
	                    htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(file,resources);
	                    break;
                    }
                }
            }
            // Chat uploads get a JSON object with name, path and extension, or an empty object
            // when no file was written. They return early, so no script is produced.
            if(typeComponent != null && typeComponent.equalsIgnoreCase("Chat")){
            	JSONObject fileJSON = new JSONObject();
            	if(file != null){
            		fileJSON.put("name", file.getName());
            		fileJSON.put("path", file.getPath());
            		fileJSON.put("extension", FilenameUtils.getExtension(file.getName()));
            	}
                
                response.setContentType( "application/json" );
                out.println( fileJSON.toString() );
                
            	return;
            }
            
            
            // returnType defaults to 1. A non-numeric value or one outside 1 to 2 also gives 1:
            // "2" stays 2, while "3" and "abc" give 1.
            int returnType = 1;
		  	String returnTypeP = getParameter("returnType");
			if( returnTypeP.trim().length() > 0 ) {
				try {
					returnType = Integer.parseInt(returnTypeP);
					if( 1 > returnType || 2 < returnType ) {
						returnType = 1;
					}
				}
				catch( NumberFormatException e ) {}
			}
        	if( returnType == 1 ) {
			// Type 1 produces an HTML page: it loads wfr.js and, when the form has a rule script
			// file, the rule function scripts, then opens an inline script block.
			out.println("<script type=\"text/javascript\" src=\""+JS.getPath("wfr.js")+"\"></script>");
	            if( form.getRuleJSManager() != null && form.getRuleJSManager().hasJsFile() ) {
	            	out.println("<script type=\"text/javascript\" src=\""+JS.getPath("rulesFunctions.js")+"\"></script>");
	            	out.println("<script type=\"text/javascript\" src=\""+system.getFlowMethodsManager().getRulesFunctionsName()+"\"></script>");
	            	out.println("<script type=\"text/javascript\" src=\""+form.getRuleJSManager().getJsName(htmlInterface)+"\"></script>");
	            }
			out.println("<script type=\"text/javascript\">");
        	}
			
			// The generated try/finally lets the type 1 window close even if the rule call throws.
			out.println("try {"); 
				/* Executa a regra informada, se houver */
				if ( !ruleOK.equals( "null" ) && !ruleOK.equals( "" ) )
				  {
					StringBuilder rulecall = new StringBuilder();
					// A regra e executada no client ou no servidor dependendo de flag.
		            if ((system.isReloadable() && system.getJSManager().isJSRule( ruleOK ) ) || 
		            	 ( !system.isReloadable() && system.getRuleManager().getRuleClass( ruleOK ) == null ) ) {
		            	
		            		// The JS rule receives an array holding the saved file's absolute path
		            		// first, followed by the P_ values in index order.
		            		out.println("var params = new Array();");
		            	    out.println("params.push('"+Functions.stringToJs(path)+"');");
		            	    for ( int i=0 ; i<parameters.size() ; i++ ) {
		            	        out.println("params.push('"+Functions.stringToJs(parameters.get("P_"+i))+"');");
		            	    }
	            		
		            		rulecall.append("executeJSRuleNoField('");
				            rulecall.append(system.getCode()).append("', '");
				            rulecall.append(this.form).append("', '");
				            rulecall.append(Functions.stringToJs(ruleOK)).append("', ");
				            rulecall.append("params");
				            rulecall.append(", false);");	
				            
				  }  
		            else {
		            	String strParameters = "";
		            	for ( int i=0 ; i<parameters.size() ; i++ ) {
		            		String parameter = "'"+Functions.stringToJs(parameters.get("P_"+i))+"'";
		          	        strParameters += ", "+parameter;
		            	}
		            	
		                // The Java rule receives the value createRequest returns for the saved
		                // path, followed by each P_ value as an extra quoted argument. With two
		                // parameters the call ends in 'file', 'a', 'b').
		                String filePath = HTMLDownload.createRequest(path);
		            	
		            	rulecall.append("executeSyncJavaRule('");
			            rulecall.append(system.getCode()).append("', '");
			            rulecall.append(this.form).append("', '");
			            rulecall.append(Functions.stringToJs(ruleOK)).append("'");
			            rulecall.append(", '"+Functions.stringToJs(filePath)+"'").append(strParameters).append(");");
		            }
		            
		            // Type 1 first looks for the floating form window matching formID and falls
		            // back to the opener, parent and top chain. Type 2 uses only that chain.
		            if( returnType == 1 ) { 
				        out.println("  try {");
				        out.println("    var parentWin = getFloatingFormWindowById("+toJsValue(formID)+").mainform;");
				        out.println("  } catch (e) {");
						out.println("    var parentWin = opener && opener.mainform ? opener.mainform : parent && parent.opener && parent.opener.mainform ? parent.opener.mainform : parent && parent.mainform ? parent.mainform : top && top.mainform ? top.mainform : top;");
				        out.println("  }");
		            }
		            else if( returnType == 2 ) {
				        out.println("    var parentWin = opener && opener.mainform ? opener.mainform : parent && parent.opener && parent.opener.mainform ? parent.opener.mainform : parent && parent.mainform ? parent.mainform : top && top.mainform ? top.mainform : top;");
		            }
	                // The rule is called through parentWin when one is found, so it runs in the
	                // form's window; otherwise it is called in this page.
	                out.println("  if (parentWin) parentWin."+rulecall);
	                out.println("  else "+rulecall);
		          }
				out.println("} finally {");
	            if( returnType == 1 ) {
	            	out.println("  parent.closeWindow();");
	            }
	            out.println("}");
            if( returnType == 1 ) {
				out.println("</script>");
            }	            
        } catch(Exception e) {
        	// Errors are logged with the user and system code, then returned as a 400 response
        	// with the message; debug mode adds the stack trace.
        	logger.error( htmlInterface.getUser() , system.getCode() , e );
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("application/json");
            JSONObject errorJSON = new JSONObject();
            
            if(Functions.isDebugMode()){
            	errorJSON.put("title", e.getMessage());
            	errorJSON.put("stack", e.getStackTrace());
            	
            	out.println( errorJSON.toString() );
            } else {
            	errorJSON.put("title", e.getMessage());
            	
            	out.println( errorJSON.toString() );
            }
        }
        
        // Closes the writer after a script reply or an error reply; the chat path has already
        // returned before this point.
        out.close();
	  }

	/**
	 * Whole numbers and null are written bare and other values are escaped and quoted, so a formID
	 * of "12" gives 12 while "abc" gives 'abc'.
	 */
	private static String toJsValue(String value) {
		if (value == null || value.isEmpty() || value.matches("-?\\d+")) {
			return String.valueOf(value);
		}
		return "'" + Functions.stringToJs(value) + "'";
	}
	
  

}
