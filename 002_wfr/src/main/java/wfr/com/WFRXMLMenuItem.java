/*
 * Builds a menu item and its subtree from XML menu elements, taking the code from the MNU_CODIGO
 * attribute and the description and image from properties. When FRM_CODIGO is non-zero, the
 * matching form is built and registered with the system. Child menu elements become separators or,
 * recursively, further menu items.
 */
package wfr.com;

import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

import wfr.database.DBConnection;

public class WFRXMLMenuItem extends WFRMenuItem {

	public WFRXMLMenuItem(Element eItem, WFRSystem system, DBConnection dbconnection) throws Exception {
		super(system);
		db = dbconnection;
		code = eItem.getAttributeValue("MNU_CODIGO");
		description=getString(eItem, "MNU_DESCRICAO");
		image = new WFRImage(system, dbconnection, getInt(eItem, "IMG_CODIGO"));
		if (getInt(eItem, "FRM_CODIGO") != 0) {
			Element fItem;
			// Searches the whole document for a form under system whose FRM_CODIGO attribute
			// matches; with no match the item has no form and the system is not told.
			fItem = (Element) XPath.newInstance("//system/form[@FRM_CODIGO = " + getInt(eItem,"FRM_CODIGO") + "]").selectSingleNode(eItem.getDocument());
			if (fItem != null) {
				form = new WFRXMLForm(system, dbconnection, fItem);
				system.addForm(form,this);
			}
		}
		createSubMenus(eItem.getChildren("menu"));
	}
	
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
	 * Unlike WFRXMLForm there is no GUID fallback; missing or blank text gives 0, which skips the
	 * form lookup, and non-numeric text throws NumberFormatException.
	 */
	private int getInt(Element e, String attribute) {
		int r = 0;
		String value = getString(e, attribute);
		if (value != null && value.trim().length() > 0) {
			r = Integer.parseInt(value);
		}
		return r;
	}
	

	private void createSubMenus(List<Element> subMenusInfo) throws Exception {
		for (int i=0, max=subMenusInfo.size(); i<max; i++) {
			Element eItem = subMenusInfo.get(i);
			// MNU_SEPARADOR equal to S, ignoring case, makes a separator; any other value or none
			// recurses into a full menu item.
			if (getString(eItem, "MNU_SEPARADOR") != null && getString(eItem, "MNU_SEPARADOR").compareToIgnoreCase("S") == 0) {
				subMenus.add(new WFRMenuSeparator());
			} else {
				subMenus.add(new WFRXMLMenuItem(eItem, system, db));
			}
		}
	}
}
