/*
 * Loads one form's definition from the WebRun data source tables. createFormProperties reads the
 * FR_FORMULARIO row for the inherited code into a WebrunProperties map, then adds the first
 * matching FR_FONTEDADOS row. createComponentsList builds the component list in two queries: type
 * 'P' components by code first, then all other components ordered by tab and screen position, with
 * SQL chosen by database dialect. updateLog writes the form's FRM_LOG flag through a connection
 * the caller supplies.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import wfr.database.DBConnection;
import wfr.util.Logger;

/**
 * Representa um formulário do fonte de dados do WebRun.
 * 
 */
public class WFRDBForm extends WFRForm {

	private static final long serialVersionUID = -4027689799742860371L;
	/**
	 * The logger is taken for WFRForm.class, so these messages are logged under the parent class's
	 * name.
	 */
	private static Logger logger = Logger.getLogger(WFRForm.class);

	/**
	 * Assigns the inherited fields itself instead of delegating to the connection-taking
	 * superclass constructor. codeStr holds the decimal text of code, for example 42 becomes "42".
	 */
	public WFRDBForm(WFRSystem sys, int code) throws Exception {
		this.sys = sys;
		this.code = code;
		this.codeStr = String.valueOf(code);
		this.resources = sys.getResources();
	}

	public WFRDBForm(WFRSystem sys, DBConnection connection, int code)
			throws Exception {
		super(sys, connection, code);
	}

	/**
	 * Obtém as informações do formulário a partir do fonte de dados do WebRun e
	 * as retorna em formato de mapa de propriedades.
	 * 
	 * @return O mapa de propriedades do formulário.
	 */
	@Override
	protected WebrunProperties createFormProperties() throws Exception {
		ResultSet rsForm = null;
		ResultSet rsData = null;
		WebrunProperties properties = new WebrunProperties();

		// CODE is stored before any query runs. If no FR_FORMULARIO row matches, the returned map
		// holds only this entry.
		properties.put("CODE", code);

		try {
			String SELECT_FORM = "SELECT * FROM FR_FORMULARIO WHERE FRM_CODIGO = ?";
			// Reads through the inherited db connection, with code as the only bound parameter.
			rsForm = db.getResultSetParameterized(SELECT_FORM, code);

			// Only the first matching row is read. The data-source query below runs only when this
			// row exists.
			if (rsForm.next()) {
				properties.putRsString("FRM_DESCRICAO", rsForm);
				properties.putRsInt("IMG_INCLUIR", rsForm);
				properties.putRsInt("IMG_ALTERAR", rsForm);
				properties.putRsInt("IMG_EXCLUIR", rsForm);
				properties.putRsInt("IMG_GRAVAR", rsForm);
				properties.putRsInt("IMG_CANCELAR", rsForm);
				properties.putRsInt("IMG_ATUALIZAR", rsForm);
				properties.putRsInt("IMG_UTILITARIO", rsForm);
				properties.putRsInt("IMG_SAIR", rsForm);
				properties.putRsInt("IMG_IMPRIMIR", rsForm);
				properties.putRsInt("IMG_AJUDA", rsForm);
				properties.putRsInt("IMG_PROXIMO", rsForm);
				properties.putRsInt("IMG_ULTIMO", rsForm);
				properties.putRsInt("IMG_PRIMEIRO", rsForm);
				properties.putRsInt("IMG_ANTERIOR", rsForm);

				// If any read in this block throws, the rest of the block is skipped. The error is
				// logged at debug level and loading continues with the remaining columns.
				try {
					// maker 03
					properties.putRsInt("IMG_LOG", rsForm);
					properties.putRsInt("IMG_GRAVAR_MAIS", rsForm);
					properties.putRsInt("IMG_VALORES_PADRAO", rsForm);
				} catch (Exception e) {
					logger.debug("SYSTEM", "GER",
							"Colunas IMG_LOG, IMG_GRAVAR_MAIS"
									+ " e IMG_VALORES_PADRAO não encontradas"
									+ " em FR_FORMULARIO. Favor inicializar o banco de dados"
									+ " utilizando o Maker 3.");

				}

				properties.putRsInt("REL_CODIGO", rsForm);
				properties.putRsString("FRM_DESCRICAO", rsForm);
				properties.putRsString("FRM_TIPO", rsForm);
				properties.putRsInt("FRM_POSICAOX", rsForm);
				properties.putRsInt("FRM_POSICAOY", rsForm);
				properties.putRsInt("FRM_TAMANHO", rsForm);
				properties.putRsInt("FRM_ALTURA", rsForm);
				properties.putRsString("FRM_GUID", rsForm);
				properties.putRsString("FRM_TIPO_CRIACAO", rsForm);
				properties.putRsString("FRM_LOG", rsForm);

				String SELECT_DATA = "SELECT * FROM FR_FONTEDADOS WHERE FRM_CODIGO = ?";
				// Only the first FR_FONTEDADOS row for the form is used. With no row, the FNT_*
				// keys are simply absent from the map.
				rsData = db.getResultSetParameterized(SELECT_DATA, code);
				if (rsData.next()) {
					properties.putRsString("FNT_SQLSELECT", rsData);
					properties.putRsString("FNT_TABELA", rsData);
					properties.putRsString("FNT_CAMPOGRADE", rsData);
					properties.putRsString("FNT_CAMPOPESQUISA", rsData);
					properties.putRsString("FNT_CAMPOCHAVE", rsData);
					properties.putRsString("FNT_SQLUPDATE", rsData);
					properties.putRsString("FNT_SQLDEFAULT", rsData);
					properties.putRsString("FNT_SQLMASCARA", rsData);
				}
			}
		} finally {
			// Both result sets are closed even when a read throws part-way, so neither is left
			// open on failure.
			DBConnection.close(rsData);
			DBConnection.close(rsForm);
		}
		return properties;
	}

