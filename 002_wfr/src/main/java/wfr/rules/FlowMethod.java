/*
 * Serializable data holder for a callable flow function: its code, name, category, parameter names
 * and source text for JavaScript, Java, database and .NET targets. All state is set and read only
 * through plain getters and setters with no checks, so object fields stay null until set. The
 * object holds no logic of its own; callers fill it and read it back field by field.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.List;

public class FlowMethod implements Serializable {

    /**
     * Fixed stream version id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 2956791296062691057L;
    private Long code;
    private String name;
    private String compatibility;
    private String description;
    /**
     * Shared reference to a category, which can itself point to a parent category.
     */
    private FlowMethodCategory category;
    private Integer type;
    private List<String> params;
    private String summary;
    private String javascriptSource;
    private String javaSource;
    private String variantReturn;
    private String bdSource;
    private String callName;
    /**
     * Primitive flag, so it reads false until set rather than null like the other fields.
     */
    private boolean dotNetFunction;
    private String dotNetSource;

    public Long getCode() {
	return code;
    }

    public void setCode(Long code) {
	this.code = code;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getCompatibility() {
	return compatibility;
    }

    public void setCompatibility(String compatibility) {
	this.compatibility = compatibility;
    }

    public String getDescription() {
	return description;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public FlowMethodCategory getCategory() {
	return category;
    }

    public void setCategory(FlowMethodCategory category) {
	this.category = category;
    }

    public Integer getType() {
	return type;
    }

    public void setType(Integer type) {
	this.type = type;
    }

    public List<String> getParams() {
	return params;
    }

    /**
     * Stores the given list itself, so later changes through either reference show in both.
     */
    public void setParams(List<String> params) {
	this.params = params;
    }

    public String getSummary() {
	return summary;
    }

    public void setSummary(String summary) {
	this.summary = summary;
    }

    public String getJavascriptSource() {
	return javascriptSource;
    }

    public void setJavascriptSource(String javascriptSource) {
	this.javascriptSource = javascriptSource;
    }

    public String getJavaSource() {
	return javaSource;
    }

    public void setJavaSource(String javaSource) {
	this.javaSource = javaSource;
    }

    public String getVariantReturn() {
	return variantReturn;
    }

    public void setVariantReturn(String variantReturn) {
	this.variantReturn = variantReturn;
    }

    public String getBdSource() {
	return bdSource;
    }

    public void setBdSource(String bdSource) {
	this.bdSource = bdSource;
    }

    public String getCallName() {
	return callName;
    }

    public void setCallName(String callName) {
	this.callName = callName;
    }

    public boolean isDotNetFunction() {
	return dotNetFunction;
    }

    public void setDotNetFunction(boolean dotNetFunction) {
	this.dotNetFunction = dotNetFunction;
    }

    public String getDotNetSource() {
	return dotNetSource;
    }

    public void setDotNetSource(String dotNetSource) {
	this.dotNetSource = dotNetSource;
    }

}
