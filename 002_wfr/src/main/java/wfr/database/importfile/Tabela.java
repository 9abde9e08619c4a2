/*
 * Top of the Tabela, Linha, Celula import structure: a table name plus its Linha rows in insertion
 * order, with getLinhas returning the live list itself.
 */
package wfr.database.importfile;

import java.util.ArrayList;

public class Tabela {
    String name;
    ArrayList linhas;
    
    public Tabela(String name){
        linhas = new ArrayList();
        this.name = name;
    }

    public void addLinha(Linha linha) {linhas.add(linha);}
    public ArrayList getLinhas(){return linhas;}
    public String getName() {
        return name;
    }
}
