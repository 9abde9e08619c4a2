/*
 * Exports one system's metadata as a generated system class plus XML resources, then packages the
 * results into deployable archives. generate() fills template fields and writes properties, data
 * types, dictionary, actions, menu and translations. It then walks forms, rules and reports
 * transitively into the shared lists forms, rules and reports. Each addForm, addRule and addReport
 * call feeds the others, and each list check stops repeats and cycles. The collected forms go to
 * FormCodeGenerator and the rules to a CompilationPool. createWarFile and createJarFile stream
 * folders through createJarFileFromFolder, processFile and addJarEntry into one ZipOutputStream,
 * skipping any path under jarIgnoredFiles.
 */
package wfr.code;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.DotNetFlowMethodsManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Relies on inherited state from CodeGenerator: db, the src_path, class_path and template_path
 * folders, className, the compileFile, generateReports and generateAllRules flags, and the
 * template and progress helpers.
 */
public class SystemCodeGenerator extends CodeGenerator
{
   /**
    * System being exported; its code names the package, the metadata cache, the image, script and
    * report folders, and the web service file.
    */
   private WFRSystem sys;
   /**
    * Paths skipped while writing archive entries. A directory path matches every file below it,
    * because addJarEntry appends a separator before the prefix test. The list is filled before a
    * pass and cleared before later passes, so it only affects the passes in between.
    */
   private ArrayList<File> jarIgnoredFiles = new ArrayList<File>();

   /**
    * Forms in the order they were collected, which is also the order they are generated. A form is
    * never added twice with the same getCode value.
    */
   private List<WFRForm> forms = new ArrayList<WFRForm>(); // Formulários
   /**
    * Rule names gathered for compilation, kept free of duplicates by contains checks. addRule
    * appends a name before scanning its script, so a rule that calls itself directly or through
    * others ends the recursion.
    */
   private List<String> rules = new ArrayList<String>();
   /**
    * Report codes as numeric strings; addReport turns report names into codes before storing them.
    */
   private List<String> reports = new ArrayList<String>();

   /**
    * Runs parallel to forms, holding the reduced description of each added form; nextCollisionForm
    * scans it to pick a free numeric suffix.
    */
   private List<String> formClassNames = new ArrayList<String>(); // Nomes dos formularios
   // utilizados para evitar
   // conflitos de nomes de
   // classes. (Utilizado para
   // criar classes de
   // formularios com nomes
   // diferentes com o mesmo
   // nome de formulario)


   private static String OUTPUT_CODEPAGE_ENCODING = Functions.isDotNetPlatform() ? "Cp437" : "UTF-8";
   /**
    * Extension of the per-system web service file searched in the webservices folder by both
    * archive builders.
    */
   private static String WEBSERVICE_EXTENSION = Functions.isDotNetPlatform() ? ".asmx" : ".jws";

   /**
    * Points the generator at the system template and marks the output path for cleaning. It then
    * calls create with a fresh connection, package wfr.com.systems.system_<lowercase code> and
    * class <uppercase real code>System; for code "Abc" this gives package system_abc and class
    * ABCSystem.
    */
   public SystemCodeGenerator(WFRSystem sys) throws Exception
   {
      super();
      fileTemplate = "system.template";
      this.sys = sys;
      this.cleanPath = true;
      create(sys.getNewDBConnection(), "wfr.com.systems.system_" + sys.getCode().toLowerCase(), sys.getRealCode().toUpperCase() + "System");
   }

   public String getSystemName()
   {
      return sys.getDescription();
   }

   /**
    * Keeps only the text after the last backslash. For "C:\\skins\\Blue" it returns "Blue"; with
    * no backslash, lastIndexOf gives -1, so the whole string comes back.
    */
   private String getProcessSkin(File subObj) throws Exception
   {
      String tmp = subObj.toString();
      tmp = tmp.substring(tmp.lastIndexOf("\\") + 1, tmp.length());
      return tmp;
   }

   /**
    * After the base start-up, moves this system's cached metadata from the configuration folder
    * into metadataCache under the class path. It copies first and deletes the source afterwards,
    * so the cache is only removed once the copy call has returned.
    */
   protected void afterStart()
   {
      super.afterStart();

      String tmpPath = WFRConfig.dir() + File.separatorChar + "metadataCache/system_" + sys.getCode().toLowerCase();
      new File(class_path + "metadataCache/").mkdirs();

      Functions.copyFolderTo(new File(tmpPath), new File(class_path + "metadataCache/"), false);
      Functions.deleteFolder(new File(tmpPath));
   }

   /**
    * Runs the whole export in a fixed order and reports progress from 10 to 80. Resources and
    * translations come first. Then forms, then functions, then rule collection, then form
    * generation, and finally rule compilation, which needs the complete rules list. When
    * CodeExport/CompileAll is true, source paths go to addFile instead of being compiled here. The
    * pool is then never started.
    */
   public void generate() throws Exception
   {
      boolean compileAll = Functions.stringToBoolean(WFRConfig.config().get("CodeExport", "CompileAll"));
      CompilationPool cp = new CompilationPool(db, sys, WFRConfig.config().getInt("CodeExport", "PoolSize"));

      // Template placeholders for the system description and real code used in the generated
      // class.
      setLiteralField("SYSTEM_NAME", sys.getDescription());
      setLiteralField("SYSTEM_CODE", sys.getRealCode());

      setPercent(10);
      setPercentMessage(ExceptionMessage.INFO_GENERATING_PROPERTIES);
      // Gerando Properties
      generateProperties();

      setPercent(15);
      setPercentMessage(ExceptionMessage.INFO_GENERATING_DATA_TYPES);
      // Gerando Tipos de dados
      generateDataTypes();

      setPercent(20);
      setPercentMessage(ExceptionMessage.INFO_GENERATING_DATA_DICTIONARY);
      // Gerando Dicionário de dados
      generateDataDictionary();

      setPercent(30);
      setPercentMessage(ExceptionMessage.INFO_GENERATING_ACTIONS);
      generateActions();

      setPercent(40);
      setPercentMessage(ExceptionMessage.INFO_GENERATING_MENU);
      // Gerando Menu
      generateMenu();

      setPercent(43);
      setPercentMessage(ExceptionMessage.INFO_GENERATING_I18N_FILE);
      // Gerando arquivo de traduções
      generateTranslations();

      // Floats so that step / size gives a fraction rather than an integer quotient.
      float step, pc;

      setPercent(45);
      setPercentMessage(ExceptionMessage.INFO_LOADING_DEPENDENT_FORMS);
      // Carrega formularios dependentes
      List fl = new ArrayList();
      fl.addAll(sys.getForms().values());
      step = 0;
      for (Object form : fl)
      {
         step++;
         addForm((WFRForm) form);
         // Maps the loop position onto 45..55: with 10 forms, the 3rd gives 45 + round(0.3 * 10) =
         // 48.
         setPercent(45 + Math.round((step / fl.size()) * 10));
      }

      setPercent(55);
      setPercentMessage(ExceptionMessage.INFO_LOADING_AND_COMPILING_FUNCTIONS);

      // funcoes JAVA
      try
      {
         // Failures in the function step are logged and swallowed, so generation goes on without
         // these functions.
         sys.getFlowMethodsManager().setWebrunFunctions(db);
         if (Functions.isDotNetPlatform())
            DotNetFlowMethodsManager.class.cast(sys.getFlowMethodsManager()).compileJavaFunctions(false, destination);
         else
         {
            // compileJavaFunctions returns the path of the produced source file. It is either
            // queued with addFile or compiled straight into destination as WebrunFunctions.
            String path = sys.getFlowMethodsManager().compileJavaFunctions(false);
            logger.debug(sys.getCode(), "SYSTEM", "Gerando arquivo base de regras " + path);
            if (compileFile)
            {
               if (compileAll)
                  addFile(path, path);
               else
                  Functions.compileFile(path, "WebrunFunctions", destination);
            }
         }

      }
      catch (Exception e)
      {
         logger.error("SYSTEM", sys.getCode(), e.getMessage(), e);
      }

      // On the .NET platform a second pass builds the C# base file and compiles it with
      // DOTNET_COMPILER as WebrunFunctionsDotNet. Errors here are also only logged.
      if (Functions.isDotNetPlatform())
      {
         setPercent(57);
         setPercentMessage(ExceptionMessage.INFO_LOADING_AND_COMPILING_FUNCTIONS_DOTNET);
         try
         {
            String path = sys.getFlowMethodsManager().compileJavaFunctions(false);
            logger.debug("SYSTEM", sys.getCode(), "Gerando arquivo base de regras C# " + path);
            if (compileFile)
            {
               if (compileAll)
                  addFile(path, path);
               else
                  DotNetFlowMethodsManager.DOTNET_COMPILER.compile(path, "WebrunFunctionsDotNet", destination, false);
            }
         }
         catch (Exception e)
         {
            logger.error("SYSTEM", sys.getCode(), e.getMessage(), e);
         }
      }

      setPercent(60);
      setPercentMessage(ExceptionMessage.INFO_LOADING_DEPENDENT_BUSINESS_RULES);

      // Carrega regras dependentes (Regras de instâncias)
      addAutoDeployRules();

      // With generateAllRules every stored rule is collected. Otherwise the rules come from the
      // system's actions, field defaults and forms, then from task rules, then from the web and
      // external flows of the 'S' component.
      if (generateAllRules)
         generateAllRules();
      else
      {
         // Carrega regras dependentes dos formularios
         generateRuleDependenceList();
         addTaskRules();
         addWebAndExternalFlows();
      }

      setPercent(65);
      setPercentMessage(ExceptionMessage.INFO_GENERATING_FORMS);
      // Each collected form is generated here; form generation may still add rules through the
      // shared lists before the compile loop below.
      generateForms();

      setPercent(68);
      setPercentMessage(ExceptionMessage.INFO_GENERATING_AUTODEPLOY_RULES);

      // Gerando regras de instancias
      sys.getMakerFlowComponents().compileServerRules();

      setPercent(70);
      setPercentMessage(ExceptionMessage.INFO_COMPILING_BUSINESS_RULES);

      // Gerando regras
      step = 0;

      // For each collected rule: JS rules are skipped. A rule whose hash is non-empty and already
      // has a compiled class is copied instead of rebuilt. Any other rule is compiled only when
      // compileFile is set. Each rule's failure is logged, and the loop moves on to the next rule.
      for (String rule : rules)
      {
         try
         {
            if (sys.getJSManager().isJSRule(rule))
               continue;
            String hashRegra = getRuleHash(rule);
            if (hashRegra != null && hashRegra.length() > 0 && sys.getRuleManager().ruleExists(rule, hashRegra))
            {
               logger.debug(sys.getCode(), "SYSTEM", "Reuso regra: " + rule + "\nHash: " + hashRegra);
               // Queries the hash a second time rather than reusing hashRegra.
               sys.getRuleManager().copyCompiledClass(rule, getRuleHash(rule), destination);
            }
            else if (compileFile)
            {
               if (compileAll)
               {
                  String path = sys.getRuleManager().createSourceFile(db, rule);
                  addFile(path, path);
               }
               else
                  cp.compileAndCopy(rule, destination, hashRegra);
            }
         }
         catch (Exception e)
         {
            logger.error("SYSTEM", sys.getCode(), e.getMessage(), e);
         }
      }

      // The pool starts only after every rule is queued. It is then polled every 100 ms, mapping
      // its 0..1 progress onto 70..80. A progress of 0.45 gives 70 + round(4.5) = 75.
      if (!compileAll)
      {
         cp.start();
         while ((pc = cp.progress()) < 1)
         {
            setPercent(70 + Math.round(pc * 10));

            try
            {
               Thread.sleep(100);
            }
            catch (Exception ex)
            {}

            step = pc;
         }
      }
      setPercent(80);
   }

