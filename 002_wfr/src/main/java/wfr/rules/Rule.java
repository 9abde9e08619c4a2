/*
 * Serializable data holder for one rule's stored attributes: identifying and naming fields, its
 * JDOM root element, parameter and variable strings, dates, script and the debug and profile
 * flags. It has no logic beyond getters and setters, so every value is whatever the last caller
 * stored, and object fields stay null until set.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.Date;

import org.jdom.Element;

public class Rule implements Serializable 
{
	/**
	 * Fixed explicitly, so serialized instances stay readable across builds only as long as the
	 * field layout remains compatible.
	 */
	private static final long serialVersionUID = -3137973156616407986L;
	private Long codigo;
	private String nome;
	private String nomeOriginal;
	private String descricao;
	/**
	 * Holds a reference to the JDOM element as given; the setter does not copy it.
	 */
	private Element root;
	private String hash;
	private String function;
	/**
	 * Boxed type: it starts as false, but the setter accepts null, and getCompressedError then
	 * returns null.
	 */
	private Boolean compressedError = false;
	private String path;
	private String params;
	private String paramsOut;
	private String variaveis;
	private Date data;
	private Date hora;
	private String compilada;
	private Integer destino;
	private String rInterface;
	private String script;
	/**
	 * Primitive flags default to false, unlike the boxed fields, which default to null.
	 */
	private boolean debugMode;
	private boolean profileMode;
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public Long getCodigo() {
		return codigo;
	}
	public void setCodigo(Long codigo) {
		this.codigo = codigo;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getNomeOriginal() {
		return nomeOriginal;
	}
	public void setNomeOriginal(String nomeOriginal) {
		this.nomeOriginal = nomeOriginal;
	}
	public Element getRoot() {
		return root;
	}
	public void setRoot(Element root) {
		this.root = root;
	}
	public String getFunction() {
		return function;
	}
	public void setFunction(String function) {
		this.function = function;
	}
	public Boolean getCompressedError() {
		return compressedError;
	}
	public void setCompressedError(Boolean compressedError) {
		this.compressedError = compressedError;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public String getParamsOut() {
		return paramsOut;
	}
	public void setParamsOut(String paramsOut) {
		this.paramsOut = paramsOut;
	}
	public String getVariaveis() {
		return variaveis;
	}
	public void setVariaveis(String variaveis) {
		this.variaveis = variaveis;
	}
	public Date getData() {
		return data;
	}
	public void setData(Date data) {
		this.data = data;
	}
	public Date getHora() {
		return hora;
	}
	public void setHora(Date hora) {
		this.hora = hora;
	}
	public String getCompilada() {
		return compilada;
	}
	public void setCompilada(String compilada) {
		this.compilada = compilada;
	}
	public Integer getDestino() {
		return destino;
	}
	public void setDestino(Integer destino) {
		this.destino = destino;
	}
	public String getRInterface() {
		return rInterface;
	}
	/**
	 * Takes the parameter xmlInterface and stores it in rInterface.
	 */
	public void setRInterface(String xmlInterface) {
		rInterface = xmlInterface;
	}
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	public boolean isDebugMode() {
		return debugMode;
	}
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
	public boolean isProfileMode() {
		return profileMode;
	}
	public void setProfileMode(boolean profileMode) {
		this.profileMode = profileMode;
	}
}
