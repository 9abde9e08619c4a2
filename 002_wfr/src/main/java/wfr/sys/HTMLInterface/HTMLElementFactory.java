/*
 * Maps a component's type letter to a rendering element, to its class name, and to a localized
 * display name. `getInstance` builds the element. Chart ('A') and series ('S') elements come from
 * registered `HTMLElementInstance` factories when these are set, and the fixed classes are used
 * otherwise. Type 'W' is dispatched again on the component's class property. The two registered
 * factories are static, so one registration applies to every later caller in the process.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Resources;

public class HTMLElementFactory {

	/**
	 * Null until a setter runs; while null, getInstance falls back to HTMLChart and HTMLSerie.
	 */
	private static HTMLElementInstance CHART_CLASS;
	private static HTMLElementInstance SERIE_CLASS;

	public static void setClassChart(HTMLElementInstance chartClass) {
		CHART_CLASS = chartClass;
	}

	public static void setClassSerie(HTMLElementInstance serieClass) {
		SERIE_CLASS = serieClass;
	}

	/**
	 * Builds a hidden element whatever the component's type letter is.
	 */
	public static HTMLHidden getHiddenInstance(HTMLInterface htmi, WFRData data, WFRComponent c, WFRSystem sys, ResultSet rs, PrintWriter out) throws Exception {
		return new HTMLHidden(htmi, data, sys, c, rs, out);
	}

	/**
	 * The letters here match the letters getInstance builds, except 'N' and 'S', which return
	 * null. 'A' always reports HTMLChart, even when a replacement chart factory is registered.
	 */
	public static String getComponentClassName(WFRComponent comp) {
		switch (comp.getType()) {
		case 'L':
			return HTMLLabel.class.getSimpleName();
		case 'K':
			return HTMLLookup.class.getSimpleName();
		case 'C':
			return HTMLComboBox.class.getSimpleName();
		case 'G':
			return HTMLGrid.class.getSimpleName();
		case 'V':
			return HTMLGroupBox.class.getSimpleName();
		case 'H':
			return HTMLCheckbox.class.getSimpleName();
		case 'R':
			return HTMLRadioGroup.class.getSimpleName();
		case 'T':
			return HTMLTreeview.class.getSimpleName();
		case 'U':
			return HTMLDualList.class.getSimpleName();
		case 'P':
			return HTMLContainer.class.getSimpleName();
		case 'B':
			return HTMLButton.class.getSimpleName();
		case 'M':
			return HTMLMemo.class.getSimpleName();
		case 'E':
			return HTMLEdit.class.getSimpleName();
		case 'I':
			return HTMLImage.class.getSimpleName();
		case 'W':
			return HTMLMakerFlowComponent.class.getSimpleName();
		case 'Z':
			return HTMLHidden.class.getSimpleName();
		case 'A':
			return HTMLChart.class.getSimpleName();
		case 'D':
			return HTMLDetailPanel.class.getSimpleName();
		default:
			return null;
		}
	}

	/**
	 * Any letter not listed, including 'N' and 'S', gets the "unknown" label.
	 */
	public static String getComponentName(WFRComponent component, Resources r) {
		switch (component.getType()) {
		case 'L':
			return r.getString(ExceptionMessage.LABEL_TEXT);
		case 'K':
			return r.getString(ExceptionMessage.LABEL_DYNAMIC_LIST);
		case 'C':
			return r.getString(ExceptionMessage.LABEL_LIST);
		case 'R':
			return r.getString(ExceptionMessage.LABEL_OPTIONS);
		case 'G':
			return r.getString(ExceptionMessage.LABEL_GRID);
		case 'V':
			return r.getString(ExceptionMessage.LABEL_FRAME);
		case 'B':
			return r.getString(ExceptionMessage.LABEL_BUTTON);
		case 'E':
			return r.getString(ExceptionMessage.LABEL_TEXTBOX);
		case 'Z':
			return r.getString(ExceptionMessage.LABEL_HIDDEN_TEXT);
		case 'I':
			return r.getString(ExceptionMessage.LABEL_IMAGE);
		case 'W':
			return r.getString(ExceptionMessage.LABEL_MAKER_FLOW_COMPONENT);
		case 'A':
			return r.getString(ExceptionMessage.LABEL_CHART);
		case 'M':
			return r.getString(ExceptionMessage.LABEL_LONG_TEXT);
		case 'H':
			return r.getString(ExceptionMessage.LABEL_CHECKING);
		case 'T':
			return r.getString(ExceptionMessage.LABEL_TREEVIEW);
		case 'P':
			return r.getString(ExceptionMessage.LABEL_CONTAINER);
		case 'D':
			return r.getString(ExceptionMessage.LABEL_SUBFORM);
		case 'U':
			return r.getString(ExceptionMessage.LABEL_DUAL_LIST);
		default:
			return r.getString(ExceptionMessage.LABEL_UNKNOWN);
		}
	}

	/**
	 * Returns null for a type letter with no case, so callers must check the result before use.
	 */
	public static HTMLElement getInstance(HTMLInterface htmi, WFRData data, WFRComponent c, WFRSystem sys, ResultSet rs, PrintWriter out) throws Exception {
		HTMLElement el = null;
		switch (c.getType()) {

		case 'A':
			el = CHART_CLASS != null ? CHART_CLASS.newInstance(htmi, data, sys, c, rs, out) : new HTMLChart(htmi, data, sys, c, rs, out);
			break;
		case 'N':
			el = new HTMLTreeViewLevel(htmi, data, sys, c, rs, out);
			break;
		case 'S':
			el = SERIE_CLASS != null ? SERIE_CLASS.newInstance(htmi, data, sys, c, rs, out) : new HTMLSerie(htmi, data, sys, c, rs, out);
			break;
		case 'D':
			el = new HTMLDetailPanel(htmi, data, sys, c, rs, out);
			break;
		case 'L':
			el = new HTMLLabel(htmi, data, sys, c, rs, out);
			break;
		case 'K':
			el = new HTMLLookup(htmi, data, sys, c, rs, out);
			break;
		case 'C':
			el = new HTMLComboBox(htmi, data, sys, c, rs, out);
			break;
		case 'G':
			el = new HTMLGrid(htmi, data, sys, c, rs, out);
			break;
		case 'V':
			el = new HTMLGroupBox(htmi, data, sys, c, rs, out);
			break;
		case 'H':
			el = new HTMLCheckbox(htmi, data, sys, c, rs, out);
			break;
		case 'R':
			el = new HTMLRadioGroup(htmi, data, sys, c, rs, out);
			break;
		case 'T':
			el = new HTMLTreeview(htmi, data, sys, c, rs, out);
			break;
		case 'U':
			el = new HTMLDualList(htmi, data, sys, c, rs, out);
			break;
		case 'P':
			el = new HTMLContainer(htmi, data, sys, c, rs, out);
			break;
		case 'B':
			el = new HTMLButton(htmi, data, sys, c, rs, out);
			break;
		case 'M':
			el = new HTMLMemo(htmi, data, sys, c, rs, out);
			break;
		case 'E':
			el = new HTMLEdit(htmi, data, sys, c, rs, out);
			break;
		case 'I':
			el = new HTMLImage(htmi, data, sys, c, rs, out);
			break;
		case 'W':
			// The string switch needs a non-null class property; a null value would throw here.
			String classe = c.getProperty(ComponentProperty.CLASSE_COMPONENTE);
			switch (classe) {
			case "Slider":
				el = new HTMLSlider(htmi, data, sys, c, rs, out);
				break;
			case "MultiSelect":
				el = new HTMLMultiSelect(htmi, data, sys, c, rs, out);
				break;
			case "Galeria de Imagens":
				el = new HTMLImageGallery(htmi, data, sys, c, rs, out);
				break;
			case "Accordion":
				el = new HTMLAccordion(htmi, data, sys, c, rs, out);
				break;
			case "Acao":
				el = new HTMLActionButton(htmi, data, sys, c, rs, out);
				break;
			case "Chat":
				el = new HTMLChat(htmi, data, sys, c, rs, out);
				break;
			case "RSS":
				el = new HTMLRssFeed(htmi, data, sys, c, rs, out);
				break;
			case "Calendario":
				el = new HTMLCalendar(htmi, data, sys, c, rs, out);
				break;
			case "Slider Panel":
				el = new HTMLSliderPanel(htmi, data, sys, c, rs, out);
				break;
			case "Player":
				el = new HTMLPlayer(htmi, data, sys, c, rs, out);
				break;
			case "Timer":
				el = new HTMLTimer(htmi, data, sys, c, rs, out);
				break;
			case "Integracao":
				el = new HTMLIntegration(htmi, data, sys, c, rs, out);
				break;
			case "Consulta":
				el = new HTMLQuery(htmi, data, sys, c, rs, out);
				break;
			// Any unmatched class name gets the generic component element.
			default:
				el = new HTMLMakerFlowComponent(htmi, data, sys, c, rs, out);
				break;
			}
			break;
		case 'Z':
			el = new HTMLHidden(htmi, data, sys, c, rs, out);
			break;
		default:
			break;
		}

		return el;
	}

}