   /**
    * Adds the rule manager's names straight to the list without addRule, so their scripts are not
    * scanned for further rules, forms or reports.
    */
   private void addAutoDeployRules() throws Exception
   {
      for (String rule : sys.getRuleManager().getRulesNameList())
         if (!rules.contains(rule))
            rules.add(rule);
   }

   /**
    * Every rule name outside the LIKE exclusion goes through addRule. Dependencies are still
    * scanned, but they are already in the result set anyway.
    */
   private void generateAllRules() throws Exception
   {
      ResultSet rs = null;

      try
      {
         rs = db.getResultSet("SELECT REG_NOME FROM FR_REGRAS WHERE REG_NOME NOT LIKE '__TPT_{%'");
         while (rs.next())
            addRule(rs.getString(1));
      }
      finally
      {
         DBConnection.close(rs);
      }
   }

   private void generateTranslations() throws Exception
   {
      sys.getApplicationResources().generateTranslationsFile(getDestination(), this.db);
   }

   /**
    * Writes report files into a GUID-named folder under tmp, laid out as
    * reports/system_<code>/<code>.rtm plus names.properties. It returns the GUID folder, so
    * archive entries start at "reports/...".
    */
   private File createTmpReportsFiles() throws Exception
   {
      String tmpFolder = new RandomGUID().toString();
      File tmpFile = new File(WFRConfig.dir() + File.separatorChar + "tmp" + File.separatorChar + tmpFolder);
      String dir = WFRConfig.dir() + File.separatorChar + "tmp" + File.separatorChar + tmpFolder + File.separatorChar + "reports" + File.separatorChar + "system_" + sys.getCode().toLowerCase() + File.separatorChar;
      tmpFile.mkdirs();

      ResultSet rs = null;

      try
      {
         // Adds every report of the system, on top of those already found in forms, rules and menu
         // actions.
         rs = db.getResultSetParameterized("SELECT REL_CODIGO FROM FR_RELATORIO WHERE SIS_CODIGO = ?", sys.getRealCode());
         while (rs.next())
            addReport(rs.getString("REL_CODIGO"));
      }
      finally
      {
         DBConnection.close(rs);
      }

      StringBuffer sbPropertiesName = new StringBuffer();
      for (String rel_codigo : reports)
      {
         ResultSet rs2 = null;
         try
         {
            // Integer.parseInt works because addReport only stores numeric codes.
            rs2 = db.getResultSetParameterized("SELECT REL_NOME, REL_CODIGO, REL_CONTEUDO FROM FR_RELATORIO WHERE REL_CODIGO = ?", Integer.parseInt(rel_codigo));
            if (rs2.next())
            {
               String relatName = rs2.getString("REL_CODIGO") + ".rtm";
               // Writes the mapping in both directions, for example "Sales=12" and "12=Sales".
               sbPropertiesName.append(rs2.getString("REL_NOME") + "=" + rs2.getString("REL_CODIGO") + "\n");
               sbPropertiesName.append(rs2.getString("REL_CODIGO") + "=" + rs2.getString("REL_NOME") + "\n");
               String sReport = "";
               // The content column type varies by driver. Blob bytes are decoded with the
               // platform default charset and trimmed. A Clob is read whole. A byte[] is decoded
               // with Settings.CHARSET. Anything else goes through toString.
               Object o = rs2.getObject("REL_CONTEUDO");
               if (o != null)
               {
                  if (o instanceof Blob)
                  {
                     Blob b = (Blob) o;
                     sReport = new String(b.getBytes(1, (int) b.length())).trim();
                  }
                  else if (o instanceof Clob)
                  {
                     Clob c = (Clob) o;
                     sReport = new String(c.getSubString(1, (int) c.length()));
                  }
                  else if (o instanceof byte[])
                     sReport = new String((byte[]) o, Settings.CHARSET);
                  else
                     sReport = o.toString().trim();
               }

               // Empty content produces no .rtm file, but the name mappings are still written.
               if (sReport != null && sReport.length() > 0)
                  Functions.saveBytesToFile(sReport.getBytes(), dir + relatName);

            }
         }
         catch (Exception e)
         {
            // A failing report is logged and the loop continues with the next one.
            logger.error(e);
         }
         finally
         {
            DBConnection.close(rs2);
         }
      }

      // names.properties is written only when at least one report row was found.
      if (sbPropertiesName.length() > 0)
         Functions.saveBytesToFile(sbPropertiesName, dir + "names.properties");

      return tmpFile;
   }

