/*
 * Holds ready-made HTML tags for a page head: stylesheet links, external script includes and the
 * open/close pair for an inline script block. Paths passed through JS.getPath are computed once,
 * when the class is first initialized, because these are static final fields built from a method
 * call. The other entries carry literal "assets/" hrefs, which the browser resolves against the
 * URL of the page that emits them. Callers print these strings into the page, so the order they
 * print them in is the order the browser sees the tags.
 */
package wfr.sys.HTMLInterface;

import wfr.util.JS;

public class HTMLConstants {

	/**
	 * Inline JavaScript must be written between OPEN_TAG_SCRIPT and CLOSE_TAG_SCRIPT; printing
	 * only one of the pair leaves the page with an unclosed or stray script tag.
	 */
	public static final String OPEN_TAG_SCRIPT = "<script type=\"text/javascript\">";
	public static final String CLOSE_TAG_SCRIPT = "</script>";
	
	// CSS
	public static final String FORM_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + JS.getPath("assets/form.css") + "\">";
	public static final String FORM_RESPONSIVE_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + JS.getPath("assets/form.responsive.css") + "\">";
	/**
	 * Unlike FORM_CSS, this href is a literal relative path, so it only resolves when the emitting
	 * page sits where "assets/" is reachable from its URL.
	 */
	public static final String BOOTSTRAP_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/bootstrap.min.css\">";
	public static final String BOOTSTRAP_SUBMENU_CSS  = "<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/bootstrap-submenu.min.css\">";
	public static final String BOOTSTRAP_COLORPICKER_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/bootstrap-colorpicker.min.css\">";
	public static final String BOOTSTRAP_DATETIMEPICKER_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/bootstrap-datetimepicker.min.css\">";
	public static final String BOOTSTRAP_SWITCH_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/bootstrap-switch.min.css\">";
	
	// JS
	public static final String BOOTSTRAP_JS = "<script type=\"text/javascript\" src=\"assets/bootstrap.min.js\"></script>";
	public static final String BOOTSTRAP_SUBMENU_JS = "<script type=\"text/javascript\" src=\"assets/bootstrap-submenu.min.js\"></script>";
	/**
	 * The async attribute lets the browser run this script whenever it finishes downloading, so
	 * code printed after it must not assume the color picker is already defined.
	 */
	public static final String BOOTSTRAP_COLORPICKER_JS = "<script type=\"text/javascript\" src=\"assets/bootstrap-colorpicker.min.js\" async></script>";
	public static final String BOOTSTRAP_DATETIMEPICKER_JS = "<script type=\"text/javascript\" src=\"assets/bootstrap-datetimepicker.min.js\" async></script>";
	public static final String BOOTSTRAP_SWITCH_JS = "<script type=\"text/javascript\" src=\"assets/bootstrap-switch.min.js\"></script>";
	/**
	 * ICONS_CSS is a stylesheet link even though it sits among the script entries.
	 */
	public static final String ICONS_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/fontawesome/css/all.min.css\">";
	public static final String JQUERY_JS = "<script type=\"text/javascript\" src=\"assets/jquery.min.js\"></script>";
	public static final String MOMENT_JS = "<script type=\"text/javascript\" src=\"assets/moment.min.js\"></script>";
	/**
	 * Each *_ASYNC entry and its plain twin point at the same file; printing both would load and
	 * run the script twice.
	 */
	public static final String API_SWEETALERT_ASYNC = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/sweetalert/sweetalert.min.js")+ "\" async></script>";
	public static final String API_MESSAGE_ASYNC = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/HTMLMessage.js")+ "\" async></script>";
	public static final String API_SWEETALERT = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/sweetalert/sweetalert.min.js")+ "\"></script>";
	public static final String API_MESSAGE = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/HTMLMessage.js")+ "\"></script>";
	public static final String ISC_CORE_JS = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/isomorphic/ISC_Core.js") + "\"></script>";
	public static final String ISC_FOUNDATION_JS = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/isomorphic/ISC_Foundation.js") + "\"></script>";
	public static final String ISC_CONTAINERS_JS  = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/isomorphic/ISC_Containers.js") + "\"></script>";
	public static final String ISC_GRID_JS = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/isomorphic/ISC_Grids.js") + "\"></script>";
	public static final String ISC_FORM_JS = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/isomorphic/ISC_Forms.js") + "\"></script>";
	public static final String ISC_DATABINDING_JS = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/isomorphic/ISC_DataBinding.js") + "\"></script>";
	public static final String ISC_LOADINGSKINS_JS = "<script type=\"text/javascript\" src=\"" + JS.getPath("components/isomorphic/skins/default/load_skin.js") + "\"></script>";
	/**
	 * WFR_JS goes through JS.getPath like the form stylesheets, so it follows the same resolved
	 * base path rather than "assets/".
	 */
	public static final String WFR_JS =  "<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>";
}
