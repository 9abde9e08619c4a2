/*
 * Describes one column of a query result for grid display: its label, width, source expression,
 * table and data type. The constructor finds the column's position in the given ResultSet and
 * matches it to a line of the SELECT list in the SQL text, which gives the real expression and
 * table. It then drops the ResultSet. setDataType is called separately to attach a WFRField, and
 * until then isString returns true while the other is... checks return false.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import wfr.sys.WFRData;
import wfr.util.Functions;

public class WFRMetaData implements Comparable<WFRMetaData>, Cloneable, WFRGridShowInterface, Serializable {
    private static final long serialVersionUID = 5353193316999307296L;
    private String description = "";
    private String field = "";
    private String realField = "";
    private String table = "";
    private int size = 0;
    private String SQL = "";
    private boolean gridshow = true;
    private WFRField dataField;
    /**
     * True only when the SELECT line at this column's position ends with the column name.
     */
    private boolean wellformated = false;
    /**
     * Held only while the constructor parses the column, then set back to null.
     */
    private ResultSet rs;
    private String name = "";
    private String connectionKey = "";

    public WFRMetaData(String field, String description, int columnDisplaySize, String SQL, ResultSet rs) {
        this(field, description, columnDisplaySize, SQL, rs, null);
    }

    public WFRMetaData(String field, String description, int columnDisplaySize, String SQL, ResultSet rs, String connKey) {
        super();
        this.field = field;
        this.realField = field;
        // Underscores in the label become spaces, so "CLIENT_NAME" shows as "CLIENT NAME".
        this.description = description.replace('_', ' ');
        this.rs = rs;
        this.connectionKey = connKey;
        // The width is the display size times 9, capped at 160. For example, size 10 gives 90, and
        // size 20 gives 180, which is cut to 160.
        int sizeAux = columnDisplaySize * 9;
        if (sizeAux > 160) {
            sizeAux = 160;
        }
        this.size = sizeAux;

        this.SQL = SQL;

        processField();
        this.rs = null;

        if (this.dataField != null) {
            if (this.dataField.getDataType().getSQLType() == Types.DATE)
                this.size = 60;
            if (this.dataField.getDataType().getSQLType() == Types.TIMESTAMP)
                this.size = 100;
        }
    }

    private void processField() {
        try {
            // findColumn counts from 1, so 1 is subtracted to index the list of SELECT lines.
            int index = this.rs.findColumn(this.field) - 1;
            // A line ending in '+' or ')' before a line break is joined to the next line, so such
            // expressions stay on one line. The text is then split on line breaks, one expected
            // column per line.
            List<String> auxSQL = Functions.stringToList(this.SQL.replaceAll("\\+\r\n", "\\+").replaceAll("\\+ \r\n", "\\+").replaceAll("\\+  \r\n", "\\+").replaceAll("\\+\\s*\n", "\\+")
                    .replaceAll("\\)\r\n", "\\)").replaceAll("\\) \r\n", "\\)").replaceAll("\\)  \r\n", "\\)").replaceAll("\\)\\s*\n", "\\)"), "\n");
            // Each line is trimmed and loses a trailing comma. SELECT and "--" lines are dropped,
            // and the list is cut at the first line starting with FROM. For example, "SELECT\n
            // A.NAME AS NOME,\n B.ID\nFROM A" gives "A.NAME AS NOME" and "B.ID".
            for (int i = 0; i < auxSQL.size(); i++) {
                String str = auxSQL.get(i).trim();
                if (str.endsWith(",")) {
                    str = str.substring(0, str.length() - 1);
                }
                auxSQL.set(i, str);
                if (str.toUpperCase().startsWith("SELECT") || str.startsWith("--")) {
                    auxSQL.remove(i);
                    // Steps back after the removal so that the line which moved into this slot is
                    // still checked.
                    i--;
                    continue;
                }
                if (str.toUpperCase().startsWith("FROM")) {
                    auxSQL = auxSQL.subList(0, i);
                    break;
                }
            }

            int i = -1;
            // When there are fewer lines than the column's position, nothing is matched, and
            // realField stays the column name.
            if (index < auxSQL.size()) {
                String str = auxSQL.get(index).trim();
                // The line must end with the column name, either bare or in double quotes, single
                // quotes or brackets, ignoring case.
                if (str.toUpperCase().endsWith(this.field.toUpperCase()) || str.toUpperCase().endsWith("\"" + this.field.toUpperCase() + "\"") || str.toUpperCase().endsWith("'" + this.field.toUpperCase() + "'")
                        || str.toUpperCase().endsWith("[" + this.field.toUpperCase() + "]")) {
                    // "A.NAME AS NOME" gives "A.NAME". A line without " AS ", such as "A.NAME
                    // NOME", is kept whole.
                    index = str.toUpperCase().lastIndexOf(" AS ");
                    if (index != -1) {
                        this.realField = str.substring(0, index).trim();
                    } else {
                        this.realField = str.trim();
                    }
                    this.wellformated = true;
                } else {
                    this.wellformated = false;
                }
            }
        } catch (Exception e) {
            // Ignored
        }

        // The table is derived only when the expression has no space. "A.NAME" gives "A" and
        // "S.A.NAME" gives "S.A". One part, or more than three parts, leaves the table "".
        if (this.realField.length() > 0 && this.realField.indexOf(" ") == -1) {
            List<String> auxSQL = Functions.stringToList(this.realField, ".");
            if (auxSQL.size() == 2) {
                this.table = auxSQL.get(0);
            } else if (auxSQL.size() == 3) {
                this.table = auxSQL.get(0) + "." + auxSQL.get(1);
            }
        }
        // The grid name starts as the column name, and setGridField can change it.
        this.name = this.field;
    }

    public boolean isWellFormated() {
        return wellformated;
    }

    public void setDataType(WFRSystem _system, ResultSet _rs) throws Exception {
        // Looks up the system's field definition by the column's schema, source table and name.
        // When there is none, it builds a WFRField typed from the column; when there is one, it
        // works on the result of cloneObj.
        String table = WFRData.getTable(_rs, this.field);
        WFRField dataField = _system.getField(_rs.getMetaData().getSchemaName(_rs.findColumn(this.field)), table, this.field);
        if (dataField == null) {
            WFRDataType dataType = new WFRDataType(WFRData.getIntDataType(_rs, this.field), _system);
            dataField = new WFRField(_system, this.description, table, this.field, "", dataType);
        } else {
            dataField = dataField.cloneObj();
        }
        if (dataField.getDataType() == null) {
            // A definition that has no data type gets one from the column.
            dataField.setDataType(new WFRDataType(WFRData.getIntDataType(_rs, this.field), _system));
        }
        // The SQL type is then set from this column's position in the given result set.
        dataField.getDataType().setSQLType(_rs.findColumn(this.field), _rs, _system);
        this.dataField = dataField;
    }

    public WFRField getDataField() {
        return this.dataField;
    }

    public int getGridWidth() {
        return this.size;
    }

    public void setGridWidth(int size) {
        this.size = size;
    }

    public String getDescription() {
        return this.description;
    }

    public String getField() {
        return this.field;
    }

    public String getGridField() {
        return this.name;
    }

    public void setGridField(String name) {
        this.name = name;
    }

    public String getRealField() {
        return this.realField;
    }

    public String getTable() {
        return this.table;
    }

    public String getConnectionKey() {
        return connectionKey;
    }

    public String getConnectionKeyAndTable() {
        // A null or blank key, or "(Conexão Principal)" (trimmed, ignoring case), gives the table
        // alone. Any other key gives "key:table", for example "ERP:CLIENTES".
        if (connectionKey == null || connectionKey.trim().length() == 0 || connectionKey.trim().equalsIgnoreCase("(Conexão Principal)"))
            return table;
        return connectionKey + ":" + table;
    }

    public boolean isString() {
        boolean ret = true;

        if (this.dataField != null) {
            // Without a data field, the column counts as text. With one, it counts as text only
            // when it is not a date, a number or a boolean.
            ret = ret && !(this.dataField.getDataType().isDate() || this.dataField.getDataType().isNumeric() || this.dataField.getDataType().isBoolean());
        }
        return ret;
    }

    public boolean isNumeric() {
        boolean ret = false;

        if (this.dataField != null) {
            ret = this.dataField.getDataType().isNumeric();
        }
        return ret;
    }

    public boolean isTimestamp() {
        boolean ret = false;

        if (this.dataField != null) {
            ret = this.dataField.getDataType().isTimestamp();
        }
        return ret;
    }

    public boolean isDate() {
        boolean ret = false;
        if (this.dataField != null) {
            ret = this.dataField.getDataType().isDate();
        }
        return ret;
    }

    public boolean isDouble() {
        boolean ret = false;
        if (this.dataField != null) {
            ret = this.dataField.getDataType().isDouble();
        }
        return ret;
    }

    public boolean isInteger() {
        boolean ret = false;
        if (this.dataField != null) {
            ret = this.dataField.getDataType().isInteger();
        }
        return ret;
    }

    public boolean isBooolean() {
        boolean ret = false;
        if (this.dataField != null) {
            ret = this.dataField.getDataType().isBoolean();
        }
        return ret;
    }

    public boolean isTime() {
        boolean ret = false;
        if (this.dataField != null) {
            ret = this.dataField.getDataType().isTime();
        }
        return ret;
    }

    public void setGridShow(boolean Show) {
        this.gridshow = Show;
    }

    public boolean getGridShow() {
        return this.gridshow;
    }

    public Object clone() throws CloneNotSupportedException {

        // Object.clone copies the fields, so the copy shares the same WFRField.
        return super.clone();
    }

    public int compareTo(WFRMetaData o) {
        // Sorting orders columns by label, case-sensitively.
        return this.description.compareTo(o.getDescription());
    }

    public String toString() {
        return this.field;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataTypeAsString() {
        String ret = "";
        // Integer is checked before double, and timestamp before date, so the first match wins. A
        // column that matches none of them gives "".
        if (this.isInteger()) {
            ret = "long";
        } else if (this.isDouble()) {
            ret = "double";
        } else if (this.isBooolean()) {
            ret = "boolean";
        } else if (this.isTimestamp()) {
            ret = "timestamp";
        } else if (this.isDate()) {
            ret = "date";
        }

        return ret;
    }

}
