/*
 * Describes one fixed-width field of a text line by start and end positions, a type and a mask,
 * and cuts that field's trimmed text out of a given line.
 */
package wfr.database.importfile;

public class Campo {

	private int inicio;
	private int fim;
	private String mascara;
	private String name;
	private String tipo;
	
	public int getInicio() {
		return inicio;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getTipo() {
		return tipo;
	}

	/**
	 * Clamps the start to 0 and the end to the line length, with the end exclusive as in
	 * substring, then trims; for start -2, end 10 and line "ab " this gives "ab". A null or empty
	 * line, or an end not past the start, gives an empty string.
	 */
	public String extractValue(String linha)
	{
		String valor = "";
		if (linha == null)
			return valor;
		int beginIndex = inicio < 0? 0: inicio;
		int endIndex = fim > linha.length()? linha.length(): fim;
		if (linha!=null && !linha.equals("") && endIndex>beginIndex)
			valor = linha.substring(beginIndex, endIndex);
		return valor.trim();
	}

    public Campo(String nome, int inicio, int fim, String tipo) {

    	name = nome;
    	setInicio(inicio);
    	setFim(fim);
    	this.tipo = tipo;
    }


    public void setFim(int fim) {
    	this.fim = fim;
    }


    public void setInicio(int inicio) {
    	this.inicio = inicio;
    }


    public String getName() {
    	return name;
    }


    public String getMascara() {
    	return mascara;
    }


    public void setMascara(String mascara) {
    	this.mascara = mascara;
    }


    public int getFim() {
    	return fim;
    }

}
