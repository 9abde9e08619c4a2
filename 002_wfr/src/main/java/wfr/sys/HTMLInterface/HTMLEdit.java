/*
 * Renders a text-box component as script statements on the client object `d.c_<code>`. The
 * constructor first decides whether the box is a date box or a numeric box. `designJsObject` then
 * writes the length, alignment, date, password, placeholder and completion settings. `innerHTML`
 * adds the starting month and year for editable date boxes before the inherited rendering. Both
 * methods read the two flags, so the flags are only valid once construction finishes.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLEdit extends HTMLElement {

	private static final long serialVersionUID = -2719943154148344760L;
	private boolean isDate = false;
	private boolean isNumeric = false;

	public HTMLEdit(HTMLInterface htmi, WFRData wfrd, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmi, wfrd, sys, component, rs, out);

		// Only a single-field component with a first data field is checked; either a date data
		// type or an SQL type of DATE marks it as a date.
		if (!component.isMultipleField() && component.getDataFields() != null && component.getDataFields()[0] != null) {
			this.isDate = component.getDataFields()[0].getDataType().isDate() || component.getSQLTypeProperty() == Types.DATE;
		}

		// A content type of 2 forces date handling even when the data field is not a date.
		if (this.contentType == 2) {
			this.isDate = true;
		}

		this.isNumeric = this.isNumeric() || this.contentType == 1;
	}

	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();

		boolean maxlengthDefined = false;

		// An explicit positive maximum length wins; text that is not an integer makes parseInt
		// throw and ends the method.
		String sMaxLength = this.com_2.getProperty(ComponentProperty.TAMANHO_MAXIMO);
		if (sMaxLength != null && sMaxLength.trim().length() > 0) {
			int iMaxLength = Integer.parseInt(sMaxLength.trim());
			if (iMaxLength > 0) {
				maxlengthDefined = true;
				this.out.println("d.c_" + this.com_2.getCode() + ".maxlength = " + iMaxLength + ";");
			}
		}

		// The data field size is a fallback used only when no positive explicit length was
		// written; for example, an empty property and a field size of 40 give maxlength = 40.
		if (!maxlengthDefined && this.com_2.isDBAware() && !this.com_2.isMultipleField() && this.com_2.getDataFields() != null && this.com_2.getDataFields()[0] != null) {
			if (this.com_2.getDataFields()[0].getDataType().getSize() > 0) {
				this.out.println("d.c_" + this.com_2.getCode() + ".maxlength = " + this.com_2.getDataFields()[0].getDataType().getSize() + ";");
			}
		}

		if (this.isNumeric) {
			this.out.println("d.c_" + this.com_2.getCode() + ".align = 'right';");
		}

		if (this.isDate) {
			this.out.println("d.c_" + this.com_2.getCode() + ".type = 2;");
			this.out.println("d.c_" + this.com_2.getCode() + ".model = '" + this.com_2.getProperty(ComponentProperty.MODELO) + "';");
		}

		if (this.com_2.isPassword()) {
			this.out.println("d.c_" + this.com_2.getCode() + ".password = true;");
		}

		// The placeholder is escaped for a script string, and an all-blank placeholder writes
		// nothing.
		String placeholder = this.com_2.getPlaceholder().trim();
		if (placeholder.length() > 0) {
			this.out.println("d.c_" + this.com_2.getCode() + ".placeholder = '" + Functions.stringToJs(placeholder) + "';");
		}

		String list = this.com_2.getProperty(ComponentProperty.LISTA_AUTO_COMPLETAR);
		if (list.length() > 0) {
			this.out.println("d.c_" + this.com_2.getCode() + ".datalist = '" + list + "';");
		}

		this.out.println("d.c_" + this.com_2.getCode() + ".autocomplete = " + this.com_2.getPropertyAsBool(ComponentProperty.AUTO_COMPLETAR, true) + ";");

		// Classic date mode is a system-wide advanced setting; it is trimmed and lowercased before
		// conversion and defaults to "false".
		this.out.println("d.c_" + this.com_2.getCode() + ".classic = " + Functions.stringToBoolean(this.sys.getAdvancedProperty("CaixaDeTexto:Data:ModoClassico", "false").trim().toLowerCase()) + ";");

	}

	/**
	 * Returns the field's date, or the current date when the value is empty, the column is null,
	 * or the component spans several fields. Plain fields read the column straight from the result
	 * set. Encrypted fields, or calls without a result set, parse the shown text with the resource
	 * date pattern.
	 */
	private Calendar date() throws Exception {
		Calendar cal = Calendar.getInstance();
		Object value = this.getValue();
		if (value != null && value.toString().length() > 0) {
			if (this.rs != null && !this.com_2.isCrypt()) {
				java.sql.Date date = (this.com_2.isMultipleField() ? null : this.rs.getDate(this.com_2.getFields()[0]));
				if (date != null) {
					cal.setTime(new java.util.Date(date.getTime()));
				}
			} else {
				DateFormat formatter = new SimpleDateFormat(this.getResources().getDatePattern());

				java.util.Date date = null;

				try {
					date = formatter.parse(this.getShowValue());
				} catch (Exception e) {
				}

				// An unparsable value keeps the current date
				if (date != null) {
					cal.setTime(date);
				}
			}
		}

		return cal;
	}

	@Override
	public void innerHTML(WFRPrintWriter out, String value) throws Exception {

		if (this.com_2.isDBAware()) {
			if (this.isDate && !this.isReadOnly()) {
				Calendar cal = date();

				// Calendar.MONTH is zero-based, so January is sent as 0.
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);

				this.out.println("d.c_" + this.com_2.getCode() + ".setMonth(" + month + ");");
				this.out.println("d.c_" + this.com_2.getCode() + ".setYear(" + year + ");");

			}

			super.innerHTML(out, value);
		}
	}
}
