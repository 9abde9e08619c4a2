/*
 * Reads, for one form code, the codes of the rules it depends on from FR_REGRAS_DEPENDENCIA. It
 * then queries those rules in FR_REGRAS, restricted to REG_DESTINO = 1. process must run before
 * getHash, getJSFileName or getJSRules: it fills the dependence list, derives an int from the
 * concatenated REG_HASH values and sets the file name. getJSRules reuses the same list to load
 * each rule's metadata and parse its script, plain text or gzip-compressed bytes, as XML.
 */
package wfr.rules;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Settings;

public class WFRRuleJSDependence {

	public static final String TAB_NAME = "FR_REGRAS_DEPENDENCIA";
	/**
	 * Base name only; process appends ".js" to form jsName.
	 */
	public static final String FILE_NAME = "webrunRules";

	private int codForm = 0;

	private String jsName;

	/**
	 * Stays empty until createDependences runs; every later query is built from it.
	 */
	private List<Integer> dependences = new ArrayList<Integer>();

	/**
	 * Keeps 0 when the form has no dependences, because createRulesHash then skips its query.
	 */
	private int jsHash = 0;

	private WFRSystem system;

	public WFRRuleJSDependence(final WFRSystem system,final int codForm) {
		this.system = system;
		this.codForm = codForm;
	}

	/**
	 * createRulesHash reads dependences, so createDependences must come first.
	 */
	public void process(final DBConnection con) throws Exception {
		createDependences(con);
		createRulesHash(con);
		jsName = FILE_NAME + ".js";
	}

	public String getJSFileName() {
		return jsName;
	}

	public int getHash() {
		// Returns the absolute value of the string hash built in createRulesHash.
		return Math.abs(jsHash);
	}

	public WFRSystem getSystem() {
		return system;
	}

	private void createDependences(final DBConnection con) throws Exception {
		ResultSet rs = null;
		try {
			rs = con.getResultSet("SELECT REG_COD FROM FR_REGRAS_DEPENDENCIA WHERE FRM_CODIGO = " + codForm); //$NON-NLS-1$
			// A fresh list on each run, so calling process twice does not duplicate codes.
			dependences = new ArrayList<Integer>();
			while (rs.next()) {
				dependences.add(rs.getInt("REG_COD")); //$NON-NLS-1$
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	public List<Rule> getJSRules(final DBConnection con) throws Exception {
		// Without this guard the query would lack any REG_COD filter and return every rule with
		// REG_DESTINO = 1.
		if (dependences.size() > 0) {
			List<Rule> rules = new ArrayList<Rule>();
			ResultSet rs = null;
			PreparedStatement pstm = null;
			String ruleNome = ""; //$NON-NLS-1$
			try {
				StringBuilder query = new StringBuilder();
				query.append("SELECT REG_COD, REG_NOME, REG_DESCRICAO, REG_SCRIPT, REG_HASH "); //$NON-NLS-1$
				query.append("FROM FR_REGRAS "); //$NON-NLS-1$
				query.append("WHERE REG_DESTINO = 1"); //$NON-NLS-1$
				// Codes 5 and 9 build " AND ( REG_COD = 5 OR REG_COD = 9)": the first opens the
				// group and the last closes it.
				for (int i = 0; i < dependences.size(); i++) {
					Integer ruleCod = dependences.get(i);
					if (i == 0)
						query.append(" AND ("); //$NON-NLS-1$
					else
						query.append(" OR"); //$NON-NLS-1$
					query.append(" REG_COD = " + ruleCod); //$NON-NLS-1$
					if (i == dependences.size() - 1)
						query.append(")"); //$NON-NLS-1$
				}
				pstm = con.getPreparedStatement(query.toString());
				rs = pstm.executeQuery();
				while (rs.next()) {
					Rule rule = new Rule();
					rule.setCodigo(rs.getLong("REG_COD")); //$NON-NLS-1$
					// Held outside the loop so the wrapped exception names the rule being read; it
					// stays empty if the failure comes before the first row.
					ruleNome = rs.getString("REG_NOME"); //$NON-NLS-1$
					rule.setNome(RulesFunctions.reduceVariable(ruleNome));
					rule.setNomeOriginal(ruleNome);
					rule.setDescricao(rs.getString("REG_DESCRICAO")); //$NON-NLS-1$
					rule.setHash(rs.getString("REG_HASH")); //$NON-NLS-1$
					Object script = null;
					int index = rs.findColumn("REG_SCRIPT"); //$NON-NLS-1$
					// Binary columns are read as bytes, then gzip-uncompressed or decoded with
					// Settings.CHARSET. Any other column type is read as a string.
					switch (rs.getMetaData().getColumnType(index)) {
					case Types.LONGVARBINARY:
					case Types.VARBINARY:
					case Types.BINARY:
					case Types.BLOB:
						byte[] b = rs.getBytes(index);
						if (Functions.isGZipCompressed(b))
							script = Functions.uncompressing(b);
						else
							script = new String(rs.getBytes(index), Settings.CHARSET);
						break;
					default:
						script = rs.getString(index);
						break;
					}
					// A null or blank script flags the rule instead of parsing it; the rule is
					// still added to the result.
					if (script == null || ((String)script).trim().equals("")) //$NON-NLS-1$
						rule.setCompressedError(true);
					else {
						// The script is trimmed first, because the XML parser rejects content
						// before an XML declaration.
						Element root = new SAXBuilder().build(new StringReader(((String)script).trim())).getRootElement();
						rule.setRoot(root);
					}
					rules.add(rule);
				}
			} catch (Exception e) {
				// Any failure, SQL or XML parsing, is wrapped with the current rule name.
				throw new WFRException(e,ExceptionMessage.ERROR_BUILDING_CLIENT_RULE,ruleNome);
			} finally {
				DBConnection.close(pstm);
				DBConnection.close(rs);
			}
			return rules;
		} else
			return Collections.emptyList();
	}

	private void createRulesHash(final DBConnection con) throws Exception {
		if (dependences.size() > 0) {
			ResultSet rs = null;
			PreparedStatement pstm = null;
			try {
				StringBuilder query = new StringBuilder();
				query.append("SELECT REG_HASH "); //$NON-NLS-1$
				query.append("FROM FR_REGRAS "); //$NON-NLS-1$
				query.append("WHERE REG_DESTINO = 1"); //$NON-NLS-1$
				// Builds the same REG_COD filter as getJSRules.
				for (int i = 0; i < dependences.size(); i++) {
					Integer ruleCod = dependences.get(i);
					if (i == 0)
						query.append(" AND ("); //$NON-NLS-1$
					else
						query.append(" OR"); //$NON-NLS-1$
					query.append(" REG_COD = " + ruleCod); //$NON-NLS-1$
					if (i == dependences.size() - 1)
						query.append(")"); //$NON-NLS-1$
				}
				pstm = con.getPreparedStatement(query.toString());
				rs = pstm.executeQuery();
				String buff = ""; //$NON-NLS-1$
				while (rs.next()) {
					buff += rs.getString("REG_HASH"); //$NON-NLS-1$
				}
				// The result changes whenever any dependent rule's REG_HASH changes, which gives
				// callers one number to compare.
				jsHash = buff.hashCode();
			} catch (Exception e) {
				throw new WFRException(ExceptionMessage.ERROR_CATCH_HASH_CLIENT_RULES);
			} finally {
				DBConnection.close(pstm);
				DBConnection.close(rs);
			}
		}
	}

}
