/*
 * Keeps per-user, per-form default field values. The current record's value of a field is captured
 * into a session map keyed by form code, written as XML to a saved settings file, and later read
 * back into a caller's map. Before saving, every value of the form is rewritten as text, with
 * dates, times and doubles tagged by a type marker. Afterwards the tags are turned back into typed
 * objects, so the session map holds Date, Time and Double values. Saving and loading build the
 * same path from settings folder, user and form code.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class WFRDefaultValue implements Serializable {

    private static final long serialVersionUID = 6538508515137509111L;

    private static Logger logger = Logger.getLogger(WFRDefaultValue.class);

    private HTMLInterface htmlInterface;

    private WFRForm form;

    /**
     * One XStream instance is shared by all instances; its aliases are set once in the static
     * block below, so the saved XML uses default-values and field element names.
     */
    private static final XStream stream = new XStream();

    static {
        stream.alias("default-values", ArrayList.class);
        stream.alias("field", WFRFieldDefaultValue.class);
    }

    public WFRDefaultValue(HTMLInterface htmlInterface, WFRForm form) { // Contructor
        this.htmlInterface = htmlInterface;
        this.form = form;
    }

 /**
  * Captures fieldName's value from the form's current result set into the session map, then
  * rewrites the XML file. The order matters: valuesToString tags the values for storage, updateXML
  * writes them, and valuesFromString turns the tags back into typed values in the session map.
  */
 public void setFieldDefaultValue(String fieldName) throws Exception {
     Map frmMap = htmlInterface.getDefaultValuesMap();
     Map componentMap;
     // A form with no entry yet gets a fresh map, which is stored under its code below.
     if (frmMap == null || !frmMap.containsKey(form.getCodeStr())) {
         componentMap = new HashMap();
     } else {
         componentMap = (Map) frmMap.get(form.getCodeStr());
     }

     WFRFieldDefaultValue wfrFieldDefaultValue = new WFRFieldDefaultValue();
     wfrFieldDefaultValue.setFieldName(fieldName);
     wfrFieldDefaultValue.setFieldValue(htmlInterface.getData().getFormResultSet(form.getCodeStr(), HTMLInterface.CURRENT_REQUEST.get()).getObject(fieldName));
     componentMap.put(fieldName, wfrFieldDefaultValue);
     frmMap.put(form.getCodeStr(), componentMap);

     valuesToString();

     updateXML(componentMap);
     valuesFromString(((Map) htmlInterface.getDefaultValuesMap().get(form.getCodeStr())).values());
 }

    private void valuesToString() throws Exception {
        ResultSet resultSet = htmlInterface.getData().getFormResultSet(form.getCodeStr(), HTMLInterface.CURRENT_REQUEST.get());
        Map m = (Map) htmlInterface.getDefaultValuesMap().get(form.getCodeStr());
        Iterator i = m.keySet().iterator();
        while (i.hasNext()) {
            String fld_nam = (String) i.next();
            WFRFieldDefaultValue dv = (WFRFieldDefaultValue) m.get(fld_nam);
            WFRComponent comp = form.getComponentsByField2(fld_nam).get(0);

            if (comp != null) {
                WFRDataType dataType = comp.getDataField().getDataType();
                if(dataType.isDate()) {
                    Date dateVal = resultSet.getDate(fld_nam);
                    dv.setFieldValue(dateVal == null ? null : dateVal.getTime() + "@@DATE");
                } else if(dataType.isTime() && dataType.getSQLType() != Types.VARCHAR && dataType.getSQLType() != Types.CHAR) {
                    Time timeVal = resultSet.getTime(fld_nam);
                    dv.setFieldValue(timeVal == null ? null : timeVal.getTime() + "@@TIME");
                } else if(dataType.isDouble()) {
                        dv.setFieldValue(resultSet.getDouble(fld_nam) + "@@DOUBLE");
                    } else {
                        dv.setFieldValue(resultSet.getString(fld_nam));
                    }
            }
        }
    }

    /**
     * Reverses valuesToString in place. A value whose text ends with the marker matching its
     * component's data type is replaced by a Date, Time or Double built from the text
     * Functions.getIniString returns for that marker. Values without the marker, nulls and other
     * types are left as they are.
     */
    private void valuesFromString(Collection c) {
        Iterator i = c.iterator();
        while (i.hasNext()) {
            WFRFieldDefaultValue dv = (WFRFieldDefaultValue) i.next();
            WFRComponent comp = form.getComponentsByField2(dv.getFieldName()).get(0);
            if (comp != null) {
                Object objVal = dv.getFieldValue();
                if (objVal != null) {
                    WFRDataType dataType = comp.getDataField().getDataType();
                    if(dataType.isDate()) {
                        if (objVal.toString().endsWith("@@DATE")) {
                            dv.setFieldValue(new Date(Long.parseLong(Functions.getIniString(objVal.toString(), "@@DATE"))));
                        }
                    } else if(dataType.isTime() && dataType.getSQLType() != Types.VARCHAR && dataType.getSQLType() != Types.CHAR) {
                            if (objVal.toString().endsWith("@@TIME")) {
                                dv.setFieldValue(new Time(Long.parseLong(Functions.getIniString(objVal.toString(), "@@TIME"))));
                            }
                        } else if(dataType.isDouble()) {
                                if (objVal.toString().endsWith("@@DOUBLE")) {
                                    dv.setFieldValue(Double.valueOf(Functions.getIniString(objVal.toString(), "@@DOUBLE")));
                                }
                            }
                }
            }
        }
    }



    /**
     * Drops one field's default from the form's session map and rewrites the file with the entries
     * that remain.
     */
    public void removeFieldDefaultValue(String fieldName) {
        Map copyOfFormDefaultValues = htmlInterface.getDefaultValuesMap();
        Map componentDefaultValues = (Map) copyOfFormDefaultValues.get(form.getCodeStr());
        componentDefaultValues.remove(fieldName);
        copyOfFormDefaultValues.put(form.getCodeStr(), componentDefaultValues);

        updateXML(componentDefaultValues);
    }

    /**
     * Fills the caller's map from the saved file, keyed by field name, so a later entry with the
     * same name replaces an earlier one. Nothing is added when the file is absent.
     */
    public void loadFieldDefaultValuesMap(Map<String, WFRFieldDefaultValue> fieldDefaultValues) {
        // Backslashes in the user name become underscores, e.g. DOMAIN\bob gives the folder
        // user_DOMAIN_bob.
        String path = WFRConfig.configDir() + "/saved/" + htmlInterface.getSystem().getFolderSettingsCode() + "/user_" + htmlInterface.getUser().replace('\\', '_') + "/"
                + "FRM_" + form.getCodeStr() + "_defaultValues.xml";
        File fieldDefaultValueFile = Functions.getDBFile(htmlInterface.getSystem(), htmlInterface.getData().connection(), path, htmlInterface.isExternalUserOrForm());
        if (fieldDefaultValueFile==null || !fieldDefaultValueFile.exists()) return;
        List<WFRFieldDefaultValue> ll = readXmlDefaultValues(fieldDefaultValueFile);
        for (WFRFieldDefaultValue fieldDefaultValue : ll) {
            fieldDefaultValues.put(fieldDefaultValue.getFieldName(), fieldDefaultValue);
        }
    }

    /**
     * Reads each child of the root as one entry, taking the name from its a child and the value
     * from its b child, then restores typed values. Any parse error is logged and the entries read
     * so far are returned.
     */
    private List<WFRFieldDefaultValue> readXmlDefaultValues(File fieldDefaultValue) {
        ArrayList<WFRFieldDefaultValue> results = new ArrayList<WFRFieldDefaultValue>();
        try {
            Document document = Functions.parseXML(fieldDefaultValue.getAbsolutePath(), null, false);
            List contents = document.getRootElement().getChildren();
            for (Object content : contents) {
                Element wfr_field_default_value = (Element) content;
                WFRFieldDefaultValue d = new WFRFieldDefaultValue();
                d.setFieldName(wfr_field_default_value.getChildTextTrim("a"));
                d.setFieldValue(wfr_field_default_value.getChildTextTrim("b"));
                results.add(d);
            }
            results.trimToSize();
            valuesFromString(results);
        } catch (Exception e) {
            logger.error(htmlInterface.getUser(), htmlInterface.getSystem().getCode(), e);
        }

        return results;
    }

    /**
     * Serializes the map's values as one list with the shared XStream and stores the bytes through
     * Functions.saveDBFile at the same path loadFieldDefaultValuesMap reads.
     */
    private void updateXML(Map<String, WFRFieldDefaultValue> componentDefaultValues) {
        ByteArrayOutputStream frm_baos = null;
        try {
            String path = WFRConfig.configDir() + "/saved/" + htmlInterface.getSystem().getFolderSettingsCode() + "/user_" + htmlInterface.getUser().replace('\\', '_') + "/"
                    + "FRM_" + form.getCodeStr() + "_defaultValues.xml";
            frm_baos = new ByteArrayOutputStream();
            ArrayList allValues = new ArrayList();
            allValues.addAll(componentDefaultValues.values());
            allValues.trimToSize();
            stream.toXML(allValues, frm_baos);
            Functions.saveDBFile(htmlInterface.getSystem(), htmlInterface.getData().connection(), path, frm_baos.toByteArray(), htmlInterface.isExternalUserOrForm());
        } finally {
            try {
                if (frm_baos != null) {
                    frm_baos.close();
                }
            } catch (IOException e) {
                //do nothing
            }
        }

    }
}