   /**
    * Loads the property metadata descriptor from the template folder first. With
    * PreferXMLProperties, the template gets XML-based property code and the properties are saved
    * as <className>.xml in the source folder, and in the class folder when compiling. Otherwise
    * the properties are emitted as inline code.
    */
   private void generateProperties() throws Exception
   {
      sys.getProperties().getMetadata().load(this.template_path + "metadata.xml");
      if ("true".equalsIgnoreCase(this.properties.getString("PreferXMLProperties")))
      {
         setLiteralField("CREATE_SYSTEM_PROPERTIES", generateWebrunXMLProperties(sys.getProperties(), "properties", "    ", false));

         sys.getProperties().save(src_path + className + ".xml");
         if (compileFile)
            sys.getProperties().save(class_path + className + ".xml");
      }
      else
         setLiteralField("CREATE_SYSTEM_PROPERTIES", generateWebrunProperties(sys.getProperties(), "properties", "    ", false));
   }

   /**
    * Turns null into an empty string and XML-escapes everything else; every element value in the
    * dictionary, data-type and menu files passes through here.
    */
   private String check(String value)
   {
      return (value == null) ? "" : Functions.stringToXMLString(value);
   }

   /**
    * Writes one DICTIONARY element per FR_CAMPO row after a commented template element describing
    * the fields. The file goes to the source folder, and to the class folder too when compiling.
    */
   private void generateDataDictionary() throws Exception
   {
      StringBuffer xml = new StringBuffer();

      ResultSet rs = null;

      xml.append("<?xml version=\"1.0\" encoding=\"").append(Settings.CHARSET).append("\"?>\n");
      xml.append("<ROOT>\n\n");

      try
      {
         rs = db.getResultSet("SELECT * FROM FR_CAMPO");

         xml.append("  <!--\n");
         xml.append("  <DICTIONARY>\n");
         xml.append("    <CODE>Código do Tipo de Dados utilizado (DATATYPE.CODE de dataTypes.xml)</CODE>\n");
         xml.append("    <DESCRIPTION>Descrição</DESCRIPTION>\n");
         xml.append("    <TABLENAME>Tabela</TABLENAME>\n");
         xml.append("    <FIELDNAME>Campo</FIELDNAME>\n");
         xml.append("    <DEFAULT>Valor Padrão</DEFAULT>\n");
         xml.append("  </DICTIONARY>\n");
         xml.append("  -->\n\n");

         while (rs.next())
         {
            xml.append("  <DICTIONARY>\n");
            xml.append("    <CODE>" + check(rs.getString("TPD_CODIGO")) + "</CODE>\n");
            xml.append("    <DESCRIPTION>" + check(rs.getString("CMP_DESCRICAO")) + "</DESCRIPTION>\n");
            xml.append("    <TABLENAME>" + check(rs.getString("TAB_NOME")) + "</TABLENAME>\n");
            xml.append("    <FIELDNAME>" + check(rs.getString("CMP_NOME")) + "</FIELDNAME>\n");
            xml.append("    <DEFAULT>" + check(rs.getString("CMP_VALORPADRAO")) + "</DEFAULT>\n");
            xml.append("  </DICTIONARY>\n\n");
         }
      }
      finally
      {
         DBConnection.close(rs);
      }
      xml.append("</ROOT>");

      Functions.saveBytesToFile(xml, src_path + "dictionary.xml");

      if (compileFile)
         Functions.saveBytesToFile(xml, class_path + "dictionary.xml");
   }

   /**
    * Same layout as the dictionary, with one DATATYPE element per FR_TIPODADO row.
    */
   private void generateDataTypes() throws Exception
   {
      StringBuffer xml = new StringBuffer();

      ResultSet rs = null;

      xml.append("<?xml version=\"1.0\" encoding=\"").append(Settings.CHARSET).append("\"?>\n");
      xml.append("<ROOT>\n\n");

      try
      {
         rs = db.getResultSet("SELECT * FROM FR_TIPODADO");

         xml.append("  <!--\n");
         xml.append("  <DATATYPE>\n");
         xml.append("    <CODE>Código do Tipo de Dados</CODE>\n");
         xml.append("    <DESCRIPTION>Descrição do Tipo de Dados</DESCRIPTION>\n");
         xml.append("    <EDITMASK>Máscara de Edição</EDITMASK>\n");
         xml.append("    <DEFINITION>Definição do tipo de dados</DEFINITION>\n");
         xml.append("  </DATATYPE>\n");
         xml.append("  -->\n\n");

         while (rs.next())
         {
            xml.append("  <DATATYPE>\n");
            xml.append("    <CODE>" + check(rs.getString("TPD_CODIGO")) + "</CODE>\n");
            xml.append("    <DESCRIPTION>" + check(rs.getString("TPD_DESCRICAO")) + "</DESCRIPTION>\n");
            xml.append("    <EDITMASK>" + check(rs.getString("TPD_MASCARAEDICAO")) + "</EDITMASK>\n");
            xml.append("    <DEFINITION>" + check(rs.getString("TPD_MASCARAFORMATACAO")) + "</DEFINITION>\n");
            xml.append("  </DATATYPE>\n\n");
         }
      }
      finally
      {
         DBConnection.close(rs);
      }

      xml.append("</ROOT>");

      Functions.saveBytesToFile(xml, src_path + "dataTypes.xml");

      if (compileFile)
         Functions.saveBytesToFile(xml, class_path + "dataTypes.xml");
   }

   /**
    * Wraps the recursive menu output in a ROOT element and saves menu.xml like the other resource
    * files.
    */
   private void generateMenu() throws Exception
   {
      StringBuffer xml = new StringBuffer();

      xml.append("<?xml version=\"1.0\" encoding=\"").append(Settings.CHARSET).append("\"?>\n");
      xml.append("<ROOT>\n\n");

      generateMenu(xml, sys.getMenus(), "  ");

      xml.append("</ROOT>");

      Functions.saveBytesToFile(xml, src_path + "menu.xml");

      if (compileFile)
         Functions.saveBytesToFile(xml, class_path + "menu.xml");
   }

   /**
    * Walks the menu tree depth first. A separator becomes a self-closing MENU element. An item
    * with a form adds its FORM code, and a report entry adds its REPORT code. Children are nested
    * inside their parent, indented two more spaces per level.
    */
   private void generateMenu(StringBuffer xml, List<WFRMenu> menus, String tabspace) throws Exception
   {
      for (WFRMenu menu : menus)
      {
         if (menu instanceof WFRMenuSeparator)
            xml.append(tabspace + "<MENU SEPARATOR=\"true\"/>\n\n");
         else
         {
            xml.append(tabspace + "<MENU CODE=\"" + menu.getCode() + "\">\n");
            xml.append(tabspace + "  " + "<DESCRIPTION>" + check(menu.getDescription()) + "</DESCRIPTION>\n");

            if (menu instanceof WFRMenuItem)
            {
               if (((WFRMenuItem) menu).getForm() != null)
                  xml.append(tabspace + "  " + "<FORM>" + ((WFRMenuItem) menu).getForm().getCodeStr() + "</FORM>\n");
            }
            else if (menu instanceof WFRMenuReport)
               xml.append(tabspace + "  " + "<REPORT>" + ((WFRMenuReport) menu).getDBCode() + "</REPORT>\n");

            generateMenu(xml, menu.getSubMenus(), tabspace + "  ");

            xml.append(tabspace + "</MENU>\n\n");
         }
      }
   }

   /**
    * Closes the generator's connection when the runtime finalizes the object.
    */
   protected void finalize() throws Exception
   {
      this.db.closeConnection();
   }

   /**
    * Returns true only when the report is newly recorded. Null or empty input gives false. A
    * non-numeric value is treated as a report name and replaced by its code, so "Sales" might
    * become "12". An unknown name or a query error gives false.
    */
   private boolean addReport(String rel_codigo) throws Exception
   {
      if (rel_codigo == null || rel_codigo.length() <= 0)
         return false;

      if (!Functions.isNumeric(rel_codigo))
      {
         ResultSet rs = null;
         try
         {
            rs = db.getResultSetParameterized("SELECT REL_CODIGO FROM FR_RELATORIO WHERE REL_NOME = ?", rel_codigo);
            if (rs.next())
               rel_codigo = rs.getString("REL_CODIGO");
            else
               return false;
         }
         catch (Exception e)
         {
            return false;
         }
         finally
         {
            DBConnection.close(rs);
         }
      }

      if (!reports.contains(rel_codigo))
      {
         reports.add(rel_codigo);
         return true;
      }

      return false;
   }