	@Override
	public void updateLog(boolean isActive, DBConnection db) throws Exception {
		StringBuilder sqlUpdateLog = new StringBuilder();
		sqlUpdateLog.append(" UPDATE FR_FORMULARIO ");
		sqlUpdateLog.append(" SET FRM_LOG = ?  ");
		sqlUpdateLog.append(" WHERE FRM_CODIGO = ? ");
		PreparedStatement pstm = null;
		try {
			pstm = db.getPreparedStatement(sqlUpdateLog.toString());
			// The flag is stored as "S" for true and "N" for false.
			pstm.setString(1, isActive ? "S" : "N");
			pstm.setLong(2, this.code);
			pstm.executeUpdate();
		} finally {
			DBConnection.close(pstm);
		}
	}

	/**
	 * Carrega da base dados do WFRE a lista de componentes do formulário.
	 * 
	 * @return A lista de componentes do formulário.
	 */
	@Override
	protected List<WFRComponent> createComponentsList() throws Exception {
		ArrayList<WFRComponent> list = new ArrayList<WFRComponent>();
		ResultSet rs = null;
		String SELECT_SQL = "";
		try {
			// Type 'P' components are loaded first, ordered by COM_CODIGO, so they always precede
			// every other component in the returned list.
			SELECT_SQL = "SELECT * FROM FR_COMPONENTE WHERE FRM_CODIGO = ? and COM_TIPO = 'P' ORDER BY COM_CODIGO";
			rs = db.getResultSetParameterized(SELECT_SQL, this.code);

			while (rs.next()) {
				// The component type is the first character of COM_TIPO, which in this query is
				// always 'P'.
				list.add(new WFRComponent(db, this, rs.getInt("COM_CODIGO"),
						rs.getString("COM_TIPO").charAt(0)));
			}
			// The first result set is closed and set to null before rs is reused. Without the
			// null, a failure in the second query would make the finally block close it again.
			DBConnection.close(rs);
			rs = null;

			// The dialect is checked by exact, case-sensitive string equality with "MySQL". Any
			// other value takes the generic branch.
			if (this.db.getWfreFile().getDBType().equals("MySQL")) {
				// Orders non-'P' components by their 'Aba' property value, then PosicaoY, then
				// PosicaoX, each fetched by a correlated subquery on FR_PROPRIEDADE. The positions
				// are cast to UNSIGNED so they sort numerically: Y=20 comes before Y=100, whereas
				// text order would put "100" first.
				SELECT_SQL = "SELECT "
						+ "                                                                      * "
						+ "                                                                    FROM"
						+ "                                                                    FR_COMPONENTE C "
						+ "                                                                    WHERE"
						+ "                                                                      C.FRM_CODIGO = ? "
						+ "                                                                    AND "
						+ "                                                                      COM_TIPO <> 'P' "
						+ "                                                                    ORDER"
						+ "                                                                          BY "
						+ "                                                                     (SELECT FR_PROPRIEDADE.PRO_VALOR FROM FR_PROPRIEDADE"
						+ "                                                                        WHERE FR_PROPRIEDADE.PRO_NOME = 'Aba' AND FR_PROPRIEDADE.FRM_CODIGO =      "
						+ "                                                                C.FRM_CODIGO AND FR_PROPRIEDADE.COM_CODIGO = C.COM_CODIGO), "
						+ "                                                                cast((SELECT FR_PROPRIEDADE.PRO_VALOR FROM FR_PROPRIEDADE"
						+ "                                                                   WHERE FR_PROPRIEDADE.PRO_NOME = 'PosicaoY' AND FR_PROPRIEDADE.FRM_CODIGO = "
						+ "                                                                C.FRM_CODIGO AND FR_PROPRIEDADE.COM_CODIGO = C.COM_CODIGO) as UNSIGNED),   "
						+ "                                                                cast((SELECT FR_PROPRIEDADE.PRO_VALOR FROM FR_PROPRIEDADE"
						+ "                                                                   WHERE FR_PROPRIEDADE.PRO_NOME = 'PosicaoX' AND FR_PROPRIEDADE.FRM_CODIGO = "
						+ "                                                                C.FRM_CODIGO AND FR_PROPRIEDADE.COM_CODIGO = C.COM_CODIGO) as UNSIGNED)";
				rs = db.getResultSetParameterized(SELECT_SQL, this.code);

			} else {
				// Same ordering as the MySQL branch, but each property value is first cast to
				// varchar(200). The tab stays text and the positions are then cast to Int for
				// numeric order.
				SELECT_SQL = "Select "
						+ "                                                                              * "
						+ "                                                                               From"
						+ "                                                                               FR_COMPONENTE c "
						+ "                                                                               Where"
						+ "                                                                                 C.frm_codigo = ? AND "
						+ "                                                                                 COM_TIPO <> 'P' "
						+ "                                                                               Order"
						+ "                                                                                   By "
						+ "                                                                        cast((Select FR_PROPRIEDADE.PRO_VALOR From FR_PROPRIEDADE           "
						+ "                                                                                   Where FR_PROPRIEDADE.PRO_NOME = 'Aba' And FR_PROPRIEDADE.FRM_CODIGO =      "
						+ "                                                                       c.FRM_CODIGO And FR_PROPRIEDADE.COM_CODIGO = c.COM_CODIGO)as varchar(200)),   "
						+ "                                                                       Cast(cast((Select FR_PROPRIEDADE.PRO_VALOR From FR_PROPRIEDADE         "
						+ "                                                                                   Where FR_PROPRIEDADE.PRO_NOME = 'PosicaoY' And FR_PROPRIEDADE.FRM_CODIGO = "
						+ "                                                                       c.FRM_CODIGO And FR_PROPRIEDADE.COM_CODIGO = c.COM_CODIGO)as varchar(200)) As Int), "
						+ "                                                                       Cast(cast((Select FR_PROPRIEDADE.PRO_VALOR From FR_PROPRIEDADE         "
						+ "                                                                                   Where FR_PROPRIEDADE.PRO_NOME = 'PosicaoX' And FR_PROPRIEDADE.FRM_CODIGO = "
						+ "                                                                       c.FRM_CODIGO And FR_PROPRIEDADE.COM_CODIGO = c.COM_CODIGO)as varchar(200)) As Int)  ";
				rs = db.getResultSetParameterized(SELECT_SQL, this.code);

			}

			// Non-'P' components are appended after the 'P' ones, keeping the two groups in the
			// order described above.
			while (rs.next()) {
				list.add(new WFRComponent(db, this, rs.getInt("COM_CODIGO"), rs
						.getString("COM_TIPO").charAt(0)));
			}

			// Trims spare capacity because the list is kept once loading ends.
			list.trimToSize();
		} finally {
			// Closes whichever result set is still open, which is the second one, or nothing if it
			// is null.
			DBConnection.close(rs);
		}
		return list;
	}
}
