package wfr.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import wfr.code.SystemCodeGenerator;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WebrunException;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRLoader;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.WFRConfig;

/**
 * WebService do servidor WFR para realização de ações administrativas
 * 
 */
public class WFRAdminWebService {
  private synchronized void checkAccess(String user, String password)
      throws Exception {
    Config config = WFRConfig.admin();

    String login = config.get("Administrador", "login");
    String pass = config.get("Administrador", "senha");

    if (!login.equalsIgnoreCase(user) || !pass.equals(password)) {
      throw new Exception(Resources.getThreadResources().getString(
          ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password));
    }
  }

  /**
   * Exibe a versão do servidor
   * 
   * @return Versão do servidor
   */
  public String getVersion(String user, String password) {
    return "1.2.0.88 .NET";
  }

  /**
   * Retorna a lista de sistemas disponíveis para serem carregados
   * 
   * @return XML com a lista de sistemas
   */
  public String getSystems(String user, String password) {
    try {
      checkAccess(user, password);

      List systems = WFRLoader.systemsList();
      StringBuffer systemList = new StringBuffer();

      systemList.append("<systems>\n");
      for (WFREFile file : (List<WFREFile>) systems) {
        systemList.append("  <system>\n");
        systemList.append("    <code>").append(file.getCode()).append("</code>\n");
        systemList.append("    <name>").append(
            Functions.stringToXMLString(file.getName())).append("</name>\n");
        systemList.append("    <loaded>").append(WFRLoader.getSystem(file.getCode()) != null).append("</loaded>\n");
        systemList.append("  </system>\n");
      }
      systemList.append("</systems>");

      return systemList.toString();
    } catch (Exception e) {
      return "<!-- ERROR: " + handleException(e) + " -->";
    }
  }

  /**
   * Reinica um sistema com code especificado
   * 
   * @param code Código do sistema
   * @return Resultado da operação do carregamento do sistema
   */
  public String restartSystem(String user, String password, String code) {
    try {
      checkAccess(user, password);
      return WFRLoader.reloadSystem(code);
    } catch (Exception e) {
      return "<!-- ERROR: " + handleException(e) + " -->";
    }
  }

  /**
   * Reinicia todos os sistemas carregados
   * 
   * @return OK
   */
  public String restartAllSystems(String user, String password) {
    try {
      checkAccess(user, password);

      WFRLoader.reloadAll();

      return "OK";
    } catch (Exception e) {
      return "<!-- ERROR: " + handleException(e) + " -->";
    }
  }

  /**
   * Recarrega o dicionário de dados de um sistema em memória
   * 
   * @param code Código do sistema que terá o dicionário recarregado
   * @return OK
   */
  public String reloadDataDictionary(String user, String password, String code) {
    try {
      checkAccess(user, password);

      WFRSystem system = WFRLoader.getSystem(code);

      if (system == null) {
        return Resources.getThreadResources().getString(
            ExceptionMessage.INFO_SYSTEM_NOT_STARTED);
      }

      system.loadDataDictonary();

      return "OK";
    } catch (Exception e) {
      return "<!-- ERROR: " + handleException(e) + " -->";
    }
  }

  /**
   * Adiciona um sistema ao servidor
   * 
   * @param fileName Nome do arquivo
   * @param base64File Arquivo em formato Base64
   * @return OK
   */
  public String addWFRE(String user, String password, String fileName,
      String base64File) {
    try {
      checkAccess(user, password);

      File file = new File(WFRConfig.systemsDir(), fileName);

      if (!isInside(new File(WFRConfig.systemsDir(), "."), file)) {
        throw new IllegalArgumentException(fileName);
      }

      if (file.exists()) {
        return Resources.getThreadResources().getString(
            ExceptionMessage.INFO_SELECTED_FILE_ALREADY_EXISTS);
      }

      File tmpFile = new File(WFRConfig.dir() + "/tmp/", fileName);

      if (!isInside(new File(WFRConfig.dir() + "/tmp/", "."), tmpFile)) {
        throw new IllegalArgumentException(fileName);
      }

      FileOutputStream f = new FileOutputStream(tmpFile);

      try {
        f.write(Functions.getFromBase64(base64File));
        f.flush();
      } finally {
        f.close();
      }

      if (!tmpFile.renameTo(file)) {
        throw new IOException(fileName);
      }

      WFRLoader.addWFRE(file);

      return "OK";
    } catch (Exception e) {
      return "<!-- ERROR: " + handleException(e) + " -->";
    }
  }

