/*
 * Loads packaged components from the autodeploy components folder, where .FRZ files hold
 * gzip-compressed XML, and keeps their root elements. process must run first: it extracts and
 * parses every package, then sorts each global rule by REG_DESTINO. Rules with REG_DESTINO 1 have
 * their names passed to the JS manager, and the rest go into a name-to-hash map. compile and
 * compileServerRules then hand the kept elements to the system to create rules, forms and images.
 * A static map translates reduced component action labels to JS function names.
 */
package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

import wfr.util.Compression;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class MakerFlowComponents {

	private static Logger logger = Logger.getLogger(MakerFlowComponents.class);
	
	private WFRSystem sys;
	/**
	 * Filled by process and read by both compile methods; set to null once they finish, as
	 * described there.
	 */
	private List<Element> extractedComponents = new ArrayList<Element>();
	/**
	 * Maps rule name to REG_HASH for every rule whose REG_DESTINO is not 1; a later component with
	 * the same rule name replaces the hash.
	 */
	private Map<String, String> rulesHashMap = new HashMap<String, String>();
	
	/**
	 * Keys are labels passed through Functions.reduceVariable, so a lookup matches only a name in
	 * the same reduced form. Several labels share a target; for example, the calendar and slider
	 * panel enable labels both map to ebfFormSetEnabled.
	 */
	public static JsonObject JOBRules = null;
	
	static {
		
		JsonObjectBuilder builder = Json.createObjectBuilder();
		
		builder.add(Functions.reduceVariable("Ação - Novo"), "ebfActionNew");
		builder.add(Functions.reduceVariable("Ação - Atualizar Imagem"), "ebfActionSetImage");
		builder.add(Functions.reduceVariable("Accordion - Abrir Formulário na Seção"), "ebfAccordionOpenForm");
		builder.add(Functions.reduceVariable("Accordion - Abrir URL na Seção"), "ebfAccordionOpenURL");
		builder.add(Functions.reduceVariable("Accordion - Atualizar Conteúdo da Seção"), "ebfAccordionSetContent");
		builder.add(Functions.reduceVariable("Calendário - Decrementar Ano"), "ebfCalendarDecYear");
		builder.add(Functions.reduceVariable("Calendário - Decrementar Mês"), "ebfCalendarDecMonth");
		builder.add(Functions.reduceVariable("Calendário - Habilitar Componente"), "ebfFormSetEnabled");
		builder.add(Functions.reduceVariable("Calendário - Hoje"), "ebfCalendarToday");
		builder.add(Functions.reduceVariable("Calendário - Incrementar Ano"), "ebfCalendarIncYear");
		builder.add(Functions.reduceVariable("Calendário - Incrementar Mês"), "ebfCalendarIncMonth");
		builder.add(Functions.reduceVariable("Calendário - Ir para o Mês"), "ebfCalendarGoToMonth");
		builder.add(Functions.reduceVariable("Calendário - Mostrar Componente"), "ebfFormSetVisible");
		builder.add(Functions.reduceVariable("Calendário - Obter Ano"), "ebfCalendarGetYear");
		builder.add(Functions.reduceVariable("Calendário - Obter Mês"), "ebfCalendarGetMonth");
		builder.add(Functions.reduceVariable("Galeria de Imagens - Atualizar Galeria"), "ebfFormRefreshComponent");
		builder.add(Functions.reduceVariable("Player - Inserir/Substituir Lista De Reprodução"), "ebfPlayerSetPlaylist");
		builder.add(Functions.reduceVariable("MultiSelect - Alterar Valores"), "ebfMultiSelectSetValues");
		builder.add(Functions.reduceVariable("MultiSelect - Obter Valores"), "ebfMultiSelectGetValues");
		builder.add(Functions.reduceVariable("Slider Panel - Exibir Componente"), "ebfFormSetVisible");
		builder.add(Functions.reduceVariable("Slider Panel - Habilitar Componente"), "ebfFormSetEnabled");
		builder.add(Functions.reduceVariable("Timer - Obter Horário"), "ebfTimerGetTime");

		JOBRules = builder.build();
		
	}
	
	public MakerFlowComponents(WFRSystem sys) {

		this.sys = sys;
		
	}
	
	/**
	 * Extraction runs before rule sorting. Any failure is logged with a user-facing message and
	 * not rethrown, so an extraction failure leaves the rules unsorted.
	 */
	public void process() {
		
		try {
			
		    this.processMakerFlowComponents();
		    this.processMakerFlowRules();
		    
		} catch(Exception e) {

		    logger.error("SYSTEM", this.sys.getCode(), Functions.handleUserErrorMessage(e, this.sys.getResources()), e);
		    
		}
		
	}

	/**
	 * Copies each class file found under components/classes into this system's rules class folder,
	 * but only over a file of the same name already there. A failed copy is logged and the other
	 * files continue.
	 */
	private void processServerRules() {
		
	    List<File> files = Functions.searchFilesWithExtension(new File(WFRConfig.autodeployDir() + File.separatorChar + "components", "classes").toString(), new String[]{"**/*.class"}, false);
        
        for (File file : files) {
            
            try {
                
                File destFile = new File(Functions.classFolder() + File.separatorChar + "wfr" + File.separatorChar + "com" + File.separatorChar + "systems" + File.separatorChar + "system_" + sys.getCode() + File.separatorChar + "rules" + File.separatorChar + file.getName());
                
                //só copiar a regra do server caso ela exista dentro da pasta rules.
                if (destFile.exists()) {
                    Functions.copyFileTo(file, destFile);
                }
                
            } catch (Exception e) {
                logger.error(e);
            }
            
        }	    
	    
	}
	
	private void processMakerFlowComponents() throws Exception {
	    
		File autodeployDirectory = new File(WFRConfig.autodeployDir(), "components");
		// Creating the folder first means a fresh install has a folder to search, even if it is
		// empty.
		autodeployDirectory.mkdirs();
	    
        
        List<File> componentFiles = Functions.searchFilesWithExtension(autodeployDirectory.toString(), new String[]{"**/*.FRZ"}, false);
        List<File> extratedComponentsFiles = new ArrayList<File>();
        
        if ((componentFiles != null) && (componentFiles.size() > 0)) {
            
            for (File frz : componentFiles) {
                
                // The temporary file is named after the package without its extension and created
                // inside the components folder. It is marked for deletion on exit in case the
                // later delete never runs.
                File extractedFrz = Functions.generateTempFile(frz.getName().substring(0, frz.getName().lastIndexOf('.')), "extract", autodeployDirectory);
                extractedFrz.deleteOnExit();
                // Every package is decompressed before any is parsed; a failed extract throws out
                // of process.
                Compression.gzipExtract(frz, extractedFrz);
                extratedComponentsFiles.add(extractedFrz);
                
            }
            
            for (File file : extratedComponentsFiles) {
                
                try {
                    
                    // A parse failure propagates after the finally block removes the file; roots
                    // added before it stay in the list.
                    Document doc = Functions.parseXML(file.toString(), null, false);

                    extractedComponents.add(doc.getRootElement());
                    
                } finally {

                    // Deleted after parsing, even when parsing fails. deleteOnExit covers the
                    // case where the delete fails.
                    file.delete();
                    file.deleteOnExit();
                    
                }
                
            }
            
        }
        
	}
	
	/**
	 * Scans each component's global rules. When REG_DESTINO equals 1, the name goes to the JS
	 * list. Every other rule, including one without REG_DESTINO, has its name and REG_HASH stored
	 * in the map. A REG_DESTINO that is not an integer stops the whole pass.
	 */
	@SuppressWarnings("unchecked")
	private void processMakerFlowRules() throws Exception {

        if (extractedComponents != null) {
            
            XPath xPathServerRules = null;
            List<Element> rules = null;
            Element element = null;
            String ruleName = null, ruleHash = null;
            List<String> jsRulesName = new ArrayList<String>();
            
            for (Element component : extractedComponents) {
                
                xPathServerRules = XPath.newInstance("/fmaker/global/rules/rule");
                rules = (List<Element>) xPathServerRules.selectNodes(component);
                
                for (Element rule : rules) {
                    
                    XPath xpathRuleDestiny = XPath.newInstance("property[@name = 'REG_DESTINO']");
                    Element ruleDestinationElement = Element.class.cast(xpathRuleDestiny.selectSingleNode(rule));
                    
                    if ((ruleDestinationElement != null) && (Integer.parseInt(ruleDestinationElement.getTextTrim()) == 1)) {
                        
                        xPathServerRules = XPath.newInstance("property[@name = 'REG_NOME']");
                        element = (Element) xPathServerRules.selectSingleNode(rule);
                        ruleName = element.getTextTrim();                        
                        // Each JS rule name is added twice: once as written and once in reduced
                        // form.
                        jsRulesName.add(ruleName);
                        jsRulesName.add(Functions.reduceVariable(ruleName));
                        
                    } else {
                        
                        //Essa regra deve ser compilada como classe.
                        xPathServerRules = XPath.newInstance("property[@name = 'REG_NOME']");
                        element = (Element) xPathServerRules.selectSingleNode(rule);
                        ruleName = element.getTextTrim();
                        
                        xPathServerRules = XPath.newInstance("property[@name = 'REG_HASH']");
                        element = (Element) xPathServerRules.selectSingleNode(rule);
                        ruleHash = element.getTextTrim();
                        
                        this.rulesHashMap.put(ruleName, ruleHash);
                        
                    }
                    
                }
                
            }
            
            // Set once after all components are scanned, even when the list is empty.
            sys.getJSManager().setMakerFlowRules(jsRulesName);
            
        }
        
	}
	
	/**
	 * Creates JS rules from all components first, without overwriting. Then, per component, it
	 * creates forms with overwrite, then images, then server rules. Errors are logged and not
	 * rethrown.
	 */
	@SuppressWarnings("unchecked")
    public void compile() {

		XPath xPath = null;
		boolean isOverwrite = true;
		
		try {
			
				// The assignment inside the argument passes its new value, so false is passed here
				// and true for the forms below.
				sys.createJSXMLRulesFromFileList(extractedComponents, isOverwrite = false);

            for (Element component : extractedComponents) {
                    
                xPath = XPath.newInstance("/fmaker/system/form");
                sys.createXMLForms(xPath.selectNodes(component), isOverwrite = true);
                
                xPath = XPath.newInstance("/fmaker/global/images/image");
                sys.createImagesFromFile(xPath.selectNodes(component));
                
                xPath = XPath.newInstance("/fmaker/global/rules/rule");
                sys.createServerXMLRules(xPath.selectNodes(component), false);
            
            }
			
		} catch(Exception e) {

			logger.error("SYSTEM", sys.getCode(), Functions.handleUserErrorMessage(e, this.sys.getResources()), e);
			
		} finally {
			
			//Libera os componentes extraídos quando o sistema
			//não é usado para geração de código.
			if (!sys.isForCodeGeneration()) {
			    // compileServerRules iterates these elements, so it needs them kept; that happens
			    // only when the system is for code generation.
			    extractedComponents = null;
			}
			
		}
		
	}
	
	/**
	 * Creates only the server rules from each component and always drops the elements afterwards.
	 */
	@SuppressWarnings("unchecked")
    public void compileServerRules() {

        XPath xPath = null;
        
        try {
            
            for (Element component : extractedComponents) {
                
                xPath = XPath.newInstance("/fmaker/global/rules/rule");
                sys.createServerXMLRules(xPath.selectNodes(component), false);
                
            }
            
        } catch(Exception e) {

            logger.error("SYSTEM", sys.getCode(), Functions.handleUserErrorMessage(e, this.sys.getResources()), e);
            
        } finally {
            
            extractedComponents = null;
            
        }
        
    }
    
    /**
     * Returns null for rules with REG_DESTINO 1 and for unknown names.
     */
    public String getRuleHash(String ruleName) {
        
        return this.rulesHashMap.get(ruleName);
        
    }
    
    /**
     * Returns the JS function name for a reduced label, or null when the label is absent; for
     * example, the reduced form of "Timer - Obter Horário" gives "ebfTimerGetTime".
     */
    public static String getRealFunctionName(String name) {
        
        if (JOBRules.get(name) == null) {
            
            return null;
            
        } else {
            
            return JOBRules.getString(name);
            
        }
        
    }

}
