/*
 * Generates a Java class for one form component from component.template, filling in its codes and
 * names and emitting its event actions and properties. PreferXMLProperties in template.xml selects
 * whether those become inline code or XML files that the class loads at run time. The generator
 * shares its package with a parent FormCodeGenerator and sends file registration to it, so the
 * component's source is compiled with the form instead of in its own start call.
 */
package wfr.code;

import java.util.List;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;

public class ComponentCodeGenerator extends CodeGenerator {
	
	private WFRForm form;
	private WFRSystem sys;
	private WFRComponent com;
	private String name;
	
	private FormCodeGenerator formCodeGenerator;
	
	public ComponentCodeGenerator (FormCodeGenerator formCodeGenerator, DBConnection db, WFRComponent com) throws WFRException {
		
		this.formCodeGenerator = formCodeGenerator;
		
		// Tells start to skip compilation; the file is still registered with the parent through
		// addFile.
		cancelCompileOperation = true;
		
		this.fileTemplate = "component.template";
		this.form = com.getForm();
		this.sys = this.form.getSystem();
		this.com = com;
		// The accented characters in the component name are translated and the first letter is
		// uppercased, and the result becomes the class name passed to create.
		this.name = RulesFunctions.translateAcentos (com.getName());
		this.name = this.name.substring(0, 1).toUpperCase() + this.name.substring (1);
		
		create (db, formCodeGenerator.getPackageName(), this.name);
	}
	
	@Override
	public void addFile (String javaFile, String classFile) {
		formCodeGenerator.addFile(javaFile, classFile);
	}
	
	@Override
	public void addFiles (List<ClassCode> list) {
		formCodeGenerator.addFiles(list);
	}
	
	@Override
	public void generate () throws Exception {
		
		// setField quotes the code if it is a String; every other field here is inserted as raw
		// text.
		setField ("CODE", com.getCode());
		setLiteralField ("TYPE", String.valueOf(com.getType()));
		setLiteralField ("SYSTEM_NAME", sys.getDescription());
		setLiteralField ("FORM_NAME", form.getDescription());
		setLiteralField ("COMPONENT_CODE", com.getCodeStr());
		// When the description is empty, the component name is used instead.
		setLiteralField ("COMPONENT_NAME", com.getDescription().length() > 0 ? com.getDescription() : com.getName());
		
		generateActions ();
		
		generateComponentProperties ();
		
	}
	
	/**
	 * Writes only the actions XML file and leaves the template untouched.
	 */
	public void generateXMLActions () throws Exception {
		
		generateActions (com.getAllActions());
		
	}
	
	/**
	 * Writes the properties XML beside the source, and beside the classes too when compiling,
	 * without touching the template.
	 */
	public void generateXMLComponentProperties () throws Exception {
		
		com.getComponentProperties().getMetadata().load (template_path + "metadata.xml");
		com.getComponentProperties().save(src_path + getClassName() + ".xml");
		
		if (this.compileFile) {				
			com.getComponentProperties().save(class_path + getClassName() + ".xml");
		}
	}
	
	private void generateActions () throws Exception {

		// In XML mode, the actions file is written and the class gets one line that loads it;
		// otherwise the full construction code is inlined.
		if ("true".equalsIgnoreCase(properties.getString("PreferXMLProperties"))) {
			generateActions (com.getAllActions());
			setLiteralField ("CREATE_COMPONENT_ACTIONS", IDENT2 + "Map<String, List<WFRAction>> actions = WFRAction.loadActionsFromXML(new File(dir+\"" + className + ".actions.xml\"));");
		} else {
			setLiteralField ("CREATE_COMPONENT_ACTIONS", generateActions (com.getAllActions(), "actions", IDENT2, true));
		}
		
	}
	
	private void generateComponentProperties () throws Exception {
		
		// The metadata is loaded before either branch, so both the XML save and the generated code
		// can use it.
		com.getComponentProperties().getMetadata().load (template_path + "metadata.xml");

		//Salva as propriedades no formato XML ou como código de properties
		if ("true".equalsIgnoreCase(properties.getString("PreferXMLProperties"))) {
			setLiteralField ("CREATE_COMPONENT_PROPERTIES", generateWebrunXMLProperties (com.getComponentProperties(), "properties", IDENT2, true));

			com.getComponentProperties().save(src_path + getClassName() + ".xml");

			if (this.compileFile) {
				com.getComponentProperties().save(class_path + getClassName() + ".xml");
			}
		} else {
			setLiteralField ("CREATE_COMPONENT_PROPERTIES", generateWebrunProperties (com.getComponentProperties(), "properties", IDENT2, true));
		}
		
	}
	
	@Override
	protected void finalize () throws Exception {
		
	}
	
	public WFRComponent getComponent () {
		return com;
	}
	
}
