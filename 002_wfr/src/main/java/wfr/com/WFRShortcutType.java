/*
 * Shortcut kinds and the client function that opens each; SISTEMA has none, so getFunction returns
 * null.
 */
package wfr.com;

public enum WFRShortcutType {
	FORM("openWFRForm"), RELATORIO("openWFRReport"), SISTEMA;

	private String function;

	private WFRShortcutType(String function){
		this.function = function;
	}

	private WFRShortcutType(){
		
	}

	public String getFunction() {
		return function;
	}
	
}
