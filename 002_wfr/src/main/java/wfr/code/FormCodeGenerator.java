/*
 * Generates the source of one form class from a template: the constructor fixes the package and
 * class name, and generate() fills the template fields in a fixed order (identity fields, then
 * properties, components and actions). Each component gets its own ComponentCodeGenerator. The
 * PreferXMLProperties setting chooses between two outputs: inline Java code, or generated code
 * that loads XML files written next to the class. Extra files produced along the way are handed up
 * to the owning SystemCodeGenerator, so all generated files for a system end up in one place.
 */
package wfr.code;

import java.util.List;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;

/**
 * Classe responsável por gerar o código de um formulário.
 *
 */
public class FormCodeGenerator extends CodeGenerator
{
	private WFRForm			form;
	private WFRSystem		sys;
  private String      name;
  private SystemCodeGenerator systemCodeGenerator;
  /**
   * Holds the generator of the form's type 'S' component, set while generateComponents runs; it
   * stays null until generate() has run and if the form has no such component.
   */
  private ComponentCodeGenerator systemComponentGenerator;

	public FormCodeGenerator(SystemCodeGenerator systemCodeGenerator, DBConnection db, WFRForm form) throws WFRException
	{
    this.systemCodeGenerator = systemCodeGenerator;
    cancelCompileOperation = true;
		this.fileTemplate = "form.template";
		this.form = form;
		this.sys = form.getSystem();
		// The class name is the cleaned form description plus "Form", and the package adds
		// ".forms." and the same cleaned name in lower case, so each form gets its own package.
		this.name = createName(form.getDescription()) + "Form";
		this.create(db, systemCodeGenerator.getPackageName() + ".forms" + "." + createName(form.getDescription()).toLowerCase(), name);
	}

  @Override
  protected void finalize() throws Exception
	{}

	@Override
  public void generate() throws Exception
	{
		setField("CODE", form.getCode());
    setLiteralField("SYSTEM_PACKAGE", systemCodeGenerator.getFullClassName());
		setLiteralField("SYSTEM_NAME", sys.getDescription());
		setLiteralField("FORM_NAME", form.getDescription());

    // Properties go first because generateProperties loads the metadata file into the form's
    // properties before they are written out.
    generateProperties();

		// Gera compontentes.
		generateComponents();

		// Gera ações padrões.
		generateActions();
	}

  @Override
  public void addFile(String name, String code)
  {
    // Delegates so that component and action files made for this form are gathered by the system
    // generator, not by this one.
    systemCodeGenerator.addFile(name, code);
  }

  @Override
  public void addFiles(List<ClassCode> classes)
  {
    systemCodeGenerator.addFiles(classes);
  }

  public ComponentCodeGenerator getSystemComponentGenerator()
  {
    return systemComponentGenerator;
  }

  private void generateComponents() throws Exception
	{
		ComponentCodeGenerator compiler;
    StringBuffer components = new StringBuffer();
		for(WFRComponent component : form.getAllComponents())
		{
      // Type 'Z' components get no generator and no entry in the component list.
      if(component.getType() == 'Z') continue;

      compiler = new ComponentCodeGenerator(this, db, component);
      
      // Only the exact value "false" (in any case) selects compiled component classes; any other
      // value, including a missing one, takes the XML branch below.
      if("false".equalsIgnoreCase(properties.getString("PreferXMLProperties")))
      {
        compiler.start(compileFile, generateReports, generateAllRules);

			  //adiciona o componente na lista
        components.append("    /*Adiciona-se o componente " + (component.getDescription().length() > 0 ? component.getDescription() : component.getName()) + "*/\n");
        components.append("    components.add(new " + compiler.getClassName() + "(this.db, this));\n");
      }
      else
      {
        // In the XML branch the component is not passed through start(); only its actions and
        // properties XML are written, and the generated code builds an anonymous WFRComponent that
        // reads "<className>.actions.xml" and "<className>.xml" from dir at runtime.
        compiler.setCompileFile(compileFile);
        compiler.generateXMLActions();
        compiler.generateXMLComponentProperties();

        components.append("    /*Adiciona-se o componente " + (component.getDescription().length() > 0 ? component.getDescription() : component.getName()) + "*/\n");
        components.append("    components.add(new WFRComponent(this.db, this, " + component.getCode() + ", '" + component.getType() + "') {\n\n");
        components.append("      protected Map<String, List<WFRAction>> createComponentActions() throws Exception {\n");
        components.append("        return WFRAction.loadActionsFromXML(new File(dir+\"" + compiler.getClassName() + ".actions.xml\"));\n");
        components.append("      }\n\n");
        components.append("      protected WebrunProperties createComponentProperties() throws Exception {\n");
        components.append("        WebrunProperties properties = new WebrunProperties();\n");
        components.append("        properties.load(dir + \"" + compiler.getClassName() + ".xml\");\n");
        components.append("        return properties;\n");
        components.append("      }\n\n");
        components.append("    });\n");
      }

      // If several components have type 'S', the last one in getAllComponents() order is the one
      // kept.
      if(component.getType() == 'S') this.systemComponentGenerator = compiler;
		}

    setLiteralField("CREATE_COMPONENT_LIST_BODY", components.toString());
	}

	//Gera funções de ações
	private void generateActions() throws Exception
	{
    // Unlike generateComponents, the XML form here needs the value to be exactly "true" (any
    // case); any other value generates the actions inline.
    if("true".equalsIgnoreCase(properties.getString("PreferXMLProperties")))
    {
      generateActions(form.getAllActions());
      setLiteralField("CREATE_FORM_ACTIONS", "    actions = WFRAction.loadActionsFromXML(new File(dir+\"" + className + ".actions.xml\"));");
    }
    else setLiteralField("CREATE_FORM_ACTIONS", generateActions(sys.getAllActions(), "actions", "    ", false));
	}

  private void generateProperties() throws Exception
  {
    // The metadata is loaded from the template folder on every call, before the properties are
    // turned into code or saved.
    form.getFormProperties().getMetadata().load(template_path + "metadata.xml");

    if("true".equalsIgnoreCase(properties.getString("PreferXMLProperties")))
    {
      setLiteralField("CREATE_FORM_PROPERTIES", generateWebrunXMLProperties(form.getFormProperties(), "properties", "    ", true));
      // The XML file is always written next to the source, and also to the class folder when the
      // file is being compiled, so the runtime load of "<className>.xml" can find it.
      form.getFormProperties().save(src_path + className + ".xml");
      if(compileFile)
        form.getFormProperties().save(class_path + className + ".xml");
    }
    else setLiteralField("CREATE_FORM_PROPERTIES", generateWebrunProperties(form.getFormProperties(), "properties", "    ", true));
  }
}
