/*
 * Imports reports from an extracted VERSAO.xml in the web application's tmp folder into
 * FR_RELATORIO and places each chosen report in FR_MENU next to a reference menu item.
 * processRequest first loads the file header into instance fields with getSysHeader, looks up the
 * reference item's index and shifts its siblings to open quantReln slots. It then takes the next
 * free codes from the MAX of each table and batches one report row and one menu row for each
 * selected slot. processRequest is synchronized because sysDate, system and conn are instance
 * fields shared by every request to this servlet, and the helper methods read them. The response
 * body is a JavaScript statement that alerts and redirects to the import page.
 */
package wfr.web;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;

public class InsertImport extends javax.servlet.http.HttpServlet
{
 private static final long serialVersionUID = -979929266426917075L;

 /**
  * Set by getSysHeader and read later in processRequest, so getSysHeader must run before the
  * reports are read.
  */
 private String sysDate;
 private Element system;

 /**
  * Assigned at the start of each request and used by existeRelatorio and allocateSpace.
  */
 private DBConnection conn = null;

 public synchronized void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException
 {
  Resources lang = Resources.getInstance(request);
  try
  {
   PrintWriter out = response.getWriter();
   // parent is the parent menu code, position is the MNU_CODIGO of the reference item, and order
   // -1 places the new items at the reference item's position instead of after it.
   Integer menuIndex = Integer.parseInt(request.getParameter("parent"));
   int indice = Integer.parseInt(request.getParameter("position"));
   int tipo = Integer.parseInt(request.getParameter("order"));
   String sistema = request.getParameter("sys");
   // -1 stands for the top level. It becomes null, so the menu rows get a NULL parent and
   // allocateSpace matches "is null".
   if (menuIndex.intValue() == -1)
    menuIndex = null;
   // size is the number of slots; each slot's parameter, report1 to reportN, holds the 1-based
   // position of a report in the XML.
   int quantReln = Integer.parseInt(request.getParameter("size"));
   HTMLInterface interf = HTMLInterface.getInstance(request);
   conn = interf.getData().connection();
   int codigoUsuario = interf.getAcessUser().getCode();
   int rotuloTamanho, codigoMInsert, codigoRelnInsert;
   SimpleDateFormat formatter;
   Date now;

   StringBuilder sql = new StringBuilder();
   sql.append(" INSERT INTO FR_RELATORIO ");
   sql.append(" (REL_CODIGO,SIS_CODIGO,REL_CONTEUDO,REL_MODIFICADO,USR_CODIGO,REL_TAMANHO,REL_NOME) ");
   sql.append(" VALUES ");
   sql.append(" (?,?,?,?,?,?,?) ");

   StringBuilder sqlMenu = new StringBuilder();
   sqlMenu.append(" INSERT INTO FR_MENU ");
   sqlMenu.append(" (SIS_CODIGO,MNU_CODIGO,MNU_DESCRICAO,MNU_CODIGO_PARENT,MNU_INDICE,MNU_GUID,REL_CODIGO,MNU_TIPO,MNU_SEPARADOR) ");
   sqlMenu.append(" VALUES ");
   sqlMenu.append(" (?,?,?,?,?,?,?,?,?) ");
   // Both statements are filled as batches inside the loop and closed in the finally block whether
   // or not the batches ran.
   PreparedStatement insertReln = conn.getPreparedStatement(sql.toString());
   PreparedStatement insertMenu = conn.getPreparedStatement(sqlMenu.toString());
   try
   {
   //encontrar VERSAO.xml
   String extractedPath = getServletContext().getRealPath("") + "/tmp/";
   getSysHeader(new File(extractedPath + "VERSAO.xml"));

   // A missing reports element makes this throw, which ends in the generic failure alert.
   List reports = system.getChild("reports").getChildren("report");
   int index = getIndex(indice,conn.getStatement()); //retorna o indice do menu id ou relatório, onde a partir dele começará a alocação
   // The shift is committed inside allocateSpace before any report is inserted, so a later failure
   // leaves the gap in place.
   allocateSpace(index,menuIndex,quantReln,sistema,tipo);
   // Codes continue from the current maximum of each table.
   codigoRelnInsert = getMaxCode(conn.getStatement(),"FR_RELATORIO","REL_CODIGO") + 1;
   codigoMInsert = getMaxCode(conn.getStatement(),"FR_MENU","MNU_CODIGO") + 1;
   int contReports = 0;
   for (Object report: reports) {
    Element reportElem = (Element)report;
    int cont = 0;
    contReports++;
    int init = 1;
    int cancel = 0;
    // With order -1, init runs 0 to N-1, cancel is 1, and init+cancel still names report1 to
    // reportN. For example, with REL_CODIGO maximum 10, index 5 and two slots, order -1 gives
    // codes 11 and 12 at menu indexes 5 and 6. Any other order gives codes 12 and 13 at indexes 6
    // and 7.
    if(tipo == -1)
    {
     init = 0;
     cancel = 1;
    }
    while(init+cancel <= quantReln)
    {
     // Each report is inserted once for every slot whose parameter equals its position in the XML,
     // so a report can be placed more than once. A missing parameter makes parseInt throw.
     if(Integer.parseInt(request.getParameter("report" +(init+cancel))) == contReports)
     {
      cont = codigoRelnInsert + init;
      String conteudo = Base64Decoder.decode(getString(reportElem,"REL_CONTEUDO")); //conteudo do relatório decodificado
      rotuloTamanho = Integer.parseInt(getString(reportElem,"REL_TAMANHO"));
      String nomeXML = getString(reportElem,"REL_NOME");
      String nameReal = nomeXML;
      int contador = 1;
      // acrescenta um sufixo numerico enquanto ja existir relatorio com o mesmo nome
      while(existeRelatorio(nameReal,interf.getSystem().getRealCode()))
      {
       // If "Vendas" exists, the name becomes "Vendas(2)", then "Vendas(3)", until no report with
       // that name is found in the database for this system.
       contador++;
       nameReal = nomeXML + "(" + contador + ")";
      }
      // The generation date from the header is parsed with a 12-hour "hh" pattern and stored as
      // the modification time of every imported report.
      formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm");
      now = formatter.parse(sysDate);
      Timestamp tmp = new Timestamp(now.getTime());
      insertReport(insertReln,cont, interf.getSystem(),conteudo,tmp,codigoUsuario,rotuloTamanho,nameReal);
      // The menu description uses the name from the XML, not the suffixed name stored in the
      // report row.
      insertReportOnMenu(insertMenu,codigoMInsert+init,index+init, cont, nomeXML, interf.getSystem(),menuIndex);
     }
     init++;
    }
   }
    // Nothing reaches the database until both batches run here, report rows first and then menu
    // rows.
    insertReln.executeBatch();
    insertMenu.executeBatch();
   }
   finally
   {
    DBConnection.close(insertMenu);
    DBConnection.close(insertReln);
   }
   // On success the client receives a script that shows a message and sends the top window back to
   // the import page for this system.
   String js = "alert('" + Functions.stringToJs(lang.getString(
   ExceptionMessage.INFO_FILE_IMPORTED_SUCCESSFULL), true) + "'); top.document.location.href='import" + Settings.PAGES_EXTENSION + "?sys=" + Functions.stringToJs(sistema, true) + "'";
   out.println(js);
  }
  catch (JDOMException jdomex)
  {
      // XML parse errors are rethrown as ServletException; every other failure is answered with an
      // error alert script.
      throw new ServletException(jdomex);
  }
      catch(Exception e)
      {
             try
             {
           String js = "alert('" + Functions.stringToJs(lang.getString(ExceptionMessage.ERROR_REPORT_IMPORT_FAIL), true) + "'); top.document.location.href='import" + Settings.PAGES_EXTENSION + "?sys=" + Functions.stringToJs(request.getParameter("sys"), true) + "'";
           response.getWriter().println(js);
        }
      catch(Exception ex){ex.printStackTrace();}
     }
 }

