package wfr.web;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

/**
 * Servlet de uploads.
 * <ul>
 * <li>
 * Salva o arquivo em 'Upload/&lt;nome do arquivo&gt;'.</li>
 * <li>
 * Coloca o arquivo resultado um BLOB com o nome do diretório do arquivo no
 * popup de upload.</li>
 * <li>
 * Chama um refresh do componente associado para exibir a imagem correta.</li>
 * </ul>
 */
public class FileUpload extends HttpServlet {
	
	private static final long serialVersionUID = 4132415873948213320L;
	
	/**
	 * Define o Logger
	 */
	private static final Logger logger = Logger.getLogger(Controller.class);
	
	/**
	 * Define o Content-Type
	 */
	private static final String CONTENT_TYPE = "text/html";
	
	/*
	 * (non-Javadoc)
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	public void doPost (HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		WFRConfig.setContext(getServletContext(), request);
		
		HTMLInterface htmlInterface = null;
		Resources resources = null;
		String sys = request.getParameter("sys");
		String formID = Functions.fromISOtoBASE(request.getParameter("formID"));
		String comID = request.getParameter("comID");
		String type = request.getParameter("type");
		if (type == null || type.length() == 0) {
			type = "F"; // File, digital, remove
		}
		
		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		
		try {
			resources = Resources.getInstance(request);
			htmlInterface = HTMLInterface.getInstance(request);
			htmlInterface.checkAccess(true);
			
			String context = "parent";
			String path = "";
			boolean refresh = true;
			
			if (!type.equals("F") && !type.equals("R")) {
				if (type.equalsIgnoreCase("remove")) {
					htmlInterface.updateFile(formID, comID, null, out, request, response);
					refresh = false;
				} else {
					// digital
					context = "opener ? opener : window.frameElement && window.frameElement.targetContextOpener ? window.frameElement && window.frameElement.targetContextOpener : parent";
					
					String fir = request.getParameter("fir");
					String img64 = request.getParameter("img64").replaceAll("_n_", "\n");
					
					byte[] img = Base64Decoder.decodeToBytes(img64);
					if (img == null || img.length == 0) {
						img = Functions.getBytesFromFile(this.getServletContext().getRealPath("") + "/assets/images/nodigital.jpg");
					}
					
					//crip eh a criptografia da biometria
					String crip = request.getParameter("crip");
					htmlInterface.updateDigital(formID, comID, img, fir, "1".equals(crip), out, request, response);
				}
				
			} else {
				// Garante que exista a pasta Upload
				new File(this.getServletContext().getRealPath("") + "/Upload/").mkdirs();
				
				// Salva o arquivo na pasta Upload do servidor
				MultipartRequest multipart = new MultipartRequest(request, this.getServletContext().getRealPath("") + "/Upload/", Integer.MAX_VALUE);
				
				Enumeration<?> files = multipart.getFileNames();
				File f = null;
				if (files.hasMoreElements()) {
					String name = (String) files.nextElement();
					f = multipart.getFile(name);
				}
				
				// verificar as extensões liberadas para upload
				htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(f);
				
				// Verifica o tipo do arquivo a ser enviado
				if (!Functions.validateFileType(f)) {
					f.delete();
					logger.error(resources.getString(ExceptionMessage.ERROR_UNSUPPORTED_FILE_FORMAT));
					throw new Exception(resources.getString(ExceptionMessage.ERROR_UNSUPPORTED_FILE_FORMAT));
				}
				
				if (type.equals("F")) {
					// Atualiza o componente para que salve o arquivo em BLOB
					htmlInterface.updateFile(formID, comID, f, out, request, response);
				}
				
				if (f != null) {
					path = f.getAbsolutePath();
				}
			}
			
			// Executa o metodo refresh do componente para atualizar a imagem
			out.println("<script type=\"text/javascript\">");
			out.println("var context = " + context + ";");
			
			out.println("context.d['c_" + Functions.stringToJs(comID).replace("<", "\\u003C") + "'].refresh(" + refresh + ", '" + Functions.stringToJs(path)
					+ "');");
			// fecha a janela do front end
			out.println("if (window.frameElement && window.frameElement.close) {");
			out.println("  window.frameElement.close();");
			out.println("} else if (window.close) {");
			out.println("  window.close();");
			out.println("}");
			out.println("</script>");
			
		} catch (Exception e) {
			logger.error(htmlInterface == null ? "SYSTEM" : htmlInterface.getUser(), sys, e.getMessage() == null
					? "Erro não especificado"
					: e.getMessage(), e);
			
			Functions.formatFinalException(e, out, response, resources, null,
					htmlInterface != null ? htmlInterface.getSystem().getApplicationResources() : null,
					false);
		}
		
		out.close();
	}
}
