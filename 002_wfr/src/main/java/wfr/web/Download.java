package wfr.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * Faz o download de arquivos e relatorios.
 */
public class Download extends HttpServlet {
	
	private static final long serialVersionUID = 8948337422938815258L;
	private static final String CONTENT_TYPE = "text/html";
	private static Logger logger = Logger.getLogger(Download.class);
	
	public void init() throws ServletException {
	}
	
	// Process the HTTP Get request
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
        String ismParam = request.getParameter("ism");
        boolean isByPublicPainelWrapper = ismParam != null && ismParam.length() > 0 ? "true".equalsIgnoreCase(ismParam) : false;
        // O parametro so vale para um download que o servidor registrou (id de HTMLDownload) e nenhum outro arquivo
        isByPublicPainelWrapper = isByPublicPainelWrapper && request.getParameter("download_file") == null
                && HTMLDownload.getRequest(request.getParameter("id")) != null;
		
		if (this.isSecurityMode() && !isByPublicPainelWrapper) {
			
			String sys = request.getParameter("sys");
			String formId = request.getParameter("formID");
	
			if (sys == null || sys.length() == 0) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
				
			}
	
			HTMLInterface htmlInterface = (HTMLInterface) request.getSession().getAttribute("WFR" + sys);
			if (htmlInterface == null) {
				htmlInterface = (HTMLInterface) request.getAttribute("Interface");
				if (htmlInterface == null) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
	
				} else {
					try {
						htmlInterface.checkFormAuthorization(formId);
						fileDownload(request, response);
						
					} catch (Exception e) {
						
						response.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				}
	
			} else {
				try {
					htmlInterface.checkFormAuthorization(formId);
					fileDownload(request, response);
					
				} catch (Exception e) {
					
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
			
		} else {
			fileDownload(request, response);
		}
	}
	
	public void destroy() {
	}
	
	private void fileDownload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String downloadFile = "";
		String name = null;
		
		File file = null;
		boolean localFile = false;
		
		downloadFile = Functions.fromISOtoBASE(request.getParameter("download_file"));
			
		if (downloadFile != null && !downloadFile.trim().equals("")) {
			
			String dir = WFRConfig.dir();
			
			file = new File(dir + "/" + downloadFile);
			name = file.getName();
			
			String canonicalPath = "";
			try {
				canonicalPath = file.getCanonicalPath().toLowerCase().replace("\\", "/");
			} catch (Exception e) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			String canonicalBase = new File(dir).getCanonicalPath().toLowerCase().replace("\\", "/").concat("/");
			
			boolean isUpload = canonicalPath.startsWith(canonicalBase + "upload/") || canonicalPath.startsWith(canonicalBase + "uploads/");
			// Arquivos de upload nao podem ser baixados quando VersaoSeguranca for "1"
			if (isUpload && WFRConfig.config().get("PropriedadesAvancadas", "VersaoSeguranca").equals("1")) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			
			// So permite arquivos dentro das pastas tmp, download(s) ou upload(s)
			if (!(canonicalPath.startsWith(canonicalBase + "tmp/") || 
				  canonicalPath.startsWith(canonicalBase + "download/") ||
				  canonicalPath.startsWith(canonicalBase + "downloads/") || isUpload)) {
				
				response.sendError(HttpServletResponse.SC_FORBIDDEN); 
				return;
			}
			
			localFile = true;

		} else {
			downloadFile = HTMLDownload.getRequest(request.getParameter("id"));
			file = new File(downloadFile);
			name = Functions.fromISOtoBASE(request.getParameter("name"));
		}
		
		if (!localFile && (downloadFile.endsWith(".html") || downloadFile.endsWith(".htm"))) {
			response.setContentType("text/html");
		} else {
			response.setContentType("application/force-download");
			
			if (request.getParameter("returnFile") != null && request.getParameter("returnFile").equals("true")) {
				response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
				
			} else {
				if (name == null) {
					response.setHeader("Content-Disposition", "attachment; filename=\"relatorio." + request.getParameter("ext") + "\"");
				} else {
					response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
				}
			}
			response.setHeader("Content-length", String.valueOf(file.length()));
		}
		
		InputStream input = null;
		int readed = 0;
		byte[] bytes = new byte[1024];
		ServletOutputStream out;
		try {
			input = new FileInputStream(file);

			out = response.getOutputStream();

			while ((readed = input.read(bytes)) >= 0) {
				out.write(bytes, 0, readed);
			}

			out.flush();

		} catch (IOException exception) {
			
			logger.error("SYSTEM", "GER", exception);
			if (!response.isCommitted()) {
				response.reset();
				response.sendError(exception instanceof FileNotFoundException ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				throw exception;
			}
			
		} finally {
			if (input != null)
				input.close();
		}
		
	}
	
	private Boolean isSecurityMode() {
		return WFRConfig.config().getBoolean("PropriedadesAvancadas", "VersaoSeguranca");
	}

	
}
