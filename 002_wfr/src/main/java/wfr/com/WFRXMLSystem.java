/*
 * A WFRSystem built from a WFREFile whose factory and lookup overrides supply empty lists, return
 * null or do nothing, so no data types, dictionary, forms, menus, parameters, reports or actions
 * come from these methods. The one override with effect, updateSubconection, rewrites a connection
 * entry in an XML properties file named after the runtime class and kept in its class folder.
 */
package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;

public class WFRXMLSystem extends WFRSystem 
{
	private static final long serialVersionUID = 5232477742527221518L;

	public WFRXMLSystem(WFREFile f) throws Exception {
		super(f);
	}

	@Override
    protected List<WebrunProperties> createSystemDataTypes() throws Exception {
        // The list factories return empty lists rather than null, so callers that iterate them
        // simply get nothing.
        return new ArrayList<WebrunProperties>();
    }

    @Override
    protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
        return new ArrayList<WebrunProperties>();
    }

    protected void createSystemParameters() throws Exception {
        return;
    }

	@Override
    protected List<WFRForm> createFormList() throws Exception {
		return new ArrayList<WFRForm>();
	}

	@Override
    protected List<WFRMenu> createSystemMenus(DBConnection dbconnection) throws Exception {
		return new ArrayList<WFRMenu>();
	}

    protected WFRComponent createSystemComponent() throws Exception {
        return null;
    }

	/**
	 * loadForm, getReport, getForm and the action and property getters return null, so callers
	 * must handle null.
	 */
	@Override
    protected WFRForm loadForm(DBConnection dbConnection, String code) throws Exception {
		return null;
	}

	@Override
    public void reloadForm(String code, DBConnection con) throws Exception {
	}

	@Override
    public void reloadReport(String code) throws Exception {
	}

    @Override
    public WFRReport getReport(String code, DBConnection dbconnection) throws Exception {
        return null;
    }

	@Override
    public WFRForm getForm() {
		return null;
	}

	@Override
    public Map<String,List<WFRAction>> getAllActions() {
		return null;
	}

	@Override
    public String getProperty(ComponentProperty description) {
		return null;
	}

	@Override
    public List<WFRAction> getActions(String event) {
		return null;
	}

    @Override
    protected void createSystemProperties() throws Exception {
    }

	/**
	 **********************************************************************************************************************
	 * Grava o WFRE da subconexao informada no XML de propriedades do sistema
	 * @param connectionNumber
	 * @param connectionKey
	 * @param wfreFile
	 * @param isExternalUser - quando verdadeiro, nada e alterado
	 * @throws Exception
	 **********************************************************************************************************************
	 */
	@Override
    public void updateSubconection(Integer connectionNumber, String connectionKey, WFREFile wfreFile, Boolean isExternalUser) throws Exception {
		// For external users nothing is read or written; a null flag throws NullPointerException
		// on unboxing.
		if (!isExternalUser) {
			// The file sits in the class folder and takes the runtime class's simple name, for
			// example WFRXMLSystem.xml for this class.
			String xmlWebrunFullPath = Functions.classFolder(this.getClass()) + File.separator + this.getClass().getSimpleName() + ".xml";
			Document document = new SAXBuilder().build(xmlWebrunFullPath);
			// With connectionNumber 2 the key is Conexao2WFRE; the first PROPERTY under PROPERTIES
			// with that KEY gets the Base64 WFRE text, and a missing key throws before anything is
			// written.
			String property = "Conexao" + connectionNumber + "WFRE";
			Element eProperties = (Element) XPath.newInstance("PROPERTIES/PROPERTY[@KEY = '" + property + "']").selectSingleNode(document);
			if (eProperties != null) {
				eProperties.setText(wfreFile.getBase64WFRE());
			} else {
				throw new WFRException(ExceptionMessage.ERROR_SUBCONNECTION_NOT_FOUND);
			}
			// The whole document is written back to the same path it was read from.
			Functions.documentToXMLFile(document, xmlWebrunFullPath);
		}
	}
}
