/*
 * Calls SOAP operations described by a WSDL through reflection on client classes generated at run
 * time. getStub parses the WSDL, derives a package name from its target namespace, runs CXF's
 * WSDLToJava to generate and compile sources into baseDir, loads the service class and caches its
 * instance per WSDL and port. callService then takes a port proxy from that instance and
 * configures its HTTP conduit with timeouts, plus TLS client keys and ignorable security-policy
 * assertions in one overload. It matches the operation by name, converts Variant arguments to the
 * parameter types and wraps the result, turning results shaped like an error comment into
 * exceptions.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.xml.namespace.QName;

import org.apache.axis2.util.JavaUtils;
import org.apache.commons.text.WordUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.tools.common.ToolContext;
import org.apache.cxf.tools.wsdlto.WSDLToJava;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.policy.IgnorablePolicyInterceptorProvider;
import org.apache.cxf.ws.policy.PolicyInterceptorProviderRegistry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;

public class WebServiceImporter3 {

	/**
	 * Output directory for generated and compiled client classes, taken from
	 * Functions.classFolder() so that WebrunClassLoader can load them.
	 */
	public String baseDir;
	/**
	 * Cache of service instances keyed by the WSDL URI concatenated with the port name, so code
	 * generation runs once per pair for the life of this importer.
	 */
	private Map<String, Object> locators = new HashMap<String, Object>();

	public WebServiceImporter3() throws Exception {
		baseDir = Functions.classFolder();
	}

	/**
	 * Returns the location attribute of the soap:address under the named port of the first
	 * service, or null when no such port or address exists.
	 */
	private String findPortLocation(Document document, String portName) throws Exception {
		String result = null;

		// getElementsByTagName matches the qualified name literally, so only unprefixed service
		// and port elements are found here, while soap:address is compared ignoring case.
		if (document.getDocumentElement().getElementsByTagName("service").getLength() > 0) {
			NodeList nodeListService = document.getDocumentElement().getElementsByTagName("service").item(0)
					.getChildNodes();
			for (int i = 0; i < nodeListService.getLength(); i++) {
				Node node = nodeListService.item(i);
				// Stops at the first port whose name matches; later ports with the same name are
				// never examined.
				if (node.getNodeName().equals("port")
						&& portName.equals(node.getAttributes().getNamedItem("name").getNodeValue())) {
					NodeList nodeListPort = node.getChildNodes();
					for (int i2 = 0; i2 < nodeListPort.getLength(); i2++) {
						Node node2 = nodeListPort.item(i2);
						if (node2.getNodeName().equalsIgnoreCase("soap:address")
								&& node2.getAttributes().getNamedItem("location") != null) {
							result = node2.getAttributes().getNamedItem("location").getNodeValue();
							break;
						}
					}

					break;
				}
			}
		}

		return result;
	}

	private String findTargetNamespace(Document document) throws Exception {
		return document.getDocumentElement().getAttributes().getNamedItem("targetNamespace").getNodeValue();
	}

	private String findServiceName(Document document) throws Exception {
		return document.getDocumentElement().getElementsByTagNameNS("*", "service").item(0).getAttributes()
				.getNamedItem("name").getNodeValue();
	}

	/**
	 * Takes the first port of the first service, both matched by local name.
	 */
	private String findFirstPortName(Document document) throws Exception {
		// The "*" namespace wildcard makes both lookups independent of the prefix the WSDL uses.
		return ((Element) document.getDocumentElement().getElementsByTagNameNS("*", "service").item(0))
				.getElementsByTagNameNS("*", "port").item(0).getAttributes().getNamedItem("name").getNodeValue();
	}

	/**
	 * Makes a Java package name from a namespace URI.
	 * 
	 * @param inputuri
	 * @return package name
	 */
	public static String makePackageName(String inputuri) {
		URL url = null;
		String host;
		String path = "";
		try {
			url = new URL(inputuri);
			host = url.getHost();
			path = url.getPath();
		} catch (MalformedURLException e) {
			// Strings that are not URLs, such as "urn:sample-ns:orders", keep only the part after
			// the first colon up to any slash as the host; here that is "sample-ns:orders", which
			// later yields "orders.sample_ns".
			if (inputuri.indexOf(":") > -1) {
				inputuri = inputuri.substring(inputuri.indexOf(":") + 1);
				if (inputuri.indexOf("/") > -1) {
					host = inputuri.substring(0, inputuri.indexOf("/"));
				} else {
					host = inputuri;
				}
			} else {
				host = inputuri;
			}
		}
		// Returns null only when the host itself is null; path stays empty on the non-URL branch.
		if (host == null) {
			return null;
		}

		// "-" is illegal in a package name
		String hostname = host.replace('-', '_');
		String pathname = path.replace('-', '_');
		if (pathname.length() > 0 && pathname.charAt(pathname.length() - 1) == '/') {
			pathname = pathname.substring(0, pathname.length() - 1);
		}

		// convert host name to token array
		StringTokenizer dotTokener = new StringTokenizer(hostname, ".:");
		String[] hostNameTokens = new String[dotTokener.countTokens()];
		for (int i = 0; i < hostNameTokens.length; i++) {
			hostNameTokens[i] = dotTokener.nextToken();
		}

		StringBuffer result = new StringBuffer(inputuri.length());
		boolean first = true;
		// Host labels go in reverse order so the top-level domain comes first; only the first word
		// omits the leading dot.
		for (int i = hostNameTokens.length - 1; i >= 0; i--) {
			addWordToPackageBuffer(result, hostNameTokens[i], first);
			first = false;
		}

		// Path segments follow the host in their original order, each prefixed with a dot.
		StringTokenizer slashTokener = new StringTokenizer(pathname, "/");
		while (slashTokener.hasMoreTokens()) {
			addWordToPackageBuffer(result, slashTokener.nextToken(), false);
		}

		return result.toString();
	}

	private static void addWordToPackageBuffer(StringBuffer target, String word, boolean first) {
		// Words come from StringTokenizer, which never yields empty tokens, so charAt(0) below
		// always has a character to read.
		if (JavaUtils.isJavaKeyword(word)) {
			word = JavaUtils.makeNonJavaKeyword(word);
		}

		if (!first) {
			target.append('.');
		}

		// A leading digit gets an underscore prefix, e.g. "2005" becomes "_2005", because
		// identifiers cannot start with a digit.
		if (Character.isDigit(word.charAt(0))) {
			target.append('_');
		}

		// dots inside a single word become underscores
		if (word.indexOf('.') != -1) {
			// Only path segments can still contain dots, since host tokens were split on them;
			// "v1.2" becomes "v1_2".
			char[] wordArray = word.toCharArray();
			
			for (int i = 0; i < word.length(); i++) { 
                if (wordArray[i] == '.') {
                	wordArray[i] = '_';
                }
			}
			
			word = new String(wordArray);
		}
		
		target.append(word);
	}

	/**
	 * Returns the port proxy for endPointName, building and caching the service instance on first
	 * use for this WSDL and port.
	 */
	private Object getStub(String wsdlURI, String endPointName) throws Exception {
		Object objectLocators = locators.get(wsdlURI + endPointName);
		Object locator = null;

		if (objectLocators == null) {
			Document document = Functions.getDocument(wsdlURI);

			// Endpoint location is read before generation; when it is null the generated default
			// address is kept.
			String location = findPortLocation(document, endPointName);
			String helperClassName = null;

			File fileLocatorClass = null;

			// The same package name is passed to WSDLToJava below and used to load the generated
			// class, so both must agree.
			String packageName = makePackageName(findTargetNamespace(document));

			// run, unlike main, throws a generation failure instead of ending the JVM.
			new WSDLToJava(new String[] { "-p", packageName, "-d", baseDir, "-compile", "-autoNameResolution", wsdlURI }).run(new ToolContext());

			// The generated service class name is the capitalized WSDL service name; when loading
			// or instantiating it fails, the name with "_Service" appended is tried, and a second
			// failure propagates.
			String serviceLocatorClass = WordUtils.capitalize(findServiceName(document));

			try {
				objectLocators = WebrunClassLoader.forName(packageName + "." + serviceLocatorClass).newInstance();
			} catch (Exception e) {
				serviceLocatorClass += "_Service";
				objectLocators = WebrunClassLoader.forName(packageName + "." + serviceLocatorClass).newInstance();
			}

			if (location != null) {
				// Reflection is used because the generated class is unknown at compile time;
				// setEndpointAddress receives the port name and the address from the WSDL.
				objectLocators.getClass().getMethod("setEndpointAddress", String.class, String.class).invoke(objectLocators, endPointName, location);
			}

			locators.put(wsdlURI + endPointName, objectLocators);
		}

		// The port getter is "get" plus the port name, matched ignoring case and with no
		// parameters; if absent, the name reduced by Functions.reduceVariable is tried before
		// failing with ERROR_WEB_SERVICE_FAILED.
		Method methodStub = findMethod(objectLocators, "get" + endPointName, false, 0);

		if (methodStub == null) {
			methodStub = findMethod(objectLocators, "get" + Functions.reduceVariable(endPointName), false, 0);
		}

		if (methodStub == null) {
			throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_FAILED);
		}
		
		// The getter is invoked on each call, while only the service instance is cached.
		return methodStub.invoke(objectLocators);
	}

	// finds a public method by name and parameter count (-1 accepts any count)
	private Method findMethod(Object methodLocator, String metState, boolean exact, int argsQuantity) throws Exception {
		// With exact false the name comparison ignores case; the first match wins, and since
		// getMethods returns methods in no particular order, the chosen overload among same-named
		// methods is not defined.
		Method[] methods = methodLocator.getClass().getMethods();
		
		for (Method m : methods) {
			if (! exact) {
				if (m.getName().equalsIgnoreCase(metState) && (m.getParameterTypes().length == argsQuantity || argsQuantity == -1)) {
					return m;
				}
			} else {
				if (m.getName().equals(metState) && (m.getParameterTypes().length == argsQuantity || argsQuantity == -1)) {
					return m;
				}
			}
		}
		
		return null;

	}

	/**
	 * Performs the SOAP call on the first port of the WSDL's first service.
	 * 
	 * @param wsdlUrl
	 *            URL of the WSDL describing the service.
	 * @param methodExecuteName
	 *            Name of the service method to call.
	 * @param connectionWait
	 *            Connection timeout in seconds.
	 * @param readTimeOutWait
	 *            Receive timeout in seconds.
	 * @param params
	 *            Parameters needed for the call.
	 * @return the call result
	 * @throws Exception
	 */
	public Variant callService(String wsdlUrl, String methodExecuteName, int connectionWait, int readTimeOutWait,
			Variant... params) throws Exception {
		// Parses the WSDL to find its first port name and delegates to the port-name overload.
		return callService(wsdlUrl, findFirstPortName(Functions.getDocument(wsdlUrl)), methodExecuteName, connectionWait, readTimeOutWait, params);
	}

	@SuppressWarnings("unused")
	public Variant callService(String wsdlUrl, String portName, String methodExecuteName, int connectionWait,
			int readTimeOutWait, Variant... params) throws Exception {

		// getStub may generate and compile code on the first call for this WSDL and port, so that
		// call is much slower than later ones.
		Object locator = getStub(wsdlUrl, portName);

		Method methodServiceName = findMethod(locator, "getServiceName", false, -1);

		// Chunking is disabled, and both timeouts are given in seconds and converted to
		// milliseconds, e.g. 30 becomes 30000.
		HTTPConduit http = (HTTPConduit) ClientProxy.getClient(locator).getConduit();

		HTTPClientPolicy httpPolicy = new HTTPClientPolicy();
		httpPolicy.setAllowChunking(false);
		httpPolicy.setConnectionTimeout(connectionWait * 1000);
		httpPolicy.setReceiveTimeout(readTimeOutWait * 1000);

		http.setClient(httpPolicy);

		// Operations are matched by name ignoring case with any parameter count; the argument
		// count is then checked against the match and a mismatch reports the expected count.
		Method serviceMethod = findMethod(locator, methodExecuteName, false, -1);
		
		if (serviceMethod == null) {
			throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_FAILED, methodExecuteName);
		}
		
		if (params.length != serviceMethod.getParameterTypes().length) {
			throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_WRONG_PARAMS_QUANTITY, serviceMethod.getParameterTypes().length);
		}
		
		Object[] callParams = new Object[params.length];

		for (int i = 0; i < params.length; i++) {
			// A DataHandler parameter takes the Variant's string as a file path and sends that
			// file's contents; every other parameter is converted by Variant.toObject to the
			// declared type.
			if (serviceMethod.getParameterTypes()[i].getName().endsWith("javax.activation.DataHandler")) {
				FileDataSource fileDataSource = new FileDataSource(new File(params[i].getString()));
				callParams[i] = new DataHandler(fileDataSource);
			} else {
				callParams[i] = params[i].toObject(serviceMethod.getParameterTypes()[i]);
			}
		}

		Object result = serviceMethod.invoke(locator, callParams);

		Variant variantResult = new Variant(result);

		// A result of the form "<!--ERROR:msg-->" becomes an exception whose message is the text
		// between the 10-character prefix and the 3-character suffix, e.g. "msg".
		if (variantResult != null && variantResult.toString().startsWith("<!--ERROR:") && variantResult.toString().endsWith("-->")) {
			throw new Exception(variantResult.toString().substring(10, variantResult.toString().length() - 3));
		}
		
		return variantResult;
	}

	@SuppressWarnings("unused")
	public Variant callService(String wsdlUrl, String portName, String methodExecuteName, int connectionWait, int readTimeOutWait,
			String jksFile, String jksPassword, Variant... params) throws Exception {

		// Same flow as the overload above, adding TLS client authentication from a PKCS12 key
		// store at jksFile whose password also unlocks its keys.
		Object locator = getStub(wsdlUrl, portName);

		Method methodServiceName = findMethod(locator, "getServiceName", false, -1);

		Client clientCxf = ClientProxy.getClient(locator);

		// security policy assertions the policy engine should ignore
		String WSSENS = "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy";
		// The listed WS-SecurityPolicy assertions are registered on the client's bus as ignorable,
		// so the policy engine accepts them without enforcing them; transport security comes from
		// the TLS parameters set below.
		PolicyInterceptorProviderRegistry reg = clientCxf.getBus()
				.getExtension(PolicyInterceptorProviderRegistry.class);
		Set<QName> ignorable = new HashSet<QName>();
		ignorable.add(new QName(WSSENS, "IncludeTimestamp"));
		ignorable.add(new QName(WSSENS, "TransportBinding"));
		ignorable.add(new QName(WSSENS, "TransportToken"));
		ignorable.add(new QName(WSSENS, "HttpsToken"));
		ignorable.add(new QName(WSSENS, "AlgorithmSuite"));
		ignorable.add(new QName(WSSENS, "Basic256"));
		ignorable.add(new QName(WSSENS, "Layout"));
		ignorable.add(new QName(WSSENS, "Strict"));

		IgnorablePolicyInterceptorProvider pi = new IgnorablePolicyInterceptorProvider(ignorable);

		reg.register(pi);

		HTTPConduit httpConduit = (HTTPConduit) clientCxf.getConduit();

		// The store is opened with type PKCS12 regardless of the file name, and jksPassword
		// protects both the store and, through getKeyManagers, its private keys.
		KeyStore keyStore = KeyStore.Builder
				.newInstance("PKCS12", null, new File(jksFile), new KeyStore.PasswordProtection(
						jksPassword.toCharArray()))
				.getKeyStore();

		TLSClientParameters tlsParams = new TLSClientParameters();
		tlsParams.setKeyManagers(getKeyManagers(keyStore, jksPassword));
		httpConduit.setTlsClientParameters(tlsParams);

		HTTPClientPolicy httpPolicy = new HTTPClientPolicy();
		httpPolicy.setAllowChunking(false);
		httpPolicy.setConnectionTimeout(connectionWait * 1000);
		httpPolicy.setReceiveTimeout(readTimeOutWait * 1000);

		httpConduit.setClient(httpPolicy);

		Method serviceMethod = findMethod(locator, methodExecuteName, false, -1);
		
		if (serviceMethod == null) {
			throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_FAILED, methodExecuteName);
		}
		
		if (params.length != serviceMethod.getParameterTypes().length) {
			throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_WRONG_PARAMS_QUANTITY, serviceMethod.getParameterTypes().length);
		}
		
		Object[] callParams = new Object[params.length];

		for (int i = 0; i < params.length; i++) {
			if (serviceMethod.getParameterTypes()[i].getName().endsWith("javax.activation.DataHandler")) {
				FileDataSource fileDataSource = new FileDataSource(new File(params[i].getString()));
				callParams[i] = new DataHandler(fileDataSource);
			} else {
				callParams[i] = params[i].toObject(serviceMethod.getParameterTypes()[i]);
			}
		}

		Object result = serviceMethod.invoke(locator, callParams);

		Variant variantResult = new Variant(result);

		if (variantResult != null && variantResult.toString().startsWith("<!--ERROR:") && variantResult.toString().endsWith("-->")) {
			throw new Exception(variantResult.toString().substring(10, variantResult.toString().length() - 3));
		}
		
		return variantResult;
	}

	/**
	 * Builds key managers with the platform's default algorithm; a null password is passed through
	 * as a null key password.
	 */
	private static KeyManager[] getKeyManagers(KeyStore keyStore, String pwd) throws GeneralSecurityException,
			IOException {
		String alg = KeyManagerFactory.getDefaultAlgorithm();
		char[] keyPass = pwd != null ? pwd.toCharArray() : null;
		KeyManagerFactory fac = KeyManagerFactory.getInstance(alg);
		fac.init(keyStore, keyPass);
		return fac.getKeyManagers();
	}

	/**
	 * Accepts source files whose lowercased name ends with the service name plus "locator.java",
	 * "_servicelocator.java" or "_service.java"; e.g. for service "Orders", "OrdersLocator.java"
	 * and "orders_service.java" match.
	 */
	public class LocatorFilter implements FilenameFilter {

		private String serviceName;

		/**
		 * A null service name becomes empty, which makes the filter accept any file with one of
		 * the three suffixes.
		 */
		public LocatorFilter(String serviceName) {
			if (serviceName == null) {
				this.serviceName = "";
			} else {
				this.serviceName = serviceName.toLowerCase();
			}
		}

		@Override
		public boolean accept(File dir, String name) {
			if (name != null && (name.toLowerCase().endsWith(serviceName + "locator.java") || name.toLowerCase().endsWith(serviceName + "_servicelocator.java") || name.toLowerCase().endsWith(serviceName + "_service.java"))) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Same matching as LocatorFilter, but for compiled ".class" files.
	 */
	public class LocatorClassFilter implements FilenameFilter {

		private String serviceName;

		public LocatorClassFilter(String serviceName) {
			if (serviceName == null) {
				this.serviceName = "";
			} else {
				this.serviceName = serviceName.toLowerCase();
			}
		}

		@Override
		public boolean accept(File dir, String name) {

			if (name != null && (name.toLowerCase().endsWith(serviceName + "locator.class") || name.toLowerCase().endsWith(serviceName + "_servicelocator.class") || 
					name.toLowerCase().endsWith(serviceName + "_service.class"))) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Sample invocation that turns a list of strings into a Variant array through VariantPool and
	 * calls the port-name overload with zero timeouts.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public static void main(String[] args) throws Exception {
		WebServiceImporter3 importer = new WebServiceImporter3();
		
		Variant param2 = new Variant("string");
		Variant param3 = new Variant(1L);
		Variant param4 = new Variant(false);
		Variant[] paramsArray = new Variant[] {param2, param3, param4};
		
		Variant wsdlUrl = new Variant("https://selo.tjsc.jus.br/SeloService30Teste?wsdl");
		Variant portName = new Variant("SeloServicePort");
		Variant methodExecuteName = new Variant("putAtos");
		
		VariantPool.get(new ArrayList());
		Variant connectionWait = new Variant(0L);
		Variant readTimeOutWait = new Variant(0L);
		
		List<String> param5 = new ArrayList<String>();
		param5.add("USERNAME");
		param5.add("PASSWORD");
		param5.add("/Users/jdoe/Downloads/SeloDigital_Ato_201903120830.xml");
		
		Variant param5o = VariantPool.get(param5);
		
		System.out.println(importer.callService(wsdlUrl.toString(), portName.toString(), methodExecuteName.toString(), 
				connectionWait.getLong().intValue(), readTimeOutWait.getLong().intValue(), 
				(Variant[]) param5o.toArray(Variant.class)));
	}
}