   /**
    * Loads the form through the system by code; a null or empty code gives false, and a load
    * failure is logged and gives false.
    */
   private boolean addForm(String frm_codigo) throws Exception
   {
      if (frm_codigo == null || frm_codigo.length() <= 0)
         return false;

      try
      {
         return addForm(sys.getForm(frm_codigo, db));
      }
      catch (Exception e)
      {
         logger.error(e);
         return false;
      }
   }

   private boolean addForm(WFRForm form) throws Exception
   {
      // A null form, or one whose code is already collected, is ignored; this check also ends
      // cycles between forms that reference each other.
      if (form == null || Functions.listFindObject(this.forms, form, "getCode"))
         return false;

      // Verifica se o form que estamos tentando adicionar é 'diferente' do form
      // de mesmo codigo que está na lista de forms da classe.
      // Pode acontecer de fromularios com descrição iguais tenham códigos
      // diferentes.
      if (Functions.listFindObject(this.forms, form, true, true, true, new String[] {"getDescription"}))
      {
         // Encontra o próximo número para o final do nome do formulario
         int number = nextCollisionForm(Functions.reduceVariable(form.getDescription()) + "(\\d+)");

         // Muda a descrição do formulario adicionando o número no final,
         // para evitar conflitos no nome da classe.
         form.setDescription(form.getDescription() + " (" + number + ")");

         // Tenta adicionar novamente o formulario no sistema. (recursividade)
         return addForm(form);
      }

      // The form is recorded before its contents are scanned. Any reference back to it during
      // extraction then hits the code check above. Its class name is stored for later collision
      // numbering.
      this.forms.add(form);
      this.formClassNames.add(Functions.reduceVariable(form.getDescription()));
      extractRulesFromForm(form);
      expandDependentForms(form);
      return true;
   }

   /**
    * Finds the highest number captured by the expression in any stored class name and returns one
    * more. If names "Client" and a match with captured digits 3 exist, the result is 4. If nothing
    * matches, number stays 1 and 2 is returned. An empty list also gives 2.
    */
   private int nextCollisionForm(String expression) throws Exception
   {
      if (formClassNames.isEmpty())
         return 2;

      Pattern pattern;
      Matcher matcher;

      int number = 1;
      int numCur = 0;

      for (int i = 0; i < formClassNames.size(); i++)
      {
         // Dentro da lista de nomes de formularios, procura por aqueles que possuem o mesmo nome e já dispõe de
         // uma numeração no final.
         pattern = Pattern.compile(expression);
         // find() matches anywhere in the name, so any stored name that contains the description
         // followed by digits counts.
         matcher = pattern.matcher(formClassNames.get(i));

         if (matcher.find())
         {
            numCur = Integer.parseInt(matcher.group(1));

            if (numCur > number)
               number = numCur;
         }
      }

      number++;
      return number;
   }

   /**
    * Collects dependencies from a form. The sources are its SQL and report code, its default
    * values and its own actions, then every component's SQL, conditional colour and actions.
    */
   private void extractRulesFromForm(WFRForm form) throws Exception
   {
      getDependencesFromSQL(form.getSQL()); // SQL

      if (form.getReportCode() > 0)
         addReport(String.valueOf(form.getReportCode()));

      for (String value : form.getDefaultValues().values())
         getRulesNameFromDefaultValue(value);

      List allComponents = form.getAllComponents();
      generateRuleDependenceList(form);

      // Percorre a lista de componentes procurando
      // por todos os conteudos necessarios para encontrar as regras.
      WFRComponent cur;
      for (Object allComponent : allComponents)
      {
         cur = (WFRComponent) allComponent;

         getDependencesFromSQL(cur.getProperty(ComponentProperty.SQL));
         getDependencesFromCondicionalColor(cur.getProperty(ComponentProperty.COR_CONDICIONAL));
         generateRuleDependenceList(cur);
      }
   }

