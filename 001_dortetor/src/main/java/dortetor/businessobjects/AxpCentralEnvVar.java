package dortetor.businessobjects;

/**
 * One row of axp_env_vars. ID -1 means the variable is not stored yet.
 */
public class AxpCentralEnvVar {

	private int ID;
	private String Name;
	private String Value;

	public AxpCentralEnvVar(int id, String name, String value) {
		ID = id;
		Name = name;
		Value = value;
	}

	public int getID() {
		return ID;
	}

	public void setID(int id) {
		ID = id;
	}

	public String getName() {
		return Name;
	}

	public String getValue() {
		return Value;
	}
}
