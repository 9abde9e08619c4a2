/*
 * Renders the filter page of a report and generates the report file from the submitted filter
 * values. The design methods write an HTML page whose form posts back to reportOpen.do. They draw
 * the report form's elements as JavaScript, either as visible filter controls or as hidden inputs
 * prefilled from the session, the filter parameter or a result-set row. openReport builds a Params
 * string from the request, or from stored parameters when a GUID is given, plus a Sort string.
 * createReport then generates the report in one of three ways: it opens it locally through a
 * browser script, runs it in-process, or calls a remote report server over HTTP. For PDF output,
 * openReport streams the generated file back as an attachment.
 */
package wfr.sys.HTMLInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.owasp.encoder.Encode;

import wfr.com.ReportSubconnectionData;
import wfr.com.ReportSubconnectionFactory;
import wfr.com.ReportSubconnectionMemoryData;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * A single instance serves one report and writes its HTML and script to the PrintWriter given at
 * construction. The instance keeps the HTMLForm built by design, so design must run before any
 * code that relies on htmlForm.
 */
public class HTMLReport {
	private static Logger logger = Logger.getLogger(HTMLReport.class);

	/**
	 * Receives all page markup and script. The PDF download in openReport writes to the servlet
	 * output stream instead, through a local variable with the same name.
	 */
	private PrintWriter out = null;

	private WFRReport report;

	/**
	 * May be null. getFile and createReport then fall back to htmli or to the system's own file.
	 */
	private WFRData data;

	/**
	 * May be null. The constructor then skips the permission check, and createReport treats
	 * development mode as off. Other methods call htmli without checking it, such as the logging
	 * in format, unzip and getServer, and openReport's use of getUser.
	 */
	private HTMLInterface htmli;

	private HTMLForm htmlForm;
	
	/**
	 * Name of the panel that holds the filter controls. design looks it up on the form and creates
	 * it under this name when it is absent.
	 */
	public static final String ReportContainerName = "ReportContainer";

	/**
	 * Access is checked once, here, and only when an interface is supplied. The report is refused
	 * if it is not visible, not enabled, or read-only. For example, a visible and enabled but
	 * read-only report still throws ERROR_DENIED_ACCESS.
	 */
	public HTMLReport(HTMLInterface _htmli, WFRData _data, WFRReport _report, PrintWriter _out) throws Exception {
		htmli = _htmli;
		data = _data;
		out = _out;
		report = _report;

		if (htmli != null) {
			WFRAccessPermission ap = htmli.getSystem().getAccess().getReportPermission(htmli.getAcessUser(),
					report.getID());
			if (!ap.getVisible() || !ap.getEnabled() || ap.getReadOnly()) {
				throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
			}
		}
	}

	/**
	 * Designs the plain filter page without a result set, so design takes its rs == null branch.
	 */
	public void design(HttpServletRequest req) throws Exception {
		design(null, req);
	}

	/**
	 * Writes two hidden inputs as document.write statements inside the current script block. The
	 * value is encoded for an HTML attribute first and then for a JavaScript string, because it
	 * ends up inside a quoted JS literal that holds HTML. A null value becomes an empty string.
	 * The companion "<name>EnableControl" input carries the flag that getParams reads; when it is
	 * "true", getParams skips that component.
	 */
	private void createHiddenFilter(String filterName, String filterValue, boolean enableControl) throws Exception {
		out.println("document.write('<input name=\"" + filterName
				+ "\" type=\"hidden\" value=\"" + Encode.forJavaScript(Encode.forHtmlAttribute(filterValue != null ? filterValue : "")) + "\">');");
		out.println("document.write('<input name=\"" + filterName
				+ "EnableControl\" type=\"hidden\" value=\"" + enableControl + "\">');");
	}