 /**
  * Returns true when a report with exactly this name already exists for the given system code.
  */
 private boolean existeRelatorio(String nameReal, String systemID) throws Exception
 {
  ResultSet rs = null;
  try
  {
    rs = conn.getResultSetParameterized("SELECT REL_CODIGO FROM FR_RELATORIO WHERE REL_NOME= ? AND SIS_CODIGO= ?",nameReal,systemID);
    return rs.next();
  }
  finally
  {
   DBConnection.close(rs);
  }
 }

 @Override
protected void doGet(HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException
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
protected void doPost(HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException
 {
  processRequest(request, response);
 }

 /**
  * Parses the file and keeps its datageracao text and system element in the instance fields for
  * the rest of the request.
  */
 public void getSysHeader(File f) throws JDOMException, IOException
 {
  SAXBuilder builder = new SAXBuilder();
  // nao resolve entidades externas do arquivo importado
  builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
  builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  Document document = builder.build(f);
  Element raiz = document.getRootElement();
  sysDate = raiz.getChildText("datageracao");
  system = raiz.getChild("system");
 }

 /**
  * Returns the value of the child property element whose name attribute equals tagName, or null
  * when it is missing or the XPath fails. tagName is placed inside single quotes in the
  * expression.
  */
 private String getString(Element node, String tagName)
 {
  String result = null;
  try
  {
   XPath path = XPath.newInstance("property[@name = '" + tagName + "']");
   Element nNode = (Element)path.selectSingleNode(node);
   if (nNode != null)
    result = nNode.getValue();
  }
  catch (Exception ex)
  {
   result = null;
  }
  return result;
 }

 /**
  * MAX over an empty table is SQL NULL, which getInt reads as 0, so the first code handed out is
  * 1.
  */
 public int getMaxCode(Statement stmt, String tableName, String coluna) throws SQLException
 {
  ResultSet rs = stmt.executeQuery("SELECT MAX(" + coluna + ") AS CODIGOMAX" + " FROM " + tableName); //retorna o maior codigo da coluna
  rs.next();
  return rs.getInt("CODIGOMAX");
 }

 /**
  * Moves the siblings under the same parent down by quantReln to free slots. For index 5 and
  * quantReln 2, order -1 adds 2 to every index of 5 or more; otherwise only indexes above 5 move,
  * so 6 becomes 8.
  */
 public void allocateSpace(int index, Integer tipoItemPai, int quantReln, String sysID, int tipo) throws Exception
 {
  PreparedStatement pstmt = null;
  try
  {
   String operacao = ">";
   if(tipo == -1)
    operacao = ">=";
   // The parent code, the index and the shift amount are joined into the text, while the system
   // code is bound as a parameter.
   pstmt = conn.getPreparedStatement("update FR_MENU set MNU_INDICE = MNU_INDICE + " + quantReln + " Where (MNU_CODIGO_PARENT " + (tipoItemPai == null ? "is null" : "= " + tipoItemPai) + ") and (SIS_CODIGO =  ?) and (MNU_INDICE " + operacao + index + ")");
   pstmt.setString(1, sysID);
   pstmt.executeUpdate();
   conn.commit();
  }
  finally
  {
   DBConnection.close(pstmt);
  }
 }

 /**
  * Binds the values in the same order as the FR_RELATORIO column list and adds them to the batch;
  * nothing runs until executeBatch.
  */
 public void insertReport(PreparedStatement ps, int codigo, WFRSystem system, String conteudo, java.sql.Timestamp tmp, int codigoUsuario, int rotuloTamanho, String nomeReal) throws java.sql.SQLException
 {
  ps.setLong(1, codigo);//codigo
  ps.setString(2, system.getRealCode());
  ps.setString(3, conteudo);
  ps.setTimestamp(4, tmp);
  ps.setLong(5, codigoUsuario);
  ps.setInt(6, rotuloTamanho);
  ps.setString(7, nomeReal);
  ps.addBatch();
 }

 /**
  * Each menu row gets a new random GUID. A null parent is bound as SQL NULL to match the top-level
  * case in allocateSpace.
  */
 public void insertReportOnMenu(PreparedStatement ps, int codigoItem, int indice, int codigoReln, String nomeReln, WFRSystem system, Integer tipoItemPai) throws Exception
 {
  String GUID = new RandomGUID().toString();
  ps.setString(1, system.getRealCode()); //SIS_CODIGO
  ps.setInt(2, codigoItem); //MNU_CODIGO
  ps.setString(3, nomeReln); //nome original do relatório
  if(tipoItemPai != null)
   ps.setInt(4, tipoItemPai); //menu pai escolhido pelo usuário
  else
   ps.setNull(4, java.sql.Types.NULL);
  ps.setInt(5, indice); //MNU_INDICE
  ps.setString(6, GUID);
  ps.setInt(7, codigoReln); //REL_CODIGO relatório
  ps.setString(8, "R"); //tipo do menu
  ps.setString(9, "N"); //separador: não
  ps.addBatch();
 }

 /**
  * Returns the MNU_INDICE of the item with this code. If there is no such item, next returns false
  * and getInt throws SQLException.
  */
 public int getIndex(int menuCodigo, Statement stmt) throws SQLException
 {
  ResultSet rs = stmt.executeQuery("SELECT MNU_INDICE FROM FR_MENU WHERE MNU_CODIGO = " + menuCodigo);
  rs.next();
  return rs.getInt("MNU_INDICE");
 }
}
