/*
 * Starting from one form, collects the names of every rule that the form reaches, following
 * references transitively. A form is scanned for rule names in its SQL, default values,
 * execute-rule actions and component conditional colors, and components that reference other forms
 * pull those forms in. Each rule found has its XML script loaded from FR_REGRAS and walked for
 * calls to further rules and for form constants, so rules and forms feed each other recursively.
 * The two lists act as visited sets that stop cycles; extract returns a copy of the rules and
 * clears both lists so the instance can be reused.
 */
package wfr.com;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class FormRuleDependence {

    /**
     * Matches ":FUNCAO_FLUXO_" or ":CONSTANTE_FLUXO_" followed by word characters, in any letter
     * case; group 2 holds the rule name, so ":funcao_fluxo_Total" yields "Total".
     */
    private static final Pattern patternSQL = Pattern.compile("\\:(FUNCAO_FLUXO_|CONSTANTE_FLUXO_)(\\w+)", Pattern.CASE_INSENSITIVE);
    private static Logger logger = Logger.getLogger(FormRuleDependence.class);
    private WFRSystem system;
    private DBConnection connection;
    /**
     * Serves both as the result and as the visited set, in discovery order; a name is added only
     * after its script has loaded.
     */
    private List<String> rules = new ArrayList<String>();
    /**
     * Forms already scanned during the current extract, used to stop cycles between forms.
     */
    private List<WFRForm> forms = new ArrayList<WFRForm>();

    public FormRuleDependence(WFRSystem system, DBConnection connection) {
        this.system = system;
        this.connection = connection;
    }

    /**
     * The copy is taken before the clear, so the returned list is unaffected by it. Calls on one
     * instance must not overlap, because both lists are shared state.
     */
    public List<String> extract(WFRForm inicialForm) throws Exception {
        this.addForm(inicialForm);

        List<String> rules = new ArrayList<String>(this.rules);

        this.rules.clear();
        forms.clear();

        return rules;
    }

    /**
     * Resolves a form by name through the system on this connection. A null or empty name is
     * skipped, and a failed lookup is only logged so the scan continues.
     */
    private void addForm(String formName) throws Exception {
        if ((formName != null) && (formName.length() > 0)) {
            try {
                WFRForm form = this.system.getForm(formName, this.connection);
                this.addForm(form);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    private void expandDependentForms(WFRForm form) throws Exception {
        if (form != null) {
            List<WFRComponent> components = form.getAllComponents();
            for (WFRComponent component : components) {
                // Both the form-code property and the serial form property may name another form;
                // each one is added when it is non-empty.
                if (component.hasFormReference()) {
                    this.addForm(component.getProperty(ComponentProperty.CODIGO_FORM));
                    this.addForm(component.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL));
                }
            }
        }
    }

    private void addForm(WFRForm form) throws Exception {
        // A form is skipped when one with the same getCode, or one matching by getDescription, was
        // already visited. It is recorded before it is scanned, so a path leading back to it is
        // not processed again.
        if ((form != null) && !Functions.listFindObject(this.forms, form, "getCode") && !Functions.listFindObject(this.forms, form, true, true, true, new String[]{"getDescription"})) {
            this.forms.add(form);
            this.extractRulesFromForm(form);
            this.expandDependentForms(form);
        }
    }

    /**
     * Scans the form's SQL, its default values and its own actions, then each component's SQL,
     * conditional color and actions.
     */
    private void extractRulesFromForm(WFRForm form) throws Exception {
        this.getDependencesFromSQL(form.getSQL());
        Collection<String> defaults = form.getDefaultValues().values();

        for (String defaultValue : defaults) {
            this.getRulesNameFromDefaultValue(defaultValue);
        }

        List<WFRComponent> components = form.getAllComponents();
        this.generateRuleDependenceList(form);

        for (WFRComponent component : components) {
            this.getDependencesFromSQL(component.getProperty(ComponentProperty.SQL));
            this.getDependencesFromCondicionalColor(component.getProperty(ComponentProperty.COR_CONDICIONAL));
            this.generateRuleDependenceList(component);
        }
    }

    /**
     * Returns every match in order, duplicates included; addRule drops the repeats.
     */
    private List<String> getRulesNameFromSQL(String sql) {
        Matcher matcher = patternSQL.matcher(sql);
        List<String> rulesName = new ArrayList<String>();

        while (matcher.find()) {
            rulesName.add(matcher.group(2));
        }

        ((ArrayList<String>) rulesName).trimToSize();

        return rulesName;
    }

    /**
     * Reads the rule script by name. Binary columns are gunzipped when they carry gzip data and
     * are otherwise decoded with Settings.CHARSET; other column types are read as a string.
     * Returns null when no row exists or the script is blank.
     */
    private Element getRuleRootElement(String ruleName) throws Exception {
        ResultSet rs = null;

        try {
            rs = this.connection.getResultSetParameterized("SELECT REG_SCRIPT FROM FR_REGRAS WHERE REG_NOME = ?", ruleName);

            if (rs.next()) {
                byte[] bytes = null;
                String ruleXML = null;

                switch(rs.getMetaData().getColumnType(1)) {
                    case Types.BINARY:
                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.BLOB:
                        bytes = rs.getBytes(1);

                        if (Functions.isGZipCompressed(bytes)) {
                            ruleXML = Functions.uncompressing(bytes);
                        } else {
                            ruleXML = new String(rs.getBytes(1), Settings.CHARSET);
                        }

                        break;
                    default:
                        ruleXML = rs.getString(1);
                }

                if ((ruleXML != null) && (ruleXML.trim().length() > 0)) {
                    return Functions.parseXMLString(ruleXML.trim(), null, false).getRootElement();
                }
            }
        } finally {
            DBConnection.close(rs);
        }

        return null;
    }

    /**
     * Walks every descendant element depth-first. A CALLRULE element gives a rule through its NAME
     * attribute. An EBFUPLOADFILE function call gives a rule through its second parameter. A
     * CONSTANT of type FLUXO names a rule, and a CONSTANT of type FORMULÁRIO names a form.
     */
    private void processRule(Element node) throws Exception {
        for (Element element : (List<Element>) node.getChildren()) {
            if ("CALLRULE".equalsIgnoreCase(element.getName())) {
                this.addRule(element.getAttributeValue("NAME"));
            } else if ("FUNCTION".equalsIgnoreCase(element.getName()) && "EBFUPLOADFILE".equalsIgnoreCase(element.getAttributeValue("REALNAME"))) {
                // The parameter at index 1 is used only when it is a CONSTANT element with
                // non-empty trimmed text.
                List elements = element.getChild("PARAMS").getChildren();

                if ((elements != null) && (elements.size() > 1)) {
                    Element elm = (Element) elements.get(1);

                    if ((elm != null) && "CONSTANT".equalsIgnoreCase(elm.getName())) {
                        String ruleName = elm.getTextTrim();

                        if ((ruleName != null) && (ruleName.length() > 0)) {
                            this.addRule(ruleName);
                        }
                    }
                }
            } else if ("CONSTANT".equalsIgnoreCase(element.getName()) && "FLUXO".equalsIgnoreCase(element.getAttributeValue("TYPE")) && (element.getValue() != null)) {
                this.addRule(element.getValue());
            } else if ("CONSTANT".equalsIgnoreCase(element.getName()) && "FORMULÁRIO".equalsIgnoreCase(element.getAttributeValue("TYPE")) && (element.getValue() != null)) {
                this.addForm(element.getValue());
            }

            // Recurses into every child whether or not it matched, so references nested inside
            // other elements are found.
            this.processRule(element);
        }
    }

    /**
     * A name that is already known returns at once, which ends cycles between rules. A rule whose
     * script is missing is not recorded, so it is looked up again each time it is referenced. Load
     * or parse errors are logged with the rule name and skipped.
     */
    private void addRule(String ruleName) throws Exception {
        if (!this.rules.contains(ruleName)) {
            try {
                Element root = this.getRuleRootElement(ruleName);

                if (root != null) {
                    this.rules.add(ruleName);
                    this.processRule(root);
                }
            } catch (Exception e) {
                logger.error("SYSTEM", this.system.getCode(), "XML da regra \"" + ruleName + "\" está incorreto.", e);
            }
        }
    }

    private void getDependencesFromSQL(String sql) throws Exception {
        if ((sql != null) && (sql.trim().length() > 0)) {
            List<String> rulesName = this.getRulesNameFromSQL(sql);

            for (String ruleName : rulesName) {
                this.addRule(ruleName);
            }
        }
    }

    /**
     * Two trimmed, case-insensitive prefixes are recognised, and both are checked.
     * FUNCAO("FLUXO:Calc") has length 20, and substring(14, 18) gives "Calc". For SQL("select
     * :FUNCAO_FLUXO_X"), the text between the first quote and the last two characters is scanned
     * as SQL.
     */
    private void getRulesNameFromDefaultValue(String defaultValue) throws Exception {
        if ((defaultValue != null) && (defaultValue.trim().length() > 0)) {
            String val = defaultValue.trim();

            if (val.toUpperCase().startsWith("FUNCAO(\"FLUXO:")) {
                this.addRule(val.substring(14, val.length() - 2));
            }

            if (val.toUpperCase().startsWith("SQL(\"")) {
                this.getDependencesFromSQL(val.substring(val.indexOf("\"") + 1, val.length() - 2));
            }
        }
    }

    /**
     * Looks at the actions of every event type and takes only EXECUTE_RULE actions, using their
     * "Nome" parameter as the rule name.
     */
    private void generateRuleDependenceList(ComponentInterface owner) throws Exception {
        Map<String, List<WFRAction>> actions = owner.getAllActions();
        Iterator<String> types = actions.keySet().iterator();

        while (types.hasNext()) {
            String type = types.next();
            List<WFRAction> _actions = owner.getActions(type);

            for (WFRAction action : _actions) {
                if (action.getType() == ActionType.EXECUTE_RULE) {
                    this.addRule(action.getParam("Nome"));
                }
            }
        }
    }

    /**
     * Each line is checked on its own, and only lines starting exactly with the case-sensitive
     * prefix FUNCAO(fluxo: are used. The name runs from index 13 up to the first ");", so
     * "FUNCAO(fluxo:Cor);" gives substring(13, 16) = "Cor".
     */
    private void getDependencesFromCondicionalColor(String condicionalColor) throws Exception {
        if ((condicionalColor != null) && (condicionalColor.trim().length() > 0)) {
            String[] lines = condicionalColor.split("\n");

            for (String line : lines) {
                if (line.startsWith("FUNCAO(fluxo:")) {
                    this.addRule(line.substring(13, line.indexOf(");")));
                }
            }
        }
    }
}