	/**
	 * Builds the filter form from the report's form code, then writes the page top, the element
	 * script and the page bottom, in that order. The order matters because the script looks up the
	 * div opened by designTop. With rs null, every element becomes a visible control unless the
	 * session holds a filter for its field. With a result set, fields are prefilled as hidden
	 * inputs whenever a value can be found.
	 */
	public void design(ResultSet rs, HttpServletRequest req) throws Exception {
		htmlForm = new HTMLForm(htmli, report.getSystem(), String.valueOf(report.getForm().getCode()), data, out, "",
				false, false, false, req);

		designTop();

		WFRComponent containerComponent = null;

		// A container is only added when the form already has components. For a form with no
		// components, containerComponent stays null and every element is drawn directly into the
		// lay div.
		if (htmlForm.getWFRForm().getComponents() != null && htmlForm.getWFRForm().getComponents().size() > 0) {
			containerComponent = htmlForm.getWFRForm().getComponentByName(ReportContainerName);
			if (containerComponent == null) {
				try {
					// 'P' is the component kind passed to the factory. Any failure here is
					// rethrown as a WFRException so the page aborts before output continues.
					containerComponent = WFRComponent.getComponent(htmlForm.getWFRForm(), 'P');
				} catch (Exception ex) {
					throw new WFRException(ex);
				}

				containerComponent.setProperty(ComponentProperty.NOME, ReportContainerName);
				containerComponent.setProperty(ComponentProperty.POSICAO_X, WFRReport.ReportFormPadding.toString());
				containerComponent.setProperty(ComponentProperty.POSICAO_Y, WFRReport.ReportFormPadding.toString());
				containerComponent.setProperty(ComponentProperty.ALTURA, WFRReport.DefaultContainerHeight.toString());
				containerComponent.setProperty(ComponentProperty.TAMANHO, WFRReport.DefaultContainerWidth.toString());
				containerComponent.setProperty(ComponentProperty.NOME_CLASSE_CSS, "form-group p-3 p-sm-0");
				
				htmlForm.getWFRForm().addComponent(containerComponent, "01-Cadastro");
			}
		}

		// createElements must come before edit and getElements, because the element list read
		// below is produced here.
		htmlForm.createElements();

		htmlForm.edit();

		List cs = htmlForm.getElements();

		out.println("<script type=\"text/javascript\">");

		Resources r = report.getSystem().getResources();
		// Exposes the system's number and date formats to the page scripts as globals, so
		// client-side controls can parse and format values the same way the server does.
		out.println("var DECIMAL_POINT = \"" + r.getDecimalSymbols().getDecimalSeparator() + "\";");
		out.println("var GROUPING_POINT = \"" + r.getDecimalSymbols().getGroupingSeparator() + "\";");
		out.println("var DATE_PATTERN = \"" + r.getDatePattern() + "\";");
		out.println("var TIME_PATTERN = \"" + r.getTimePattern() + "\";");
		out.println("var DATE_TIME_PATTERN = \"" + r.getDateTimePattern() + "\";");

		out.println("var d = document;");
		// Works only because designTop has already written the lay div above this script.
		out.println("d.lay = d.getElementById(\"lay\");");

		List<String> dis = new ArrayList<String>();

		List formElements = htmlForm.getElements();

		String paraFiltro = req.getParameter("filter");

		// True only when useFormFields is present, non-empty and not "true". For example, "false"
		// or "0" set it, while a missing value or "true" leave it false. When set, result-set
		// values are not used to prefill hidden filters.
		boolean noFiltrarRelatorios = req.getParameter("useFormFields") != null
				&& !req.getParameter("useFormFields").equals("") && !req.getParameter("useFormFields").equals("true");

		// Compatibility mode needs both a result set and the advanced property
		// CompatibilidadeRelatoriosFiltrados equal to "1". It changes how missing columns and read
		// errors are handled below.
		boolean usarCompatibilidade = (rs != null && report.getSystem().getAdvancedProperty(
				"CompatibilidadeRelatoriosFiltrados").equals("1"));

		if (paraFiltro == null) {
			paraFiltro = "";
		}
		// The filter parameter is parsed as name=value pairs separated by ";". For example,
		// "CODIGO=5;UF=SP" gives a map with two entries. A missing parameter gives an empty map.
		Map<String, String> filtros = Functions.stringToMap(paraFiltro, ";", "=");

		HTMLElement htmlContainer = null;

		// If the container component exists on the form but has no matching HTML element,
		// containerComponent is cleared so later elements are drawn into lay instead.
		if (containerComponent != null) {
			htmlContainer = htmlForm.getElementByName(ReportContainerName);
			if (htmlContainer == null) {
				containerComponent = null;
			} else {
				htmlContainer.setHttpServletRequest(req);

				htmlContainer.designJs(false);

				out.println("d.c_" + containerComponent.getCode() + ".design(d.lay, true);");
			}
		}

		if (rs == null) {
			// Running total subtracted from the Y of later visible elements. Each field turned
			// into a hidden input adds 115, so after two hidden filters the next visible element
			// moves up by 230.
			int removerY = 0;

			for (int i = 0; i < formElements.size(); i++) {
				HTMLElement h = (HTMLElement) formElements.get(i);
				h.setHttpServletRequest(req);

				// The container itself was already drawn above, so it is skipped here to avoid
				// designing it twice.
				if (!h.getComponent().getName().contentEquals(ReportContainerName)) {

					if (containerComponent != null) {
						h.getComponent().setProperty(ComponentProperty.CONTAINER, containerComponent.getName());
					}

					// The field's default value is applied before the session check. It therefore
					// shows only on controls that stay visible.
					if (h.getComponent().getDataField() != null && 
							h.getComponent().getDataField().hasDefaultValue()) {
						h.setValue(h.getComponent().getDataField().getDefaultValue());
					}

					// Session filters are stored under "REPORT_FILTER_" plus the element's field.
					// A field that has one is fixed to that value and is not shown.
					if (req.getSession().getAttribute("REPORT_FILTER_" + h.getField()) != null) {
						createHiddenFilter(h.getName(), req.getSession().getAttribute("REPORT_FILTER_" + h.getField())
								.toString(), false);
						removerY += 115;
					} else {
						h.setY(h.getY() - removerY);
						
						if (h instanceof HTMLEdit) {
							h.setReport(true);
						}
					
						// designJs writes the element's script object before the design call below
						// references it as d.c_<code>.
						h.designJs(false);

						if (containerComponent != null) {
							out.println("d.c_" + h.getComponent().getCode()
									+ ".design($c('" + containerComponent.getName() + "').div, true);");
						} else {
							out.println("d.c_" + h.getComponent().getCode() + ".design(d.lay, true);");
						}

						boolean required = h.getComponent().isRequired();
						boolean showAll = ("true".equalsIgnoreCase(h.getComponent().getProperty(
								ComponentProperty.MOSTRAR_TODOS)));
						
						// Labels, containers and hidden elements get no enable control. A
						// non-required control gets one, with the argument true unless
						// MOSTRAR_TODOS is "true".
						if (!(h instanceof HTMLLabel) && !(h instanceof HTMLContainer) && !(h instanceof HTMLHidden)) {
							if (!required) {
								out.println("d.c_" + h.getComponent().getCode() + ".designEnableControl("
										+ !showAll + ");");
							}
						}
					}
				}
			}
		} else {
			int removerY = 0;

			// fieldsName records fields already handled, so a field shared by several components
			// is filled once. id records components named as another component's GROUP_WITH
			// partner; those are skipped.
			List<String> fieldsName = new ArrayList<String>();
			List<String> id = new ArrayList<String>();

			for (int i = 0; i < cs.size(); i++) {
				HTMLElement h = (HTMLElement) cs.get(i);

				h.setHttpServletRequest(req);

				if (!h.getComponent().getName().contentEquals(ReportContainerName)) {

					if (containerComponent != null) {
						h.getComponent().setProperty(ComponentProperty.CONTAINER, containerComponent.getName());
					}

					if (h.getComponent().getDataField() != null && 
							h.getComponent().getDataField().getDefaultValue() != null && 
							h.getComponent().getDataField().getDefaultValue().length() > 0) {
						h.setValue(h.getComponent().getDataField().getDefaultValue());
					}

					for (String fieldName : h.getComponent().getFields()) {
						// A "_copy" suffix is removed, so a copied field is matched against the
						// same filter key, session key and column as the original.
						String fn = fieldName.replace("_copy", "");

						boolean continueJS = false;

						if (h instanceof HTMLLabel || h instanceof HTMLHidden) {
							// do nothing
						} else {
							try {
								if (!fieldsName.contains(fn) && !id.contains(h.getComponent().getName())) {
									// A component grouped with another adds its partner's name to
									// id and skips the rest of this field. The partner is then
									// excluded when its own turn comes.
									if (h.getComponent().getProperty(ComponentProperty.GROUP_WITH).length() > 0) {
										id.add(h.getComponent().getProperty(ComponentProperty.GROUP_WITH));
										continue;
									}

									// A value from the filter parameter is written first. The
									// session and result-set chain below still runs for the same
									// field.
									if (filtros.containsKey(fn)) {
										createHiddenFilter(h.getName(), filtros.get(fn), false);
									}

									// Precedence after the filter parameter: a session filter is
									// used first. Next comes the result-set column, unless
									// useFormFields disabled that. Otherwise the field is left
									// visible (continueJS).
									if (req.getSession().getAttribute("REPORT_FILTER_" + fn) != null) {
										createHiddenFilter(h.getName(), req.getSession().getAttribute(
												"REPORT_FILTER_" + fn).toString(), false);
									} else if (!noFiltrarRelatorios) {
										if (WFRData.hasColumn(fn, rs)) {
											createHiddenFilter(h.getName(), rs.getString(fn), false);
										} else {
											// When the column is absent, compatibility mode writes
											// an empty hidden filter with the enable-control flag
											// set to true, so getParams ignores it. Without
											// compatibility mode, the column is read anyway.
											if (usarCompatibilidade) {
												createHiddenFilter(h.getName(), "", true);
											} else {
												createHiddenFilter(h.getName(), rs.getString(fn), false);
											}
										}
									} else {
										continueJS = true;
									}

									// Only fields that became hidden are recorded and shift later
									// elements up.
									if (!continueJS) {
										fieldsName.add(fn);
										removerY += 115;
									}
								}
							} catch (Exception ex) {
								// Any failure while reading or writing the filter, such as reading
								// an absent column, makes the field visible. The exception is
								// compatibility mode, where the field is dropped from the page.
								if (usarCompatibilidade) {
									continueJS = false;
								} else {
									continueJS = true;
								}
							}

							if (continueJS) {
								h.setY(h.getY() - removerY);

								h.designJs(false);
								
								h.setReport(true);

								if (containerComponent != null) {
									out.println("d.c_" + h.getComponent().getCode() + ".design($c('"
											+ containerComponent.getName() + "').div, true);");
								} else {
									out.println("d.c_" + h.getComponent().getCode() + ".design(d.lay, true);");
								}

								boolean required = h.getComponent().isRequired();
								boolean showAll = ("true".equalsIgnoreCase(h.getComponent().getProperty(
										ComponentProperty.MOSTRAR_TODOS)));
								
								if (!(h instanceof HTMLLabel) && !(h instanceof HTMLHidden)) {
									if (!required) {
										out.println("d.c_" + h.getComponent().getCode() + ".designEnableControl("
												+ !showAll + ");");
									}
								}

								fieldsName.add(fieldName);
							}
						}
					}
				}
			}
		}

		out.println("var mainframe = parent.mainframe;");

		out.println("var arrOrder = new Array();");
		
		out.println("function disableControls() {");
		
		// Body onload calls disableControls. Its statements come from the dis list, and blank
		// entries are skipped.
		for (int i=0; i<dis.size(); i++) {
			if (dis.get(i).trim().length() > 0) {
				out.println("  " + dis.get(i) + ";");
			}
		}
		out.println("}");
		
		out.println("function formOnLoad() { }");
		out.println("function formOnUnLoad() { }");

		out.println("</script>");

		designDown();
	}

