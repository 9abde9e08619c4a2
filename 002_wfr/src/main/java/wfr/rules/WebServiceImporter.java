/*
 * Calls SOAP operations described by a WSDL through Axis client stubs that are generated and
 * compiled at run time. callService gets a stub from getStub. The first time a WSDL URL and port
 * pair is used, getStub parses the WSDL and picks a package and service name from the Axis symbol
 * table. It then reuses a compiled Locator class or runs the Emitter and compiles the output,
 * loads the locator, sets its endpoint and caches it. The operation is found by name, the Variant
 * arguments are converted to its parameter types, and the result comes back as a Variant, with an
 * embedded error comment turned into an exception.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.axis.client.Stub;
import org.apache.axis.wsdl.gen.NoopFactory;
import org.apache.axis.wsdl.symbolTable.ServiceEntry;
import org.apache.axis.wsdl.symbolTable.SymTabEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.Namespaces;
import org.apache.axis.wsdl.toJava.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;

public class WebServiceImporter {

	/**
	 * Class output folder: stubs are generated and compiled under it, and its parent holds the src
	 * folder that is also searched.
	 */
	private String baseDir;
	
	/**
	 * Locator instances keyed by the WSDL URL concatenated with the port name, kept for the life
	 * of this importer.
	 */
	private Map<String, Object> locators = new HashMap<String, Object>();
	
	public WebServiceImporter() throws Exception {
		baseDir = Functions.classFolder();
		
	}
	
	/**
	 * Returns the name of the first already-compiled locator class file that matches the service,
	 * or null when there is none or the folder is missing.
	 */
	private String getClassName(String dirPath, String serviceName) {
		File dir = new File(dirPath);
		if (dir.exists()) {
			File[] files = dir.listFiles(new LocatorClassFilter(serviceName));
			if (files.length > 0) {
				return files[0].getName();
			}
		} 
		return null;
	}
	
	/**
	 * Same as getClassName, but matches generated .java locator sources, for use after the Emitter
	 * has run.
	 */
	private String getName(String dirPath, String serviceName) {
		File dir = new File(dirPath);
		if (dir.exists()) {
			File[] files = dir.listFiles(new LocatorFilter(serviceName));
			if (files.length > 0) {
				return files[0].getName();
			}
		} 
		return null;
	}
	
	/**
	 * Absolute paths of the .java files directly inside the folder, or null when the folder does
	 * not exist.
	 */
	private String[] getJavaFiles(String dirPath) {
		File dir = new File(dirPath);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			Vector vfiles = new Vector();
			for (File file : files) {
				if (file.getName().endsWith(".java")) {
					vfiles.add(file.getAbsolutePath());
				}
			}
			
			String[] sfiles = new String[vfiles.size()];
			vfiles.toArray(sfiles);
			return sfiles;
		} 
		return null;
	}
	
	/**
	 * Only the first service element is scanned. The result is the soap:address location of the
	 * port named portName, or null when that port or its location is absent; the scan stops at the
	 * first port with that name.
	 */
	private String findPortLocation(Document document, String portName) throws Exception {
		String location = null;
		if (document.getDocumentElement().getElementsByTagName("service").getLength() > 0) {
			NodeList nodes = document.getDocumentElement().getElementsByTagName("service").item(0).getChildNodes();
			for (int i=0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				
				if (node.getNodeName().equals("port")) {
					if (portName.equals(node.getAttributes().getNamedItem("name").getNodeValue())) {
						NodeList subNodes = node.getChildNodes();
						for (int j=0; j < subNodes.getLength(); j++) {
							Node node2 = subNodes.item(j);
							if (node2.getNodeName().equalsIgnoreCase("soap:address")) {
								if (node2.getAttributes().getNamedItem("location") != null) {
									return node2.getAttributes().getNamedItem("location").getNodeValue();
								}
							}
						}
						
						break;
					}
				}
			}
		}
		
		return location;
	}
	
	/**
	 * The name attribute of the first service element; this is used only when symbol-table parsing
	 * throws.
	 */
	private String findServiceName(Document document) throws Exception {
		if (document.getDocumentElement().getElementsByTagName("service").getLength() > 0) {
    		return document.getDocumentElement().getElementsByTagName("service").item(0).getAttributes().getNamedItem("name").getNodeValue();
		}
		
		return null;
	}
	
	private Stub getStub(String wsdlUrl, String portName) throws Exception {
		
		// A cache hit skips WSDL download, code generation, compilation and class loading.
		Object locator = locators.get(wsdlUrl + portName);
		
		if (locator == null) {
	    	// this web service has not been called before in this context
	    	
			Document document = Functions.getDocument(wsdlUrl);
		    
			
			// To get service package it is necessary to discover the type of it
			// So we need to use both - Symbol table and Document Loader
			String location = findPortLocation(document, portName);
			String servicePackage = null;;
			String serviceName = null;
		    
			try {
				SymbolTable st = new SymbolTable(new NoopFactory().getBaseTypeMapping(),false,false,false);
				st.populate(wsdlUrl, document);
	
				Collection symTables = st.getHashMap().values();
	
				Namespaces namespaces = new Namespaces(baseDir);
				Iterator iterator = symTables.iterator();
				while (iterator.hasNext()) {
					Vector v = (Vector) iterator.next();
	
					for (Iterator it = v.iterator(); it.hasNext();) {
						SymTabEntry stEntry = (SymTabEntry) it.next();
	
						String namespace = stEntry.getQName().getNamespaceURI();
						
						String packageName = Utils.makePackageName(namespace);
						String symTableServiceName = stEntry.getQName().getLocalPart();
						// When an entry's local name equals its package name and the namespace
						// already maps to that package, "_pkg" is appended and stored back in
						// namespaces.
						if (symTableServiceName.equals(packageName)) {
							if (packageName.equals(namespaces.getCreate(namespace))) {
								packageName = packageName + "_pkg";
								namespaces.put(namespace, packageName);
							}
						}
	
						// Among ServiceEntry instances, the one with the shortest non-empty
						// package wins; on ties the first one seen is kept, because the comparison
						// is strict.
						if (servicePackage == null || packageName.length() < servicePackage.length()) {
							if (packageName.length() > 0) {
								if (stEntry instanceof ServiceEntry) {
									servicePackage = packageName;
									serviceName = symTableServiceName;
								}
							}
						}
					}
				}				
			} catch (Exception e) {
				// Try to get by manual
				serviceName = findServiceName(document);
				// On any symbol-table failure, the service name is taken from the DOM and a fixed
				// base package is used.
				servicePackage = "ws.import";
			}
			
			// A suffix derived from the URL hash lets different WSDLs with the same namespace land
			// in separate packages; Math.abs drops the minus sign.
			String port = String.valueOf(Math.abs(wsdlUrl.hashCode()));
			
			// For example, the base "ws.import" with the hash 12345 gives "ws.import12345"; any
			// colons become dots.
			String packageName = (servicePackage + port).replace(':', '.');
			
			// Get package path
			String packageDir = baseDir + File.separatorChar + packageName.replace('.', File.separatorChar);
			String packageSrcDir = new File(baseDir).getParent() + File.separatorChar + "src" + File.separatorChar + packageName.replace('.', File.separatorChar);
	
			String locatorClazz = null;
			
			// A previously compiled locator is reused: "FooLocator.class" is reduced to "Foo", and
			// no generation happens.
			locatorClazz = getClassName(packageDir, serviceName);
			if (locatorClazz != null) {
				locatorClazz =locatorClazz.replace("Locator.class", "");
			}
			else {
				// Generate the stub code and compile it
				
				Emitter emitter = new Emitter();
				emitter.setVerbose(true);
				emitter.setOutputDir(this.baseDir);
				emitter.setPackageName(packageName);
				emitter.run(wsdlUrl, document);
				locatorClazz = getName(packageDir, serviceName);
				if (locatorClazz == null) {
					locatorClazz = getName(packageSrcDir, serviceName);
				}
				if (locatorClazz == null) {
					throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_FAILED);
				}
				locatorClazz = locatorClazz.replace("Locator.java", "");

				// Every .java file in the package folder is compiled, with the locator source
				// named as the main file.
				Functions.compileFile(this.getJavaFiles(packageDir + "/"), locatorClazz + "Locator.java", null);
				
			}
			
			// Load the locator class
			Class javaClass = WebrunClassLoader.forName(packageName + "." + locatorClazz + "Locator");
			
			// Get Stub
			Object objLocator = javaClass.newInstance();
	
			if (location != null) {
				// When the WSDL gives an address for the port, it overrides the locator's default
				// endpoint for that port.
				objLocator.getClass().getMethod("setEndpointAddress", String.class, String.class).invoke(objLocator, portName, location);
			}
	
			locator = objLocator;
			
			// Store used locators 
			locators.put(wsdlUrl + portName, objLocator);
		}
		
		// The port getter takes no parameters and is matched case-insensitively; if the plain
		// "get"+portName is not found, the reduceVariable form of the port name is tried.
		Method method = findMethod(locator, "get" + portName, false, 0); 
		
		if (method == null) {
			method = findMethod(locator, "get" + Functions.reduceVariable(portName), false, 0); 
		}
		
		if (method == null) {
			throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_FAILED);
		}
			
		return (Stub)method.invoke(locator);		
		
	}
	
	/**
	 * Returns the first public method, inherited ones included, whose name matches and whose
	 * parameter count equals minParams; -1 accepts any count. With overloads, the one returned
	 * follows the order of getMethods.
	 */
	private Method findMethod(Object o, String name, boolean casesensitive, int minParams) throws Exception
	{
		Class clazz = o.getClass();

		Method[] methods = clazz.getMethods();
		for (int i=0; i<methods.length; i++) {
			Method metod = methods[i];
			if (!casesensitive) {
				if (metod.getName().equalsIgnoreCase(name) && (metod.getParameterTypes().length == minParams || minParams==-1)) {
					return metod;
				}
			} else {
				if (metod.getName().equals(name) && (metod.getParameterTypes().length == minParams || minParams==-1)) {
					return metod;
				}
			}
		}
		
		return null;
	}
	
	public Variant callService(String wsdlUrl, String methodName, Variant ... values) throws Exception {
		// Uses the first named port of the first service; on a cache miss the WSDL is fetched here
		// and again in getStub.
		return callService(wsdlUrl, findFirstPortName(Functions.getDocument(wsdlUrl)), methodName, values);
	}
	
	private String findFirstPortName(Document document) {
		NodeList services = document.getDocumentElement().getElementsByTagName("service");
		if (services.getLength() > 0) {
			NodeList nodes = services.item(0).getChildNodes();
			for (int i=0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeName().equals("port") && node.getAttributes().getNamedItem("name") != null) {
					return node.getAttributes().getNamedItem("name").getNodeValue();
				}
			}
		}
		return null;
	}
	
	public Variant callService(String wsdlUrl, String portName, String methodName, Variant ... values) throws Exception {
		
		Stub javaStub = this.getStub(wsdlUrl, portName);
		
		Method method = this.findMethod(javaStub, methodName, false, -1); 
		if (method != null) {
			
			// The argument count must equal the parameter count exactly, and the error reports the
			// expected count.
			if (values.length != method.getParameterTypes().length) {
				throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_WRONG_PARAMS_QUANTITY, Integer.valueOf(method.getParameterTypes().length));
			}
			
			Object[] invokeValues = new Object[values.length];
			for (int i=0; i < values.length; i++) {
				invokeValues[i] = values[i].toObject(method.getParameterTypes()[i]);
			}
			
			Variant ret = new Variant(method.invoke(javaStub, invokeValues));
			if (ret != null) {
				// A result shaped like "<!--ERROR:msg-->" becomes an Exception carrying msg: the
				// substring drops the 10-character prefix and the 3-character "-->", so
				// "<!--ERROR:bad-->" gives "bad".
				if (ret.toString().startsWith("<!--ERROR:") && ret.toString().endsWith("-->")) {
					throw new Exception(ret.toString().substring(10,ret.toString().length() - 3));
				}	
			}
			return ret;
		} else {
			throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_FAILED, methodName);
		}
	}
	
	/**
	 * Accepts file names that end, case-insensitively, with the service name plus "locator.java"
	 * or "_servicelocator.java". For example, "Cep" matches "CepLocator.java" and
	 * "Cep_ServiceLocator.java". A null service name becomes "", so any locator source matches.
	 */
	public class LocatorFilter implements FilenameFilter {
	    private String serviceName;
	 
	    public LocatorFilter(String serviceName) {
	    	if (serviceName == null) {
	    		this.serviceName = "";	    		
	    	}
	    	else {
	    		this.serviceName = serviceName.toLowerCase();
	    	}
		}
		@Override
		public boolean accept(File dir, String name) {
	        if (
				name != null && 
				(
						name.toLowerCase().endsWith(serviceName + "locator.java")
						||
						name.toLowerCase().endsWith(serviceName + "_servicelocator.java")
				)
			)
			{
	        	return true;
	        }
	        else {
	        	return false;
	        }
	    }
	}

	/**
	 * Same rule as LocatorFilter, applied to compiled .class files.
	 */
	public class LocatorClassFilter implements FilenameFilter {
	    private String serviceName;
	 
	    public LocatorClassFilter(String serviceName) {
	    	if (serviceName == null) {
	    		this.serviceName = "";	    		
	    	}
	    	else {
	    		this.serviceName = serviceName.toLowerCase();
	    	}
		}
		@Override
		public boolean accept(File dir, String name) {
	        if (
	        	name != null && 
				(
					name.toLowerCase().endsWith(serviceName + "locator.class")
					||
					name.toLowerCase().endsWith(serviceName + "_servicelocator.class")
				)
			)
			{
	        	return true;
	        }
	        else {
	        	return false;
	        }
	    }
	}
	
	/**
	 * Manual run: sets a proxy through Functions, then calls one operation with a single string
	 * argument and prints the returned Variant.
	 */
	public static void main(String[] args) throws Exception
	{
		Functions.setProxyServer("192.168.1.1", "3128", "PROXY_USER", "PROXY_PASSWORD");
		WebServiceImporter tool = new WebServiceImporter();
		Variant variants[] = {
			new Variant("string"), new Variant(1L), new Variant(false)
		};
		Variant variants2[] = {
			new Variant("LOC"), new Variant("adm"), new Variant("1"), new Variant("AAA Serviço Web"), new Variant(new String[] {
				"5"
			})
		};
		System.out.println(tool.callService("http://webservices.example/ws/cep?WSDL", "CEPServicePort", "obterLogradouro", new Variant("12345678")));
	}
	
}
