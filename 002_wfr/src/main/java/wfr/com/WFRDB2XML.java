/*
 * Exports one system's stored definition to an XML document, writes it to a file with the
 * configured charset and returns the same text. The definition is the FR_SISTEMA row plus its
 * menus, forms, components, properties and events. transform writes the system row, then walks the
 * root menus (each recursing into its child menus), then the forms. Each form writes its
 * data-source properties and components, each component its properties and events, and each event
 * its actions and parameters. Every method appends to one StringBuffer passed down the calls, and
 * the indent grows by two spaces per nesting level. The only instance state is the DBConnection
 * used for every query.
 */
package wfr.com;

import java.sql.ResultSet;
import java.util.ArrayList;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Settings;

public class WFRDB2XML {

    /**
     * Connection shared by every nested query; it is supplied by the caller and never closed here,
     * only the result sets are.
     */
    private DBConnection db;

    public WFRDB2XML(DBConnection db) throws Exception{
        this.db = db;
    }

    /**
     * Builds the whole document, saves it to fileName and returns it. When no FR_SISTEMA row has
     * the given code, nothing is appended, but the file is still written, with zero bytes, and the
     * empty buffer is returned.
     */
    public StringBuffer transform(String sisCodigo, String fileName) throws Exception{
        StringBuffer buffer = new StringBuffer();
        ResultSet rs = null;
        try{
            rs = db.getResultSetParameterized("SELECT * FROM FR_SISTEMA WHERE SIS_CODIGO = ?", sisCodigo);
            if(rs.next()){
                // The declared encoding comes from Settings.CHARSET, the same charset used to turn
                // the text into bytes before saving, so the declaration matches the file's real
                // encoding.
                buffer.append("<?xml version=\"1.0\" encoding=\"").append(Settings.CHARSET).append("\"?>\n\n");
                buffer.append("<system SIS_CODIGO=\""+sisCodigo+"\">\n");
                buffer.append("  <property name=\"SIS_DESCRICAO\">"+this.getCheckNull(rs.getString("SIS_DESCRICAO"))+"</property>\n");
                buffer.append("  <property name=\"IMG_CODIGO\">"+this.getCheckNull(rs.getString("IMG_CODIGO"))+"</property>\n");
                buffer.append("  <property name=\"IMG_CODIGO_ICONE\">"+this.getCheckNull(rs.getString("IMG_CODIGO_ICONE"))+"</property>\n");
                // SQL columns go through getCheckNullSQL, which wraps non-null text in CDATA so
                // characters such as < or & inside a query stay literal text.
                buffer.append("  <property name=\"SIS_SQLDATALIMITE\">"+this.getCheckNullSQL(rs.getString("SIS_SQLDATALIMITE"))+"</property>\n");
                buffer.append("  <property name=\"SIS_SQLDADOSENTIDADE\">"+this.getCheckNullSQL(rs.getString("SIS_SQLDADOSENTIDADE"))+"</property>\n");
                buffer.append("  <property name=\"SIS_CHECK\">"+this.getCheckNull(rs.getString("SIS_CHECK"))+"</property>\n");

                ResultSet rs1 = null;
                try{
                    // Only root menus, those with a null parent, are selected here; their
                    // descendants are reached through the recursion in createFR_Menu, so each menu
                    // is written once, nested under its parent.
                    rs1 = db.getResultSetParameterized("SELECT * FROM FR_MENU WHERE SIS_CODIGO = ? AND MNU_CODIGO_PARENT IS NULL", sisCodigo);
                    while (rs1.next()){
                        this.createFR_Menu(rs1, buffer, "  ");
                    }
                } finally {
                    // Closed in finally so the cursor is released even when a nested menu call
                    // throws.
                    DBConnection.close(rs1);
                }

                ResultSet rs2 = null;
                try{
                    rs2 = db.getResultSetParameterized("SELECT * FROM FR_FORMULARIO WHERE SIS_CODIGO = ?", sisCodigo);
                    while (rs2.next()){
                        this.createFR_Form(rs2, buffer, "  ");
                    }
                } finally {
                    DBConnection.close(rs2);
                }

                buffer.append("</system>");
            }
        } finally {
            // Closing the system row happens before the save, so a failure while writing the file
            // does not leave this cursor open.
            DBConnection.close(rs);
        }

        // Reached only when no query above threw, since an exception skips the save and propagates
        // to the caller.
        Functions.saveBytesToFile(buffer.toString().getBytes(Settings.CHARSET), fileName);

        return buffer;
    }

