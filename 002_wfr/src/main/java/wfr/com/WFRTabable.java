/*
 * Stores and restores, per system, user and form, the list of fields marked as tabable, each
 * holding only a code, as an XML file read and written through the Functions DB file helpers.
 * saveTabableField and removeTabableField change the form's list in the map held by the
 * HTMLInterface, then rewrite the whole list with updateXML. loadTabableFieldMap reads the stored
 * file back through readXmlTabableField and appends its entries to a list the caller supplies.
 * Files live at configDir/saved/<system>/<user>/FRM_<form>_tabable.xml.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRTabable implements Serializable {

    private static final long serialVersionUID = -8996170888567444257L;

    private static Logger logger = Logger.getLogger(WFRDefaultValue.class);

    private HTMLInterface htmlInterface;

    /**
     * One XStream shared by every instance and configured once in the static block, so the list is
     * written as a tabable-components root with one component element per field; XStream writes
     * the codigo field as a child element of the same name, which readXmlTabableField looks up.
     */
    private static final XStream stream = new XStream();

    static {
        stream.alias("tabable-components", ArrayList.class);
        stream.alias("component", WFRTabableField.class);
    }

    public WFRTabable(HTMLInterface htmlInterface) {
        this.htmlInterface = htmlInterface;
    }

    public void saveTabableField(String formCode, WFRTabableField field) {
        try {

            Map<String, List<WFRTabableField>> tabableFieldMap = htmlInterface.getTabableFieldMap();
            List<WFRTabableField> tabableFields;

            // When the map is null or has no entry for the form, a fresh list is used; with a null
            // map the field still reaches the file but is not kept in memory.
            if (tabableFieldMap != null && tabableFieldMap.containsKey(formCode)) {
                tabableFields = tabableFieldMap.get(formCode);
            } else {
                tabableFields = new ArrayList<>();
            }

            // There is no duplicate check, so saving the same code twice stores it twice.
            tabableFields.add(field);

            if (tabableFieldMap != null) {
                tabableFieldMap.put(formCode, tabableFields);
            }

            ((ArrayList<WFRTabableField>)tabableFields).trimToSize();

            // The file is replaced by the list as it now stands, not appended to.
            updateXML(tabableFields, formCode);

        } catch (IOException e) {
            logger.error("SYSTEM", htmlInterface.getSystem().getCode(), e.getMessage(), e);
        }
    }

    public void removeTabableField(String formCode, WFRTabableField field) {
        try {

            Map<String, List<WFRTabableField>> tabableFieldMap = htmlInterface.getTabableFieldMap();
            List<WFRTabableField> tabableFields = tabableFieldMap.get(formCode);
            // List.remove uses WFRTabableField.equals, so any field with the same code matches,
            // and only the first match is removed.
            tabableFields.remove(field);
            tabableFieldMap.put(formCode, tabableFields);
            updateXML(tabableFields, formCode);

        } catch (IOException e) {
            logger.error("SYSTEM", htmlInterface.getSystem().getCode(), e.getMessage(), e);
        }
    }

    /**
     * Appends stored fields to tabableFields. The path uses the systemCode argument rather than
     * the interface's system. A missing file leaves the list unchanged, and any exception,
     * including a parse error, is logged and swallowed.
     */
    public void loadTabableFieldMap(List<WFRTabableField> tabableFields,String formCode, String systemCode) throws IOException {

        File saveredFile = null;

        try {

            String filePath = WFRConfig.configDir() + "/saved/" + systemCode + "/" + htmlInterface.getUser() + "/FRM_"+ formCode + "_tabable.xml";
            saveredFile = Functions.getDBFile(htmlInterface.getSystem(), htmlInterface.getData().connection(), filePath, htmlInterface.isExternalUserOrForm());

            if (saveredFile != null && saveredFile.exists()) {

                for (WFRTabableField tabbableField : readXmlTabableField(saveredFile)) {
                    tabableFields.add(tabbableField);
                }
            }

        } catch (Exception ex) {
            logger.error(htmlInterface.getUser(), htmlInterface.getSystem().getCode(), ex);
        }
    }

    /**
     * Each child element of the root becomes one field, whatever its name, with only codigo set
     * from its codigo child. A child without a codigo element makes getChild return null, and the
     * resulting exception reaches the caller.
     */
    public List<WFRTabableField> readXmlTabableField(File file) throws Exception {

        Document doc;
        try (FileReader reader = new FileReader(file)) {
            InputSource is = new InputSource();
            is.setCharacterStream(reader);
            is.setEncoding(Settings.CHARSET);

            SAXBuilder builder = new SAXBuilder();
            // external entities are not resolved
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The reader is closed by the try-with-resources before the parsed document is walked.
            doc = builder.build(is);
        }

        Element node = doc.getRootElement();

        List<WFRTabableField> tabableFields = new ArrayList<>();

        for (int i = 0; i < node.getChildren().size(); i++) {
            Element current = (Element)(node.getChildren().get(i));

            WFRTabableField tabableField = new WFRTabableField();
            tabableField.setCodigo(current.getChild("codigo").getValue());

            tabableFields.add(tabableField);
        }

        return tabableFields;
    }

    private void updateXML(List<WFRTabableField> tabableFields, String formCode) throws IOException {
        ByteArrayOutputStream bos = null;
        try {
            // Same layout as the load path, but the system code comes from the interface.
            String filePath = WFRConfig.configDir() + "/saved/" + htmlInterface.getSystem().getCode() + "/" + htmlInterface.getUser() + "/FRM_"+ formCode + "_tabable.xml";
            bos = new ByteArrayOutputStream();
            // The XML is built in memory first, so saveDBFile receives the complete document as
            // one byte array.
            stream.toXML(tabableFields, bos);
            Functions.saveDBFile(htmlInterface.getSystem(), htmlInterface.getData().connection(), filePath, bos.toByteArray(), htmlInterface.isExternalUserOrForm());
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }
}
