/*
 * Turns a WSDL location into a callable Axis2 client and invokes one of its operations by name
 * with Variant arguments. getStub reads the WSDL and configures Axis2 code generation. It then
 * reuses a stub class already on disk, or generates and compiles one, loads it and caches the
 * class per WSDL URL plus port. callService takes a fresh stub instance, applies timeouts and
 * proxy authorization, finds the operation by case-insensitive name, converts the arguments and
 * invokes it. It turns an error comment embedded in the result into an exception. The two filename
 * filters find generated stub sources and classes by service name.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.axis2.client.Stub;
import org.apache.axis2.description.WSDL11ToAllAxisServicesBuilder;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.axis2.description.WSDL20ToAllAxisServicesBuilder;
import org.apache.axis2.description.WSDL20ToAxisServiceBuilder;
import org.apache.axis2.util.URLProcessor;
import org.apache.axis2.wsdl.codegen.CodeGenConfiguration;
import org.apache.axis2.wsdl.codegen.CodeGenerationEngine;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;

public class WebServiceImporter2 {

  /**
   * Compiled-class root taken from Functions.classFolder(); its parent is the code generator's
   * output location, and a sibling "src" folder under that parent holds the generated sources.
   */
  private String baseDir;
  @SuppressWarnings("unchecked")
  private Map<String, Class<Stub>> stubs = new HashMap<String, Class<Stub>>();

  public WebServiceImporter2() throws Exception {
    this.baseDir = Functions.classFolder();
  }

  /**
   * Returns the name of the first file in path whose lowercased name ends with the lowercased
   * service name plus "stub.class", or null when the folder does not exist or nothing matches; if
   * several match, the one listFiles returns first wins.
   */
  private String getClassName(String path, String serviceName) {
    final File folder = new File(path);

    if (folder.exists()) {
      File[] listOfFiles = folder.listFiles(new StubClassFilter(serviceName));

      if (listOfFiles.length > 0) {
        return listOfFiles[0].getName();
      }
    }

    return null;
  }

  /**
   * Same lookup as getClassName but for generated "stub.java" sources, so after code generation it
   * finds the new stub source in the src tree.
   */
  private String getName(String path, String serviceName) {
    final File folder = new File(path);

    if (folder.exists()) {
      File[] listOfFiles = folder.listFiles(new StubFilter(serviceName));
      if (listOfFiles.length > 0) {
        return listOfFiles[0].getName();
      }
    }

    return null;
  }

  /**
   * Collects absolute paths of ".java" files directly inside path, without descending into
   * subfolders; returns an empty array when there are none and null when the folder is missing.
   */
  private String[] getJavaFiles(String path) {
    final File folder = new File(path);

    if (folder.exists()) {
      File[] listOfFiles = folder.listFiles();
      Vector<String> vector = new Vector<String>();

      for (File file : listOfFiles) {
        if (file.getName().endsWith(".java")) {
          vector.add(file.getAbsolutePath());
        }
      }

      String[] ret = new String[vector.size()];
      vector.toArray(ret);
      return ret;
    }

    return null;
  }

  /**
   * Parses the WSDL with a WSDL4J reader that also loads imported documents, so the returned
   * Definition includes their contents.
   */
  public static Definition readInTheWSDLFile(String wsdlLocation) throws Exception {
    WSDLFactory factory = WSDLFactory.newInstance();
    WSDLReader wsdlReader = factory.newWSDLReader();

    // resolve imported documents
    wsdlReader.setFeature("javax.wsdl.importDocuments", true);

    // read in the WSDL file
    return wsdlReader.readWSDL(wsdlLocation);
  }

  private static String getBaseURI(String wsdlUri) throws Exception {
    File file = new File(wsdlUri);
    if  (file.exists()) {
      File parent = file.getCanonicalFile().getParentFile();
      return parent.toURI().toString();
    }

    String ret = wsdlUri.substring(0, wsdlUri.lastIndexOf("/"));
    return ret + (ret.endsWith("/") ? "" : "/");
  }

  // Generates and compiles the Axis2 stub for the WSDL on first use, then caches its class.
  private Stub getStub(String wsdlUrl, String portName) throws Exception {
    Definition wsdlDefinition = null;
    Stub stub = null;

    // A cache hit skips parsing, generation and compilation entirely and goes straight to
    // instantiating the class.
    Class classe = this.stubs.get(wsdlUrl + portName);

    if (classe == null) {
      wsdlDefinition = readInTheWSDLFile(wsdlUrl);

      File classFile = null;
      String serviceName = null;

      CodeGenConfiguration configuration = new CodeGenConfiguration(new HashMap<String, Object>());

      configuration.setWsdlDefinition(wsdlDefinition);
      configuration.setPortName(portName);

      if ("2.0".equals((configuration.getWSDLVersion()))) {

        WSDL20ToAxisServiceBuilder wsdl20ToAxisServiceBuilder;

        // Without a service name, and unless the databinding is jibx, every service in the
        // document is built; otherwise only the named one.
        if ((configuration.getServiceName() == null) && !configuration.getDatabindingType().equals("jibx")) {
          // no service name specified. Hence create all services.
          wsdl20ToAxisServiceBuilder = new WSDL20ToAllAxisServicesBuilder(wsdlUrl, configuration.getPortName());
          wsdl20ToAxisServiceBuilder.setCodegen(true);
          wsdl20ToAxisServiceBuilder.setAllPorts(configuration.isAllPorts());

          List serviceDesc;
          serviceDesc = ((WSDL20ToAllAxisServicesBuilder) wsdl20ToAxisServiceBuilder).populateAllServices();
          configuration.setAxisServices(serviceDesc);
        } else {
          wsdl20ToAxisServiceBuilder = new WSDL20ToAxisServiceBuilder(wsdlUrl, configuration.getServiceName(),
                  configuration.getPortName(), configuration.isAllPorts());
          wsdl20ToAxisServiceBuilder.setCodegen(true);

          configuration.addAxisService(wsdl20ToAxisServiceBuilder.populateService());
        }
        // The local part of the built service name is what the stub file and class lookups below
        // match against.
        serviceName = wsdl20ToAxisServiceBuilder.getServiceName().getLocalPart();
      } else {
        WSDL11ToAxisServiceBuilder wsdl11ToAxisServiceBuilder;
        // below two lines of code is to set the wsdl definition with added
        // imported documents
        Map imports = wsdlDefinition.getImports();

        // find imports in the WSDL
        if ((imports != null) && (imports.size() > 0)) {
          configuration.setWsdlDefinition(readInTheWSDLFile(wsdlUrl));
        } else {
          configuration.setWsdlDefinition(wsdlDefinition);
        }

        QName serviceQName = null;

        if (configuration.getServiceName() != null) {
          serviceQName = new QName(wsdlDefinition.getTargetNamespace(), configuration.getServiceName());
        }

        if ((serviceQName == null) && !configuration.getDatabindingType().equals("jibx")) {
          // no service name specified. Hence create all services.
          wsdl11ToAxisServiceBuilder = new WSDL11ToAllAxisServicesBuilder(wsdlDefinition, configuration.getPortName());
          wsdl11ToAxisServiceBuilder.setCodegen(true);
          wsdl11ToAxisServiceBuilder.setAllPorts(configuration.isAllPorts());

          List serviceDesc;
          serviceDesc = ((WSDL11ToAllAxisServicesBuilder) wsdl11ToAxisServiceBuilder).populateAllServices();
          configuration.setAxisServices(serviceDesc);
        } else {
          wsdl11ToAxisServiceBuilder = new WSDL11ToAxisServiceBuilder(wsdlDefinition, serviceQName,
                  configuration.getPortName(), configuration.isAllPorts());
          wsdl11ToAxisServiceBuilder.setCodegen(true);
          configuration.addAxisService(wsdl11ToAxisServiceBuilder.populateService());
        }

        serviceName = wsdl11ToAxisServiceBuilder.getServiceName().getLocalPart();
      }

      // Relative references inside the WSDL are resolved against this base URI during generation.
      configuration.setBaseURI(this.getBaseURI(wsdlUrl));
      configuration.setAllPorts(true);

      String packageBase = "ws.import";
      String nsPackage = URLProcessor.makePackageName(configuration.getTargetNamespace());
      if (nsPackage != null) {
        packageBase = nsPackage.toLowerCase();
      }

      // The package is the lowercased namespace package, or "ws.import" when none is derived, with
      // the absolute hash of the URL plus "2.00" appended straight onto the last segment, e.g.
      // "ws.import" and hash 12345 give "ws.import12345", so each URL gets its own package.
      String packageName = packageBase + Math.abs(wsdlUrl.concat("2.00").hashCode());
      // With baseDir "/app/classes" and package "ws.import12345", dir is
      // "/app/classes/ws/import12345" and srcDir is "/app/src/ws/import12345".
      String dir = this.baseDir + File.separatorChar + packageName.replace('.', File.separatorChar);
      String srcDir = new File(this.baseDir).getParent() + File.separatorChar + "src" + File.separatorChar
              + packageName.replace('.', File.separatorChar);

      classFile = null;

      configuration.setPackageName(packageName);
      configuration.setOutputLocation(new File(new File(this.baseDir).getParent()));

      // An existing compiled stub is looked for first among the classes, then in the source
      // folder, so generation runs only when neither has one.
      String localStubName = this.getClassName(dir, serviceName);
      if (localStubName == null) {
        localStubName = this.getClassName(srcDir, serviceName);
      }
      if (localStubName == null) {

        CodeGenerationEngine cgEngine = new CodeGenerationEngine(configuration);
        cgEngine.generate();

        // find the generated stub source file
        String classFileName = this.getName(srcDir, serviceName);
        if (classFileName == null) {
          throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_FAILED);
        }

        // eliminate the Stub part from the file name
        String destClassName = classFileName.replace("Stub.java", "");

        // Every Java file in the generated package folder is handed to the compiler, since the
        // stub depends on the other generated classes, and the output goes to baseDir so the class
        // loader can find it.
        Functions.compileFile(this.getJavaFiles(srcDir + "/"), destClassName + "Stub.java", null, baseDir);
        localStubName = destClassName;
      } else {
        // A found "CEPServiceStub.class" becomes "CEPService", matching the name form of the
        // generation branch.
        localStubName = localStubName.replace("Stub.class", "");
      }

      classe = WebrunClassLoader.forName(packageName + "." + localStubName + "Stub");
      this.stubs.put(wsdlUrl + portName, classe);
    }

    // Each call gets a new stub from the cached class, so the options set by callService apply
    // only to that instance.
    stub = (Stub) classe.newInstance();

    return stub;
  }

  /**
   * Scans the public methods, inherited ones included, and returns the first whose name matches
   * (exactly or ignoring case) and whose parameter count equals paramSize; paramSize -1 accepts
   * any count, so with overloads the choice depends on getMethods order.
   */
  private Method findMethod(Object stub, String name, boolean sensitiveCase, int paramSize) throws Exception {
    Method[] listMethods = stub.getClass().getMethods();

    for (Method method : listMethods) {
      if (!sensitiveCase) {
        if (method.getName().equalsIgnoreCase(name)
                && (method.getParameterTypes().length == paramSize || paramSize == -1)) {
          return method;
        }
      } else {
        if (method.getName().equals(name) && (method.getParameterTypes().length == paramSize || paramSize == -1)) {
          return method;
        }
      }
    }

    return null;
  }

  /**
   * Uses no port name and zero timeouts, which leaves the stub's timeout options untouched.
   */
  public Variant callService(String wsdlUrl, String methodName, Variant... variants)
          throws Exception {
    return this.callService(wsdlUrl, null, methodName, 0, 0, variants);
  }

  public Variant callService(String wsdlUrl, String portName, String methodName, int connectionTimeout, int socketTimeout,
          Variant... variants) throws Exception {
    Stub stub = this.getStub(wsdlUrl, portName);

    // When a proxy authorization value exists for this URL it is sent below as a Basic
    // Proxy-Authorization property.
    String proxy64 = Functions.getAutorizationProxy(wsdlUrl);

    // The lookup ignores case and parameter count; the count is checked against the supplied
    // arguments further down.
    Method method = this.findMethod(stub, methodName, false, -1);

    // Timeouts are given in seconds and stored in milliseconds, so 30 becomes 30000; zero or
    // negative values leave the option unset.
    if (connectionTimeout > 0) {
      // seconds to milliseconds
      stub._getServiceClient().getOptions().setProperty("CONNECTION_TIMEOUT", connectionTimeout * 1000);
    }

    if (socketTimeout > 0) {
      // seconds to milliseconds
      stub._getServiceClient().getOptions().setProperty("SO_TIMEOUT", socketTimeout * 1000);
    }

    if (proxy64 != null) {
      stub._getServiceClient().getOptions()
              .setProperty("Proxy-Authorization", "Basic " + proxy64);
    }

    if (method == null) {
      throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_FAILED, methodName);
    }

    // The number of supplied arguments must equal the chosen method's parameter count.
    if (variants.length != method.getParameterTypes().length) {
      throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_WRONG_PARAMS_QUANTITY,
              method.getParameterTypes().length);
    }

    Object[] arguments = new Object[variants.length];

    for (int i = 0; i < variants.length; i++) {
      // Each Variant is converted to the declared type of the parameter at the same position.
      arguments[i] = variants[i].toObject(method.getParameterTypes()[i]);
    }

    Variant ret = new Variant(method.invoke(stub, arguments));

    if (ret != null) {
      // A result shaped like "<!--ERROR:timeout-->" is raised as an exception with message
      // "timeout": 10 characters are cut from the front for the marker and 3 from the end for
      // "-->".
      if (ret.toString().startsWith("<!--ERROR:") && ret.toString().endsWith("-->")) {
        throw new Exception(ret.toString().substring(10, ret.toString().length() - 3));
      }
    }

    return ret;
  }

  /**
   * Matches names by case-insensitive suffix, so a null service name accepts any file ending in
   * "stub.java", and "CEPService" also accepts "MyCEPServiceStub.java".
   */
  public class StubFilter implements FilenameFilter {
    private String serviceName;

    public StubFilter(String name) {
      if (name == null) {
        this.serviceName = "";
      } else {
        this.serviceName = name.toLowerCase();
      }
    }

    @Override
    public boolean accept(File dir, String name) {
      if ((name != null) && (name.toLowerCase().endsWith(this.serviceName + "stub.java"))) {
        return true;
      }

      return false;
    }
  }

  /**
   * Same suffix rule as StubFilter, applied to compiled "stub.class" files.
   */
  public class StubClassFilter implements FilenameFilter {
    private String serviceName;

    public StubClassFilter(String name) {
      if (name == null) {
        this.serviceName = "";
      } else {
        this.serviceName = name.toLowerCase();
      }
    }

    @Override
    public boolean accept(File dir, String name) {
      if ((name != null) && (name.toLowerCase().endsWith(this.serviceName + "stub.class"))) {
        return true;
      }

      return false;
    }
  }

  /**
   * Sets a proxy, then calls one operation with a single string argument and prints the result.
   */
  public static void main(String[] args) throws Exception{
    Functions.setProxyServer("192.168.1.1", "3128", "proxyuser", "PASSWORD");

    WebServiceImporter wsi = new WebServiceImporter();

    Variant[] variants = new Variant[3];
    variants[0] = new Variant("string");
    variants[1] = new Variant(1L);
    variants[2] = new Variant(false);

    Variant[] variants1 = new Variant[5];
    variants1[0] = new Variant("LOC");
    variants1[1] = new Variant("adm");
    variants1[2] = new Variant("1");
    variants1[3] = new Variant("AAA Servi\u00e7o Web");
    variants1[4] = new Variant(new String[]{"5"});

    System.out.println(wsi.callService("http://cepservice.example/xmlnuke-php/webservice.php/ws/cep?WSDL",
            "CEPServicePort", "obterLogradouro", new Variant("41820350")));
  }

}
