/*
 * Keeps a key-value map for a code and stores it as XStream XML in the saved folder under the
 * configuration directory, in a file named after the code plus "_Persistence.xml". The constructor
 * loads that file if it exists. setPersistence and getPersistence change only the map in memory,
 * and nothing reaches disk until save is called.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import wfr.util.WFRConfig;

public class WFRPersistence {
    private HashMap map = new HashMap();
    private String code;
    private XStream xstream = new XStream();

    public WFRPersistence(String _code) throws Exception {
        super();
        this.code = _code;
        String path = WFRConfig.configDir() + "/saved/" + _code + "_Persistence.xml";

        // The folder is created up front so that a later save can write the file.
        new File(WFRConfig.configDir() + "/saved/").mkdirs();

        if (new File(path).exists()) {
            FileReader reader = new FileReader(path);
            try {
                map = (HashMap) xstream.fromXML(reader);
            } finally {
                reader.close();
            }
        }
    }

    public void setPersistence(Object key, Object value) {
        map.put(key, value);
    }

    public Object getPersistence(Object key) {
        return map.get(key);
    }

    public void save() {
        // Overwrites the whole file with the current map, and any I/O failure is rethrown
        // unchecked.
        String path = WFRConfig.configDir() + "/saved/" + code + "_Persistence.xml";
        try {
            FileWriter writer = new FileWriter(path);
            try {
                this.xstream.toXML(map, writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getCode() {
        return code;
    }
}
