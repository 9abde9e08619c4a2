/*
 * Renders a component whose HTML, CSS, JavaScript, extra libraries and event bindings are held in
 * one Base64, zlib-compressed, URL-encoded JSON value under the "Configuracoes" property. That
 * value is decoded into the json field and shared by designJsProperty and designJsInit. When the
 * "Iframe" property is "true", designJsInit writes a standalone .html page plus .js and .css files
 * under a per-system, per-form directory, and the client object only learns whether to skip the
 * cache. Otherwise it emits a client call that passes the three code strings inline, followed by
 * an assignEvents call. Event records are turned by the static helpers into either
 * addEventListener statements or object literals, with Portuguese event labels translated to DOM
 * event names.
 */
package wfr.sys.HTMLInterface;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.rules.Variant;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLIntegration extends HTMLMakerFlowComponent {
    private static final long serialVersionUID = 6342767883427534046L;
    /**
     * Separates the fields of one event record: element id, event label, flow name and optional
     * parameters, e.g. "btn1$Ao clicar$Salvar".
     */
    public static final String EVENTS_DATA_SEPARATOR = "$";
    /**
     * Separates whole event records inside the "eventos" string; a string without it is treated as
     * a single record only if it holds the field separator.
     */
    public static final String EVENTS_SEPARATOR = ",";
    /**
     * Separates flow parameters inside the fourth event field; being a two-character literal,
     * every split on it goes through Pattern.quote.
     */
    public static final String EVENTS_PARAMS_SEPARATOR = "||";
    /**
     * Parsed configuration, filled by whichever of designJsProperty or designJsInit runs first and
     * then reused by the other, so a successful decode is not repeated for this instance.
     */
    private JSONObject json = null;
    private boolean skipCache = false;

    public HTMLIntegration(HTMLInterface htmli, WFRData wfrd, WFRSystem sys, WFRComponent component, ResultSet _rs, PrintWriter out) throws Exception {
        super(htmli, wfrd, sys, component, _rs, out);
        // Skipping the cache needs both a reloadable system and development access, or no
        // interface at all; it forces the .html page to be rewritten on every render and adds a
        // timestamp query to its .js and .css links.
        skipCache = sys.isReloadable() && (htmli == null || htmli.getAccess().equals(AccessType.DEVELOPMENT));
    }

    @Override
    protected List<String> createHiddenProperties() {
        // Takes "Configuracoes" out of the hidden-property list the base class builds; the
        // contains check only avoids a needless remove, and remove drops the first match only.
        final List<String> alist = super.createHiddenProperties();
        if (alist.contains("Configuracoes")) {
            alist.remove("Configuracoes");
        }
        return alist;

    }

    @Override
    protected boolean isJavascriptComponent() {
        return Boolean.TRUE;
    }

    @Override
    protected void designJsProperty(String key, Object value) {
        try {
            // Only the "Configuracoes" key is handled here. Every other key, and any exception
            // raised while handling this one (an undecodable value, or a missing "bibliotecas"
            // key, which org.json getString reports as a JSONException), falls through to the base
            // implementation.
            if (key.equalsIgnoreCase("Configuracoes")) {
                final String iframeStr = (String) getComponentProperties().get("Iframe");
                // In iframe mode the libraries are loaded by the generated page itself, so the
                // client object is only told whether to bypass caching.
                if (iframeStr != null && iframeStr.equalsIgnoreCase("true")) {
                    out.println("d.c_" + com_2.getCode() + ".skipCache = " + (skipCache ? "true" : "false") + ";");
                } else {
                    if (json == null) {
                        // Decodes the raw property value only if designJsInit has not already
                        // filled the shared field.
                        json = getUncompressedParsedStructure((String) value);
                    }

                    final String libraries = json.getString("bibliotecas");
                    if (libraries != null && libraries.isEmpty() == false) {
                        out.print("d.c_" + com_2.getCode() + ".libraries = [");
                        // Libraries are "|"-separated; empty entries, such as the middle one in
                        // "a.js||b.js", are skipped, and each remaining entry is printed through
                        // Variant.toJS with ", " between entries.
                        if (libraries.contains("|")) {
                            final String[] alibraries = libraries.split(Pattern.quote("|"));
                            for (int i = 0; i < alibraries.length; i++) {
                                final String strLibray = alibraries[i];
                                if (strLibray == null || strLibray.isEmpty()) {
                                    continue;
                                }
                                out.print(new Variant(strLibray).toJS());
                                if (i != (alibraries.length - 1)) {
                                    out.print(", ");
                                }
                            }
                        } else {
                            out.print(new Variant(libraries).toJS());
                        }
                        out.println("];");
                    } else {
                        out.println("d.c_" + com_2.getCode() + ".libraries = [];");
                    }
                }
            } else {
                super.designJsProperty(key, value);
            }
        } catch (final Exception e) {
            // The stack trace is printed and the key is still handed to the base implementation,
            // so rendering goes on with its default output for this property.
            e.printStackTrace();
            super.designJsProperty(key, value);
        }
    }

    @Override
    public void designJsInit(String tab) throws Exception {
        super.designJsInit(tab);
        if (json == null) {
            // The configuration is read through getComponentPropertiesWithHidden; both branches
            // below depend on json being set here or earlier.
            json = getUncompressedParsedStructure((String) getComponentPropertiesWithHidden().get("Configuracoes"));
        }

        final String iframeStr = (String) getComponentProperties().get("Iframe");
        if (iframeStr != null && iframeStr.equalsIgnoreCase("true")) {
            final String filePath = "/tmp/" + sys.getCode() + "/" + parentForm.getWFRForm().getCodeStr() + "/";
            final String fileName = getComponent().getCodeStr();
            final File path = new File(WFRConfig.dir() + filePath);
            // mkdirs creates any missing parent directories and does nothing when they already
            // exist; its return value is ignored.
            path.mkdirs();
            // The millisecond timestamp gives each render a new URL for the .css and .js files so
            // browsers fetch them again; it is empty when caching is allowed.
            final String suffix = skipCache ? "?hash=" + System.currentTimeMillis() : "";

            final File html = new File(path, fileName + ".html");
            // The page is rewritten on every render while skipping the cache, otherwise only when
            // it does not exist yet, so a changed configuration reaches an existing page only when
            // caching is skipped or the file is removed.
            if (skipCache || html.exists() == false) {
                // Criar o html
                FileOutputStream receiver = new FileOutputStream(html.getAbsoluteFile(), false);
                OutputStreamWriter writer = new OutputStreamWriter(receiver, Settings.CHARSET);
                BufferedWriter buffer = new BufferedWriter(writer);
                // The finally closes the buffered writer, which flushes it and closes the
                // underlying file stream even if building the page throws.
                try {
                buffer.append("<!DOCTYPE html>").append(System.lineSeparator());
                buffer.append("<head>").append(System.lineSeparator());
                buffer.append("<meta charset=").append("\"").append(Settings.CHARSET).append("\">").append(System.lineSeparator());
                buffer.append("<meta http-equiv=").append("\"Content-Type\"").append(" content=").append("\"text/html; charset=").append(Settings.CHARSET).append("\">").append(System.lineSeparator());
                buffer.append("<link rel=").append("\"stylesheet\"").append(" type=").append("\"text/css\"").append(" href=").append("\"").append("../../../assets/bootstrap.min.css").append("\">").append(System.lineSeparator());
                buffer.append("<link rel=").append("\"stylesheet\"").append(" type=").append("\"text/css\"").append(" href=").append("\"").append("../../../assets/fontawesome/css/all.min.css").append("\">").append(System.lineSeparator());
                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append("../../../assets/jquery.min.js").append("\"").append("></script>").append(System.lineSeparator());
                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append("../../../assets/bootstrap.min.js").append("\"").append("></script>").append(System.lineSeparator());
                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append("../../../wfr.js").append("\"").append("></script>").append(System.lineSeparator());
                // Both helper strings go into the head verbatim, with no line separator added
                // here.
                buffer.append(Functions.legacyMessage());
                buffer.append(Functions.showMessageConfig(sys));
                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append("../../../components/sweetalert/sweetalert.min.js").append("\"").append("></script>").append(System.lineSeparator());
                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append("../../../components/HTMLMessage.js").append("\"").append("></script>").append(System.lineSeparator());
                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append("../../../rulesFunctions.js").append("\"").append("></script>").append(System.lineSeparator());
                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append("../../../").append(sys.getFlowMethodsManager().getRulesFunctionsName()).append("\"").append("></script>").append(System.lineSeparator());
                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append("../../../").append(getParentForm().form.getRuleJSManager().getJsName(htmli)).append("\"").append("></script>").append(System.lineSeparator());
                // Extra libraries go after the platform scripts and before the component's own
                // stylesheet. Entries ending in .css (any case) or starting with "fonte:" become
                // stylesheet links, the prefix being removed, so "fonte:fonts.css" links
                // fonts.css; all other entries become script tags. A value without "|" is written
                // as one script tag whatever its extension.
                if (json.has("bibliotecas")) {
                    final String libraries = json.getString("bibliotecas");
                    if (libraries != null && libraries.contains("|")) {
                        final String[] alibray = libraries.split(Pattern.quote("|"));
                        for (int i = 0; i < alibray.length; i++) {
                            final String strLibray = alibray[i];
                            if (strLibray == null || strLibray.isEmpty()) {
                                continue;
                            }
                            if (strLibray.toLowerCase().endsWith(".css") || strLibray.startsWith("fonte:")) {
                                buffer.append("<link rel=").append("\"stylesheet\"").append(" type=").append("\"text/css\"").append(" href=").append("\"").append(strLibray.startsWith("fonte:") ? strLibray.replace("fonte:", "") : strLibray).append("\">");
                            } else {
                                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append(strLibray).append("\"").append("></script>");
                            }
                            buffer.append(System.lineSeparator());
                        }
                    } else if (libraries != null) {
                        buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append(libraries).append("\"").append("></script>").append(System.lineSeparator());
                    }
                }
                // The component's own stylesheet is linked last in the head, so its rules come
                // after the library styles.
                buffer.append("<link rel=").append("\"stylesheet\"").append(" type=").append("\"text/css\"").append(" href=").append("\"").append(fileName + ".css" + suffix).append("\">").append(System.lineSeparator());
                buffer.append("</head>").append(System.lineSeparator());
                buffer.append("<body>").append(System.lineSeparator());

                // The configured HTML is placed in the body unchanged, ahead of the component
                // script, so that script runs after those elements exist.
                final String html_js = json.getString("html");
                if (html_js != null && html_js.isEmpty() == false) {
                    buffer.append(html_js).append(System.lineSeparator());
                }
                buffer.append("<script type=").append("\"text/javascript\"").append(" src=").append("\"").append(fileName + ".js" + suffix).append("\"").append("></script>").append(System.lineSeparator());
                // Each comma-separated record becomes one addEventListener statement in an inline
                // script placed after the component script; a non-empty string containing neither
                // separator yields an empty script element.
                final String eventos = json.getString("eventos");
                if (eventos != null && eventos.isEmpty() == false) {
                    buffer.append("<script type=").append("\"text/javascript\"").append(">");
                    if (eventos.contains(EVENTS_SEPARATOR)) {
                        final String[] aeventos = eventos.split(Pattern.quote(EVENTS_SEPARATOR));
                        for (final String evento : aeventos) {
                            buffer.append(getEventScript(evento)).append(System.lineSeparator());
                        }
                    } else if (eventos.contains(EVENTS_DATA_SEPARATOR)) {
                        buffer.append(getEventScript(eventos)).append(System.lineSeparator());
                    }
                    buffer.append("</script>").append(System.lineSeparator());
                }
                buffer.append("</body>").append(System.lineSeparator());
                buffer.append("</html>").append(System.lineSeparator());
                } finally {
                buffer.close();
                }
            }
            // The .js and .css files are rewritten whenever the system is reloadable, a wider
            // condition than the one for the page, or when they are missing.
            final File js = new File(path, fileName + ".js");
            if (sys.isReloadable() || js.exists() == false) {
                // The raw "javascript" and "css" values are written as they are; the page
                // references these files by name plus the cache-busting suffix.
                final String javascript = json.getString("javascript");
                FileOutputStream receiver = new FileOutputStream(js.getAbsoluteFile(), false);
                OutputStreamWriter writer = new OutputStreamWriter(receiver);
                BufferedWriter buffer = new BufferedWriter(writer);
                buffer.write(javascript);
                buffer.close();
            }
            final File css = new File(path, fileName + ".css");
            if (sys.isReloadable() || css.exists() == false) {
                final String cssContent = json.getString("css");
                FileOutputStream receiver = new FileOutputStream(css.getAbsoluteFile(), false);
                OutputStreamWriter writer = new OutputStreamWriter(receiver);
                BufferedWriter buffer = new BufferedWriter(writer);
                buffer.write(cssContent);
                buffer.close();
            }
            if (iframeStr != null && iframeStr.equalsIgnoreCase("false")) {
                out.println("d.c_" + com_2.getCode() + ".afterLoad();");
            }
        } else {
            // Chamar o inner
            out.print("d.c_" + com_2.getCode() + ".inner(");
            out.print("\"" + Functions.stringToJs(json.getString("html")) + "\",");
            out.print("\"" + Functions.stringToJs(json.getString("css")) + "\",");
            out.print("\"" + Functions.stringToJs(json.getString("javascript")) + "\"");
            out.println(");");

            // In this branch a missing "eventos" key is tolerated and simply skips event
            // assignment.
            final String eventos = !json.has("eventos") ? null : json.getString("eventos");
            if (eventos != null && eventos.isEmpty() == false) {
                // Builds a JavaScript array of event object literals from getEventJSON for
                // assignEvents; a non-empty string with neither separator gives an empty array.
                final StringBuilder str = new StringBuilder();
                str.append("[");
                if (eventos.contains(EVENTS_SEPARATOR)) {
                    final String[] aeventos = eventos.split(Pattern.quote(EVENTS_SEPARATOR));
                    for (int i = 0; i < aeventos.length; i++) {
                        str.append(getEventJSON(aeventos[i]).toString());
                        if (i != aeventos.length - 1) {
                            str.append(", ");
                        }
                    }
                } else if (eventos.contains(EVENTS_DATA_SEPARATOR)) {
                    str.append(getEventJSON(eventos).toString());
                }
                str.append("]");
                out.println("d.c_" + com_2.getCode() + ".assignEvents(" + str.toString() + ");");
            }
        }
    }

    public static String getUncompressedStructure(String strStructure) throws Exception {
        // Undoes the stored encoding in three steps: Base64 decode, zlib inflate, then URL-decode
        // with Settings.CHARSET; the inflated bytes become a String with the platform default
        // charset before URL decoding.
        return URLDecoder.decode(new String(ebfZLIBInflate(Functions.getFromBase64(strStructure))), Settings.CHARSET);
    }

    public static JSONObject getUncompressedParsedStructure(String strStructure) throws Exception {
        // Any decoding failure or malformed JSON reaches the caller as an exception.
        return new JSONObject(getUncompressedStructure(strStructure));
    }

    public static String getEventScript(String event) throws Exception {
        // 0: Componente
        // 1: Nome do evento
        // 2: Nome do flow
        // 3: Parâmetros do flow
        final String[] data = event.split(Pattern.quote(EVENTS_DATA_SEPARATOR));
        final StringBuffer str = new StringBuffer();
        // Example: "btn1$Ao clicar$Salvar" becomes
        // document.getElementById('btn1').addEventListener('click', function() {
        // parent.ebfFlowExecute('Salvar');}); the handler calls the flow through the parent
        // window, since this script is written into the generated page.
        str.append("document.getElementById('").append(data[0]).append("').addEventListener('");
        str.append(translateEventName(data[1])).append("', function() { ");
        str.append("parent.ebfFlowExecute('").append(data[2]);
        if (data.length > 3) {
            // A non-empty fourth field is wrapped in parent.ebfListParamsCreate(...) and passed as
            // the second argument; an empty fourth field, possible only when more fields follow,
            // calls the flow without a list.
            str.append(data[3] != null && !data[3].isEmpty() ? "', parent.ebfListParamsCreate(" + parseEventParams(data[3]) + ")); });" : "'); });");
        } else {
            str.append("');});");
        }
        return str.toString();
    }

    public static String getEventJSON(String event) throws JSONException, Exception {
        // 0: Componente
        // 1: Nome do evento
        // 2: Nome do flow
        // 3: Parâmetros do flow
        final String[] data = event.split(Pattern.quote(EVENTS_DATA_SEPARATOR));
        final StringBuffer str = new StringBuffer();
        // Produces a JavaScript object literal with unquoted keys, not strict JSON, so it is meant
        // to be embedded in script; every field is escaped through Functions.stringToJs.
        str.append("{element: \"").append(Functions.stringToJs(data[0])).append("\", ");
        str.append("event: \"").append(Functions.stringToJs(translateEventName(data[1]))).append("\", ");
        str.append("flow: \"").append(Functions.stringToJs(data[2])).append("\"");
        if (data.length > 3) {
            // An empty fourth field yields params: [""], a single empty string, whereas a missing
            // fourth field leaves params out.
            str.append(", params: [").append(data[3] != null && !data[3].isEmpty() ? parseEventParams(data[3]) : "\"\"").append("]}");
        } else {
            str.append("}");
        }

        return str.toString();
    }

    public static String parseEventParams(String params) throws Exception {
        // Turns a "||"-separated list into comma-separated, double-quoted JavaScript strings, each
        // first stripped of its own quotes and then escaped, e.g. "a"||"b" gives "a","b" when
        // escaping leaves the letters alone; a single parameter gives one quoted string, and null
        // or empty input is returned as is.
        if (params != null && params.length() > 0) {
            if (params.contains(EVENTS_PARAMS_SEPARATOR)) {
                final String[] array = params.split(Pattern.quote(EVENTS_PARAMS_SEPARATOR));
                int i = 1;
                final int lenght = array.length;
                String str = "";
                for (final String j : array) { // Para cada parâmetro
                    final String param = removeStartEndQuot(j);
                    // The comma is left off after the last element so the result fits directly
                    // inside call or array brackets.
                    if (i != lenght) { // Se não for o último parâmetro
                        str += "\"" + Functions.stringToJs(param) + "\"" + ",";
                    } else { // Se for o último parâmetro
                        str += "\"" + Functions.stringToJs(param) + "\"";
                    }
                    i++;
                }
                return str;
            } else {
                return "\"" + Functions.stringToJs(removeStartEndQuot(params)) + "\"";
            }
        } else { // Se não houver parâmetros
            return params;
        }
    }

    protected static String removeStartEndQuot(String param) throws Exception {
        // Strips one leading double quote and then cuts at the last remaining quote, which also
        // drops anything after it: "ab"c becomes ab and a lone " becomes empty. Values not
        // starting with a quote, such as a", come back unchanged.
        if (param != null && param.length() > 0) {
            if (param.startsWith("\"")) {
                param = param.replaceFirst(Pattern.quote("\""), "");
                if (param.lastIndexOf("\"") >= 0) {
                    param = param.substring(0, param.lastIndexOf("\""));
                }
            }
        }
        return param;
    }

    public static String translateEventName(String eventName) {
        // Maps the Portuguese event labels, ignoring case, to DOM event names for
        // addEventListener; null, empty or unrecognised labels give an empty string.
        if (eventName != null && eventName.isEmpty() == false) {
            if (eventName.equalsIgnoreCase("Ao clicar")) {
                return "click";
            } else if (eventName.equalsIgnoreCase("Ao duplo-clique")) {
                return "dblclick";
            } else if (eventName.equalsIgnoreCase("Ao pressionar")) {
                return "mousedown";
            } else if (eventName.equalsIgnoreCase("Ao colocar o mouse")) {
                return "mouseenter";
            } else if (eventName.equalsIgnoreCase("Ao retirar o mouse")) {
                return "mouseleave";
            } else if (eventName.equalsIgnoreCase("Ao mover o mouse")) {
                return "mousemove";
            } else if (eventName.equalsIgnoreCase("Ao passar o mouse")) {
                return "mouseover";
            } else if (eventName.equalsIgnoreCase("Ao afastar o mouse")) {
                return "mouseout";
            } else if (eventName.equalsIgnoreCase("Ao soltar botão do mouse")) {
                return "mouseup";
            } else if (eventName.equalsIgnoreCase("Ao manter tecla pressionada")) {
                return "keydown";
            } else if (eventName.equalsIgnoreCase("Ao pressionar tecla")) {
                return "keypress";
            } else if (eventName.equalsIgnoreCase("Ao soltar tecla")) {
                return "keyup";
            } else if (eventName.equalsIgnoreCase("Ao carregar")) {
                return "load";
            } else if (eventName.equalsIgnoreCase("Ao rolar barra de rolagem")) {
                return "scroll";
            } else if (eventName.equalsIgnoreCase("Ao carregar")) {
                return "load";
            } else if (eventName.equalsIgnoreCase("Ao redimensionar")) {
                return "resize";
            } else if (eventName.equalsIgnoreCase("Ao sair")) {
                return "blur";
            } else if (eventName.equalsIgnoreCase("Ao modificar")) {
                return "change";
            } else if (eventName.equalsIgnoreCase("Ao focar")) {
                return "focus";
            } else if (eventName.equalsIgnoreCase("Antes de focar")) {
                return "focusin";
            } else if (eventName.equalsIgnoreCase("Antes de sair")) {
                return "focusout";
            } else if (eventName.equalsIgnoreCase("Ao inserir")) {
                return "input";
            } else if (eventName.equalsIgnoreCase("Ao pesquisar")) {
                return "search";
            } else if (eventName.equalsIgnoreCase("Ao selecionar")) {
                return "select";
            } else if (eventName.equalsIgnoreCase("Ao copiar")) {
                return "copy";
            } else if (eventName.equalsIgnoreCase("Ao recortar")) {
                return "cut";
            } else if (eventName.equalsIgnoreCase("Ao colar")) {
                return "paste";
            } else if (eventName.equalsIgnoreCase("Ao rolar scroll do mouse")) {
                return "wheel";
            }
        } else {
            return "";
        }
        return "";
    }

    public static final byte[] ebfZLIBInflate(byte[] input) throws Exception {
        // Reads zlib-format data, header included, in 4096-byte chunks until end of stream and
        // returns all inflated bytes; malformed input makes InflaterInputStream.read throw.
        final ByteArrayInputStream bais = new ByteArrayInputStream(input);
        final java.util.zip.InflaterInputStream stream = new java.util.zip.InflaterInputStream(bais);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read = -1;
        final byte[] buffer = new byte[4096];
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Closing the inflater stream releases its native inflater state; closing the byte-array
        // streams has no effect and is harmless.
        stream.close();
        out.close();
        bais.close();
        return out.toByteArray();
    }
}