  /**
   * Compila um sistema WFR em arquivo .jar
   * 
   * @param user Usuário com acesso ao servidor
   * @param password Senha do usuário
   * @param system Código do sistema que será compilado
   * @param translate Traduzir/Atualizar dicionário de mensagens
   * @param noUseLocalTime Se deve gravar a data/hora local dentro das classes
   *          compiladas
   * @param clearDataset Limpa todas as configurações do dicionário de dados
   * @return Link para download do arquivo compilado. Deve ser efetuado um
   *         download através do servlet 'download?id=(id)&hash=(hash)'
   */
  public String compileJAR(String user, String password, String system,
      boolean translate, boolean noUseLocalTime, boolean clearDataset) {
    try {
      checkAccess(user, password);

      WFREFile wfre = WFRLoader.getWFREFile(system);
      String realCode;

      wfre.setCode(wfre.getRealCode());
      wfre.setInstance("");

      WFRSystem wfrSystem = WFRSystem.getInstance(wfre, false, true);

      if (!wfrSystem.isReloadable()) {
        return Resources.getThreadResources().getString(
            ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
      }

      HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
      SystemCodeGenerator generator = new SystemCodeGenerator(wfrSystem);

      // Utiliza a central de mensagens do Sistema
      String lastTransation = null;
      try {
        lastTransation = wfrSystem.getResources().getLocale().toString();
        Resources.getInstance(request, wfrSystem.getApplicationResources().getBaseLanguage());

        generator.start(translate, noUseLocalTime, clearDataset);
      } finally {
        if (lastTransation != null) {
          Resources.getInstance(request, lastTransation);
        }
      }

      realCode = wfre.getRealCode();
      if (realCode.equals("CON")) {
        realCode += "System";
      }

      String fileName = WFRConfig.dir() + "/tmp/"
          + wfre.getName().replace(".wfre", "") + ".jar";
      String retorno = "download?id=" + HTMLDownload.createRequest(fileName)
          + "&hash=" + Functions.hashCode(fileName) + "&ism=true&sys="
          + wfrSystem.getCode() + "&name=" + realCode
          + (Functions.isDotNetPlatform() ? ".zip" : ".jar");

      generator.createJarFile(wfre.getName().replace(".wfre", ""), translate);

      return retorno;
    } catch (Exception e) {
      return "<!-- ERROR: " + handleException(e) + " -->";
    }
  }

  /**
   * Compila um sistema em um arquivo .war
   * 
   * @param user Usuário com acesso ao servidor
   * @param password Senha do usuário
   * @param system Código do sistema que será compilado
   * @param translate Traduzir/Atualizar dicionário de mensagens
   * @param noUseLocalTime Se deve gravar a data/hora local dentro das classes
   *          compiladas
   * @param clearDataset Limpa todas as configurações do dicionário de dados
   * @param twoTier Considera que a aplicação será de duas camadas (sem regras
   *          de servidor)
   * @param files Lista de arquivos externos que irão no .war
   * @return Link para download do arquivo compilado. Deve ser efetuado um
   *         download através do servlet 'download?id=(id)&hash=(hash)'
   */
  public String compileWAR(String user, String password, String system,
      boolean translate, boolean noUseLocalTime, boolean clearDataset,
      boolean twoTier, String[] files) {
    try {
      checkAccess(user, password);

      WFREFile wfre = WFRLoader.getWFREFile(system);
      String realCode;

      wfre.setCode(wfre.getRealCode());
      wfre.setInstance("");

      String tmpFolderName = RandomGUID.newGUID();
      File file = new File(WFRConfig.dir() + "/tmp/" + tmpFolderName + "/"
          + wfre.getFile());
      try {
      Functions.copyFileTo(wfre.getLocalFile(), file);

      WFRSystem wfrSystem = WFRSystem.getInstance(wfre, false, true);

      if (!wfrSystem.isReloadable()) {
        return Resources.getThreadResources().getString(
            ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
      }

      HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
      SystemCodeGenerator generator = new SystemCodeGenerator(wfrSystem);

      // Utiliza a central de mensagens do Sistema
      String lastTransation = null;
      try {
        lastTransation = wfrSystem.getResources().getLocale().toString();
        Resources.getInstance(request, wfrSystem.getApplicationResources().getBaseLanguage());

        generator.start(translate, noUseLocalTime, clearDataset);
      } finally {
        if (lastTransation != null) {
          Resources.getInstance(request, lastTransation);
        }
      }

      realCode = wfre.getRealCode();
      if (realCode.equals("CON")) {
        realCode += "System";
      }

      String fileName = "tmp" + File.separatorChar + new RandomGUID().toString()
              + File.separatorChar + realCode
              + (Functions.isDotNetPlatform() ? ".zip" : ".war");
      String retorno = "download?id="
          + HTMLDownload.createRequest(WFRConfig.dir() + "/" + fileName)
          + "&hash=" + Functions.hashCode(WFRConfig.dir() + "/" + fileName) + "&ism=true&sys="
          + wfrSystem.getCode() + "&name=" + realCode
          + (Functions.isDotNetPlatform() ? ".zip" : ".war");
      List fileList = new ArrayList();

      if (files != null && files.length > 0) {
        for (String externalFile : files) {
          fileList.add(externalFile);
        }
      }

      generator.createWarFile(WFRConfig.dir() + File.separatorChar + fileName, fileList, twoTier, tmpFolderName, system);

      return retorno;
      } finally {
        Functions.deleteFolder(new File(WFRConfig.dir() + "/tmp/" + tmpFolderName));
      }
    } catch (Exception e) {
      return "<!-- ERROR: " + handleException(e) + " -->";
    }
  }

  /**
   * Verifica se o arquivo está dentro da pasta base
   * 
   * @param base Pasta base
   * @param file Arquivo
   * @return true se o arquivo estiver dentro da pasta base
   */
  private static boolean isInside(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();

    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }

    return filePath.startsWith(basePath) && filePath.length() > basePath.length();
  }

  /**
   * Trata a exceção
   * 
   * @param e Exceção
   * @return Mensagem
   */
  private String handleException(Exception e) {
    String text;

    if (e instanceof WebrunException) {
      text = WebrunException.class.cast(e).getShowMessage(
          Resources.getThreadResources());
    }
    else if (e.getMessage() != null) {
      text = e.getMessage();
    }
    else {
      text = Resources.getThreadResources().getString(
          ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }

    return text;
  }
}
