/*
 * Holds the settings of one level of a database-driven tree view and writes the JavaScript that
 * fills that tree from query results. The constructor copies the level's query, key column, label
 * column, parameters, recursive flag and parent column from component properties. designLevel
 * needs setTree to have been called first, because it reads the owning HTMLTreeview's component
 * and uses that tree to fetch filtered rows. insertNodes then walks the rows depth-first, using
 * levels to find the component for each depth, and writes one nodeN variable per row.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRData;

public class HTMLTreeViewLevel extends HTMLElement
{
	private static final long serialVersionUID = 1L;
	private String SQL;
	private String key;
	private String description;
	private String parameter;
	private boolean recursive;
	private String selfRelationship;
	private HTMLTreeview tree;
	
	public HTMLTreeViewLevel(HTMLInterface hi, WFRData data, WFRSystem sys, WFRComponent com, ResultSet dados, PrintWriter out) throws Exception
	{
		super(hi,data,sys,com,dados,out);
		
		this.SQL = com.getProperty(ComponentProperty.SQL);
		this.key = com.getProperty(ComponentProperty.CAMPO_CHAVE);
		this.description = com.getProperty(ComponentProperty.CAMPO_LISTA);
		this.parameter = com.getProperty(ComponentProperty.PARAMETROS);
		this.recursive = com.getPropertyAsBool(ComponentProperty.RECURSIVO);
		this.selfRelationship = com.getProperty(ComponentProperty.CAMPO_PAI);
	}
	
	public String getSQL()
	{
		return this.SQL;
	}	
	
	public void setSQL(String SQL)
	{
		this.SQL = SQL;
	}
	
	public String getKey()
	{
		return this.key;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
	/**
	 * Returns the name of the label column, not display text.
	 */
	@Override
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getParameter()
	{
		return this.parameter;
	}
	
	public void setParameter(String parameter)
	{
		this.parameter = parameter;
	}
	
	public boolean isRecursive()
	{
		return this.recursive;
	}
	
	public void setRecursive(boolean recursive)
	{
		this.recursive = recursive;
	}
	
	public String getSelfRelationship()
	{
		return this.selfRelationship;
	}
	
	public void setSelfRelationship(String selfRelationship)
	{
		this.selfRelationship = selfRelationship;
	}	
	
	public HTMLTreeview getTree()
	{
		return this.tree;
	}	
	
	public void setTree(HTMLTreeview tree)
	{
		this.tree = tree;
	}
	
	/**
	 * Declares treeView from the owning tree's component code, then starts insertNodes at depth 0
	 * and index 0 with parent -1, so the first rows attach to the root. The rows are those of this
	 * level's component com_2, with no parent row to filter them by.
	 */
	public void designLevel(ArrayList levels) throws Exception
	{
		out.println("var treeView = d.c_" + this.tree.com_2.getCode() + ";");
		out.println("var rootTreeView = treeView.getRoot();");
		out.println("var nodeCurrent;");		
		
		ResultSet nodesData = this.tree.getResultsetFilteredByResultSet(this.com_2,null);
		String key = this.com_2.getProperty(ComponentProperty.CAMPO_CHAVE);
		String description = this.com_2.getProperty(ComponentProperty.CAMPO_LISTA);
		insertNodes(this.com_2,nodesData,key,description,0,0,-1,levels);		
	}
	
	// escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value)
	{
		// A null value becomes the bare word null, which lands inside the quotes and shows as the
		// text null.
		if (value == null)
		{
			return "null";
		}
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again; replacing </ keeps a value from closing the surrounding script
		// element.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
	}
	
	/**
	 * Each call takes one row, writes it as nodeN, then goes down to the next level filtered by
	 * that row, then recurses again for the next sibling. It returns the last index used, and
	 * returns index unchanged when no rows are left. Every row adds a stack frame. Every level is
	 * read with its own key and label column names.
	 */
	public int insertNodes(WFRComponent parentLevel, ResultSet nodesData, String key, String description, int nivel, int index, int indexParent, ArrayList levels) throws SQLException, Exception
	{
		if (nodesData.next())
		{
			if (indexParent == -1)
			{
				out.println("var node" + index + "= treeView.addChild(rootTreeView,'" +
																							escapeJs(nodesData.getString(description)) + "');");
			}
			else
			{				
				out.println("var node" + index + "= treeView.addChild(node" + indexParent + ",'" +
																												escapeJs(nodesData.getString(description)) + "');");
			}
	
			String name = nodesData.getString(description);
			
			String value = nodesData.getString(key);
			// The row's key and label are attached to the node as its data, under chave and nome.
			out.println("var nodeData = {'chave' : '" + escapeJs(value) + "'");
			out.println(", 'nome' : '" + escapeJs(name) + "'};");
			out.println("treeView.setElementDBInfo(node" + index + ",nodeData);");
			
			out.println("treeView.setOnClickEvt(node" + index + ");");
			out.println("treeView.setOnDblClickEvt(node" + index + ");");
			out.println("treeView.setOnBeforeOpenEvt(node" + index + ");");
			out.println("treeView.setOnAfterOpenEvt(node" + index + ");");
			out.println("treeView.setOnBeforeCloseEvt(node" + index + ");");
			out.println("treeView.setOnAfterCloseEvt(node" + index + ");");						
			
			//descendo um nivel
			nivel++;			
			// Once nivel reaches levels.size(), the current row is a leaf and no child query runs.
			if (nivel < levels.size())
			{
				WFRComponent level = (WFRComponent) levels.get(nivel);
				ResultSet children = this.tree.getResultsetFilteredByResultSet(level,nodesData);
				// Arguments are evaluated left to right: ++index passes the next number, and
				// index-1 then gives this row's own number. So for root row node0, its first child
				// becomes node1 with parent node0; if that subtree ends at node3, the returned 3
				// makes the next root sibling node4.
				index = this.insertNodes(level,children,level.getProperty(ComponentProperty.CAMPO_CHAVE),level.getProperty(ComponentProperty.CAMPO_LISTA),nivel,++index,index-1,levels);	
				// The child result set is closed once its whole subtree has been written; the rows
				// passed in by the caller are not closed here.
				DBConnection.close(children);
			}			
			//subindo um nivel
			nivel--;

			//permanecendo no mesmo nivel
			index = insertNodes(parentLevel,nodesData,key,description,nivel,++index,indexParent,levels);				
		}
		return index;		
	}	
}
