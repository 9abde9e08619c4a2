/*
 * Reads a fixed-width text file from the temp directory and inserts each non-empty line as one row
 * into a named table, using the session's data connection. processRequest first builds a list of
 * Campo from parallel request arrays (posicaoInicial, posicaoFinal, tipo, name, mascara). It then
 * reads the whole file into a Tabela of Linha and Celula, and runs one INSERT with a commit for
 * each row, adding a line to a log each time. On success it deletes the file, forwards the log to
 * the import page and saves the column layout as XML under sys_formID for NewFileUpload to reuse.
 * Any exception forwards the partial log, the row counter and the last SQL text.
 */
package wfr.web;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import wfr.database.DBConnection;
import wfr.database.importfile.Campo;
import wfr.database.importfile.Celula;
import wfr.database.importfile.Linha;
import wfr.database.importfile.Tabela;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class InsertDataFileImport extends HttpServlet
{
 static private Logger logger = Logger.getLogger(HTMLInterface.class);
 private static final long serialVersionUID = -2320686351311430138L;

 /**
  * Accepts a non-empty string made only of letters, digits, underscore, dot, dollar, hash, square
  * brackets and double quotes. Column and table names are joined into the INSERT text and cannot
  * be bound as parameters, so they are checked here. For example "CLIENTE.NOME" passes, while "A
  * B" fails on the space and null fails outright.
  */
 private static boolean isIdentificador(String nome)
 {
  return nome != null && nome.matches("[\\p{L}\\p{N}_.$#\\[\\]\"]+");
 }


 protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
  IOException
 {
  // These are declared outside the try so the catch block can report how far the import got and
  // which statement was last built.
  String log = "";
  int count = 0;
  String sql = "";
  String sys = request.getParameter("sys");
  // "SYSTEM" stays as the user for the error log if the failure comes before the session interface
  // is read.
  String user = "SYSTEM";
  Resources lang = Resources.getInstance(request);
  try
  {
   PrintWriter out = response.getWriter();
   SimpleDateFormat formato;
   // The arrays are indexed in parallel, with the bound taken from the name array. Each of the
   // other arrays must have at least as many entries, or the indexing throws and the import ends
   // in the catch.
   String[] posicoesIniciais = request.getParameterValues("posicaoInicial");
   String[] posicoesFinais = request.getParameterValues("posicaoFinal");
   String[] tipos    = request.getParameterValues("tipo");
   String[] nomes    = request.getParameterValues("name");
   String[] mascaras = request.getParameterValues("mascara");
   String nomeTabela = request.getParameter("tableName");
   String formID = request.getParameter("formID");
   request.setAttribute("formID",formID);
   request.setAttribute("sys",sys);
   String nomeArquivo = request.getParameter("fileName");
   HttpSession session = request.getSession();
   // The interface is stored in the session under "WFR" plus sys. If it is absent, getUser throws
   // NullPointerException, which the catch reports.
   HTMLInterface interf = (HTMLInterface)session.getAttribute("WFR" + sys);
   user = interf.getUser();
   WFRData objeto_wfrdata = interf.getData();
   PreparedStatement insert = null;

   List campos = new ArrayList();
   int tamanho = 0;
   tamanho = request.getParameterValues("name").length;
   for(int i = 0; i < tamanho; i++)
   {
    // Rows of the mapping form with a blank start, end or name are skipped, so only filled-in
    // columns become fields.
    if(posicoesIniciais[i] != null && posicoesFinais[i] != null && nomes[i] != null
       && !posicoesIniciais[i].equals("") && !posicoesFinais[i].equals("") && !nomes[i].equals(""))
    {
     int inicio = Integer.parseInt(posicoesIniciais[i]);
     int fim = Integer.parseInt(posicoesFinais[i]);
     String tipo = tipos[i];
     String nome = nomes[i];
     if(!isIdentificador(nome))
      throw new IllegalArgumentException("Invalid name: " + nome);
     String mascara = mascaras[i];
     // Start is posted 1-based and made 0-based, while end is kept as posted: columns 1 to 5 give
     // inicio 0 and fim 5. The saved layout keeps this 0-based start.
     inicio--;
     Campo campo = new Campo(nome, inicio, fim, tipo);
     campo.setMascara(mascara);
     campos.add(campo);
    }
   }

   // getName drops any directory part of fileName, so the file is always looked up directly in
   // java.io.tmpdir, where NewFileUpload stores uploads.
   File arquivo = new File(
     System.getProperty("java.io.tmpdir").concat("/").concat(new File(nomeArquivo).getName()));
   FileInputStream fstream = new FileInputStream(arquivo);
   // No charset is given, so the file is decoded with the platform default encoding.
   InputStreamReader in = new InputStreamReader(fstream);
   BufferedReader br = new BufferedReader(in);
   Tabela tabela = new Tabela(nomeTabela);
   String str;
   try
   {
   do
   {
    Linha linha = new Linha();
    str = br.readLine();
    // Empty lines add no row, so row numbers in the log count inserted rows, not file lines.
    if(str != null && !str.equals(""))
    {
     // Every field cuts its own value from the full line, so the cells of each row follow the
     // order of campos.
     for(Iterator i = campos.iterator(); i.hasNext(); )
     {
      Campo c = (Campo)i.next();
      linha.addCelula(new Celula(c.extractValue(str), c));
     }
     tabela.addLinha(linha);
    }
   } while(str != null);
   }
   finally
   {
    br.close();
   }

   Iterator i = tabela.getLinhas().iterator();
   String queryfields = "";
   String queryorder = "";
   count = 0;
   while(i.hasNext())
   {
    queryfields = "";
    queryorder = "";
    int qtdcelulas = 0;
    int contador = 0;
    Celula celula;
    Linha linha = (Linha)i.next();
    // This first pass only counts the cells, so the second pass knows which cell is last and must
    // close the parentheses.
    for(Iterator iCelula = linha.getCelulas().iterator(); iCelula.hasNext(); )
    {
     celula = (Celula)iCelula.next();
     qtdcelulas++;
    }
    // monta a lista de colunas e os marcadores de parametro do INSERT
    for(Iterator iCelula = linha.getCelulas().iterator(); iCelula.hasNext(); )
    {
     celula = (Celula)iCelula.next();
     // For cells A, B, C this yields "(A,B,C)" and " values(?,?,?)". With one cell, the first
     // branch closes both itself, giving "(A)" and " values(?)". With no cells, both strings stay
     // empty.
     if(contador == 0)
     {
      queryfields += "(" + celula.getCampo().getName();
      if(qtdcelulas == 1)
       queryfields += ")";
      queryorder += " values(?";
      if(qtdcelulas == 1)
       queryorder += ")";
     }
     else if((qtdcelulas - 1) == contador)
     {
      queryfields += "," + celula.getCampo().getName() + ")";
      queryorder += ",?)";
     }
     else
     {
      queryfields += "," + celula.getCampo().getName();
      queryorder += ",?";
     }
     contador += 1;
    }
    // A bad table name throws before any statement is prepared, so no row is inserted.
    if(!isIdentificador(tabela.getName()))
     throw new IllegalArgumentException("Invalid name: " + tabela.getName());
    sql = "INSERT INTO " + tabela.getName() + " " + queryfields + queryorder;
    try
    {
     // A new statement is prepared for each row and closed in the finally block, even when binding
     // or execution fails.
     insert = objeto_wfrdata.connection().getConnection().prepareStatement(sql);
     int param = 1;
     for(Iterator iCelula = linha.getCelulas().iterator(); iCelula.hasNext(); )
     {
      celula = (Celula)iCelula.next();
      // The type is matched by the substring "datetime". Every other type is bound as a string,
      // and conversion is left to the driver.
      if(celula.getCampo().getTipo().indexOf("datetime") != -1)
      {
       Date valorData;
       // The posted mask is used as the SimpleDateFormat pattern, and an empty or missing mask
       // falls back to dd/MM/yyyy. A value that does not match throws ParseException and stops the
       // import at this row.
       if(celula.getCampo().getMascara() != null && !celula.getCampo().getMascara().equals(""))
       {
        formato = new SimpleDateFormat(celula.getCampo().getMascara());
        valorData = formato.parse(celula.getValor());
        insert.setDate(param, new java.sql.Date(valorData.getTime()));
       }
       else
       {
        formato = new SimpleDateFormat("dd/MM/yyyy");
        valorData = formato.parse(celula.getValor());
        insert.setDate(param, new java.sql.Date(valorData.getTime()));
       }
      }
      else
      {
       insert.setString(param, celula.getValor());
      }
      param++;
     }
     insert.executeUpdate();
     // Each row is committed on its own, so when a later row fails, the earlier rows stay in the
     // table and are listed in the log.
     objeto_wfrdata.connection().commit();
    }
    finally
    {
     DBConnection.close(insert);
    }
    // count starts at 0 and is incremented after logging, so the first row is reported as 0. In
    // the catch, count equals the number of rows inserted, which is also the 0-based index of the
    // failing row.
    log = log + lang.getString(ExceptionMessage.INFO_SUCCESSFULL_INSERTED_LINE, new Object[] { Integer.valueOf(count) }) +
      "\n";
    count++;
   }
   // The temp file is deleted only after every row has been inserted.
   arquivo.delete();
   log += "\n " + lang.getString(ExceptionMessage.INFO_TOTAL_INSERTED_RECORDS, new Object[] { Integer.valueOf(count) });
   request.setAttribute("log", log);

   request.getRequestDispatcher(
     "importadorDados" + Settings.PAGES_EXTENSION +
     "?sys=" + sys + "&formID=" + formID).
     forward(request, response);
   out.close();

   //salva o padrao utilizado
   String saveXml = new XStream().toXML(campos);
   // The layout is written after the forward. Its name comes from sys and formID, reduced by
   // getName so it stays in the saved directory; NewFileUpload reads the same path to prefill
   // positions.
   File espelho = new File(
     WFRConfig.configDir().concat("/saved/" + new File(sys + "_" +
     formID + ".xml").getName()));
   FileWriter fw = new FileWriter(espelho);
   PrintWriter pw = new PrintWriter(fw);
   pw.write(saveXml);

   pw.close();
   fw.close();
  }
  catch(Exception e)
  {
   // The error message shows the rows logged so far, the exception text and count, followed by the
   // SQL text last built (empty if no INSERT was reached).
   String message = log +
                    "\n " +
                    lang.getString(ExceptionMessage.INFO_ERROR_AND_LINE,
                    new Object[] { e.getMessage(),Integer.valueOf(count) });
   request.setAttribute(
     "log", message + lang.getString(ExceptionMessage.INFO_SQL_QUERY, new Object[] { sql }));
   logger.error(user, sys, e.getMessage(), e);
   request.getRequestDispatcher("importadorDados" + Settings.PAGES_EXTENSION).
     forward(request, response);
  }
 }

 /**
  * GET and POST are handled alike by processRequest.
  */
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