    /**
     * Writes one menu and then, recursively, each menu whose parent is this one, two spaces
     * deeper. For example, a root menu at indent "  " has children at "    " and grandchildren at
     * "      ". The walk ends only where no row names the current menu as parent, so the parent
     * links are expected to form a tree.
     */
    private void createFR_Menu(ResultSet rs, StringBuffer buffer, String indent) throws Exception{
        buffer.append("\n"+indent+"<menu MNU_CODIGO=\""+rs.getString("MNU_CODIGO")+"\">\n");
        buffer.append(indent+"  <property name=\"MNU_DESCRICAO\">"+this.getCheckNull(rs.getString("MNU_DESCRICAO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"MNU_INDICE\">"+this.getCheckNull(rs.getString("MNU_INDICE"))+"</property>\n");
        buffer.append(indent+"  <property name=\"MNU_TECLA\">"+this.getCheckNull(rs.getString("MNU_TECLA"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_CODIGO\">"+this.getCheckNull(rs.getString("IMG_CODIGO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"MNU_SEPARADOR\">"+this.getCheckNull(rs.getString("MNU_SEPARADOR"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FRM_CODIGO\">"+this.getCheckNull(rs.getString("FRM_CODIGO"))+"</property>\n");

        ResultSet rs1 = null;
        try{
            // The children are looked up by the current row's code read as an int, while the
            // caller's cursor stays on this row until the recursion returns.
            rs1 = db.getResultSetParameterized("SELECT * FROM FR_MENU WHERE MNU_CODIGO_PARENT = ?", rs.getInt("MNU_CODIGO"));
            while (rs1.next()){
                createFR_Menu(rs1, buffer, indent+"  ");
            }
        } finally {
            DBConnection.close(rs1);
        }
        buffer.append(indent+"</menu>\n");
    }

    /**
     * Writes one form element: its own columns first, then its data-source properties, then
     * components of type 'P' by code, then all other components in tab, vertical and horizontal
     * order. The data source shares the form's indent, and components sit two spaces deeper.
     */
    private void createFR_Form(ResultSet rs, StringBuffer buffer, String indent) throws Exception{
        buffer.append("\n"+indent+"<form FRM_CODIGO=\""+this.getCheckNull(rs.getString("FRM_CODIGO"))+"\">\n");
        buffer.append(indent+"  <property name=\"IMG_ALTERAR\">"+this.getCheckNull(rs.getString("IMG_ALTERAR"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_EXCLUIR\">"+this.getCheckNull(rs.getString("IMG_EXCLUIR"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_GRAVAR\">"+this.getCheckNull(rs.getString("IMG_GRAVAR"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_CANCELAR\">"+this.getCheckNull(rs.getString("IMG_CANCELAR"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_ATUALIZAR\">"+this.getCheckNull(rs.getString("IMG_ATUALIZAR"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_UTILITARIO\">"+this.getCheckNull(rs.getString("IMG_UTILITARIO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_SAIR\">"+this.getCheckNull(rs.getString("IMG_SAIR"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_IMPRIMIR\">"+this.getCheckNull(rs.getString("IMG_IMPRIMIR"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_AJUDA\">"+this.getCheckNull(rs.getString("IMG_AJUDA"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_PROXIMO\">"+this.getCheckNull(rs.getString("IMG_PROXIMO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_ULTIMO\">"+this.getCheckNull(rs.getString("IMG_ULTIMO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_PRIMEIRO\">"+this.getCheckNull(rs.getString("IMG_PRIMEIRO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"IMG_ANTERIOR\">"+this.getCheckNull(rs.getString("IMG_ANTERIOR"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FRM_DESCRICAO\">"+this.getCheckNull(rs.getString("FRM_DESCRICAO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FRM_TIPO\">"+this.getCheckNull(rs.getString("FRM_TIPO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FRM_POSICAOX\">"+this.getCheckNull(rs.getString("FRM_POSICAOX"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FRM_POSICAOY\">"+this.getCheckNull(rs.getString("FRM_POSICAOY"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FRM_TAMANHO\">"+this.getCheckNull(rs.getString("FRM_TAMANHO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FRM_ALTURA\">"+this.getCheckNull(rs.getString("FRM_ALTURA"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FRM_TIPO_CRIACAO\">"+this.getCheckNull(rs.getString("FRM_TIPO_CRIACAO"))+"</property>\n");

        ResultSet rs1 = null;
        try{
            rs1 = db.getResultSetParameterized("SELECT * FROM FR_FONTEDADOS WHERE FRM_CODIGO = ?", rs.getInt("FRM_CODIGO"));
            // Uses if rather than while, so at most one FR_FONTEDADOS row per form is exported;
            // with none, the form simply has no data-source properties.
            if (rs1.next()){
                this.createFR_Fontedados(rs1, buffer, indent);
            }
        } finally {
            DBConnection.close(rs1);
        }

        ResultSet rs2 = null;
        try{
            // Components of type 'P' are emitted first, in COM_CODIGO order, before any other
            // component of the form.
            rs2 = db.getResultSetParameterized("SELECT * FROM FR_COMPONENTE WHERE FRM_CODIGO = ? and COM_TIPO = 'P' ORDER BY COM_CODIGO", rs.getInt("FRM_CODIGO"));
            while (rs2.next()){
                createFR_Component(rs2, buffer, indent+"  ");
            }
            // The first cursor is closed here because rs2 is reassigned for the second query; the
            // finally block then closes whichever cursor rs2 holds last.
            DBConnection.close(rs2);
            // The ordering SQL differs by database type in how text property values are cast.
            // MySQL casts to UNSIGNED; other databases cast to varchar(200) and then to Int. Both
            // sort by the 'Aba' value, then PosicaoY, then PosicaoX, with the positions compared
            // as numbers. So components at Y 9 and Y 10 come out 9 then 10, not "10" before "9" as
            // text order would give.
            if (db.getWfreFile().getDBType().equals("MySQL")){
                rs2 = db.getResultSetParameterized("SELECT                                                                       * FROM                                                                     FR_COMPONENTE C                                                             WHERE   C.FRM_CODIGO = ?   AND  COM_TIPO <> 'P'                             ORDER BY                                                                    (SELECT FR_PROPRIEDADE.PRO_VALOR FROM FR_PROPRIEDADE                         WHERE FR_PROPRIEDADE.PRO_NOME = 'Aba' AND FR_PROPRIEDADE.FRM_CODIGO =       C.FRM_CODIGO AND FR_PROPRIEDADE.COM_CODIGO = C.COM_CODIGO),                cast((SELECT FR_PROPRIEDADE.PRO_VALOR FROM FR_PROPRIEDADE                   WHERE FR_PROPRIEDADE.PRO_NOME = 'PosicaoY' AND FR_PROPRIEDADE.FRM_CODIGO =  C.FRM_CODIGO AND FR_PROPRIEDADE.COM_CODIGO = C.COM_CODIGO) as UNSIGNED),    cast((SELECT FR_PROPRIEDADE.PRO_VALOR FROM FR_PROPRIEDADE                   WHERE FR_PROPRIEDADE.PRO_NOME = 'PosicaoX' AND FR_PROPRIEDADE.FRM_CODIGO =  C.FRM_CODIGO AND FR_PROPRIEDADE.COM_CODIGO = C.COM_CODIGO) as UNSIGNED)", rs.getInt("FRM_CODIGO"));
            } else {
                rs2 = db.getResultSetParameterized("Select                                                                               *                                                                                  From                                                                                 FR_COMPONENTE c                                                                    Where   C.frm_codigo = ? AND  COM_TIPO <> 'P'                                       Order By                                                                            cast((Select FR_PROPRIEDADE.PRO_VALOR From FR_PROPRIEDADE                           Where FR_PROPRIEDADE.PRO_NOME = 'Aba' And FR_PROPRIEDADE.FRM_CODIGO =               c.FRM_CODIGO And FR_PROPRIEDADE.COM_CODIGO = c.COM_CODIGO)as varchar(200)),         Cast(cast((Select FR_PROPRIEDADE.PRO_VALOR From FR_PROPRIEDADE                      Where FR_PROPRIEDADE.PRO_NOME = 'PosicaoY' And FR_PROPRIEDADE.FRM_CODIGO =          c.FRM_CODIGO And FR_PROPRIEDADE.COM_CODIGO = c.COM_CODIGO)as varchar(200)) As Int), Cast(cast((Select FR_PROPRIEDADE.PRO_VALOR From FR_PROPRIEDADE                      Where FR_PROPRIEDADE.PRO_NOME = 'PosicaoX' And FR_PROPRIEDADE.FRM_CODIGO =          c.FRM_CODIGO And FR_PROPRIEDADE.COM_CODIGO = c.COM_CODIGO)as varchar(200)) As Int)  ", rs.getInt("FRM_CODIGO"));
            }
            while (rs2.next()){
                createFR_Component(rs2, buffer, indent+"  ");
            }
        } finally {
            DBConnection.close(rs2);
        }

        buffer.append(indent+"</form>\n");
    }

    /**
     * Writes one component with its code and type attributes and its image, then every
     * FR_PROPRIEDADE row two spaces deeper, then its events. Events receive this method's indent
     * because createFR_Acaocomponente adds its own two spaces.
     */
    private void createFR_Component(ResultSet rs, StringBuffer buffer, String indent) throws Exception{
        buffer.append("\n"+indent+"<component COM_CODIGO=\""+this.getCheckNull(rs.getString("COM_CODIGO"))+"\" COM_TIPO=\""+this.getCheckNull(rs.getString("COM_TIPO"))+"\">\n");
        buffer.append(indent+"  <property name=\"IMG_CODIGO\">"+this.getCheckNull(rs.getString("IMG_CODIGO"))+"</property>\n");

        ResultSet rs1 = null;
        try{
            // Properties are matched on both component and form codes, so only this form's rows
            // for this component code are read.
            rs1 = db.getResultSetParameterized("SELECT * FROM FR_PROPRIEDADE WHERE COM_CODIGO = ? AND FRM_CODIGO = ?", rs.getInt("COM_CODIGO"), rs.getInt("FRM_CODIGO"));
            while (rs1.next()){
                createFR_Propriedade(rs1, buffer, indent+"  ");
            }
        } finally {
            DBConnection.close(rs1);
        }

        ResultSet rs2 = null;
        try{
            rs2 = db.getResultSetParameterized("SELECT * FROM FR_ACAOCOMPONENTE WHERE COM_CODIGO = ? AND FRM_CODIGO = ?", rs.getInt("COM_CODIGO"), rs.getInt("FRM_CODIGO"));
            while (rs2.next()){
                createFR_Acaocomponente(rs2, buffer, indent);
            }
        } finally {
            DBConnection.close(rs2);
        }
        buffer.append(indent+"</component>\n");
    }

    /**
     * Writes one property row as-is, except that a value whose name contains "SQL" is wrapped in
     * CDATA. The test is case-sensitive, so a name containing "sql" in lower case is not wrapped,
     * and a null value is never wrapped.
     */
    private void createFR_Propriedade(ResultSet rs, StringBuffer buffer, String indent) throws Exception{
        String value = rs.getString("PRO_VALOR");
        if (rs.getString("PRO_NOME") != null && rs.getString("PRO_NOME").indexOf("SQL") != -1 && value !=null){
            value = "<![CDATA[" + value + "]]>";
        }
        buffer.append(indent+"<property name=\""+rs.getString("PRO_NOME")+"\">"+value+"</property>\n");
    }

    /**
     * Writes one event element and groups its FR_PARAMETRO rows into action elements by
     * ACO_CODIGO. The ORDER BY keeps rows of the same action adjacent, which is what lets a single
     * open action be closed when a new code appears. For example, rows for actions A, A, B give:
     * open A, two params, close A, open B, one param, then the closing after the loop ends B.
     */
    private void createFR_Acaocomponente(ResultSet rs, StringBuffer buffer, String indent) throws Exception{
        buffer.append(indent+"  <event name=\""+rs.getString("ACC_MOMENTO")+"\">\n");
        ResultSet rs1 = null;
        try{
            rs1 = db.getResultSetParameterized("SELECT * FROM FR_PARAMETRO WHERE FRM_CODIGO = ? AND COM_CODIGO = ? AND ACC_MOMENTO = ? ORDER BY ACO_CODIGO", rs.getInt("FRM_CODIGO"), rs.getInt("COM_CODIGO"), rs.getString("ACC_MOMENTO"));
            // Holds the action code of every row read, duplicates included, so it serves both to
            // recognise already-opened codes and, through its size, to tell whether any row was
            // read.
            ArrayList list = new ArrayList();
            while (rs1.next()){
                if (list.indexOf(rs1.getString("ACO_CODIGO")) == -1){
                    // close the previous action before opening the next one
                    if (list.size() > 0)
                        buffer.append(indent+"  </action>\n");
                    buffer.append(indent+"  <action name=\""+this.getCheckNull(rs1.getString("ACO_CODIGO"))+"\">\n");
                }
                // Parameter values are always placed in CDATA, so script or SQL text inside them
                // is kept as literal characters.
                buffer.append(indent+"    <param name=\""+this.getCheckNull(rs1.getString("PAR_NOME"))+"\"><![CDATA["+rs1.getString("PAR_VALOR")+"]]></param>\n");
                list.add(this.getCheckNull(rs1.getString("ACO_CODIGO")));
            }
            // Trimming only changes the list's capacity; the output depends solely on its size and
            // contents.
            list.trimToSize();

            // Closes the last open action; an event with no parameter rows gets no action element
            // and is closed directly.
            if (list.size() > 0)
                buffer.append(indent+"  </action>\n");

            buffer.append(indent+"  </event>\n");
        } finally {
            DBConnection.close(rs1);
        }
    }
    
    /**
     * Appends the data-source columns directly inside the enclosing form element, with no wrapper
     * element, starting after a blank line and two spaces deeper than the indent received. SQL
     * columns are CDATA-wrapped through getCheckNullSQL.
     */
    private void createFR_Fontedados(ResultSet rs, StringBuffer buffer, String indent) throws Exception{
        buffer.append("\n"+indent+"  <property name=\"FNT_CAMPOCHAVE\">"+this.getCheckNull(rs.getString("FNT_CAMPOCHAVE"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FNT_TABELA\">"+this.getCheckNull(rs.getString("FNT_TABELA"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FNT_TABELA\">"+this.getCheckNull(rs.getString("FNT_TABELA"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FNT_SQLSELECT\">"+this.getCheckNullSQL(rs.getString("FNT_SQLSELECT"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FNT_SQLINSERT\">"+this.getCheckNullSQL(rs.getString("FNT_SQLINSERT"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FNT_SQLUPDATE\">"+this.getCheckNullSQL(rs.getString("FNT_SQLUPDATE"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FNT_SQLDELETE\">"+this.getCheckNullSQL(rs.getString("FNT_SQLDELETE"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FNT_CAMPOINCREMENTO\">"+this.getCheckNull(rs.getString("FNT_CAMPOINCREMENTO"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FNT_CAMPOGRADE\">"+this.getCheckNull(rs.getString("FNT_CAMPOGRADE"))+"</property>\n");
        buffer.append(indent+"  <property name=\"FNT_CAMPOPESQUISA\">"+this.getCheckNull(rs.getString("FNT_CAMPOPESQUISA"))+"</property>\n");
    }

    /**
     * Turns a null column into a single space, so every property element has some content; any
     * other value, including an empty string, is returned unchanged.
     */
    public String getCheckNull(String value){
        if (value == null){
            return " ";
        } else {
            return value;
        }
    }

    /**
     * Like getCheckNull for null, returning a bare space with no CDATA, but wraps any non-null
     * value in a CDATA section.
     */
    public String getCheckNullSQL(String value){
        if (value == null){
            return " ";
        } else {
            return "<![CDATA["+value+"]]>";
        }
    }
}
