/*
 * Builds Java source for a web-service class that has one public method per web-service rule of a
 * system, and saves it as a .jws file in the webservices folder under WFRConfig.dir(). Each
 * generated method forwards its arguments to callRule with the rule name and unwraps the typed
 * result. getListOfWebServices reads that same folder back. It maps each "<CODE>Services.jws" file
 * to a display name and pulls the operation names out of the saved source with a regex, so both
 * halves depend on the folder and file-name layout chosen here.
 */
package wfr.rules;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WebServiceExporter implements WebServiceExporterFactoryInterface {
	
	private static Logger logger = Logger.getLogger(WebServiceExporter.class);
	/**
	 * Indent unit for the generated source: one copy per nesting level.
	 */
	private static String IDENT = "  ";

	@Override
	public void export(WFRSystem system, DBConnection connection) throws Exception {
		// get all web services rules
		List webServicesRules = system.getWebServicesRules();
		// When the system has no web-service rules nothing is written, so a .jws file saved
		// earlier for the system is left as it is.
		if (webServicesRules.size() > 0) {
			// For a system code "abc" this gives the class ABCServices and the file
			// ABCServices.jws, which getListOfWebServices maps back to "ABC" by stripping
			// "Services.jws".
			String className = system.getCode().toUpperCase() + "Services";
			
			StringBuilder source = new StringBuilder();
			source.append("public class ").append(className).append(" extends wfr.rules.WFRExternalRule implements java.io.Serializable {\n\n");
			
			// public constructor
			source.append(IDENT).append("public ").append(className).append("() {\n");
			source.append(IDENT + IDENT).append("this.system = \"").append(system.getCode()).append("\";\n");
			source.append(IDENT).append("}\n\n");
			
			
			// iterate web services rules
			for (String ruleName : (List<String>)webServicesRules) {
				
				WFRRule rule = null;
				try {
					// A rule that fails to load is logged and skipped, so the other methods are
					// still generated.
					rule = system.getRuleManager().getRuleClass(ruleName, null, connection, new WFRFormData(), false);
				} catch (Exception e) {
					logger.error(e);
				}
				
				if (rule != null) {
					// public method to call rules
					StringBuilder params = new StringBuilder();
					StringBuilder args = new StringBuilder();
					// params collects the declared parameters as "Type name" joined by ", ", and
					// args collects the call arguments, each prefixed by ", " because they follow
					// the rule-name literal. For example, inputs a:String and b:Long give
					// "java.lang.String a, java.lang.Long b" and ", a, b".
					for (int i=0;i<rule.getMetaData().size(); i++) {
						args.append(", ");
						if (params.length() > 0) params.append(", ");
						params.append(rule.getMetaData().get(i).getClazz().getName());
						params.append(" ");
						params.append(Functions.reduceVariable(rule.getInputNames()[i]));
						args.append(Functions.reduceVariable(rule.getInputNames()[i]));
					}
					// A rule whose metadata has no return type gets a void method with no return
					// statement.
					String returnType = "void";
					if (rule.getMetaData().getReturnType() != null) {
						returnType = rule.getMetaData().getReturnType().getClazz().getName();
					}
					
					source.append(IDENT).append("public " + returnType + " ").append(rule.getClass().getSimpleName()).append("(" + params.toString() + ") throws Exception {\n");
					source.append(IDENT + IDENT);
					
					if (rule.getMetaData().getReturnType() != null) {
						source.append("return ");
					}
					// The rule name goes through stringToJava so that it can be embedded as a Java
					// string literal.
					source.append("callRule(\"").append(Functions.stringToJava(rule.getRuleName())).append("\"");
					if (args.length() > 0) {
						source.append(args);
					}
					source.append(")");
					
					if (rule.getMetaData().getReturnType() != null) {
						// The callRule result is unwrapped with a getter named after the return
						// type's simple name, so a java.lang.String return yields ".getString()".
						source.append(".get" + rule.getMetaData().getReturnType().getClazz().getSimpleName()).append("()");
					}
					source.append(";\n");
					
					source.append(IDENT).append("}\n\n");
				}
			}
			
			source.append("}");
			
			String dirPath = WFRConfig.dir() + File.separatorChar + "webservices" + File.separatorChar;
			// Creates the folder if it is absent, before the file is saved into it.
			new File(dirPath).mkdirs();
			String filePath = dirPath + className + ".jws";
			
			Functions.saveBytesToFile(source.toString().getBytes(Settings.CHARSET), filePath);
		}
	}
	
	/**
	 * One listed service: the .jws file name, a display name and the names of its operations.
	 */
	static public class WebServiceDefinition {
		public String file = "";
		public String name = "";
		public List<String> operations = new ArrayList<String>(); 
	}
	
	/**
	 * Captures the word just before the last "(" on a line that starts with "public " and has a
	 * space before that word. In the generated source this matches the methods but not the class
	 * line, which has no "(", or the constructor, which has no return type.
	 */
	private static final Pattern methodPattern = Pattern.compile("public .* (\\w+)\\(.*\\)", Pattern.CASE_INSENSITIVE);

	public static List<WebServiceDefinition> getListOfWebServices()
	{
		List list = new ArrayList();

		// listFiles returns null when the folder does not exist, and that case yields an empty
		// list.
		File[] files = new File(WFRConfig.dir() + File.separatorChar + "webservices" + File.separatorChar).listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				if (!file.isDirectory() && file.getName().endsWith(".jws"))
				{
					WebServiceDefinition definition = new WebServiceDefinition();
					String serviceName = file.getName().replace("Services.jws", "");
					WFREFile wfreFile = null;
					try
					{
						// A lookup failure is ignored, and the name then falls back to the code
						// taken from the file name.
						wfreFile = WFRLoader.getWFREFile(serviceName);
					}
					catch (Exception e)
					{
					}

					if (wfreFile != null)
						definition.name = wfreFile.getName();
					else
						definition.name = file.getName().replace("Services.jws", "");
					
					definition.file = file.getName();
					
					StringBuffer fileContent = Functions.getFileContent(file.getAbsolutePath());
					Matcher matcher = methodPattern.matcher(fileContent);
					while (matcher.find())
					{
						definition.operations.add(matcher.group(1));
					}
					list.add(definition);
				}
			}
		}
		return list;
	}
	
}
