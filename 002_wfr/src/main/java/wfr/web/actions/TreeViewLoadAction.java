/*
 * Answers a tree view's request to expand one node by writing JavaScript that the client runs to
 * rebuild that node's children. execute resolves the form component named by the comID parameter,
 * then loadTreeView runs the component's SQL filtered on its parent field and, for each row,
 * prints calls that add a child node, attach its key and text, choose an icon and register event
 * handlers. getResultsetFiltered builds that filter: it reads the key column's SQL type from a
 * metadata query to convert the key string before matching it against the parent field. A second
 * filtered query per row tells whether the row has children of its own, which decides the folder
 * icon or a placeholder child.
 */
package wfr.web.actions;

import java.net.URLEncoder;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.com.WFRForm;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.PreparedSQL;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.web.Action;

/**
 * <p>Método genérico para recuperar informações do banco e devolve no formato javascript para o cliente carregar o treeview
 * <p>Ação usada pelo treeviews das telas
 * 
 */
public class TreeViewLoadAction extends Action
  {
    /** long serialVersionUID */
    private static final long serialVersionUID = -194483397959528697L;
    
    public TreeViewLoadAction( HttpServletRequest request , HttpServletResponse response , ServletContext context ) throws Exception
      {
        super( request , response , context );
      }
    
    @Override
    protected void beforeExecute() throws Exception
      {
        // Turns off caching, since the script reflects the rows present when the request runs.
        isCacheable = false;
        isInnerPrintWriter = true;
      }

    @Override
    protected void execute() throws Exception
      {
        // The form is looked up by the code held in this.form, using the interface's data
        // connection.
        final WFRForm form = system.getForm( this.form , htmlInterface.getData().connection() );
        WFRComponent component = form.getComponent( this.getParameter( "comID" ) );
        String key = getParameter( "nodeKey" );
        // nodeId is the client-side element id used by the script to find the node; nodeKey is the
        // database key value used to filter its children.
        String id = getParameter( "nodeId" );
        loadTreeView( component , key , id );
      }
    
    private String toJavascript( String source )
      {
        // A null value becomes an empty string so that it still fits between the quotes of the
        // generated script; other values are trimmed and escaped.
        return source == null ? "" : Functions.stringToJs(source.trim());
      }
    
    private static String toJsValue( String value )
      {
        // Null, empty and optionally negative whole-number values are written bare: "42" gives 42,
        // "-7" gives -7, a null gives the literal null and an empty value gives nothing. Anything
        // else is escaped and single-quoted, so "a b" gives 'a b'.
        if ( value == null || value.isEmpty() || value.matches( "-?\\d+" ) )
          return String.valueOf( value );
        return "'" + Functions.stringToJs( value ) + "'";
      }
    
    /**
     * Deve ajustar a query para trazer os registros filhos dado a chave passada.
     * 
     * @param component
     * @param key Chave do nó corrente, usada para filtrar os filhos
     * @param id Id do nó corrente no treeview para se carregar os filhos
     * @throws Exception
     */
    protected void loadTreeView( final WFRComponent component, final String key, final String id ) throws Exception
      {
        // Rows whose parent field matches the expanded node's key, that is, the children to be
        // drawn.
        final ResultSet rs = this.getResultsetFiltered( component , key );
            
        // The key column value becomes each child's key and is later passed back as the filter for
        // that child's own children; the list column supplies the visible text.
        final String pk = component.getProperty( ComponentProperty.CAMPO_CHAVE );
        final String list = component.getProperty( ComponentProperty.CAMPO_LISTA );
        
        int nodeType;
        String nodeIcon;
        String nodeGaleryImage;
        
        // The script first clears the selected node's existing children, so expanding the same
        // node again does not duplicate them.
        out.println("var treeView = d.c_"+component.getCode()+";");
        out.println("var nodeSelected = treeView.getElement("+toJsValue(id)+");");
        out.println("treeView.removeAllChildsOf(nodeSelected);");
        out.println("var nodeCurrent;");
        
        while ( rs.next() )
          {
            // Text and key are escaped because they are placed inside single-quoted JavaScript
            // strings.
            String nodeText = toJavascript(rs.getString( list ));
            
            String nodeKey = toJavascript(rs.getString( pk ));
            
            out.println("nodeCurrent = treeView.addChild(nodeSelected,'"+nodeText+"');");
            out.println("var nodeData = {'chave' : '"+nodeKey+"', 'nome' : '"+nodeText+"'};");
            out.println("treeView.setElementDBInfo(nodeCurrent,nodeData);");
            
            // One extra query per row, used only to test whether at least one child exists; it is
            // closed straight away.
            final ResultSet childRs = this.getResultsetFiltered( component , rs.getString( pk ) ); 
            final boolean hasChild = childRs.next();
            DBConnection.close( childRs );
            
            // 1 = pasta, 2 = nó simples
            try
              {
                // NODE_TYPE is an optional column. When the query lacks it, getInt throws and the
                // type is derived instead: 1 when the row has children, otherwise 2.
                nodeType = rs.getInt( "NODE_TYPE" );
              }
            catch (Exception sqlE2)
              {
                if ( hasChild ) nodeType = 1;
                else nodeType = 2;
              }
            
            nodeGaleryImage = null;
            try
              {
                // The optional NODE_GALERY_IMAGE column, when non-empty, becomes a gallery image
                // URL with the value URL-encoded and ".gif" appended; a missing column is ignored.
                nodeGaleryImage = rs.getString( "NODE_GALERY_IMAGE" );
                if ( nodeGaleryImage != null && nodeGaleryImage.length() > 0 )
                  nodeGaleryImage = "openImageStreamFromGalery.do?sys="+system.getCode()+"&formID="+component.getForm().getCodeStr()+"&guid="+URLEncoder.encode( nodeGaleryImage , Settings.CHARSET )+".gif";
              }
            catch (Exception sqlE)
              {
              }
            
            // When the component names an icon column, a non-empty value there overrides the
            // gallery image. A value wrapped in braces is treated as a gallery guid and turned
            // into the same kind of URL; any other value is used as given.
            if (component.getProperty( ComponentProperty.CAMPO_ICONE ).length( ) > 0)
              {
                nodeIcon = rs.getString( component.getProperty( ComponentProperty.CAMPO_ICONE ) );
                if ( nodeIcon != null && nodeIcon.length() > 0 )
                 {
                   if ( nodeIcon.startsWith("{") && nodeIcon.endsWith("}") )
                     nodeGaleryImage = "openImageStreamFromGalery.do?sys="+system.getCode()+"&formID="+component.getForm().getCodeStr()+"&guid="+URLEncoder.encode( nodeIcon , Settings.CHARSET )+".gif";
                   else
                     nodeGaleryImage = nodeIcon;
                 }
              }
              
            
            // Type 1 nodes without children show the folder icon unless an image was chosen. Type
            // 1 nodes with children get a placeholder child with the localized loading label and
            // loading icon. Type 2 nodes get neither.
            if (nodeType == 1)
              {
                if ( !hasChild )
                  {
                    if ( nodeGaleryImage == null )
                      out.println("treeView.setIcon(nodeCurrent , 'folder');");
                  }
                else
                  {  
                    out.println("var nodeLoading = treeView.addChild(nodeCurrent, '"+Resources.getInstance(this.request).getString(ExceptionMessage.LABEL_LOADING)+"...');"); // anexar dummy para aparecer apenas como lista fechada de itens
                    out.println("treeView.setIcon(nodeLoading , 'loading');");
                  }
              }
              
            // The chosen image is applied after the folder handling, so it is what a node shows
            // whenever one exists.
            if (nodeGaleryImage != null)
              out.println("treeView.setIcon(nodeCurrent , '"+Functions.stringToJs(nodeGaleryImage)+"');");
            
            // Every child gets the same six event hooks, whatever its type.
            out.println("treeView.addLoadActionEvent(nodeCurrent);");
            out.println("treeView.addAfterCloseActionEvent(nodeCurrent);");
            out.println("treeView.setOnClickEvt(nodeCurrent);");
            out.println("treeView.setOnDblClickEvt(nodeCurrent);");
            out.println("treeView.setOnAfterOpenEvt(nodeCurrent);");
            out.println("treeView.setOnBeforeCloseEvt(nodeCurrent);");
          }
      
        // Only the outer result set is left to close here, because each child-check result set was
        // already closed inside the loop.
        DBConnection.close( rs );
      }
    
    
    public ResultSet getResultset( WFRComponent component ) throws Exception
      {
        // Runs the component's SQL without a filter, with its parameters parsed against no form
        // row, on the connection named by the component's data source property.
        PreparedSQL sqlStmt = data.parseParams( component.getProperty( ComponentProperty.SQL ) , (ResultSet)null , request );
        return data.connection( component.getProperty( ComponentProperty.FONTEDEDADOS ) ).getResultSet( sqlStmt );
      }

    public ResultSet getResultsetFiltered( WFRComponent component , String selectionValue ) throws Exception
      {
        ResultSet metadataRs = null;
        try 
          {
            // The form's result set is used both to resolve parameters inside the SQL and to build
            // criteria from the component's parameters.
            ResultSet mainrs = data.getFormResultSet( this.form , null );
            PreparedSQL sqlStmt = data.parseParams( component.getProperty( ComponentProperty.SQL ) , mainrs , request );
            // The metadata query exists only to learn the key column's SQL type; it is closed in
            // the finally block.
            metadataRs = data.connection( component.getProperty( ComponentProperty.FONTEDEDADOS ) ).getResultSet4Metadata( component.getProperty( ComponentProperty.SQL ) );
            final int columnIndex = metadataRs.findColumn( component.getProperty( ComponentProperty.CAMPO_CHAVE ) );
            final int columnType = metadataRs.getMetaData().getColumnType( columnIndex );
            
            final WFRDataType wfrDataType = new WFRDataType( columnType , system );
            wfrDataType.setSQLType( columnIndex , metadataRs , system );
            // Converts the key string into the key column's type, so the filter compares values of
            // matching types.
            final Object valueAsObject = wfrDataType.getUpdateObjectValue( selectionValue );
            
            final String parametros = component.getProperty( ComponentProperty.PARAMETROS );
            Criteria criteria = null;
            // When the converted value is null, the component's own parameters define the filter
            // if it has any. Otherwise the filter asks for rows whose parent field is null.
            if ( valueAsObject == null )
              {
                if ( parametros.length( ) > 0 )
                  criteria = new Criteria( parametros , mainrs ); /* pego dos parametros do componente, para ajustar novamente o campoPai para a consulta */
                else
                  {
                    criteria = new Criteria();
                    criteria.addItem( component.getProperty( ComponentProperty.CAMPO_PAI ) , (Object)null );
                  }
              }
            else
              {
                criteria = new Criteria();
                
                // When the parent field has SQL metadata, the filter uses its real field name
                // instead of the name given in the property.
                if ( component.containsSQLMetaData( component.getProperty( ComponentProperty.CAMPO_PAI ) ) )
                  criteria.addItem( component.getSQLMetaData( component.getProperty( ComponentProperty.CAMPO_PAI ) ).getRealField() , valueAsObject );
                else
                  criteria.addItem( component.getProperty( ComponentProperty.CAMPO_PAI ) , valueAsObject );
              }
            // Criteria items are joined with AND. The result set is returned open, and the caller
            // must close it, as loadTreeView does.
            return data.search( mainrs , sqlStmt , criteria , "AND" , false , null , 1 , data.connection( component.getProperty( ComponentProperty.FONTEDEDADOS ) ) );
          }
        finally
          {
            // Runs even when findColumn or the type lookup throws, so the metadata result set is
            // always released.
            DBConnection.close( metadataRs );
          }
      }
    
  }
