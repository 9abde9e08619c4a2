/*
 * Decides whether a predefined action button is shown, starting from the base visibility and then
 * applying its "AcoesPreDefinida" property and the user's access type.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Map;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLActionButton extends HTMLMakerFlowComponent {

	private static final long serialVersionUID = -6154862402039655282L;

	public HTMLActionButton(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter pw) throws Exception {
		super(htmli, data, sys, com, rs, pw);
	}

	@Override
	protected boolean isJavascriptComponent() {
		return true;
	}
	
	@Override
	protected boolean isVisible() {
		Boolean visible = super.isVisible();
		if (visible) {
			Map<String,Object> properties = this.getComponentProperties();
			String acoesPreDefinida = properties.containsKey("AcoesPreDefinida") ? properties.get("AcoesPreDefinida").toString() : "";
			// The administrative actions listed here, including the three mode switches, need a
			// root manager or a manager. Any other value, including a missing property read as "",
			// keeps the base result.
			visible = acoesPreDefinida.equalsIgnoreCase("Grupos") || acoesPreDefinida.equalsIgnoreCase("Usuarios") || acoesPreDefinida.equalsIgnoreCase("LOG") || acoesPreDefinida.equalsIgnoreCase("ExecutarScriptSQL") || acoesPreDefinida.equalsIgnoreCase("RecarregarSistema") || acoesPreDefinida.equalsIgnoreCase("ConfigurarConexoesAdicionais") || acoesPreDefinida.equalsIgnoreCase("ModoNormal") || acoesPreDefinida.equalsIgnoreCase("ModoProjeto") || acoesPreDefinida.equalsIgnoreCase("ModoGerente") ? (this.htmli.isRootManager() || this.htmli.isManager()) : true;
			// ModoNormal is hidden when access is NORMAL, ModoGerente when access is DEVELOPMENT
			// or PERMISSION, and ModoProjeto when access is PERMISSION. For example, a manager
			// with NORMAL access does not see ModoNormal.
			visible = visible && (acoesPreDefinida.equalsIgnoreCase("ModoNormal") ? this.htmli.getAccess() != AccessType.NORMAL : true); 
			visible = visible && (acoesPreDefinida.equalsIgnoreCase("ModoGerente") ? this.htmli.getAccess() != AccessType.DEVELOPMENT : true); 
			visible = visible && (acoesPreDefinida.equalsIgnoreCase("ModoGerente") || acoesPreDefinida.equalsIgnoreCase("ModoProjeto") ? this.htmli.getAccess() != AccessType.PERMISSION : true); 
		}
		return visible;
	}
}
