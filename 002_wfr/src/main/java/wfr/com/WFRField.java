package wfr.com;

import java.io.Serializable;
import java.text.NumberFormat;

import javax.servlet.http.HttpServletRequest;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.PreparedSQL;
import wfr.util.Functions;
import wfr.util.Resources;

public class WFRField implements Cloneable, java.lang.Comparable<WFRField>, Serializable {

	private static final long serialVersionUID = 4032888345124861766L;
	private String table, description, field, defaultValue;
	private boolean hasDefaultValue;
	private WFRDataType type;
	private WFRSystem sys;

/** 
 * Cria uma nova instância de WFRField.
 * @param _table String Nome da tabela
 * @param _description String Descrição
 * @param _field String Nome do campo
 * @param _defaultValue String Valor padrão
 * @param _sys WFRSystem Sistema relacionado
 */
	public WFRField (/*4*/WFRSystem _sys,
								/*2*/ String _description,
								/*1*/ String _table,
								/*3*/ String _field,
								/* */ String _defaultValue,
								/*5*/ WFRDataType _type) {
		table = "";
		description = "";
		field = "";
		defaultValue = "";
		hasDefaultValue = false;

		if (_table != null) table = _table;
		if (_description != null) description = _description;
		if (_field != null) field = _field;
		if (_defaultValue != null && _defaultValue.trim().length() > 0) {
			defaultValue = _defaultValue.trim();
			hasDefaultValue = true;
		}
		type = _type;
		sys = _sys;
	}

/** 
 * Retorna a descrição do campo.
 * @return a descrição do campo
 */
	public String getDescription() {
		return description;
	}

/** 
 * Retorna a tabela do campo.
 * @return table Tabela
 */
	public String getTable() {
		return table;
	}

/** 
 * Retorna o nome do campo.
 * @return field Campo
 */
	public String getField() {
		return field;
	}

/** 
 * Atribui um valor padrão ao campo.
 * @param _defaultValue String Valor padrão do campo
 */
	public void setDefaultValue (String _defaultValue) {
		if (_defaultValue != null && _defaultValue.trim().length() > 0) {
			defaultValue = _defaultValue;
			hasDefaultValue = true;
		}
	}

	public void setDefaultValueAsNull () {
		defaultValue = "";
		hasDefaultValue = false;
	}

/** 
 * Retorna o valor padrão do campo.
 * @return String Valor padrão
 */
	public String getDefaultValue () {
		return defaultValue;
	}

	public boolean hasDefaultValue () {
		return hasDefaultValue;
	}

/** 
 * Retorna o valor padrão do campo.
 * @param htmlInterface HTMLInterface
 * @param conName String Nome da conexão
 * @param request HttpServletRequest
 * @see wfr.com.WFRDataType#getMaskedObject
 * @see wfr.util.Functions#toDate
 * @see wfr.com.WFRSystem#getSystemConstant
 * @return Object Valor padrão (null se a consulta SQL falhar ou não retornar registros)
 */
	public Object  getDefaultValue(
					/*1*/HTMLInterface htmlInterface,
					/*2*/String conName,
		/*3*/ HttpServletRequest request)
	throws Exception {

			DBConnection con = htmlInterface.getData().connection(conName);
			Object vl = defaultValue, sqlText;
			java.sql.ResultSet rs = null;
			PreparedSQL sql;

			if (defaultValue.length() > 0 && defaultValue.charAt(0) == '@')
				vl = con.getGenID (defaultValue, field, table);
			else
			if (defaultValue.toUpperCase().startsWith("SQL(\"") && defaultValue.toUpperCase().endsWith("\")")) {
				try {
					sqlText = defaultValue.substring(5, defaultValue.length()-2).trim();
					sql = new PreparedSQL (sqlText.toString(), htmlInterface.getData(), request);

					rs = con.getResultSet (sql);

					if (rs.next()) vl = rs.getObject(1);
					else
						vl = null;

				} catch (Exception err) {
					vl = null;
				} finally {
					DBConnection.close(rs);
				}

			} else
			if ((defaultValue.toUpperCase().startsWith("FUNCAO(\"") || defaultValue.toUpperCase().startsWith("CONSTANTE(\"")) && defaultValue.toUpperCase().endsWith("\")")) {
				String cons = defaultValue.substring(defaultValue.indexOf("\"")+1, defaultValue.length()-2);
				vl = sys.getSystemConstant (con, htmlInterface, cons, request);
			} else
			if ((type != null) && defaultValue != null && defaultValue.length() > 0) {

				if (type.isDouble()) {

					NumberFormat fmt = NumberFormat.getNumberInstance(Resources.BRAZIL);
					vl = fmt.parse(defaultValue);
				} else
				if (type.isDate()) {
					String fmt = "dd/MM/yyyy";

					if (type.isFullTimestampFormat()) fmt += " HH:mm:ss.SSS";	else
					if (defaultValue.length() > 18) fmt += " HH:mm:ss";	else
					if (defaultValue.length() > 15) fmt += " HH:mm";	else
					if (defaultValue.length() > 12) fmt += " HH";
					vl = new java.sql.Date ( Functions.toDate (defaultValue, fmt).getTime());

				} else {
					vl = type.getMaskedObject(defaultValue);
				}
			}

			return vl;
	}

/** 
 * Define o tipo de dado do campo.
 * @param t WFRDataType Tipo de dado
 */
	public void setDataType(WFRDataType t) {
		type = t;
	}

/** 
 * Retorna o tipo de dado do campo.
 * @return WFRDataType Tipo de dado
 * @see #setDataType
 */
	public WFRDataType getDataType () {
		return type;
	}

/** 
 * Clona o objeto WFRField.
 * @return WFRField Clone
 * @throws java.lang.CloneNotSupportedException
 */
	public WFRField cloneObj ()
	throws CloneNotSupportedException {
		WFRDataType clonedType = null;
		if (type != null) clonedType = type.cloneObj();
		return new WFRField (sys, description, table, field, defaultValue, clonedType);
	}

/** 
 * Compara o objeto atual com o informado.
 * @param o WFRField Objeto a ser comparado
 * @return int Valor informativo (<0, 0, >0)
 */
	public int compareTo(WFRField o) {
		return description.compareTo(o.getDescription());
	}

/** 
 * Define a descrição do campo.
 * @param aDescription String Descrição do campo
 */
	public void setDescription(String aDescription) {
		description = aDescription;
	}
}
