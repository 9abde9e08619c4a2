/*
 * Receives the multipart upload of a fixed-width data file, stores it in java.io.tmpdir and
 * prepares the column-mapping screen. It reads the target form's table columns through the
 * metadata of a "select *" query and turns each column into a Campo with empty positions. If a
 * saved layout exists for sys_formID, written by InsertDataFileImport, it copies start, end and
 * mask into the columns of the same name. The file text, its stored name, the table and the fields
 * go into request attributes and are forwarded to the import page. When that page is submitted,
 * InsertDataFileImport reads the file by this name from tmpdir. On failure the uploaded files are
 * deleted and a 500 status is sent if possible.
 */
package wfr.web;

import com.oreilly.servlet.MultipartRequest;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.importfile.Campo;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class NewFileUpload extends HttpServlet
{
 private static final long serialVersionUID = -7528892880532551466L;

 /**
  * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
  *
  * @param request servlet request
  * @param response servlet response
  */
 protected void processRequest(HttpServletRequest request,
                               HttpServletResponse response)
 {
  MultipartRequest multi = null;
  try
  {
   // Constructing MultipartRequest parses the body and writes the uploaded parts into the temp
   // directory.
   multi = new MultipartRequest(request, System.getProperty("java.io.tmpdir"));
   Enumeration files = multi.getFileNames();
   String textFile = "";
   String fileName = "";
   File imp = null;
   String diretorio = multi.getParameter("diretorio");
   String formID = multi.getParameter("formID");
   request.setAttribute("formID", formID);
   String sistema = multi.getParameter("sys");
   request.setAttribute("sys", sistema);
   HTMLInterface interf = HTMLInterface.getInstance(request);
   // The access check runs only for systems using the first security version.
   if (interf.getSystem().isSecurityVersion1())
    interf.checkAccess(true);
   WFRSystem wfrSis = interf.getSystem();
   WFRData objeto_wfrdata = interf.getData();
   WFRForm form = wfrSis.getForm(formID, objeto_wfrdata.connection());
   form.getFieldsToUpdate();
   String nomeTabela = form.getTable();
   // The query runs on the connection named by the form's data-source property, and only its
   // column metadata is used.
   ResultSetMetaData rsMetaData = objeto_wfrdata.connection(form.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(
     "select * from " + nomeTabela).getMetaData();
   List campos = new ArrayList();
   int qtdCols = rsMetaData.getColumnCount();
   for (int i = 1; i <= qtdCols; i++) {
    String tipo = rsMetaData.getColumnTypeName(i);
    String nome = rsMetaData.getColumnName(i);
    // Positions start at 0 and are filled in only from a saved layout.
    Campo c = new Campo(nome, 0, 0, tipo);
    campos.add(c);
   }
    //nao suporta 2 files
   if (files.hasMoreElements())
   {
    // Only the first uploaded file is read; its content is passed to the page and its stored name
    // is what InsertDataFileImport later opens.
    textFile = (String) files.nextElement();
    imp = multi.getFile(textFile);
    textFile = Functions.getFileContent(imp.getAbsolutePath()).
            toString(); //conteudo do arquivo enviado
    fileName = imp.getName();
   }
   // The extension is checked after the content is read. If the check throws, the catch deletes
   // the stored upload.
   wfrSis.getSecurityProperties().uploadValidateExtension(imp);
   //leitura do arquivo salvo
   String saveXml = Functions.getFileContent(WFRConfig.configDir().concat("/saved/" + sistema + "_" + formID + ".xml")).toString();
   XStream xstream = new XStream();
   // With no saved layout text, every column keeps empty positions and no mask.
   if(saveXml != null && !saveXml.equals("")) {
    List savedFields = (List)xstream.fromXML(saveXml);
    for(Iterator ite = savedFields.iterator(); ite.hasNext();) {
     Campo fromFile = (Campo) ite.next();
     for(Iterator itCamps = campos.iterator(); itCamps.hasNext();) {
      Campo fromTable = (Campo)itCamps.next();
      if(fromTable.getName().equals(fromFile.getName())) {
       // Saved starts are 0-based because InsertDataFileImport decrements them. A saved 0 is shown
       // as 1, and other values are copied unchanged: a saved 4 stays 4.
       if(fromFile.getInicio() == 0)
        fromTable.setInicio(1);
       else
        fromTable.setInicio(fromFile.getInicio());
       fromTable.setFim(fromFile.getFim());
       fromTable.setMascara(fromFile.getMascara());
      }
     }
    }
   }
   request.setAttribute("fileName", fileName);
   request.setAttribute("tableName", nomeTabela);
   request.setAttribute("diretorio", diretorio);
   request.setAttribute("campos", campos);
   request.setAttribute("formID",formID);
   request.setAttribute("sys",sistema);
   request.setAttribute("textFile",textFile); //retorna  o texto do arquivo
   String barra = "importadorDados" + Settings.PAGES_EXTENSION;
    request.getRequestDispatcher(barra).forward(request, response);
  }
  catch (Exception e)
  {
   e.printStackTrace();
   //o arquivo enviado so fica para a importacao (InsertDataFileImport), que o apaga
   if (multi != null)
   {
    for (Enumeration en = multi.getFileNames(); en.hasMoreElements();)
    {
     File f = multi.getFile((String) en.nextElement());
     if (f != null)
      f.delete();
    }
   }
   // sendError is only possible while nothing has been sent, since the forward may already have
   // written the response.
   if (!response.isCommitted())
   {
    try
    {
     response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    catch (IOException ioe)
    {
     ioe.printStackTrace();
    }
   }
 }
}

 @Override
protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
 {
  processRequest(request, response);
 }

 /**
  * Handles the HTTP <code>POST</code> method.
  *
  * @param request servlet request
  * @param response servlet response
  * @throws javax.servlet.ServletException if a servlet-specific error occurs
  * @throws java.io.IOException if an I/O error occurs
  */
 @Override
protected void doPost(HttpServletRequest request,
             HttpServletResponse response) throws ServletException, IOException
 {
  processRequest(request, response);
 }
}
