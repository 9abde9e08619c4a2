/*
 * Serializable bean describing a desktop shortcut: position, image, description, link, code, type
 * and a manager flag. getLinkByForm and getLinkByReport build call strings from the type's
 * function name and the target's data. Equality and hashing depend only on a non-empty id.
 */
package wfr.com;

import java.io.Serializable;

public class WFRShortcut implements Serializable {

	private static final long serialVersionUID = -6789859688458871934L;

	private String id;
	private String positionLeft;
	private String positionTop;
	private String imageSource;
	private String description;
	private String link;
	private String code;
	private WFRShortcutType type;
	private boolean forManager;
	
	/**
	 * New shortcuts are for managers unless changed.
	 */
	public WFRShortcut() {
		forManager = true;
	}

	public boolean isForManager() {
		return forManager;
	}

	public void setForManager(boolean forManager) {
		this.forManager = forManager;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageSource() {
		return imageSource;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}
		
	public String getLink() {
		return link;
	}
	
	/**
	 * With type FORM, database "db", code "7", an 800x600 form and description "It's", this gives
	 * openWFRForm('db', '7', 800, 600, undefined, '', '', 'It\'s').
	 */
	public String getLinkByForm(String database, WFRForm form) throws Exception {
		String link = this.getType().getFunction()+
				 "('" + database + "', " +
				 "'" + this.getCode() + "', " + 
				 form.getWidth() + ", " +
				 form.getHeight() + ", " +
				 "undefined, " +
				 "'', " +
				 "'', " +
				 "'" + escapeQuote(form.getDescription()) + "')";
		
		return link;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again.
	 */
	private static String escapeQuote(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * For report "Vendas" this gives openWFRReport('db', '7', 'Vendas', false).
	 */
	public String getLinkByReport(String database, WFRReport report) throws Exception {
		String link = this.getType().getFunction()+
				 "('" + database + "', " +
				 "'" + this.getCode() + "', " +
				 "'" + report.getName() + "', " +
				 "false)";
		
		return link;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPositionLeft() {
		return positionLeft;
	}

	public void setPositionLeft(String positionLeft) {
		this.positionLeft = positionLeft;
	}

	public String getPositionTop() {
		return positionTop;
	}

	public void setPositionTop(String positionTop) {
		this.positionTop = positionTop;
	}

	public WFRShortcutType getType() {
		return type;
	}

	public void setType(WFRShortcutType type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
        }
        if (!(obj instanceof WFRShortcut)){
        	return false;
        }
        
        WFRShortcut wfrShortcut = (WFRShortcut) obj;
        // Shortcuts with a null or empty id equal only themselves, which matches hashCode giving
        // them 0.
        if (getId() != null && !getId().equals("")
                        && wfrShortcut.getId() != null
                        && !wfrShortcut.getId().equals("")) {
                return getId().equals(wfrShortcut.getId());
        }
          
        return false;
	}

	@Override
	public int hashCode() {
		return (getId() != null && !getId().equals("")) ? getId().hashCode() : 0;
	}
	
	@Override
	public String toString() {
		// Field labels follow one another with no separator between entries.
		StringBuilder sb = new StringBuilder();
		
		sb.append("ID: ").append(this.getId());
		sb.append("Descrição: ").append(this.getDescription());
		sb.append("Imagem: ").append(this.getImageSource());
		sb.append("Link: ").append(this.getLink());
		sb.append("Posição X: ").append(this.getPositionLeft());
		sb.append("Posição Y: ").append(this.getPositionTop());
		sb.append("Gerente: ").append(this.isForManager());
	
		return sb.toString();
	}
	
}