   /**
    * Components that reference forms contribute both their form code and their serial form
    * property. The String overload ignores whichever of them is null or empty.
    */
   private void expandDependentForms(WFRForm form) throws Exception
   {
      if (form != null)
         for (WFRComponent c : form.getAllComponents())
            if (c.hasFormReference())
            {
               addForm(c.getProperty(ComponentProperty.CODIGO_FORM));
               addForm(c.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL));
            }
   }

   /**
    * Generates each collected form with this generator as parent. For each form it appends a line
    * adding the form to formList and an import line to the template fields. Progress runs 65..70,
    * so form 2 of 4 gives 65 + round(0.5 * 5) = 68.
    */
   private void generateForms() throws Exception
   {
      StringBuffer body = new StringBuffer();
      StringBuffer imports = new StringBuffer();

      WFRForm f;
      FormCodeGenerator fcg;
      float max, cur = 0;

      // Apenas para log. Nao influencia o funcionamento.
      for (WFRForm form : forms)
      {
         f = form;
         logger.debug(sys.getCode(), "SYSTEM", "Formulário a ser publicado: " + f.getDescription());
      }

      // Gerencia a geração dos formularios,
      for (WFRForm form : forms)
      {
         f = form;

         cur++;
         fcg = new FormCodeGenerator(this, db, f);
         fcg.start(compileFile, generateReports, generateAllRules);

         body.append("    /*Adiciona-se o formulário " + f.getDescription() + "*/\n");
         body.append("    formList.add(new  " + fcg.getClassName() + "(this, this.db));\n");
         imports.append("import " + fcg.getPackageName() + "." + fcg.getClassName() + ";\n");
         max = forms.size();

         setPercent(65 + Math.round((cur / max) * 5));
      }

      setLiteralField("CREATE_FORM_LIST_BODY", body.toString());
      setLiteralField("IMPORTS", imports.toString());
   }

   /**
    * In XML mode the actions are written out by the list overload, and the template gets a line
    * loading <className>.actions.xml from dir. Otherwise the actions are emitted as inline code.
    */
   private void generateActions() throws Exception
   {
      if ("true".equalsIgnoreCase(this.properties.getString("PreferXMLProperties")))
      {
         generateActions(sys.getAllActions());
         setLiteralField("CREATE_SYSTEM_ACTIONS", "    " + "actions = WFRAction.loadActionsFromXML(new File(dir+\"" + className + ".actions.xml\"));");
      }
      else
         setLiteralField("CREATE_SYSTEM_ACTIONS", generateActions(sys.getAllActions(), "actions", "    ", false));
   }

   /**
    * Scans the system's own actions and every field's default value. The form count is captured
    * before the loop, so forms appended during it are not visited here.
    */
   private void generateRuleDependenceList() throws Exception
   {
      generateRuleDependenceList(sys);

      for (WFRField field : sys.getAllFields().values())
         getRulesNameFromDefaultValue(field.getDefaultValue());

      int size = this.forms.size();
      for (int i = 0; i < size; i++)
         addForm(this.forms.get(i));
   }

   // Localiza referências a fluxos (:FUNCAO_FLUXO_xxx / :CONSTANTE_FLUXO_xxx) em SQL
   private static final Pattern patternSQL = Pattern.compile("\\:(FUNCAO_FLUXO_|CONSTANTE_FLUXO_)(\\w+)", Pattern.CASE_INSENSITIVE);

   // Localiza o nome da função no valor padrão e adiciona na lista de regras
   private void getRulesNameFromDefaultValue(String value) throws Exception
   {
      if (value != null && value.trim().length() > 0)
      {
         value = value.trim();

         // FUNCAO(
         if (value.toUpperCase().startsWith("FUNCAO(\"FLUXO:"))
            addRule(value.substring(14, value.length() - 2));

         // SQL(
         if (value.toUpperCase().startsWith("SQL(\""))
            getDependencesFromSQL(value.substring(value.indexOf("\"") + 1, value.length() - 2));
      }
   }

   /**
    * Returns every match in order; duplicates are kept and later dropped by addRule.
    */
   private static List<String> getRulesNameFromSQL(String valor)
   {
      Matcher matcher = patternSQL.matcher(valor);

      ArrayList<String> list = new ArrayList<String>();
      while (matcher.find())
         list.add(matcher.group(2));
      list.trimToSize();
      return list;
   }

   /**
    * Null or blank SQL is skipped; each referenced rule name goes through addRule.
    */
   private void getDependencesFromSQL(String sql) throws Exception
   {
      if (sql == null || sql.trim().length() <= 0)
         return;

      List<String> list = getRulesNameFromSQL(sql);

      for (String ruleName : list)
         addRule(ruleName);
   }

   /**
    * Each line starting with "FUNCAO(fluxo:" (checked case-sensitively) names a rule from index 13
    * up to the first ");". For example "FUNCAO(fluxo:Colour);" yields "Colour".
    */
   private void getDependencesFromCondicionalColor(String condition) throws Exception
   {
      if (condition == null || condition.trim().length() <= 0)
         return;

      for (String rule : condition.split("\n"))
         if (rule.startsWith("FUNCAO(fluxo:"))
            addRule(rule.substring(13, rule.indexOf(");")));
   }

   /**
    * For every action of the system, form or component: EXECUTE_RULE adds its "Nome" rule,
    * OPEN_WINDOW adds its form code, and OPEN_REPORT adds its report name. The three tests are
    * independent.
    */
   private void generateRuleDependenceList(ComponentInterface ci) throws Exception
   {
      Iterator actionKeys = ci.getAllActions().keySet().iterator();
      while (actionKeys.hasNext())
      {
         String key = (String) actionKeys.next();
         List<WFRAction> actions = ci.getActions(key);
         for (WFRAction action : actions)
         {
            if (action.getType() == ActionType.EXECUTE_RULE)
               addRule(action.getParam("Nome"));
            if (action.getType() == ActionType.OPEN_WINDOW)
               addForm(action.getParam("Código de Formulário"));
            if (action.getType() == ActionType.OPEN_REPORT)
               addReport(action.getParam("Nome do Relatório"));
         }
      }
   }

   /**
    * Returns the parsed root of a rule's stored script, or null when the rule row is missing or
    * the script is blank. Binary column types are gunzipped when the bytes are compressed,
    * otherwise decoded with Settings.CHARSET. Other types are read as strings.
    */
   private Element getRuleRootElement(String nome) throws Exception
   {
      ResultSet rs = null;
      try
      {
         rs = db.getResultSetParameterized("SELECT REG_SCRIPT FROM FR_REGRAS WHERE REG_NOME = ?", nome);
         if (!rs.next())
            return null;

         String rScript = null;

         switch (rs.getMetaData().getColumnType(1))
         {
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
            {
               byte[] b = rs.getBytes(1);
               if (Functions.isGZipCompressed(b))
                  rScript = Functions.uncompressing(b);
               else
                  rScript = new String(rs.getBytes(1), Settings.CHARSET);
               break;
            }
            default:
            {
               rScript = rs.getString(1);
            }
         }

         if (rScript == null || rScript.trim().length() <= 0)
            return null;

         // The script is trimmed because XML must start with its declaration; parse errors
         // propagate to addRule.
         return new SAXBuilder().build(new StringReader(rScript.trim())).getRootElement();
      }
      finally
      {
         DBConnection.close(rs);
      }
   }

   /**
    * Uses the stored hash when the rule row exists, even when that value is null. Rules without a
    * row get their hash from the maker flow components.
    */
   private String getRuleHash(String nome) throws Exception
   {
      ResultSet rs = null;
      try
      {
         rs = db.getResultSetParameterized("SELECT REG_HASH FROM FR_REGRAS WHERE REG_NOME = ?", nome);
         if (rs.next())
            return rs.getString(1);
         else
            return sys.getMakerFlowComponents().getRuleHash(nome);
      }
      finally
      {
         DBConnection.close(rs);
      }
   }

   /**
    * A rule is recorded only if its script exists and the lookup succeeds. Scanning begins after
    * the name is added. A parse or scan failure is logged with the rule name; a rule that failed
    * to parse stays out of the list.
    */
   private void addRule(String regra) throws Exception
   {
      if (!rules.contains(regra))
      {
         try
         {
            Element rScript = getRuleRootElement(regra);
            if (rScript == null)
               return;

            rules.add(regra);
            processRule(rScript);
         }
         catch (Exception e)
         {
            logger.error("SYSTEM", sys.getCode(), "XML da regra \"" + regra + "\" está incorreto.", e);
         }
      }
   }

   /**
    * Checks every child element in document order, then recurses into it, so references at any
    * depth are found. It recognises CALLRULE names and the second constant parameter of
    * EBFUPLOADFILE. It also recognises constants of type FLUXO and FORMULÁRIO, and the first
    * constant parameter of any function whose REALNAME contains "Report".
    */
   private void processRule(Element r) throws Exception
   {

      List list = r.getChildren();
      Element elem;
      List params;

      for (Object listObj : list)
      {
         elem = (Element) listObj;
         if ("CALLRULE".equalsIgnoreCase(elem.getName()))
            addRule(elem.getAttributeValue("NAME"));
         else if ("FUNCTION".equalsIgnoreCase(elem.getName()) && "EBFUPLOADFILE".equalsIgnoreCase(elem.getAttributeValue("REALNAME")))
         {
            // Index 1 is the second parameter; only a CONSTANT there with non-empty text is taken
            // as a rule name.
            params = elem.getChild("PARAMS").getChildren();
            if (params != null && params.size() > 1)
            {
               Element param = (Element)params.get(1);
               if (param != null && "CONSTANT".equalsIgnoreCase(param.getName()))
               {
                  String ruleName = param.getTextTrim();
                  if (ruleName != null && ruleName.length() > 0)
                     addRule(ruleName);
               }
            }
         }
         else if ("CONSTANT".equalsIgnoreCase(elem.getName()) && "FLUXO".equalsIgnoreCase(elem.getAttributeValue("TYPE")) && elem.getValue() != null)
            addRule(elem.getValue());
         else if ("CONSTANT".equalsIgnoreCase(elem.getName()) && "FORMULÁRIO".equalsIgnoreCase(elem.getAttributeValue("TYPE")) && elem.getValue() != null)
            addForm(elem.getValue());
         else if ("FUNCTION".equalsIgnoreCase(elem.getName()) && elem.getAttributeValue("REALNAME") != null && elem.getAttributeValue("REALNAME").contains("Report"))
         {
            params = elem.getChild("PARAMS").getChildren();
            if (params != null && params.size() > 0)
            {
               // Index 0 is the first parameter; a non-empty CONSTANT there goes to addReport,
               // which accepts names or codes.
               Element param = (Element)params.get(0);
               if (param != null && "CONSTANT".equalsIgnoreCase(param.getName()))
               {
                  String report = param.getTextTrim();
                  if (report != null && report.length() > 0)
                     addReport(report);
               }
            }
         }

         processRule(elem);
      }
   }

   /**
    * Writes one file as an archive entry unless it lies under an ignored path. The entry name is
    * the path relative to dir, or to dir's parent when fromRoot is set, prefixed by mainPath with
    * slashes. For dir /w/classes with fromRoot, file /w/classes/a/B.class and mainPath "X" give
    * "X/classes/a/B.class".
    */
   private void addJarEntry(ZipOutputStream jOS, File jsFile, File dir, boolean fromRoot, String mainPath) throws Exception
   {

      for (File f : this.jarIgnoredFiles)
      {
         String fPath = f.getAbsolutePath();

         if (!f.isFile())
            fPath += File.separator;

         if (jsFile.getAbsolutePath().startsWith(fPath))
            return;
      }

      String basepath = (fromRoot) ? dir.getParentFile().getAbsolutePath() : dir.getAbsolutePath();
      if (!basepath.endsWith(String.valueOf(File.separatorChar)))
         basepath += File.separatorChar;

      String realname = jsFile.getAbsolutePath().replace(basepath, "");
      String jPath;

      if (mainPath.length() > 0 && (!mainPath.endsWith("\\") || !mainPath.endsWith("/")))
         jPath = mainPath + "/" + realname;
      else
         jPath = mainPath + realname;

      // Renames web-dist.xml entries, so "WEB-INF/web-dist.xml" is stored as "WEB-INF/web.xml".
      if (jsFile.getName().equals("web-dist.xml"))
         jPath = jPath.replace("-dist", "");


      jOS.putNextEntry(new ZipEntry(jPath.replace('\\', '/')));

      FileInputStream jFileIS = new FileInputStream(jsFile);
      // Copies the file in 10 KB chunks until read returns 0 or -1.
      byte[] bf = new byte[10240];
      int lidos;
      while ((lidos = jFileIS.read(bf, 0, bf.length)) > 0)
         jOS.write(bf, 0, lidos);

      jFileIS.close();
   }

   /**
    * Builds the war in passes over one open stream. The first pass creates the file with a
    * manifest from the whole install folder minus the ignore list. Later passes add the system
    * classes, JS rules, images, optional reports, web service files and, when requested, the local
    * environment. The stream is closed exactly once on each path, and on failure it is closed
    * before the exception is rethrown.
    */
   public String createWarFile(String warPath, List<String> jars, boolean localEnvironment, String titulo, String webrunDashboardInstance) throws Exception
   {
      setPercentMessage(ExceptionMessage.INFO_EXPORTING_SYSTEM_TO_FILE);

      // Install folders excluded from the first pass; the system's own classes, scripts and images
      // are added later from their own locations.
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/codeTemplates"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/tmp"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/images"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/reports"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/jsRule"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/classes"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/src"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/cacheCompressed"));

      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/WEB-INF/classes/wfr/com/systems"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/WEB-INF/classes/wfr/code"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/WEB-INF/web.xml"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/WFRReports"));
      
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/webservices"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/wsdl"));

      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/META-INF/MANIFEST.MF"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/META-INF/war-tracker"));

      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/autodeploy/internal"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/autodeploy/external"));

      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/deploy.jsp"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/compile.jsp"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/changelog.html"));
      jarIgnoredFiles.add(new File(WFRConfig.dir() + "/changelog_legacy.txt"));

      // Files of every dependency group whose name is in jars are also skipped; the manifest, in
      // turn, lists the groups whose names are not in jars.
      Document webrunDependences = Functions.parseXML(WFRConfig.dir() + "/webrun/dependences.xml", null, false);
      List jarsDependences = webrunDependences.getRootElement().getChildren("group");

      for (Object jarsDependence : jarsDependences)
      {
         Element e = (Element) jarsDependence;

         if (jars.contains(e.getAttributeValue("name")))
         {

            List jarFiles = e.getChildren("file");
            for (Object jarFile : jarFiles)
            {
               e = (Element) jarFile;
               jarIgnoredFiles.add(new File(WFRConfig.dir() + "/" + e.getTextTrim()));
            }
         }
      }

      this.jarIgnoredFiles.trimToSize();

      logger.debug(sys.getCode(), "SYSTEM", "Criando arquivo de publicação " + warPath + "...");

      // append false deletes any old file and starts a new stream with the manifest. closeOnEnd
      // false keeps the stream open for the calls below.
      ZipOutputStream jOS = createJarFileFromFolder(new File(warPath), new File(WFRConfig.dir()), false, false, "", true, null, false, jars);
      try
      {

      // Cleared so the install-wide exclusions do not filter the later sources.
      jarIgnoredFiles.clear();

      // --Aqui é adicionado ao arquivo de publicação todo o sistema compilado

      logger.debug(sys.getCode(), "SYSTEM", "Adicionando sistema ao arquivo de publicação...");
      // fromRoot makes the class folder's own name the first segment under
      // WEB-INF/classes/wfr/com/systems.
      createJarFileFromFolder(new File(warPath), new File(getClassPath()), true, true, "WEB-INF/classes/wfr/com/systems", true, jOS, false);

      // Adiciona no sistema de publicacao todos os scripts JS do sistema
      createJarFileFromFolder(new File(warPath), new File(WFRConfig.dir() + File.separatorChar + "jsRule" + File.separatorChar + "system_" + sys.getCode().toLowerCase()), true, true, "jsRule", true, jOS, false);

      // --Aqui é adicionado ao arquivo de publicação as imagens do sistema
      setPercent(95);
      setPercentMessage(ExceptionMessage.INFO_ADDING_IMAGES);
      logger.debug(sys.getCode(), "SYSTEM", "Adicionando imagens do sistema ao arquivo de publicação...");
      // fromRoot false, so image entries start at the image folder inside the temporary GUID
      // folder.
      createJarFileFromFolder(new File(warPath), createTmpImages(), true, false, "", true, jOS, false);

      // --Aqui é adicionado ao arquivo de publicação os relatórios do sistema

      setPercent(97);
      if (generateReports)
      {
         setPercentMessage(ExceptionMessage.INFO_ADDING_REPORTS);
         logger.debug(sys.getCode(), "SYSTEM", "Adicionando relatórios do sistema ao arquivo de publicação...");
         createJarFileFromFolder(new File(warPath), createTmpReportsFiles(), true, false, "", true, jOS, false);
      }


      // Add do serviço web de acesso
      File serviceSrc = new File(WFRConfig.dir() + "/webservices/" + sys.getCode() + "Services" + WEBSERVICE_EXTENSION);
      // Both files use their folder's parent as base, so they land as "webservices/<name>" at the
      // archive root.
      File wsIndex = new File(WFRConfig.dir() + "/webservices/index" + Settings.PAGES_EXTENSION);

      if (wsIndex.exists())
         addJarEntry(jOS, wsIndex, wsIndex.getParentFile(), true, "");

      if (serviceSrc.exists())
         addJarEntry(jOS, serviceSrc, serviceSrc.getParentFile(), true, "");


      setPercentMessage(ExceptionMessage.INFO_ADDING_LOCAL_ENVIRONMENT);
      logger.debug(sys.getCode(), "SYSTEM", "Adicionando ambiente local ao arquivo de publicação...");
      // --Aqui é adicionado ao arquivo de publicação todo o ambiente local
      if (localEnvironment)
      {
         // Only here the config folder's saved and files subfolders are excluded. Config, reports
         // and the dashboard instance's data connections go under "system". The last call passes
         // closeOnEnd true, which closes the stream; without localEnvironment it is closed
         // directly.
         jarIgnoredFiles.add(new File(WFRConfig.configDir() + "/saved"));
         jarIgnoredFiles.add(new File(WFRConfig.configDir() + "/files"));

         createJarFileFromFolder(new File(warPath), new File(WFRConfig.configDir()), true, true, "system", true, jOS, false);

         createJarFileFromFolder(new File(warPath), new File(WFRConfig.reportsDir()), true, true, "system", true, jOS, false);

         String dataSources = WFRConfig.systemsDir() + "/" + WFRLoader.getWFREFile(webrunDashboardInstance).getName() + "/DataConnections";

         if (new File(dataSources).exists())
            createJarFileFromFolder(new File(warPath), new File(dataSources), true, true, "system/systems/" + WFRLoader.getWFREFile(webrunDashboardInstance).getName(), true, jOS, false);

         createJarFileFromFolder(new File(warPath), new File(WFRConfig.systemsDir() + "/" + WFRLoader.getWFREFile(webrunDashboardInstance).getFile()), true, false, "system/systems", true, jOS, true);

         jarIgnoredFiles.clear();

      }
      else
         jOS.close();
      }
      catch (Exception e)
      {
         if (jOS != null)
            jOS.close();
         throw e;
      }

      setPercentMessage(ExceptionMessage.INFO_FINALIZING);
      setPercent(100);

      logger.debug(sys.getCode(), "SYSTEM", "Criação do arquivo de publicação finalizada!");

      return warPath;
   }

   /* Monta o "Arquivo de sistema (jar)". */
   /* Entrada: Nome que deve ser dado para o arquivo (Jar). */
   /* Saída: Nome do arquivo criado (Jar) */

   public String createJarFile(String nomeJar, boolean addServiceDefinitions) throws Exception
   {
      // Builds the system archive from the source folder, then adds the compiled classes when
      // compileFile is set, followed by JS rules, images, data connections, the web service file
      // and optional reports. With addServiceDefinitions the install src folder is put on the
      // ignore list.
      if (addServiceDefinitions)
         jarIgnoredFiles.add(new File(WFRConfig.dir() + "/src"));

      // The name becomes a path relative to the working folder, for example "abc" gives
      // tmp/abc.jar, or tmp/abc.zip on .NET; this relative name is what is returned.
      nomeJar = "tmp" + File.separatorChar + nomeJar + (Functions.isDotNetPlatform() ? (".zip") : (".jar"));

      setPercentMessage(ExceptionMessage.INFO_EXPORTING_SYSTEM_TO_FILE);
      logger.debug(sys.getCode(), "SYSTEM", "Criando do arquivo de sistema " + nomeJar + "...");
      // Creates the archive with entries under src/wfr/com/systems and keeps the stream open.
      ZipOutputStream jOS = createJarFileFromFolder(new File(WFRConfig.dir() + File.separatorChar + nomeJar), new File(getSourcePath()), false, true, "src/wfr/com/systems", true, null, false);
      try
      {

      // Aqui é adicionado ao arquivo de publicação todo o sistema compilado
      if (compileFile)
      {
         logger.debug(sys.getCode(), "SYSTEM", "Adicionando classes ao arquivo de sistema...");
         createJarFileFromFolder(new File(WFRConfig.dir() + File.separatorChar + nomeJar), new File(getClassPath()), true, true, "WEB-INF/classes/wfr/com/systems", true, jOS, false);
      }

      // Adiciona no sistema de publicacao todos os scripts JS do sistema
      createJarFileFromFolder(new File(WFRConfig.dir() + File.separatorChar + nomeJar), new File(WFRConfig.dir() + File.separatorChar + "jsRule" + File.separatorChar + "system_" + sys.getCode().toLowerCase()), true, true, "jsRule", true, jOS, false);

      // Aqui é adicionado ao arquivo de publicação as imagens do sistema
      setPercent(95);
      setPercentMessage(ExceptionMessage.INFO_ADDING_IMAGES);
      logger.debug(sys.getCode(), "SYSTEM", "Adicionando imagens ao arquivo de sistema...");
      createJarFileFromFolder(new File(WFRConfig.dir() + File.separatorChar + nomeJar), createTmpImages(), true, false, "", true, jOS, false);

      setPercent(97);

      // The system must resolve to a loader file; otherwise a WFRException is thrown, and the
      // catch block below closes the stream first.
      WFREFile file = WFRLoader.getWFREFile(sys.getCode());
      if (file == null)
         throw new WFRException(ExceptionMessage.ERROR_SYSTEM_NOT_FOUND_OR_WITH_INSTANCE, sys.getCode());

      String dataSources = WFRConfig.systemsDir() + "/" + file.getName() + "/DataConnections";

      // With append true, the jar file argument is only used to create its parent folder, so the
      // relative path here has no effect on the open stream.
      if (new File(dataSources).exists())
         createJarFileFromFolder(new File(nomeJar), new File(dataSources), true, true, "system/systems/" + WFRLoader.getWFREFile(sys.getCode()).getName(), true, jOS, false);

      // Add do serviço web de acesso
      File serviceSrc = new File(WFRConfig.dir() + "/webservices/" + sys.getCode() + "Services" + WEBSERVICE_EXTENSION);
      if (serviceSrc.exists())
         addJarEntry(jOS, serviceSrc, serviceSrc.getParentFile(), true, "");

      setPercentMessage(ExceptionMessage.INFO_FINALIZING);

      // The reports call closes the stream through closeOnEnd; without reports it is closed
      // directly.
      if (generateReports)
      {
         setPercentMessage(ExceptionMessage.INFO_ADDING_REPORTS);
         // --Aqui é adicionado ao arquivo de publicação os relatórios do sistema
         logger.debug(sys.getCode(), "SYSTEM", "Adicionando relatórios ao arquivo de sistema...");
         createJarFileFromFolder(new File(WFRConfig.dir() + File.separatorChar + nomeJar), createTmpReportsFiles(), true, false, "", true, jOS, true);
      }
      else
         jOS.close();
      }
      catch (Exception e)
      {
         if (jOS != null)
            jOS.close();
         throw e;
      }

      setPercent(100);
      logger.debug(sys.getCode(), "SYSTEM", "Arquivo de sistema criado com sucesso!");

      return nomeJar;
   }

   /**
    * Builds a temporary GUID folder with the system's image folder copied in. It then writes every
    * gallery image referenced by a form property whose name contains "image" and whose value
    * starts with "{". The cast length differs only in type name between MySQL and other drivers.
    */
   private File createTmpImages() throws Exception
   {
      String tmpFolder = new RandomGUID().toString();
      File retorno = new File(WFRConfig.dir() + "/tmp/" + tmpFolder);
      retorno.mkdirs();

      File imageFiles[] = new File(WFRConfig.dir() + "/" + WFRImage.getImageFolder(sys.getCode())).listFiles();
      // listFiles returns null when the image folder is missing, in which case only gallery images
      // are written.
      if (imageFiles != null)
      {
         for (File imageFile : imageFiles)
            Functions.copyFileTo(imageFile, new File(WFRConfig.dir() + "/tmp/" + tmpFolder + "/" + WFRImage.getImageFolder(sys.getCode()) + "/" + imageFile.getName()));
      }

      ResultSet rs = null;

      try
      {
         if (db.getDriverName().equals("MySQL"))
            rs = db.getResultSetParameterized("SELECT DISTINCT Cast(FR_PROPRIEDADE.PRO_VALOR As CHAR(38)) As PRO_VALOR FROM FR_PROPRIEDADE INNER JOIN FR_FORMULARIO ON FR_FORMULARIO.FRM_CODIGO = FR_PROPRIEDADE.FRM_CODIGO INNER JOIN FR_FORMULARIO_SISTEMA ON FR_FORMULARIO_SISTEMA.FRM_CODIGO = FR_FORMULARIO.FRM_CODIGO WHERE FR_FORMULARIO_SISTEMA.SIS_CODIGO = ? AND LOWER(FR_PROPRIEDADE.PRO_NOME) LIKE '%image%' AND FR_PROPRIEDADE.PRO_VALOR LIKE '{%'", sys.getRealCode());
         else
            rs = db.getResultSetParameterized("SELECT DISTINCT Cast(FR_PROPRIEDADE.PRO_VALOR As VARCHAR(38)) As PRO_VALOR FROM FR_PROPRIEDADE INNER JOIN FR_FORMULARIO ON FR_FORMULARIO.FRM_CODIGO = FR_PROPRIEDADE.FRM_CODIGO INNER JOIN FR_FORMULARIO_SISTEMA ON FR_FORMULARIO_SISTEMA.FRM_CODIGO = FR_FORMULARIO.FRM_CODIGO WHERE FR_FORMULARIO_SISTEMA.SIS_CODIGO = ? AND LOWER(FR_PROPRIEDADE.PRO_NOME) LIKE '%image%' AND FR_PROPRIEDADE.PRO_VALOR LIKE '{%'", sys.getRealCode());

         while (rs.next())
         {
            String imageName = rs.getString("PRO_VALOR");
            Functions.writeImageFromGalery(db, imageName, new File(WFRConfig.dir() + "/tmp/" + tmpFolder + "/" + WFRImage.getImagePath(sys.getCode(), imageName)));
         }
      }
      finally
      {
         DBConnection.close(rs);
      }

      return retorno;
   }

   /* Percorre uma pasta selecionada e adiciona seus arquivos ao "ZipOutputStream". */
   /* Caso subObj seja um arquivo ele é adicionado diretamente, mas se for um dirétorio há uma chamada recursiva deste metodo. */
   /* Parameters: */
   /* subObj: pode ser um arquivo ou um diretório. */
   /* jOS: "ZipOutputStream" que terá todo o conteúdo adicionado. */
   /* root: pasta base usada para montar o nome da entrada adicionada. */
   /* isRoot: se verdadeiro, o nome da entrada é montado a partir da pasta pai de root. */
   /* recursive: percorre também as subpastas. */
   /* first: determina se esta no primeiro nivel de pastas. */

   private void processFile(ZipOutputStream jOS, File subObj, File root, boolean isRoot, String mainPath, boolean recursive, boolean first) throws Exception
   {
      String skinsPath = (WFRConfig.dir() + File.separator + "Skins").replaceAll("\\\\+", "\\\\");

      // Directories are expanded when recursive is set or at the first level. Children are always
      // called with first false, so a non-recursive call takes only the top folder's files. Each
      // file goes to addJarEntry.
      if (subObj.isDirectory())
      {
         if (recursive || first)
         {
            File subObjs[] = subObj.listFiles();
            for (int i = 0; i < subObjs.length; i++)
            {
               processFile(jOS, subObjs[i], root, isRoot, mainPath, recursive, false);
            }
         }
      }
      else
         addJarEntry(jOS, subObj, root, isRoot, mainPath);
   }

   /**
    * Single-folder form without dependency names, so the manifest gets no dependency list.
    */
   private ZipOutputStream createJarFileFromFolder(File jarFile, File folder, boolean append, boolean fromRoot, String diretorio, boolean recursive, ZipOutputStream jOS, boolean closeOnEnd) throws Exception
   {
      return createJarFileFromFolder(jarFile, folder, append, fromRoot, diretorio, recursive, jOS, closeOnEnd, null);
   }

   /**
    * Wraps one folder in a list for the general overload.
    */
   private ZipOutputStream createJarFileFromFolder(File jarFile, File folder, boolean append, boolean fromRoot, String diretorio, boolean recursive, ZipOutputStream jOS, boolean closeOnEnd, List<String> jars) throws Exception
   {
      List<File> sourceFiles = new ArrayList<File>(1);
      sourceFiles.add(folder);
      return createJarFileFromFolder(jarFile, sourceFiles, append, fromRoot, diretorio, recursive, jOS, closeOnEnd, jars);
   }

   /**
    * Returns null without touching the disk when no source exists. Without append it deletes the
    * old file and opens a new stream with the manifest first, at best compression. With append and
    * no stream it also returns null. The returned stream is open unless closeOnEnd was set.
    */
   private ZipOutputStream createJarFileFromFolder(File jarFile, List<File> sourceFiles, boolean append, boolean fromRoot, String diretorio, boolean recursive, ZipOutputStream jOS, boolean closeOnEnd, List<String> jars) throws Exception
   {
      boolean doContinue = false;
      // Se nenhuma das origens existir, nada é gerado

      for (File f : sourceFiles)
         if (f.exists())
         {
            doContinue = true;
            break;
         }

      if (!doContinue)
         return null;

      jarFile.getParentFile().mkdirs();
      if (!append)
         jarFile.delete();

      FileOutputStream fOS = null;

      ZipOutputStream jos_aux = jOS;
      if (!append)
      {
         fOS = new FileOutputStream(jarFile);
         jos_aux = new ZipOutputStream(fOS);

         ZipEntry manifestEntry = new ZipEntry("META-INF/MANIFEST.MF");

         Manifest manifest = getManifest(jars);

         jos_aux.putNextEntry(manifestEntry);
         manifest.write(jos_aux);

         jos_aux.setLevel(Deflater.BEST_COMPRESSION);
      }

      if (jos_aux == null)
         return null;

      // Sets the charset for entry names: Cp437 on .NET, UTF-8 elsewhere.
      jos_aux.setEncoding(OUTPUT_CODEPAGE_ENCODING);

      for (File sourceFile : sourceFiles)
      {
         File root = sourceFile;

         // A file source uses its parent as root, so its entry name keeps the file name.
         if (sourceFile.isFile())
            root = sourceFile.getParentFile();

         processFile(jos_aux, sourceFile, root, fromRoot, diretorio, recursive, true);
      }

      if (closeOnEnd)
         jos_aux.close();

      return jos_aux;
   }

   /**
    * Creates the manifest with its version, creator, current date and time, and the export flags.
    * For example the flags read "Compiled: true, Reports: false, All Rules: false". When jars is
    * given it also lists, comma-separated and with accents translated, every dependency group
    * whose name is not in jars.
    */
   private Manifest getManifest(List<String> jars) throws Exception
   {

      Manifest manifest = new Manifest();

      Attributes attributes = manifest.getMainAttributes();
      attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      attributes.put(new Attributes.Name("Created-By"), "Webrun 1.2.0.88 .NET (Acme Systems)");
      attributes.put(new Attributes.Name("Version-Date"), Functions.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss"));
      attributes.put(new Attributes.Name("Version-Details"), "Compiled: " + compileFile + ", Reports: " + generateReports + ", All Rules: " + generateAllRules);

      // Lista os grupos de dependências que não foram incluídos
      if (jars != null)
      {
         Document webrunDependences = Functions.parseXML(WFRConfig.dir() + File.separator + "webrun" + File.separator + "dependences.xml", null, false);
         List jarsDependences = webrunDependences.getRootElement().getChildren("group");
         Element e;
         StringBuilder sb = new StringBuilder();
         for (Object jarsDependence : jarsDependences)
         {
            e = (Element) jarsDependence;

            String dependence = e.getAttributeValue("name");
            if (!jars.contains(dependence))
            {
               if (sb.toString().length() > 0)
                  sb.append(", ");
               sb.append(dependence);
            }
         }
         attributes.put(new Attributes.Name("Version-Dependences"), Functions.translateAcentos(sb.toString()));
      }

      return manifest;
   }

   /**
    * Runs only when FR_TAREFA exists; each rule linked to a task by code goes through addRule.
    */
   private void addTaskRules() throws Exception
   {
      ResultSet rs = null;
      if (Functions.tableExists("FR_TAREFA", db))
      {
         try
         {
            rs = db.getResultSet("SELECT FR_REGRAS.REG_NOME FROM FR_TAREFA INNER JOIN FR_REGRAS ON FR_TAREFA.REG_CODIGO = FR_REGRAS.REG_COD");
            while (rs.next())
            {
               String taskRule = rs.getString(1);
               if (!rules.contains(taskRule))
                  addRule(taskRule);
            }
         }
         finally
         {
            DBConnection.close(rs);
         }
      }
   }

   /**
    * Searches the system's forms that contain a type 'S' component. It returns the first such own
    * component of the first loaded form that has one, or null when none is found.
    */
   private WFRComponent createSystemComponent() throws Exception
   {
      // seleciona o componente 'S' se houver
      WFRComponent systemComponent = null;

      ResultSet rs = null;
      try
      {
         rs = db.getResultSetParameterized("SELECT F.FRM_CODIGO FROM FR_COMPONENTE C, FR_FORMULARIO F, FR_FORMULARIO_SISTEMA FS WHERE (F.FRM_CODIGO = FS.FRM_CODIGO) AND (C.FRM_CODIGO = F.FRM_CODIGO) AND (C.COM_TIPO = 'S') AND (FS.SIS_CODIGO = ?)", sys.getRealCode());
         while (rs.next())
         {
            List cmpList = sys.getForm(rs.getString(1), db).getOwnComponents();
            for (int j = 0; j < cmpList.size(); j++)
               if (((WFRComponent) cmpList.get(j)).getType() == 'S')
                  return (WFRComponent) cmpList.get(j);
         }
      }
      finally
      {
         DBConnection.close(rs);
      }

      return systemComponent;
   }

   /**
    * Reads the newline-separated web and external flow lists of the 'S' component. Each rule not
    * yet collected goes through addRule, so its dependencies are scanned. Without that component
    * nothing is added.
    */
   private void addWebAndExternalFlows() throws Exception
   {
      WFRComponent systemComponent = createSystemComponent();
      if (systemComponent == null)
         return;

      WebrunProperties p = systemComponent.getComponentProperties();

      Object webFlows = p.get(ComponentProperty.FLUXOS_WEB.getDescription());
      if (webFlows != null)
      {
         List<String> webRules = Functions.stringToList(webFlows.toString(), "\n");
         for (String rule : webRules)
            if (!rules.contains(rule))
               addRule(rule);
      }

      Object externalFlows = p.get(ComponentProperty.FLUXOS_EXTERNOS.getDescription());
      if (externalFlows != null)
      {
         List<String> externalRules = Functions.stringToList(externalFlows.toString(), "\n");
         for (String rule : externalRules)
            if (!rules.contains(rule))
               addRule(rule);
      }
   }
}
