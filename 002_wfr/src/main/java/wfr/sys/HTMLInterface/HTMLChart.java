/*
 * Renders a chart component as a JPEG image and prints a reference to that image for the client
 * page. generateChart copies the component's properties onto a TChart, lets each series component
 * draw onto the same chart, and then saves the chart under the generated-reports directory with a
 * random GUID file name. innerHTML and designJsObject both call generateChart and print a line
 * that holds the component code and the returned string. designJsObject also prints the title line
 * when access is PERMISSION.
 */
package wfr.sys.HTMLInterface;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.exports.ImageExport;
import com.steema.teechart.legend.LegendAlignment;
import com.steema.teechart.legend.LegendStyle;
import com.steema.teechart.legend.LegendTextStyle;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class HTMLChart extends HTMLElement {

	/**
	 * These codes are compared with integer component properties in setChartProperties. Values
	 * repeat across groups: 3 is TOP, PALETTE, PERCENT and PIE_CHART. A constant therefore means
	 * something only inside the switch for its own property.
	 */
	public static final int TOP = 3;
	public static final int PALETTE = 3;
	public static final int LEFTVALUE = 2;
	public static final int GANTT_CHART = 8;
	public static final int SERIES = 4;
	public static final int BAR_CHART = 2;
	public static final int HORIZONTAL_AREA = 7;
	public static final int PERCENT = 3;
	public static final int PIE_CHART = 3;
	public static final int AREA_CHART = 4;
	public static final int RIGHT = 2;
	public static final int HORIZONTAL_BAR = 6;
	public static final int LEFTPERCENT = 1;
	public static final int LINE_CHART = 1;
	public static final int HORIZONTAL_LINE = 5;
	public static final int FAST_LINE_CHART = 9;
	public static final int AUTO = 1;
	public static final int XANDVALUE = 9;
	public static final int LASTVALUES = 2;
	public static final int BOTTOM = 4;
	public static final int XVALUE = 10;
	public static final int VALUES = 5;
	public static final int LEFT = 1;
	private static final long serialVersionUID = 2748977133443478746L;
	
	/**
	 * Created once in the constructor and shared by every step of generateChart. It is first
	 * configured, then drawn on by the series, then exported.
	 */
	private TChart myChart = null;
	public static final int RIGHTVALUE = 6;
	public static final int XANDPERCENT = 8;
	public static final int RIGHTPERCENT = 5;
	public static final int PLAIN = 4;
	public static final int VALUE = 7;

	public HTMLChart(HTMLInterface htmlInterface, WFRData data,
			WFRSystem system, WFRComponent wfrComponent, ResultSet resultSet,
			PrintWriter printWriter) throws Exception{
		super(htmlInterface, data, system, wfrComponent, resultSet, printWriter);
		myChart = new TChart();
	}
	
	/**
	 * The order matters. The image is taken from the chart's state at the moment it is saved, so
	 * the properties and series must be applied before exportImageChart runs.
	 */
	public String generateChart() throws Exception {
		String data = "";
		setChartProperties();		
		handleComponentsSeries();
		data = exportImageChart();
		return data;
	}

	/**
	 * Each call builds new HTMLSerie elements through getSeries, and each one draws itself onto
	 * myChart.
	 */
	public void handleComponentsSeries() throws Exception {
		for (HTMLSerie htmlSerie : getSeries())
			htmlSerie.designSerie(myChart);
	}

	/**
	 * Throws WFRException when the series property is blank after trimming. Each name is wrapped
	 * by HTMLElementFactory and cast to HTMLSerie, so a name that resolves to another element type
	 * fails with ClassCastException. The request and permission are copied onto each serie so it
	 * runs in the chart's own context.
	 */
	@SuppressWarnings("static-access")
	public List<HTMLSerie> getSeries() throws Exception {
		// each entry of the series property names a series component of the chart's form
		String _DiferencaChart = component
				.getProperty(ComponentProperty.SERIES).trim();
		if (_DiferencaChart.length() == 0) {
			throw new WFRException(
					ExceptionMessage.ERROR_UNDEFINED_CHART_SERIE);
		}

		String _DiferencaChart_[] = _DiferencaChart.split(a.a(""));
		// The form is fetched from the system by the GUID of the chart's own form. Series names
		// are therefore resolved among that form's components.
		WFRForm formSerie = sys.getFormByGuid(component.getForm().getGuid());
		List<HTMLSerie> series = new ArrayList<HTMLSerie>();
		for (int i = 0; i < _DiferencaChart_.length; i++) {
			WFRComponent CompSerie = formSerie
					.getComponentByName((_DiferencaChart_[i]));
			HTMLSerie htmlSerie = (HTMLSerie) HTMLElementFactory.getInstance(
					htmli, data, CompSerie, sys, rs, out);
			htmlSerie.setHtmlChart(this);
			htmlSerie.setHttpServletRequest(request);
			htmlSerie.setPermission(perm);
			series.add(htmlSerie);
		}
		return series;
	}	

	/**
	 * Each switch falls back to a default when a code is outside its group. Legend alignment falls
	 * back to RIGHT, legend style to AUTO, and text style to PLAIN. For example, a
	 * DISPOSICAO_LEGENDA value of 5 gives a right-aligned legend.
	 */
	public void setChartProperties() {
		myChart.getHeader().setVisible(true);
		myChart.getAxes().setVisible(
				component.getPropertyAsBool(ComponentProperty.MOSTRAR_EIXOS));
		myChart.setText(component.getProperty(ComponentProperty.TITULO));
		myChart.getLegend()
				.setVisible(
						component.getPropertyAsBool(ComponentProperty.MOSTRAR_LEGENDA));

		switch (component.getPropertyAsInt(ComponentProperty.DISPOSICAO_LEGENDA)) {

		case LEFT:
			myChart.getLegend().setAlignment(LegendAlignment.LEFT);
			break;
		case RIGHT:
			myChart.getLegend().setAlignment(LegendAlignment.RIGHT);
			break;
		case TOP:
			myChart.getLegend().setAlignment(LegendAlignment.TOP);
			break;
		case BOTTOM:
			myChart.getLegend().setAlignment(LegendAlignment.BOTTOM);
			break;
		default:
			myChart.getLegend().setAlignment(LegendAlignment.RIGHT);
			break;
		}

		switch (component.getPropertyAsInt(ComponentProperty.ESTILO_LEGENDA)) {

		case SERIES:
			myChart.getLegend().setLegendStyle(LegendStyle.SERIES);
			break;
		case VALUES:
			myChart.getLegend().setLegendStyle(LegendStyle.VALUES);
			break;
		case LASTVALUES:
			myChart.getLegend().setLegendStyle(LegendStyle.LASTVALUES);
			break;
		case PALETTE:
			myChart.getLegend().setLegendStyle(LegendStyle.PALETTE);
			break;
		case AUTO:
			myChart.getLegend().setLegendStyle(LegendStyle.AUTO);
			break;
		default:
			myChart.getLegend().setLegendStyle(LegendStyle.AUTO);
			break;
		}

		switch (component.getPropertyAsInt(ComponentProperty.ESTILO_TEXTO_LEGENDA)) {
		case VALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.VALUE);
			break;
		case PERCENT:
			myChart.getLegend().setTextStyle(LegendTextStyle.PERCENT);
			break;
		case LEFTPERCENT:
			myChart.getLegend().setTextStyle(LegendTextStyle.LEFTPERCENT);
			break;
		case LEFTVALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.LEFTVALUE);
			break;
		case RIGHTPERCENT:
			myChart.getLegend().setTextStyle(LegendTextStyle.RIGHTPERCENT);
			break;
		case RIGHTVALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.RIGHTVALUE);
			break;
		case XANDPERCENT:
			myChart.getLegend().setTextStyle(LegendTextStyle.XANDPERCENT);
			break;
		case XANDVALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.XANDVALUE);
			break;
		case XVALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.XVALUE);
			break;
		case PLAIN:
			myChart.getLegend().setTextStyle(LegendTextStyle.PLAIN);
			break;
		default:
			myChart.getLegend().setTextStyle(LegendTextStyle.PLAIN);
			break;
		}

		// The colour is applied only when WFRAppearance.getColor returns a non-null, non-empty
		// code. Otherwise the chart keeps the library's default legend colour. The same check is
		// used for the background colour below.
		if (WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA)) != null
				&& !WFRAppearance.getColor(
						component.getProperty(ComponentProperty.COR_LEGENDA)).equals(""))
			myChart.getLegend().setColor(
					Color.fromCode(WFRAppearance.getColor(component
							.getProperty(ComponentProperty.COR_LEGENDA))));

		if (WFRAppearance.getColor(component.getProperty(ComponentProperty.COR)) != null
				&& !WFRAppearance.getColor(
						component.getProperty(ComponentProperty.COR)).equals(""))
			myChart.setBackColor(Color.fromCode(WFRAppearance
					.getColor(component.getProperty(ComponentProperty.COR))));

		// This reads the raw string with Boolean.parseBoolean, not getPropertyAsBool. Only the
		// text "true", in any letter case, turns on 3D.
		myChart.getAspect().setView3D(
				Boolean.parseBoolean(component
						.getProperty(ComponentProperty.MOSTRAR_3D)));
		// Perspective is fixed at 0 and rotation at 360. The orthogonal flag, orthogonal angle, 3D
		// percent and elevation come from properties.
		myChart.getAspect().setPerspective(0);
		myChart.getAspect().setOrthogonal(
				component.getPropertyAsBool(ComponentProperty.ORTOGONAL));
		myChart.getAspect().setOrthoAngle(
				component.getPropertyAsInt(ComponentProperty.ANGULO_ORTOGONAL));
		myChart.getAspect().setRotation(360);

		myChart.getAspect().setChart3DPercent(
				component.getPropertyAsInt(ComponentProperty.PORCENTAGEM_3D));
		myChart.getAspect().setElevation(
				component.getPropertyAsInt(ComponentProperty.ELEVACAO));
		myChart.getAspect().setSmoothingMode(true);
	}

	/**
	 * The directory result of mkdirs is not checked. Width comes from TAMANHO and height from
	 * ALTURA. A non-integer value throws NumberFormatException, which is not caught here because
	 * only IOException is. When saving fails, the IOException is logged and the GUID-based string
	 * is still returned, even though no file may have been written.
	 */
	public String exportImageChart() {
		String id = RandomGUID.newGUID();
		String separator = File.separator;
		File ArquivoTemporario_temp__0;
		ArquivoTemporario_temp__0 = new java.io.File(WFRConfig
				.reportsGeneratedDir());
		ArquivoTemporario_temp__0.mkdirs();
		File FArquivoTemporario = new java.io.File(WFRConfig
				.reportsGeneratedDir()
				+ separator + id + a.a(""));
		String FDiferenca = FArquivoTemporario.getAbsolutePath();

		try {
			ImageExport m_img = myChart.getExport().getImage();

			m_img.image(
					Integer.parseInt(component.getProperty(ComponentProperty.TAMANHO)),
					Integer.parseInt(component.getProperty(ComponentProperty.ALTURA)));

			m_img.getJPEG().save(FDiferenca);
		} catch (IOException e) {
			logger.error(htmli.getUser(), sys.getCode(), e);
		}
		// The returned string is built from the GUID alone, not from the absolute path computed
		// above.
		FDiferenca = a.a("") + id + a.a("");
		return FDiferenca;
	}

	/**
	 * Each call regenerates the chart, so each call saves a new image file. Output goes to the
	 * element's out, not to the printWriter argument.
	 */
	@Override
	public void innerHTML(WFRPrintWriter printWriter, String reportFileName) throws Exception {
		String data = generateChart();
		
		out.println(a.a("") + component.getCode()
				+ a.a("") + data + a.a(""));
	}
	
	/**
	 * The superclass output is printed first, then the chart line. The title is escaped with
	 * Functions.stringToJs and is printed only when it is non-blank after trimming.
	 */
	public void designJsObject() throws Exception {	
		super.designJsObject();
		
		String data = generateChart();
		
		out.println(a.a("") + component.getCode() + a.a("") + data + a.a(""));

		if 	( (htmli.getAccess() == AccessType.PERMISSION) &&
			  (component.getProperty(ComponentProperty.TITULO).trim().length() > 0))
			out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(component.getProperty(ComponentProperty.TITULO).trim()) + a.a(""));
	}

}