	/**
	 * Opens the document and the WFRForm form, which posts to reportOpen.do into the hidden
	 * WFRFormComands iframe, so submitting does not replace this page. The hidden inputs default
	 * the export type to PDF and design mode to OFF. The lay div left open here is closed by
	 * designDown.
	 */
	private void designTop() {
		out.println("<!DOCTYPE html>");
		out.println("<html class=\"w-100 h-100\">");
		out.println("<head>");
		out.println("<meta charset=\"" + Settings.CHARSET + "\">");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + Settings.CHARSET + "\">");

		htmlForm.designReportImports();
		
		out.println(HTMLConstants.FORM_RESPONSIVE_CSS);

		out.println("<script type=\"text/javascript\">");

		out.println("var mainform = parent;");
		out.println("</script>");

		out.println("</head>");
		out.println("<body class=\"w-100 h-100\" onload=\"disableControls();\">");

		out.println("<iframe class=\"d-none\" allowtransparency=\"true\" name=\"WFRFormComands\" src=\"nothing.html\" width=\"0\" height=\"0\"></iframe>");

		out.println("<form class=\"w-100 h-100\" name=\"WFRForm\" method=\"post\" action=\"reportOpen.do\" target=\"WFRFormComands\">");
		out.println("<input name=\"sys\" type=\"hidden\" value=\"" + report.getSystem().getCode() + "\">");
		out.println("<input name=\"reportID\" type=\"hidden\" value=\"" + report.getID() + "\">");
		out.println("<input name=\"action\" type=\"hidden\" value=\"reportOpen\">");
		out.println("<input name=\"Order\" type=\"hidden\" value=\"\">");
		out.println("<input name=\"exptype\" type=\"hidden\" value=\"PDF\">");
		out.println("<input name=\"localreport\" type=\"hidden\" value=\"\">");
		out.println("<input name=\"designreport\" type=\"hidden\" value=\"OFF\">");
		out.println("<div id=\"lay\" class=\"w-100 h-100 p-3\">");
	}

	private void designDown() {
		out.println("</div>");
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * Turns the Order parameter into the Sort query pair. For example, "NOME" becomes "Sort=NOME",
	 * while a missing or empty value gives "". createReport strips the five-character "Sort="
	 * prefix again for local reports.
	 */
	private String getOrder(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String ordem = req.getParameter("Order");
		
		if (ordem == null) {
			ordem = "";
		}
		
		if (!ordem.isEmpty()) {
			ordem = "Sort=" + ordem;
		}

		return ordem;
	}

	/**
	 * Converts a submitted value to the canonical form the report engine receives. Numbers are
	 * parsed with the data type's locale and written in US form without grouping. For example,
	 * "1.234,5" under a comma-decimal locale becomes "1234.5". A number that fails to parse is
	 * logged and passed through unchanged. Dates are reformatted with a Brazilian-locale pattern
	 * chosen by input length or by the full-timestamp flag. Other types and empty values pass
	 * through as they are.
	 */
	private String format(String v, WFRComponent c) throws Exception {
		if (v.length() > 0) {
			if (c.getDataField() != null && c.getDataField().getDataType() != null
					&& c.getDataField().getDataType().isDouble()) {
				Number vNumber;
				try {
					vNumber = NumberFormat.getNumberInstance(c.getDataField().getDataType().getLocale()).parse(v);
					NumberFormat r = NumberFormat.getNumberInstance(Locale.US);
					r.setGroupingUsed(false);
					r.setMaximumFractionDigits(Integer.MAX_VALUE);
					v = r.format(vNumber);
				} catch (Throwable e) {
					logger.error(htmli.getUser(), htmli.getSystem().getCode(), e);
				}
			} else if (c.getDataField() != null && c.getDataField().getDataType() != null
					&& c.getDataField().getDataType().isDate()) {
				Date d = Functions.toDate(v, htmli.getResources());
				int tamanho = v.length();
				String formato;

				// The length thresholds pick the precision. A 10-character input gets day only, a
				// 13-character input adds hours, a 16-character input adds minutes, and 19 or more
				// add seconds.
				if (c.getDataField().getDataType().isFullTimestampFormat()) {
					formato = "dd/MM/yyyy HH:mm:ss.SSS";
				} else if (tamanho > 18) {
					formato = "dd/MM/yyyy HH:mm:ss";
				} else if (tamanho > 15) {
					formato = "dd/MM/yyyy HH:mm";
				} else if (tamanho > 12) {
					formato = "dd/MM/yyyy HH";
				} else {
					formato = "dd/MM/yyyy";
				}

				SimpleDateFormat sdf = new SimpleDateFormat(formato, Resources.BRAZIL);

				v = sdf.format(d);
			}
		}

		return v;
	}

	/**
	 * Builds "Params=" followed by ";"-separated pairs, using each report component's
	 * WFRInput<code> parameter or else its first field's parameter. Components marked
	 * REPORT_IGNORE, and components whose EnableControl is "true", are skipped. A required
	 * component that is skipped this way or left empty throws ERROR_REQUIRED_FIELD. When no
	 * component has a value, the result is "".
	 */
	private String getParams(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String result = "";
		List cs = report.components();
		for (int i = 0; i < cs.size(); i++) {
			WFRComponent c = (WFRComponent) cs.get(i);

			if (c.getProperty(ComponentProperty.REPORT_IGNORE).compareTo("true") == 0) {
				// do nothing
			} else {
				String enableControl = req.getParameter("WFRInput" + c.getCode() + "EnableControl");
				if (enableControl == null) {
					enableControl = "";
				}

				if (enableControl.compareToIgnoreCase("true") == 0) {
					if (c.isRequired()) {
						throw new WFRReportException(ExceptionMessage.ERROR_REQUIRED_FIELD,
								new Object[] { c.getDescription() });
					}
					continue;
				}

				String v = null;

				if (req.getParameter("WFRInput" + c.getCode()) != null) {
					v = req.getParameter("WFRInput" + c.getCode());
				} else {
					v = req.getParameter(c.getFields()[0]);
				}
				
				if (v == null) {
					v = "";
				}

				if (c.isRequired() && v.length() == 0) {
					throw new WFRReportException(ExceptionMessage.ERROR_REQUIRED_FIELD,
							new Object[] { c.getDescription() });
				}

				if (v.length() > 0) {
					v = format(v, c);

					// The separator is added before formatting the grouped range. A value that
					// trims to empty after this point could still leave a trailing ";".
					if (result.length() != 0) {
						result = result + ";";
					}

					// A grouped component sends a range as "from,to". The second value comes from
					// the partner component and is formatted with this component's type. When the
					// partner is disabled or empty, the first value is repeated. For example, "5"
					// with an empty partner becomes "5,5".
					if (c.getProperty(ComponentProperty.GROUP_WITH).length() > 0) {
						WFRComponent groupedWith = report.getForm().getComponentByName(
								c.getProperty(ComponentProperty.GROUP_WITH));

						String enableControlGroup = req.getParameter("WFRInput" + groupedWith.getCode()
								+ "EnableControl");
						if (enableControlGroup == null) {
							enableControlGroup = "";
						}

						if (enableControlGroup.compareToIgnoreCase("true") == 0) {
							v = v + "," + v;
						} else {
							String vAux = null;

							if (req.getParameter("WFRInput" + groupedWith.getCode()) != null) {
								vAux = req.getParameter("WFRInput" + groupedWith.getCode());
							} else {
								vAux = req.getParameter(groupedWith.getFields()[0]);
							}

							if (vAux != null && vAux.length() > 0) {
								vAux = format(vAux, c);
								v = v + "," + vAux;
							} else {
								v = v + "," + v;
							}
						}
					}

					if (v.length() > 0) {
						v = v.trim();
						
						// Each value is emitted three times: under the CAMPO property, under the
						// GENERATED_CRITERIA property, and under GENERATED_CRITERIA with
						// "_inicial" added. For example, CAMPO "COD", criteria "C" and value "7"
						// give "COD=7;C=7;C_inicial=7".
						result = result + c.getProperty(ComponentProperty.CAMPO) + "=" + v;

						result = result + ";" + c.getProperty(ComponentProperty.GENERATED_CRITERIA) + "=" + v;

						result = result + ";" + c.getProperty(ComponentProperty.GENERATED_CRITERIA) + "_inicial" + "=" + v;
					}
				}
			}
		}

		if (!result.isEmpty()) {
			result = "Params=" + result;
		}

		return result;
	}

	private String checkDir(String dir) {
		return Functions.adjustReportDir(dir);
	}

	/**
	 * URL-encodes only the part after the first "=". For example, "Params=A=1;B=2" becomes
	 * "Params=A%3D1%3BB%3D2". Without any "=", indexOf returns -1, so the whole string is encoded.
	 */
	private String encodeQueryValue(String param) throws IOException {
		int sep = param.indexOf('=');
		return param.substring(0, sep + 1) + URLEncoder.encode(param.substring(sep + 1), Settings.CHARSET);
	}

	/**
	 * Chunk size in bytes used by unzip when copying each entry.
	 */
	final int BUFFER = 2048;

	/**
	 * Extracts every entry of the zip at entrada into saida. The entry name is appended to saida
	 * as a string, so saida's trailing separator decides where the files land. An entry whose
	 * canonical path falls outside saida is logged and skipped. Any error is logged and rethrown
	 * as IllegalStateException; both streams are closed either way.
	 */
	private void unzip(String entrada, String saida) {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try {
			BufferedOutputStream dest = null;
			fis = new FileInputStream(entrada);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			File baseDir = new File(saida).getCanonicalFile();
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(saida + entry.getName()).getCanonicalFile();
				if (!target.toPath().startsWith(baseDir.toPath())) {
					logger.error(htmli.getUser(), htmli.getSystem().getCode(),
							"Entrada de arquivo de relatório fora do diretório de destino: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				int count;
				byte data[] = new byte[BUFFER];
				// Each file gets its own output stream, and it is closed in the inner finally
				// before the next entry is read.
				FileOutputStream fos = new FileOutputStream(target);
				dest = new BufferedOutputStream(fos, BUFFER);
				try {
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
				} finally {
					dest.close();
				}
			}
			zis.close();
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), "Erro ao descompactar arquivo de relatório", e);
			throw new IllegalStateException("Erro ao descompactar arquivo de relatório", e);
		} finally {
			IOUtils.closeQuietly(zis);
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Downloads url into the file saida and returns up to roughly the first 1000 characters of the
	 * body as text. The check happens before each chunk is appended, so the last appended chunk
	 * can push it past 1000. Callers use this text to detect an error reply. CR and LF are removed
	 * from the URL before it is opened. When the proxy helper returns credentials, a Basic
	 * Proxy-Authorization header is sent. A failure returns "ERROR=" plus the exception message,
	 * which matches the format callers test for.
	 */
	private String getServer(String url, String saida) {
		String sret = "";
		URL u = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			u = new URL(url.replace("\n", "").replace("\r", ""));

			String autorizacaoProxy = Functions.getAutorizationProxy(url);
			if (autorizacaoProxy != null) {
				URLConnection conn = u.openConnection();
				conn.setRequestProperty("Proxy-Authorization", "Basic " + autorizacaoProxy);
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setAllowUserInteraction(false);
				is = conn.getInputStream();
			} else {
				is = u.openStream();
			}

			fos = new FileOutputStream(saida);
			byte buf[] = new byte[10 * 1024];
			int nlidos = -1;
			while ((nlidos = is.read(buf)) >= 0) {
				fos.write(buf, 0, nlidos);
				if (sret.length() < 1000) {
					sret = sret + new String(buf, 0, nlidos);
				}
			}
			is.close();

			fos.close();
		} catch (Exception ex) {
			sret = "ERROR=" + ex.getMessage();
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), "Erro ao se conectar com servidor de relatórios", ex);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fos);
		}

		return sret;
	}

	/**
	 * Reads the whole response of url as a string in 32-byte chunks. A failure is logged and
	 * returns "", which createReport reports as the server possibly not being active.
	 */
	private String getServer(String url) {
		String sret = "";
		URL u = null;
		InputStream is = null;

		try {
			u = new URL(url);
			URLConnection conn = u.openConnection();

			String autorizacaoProxy = Functions.getAutorizationProxy(url);
			if (autorizacaoProxy != null) {
				conn.setRequestProperty("Proxy-Authorization", "Basic " + autorizacaoProxy);
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setAllowUserInteraction(false);
				is = conn.getInputStream();
			} else {
				is = u.openStream();
			}

			byte buf[] = new byte[32];
			int nleidos = -1;
			while ((nleidos = is.read(buf)) >= 0) {
				sret = sret + new String(buf, 0, nleidos);
			}
			is.close();
		} catch (Exception ex) {
			sret = "";
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), "Erro ao se conectar com servidor de relatórios", ex);
		} finally {
			IOUtils.closeQuietly(is);
		}

		return sret;
	}

	/**
	 * The data file sent to the report comes from the bound WFRData when present, and from the
	 * system otherwise.
	 */
	private WFREFile getFile() {
		return data != null ? data.getFile() : htmli.getSystem().getFile();
	}

	/**
	 * Rebuilds a Params string from stored parameters, dropping pairs with an empty value. For
	 * example, "A=1;B=;C=2" becomes "Params=A=1;C=2;". Unlike getParams, this keeps a trailing
	 * ";", and an input where every pair is empty returns "".
	 */
	public String parseParams(String lastParams) {
		String[] params = lastParams.split(";");

		String saida = "";

		for (int i = 0; i < params.length; i++) {
			if (!params[i].endsWith("=")) {
				saida += params[i] + ";";
			}
		}

		if (saida != "") {
			saida = "Params=" + saida;
		}

		return saida;
	}
	
	/**
	 * Generates the report and, for PDF, streams the file to the browser. A non-empty GUID
	 * parameter selects parameters stored in WFRLoader.errorMessagesManager instead of the form
	 * fields. Report errors set status 400 and other errors 500, but both first write a script
	 * that hides the parent's message box, then rethrow as WFRReportException.
	 */
	public void openReport(HttpServletRequest req, HttpServletResponse res) throws Exception {
		try {
			String params = "";
			if (req.getParameter("GUID") != null && req.getParameter("GUID").length() > 0) {
				params = 
					parseParams(WFRLoader.errorMessagesManager.get(req.getParameter("GUID")));
			} else {
				params = getParams(req, res);
			}
			
			String order = getOrder(req, res);
			String exptype = req.getParameter("exptype");
			boolean surveyMode = Boolean.valueOf(req.getParameter("callfunction"));
			
			String sessionID = data != null ? data.connection().getSessionID() : "";
			boolean nopopup = req.getParameter("nopopup")!=null && req.getParameter("nopopup").equals("true") ? true : false;
			boolean localreport = req.getParameter("localreport")!=null && req.getParameter("localreport").equals("ON") ? true : false;
			String baseURL = Functions.getURL(req);
			boolean designreport = Functions.stringToBoolean(req.getParameter("designreport"));
			
			// The cookie is set before generation so any page script written by createReport sees
			// the current mode.
			defineLocalReport(res, localreport);
			String reportPath = createReport(params, order, exptype, sessionID, htmli.getUser(), htmli.getSystem().getCode(), 
					localreport, nopopup, baseURL, designreport, req);
			
			// In survey mode (callfunction true) nothing is streamed; the caller receives only the
			// output already written.
			if (reportPath != null && !surveyMode) {
				if (exptype != null && exptype.equalsIgnoreCase("PDF")) {
					File f = new File(reportPath);

					// reset clears the buffer and headers written so far, including the cookie, so
					// the cookie is set again before the PDF headers.
					res.reset();
					
					defineLocalReport(res, localreport);
					
					res.setContentType("application/pdf");
					
					res.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
					res.setHeader("Content-length", String.valueOf(f.length()));

					InputStream input = null;
					
					byte[] buffer = new byte[1024];

					int bytesRead = 0;

					try {
						input = new FileInputStream(f);
		
						OutputStream out = res.getOutputStream();
		
						while ((bytesRead = input.read(buffer)) >= 0) {
							out.write(buffer, 0, bytesRead);
						}
						
						out.flush();						
						out.close();
					} catch (IOException ex) {
						logger.error("SYSTEM", "GER", ex);
					} finally {
						if (input != null) {
							input.close();
						}
					}
				}
			}
		} catch (WFRReportException ex) {
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			
			out.println("<script type=\"text/javascript\">");
			out.println("try { this.parent.parent.hideMainMessage(); } catch(err) { }");
			out.println("</script>");
			
			throw ex;
		} catch (Exception ex) {
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			out.println("<script type=\"text/javascript\">");
			out.println("try { this.parent.parent.hideMainMessage(); } catch(err) { }");
			out.println("</script>");
			
			throw new WFRReportException(ex);
		}
	}
	
	/**
	 * Same as the full overload without a request. Survey mode is then off, and no servlet request
	 * reaches the subconnection or session lookup.
	 */
	public String createReport(
			String params, 
			String order,
			String type, 
			String sessionID, 
			String user,
			String sys, 
			boolean runLocalReport, 
			boolean nopopup, 
			String baseURL, 
			boolean designreport) throws Exception {
		return createReport(
				params,
				order,
				type,
				sessionID, 
				user, 
				sys,
				runLocalReport,
				nopopup, 
				baseURL,
				designreport, 
				null);
	}
	
	/**
	 * Generates the report file and returns its path under the generated-reports directory as base
	 * + id + "." + type. Three paths exist: a local report opened by a browser script, an
	 * in-process run when no server is configured or the report has a bridge, and a remote report
	 * server called over HTTP. For PDF without survey mode (standardExit), no script is written,
	 * because openReport streams the file instead. The subconnection file is deleted in the
	 * finally block whatever the outcome.
	 */
	public String createReport(
			String params, 
			String order,
			String type, 
			String sessionID, 
			String user,
			String sys, 
			boolean runLocalReport, 
			boolean nopopup, 
			String baseURL, 
			boolean designreport,
			HttpServletRequest req) throws Exception {
		WFRSystem sStatic = report.getSystem();
		boolean devmode = htmli != null ? htmli.isDevelopmentMode() : false;

		if (type == null || type.trim().length() == 0) {
			type = "PDF";
		}

		boolean surveyMode = req == null ? false : Boolean.valueOf(req.getParameter("callfunction"));

		boolean standardExit = type != null && type.equalsIgnoreCase("pdf") && !surveyMode;
		
		String base = WFRConfig.reportsGeneratedDir();
		
		if (!(out instanceof InnerPrintWriter) && !standardExit) {
			out.println("<script type=\"text/javascript\">");
		}
		
		if (type != null && !standardExit) {
			out.println("var mainframe = parent.mainframe");
			out.println("var mainform = parent.mainform");
		}
		
		if (!(out instanceof InnerPrintWriter) && !standardExit) {
			out.println("</script>");
		}

		// The SCR type is only kept for local reports; otherwise it falls back to PDF.
		if (!runLocalReport && type.equals("SCR")) {
			type = "PDF";
		}

		// A fresh GUID names the output. An in-process run replaces it with the id returned by
		// report.run.
		String reportID = new RandomGUID().toString();

		File mkdirs = new File(base);
		if (!mkdirs.exists()) {
			mkdirs.mkdirs();
		}

		String db = checkDir(getFile().getFolder() + getFile().getFile());

		String reportsGeneratedURL = WFRConfig.reportsGeneratedURL();

		if (reportsGeneratedURL == null) {
			reportsGeneratedURL = "";
		}

		String org = checkDir(report.getFile());

		ReportSubconnectionData subconnction = null;

		String rwt = "";

		// When a session id is known, it is added to each download link as &jsessionid=..., so the
		// link is served under the same session.
		String jsessionid = Functions.getSessionID(req);
		if (jsessionid.length() > 0) {
			rwt = "&jsessionid=" + jsessionid;
		}
		
		WFRData d = null;
		if (this.htmli != null) {
			d = this.htmli.getData();
		} else if (this.data != null) {
			d = this.data;
		}

		subconnction = ReportSubconnectionFactory.getInstance(sStatic, d);

		try {
			boolean hasTranslations = Functions.exists(sStatic.getApplicationResources().getTranslationsFilePath());

			if (runLocalReport) {
				String orgURL = report.getFile();

				// If the report's RTM file exists locally, the report is passed as a download link
				// instead of its configured path.
				String rtmFName = WFRConfig.dir() + File.separatorChar + report.getFilesRTMFolder()
						+ File.separatorChar + report.getFilenameRTM();
				if (Functions.exists(rtmFName)) {
					orgURL = URLEncoder.encode(checkDir(baseURL + "download?id=" + HTMLDownload.createRequest(rtmFName)
							+ "&hash=" + Functions.hashCode(rtmFName) + "&sys=" + sStatic.getCode() + "&name="
							+ report.getName() + rwt), Settings.CHARSET);
				}

				String dbURL = getFile().getFolder() + getFile().getFile();
				dbURL = URLEncoder.encode(checkDir(baseURL + "download?id=" + HTMLDownload.createRequest(dbURL)
						+ "&hash=" + Functions.hashCode(dbURL) + "&sys=" + sStatic.getCode() + "&name="
						+ getFile().getName() + rwt), Settings.CHARSET);

				String paramsURL = "";
				// Removes the 7-character "Params=" prefix and the 5-character "Sort=" prefix,
				// because the local report URL carries them as its own params and sort arguments.
				if (params.length() > 7) {
					paramsURL = URLEncoder.encode(params.substring(7), Settings.CHARSET);
				}

				String orderURL = "";
				if (order.length() > 5) {
					orderURL = URLEncoder.encode(order.substring(5), Settings.CHARSET);
				}

				String devAndLocalURL = "";
				if (hasTranslations) {
					if (devmode) {
						devAndLocalURL += "&DevelopmentMode=1";
					}
					devAndLocalURL += "&Locale=" + sStatic.getResources().getLocale().toString();
					devAndLocalURL += "&TranslationTable=" + URLEncoder.encode(checkDir(sStatic.getApplicationResources().getTranslationsFilePath()), Settings.CHARSET);
				}

				// The subconnections are prepared before their download URL is placed in the
				// report URL.
				subconnction.execute(req);

				String reportURL = "localreport" + Settings.PAGES_EXTENSION + "?sys=" + report.getSystem().getCode() + "&org=" + orgURL + "&db="
						+ dbURL + "&params=" + paramsURL + "&sort=" + orderURL + "&sessionID=" + sessionID + "&type="
						+ URLEncoder.encode(type, Settings.CHARSET) + "&exe=" + report.getExe() + "&reportID=" + report.getID() + "&RTMHash="
						+ report.getHash() + "&design=" + designreport + devAndLocalURL + "&SubConnections="
						+ subconnction.getDownloadURL();
				
				if (!(out instanceof InnerPrintWriter)) {
					out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>");
					out.println("<script type=\"text/javascript\">");
				}
				out.println("w = openWFRLocalReport('" + reportURL + "');");
				if (!(out instanceof InnerPrintWriter) && !standardExit) {
					out.println("</script>");
				}
			} else {
				// A server configured under the report's own key overrides the default "Servidor"
				// entry. An empty result from both means no server.
				String serverUrlDefault = WFRConfig.config().get("Relatorio", "Servidor");
				String serverUrl = WFRConfig.config().get("Relatorio", report.getServerConfiguration());

				if (serverUrl.length() > 0) {
					serverUrlDefault = serverUrl;
				}

				serverUrl = serverUrlDefault;

				String res = "";

				if (serverUrl.length() == 0 || report.hasBridge()) {
					// With the advanced property set, the subconnection is cast to the memory
					// variant and run without the request. This assumes the factory returned that
					// variant.
					if (Functions.stringToBoolean(sStatic.getAdvancedProperty("Relatorio:ConexaoAdicional:UsarDaMemoria"))) {
						((ReportSubconnectionMemoryData) subconnction).execute();
					}

					reportID = report.run(d, params, order, sessionID, type, user, sys, devmode, subconnction);
				} else {
					StringBuilder urlTemp = new StringBuilder();

					subconnction.execute(req);

					urlTemp.append("http://").append(serverUrl).append("/createreport?");

					String rtm = WFRConfig.dir() + File.separatorChar + report.getFilesRTMFolder() + File.separatorChar
							+ report.getFilenameRTM();
					if (Functions.exists(rtm)) {
						org = URLEncoder.encode(checkDir(baseURL + "download?id=" + HTMLDownload.createRequest(rtm)
								+ "&hash=" + Functions.hashCode(rtm) + "&sys=" + sStatic.getCode() + "&name="
								+ report.getName() + rwt), Settings.CHARSET);
					} else {
						// Without a local RTM, every "#" in the report path is replaced with "$t$"
						// before the path goes into the query.
						org = org.replaceAll("\\#", "\\$t\\$");
					}

					urlTemp.append("Org=").append(org);

					// Dst names the file the server must write: base + reportID + "." + type,
					// which is the same path this method returns.
					urlTemp.append("&Dst=").append(base).append(reportID).append(".").append(type);

					if (params.trim().length() != 0) {
						urlTemp.append("&").append(encodeQueryValue(params));
					} else {
						urlTemp.append("&Params=");
					}

					if (order.trim().length() != 0) {
						urlTemp.append("&").append(encodeQueryValue(order));
					} else {
						urlTemp.append("&Sort=");
					}

					urlTemp.append("&SessionID=").append(sessionID);
					urlTemp.append("&Type=").append(type);
					urlTemp.append("&Sys=").append(report.getSystem().getCode());

					urlTemp.append("&RTMHash=").append(report.getHash());

					urlTemp.append("&SubConnections=").append(subconnction.getDownloadURL());

					String devAndLocalURL = "";

					if (hasTranslations) {
						if (devmode) {
							urlTemp.append("&DevelopmentMode=1");
						}

						urlTemp.append("&Locale=" + sStatic.getResources().getLocale().toString());
					}

					// With ServidorRetorno equal to "1", the server returns the result as binary.
					// The translation table and data file go as download links, or as base64 for
					// reports that are not MakerReport. The reply is saved as a zip and unpacked
					// into base. Otherwise, local paths are sent and the reply text is only
					// checked for errors.
					if (WFRConfig.config().get("Relatorio", "ServidorRetorno").equals("1")) {
						if (hasTranslations) {
							String translationTableURL = sStatic.getApplicationResources().getTranslationsFilePath();
							translationTableURL = URLEncoder.encode(checkDir(baseURL + "download?id="
									+ HTMLDownload.createRequest(translationTableURL) + "&hash="
									+ Functions.hashCode(translationTableURL) + "&sys=" + sStatic.getCode()
									+ "&name=translations.xml" + rwt), Settings.CHARSET);

							urlTemp.append("&TranslationTable=").append(translationTableURL);
						}

						String dbURL = getFile().getFolder() + getFile().getFile();

						if (report.getType() == WFRReport.ReportType.MakerReport) {
							dbURL = URLEncoder.encode(checkDir(baseURL + "download?id="
									+ HTMLDownload.createRequest(dbURL) + "&hash=" + Functions.hashCode(dbURL)
									+ "&sys=" + sStatic.getCode() + "&name=" + getFile().getName() + rwt), Settings.CHARSET);

							urlTemp.append("&DB=").append(dbURL);
						} else {
							// The base64 is sent on one line, with every "+" written as "_m_" so
							// it survives in the query string.
							urlTemp.append("&DB=").append(
									getFile().getBase64WFRE().replaceAll("\n", "").replaceAll("\\+", "_m_"));
						}

						urlTemp.append("&Return=binary");

						String url = urlTemp.toString();

						// the session ID is masked so it does not end up in the log
						logger.info(user, sys, "Abrindo relatório", url.replaceAll("SessionID=[^&]*", "SessionID=***"));

						res = getServer(url, base + reportID + ".ZIP");

						// Only a non-empty reply without the error prefix is unzipped. Error
						// replies reach the checks below.
						if (res.length() != 0 && !res.startsWith("ERROR=")) {
							unzip(base + reportID + ".ZIP", base);
						}
					} else {
						if (hasTranslations) {
							urlTemp.append("&TranslationTable=").append(
									URLEncoder.encode(checkDir(sStatic.getApplicationResources()
											.getTranslationsFilePath()), Settings.CHARSET));
						}

						urlTemp.append("&DB=").append(db);

						String url = urlTemp.toString();

						logger.info(user, sys, "Abrindo relatório", url.replaceAll("SessionID=[^&]*", "SessionID=***"));

						res = getServer(url);
					}

					if (res.length() == 0) {
						throw new WFRReportException(ExceptionMessage.ERROR_REPORT_SERVER_MAYBE_ACTIVE);
					}

					if (res.startsWith("ERROR=")) {
						// Removes the 6-character "ERROR=" prefix so only the server's message
						// reaches the exception.
						throw new WFRReportException(ExceptionMessage.ERROR_REPORT_GENERATOR_FAILED, res.substring(6));
					}
				}

				String filename = reportID;
				// These four types are served through a download request on the generated file;
				// other types use the report id directly in the openreport link.
				if (type.equals("TXT") || type.equals("REM") || type.equals("XLS") || type.equals("RTF")) {
					filename = HTMLDownload.createRequest(WFRConfig.dir() + "/" + reportsGeneratedURL + reportID + "." + type);
				}

				if (!(out instanceof InnerPrintWriter) && !standardExit) {
					out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>");
					out.println("<script type=\"text/javascript\">");
				}

				String finalReportText = "openWFRReportFinal('" + 
					report.getID().replaceAll("/", "_") + "', '" + "openreport" + Settings.PAGES_EXTENSION + "?id=" + filename
						+ "&type=" + type + "&sys=" + sStatic.getCode() + "&name="
						+ Functions.encodeString(Functions.stringToJs(report.getName()), "UTF-8") + "', '" + type
						+ "', " + nopopup + ");";
				if (type != null && !standardExit) {
					out.println(finalReportText);
				}

				if (!(out instanceof InnerPrintWriter) && !standardExit) {
					out.println("</script>");
				}
			}
		} finally {
			subconnction.deleteSubconnectionsFile();
		}

		// For JPG the returned name gets "1" appended to the id, so the path points to a file
		// named id1.JPG.
		if (type.toUpperCase().equals("JPG")) {
			reportID = reportID + '1';
		}

		return Functions.adjustPath(base + reportID + "." + type);
	}
	
	/**
	 * Records the local-report choice in the WFRLOCLAREPORT cookie as "1" or "0".
	 */
	private void defineLocalReport(HttpServletResponse res, boolean localreport) {
		Functions.setCookie(res, "WFRLOCLAREPORT", localreport ? "1" : "0", "");
	}
}
