/*
 * Keeps per-user saved view settings for one system: advanced-query field sets, grid column
 * layouts, a component-access editor config and named grid filters, plus skin lookup. Each
 * getUserInfo call builds a fresh WFRUserInfo, which reads the user's advanced_query.xml and
 * grid.xml through Functions.getDBFile, under a folder built from the config dir, the system's
 * settings code and the user name. Advanced queries use two JDOM documents: aq_org mirrors what is
 * stored and aq is a working copy, while the loaded map caches each form's current query element
 * in aq. Saves always write aq_org. Grid methods edit the grid document in place and persist it
 * through saveGridToFile; the two JSON files are read and written directly on disk.
 */
package wfr.com;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.WFRData;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRSkin
{
	private static Logger logger=Logger.getLogger(WFRSkin.class);
	/**
	 * Passed to every WFRUserInfo; the constructor creates it empty.
	 */
	private HashMap<String, WFRSkinInfo> skins;
	/**
	 * Null after construction; handed to each WFRUserInfo as the fallback skin that getSkin
	 * returns.
	 */
	private WFRSkinInfo sdefault;
	/**
	 * Used by the inner class for the folder settings code, the system code and DB-backed file
	 * access.
	 */
	private WFRSystem sys;
	/**
	 * Built anew on each getUserInfo call, so nothing here outlives the instance except what the
	 * save methods write.
	 */
	public class WFRUserInfo
	{
		/**
		 * Still null when the constructor reaches its fallback, so it always ends up as the
		 * defaultSkin argument.
		 */
		private WFRSkinInfo skin;
		private String user;
		/**
		 * Maps a form code to the query element currently being edited in aq; cleared or refilled
		 * whenever aq is recloned, so entries do not point into a discarded document.
		 */
		private HashMap<String, Element> loaded;
		/**
		 * The stored copy: the source for saved query names and the only document saveToFile
		 * writes.
		 */
		private Document aq_org;
		/**
		 * The working copy; unsaved edits live in a query element whose savedname is "$not
		 * saved$".
		 */
		private Document aq;
		private Document grid;
		private String folder;
		private WFRData data;
		private final static String ADVANCED_QUERY_FILE="advanced_query.xml";
		private final static String GRID_FILE="grid.xml";
		private final static String SKIN_FILE="skin.xml";
		private final static String COMACCESS_EDITOR_FILE="comaccess_editor.json";
		private final static String GRID_ADVANCED_FILTER="grid_advanced_filter.json";

		public WFRUserInfo(WFRData data,String user,HashMap<String, WFRSkinInfo> skins,WFRSkinInfo defaultSkin)
		{
			loaded=new HashMap<String, Element>();
			this.data=data;
			this.user=user;
			// Replacing backslashes keeps a domain-qualified login as one path segment, e.g.
			// "dom\x" becomes "user_dom_x".
			this.folder=WFRConfig.configDir()+"/saved/"+sys.getFolderSettingsCode()+"/user_"+user.replace('\\','_');
			boolean isExternalAccess=Functions.isExternalUserOrForm(user);
			DBConnection connection=data.connection();
			// getDBFile may return null; a null or missing file yields empty documents with a
			// "saved" root.
			File dbFIle=Functions.getDBFile(sys,connection,folder+"/"+ADVANCED_QUERY_FILE,isExternalAccess);
			if((dbFIle!=null)&&(dbFIle.exists()))
			{
				try
				{
					aq=new SAXBuilder().build(new File(folder+"/"+ADVANCED_QUERY_FILE));	
					// Cloned so that working edits leave the stored copy untouched until a save.
					aq_org=(Document)aq.clone();
				}
				catch(Exception e)
				{
					// On a parse error aq and aq_org stay null.
					logger.error("SYSTEM", "GER", e);
				}
			}
			else
			{
				aq=new Document(new Element("saved"));
				aq.setProperty("newlines",true);
				aq_org=new Document(new Element("saved"));
				aq.setProperty("newlines",true);
			}
			dbFIle=Functions.getDBFile(sys,connection,folder+"/"+GRID_FILE,isExternalAccess);
			if((dbFIle!=null)&&(dbFIle.exists()))
			{
				try
				{
					grid=new SAXBuilder().build(dbFIle);
				}
				catch(Exception e)
				{
					logger.error("SYSTEM", "GER", e);
				}
			}
			else
			{
				grid=new Document(new Element("saved"));
				grid.setProperty("newlines",true);
			}
			File skin_file=Functions.getDBFile(sys,connection,folder+"/"+SKIN_FILE,isExternalAccess);
			if((skin_file!=null)&&(!skin_file.exists()))
				skin=null;
			// skin is never assigned before this point, so this fallback always applies.
			if(skin==null)
				skin=defaultSkin;
		}
		
		public WFRSkinInfo getSkin()
		{
			return skin;
		}
		/**
		 * Returns the user id.
		 * @return String
		 */
		public String getUser()
		{
			return user;
		}
		
		/**
		 * True when the form has a grid entry whose data-custom is absent, empty or anything other
		 * than "defaultValue" (case-insensitive); false when there is no entry. getGridFields
		 * marks generated entries "defaultValue" and setGridSize marks them "user".
		 */
		public boolean getCustomUserColumnWidth(String form)
		{
			Element element=getGridElement(form);
			if (element != null) 
			{
				String custom = element.getAttributeValue("data-custom");
				return (custom == null 
							|| custom.length() <= 0 	
							|| !custom.equalsIgnoreCase("defaultValue"));
			}
			else
				return false;
		}
		
		/**
		 * Rebuilds the grid document from the stored file and drops any in-memory grid edits; a
		 * missing file gives an empty "saved" document.
		 */
		public void setGridDefinition()
		{
			boolean isExternalAccess=Functions.isExternalUserOrForm(user);
			File grid_file=Functions.getDBFile(sys,data.connection(),folder+"/"+GRID_FILE,isExternalAccess,false);
			if((grid_file!=null)&&(grid_file.exists()))
			{
				try
				{
					grid=new SAXBuilder().build(grid_file);
				}
				catch(Exception e)
				{
					logger.error(user, sys.getCode(), e);
				}
			}
			else
			{
				grid=new Document(new Element("saved"));
				grid.setProperty("newlines",true);
			}
		}
				
		/**
		 * Finds or creates the form element under doc's root, then its first query child, creating
		 * one named "$not saved$" if there is none, and returns that query element; it returns
		 * null if the XPath step throws.
		 */
		private Element getAdvancedFieldsElement(String form,Document doc)
		{
			Element element=null;
			try
			{
				XPath path=formPath("//saved/form[@code = $form]",form,null);
				element=(Element)path.selectSingleNode(doc);
				if(element==null) //se o formulario n foi arranjado
				{
					Element form_element=new Element("form");
					form_element.setAttribute("code",form);
					doc.getRootElement().addContent(form_element);
					element=form_element;
				}
				Element sq=element.getChild("query");
				if(sq==null)
				{
					sq=new Element("query");
					sq.setAttribute("savedname","$not saved$");
					element.addContent(sq);				
				}
				element=sq;
			}				
			catch(Exception e)
			{
				logger.error("SYSTEM", "GER", e);
			}
			return element;
		}

		/**
		 * $form and $name are XPath variables, so the values are bound rather than spliced into
		 * the expression, and quotes in a form code cannot alter it.
		 */
		private XPath formPath(String expression,String form,String name) throws Exception
		{
			XPath path=XPath.newInstance(expression);
			if(form!=null)
				path.setVariable("form",form);
			if(name!=null)
				path.setVariable("name",name);
			return path;
		}

		/**
		 * The first call for a form resolves in aq; later calls reuse the cached element, which is
		 * why every method that reclones aq also clears or replaces the cache.
		 */
		private Element getAdvancedFieldsElement(String form)
		{
			Element element=null;
			if(loaded.get(form)==null)
				element=getAdvancedFieldsElement(form,aq);
			else
				element=loaded.get(form);
			loaded.put(form,element);
			return element;
		}

		/**
		 * Each child's text has the form "field;value". The result is null only when the lookup of
		 * the query element failed.
		 */
		public ArrayList<String> getAdvancedFields(String form)
		{
			Element main=getAdvancedFieldsElement(form);
			ArrayList<String> advanced=null;
			if(main!=null)
			{
				List fields=main.getChildren();
				advanced=new ArrayList<String>();
				int size=fields.size();
				for(int i=0;i<size;i++)
					advanced.add(((Element)fields.get(i)).getValue());
				advanced.trimToSize();
			}
			return advanced;
		}
		
		/**
		 * Keeps the text before the first ';', e.g. "NAME;abc" gives "NAME".
		 */
		public ArrayList<String> getAdvancedFieldNames(String form)
		{
			ArrayList<String> array=getAdvancedFields(form);
			array.trimToSize();
			ArrayList<String> names=new ArrayList<String>();
			for(int i=0;i<array.size();i++)
			{
				String show=array.get(i);
				show=show.substring(0,show.indexOf(";"));
				names.add(show);
			}
			names.trimToSize();
			return names;
		}
		
		/**
		 * Compares the first ';'-separated token, trimmed, case-insensitively, and returns the
		 * first match or null.
		 */
		private Element find(String field, Element main)
		{
			Element element=null;
			List fields=main.getChildren();
			for(int i=0;i<fields.size();i++)
			{
				String aux=((Element)fields.get(i)).getValue();
				StringTokenizer st=new StringTokenizer(aux,";");
				String shown=st.nextToken().trim();
				if(field.equalsIgnoreCase(shown))
				{
					element=(Element)fields.get(i);
					break;
				}
			}
			return element;
		}
		
		/**
		 * Appends without checking for an existing entry; changeAdvancedField does the
		 * update-or-add.
		 */
		public void addAdvancedField(String form,String field, String value)
		{
			Element main=getAdvancedFieldsElement(form);
			Element new_field=new Element("field");
			new_field.setText(field+";"+value);
			main.addContent(new_field);
		}
		
		/**
		 * index is a child position in the working query; an out-of-range index throws.
		 */
		public void removeAdvancedField(String form,int index)
		{
			Element main=getAdvancedFieldsElement(form);
			List lista=main.getChildren();
			main.removeContent((Content)lista.get(index));
		}
		
		public void clearAdvancedField(String form)
		{
			Element main=getAdvancedFieldsElement(form);
			// Removes all fields but keeps the query element and its savedname.
			main.removeContent();
		}

		/**
		 * Reads aq_org, so only stored queries are listed; the "$not saved$" placeholder is
		 * skipped. Returns null if the XPath step throws.
		 */
		public ArrayList<String> getSavedQueries(String form)
		{
			String ponteiro="//saved/form[@code = $form]/query";
			ArrayList<String> lista=null;
			try
			{
				List aux=formPath(ponteiro,form,null).selectNodes(aq_org);
				lista=new ArrayList<String>();
				for(int i=0;i<aux.size();i++)
				{
					Element query=(Element)aux.get(i);
					String name=query.getAttributeValue("savedname");
					if(!name.equals("$not saved$"))
						lista.add(name);
				}
				lista.trimToSize();
			}
			catch(Exception e)
			{
				
			}
			return lista;
		}
		
		
		/**
		 * Rewrites the entry whose shown name matches previous, or appends a new one.
		 */
		public void changeAdvancedField(String form,String previous, String value)
		{
			Element main=getAdvancedFieldsElement(form);
			Element element=find(previous,main);
			if(element==null)
			{
				addAdvancedField(form,previous,value);		
			}
			else
			{
				element.setText(previous+";"+value);
			}
		}
		
		/**
		 * Drops the working edits by recloning aq_org, then points the cache at the named query in
		 * the new aq. If no query has that name, aq is still recloned and the cache is left as it
		 * was.
		 */
		public void restoreAdvancedField(String form,String selected)
		{
			String path="//saved/form[@code = $form]/query[@savedname = $name]";
			try
			{
				aq=(Document)aq_org.clone();
				XPath ponteiro=formPath(path,form,selected);
				Element selectedQ=(Element)ponteiro.selectSingleNode(aq);
				if(selectedQ!=null)
				{
					if(loaded.containsKey(form))
						loaded.remove(form);
					loaded.put(form,selectedQ);					
				}
			}
			catch(Exception e)
			{
			}
			
		}
		
		/**
		 * Removes placeholder queries under a form element so they are not persisted.
		 */
		private void removeNotSaved(Element form) throws Exception
		{
			XPath ponteiro=XPath.newInstance("query[@savedname = '$not saved$']");
			List list=ponteiro.selectNodes(form);
			for(int i=0;i<list.size();i++)
				form.removeContent((Element)list.get(i));
		}

		/**
		 * Throws if the name is absent; otherwise it deletes the query from aq_org, resets the
		 * working copy and the cache, and writes the file.
		 */
		public void removeSavedQuery(String form, String name) throws Exception
		{
			String ponteiro="//saved/form[@code = $form]/query[@savedname = $name]";
			XPath path=formPath(ponteiro,form,name);
			Element element=(Element)path.selectSingleNode(aq_org);
			if(element==null)
				throw new WFRException(ExceptionMessage.ERROR_QUERY_NOT_EXISTS);
			else
			{				
				Element parent=(Element)element.getParent();
				parent.removeContent(element);
				loaded.clear();
				aq=(Document)aq_org.clone();
				saveToFile();
			}				
		}
		
		/**
		 * Example on a fresh form with values {A=1} and name "q1": the working query gets "A;1", a
		 * clone named "q1" is added to aq_org, the aq_org placeholder is removed, and the file
		 * holds one query, q1.
		 */
		public void saveAdvancedField(String form,Map<String, String> values, String name)throws Exception
		{
			String path="//saved/form[@code = $form]/query[@savedname = $name]";
			XPath ponteiro=formPath(path,form,name);
			Element element=(Element)ponteiro.selectSingleNode(aq_org);
			// Names must be unique per form in the stored copy.
			if (element != null) {
				throw new WFRException(ExceptionMessage.ERROR_REPEATED_QUERY_NAME, name);
			}
			Object []keys=values.keySet().toArray();
			for(int i=0;i<keys.length;i++)
				changeAdvancedField(form,(String)keys[i],values.get(keys[i]));
			// The clone carries every field in the working query, including ones set before this
			// call and not present in values.
			Element main=(Element)getAdvancedFieldsElement(form).clone();
			// Makes sure the form element exists in aq_org, which may create a placeholder query
			// there.
			Element main_org=getAdvancedFieldsElement(form,aq_org);
			main.setAttribute("savedname",name);
			Element parent=main_org.getParentElement();
			parent.addContent(main);
			// Drops that placeholder so that only named queries are persisted.
			removeNotSaved((Element)main_org.getParent());
			aq=(Document)aq_org.clone();
			loaded.clear();
			path="//saved/form[@code = $form]/query[@savedname = $name]";
			ponteiro=formPath(path,form,name);
			Element selected=(Element)ponteiro.selectSingleNode(aq);
			// The cache now points at the freshly saved query in the recloned aq.
			loaded.put(form,selected);
			saveToFile();
		}
		
		/**
		 * Writes aq_org, not aq, so unsaved working edits never reach storage.
		 */
		private void saveToFile() throws Exception
		{
			byte []data=Functions.documentToString(aq_org).getBytes(Settings.CHARSET);
			Functions.saveDBFile(
								sys,
								this.data.connection(),
								folder+"/"+ADVANCED_QUERY_FILE,
								data,
								Functions.isExternalUserOrForm(user));
		}
	
		private void saveGridToFile() throws Exception {
			byte[] data=Functions.documentToString(grid).getBytes(Settings.CHARSET);
			Functions.saveDBFile(sys,this.data.connection(),
								folder+"/"+GRID_FILE,
								data,Functions.isExternalUserOrForm(user));
		}	

		/**
		 * Returns the form's element in grid, or null; XPath errors are logged and also give null.
		 */
		private Element getGridElement(String form)
		{
			String path="//saved/form[@code = $form]";
			XPath ponteiro;
			Element selected=null;
			try
			{
				ponteiro=formPath(path,form,null);
				selected=(Element)ponteiro.selectSingleNode(grid);
			}
			catch(Exception e)
			{
				logger.error("SYSTEM", "GER", e);
			}
			return selected;			
		}
		
		/**
		 * Position of the entry whose getGridField equals field, or -1; every entry must implement
		 * WFRGridShowInterface.
		 */
		private int indexOf(List<?> list, String field)
		{
			int index=-1;
			for(int i=0;i<list.size();i++)
			{
				WFRGridShowInterface aux=(WFRGridShowInterface)list.get(i);
				if(aux.getGridField().equals(field))
				{
					index=i;
					break;
				}				
			}
			return index;
		}
		
		/**
		 * Merges the stored layout with the full field list in memory only, without saving.
		 * Example: stored [B,A] and full_list [A,B,C] give [B,A,C], with the stored show and size
		 * applied and C appended as shown; a stored D that is not in full_list is removed from the
		 * grid element.
		 */
		public List getGridFields(String form,List<?> full_list)
		{
			Element element=getGridElement(form);
			if(element==null) //se element null significa q o utilizador
			{//nao definiu nada e portanto terao de ser as fields default
				element=new Element("form");
				element.setAttribute("code",form);
				// Marks a generated layout so that getCustomUserColumnWidth reports false.
				element.setAttribute("data-custom","defaultValue");
				grid.getRootElement().addContent(element);
				for(int i=0;i<full_list.size();i++)
				{
					Element field=new Element("field");
					WFRGridShowInterface aux=(WFRGridShowInterface)full_list.get(i);
					field.setText(aux.getGridField());
					field.setAttribute("show","1");
					field.setAttribute("size",String.valueOf(aux.getGridWidth()));
					element.addContent(field);					
				}				
			}
			else
			{
				for(int i=0;i<full_list.size();i++)
				{
					WFRGridShowInterface aux=(WFRGridShowInterface)full_list.get(i);
					if(contentIndexOf(element,aux.getGridField())==-1) //novo
					{//e adicionado a grid
						Element field=new Element("field");
						field.setText(aux.getGridField());
						field.setAttribute("show","1");
						field.setAttribute("size",String.valueOf(aux.getGridWidth()));
						element.addContent(field);						
					}					
				}					
			}
			List fields=element.getChildren();
			ArrayList list=new ArrayList(full_list.size());
			List remove=new ArrayList(full_list.size());
			for(int i=0;i<fields.size();i++)
			{
				Element current=(Element)fields.get(i);
				int index=indexOf(full_list,current.getValue());
				if(index!=-1)
				{
					try
					{
						// Cloned so that setting show and width does not change the shared
						// definitions. A missing show attribute or a non-numeric size throws here,
						// and the entry is dropped.
						WFRGridShowInterface grid=(WFRGridShowInterface)((WFRGridShowInterface)full_list.get(index)).clone();
						if(current.getAttributeValue("show").equals("1"))
							grid.setGridShow(true );
						else
							grid.setGridShow(false);
						if(current.getAttributeValue("size")!=null)
							grid.setGridWidth((Integer.valueOf(current.getAttributeValue("size"))).intValue());
						list.add(grid);
					}
					catch(Exception e)
					{
						remove.add(current);
						//nao e feito remove on the fly porque
						//a lista fields eh a real e portanto remove iria alterar a lista,
						//podendo influenciar o processamento
					}
				}
				else
					remove.add(current);				
			}
			for(int i=0;i<remove.size();i++)
			{
				Element current=(Element)remove.get(i);
				element.removeContent(current);
			}
			list.trimToSize();
			return list;
		}

		/**
		 * Positions match getChildren, because every child is a field element.
		 */
		private int contentIndexOf(Element element, String field)
		{
			ArrayList aux=new ArrayList(element.getChildren());
			aux.trimToSize();
			for(int i=0;i<aux.size();i++)
			{
				if((((Element)aux.get(i)).getText()!=null)&&(((Element)aux.get(i)).getText().equals(field)))
					return i;
			}
			return -1;
		}
		
		/**
		 * index is the child position; a check of exactly "true" shows the column and any other
		 * value hides it. Does nothing when the form has no entry.
		 */
		public void setGrid(String form,int index,String check) throws Exception
		{
			Element element=getGridElement(form);
			if(element!=null)
			{
				List contents=element.getChildren();
				element=(Element)contents.get(index);
				if(check.equals("true"))
					element.setAttribute("show","1");
				else
					element.setAttribute("show","0");
				saveGridToFile();
			}			
		}

		public void setGridSize(String form,String value, int size) throws Exception
		{
			Element element=getGridElement(form);
			if(element!=null)
			{
				// Set before the field lookup, so an unknown value still flags the form as
				// customized in memory, though nothing is saved then.
				element.setAttribute("data-custom","user");
				List contents=element.getChildren();
				int index=contentIndexOf(element,value);
				if(index!=-1)
				{
					Element field=(Element)contents.get(index);
					field.setAttribute("size",String.valueOf(size));
					saveGridToFile();
				}
			}			
		}

		/**
		 * With the entry gone, the next getGridFields call regenerates the default layout.
		 */
		public void revertDefaultGrid(String form) throws Exception
		{
			Element element=getGridElement(form);
			if(element!=null)
			{
				Element parent=(Element)element.getParent();
				parent.removeContent(element);
				saveGridToFile();
			}			
		}
		
		/**
		 * Expects a JSON array of objects with string values "show", "size" and "field"; the i-th
		 * object overwrites the i-th child in place, which reorders or renames columns. The form
		 * entry must exist and the array must not be longer than its children. Example:
		 * [{"field":"B","show":"1","size":"120"}] makes the first column B at width 120.
		 */
		public void upGrid(String form,String change)throws Exception
		{
			Element element=getGridElement(form);
			byte []data=change.getBytes(Charset.forName("UTF-8"));
			JsonReader reader=Json.createReader(new ByteArrayInputStream(data));

			JsonArray array=reader.readArray();
			reader.close();
			List contents=element.getChildren();
			int size=array.size();
			for(int i=0;i<size;i++)
			{
				Element field=(Element)contents.get(i);
				JsonObject current=(JsonObject)array.get(i);
				field.setAttribute("show",current.getString("show"));
				field.setAttribute("size",current.getString("size"));
				field.setText(current.getString("field"));
			}
			saveGridToFile();			
		}
		
		/**
		 * Writes straight to a local file rather than through saveDBFile and replaces its whole
		 * content; the local folder hides the field of the same name.
		 */
		public void saveComAccessEditorConfig(String config) throws Exception {
			File comaccessEditorConfig=new File(folder+"/"+COMACCESS_EDITOR_FILE);
			File folder=new File(comaccessEditorConfig.getParent());
			folder.mkdirs();
			FileOutputStream fos=new FileOutputStream(comaccessEditorConfig);
			fos.write(config.getBytes(Charset.forName("UTF-8")));
			fos.close();
		}				
		
		/**
		 * Returns null when no config has been saved.
		 */
		public final JsonObject getComAccessEditorConfig() throws Exception {
			File comaccessEditorConfig=new File(folder+"/"+COMACCESS_EDITOR_FILE);
			if(comaccessEditorConfig.exists()) {
				FileInputStream stream=new FileInputStream(comaccessEditorConfig);
				try {
					return (JsonObject)Functions.getJsonObject(stream,"json");
				} finally {
					stream.close();
				}
			}
			return null;
		}
		
		/**
		 * The file is one JSON object mapping names to filter objects. The existing entries are
		 * copied, and adding the same name again replaces the earlier filter.
		 */
		public void saveGridAdvancedFilter(String name, String json) throws Exception {
			File advancedFilter = new File(folder+"/"+GRID_ADVANCED_FILTER);
			File folder = new File(advancedFilter.getParent());
			folder.mkdirs();
	    	byte []data = json.getBytes(Charset.forName("UTF-8"));
	    	InputStream bais = new ByteArrayInputStream(data);
	    	if(advancedFilter.exists()) {
					// keep the existing filters and add the new one under the given name
					InputStream fis = new FileInputStream(advancedFilter);
					JsonObject fileJO;
					try {
						fileJO = (JsonObject)Functions.getJsonObject(fis,"json");
					} finally {
						fis.close();
					}
					JsonObjectBuilder finalJOB = Json.createObjectBuilder();
					for (Map.Entry<String, JsonValue> entry : fileJO.entrySet()) {
						finalJOB.add(entry.getKey(), entry.getValue());
					}
					String str = Functions.getJsonString(finalJOB.add(name, (JsonObject)Functions.getJsonObject(bais, "json")).build());
					FileOutputStream fos = new FileOutputStream(advancedFilter);
					fos.write(str.getBytes(Charset.forName("UTF-8")));
					fos.close();
				} 
				else {
					JsonObject jsonObject = (JsonObject)Functions.getJsonObject(bais,"json");
					JsonObject finalJO = Json.createObjectBuilder().add(name, jsonObject).build();
					String str = Functions.getJsonString(finalJO);
					FileOutputStream fos = new FileOutputStream(advancedFilter);
					fos.write(str.getBytes(Charset.forName("UTF-8")));
					fos.close();				
				}
		  }		
		
		/**
		 * Looks up the key form+"_"+savedName, e.g. "F1" and "q" give "F1_q", so only filters
		 * saved under that combined name are found. Returns the literal two-character string ''
		 * when either argument is empty, the file is missing or the key is absent.
		 */
		public final String getJSONAdvancedFilter(String form, String savedName) throws Exception {
			if(form.equals("") || savedName.equals("")) return "''";
			File advancedFilter = new File(folder+"/"+GRID_ADVANCED_FILTER);
			if(advancedFilter.exists()) {
				InputStream stream=new FileInputStream(advancedFilter);
				JsonObject jsonObject=(JsonObject)Functions.getJsonObject(stream,"json");
				stream.close();		
				if(jsonObject.containsKey(form+"_"+savedName)) {
					return Functions.getJsonString(jsonObject.getJsonObject(form+"_"+savedName));
				}
				else return "''";
			}
			return "''";
		}		
	
	}
	
	/**
	 * access is not used; skins starts empty and sdefault starts null.
	 */
	public WFRSkin(WFRSystem sys,WFRAccess access) throws WFRException
	{
		this.skins=new HashMap<String, WFRSkinInfo>();
		this.sdefault=null;
		this.sys=sys;
	}

	public WFRSkinInfo getSkin(WFRData data, String user)
	{
		return getUserInfo(data,user).getSkin();
	}
	
	public WFRSkinInfo getDefaultSkin()
	{
		return sdefault;
	}
	
	/**
	 * An empty user becomes "wfruser". With no data, a new WFRData is built for sys, and if that
	 * fails the error is logged and null is returned. Each call reads the user's files again.
	 */
	public WFRUserInfo getUserInfo(WFRData data, String user)
	{
		WFRUserInfo info=null;
		if(user.length()==0)
			user="wfruser";
		if(data==null)
		{
			try
			{
				info=new WFRUserInfo(new WFRData(sys),user,skins,sdefault);
			}
			catch(Exception e)
			{
				logger.error("SYSTEM", "GER", e);
			}
		}
		else
		{
			info=new WFRUserInfo(data,user,skins,sdefault);
		}
		return info;
	}	
	
	public void setGridDefinition(WFRData data, String user)
	{
		getUserInfo(data,user).setGridDefinition();
	}
		
	/**
	 * Reads the display name from the "Info"/"Nome" entry of skin.xml inside dir under the config
	 * dir.
	 */
	public class WFRSkinInfo implements Serializable
	{
		private static final long serialVersionUID = -8771775818952672247L;
		private String dir, name;
		
		public WFRSkinInfo(String dir)
		{
			this.dir=dir;
			Config config=new Config(WFRConfig.dir()+"/"+dir+"/skin.xml");
			name=config.get("Info","Nome");
		}
		
		public String getDir()
		{
			return dir;
		}
		
		public String getName()
		{
			return name;
		}
		
		/**
		 * Joins dir and "classes.css" with no separator, so "skins/blue/" gives
		 * "skins/blue/classes.css".
		 */
		public String getCss()
		{
			return dir+"classes.css";
		}
	}
}
