/*
 * Holds one job as a serializable bean: an id, a rule name and a list of string parameters, each
 * set and read through plain accessors with no checks.
 */
package wfr.com;

import java.io.Serializable;
import java.util.List;

public class Job implements Serializable {
	private Long id;
	/**
	 * Fixed serialization version.
	 */
	private static final long serialVersionUID = 3914775896044682611L;
	private String ruleName;
	private List<String> parameters;

	public void setId(Long id) {
		this.id = id;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public Long getId() {
		return this.id;
	}

	public List<String> getParameters() {
		return this.parameters;
	}

	public String getRuleName() {
		return this.ruleName;
	}

	/**
	 * The list reference is stored as given, so the caller and the getter share one list.
	 */
	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}
}
