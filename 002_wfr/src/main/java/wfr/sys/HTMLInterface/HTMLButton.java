/*
 * Renders a button component as client-side JavaScript and builds the click command that opens
 * another form filtered by the current record. designJsObject prints a constructor call with
 * position, description and an optional gallery image URL, then calls doFilterEvent.
 * getGridShowValue builds the same button as a grid cell expression. innerHTML attaches the click
 * handlers to an already rendered button. The inherited onClick collection is shared state:
 * processEvents and doFilterEvent append to it, and getGridShowValue clears it before each cell.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Settings;

public class HTMLButton extends HTMLElement {

	private static final long serialVersionUID = -7103713876894782942L;

	/**
	 * Read once in the constructor from the advanced property "Grade:OtimizarComponentes". When
	 * true, each grid cell calls the grid's clickCmd with component code, row and column instead
	 * of embedding the full click command.
	 */
	private boolean optmizeGridComponents;
	
	public HTMLButton(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
		
		optmizeGridComponents = Functions.stringToBoolean(sys.getAdvancedProperty("Grade:OtimizarComponentes"));
	}

	@Override
	public void setPrintWriter(PrintWriter out) {
		super.setPrintWriter(out);
	}

	@Override
	public void designJsObject() throws Exception {		
		StringBuilder sb = new StringBuilder();
		sb.append("d.c_").append(component.getCode()).append(" = new ").append(this.getClass().getSimpleName()).append("('");
		sb.append(component.getForm().getSystem().getCode()).append("', ");
		sb.append(component.getForm().getCode()).append(", ");
		sb.append(component.getCode()).append(", ");
		// Absolute geometry is sent only when the CSS style property holds nothing but whitespace.
		// For example, "  " becomes "" after replaceAll and coordinates are used. Otherwise four
		// nulls are sent.
		if(component.getProperty(ComponentProperty.ESTILO_CSS).replaceAll("\\s+", "").isEmpty()) {
			sb.append(getX()).append(", ");
			sb.append(getY()).append(", ");
			sb.append(getWidth()).append(", ");
			sb.append(getHeight()).append(", '");
		} else {
			sb.append("null").append(", ");
			sb.append("null").append(", ");
			sb.append("null").append(", ");
			sb.append("null").append(", '");
		}
		sb.append(Functions.stringToJs(component.getDescription())).append("'");
		
		// An image value of "" or "0" means no image. Any other value is URL-encoded and passed as
		// the guid parameter of the gallery stream URL.
		if(component.getProperty(ComponentProperty.IMAGEM).length() > 0 && 
		   !component.getProperty(ComponentProperty.IMAGEM).equals("0")) {
			sb.append(", 'openImageStreamFromGalery.do?sys=" + sys.getCode() + "&formID=" + component.getForm().getCodeStr() + "&guid=" + URLEncoder.encode(component.getProperty(ComponentProperty.IMAGEM), Settings.CHARSET) + "'");
		} else {
			sb.append(", ''");
		}
		
		sb.append(");");
		
		out.println(sb);
				
		// Runs after the constructor line is printed. It only adds a command to onClick and prints
		// nothing itself.
		doFilterEvent();
	}

	@Override
	protected void setZIndexJS() {}
	
	@Override
	public String getGridShowValue(HTMLElement grid, int row, int col) {
		// Declared outside the try so the fallback expression can still include it. If the failure
		// comes before assignment, string concatenation writes the literal null.
		String imgTag = null;
		try {
			
			if(component.getProperty(ComponentProperty.IMAGEM).length() > 0 && 
			   !component.getProperty(ComponentProperty.IMAGEM).equals("0")) {
				String imgGuid = URLEncoder.encode(component.getProperty(ComponentProperty.IMAGEM), Settings.CHARSET);
				
				imgTag = "'openImageStreamFromGalery.do?sys=" + sys.getCode() + "&formID=" + component.getForm().getCodeStr() + "&guid=" + imgGuid + "'";
			} else {
				imgTag = "null";
			}
			
			// The same element instance renders every row, so without clearing, commands from
			// earlier rows would pile up in this cell's click.
			onClick.clear();

			processEvents();			
			doFilterEvent();
			
			String onClick;
			
			if(optmizeGridComponents) {
				onClick = "d.c_" + grid.getComponent().getCode() + ".clickCmd(" + component.getCode() + ", " + row + ", " + col + ")";
			} else {
				onClick = getGridClickCommand(grid, row, col);				
			}
			
			return "d.c_" + grid.getComponent().getCode() + ".gridButton('" + onClick + "', " + component.getCode() + ", " + imgTag + ", " + getGridJSONProperties() + ")";
		} catch(Exception e) {
			e.printStackTrace();
			// On failure the grid still gets a button expression, with null click and code, so the
			// cell renders.
			return "d.c_" + grid.getComponent().getCode() + ".gridButton(null, null, " + imgTag + ", " + getGridJSONProperties() + ")";
		}
	}
  
	public void doFilterEvent() throws Exception {
		if(!isReadOnly() && isEnabled()) {
			// The && chain stops at an empty code, so parseInt never sees "". A non-numeric code
			// throws NumberFormatException to the caller. A record must exist and not be in insert
			// mode.
			if(component.getProperty(ComponentProperty.CODIGO_FORM).length() > 0 &&
					   Integer.parseInt(component.getProperty(ComponentProperty.CODIGO_FORM)) > 0 && 
					   data.hasData(rs) && !data.isInInsert(rs)) {
				WFRForm frm = sys.getForm(component.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
				
				String parameters = component.getProperty(ComponentProperty.PARAMETROS);
				
				String c = null;
				
				// With no parameters the filter stays null and the form opens unfiltered.
				// Otherwise the parameters are parsed against the current row and their field
				// types are aligned to the target form.
				if(parameters.length() > 0) {
					Criteria criteria = data.parseFilter(rs, parameters, request, false);
					criteria.updateFieldsType(frm);
					c = criteria.toString();
				}
				
				c = HTMLForm.getFormOpenCommand(frm, c);
				
				onClick.add(c);
			}
		}
	}
	
	@Override
	public void innerHTML(WFRPrintWriter out, String uid) throws Exception {
		// Read-only or disabled buttons get no click handler at all.
		if(!isReadOnly() && isEnabled()) {
			processEvents();			
			doFilterEvent();
			doInnerJsEvent("setOnClick", onClick);
		}
	}
}
