/*
 * Pairs one imported cell's text value with its Campo; the constructor sets both and the getters
 * only read them.
 */
package wfr.database.importfile;

public class Celula {
    String valor;
    Campo campo;
    
    public Celula(String valor, Campo campo){
        this.valor = valor;
        this.campo = campo;
    }

    public Campo getCampo() {
        return campo;
    }

    public String getValor() {
        return valor;
    }
}
