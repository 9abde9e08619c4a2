/*
 * Groups one row's Celula objects in insertion order; getCelulas returns the live list itself, not
 * a copy.
 */
package wfr.database.importfile;

import java.util.ArrayList;

public class Linha {
    ArrayList celulas;
    
    public Linha(){
        celulas = new ArrayList();
    }
    
    public void addCelula(Celula celula){celulas.add(celula);}
    public ArrayList getCelulas(){return celulas;}
}
