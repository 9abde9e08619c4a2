/*
 * Builds a form definition from an XML form element, reading its properties from named property
 * children and its components from component children. It can be built from a file path, using the
 * root's form child, from an element, or from an element plus an autodeploy flag stored under
 * AUTODEPLOY_FORM. Each constructor sets db, sys, resources and element before
 * createFormProperties runs, because the helpers read them. updateLog changes only the in-memory
 * element.
 */
package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRXMLForm extends WFRForm {
	private static final long serialVersionUID = 8576098794966250779L;
	private static Logger logger = Logger.getLogger(WFRXMLForm.class); 
		
	/**
	 * The form element; every property lookup queries its property children.
	 */
	private Element element;
	private boolean isAutodeployForm = false;	
	
	/**
	 * Builds from the form child of the file's root. Parse or build errors are logged and
	 * rethrown to the caller.
	 */
	public WFRXMLForm(WFRSystem system, DBConnection dbconnection, String xmlFile) throws Exception {
		db = dbconnection;
		sys = system;
		resources = sys.getResources();
		this.isAutodeployForm = false;
		SAXBuilder builder = null;
		Document doc = null;
		try {
			builder = new SAXBuilder();
			doc = builder.build(new File(xmlFile));		
			element = doc.getRootElement().getChild("form");
			create(createFormProperties());
		} catch (Exception e) {
			logger.error("SYSTEM", sys.getCode(), e);
			throw e;
		}
	}
	
	public WFRXMLForm(WFRSystem system, DBConnection dbconnection, Element e) throws Exception {
		db = dbconnection;
		sys = system;
		element = e;
		this.isAutodeployForm = false;
		resources = sys.getResources();
		formProperties = createFormProperties();
		create(formProperties);
	}
	
	/**
	 *************************************************************************************************************
	 * Construtor que permite indicar se o formulario foi adicionado via autodeploy
	 * @param system
	 * @param con
	 * @param e
	 * @param isAutodeployForm
	 * @throws Exception
	 *************************************************************************************************************
	 */
	public WFRXMLForm(WFRSystem system, DBConnection con, Element e, boolean isAutodeployForm) throws Exception {
		this.db = con;
		this.sys = system;
		this.element = e;
		this.isAutodeployForm = isAutodeployForm;
		resources = this.sys.getResources();
		formProperties = createFormProperties();
        create(formProperties);
	}	
	
	/**
	 * Returns the text of the first property child whose name attribute equals attribute, or null
	 * when there is none; any XPath error is treated the same as a missing property.
	 */
	private String getString(Element e, String attribute) {
		Element n;
		String r = null;
		try {
			n = (Element) XPath.newInstance("property[@name = '" + attribute + "']").selectSingleNode(e);
			if (n != null) {
				r = n.getValue();
			}
		} catch (Exception ex) {
			r = null;
		}
		return r;
	}	
	
	/**
	 * Numeric text is parsed directly, so "12" gives 12. Anything else, including null or blank,
	 * goes to sys.getGuidCode as a GUID.
	 */
	private int getInt(Element e, String attribute) {
		int r = 0;
		String value = getString(e, attribute);
		if (value != null && value.trim().length() > 0 && Functions.isNumeric(value)) {
			r = Integer.parseInt(value);
		} else {
			r = sys.getGuidCode(value);
		}		
		return r;
	}	

	@SuppressWarnings("unchecked")
	protected void createComponents(Element root) throws Exception {
		tabs = new HashMap<String,WFRTab>();
		List<Element> u = root.getChildren("component");
		int max = u.size();
		for (int i = 0; i < max; i++) {
			Element e = u.get(i);
			WFRComponent c = new WFRXMLComponent(this, e);
			boolean valido = true;
			if (c.getProperty(ComponentProperty.CONDICAO_CRIACAO).length() > 0) {
				ResultSet rs = null;
				try {
					rs = db.getResultSet(c.getProperty(ComponentProperty.CONDICAO_CRIACAO), 1);
					valido = rs.next();
				} catch (Exception ex) {
					valido = false;
				} finally {
					// Closes the result set on every path, including after an exception.
					DBConnection.close(rs);
				}
			}
			if (valido) {
				ownComponents.add(c);
				addComponent(c, c.getProperty(ComponentProperty.ABA));
			}
		}
	}	
	
	@Override
	@SuppressWarnings("unchecked")
	protected List<WFRComponent> createComponentsList() throws Exception {
		ArrayList<WFRComponent> componentList = new ArrayList<WFRComponent>();
		ArrayList<Element> components = new ArrayList<Element>(element.getChildren("component"));
		components.trimToSize();
		int max = components.size(); 
		for (int i = 0; i < max; i++) {
			Element e = components.get(i);
			componentList.add(new WFRXMLComponent(this, e));
		}
		componentList.trimToSize();
		return componentList;
	}
	
	@Override
	protected WebrunProperties createFormProperties() throws Exception {
		WebrunProperties formProperties = new WebrunProperties();
		// CODE is the system's numeric code for the FRM_GUID attribute; if that attribute is
		// missing, JDOM's getAttribute returns null and construction fails here.
		formProperties.put("CODE", sys.getGuidCode(element.getAttribute("FRM_GUID").getValue()));
		formProperties.put("FRM_GUID",element.getAttribute("FRM_GUID").getValue());
		formProperties.put("FRM_DESCRICAO",getString(element, "FRM_DESCRICAO"));
		formProperties.put("IMG_INCLUIR", getInt(element, "IMG_INCLUIR"));
		formProperties.put("IMG_ALTERAR", getInt(element, "IMG_ALTERAR"));
		formProperties.put("IMG_EXCLUIR", getInt(element, "IMG_EXCLUIR"));
		formProperties.put("IMG_GRAVAR", getInt(element, "IMG_GRAVAR"));
		formProperties.put("IMG_CANCELAR", getInt(element, "IMG_CANCELAR"));
		formProperties.put("IMG_ATUALIZAR", getInt(element, "IMG_ATUALIZAR"));
		formProperties.put("IMG_UTILITARIO", getInt(element, "IMG_UTILITARIO"));
		formProperties.put("IMG_SAIR", getInt(element, "IMG_SAIR"));
		formProperties.put("IMG_IMPRIMIR", getInt(element, "IMG_IMPRIMIR"));
		formProperties.put("IMG_AJUDA", getInt(element, "IMG_AJUDA"));
		formProperties.put("IMG_PROXIMO", getInt(element, "IMG_PROXIMO"));
		formProperties.put("IMG_ULTIMO", getInt(element, "IMG_ULTIMO"));
		formProperties.put("IMG_PRIMEIRO", getInt(element, "IMG_PRIMEIRO"));
		formProperties.put("IMG_ANTERIOR", getInt(element, "IMG_ANTERIOR"));

		// IMG_LOG, IMG_GRAVAR_MAIS and IMG_VALORES_PADRAO are put only when non-blank, while the
		// other image keys always get whatever getInt yields.
		String logs = getString(element, "IMG_LOG");
		if (logs!=null && logs.trim().length()>0) formProperties.put("IMG_LOG", getInt(element, "IMG_LOG"));

		String gravarMais = getString(element, "IMG_GRAVAR_MAIS");
		if (gravarMais != null && gravarMais.trim().length() > 0) formProperties.put("IMG_GRAVAR_MAIS", getInt(element, "IMG_GRAVAR_MAIS"));
		
		String valoresPadrao = getString(element, "IMG_VALORES_PADRAO");
		if (valoresPadrao != null && valoresPadrao.trim().length() > 0) formProperties.put("IMG_VALORES_PADRAO", getInt(element, "IMG_VALORES_PADRAO"));

		formProperties.put("FRM_POSICAOX", getInt(element, "FRM_POSICAOX"));
		formProperties.put("FRM_POSICAOY", getInt(element, "FRM_POSICAOY"));
		formProperties.put("FRM_TAMANHO", getInt(element, "FRM_TAMANHO"));
		formProperties.put("FRM_ALTURA", getInt(element, "FRM_ALTURA"));
		// These string properties are null when the matching property child is absent.
		formProperties.put("FNT_SQLSELECT", getString(element, "FNT_SQLSELECT"));
		formProperties.put("FNT_CAMPOGRADE", getString(element, "FNT_CAMPOGRADE"));
		formProperties.put("FNT_CAMPOPESQUISA", getString(element, "FNT_CAMPOPESQUISA"));
		formProperties.put("FNT_CAMPOCHAVE", getString(element, "FNT_CAMPOCHAVE"));
		formProperties.put("FNT_SQLUPDATE", getString(element, "FNT_SQLUPDATE"));
		formProperties.put("FNT_SQLDEFAULT", getString(element, "FNT_SQLDEFAULT"));
		formProperties.put("FRM_LOG", getString(element, "FRM_LOG"));
		formProperties.put("FonteDeDados", getString(element, "FonteDeDados"));
		formProperties.put("AUTODEPLOY_FORM", this.isAutodeployForm);
		return formProperties;
	}
	
	/**
	 *******************************************************************************************
	 * Atualiza a propriedade FRM_LOG apenas no elemento XML do formulario
	 * @param enable
	 * @param con
	 * @throws Exception
	 *******************************************************************************************
	 */
	@Override
    protected void updateLog(boolean enable, DBConnection con) throws Exception {
		Element f;
		// Only the FRM_LOG text in the element becomes S or N; if no such property exists, nothing
		// changes.
		f = (Element) XPath.newInstance("property[@name = 'FRM_LOG']").selectSingleNode(element);
		if (f != null) {
			f.setText((enable ? "S" : "N"));
		}
	}
}
