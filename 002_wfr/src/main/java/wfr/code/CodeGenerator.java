/*
 * Builds Java source files from a text template kept under the configured directory's
 * codeTemplates folder, and can compile them into its classes folder. A subclass sets the template
 * name and implements generate, which fills placeholders of the form <%NAME%> in the shared
 * content buffer through setField and setLiteralField. start drives the whole run: it picks a free
 * class name, loads the template, fills PACKAGE and CLASS, calls generate, saves the result,
 * registers it in generatedFiles and compiles every registered file. Helper methods turn property
 * maps and event action maps into Java statements, or into XML files that the generated code reads
 * back at run time.
 */
package wfr.code;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFRAction;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public abstract class CodeGenerator {

	protected static Logger logger = Logger.getLogger (CodeGenerator.class);
	
	/**
	 * Indentation unit of two spaces used in the emitted code, with IDENT2 to IDENT4 as two to
	 * four units.
	 */
	protected static final String IDENT = "  ";
	protected static final String IDENT2 = IDENT + IDENT;
	protected static final String IDENT3 = IDENT2 + IDENT;
	protected static final String IDENT4 = IDENT3 + IDENT;
	
	/**
	 * Template file name, resolved against template_path in start; subclasses replace it before
	 * start runs.
	 */
	protected String fileTemplate = "template.template";
	
	protected DBConnection db;
	protected String packageName;
	protected String className;
	protected String destination;
	protected StringBuilder content;
	
	protected String src_path;
	protected String class_path;
	protected String template_path;
	/**
	 * Set by start from its argument; when false, start does not compile and generateActions
	 * writes no copy of the actions XML into class_path.
	 */
	protected boolean compileFile = false;
	protected boolean generateReports = false;
	protected boolean generateAllRules = false;
	/**
	 * When true, start first deletes the source folder, and the class folder too if compiling.
	 */
	protected boolean cleanPath = false;
	
	/**
	 * Lets a subclass skip compilation in start even when compileFile is true, for example when
	 * another generator compiles its files.
	 */
	protected boolean cancelCompileOperation = false;
	
	protected WebrunProperties properties = new WebrunProperties ();
	
	/**
	 * Every source and class pair registered through addFile; compileFiles passes all of their
	 * source paths to the compiler in one call.
	 */
	protected List<ClassCode> generatedFiles = new ArrayList<ClassCode> ();
	
	/**
	 * Pairs a generated source path with the class file path its compilation is expected to
	 * produce.
	 */
	protected class ClassCode {
		public final String javaFile;
		public final String classFile;
		
		public ClassCode (String javaFile, String classFile) {
			this.javaFile = javaFile;
			this.classFile = classFile;
		}
	}
	
	protected CodeGeneratorProgressInterface progress;
	
	public CodeGenerator () {}
	
	public CodeGenerator (DBConnection db, String packageName, String className) throws WFRException {
		create (db, packageName, className);
	}
	
	/**
	 * Derives all paths from the package and WFRConfig.dir(), so package "a.b" gives src_path
	 * dir/src/a/b/ and class_path dir/classes/a/b/. A failure to load template.xml is printed and
	 * ignored, and properties then holds whatever was loaded.
	 */
	protected void create (DBConnection db, String packageName, String className) throws WFRException {
		
		this.db = db;
		this.packageName = packageName;
		this.className = className;
		this.src_path = WFRConfig.dir() + File.separatorChar + "src" + File.separatorChar + this.packageName.replace ('.', File.separatorChar) + File.separatorChar;
		this.destination = WFRConfig.dir() + File.separatorChar + "classes" + File.separatorChar;
		this.class_path = destination + this.packageName.replace ('.', File.separatorChar) + File.separatorChar;
		this.template_path = WFRConfig.dir() + File.separatorChar + "codeTemplates" + File.separatorChar;

		try {
			properties.load (template_path + "template.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the file name unchanged if path+file.suffix is free, otherwise tries file_1 up to
	 * file_100. For example, if Foo.java and Foo_1.java exist it returns Foo_2; an empty suffix
	 * tests the bare name.
	 */
	protected String getAvailableFile (String path, String file, String suffix) {
		int cont = 1;
		String availableFile = file;
		
		File test = new File (path + file + (suffix.length() > 0 ? "." + suffix : ""));
		
		// The bound of 100 stops the search; if every candidate exists, the name last tried,
		// file_100, is returned.
		while (cont <= 100 && test.exists()) {
			//pegar o nome do arquivo e concatenar com um valor...(1, 2, 3, 4...)
			availableFile = file + "_" + cont;
			test = new File (path + availableFile + (suffix.length() > 0 ? "." + suffix : ""));
			cont++;
		}
		
		return availableFile;
	}
	
	protected void setPercent (int percent) {
		if (progress != null) {
			progress.setPercent (percent);
		}
	}
	
	protected void setPercentMessage (ExceptionMessage msg, Object... params) {
		if (progress != null) {
			progress.setMessage (msg, params);
		}
	}
	
	public void setProgressBar (CodeGeneratorProgressInterface progress) {
		this.progress = progress;
	}
	
	protected void beforeStart () {
		
	}
	
	/**
	 * The order matters: the class name has to be final before it is written into the template and
	 * used for the file and class paths, and generate may rely on PACKAGE and CLASS already being
	 * filled.
	 */
	public void start (boolean compileFile, boolean generateReports, boolean generateAllRules) throws Exception {
		setPercentMessage (ExceptionMessage.INFO_PREPARING_GENERATION);
		
		// This hook runs before the three flags are set, so at that point they still hold their
		// earlier values.
		beforeStart ();
		
		this.compileFile = compileFile;
		this.generateReports = generateReports;
		this.generateAllRules = generateAllRules;
		
		if (cleanPath) {
			cleanPath (new File (src_path));
			if (this.compileFile) {
				cleanPath (new File (class_path));
			}
		}
		
		// The name may gain a numeric suffix here, and getClassName, getFullClassName and the
		// generated class all use this new value.
		className = getAvailableFile (src_path, className, "java");
		
		String fileTemplate = template_path + this.fileTemplate,
			   file = src_path + className + ".java";
		
		logger.debug ("GER", "SYSTEM", "Gerando arquivo " + file + " a partir de " + this.fileTemplate);
		
		this.content = new StringBuilder(Functions.getFileContent(fileTemplate));
		
		// setLiteralField inserts the raw text, so the template gets package a.b rather than a
		// quoted string.
		setLiteralField ("PACKAGE", packageName);
		setLiteralField ("CLASS", className);
		
		generate();
		
		// The file is written in Settings.CHARSET and then registered, so compileFiles includes it
		// together with any files that subclasses or child generators added.
		Functions.saveBytesToFile(content.toString().getBytes(Settings.CHARSET), file);
		
		addFile (file, class_path + className + ".class");
		
		setPercentMessage (ExceptionMessage.INFO_COMPILING_SYSTEM);
		
		if (compileFile && !cancelCompileOperation) {
			compileFiles ();
		}
		
		afterStart ();
		
		// Progress stops at 90 here, which leaves the remainder for whatever the caller does next.
		setPercent (90);
	}
	
	protected void afterStart () {
		
	}
	
	/**
	 * Compiles all registered sources in one call, in the order they were added, into the
	 * destination root; className is passed as the compile's name.
	 */
	protected void compileFiles () throws Exception {
		String[] filesToCompile = new String[generatedFiles.size()];
		int cont = -1;
		for (ClassCode c : generatedFiles) {
			cont++;
			filesToCompile[cont] = c.javaFile;
		}
		Functions.compileFile(filesToCompile, className, null, destination);
	}
	
	public void addFile (String javaFile, String classFile) {
		generatedFiles.add (new ClassCode (javaFile, classFile));
	}
	
	public void addFiles (List<ClassCode> list) {
		generatedFiles.addAll (list);
	}

	/**
	 * Escapes backslash, double quote, LF and CR so the text can sit inside a Java string literal;
	 * for example, the input a"b followed by a newline becomes a\"b\n.
	 */
	private String textToString (String text) {
		
		StringBuilder sb = new StringBuilder();
		int len = text.length();
		
		for (int i=0; i < len; i++) {
			char c= text.charAt(i);
			
			if (c == '\\') {
				sb.append ("\\\\");
			}
			else if (c == '"') {
				sb.append ("\\\"");
			}
			else if (c == '\n') {
				sb.append ("\\n");
			}
			else if (c == '\r') {
				sb.append ("\\r");
			}
			else {
				sb.append (c);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Wrapping the value in a StringBuilder sends it to setField's non-String branch, so it is
	 * inserted unquoted and unescaped; null still becomes the word null.
	 */
	public void setLiteralField (String field, Object value) {
		
		if (value != null) {
			setField (field, new StringBuilder (value.toString()));
		} else {
			setField (field, null);
		}
		
	}
	
	/**
	 * A String is turned into a quoted, escaped literal, while numbers and all other objects are
	 * inserted through toString. For example, setField("X","a") gives "a", and setField("X",5)
	 * gives 5.
	 */
	public void setField (String field, Object value) {
		
		StringBuilder sb = null;
		String rep = null;
		
		if (value == null) {
			rep = "null";
		} else if (value instanceof String) {
			rep = "\"" + textToString ((String)value) + "\"";
		} else if (value instanceof Number) {
			rep = value.toString();
		} else {
			rep = value.toString();
		}
		
		replaceAll (content, "<%" + field + "%>", rep);
	}
	
	/**
	 * Each search starts again at index 0 after a replacement, so the replacement text must not
	 * contain the placeholder itself.
	 */
	private void replaceAll (StringBuilder str, String find, String replace) {
		
		int index = str.indexOf (find);
		
		while (index != -1) {
			str.replace(index, index + find.length(), replace);
			
			index = str.indexOf (find);
		}
		
	}
	
	/**
	 * The column label is also the placeholder name, and setField decides the quoting from the
	 * JDBC object type.
	 */
	public void setRsField (String field, ResultSet rs) throws Exception {
		setField (field, rs.getObject(field));
	}
	
	public abstract void generate () throws Exception;
	
	@Override
	protected abstract void finalize () throws Exception;
	
	protected String createName (String name) {
		return RulesFunctions.reduceVariable (name, false);
	}
	
	/**
	 * Marks values that begin with the three-character prefix @$&; such values hold a Base64
	 * payload after the prefix.
	 */
	private boolean isSignatured (String value) {
		return value.length() >= 3 && value.substring (0, 3).equals ("@$&");
	}
	
	/**
	 * Emits one put statement per property key, with a preceding block comment wherever the
	 * metadata file has an entry for that key. The metadata is loaded into the properties' own
	 * metadata object, and a load failure is only printed.
	 */
	protected StringBuffer generateWebrunProperties (WebrunProperties properties, String componentPropertiesVar, String ident, boolean addDeclare) throws Exception {
		
		StringBuffer props = new StringBuffer ();
		Set<String> keysProper = properties.keySey();
		
		if (addDeclare) {
			props.append (ident + "WebrunProperties " + componentPropertiesVar + " = new WebrunProperties();\n");
		}
		
		WebrunProperties meta = properties.getMetadata();
		
		try {
			meta.load (template_path + "metadata.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (String key : keysProper) {
			
			if (meta.containsKey(key)) {
				props.append (ident + "/*" + key + ": " + meta.getString(key) + "*/\n");
			}
			
			String v = getValue (properties.get(key));
			// The decrypted text replaces the quoted literal and goes into the put call as it is,
			// without quotes or escaping.
			if (isSignatured (v)) {
				v = Functions.xorDecrypt (Base64Decoder.decode(v.substring (3)));
			}
			props.append (ident + componentPropertiesVar + ".put(\"" + key + "\", " + v + ");\n");
		}
		
		return props;
	}
	
	/**
	 * Emits no values, only a load of the class's .xml file; the emitted line refers to a variable
	 * named dir that must exist in the generated code.
	 */
	protected StringBuffer generateWebrunXMLProperties (WebrunProperties properties, String componentPropertiesVar, String ident, boolean addDeclare) {

		StringBuffer props = new StringBuffer ();

		if (addDeclare) {
			props.append (ident + "WebrunProperties " + componentPropertiesVar + " = new WebrunProperties();\n");
		}
		props.append (ident + componentPropertiesVar + ".load(dir + \"" + className + ".xml\");\n");

		return props;
	}
	
	/**
	 * Differs from setField: values that are neither String nor Number are quoted as strings here
	 * instead of being inserted raw.
	 */
	private String getValue (Object val) {
		
		if (val == null) {
			return "null";
		} else if (val instanceof String) {
			return "\"" + textToString (val.toString()) + "\"";
		} else if (val instanceof Number) {
			return val.toString();
		} else {
			return "\"" + textToString (val.toString()) + "\"";
		}
		
	}

	public void setCompileFile(boolean compileFile) {
		this.compileFile = compileFile;
	}
	
	public String getFullClassName () {
		return packageName + "." + className;
	}
	
	public String getClassName () {
		return className;
	}
	
	/**
	 * Lowercases only the first character, so ComponentA becomes componentA.
	 */
	public String getObjectName () {
		return className.substring(0, 1).toLowerCase() + className.substring (1);
	}
	
	public String getSourcePath () {
		return src_path;
	}
	
	public String getClassPath () {
		return class_path;
	}
	
	public String getTemplatePath () {
		return template_path;
	}
	
	public String getPackageName () {
		return packageName;
	}
	
	public String getDestination () {
		return destination;
	}
	
	/**
	 * Deletes the tree depth first, because a directory can only be removed once it is empty. An
	 * exception on one entry is swallowed so the remaining entries are still tried, and listFiles
	 * returns null for a missing path or a plain file.
	 */
	protected void cleanPath (File path) {
	    File[] files = path.listFiles();
	    
	    if (files != null) {
	        for(File f: files) {
	        	try {
		            if (f.isDirectory()) {
		                cleanPath (f);
		            } else {
		                f.delete();
		            }
	        	} catch (Exception e) {}
	        }
	    }
	    
	    // Also removes the starting folder itself, so start relies on saving the file later in
	    // that folder.
	    path.delete ();
	}
	
	/**
	 * Emits Java that builds a list per event key and puts each list into the map named by
	 * variable. Each action's parameters are emitted through generateWebrunProperties as a
	 * separate properties variable.
	 */
	protected StringBuffer generateActions (Map<String, List<WFRAction>> actions, String variable, String ident, boolean addDeclare) throws Exception {
		StringBuffer content = new StringBuffer ();
		
		if (addDeclare) {
			content.append (ident + "/*Cria-se mapa de eventos por ações*/\n");
			content.append (ident + "Map<String, List<WFRAction>> " + variable + " = new HashMap<String, List<WFRAction>>();\n\n");
		}
		
		Set<String> keys = actions.keySet();
		
		// This counter runs across all events, so property variables stay unique in the block;
		// events with two and one actions give actionProperties1 to actionProperties3.
		int cont = 0;
		
		for (String key : keys) {
			
			// The list variable name comes from the event key through createName, prefixed with
			// event.
			String lista = "event" + createName(key);
			
			content.append (ident + "/*Cria-se lista de ações para o evento " + key + "*/\n");
			content.append (ident + "List<WFRAction> " + lista + " = new ArrayList<WFRAction>();\n");
			
			List<WFRAction> actionsList = actions.get(key);
			
			for (WFRAction action : actionsList) {
				
				cont++;
				String oaction = "actionProperties" + cont;
				
				content.append (ident + "/*Criam-se os parâmetros da ação*/\n");
				content.append (generateWebrunProperties (action.getParameters(), oaction, ident, true));
				
				content.append (ident + "/*Adiciona-se ação " + action.getType().getDescription() + " ao evento " + key + "*/\n");
				content.append (ident + lista + ".add(");
				
				content.append ("new WFRAction(");
				
				content.append ("ActionType." + action.getType().getDescription() + ", ");
				content.append ("\"" + action.getMoment() + "\", ");
				content.append (oaction + ")");
				
				content.append (");\n\n");
			}
			
			content.append (ident + variable + ".put(\"" + key + "\", " + lista + ");\n\n");
		}
		
		return content;
	}
	
	/**
	 * Writes the same actions as readable XML to className.actions.xml, with one EVENT element per
	 * key and one ACTION element per action; when the map is empty, no file is written.
	 */
	public void generateActions (Map<String, List<WFRAction>> actions) throws Exception {
		//Salvar em formato legível...
		Set<String> keys = actions.keySet();
		StringBuffer content = new StringBuffer ();
		
		if (keys.size() > 0) {
			
			content.append ("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>\n");
			content.append ("<ACTIONS>\n");
			
			for (String key : keys) {
				
				List<WFRAction> actionList = actions.get(key);
				
				content.append ("<EVENT TYPE=\"" + key + "\">\n");
				
				for (WFRAction action : actionList) {
					content.append ("<ACTION TYPE=\"" + action.getType().getDescription() + "\">\n");
					action.getParameters().getMetadata().load (template_path + "metadata.xml");
					content.append (action.getParameters().generateXML(false));
					content.append ("</ACTION>\n");
				}
				
				content.append ("</EVENT>\n");
			}
			
			content.append ("</ACTIONS>\n");
			
			Functions.saveBytesToFile(content, src_path + className + ".actions.xml");
			// The copy beside the compiled classes is written only when compiling, so the compiled
			// classes can find it through the class path.
			if (this.compileFile) {
				Functions.saveBytesToFile(content, class_path + className + ".actions.xml");
			}
		}
	}
	
}
