/*
 * Holds one field code; equality is by that code, so WFRTabable finds and removes entries by code
 * rather than by instance.
 */
package wfr.com;

import java.io.Serializable;

public class WFRTabableField implements Serializable {

    private static final long serialVersionUID = 190827379733714152L;
    private String codigo;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (o != null && o instanceof WFRTabableField) {
            WFRTabableField field = (WFRTabableField)o;
            // Two null codes or the same string instance compare equal here; otherwise a non-null
            // code decides through String.equals, so null against "x" is false.
            result = getCodigo() == field.getCodigo();
            if (!result && getCodigo() != null) {
                result = getCodigo().equals(field.getCodigo());
            }
        }
        return result;
    }


}
