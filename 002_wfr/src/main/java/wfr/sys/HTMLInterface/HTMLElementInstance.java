package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * Creates the element for a chart or series component in place of HTMLChart / HTMLSerie, once
 * registered through HTMLElementFactory.setClassChart / setClassSerie.
 */
public interface HTMLElementInstance {

	HTMLElement newInstance(HTMLInterface htmi, WFRData data, WFRSystem sys, WFRComponent c, ResultSet rs, PrintWriter out) throws Exception;
}
