package wfr.sys.HTMLInterface;

/**
 * The mode a manager works in: NORMAL (the default), PERMISSION (editing access permissions)
 * or DEVELOPMENT (project mode: debugging, reloading). getValue() is written to the page as
 * projectMode; get(String) reads the "mode" request parameter back.
 */
public enum AccessType {

	NORMAL, PERMISSION, DEVELOPMENT;

	public String getValue() {
		return name().toLowerCase();
	}

	/**
	 * Case is ignored; an unknown mode gives NORMAL.
	 */
	public static AccessType get(String mode) {
		for (AccessType type : values()) {
			if (type.name().equalsIgnoreCase(mode.trim())) {
				return type;
			}
		}
		return NORMAL;
	}
}
