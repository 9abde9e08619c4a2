/*
 * Collects written text in the saida buffer instead of passing it to the wrapped writer,
 * optionally escaping it so it can sit inside a quoted JavaScript string.
 */
package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

public class WFRPrintWriter extends PrintWriter {
	private boolean modifyScripts = true;
	protected StringBuffer saida = new StringBuffer();

	public WFRPrintWriter(Writer writer) {
		super(writer, false);
	}

	public WFRPrintWriter(Writer writer, boolean modifyScripts) {
		super(writer, false);
		this.modifyScripts = modifyScripts;
	}

	/**
	 * Unless the text opens or closes an HTML comment, quotes get a backslash and the word script
	 * is split into concatenated pieces, becoming ' + 'scr' + 'ipt' + '.
	 */
	public void write(String text) {
		if (modifyScripts && !text.trim().startsWith("<!--") && !text.trim().startsWith("//-->") && !text.trim().startsWith("-->")) {
			text = text.replaceAll("'", "\\\\'").replaceAll("\"", "\\\\\"").replaceAll("script", "' + 'scr' + 'ipt' + '");
		}
		saida.append(text);
	}

	/**
	 * Line breaks are dropped in escaping mode, which keeps the escaped output on one line.
	 */
	public void println() {
		if (!modifyScripts) {
			saida.append("\n");
		}
	}

	public String getSaida() {
		return saida.toString().trim();
	}

	public void setSaida(String saida) {
		this.saida = new StringBuffer();
		this.saida.append(saida);
	}
}
