/*
 * Writes a script block that builds a clickable menu tree in the browser by emitting calls to
 * gFld, insFld, gLnk and insDoc, which the page must define. design writes the header and the
 * top-level entries, then hands each top-level folder's children to designSubFolders, which
 * recurses through nested menus. Both share two fields: the indexMenu counter, which names the
 * auxN folder variables, and parentCode, which is passed as the second argument of every getAction
 * call. Whether an entry shows, and whether it is enabled, comes from its permission for the
 * current user, adjusted by the manager flag and by access.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.util.Functions;

public class HTMLTree
{
	private WFRSystem sys;
	private PrintWriter out;
	private HTMLInterface htmli;
	/**
	 * Stays null until setAccess is called; every check compares it to AccessType.PERMISSION, so a
	 * null value behaves as the ordinary, non-PERMISSION mode.
	 */
	private AccessType access;
	/**
	 * Number given to the next folder variable auxN; it only grows, so each folder written by this
	 * instance gets its own variable.
	 */
	private int indexMenu = 1;
	/**
	 * Code of the menu whose children are being written; "-1" marks the top level.
	 */
	private String parentCode = "-1";
	
	@Deprecated
	private class Counter
	{
		private int value;
		
		public Counter(int value)
		{
			this.value = value;			
		}
		
		@Deprecated
		public void setValue(int value)
		{
			this.value = value;
		}
		
		@Deprecated
		public int getValue()
		{
			return value;
		}
		
		@Deprecated
		public void inc()
		{
			value++;
		}
	}
	
	@Deprecated
	public HTMLTree(HTMLInterface htmli, WFRSystem sys, Writer saida)
	{
		this.out = new PrintWriter(saida);		
		this.htmli = htmli;
		this.sys = sys;
	}
	
	/**
	 * Must be called before design for PERMISSION mode to take effect; in that mode every entry is
	 * written, hidden ones included, and none is treated as disabled.
	 */
	public void setAccess(AccessType access)
	{
		this.access = access;
	}
	
	/**
	 * Writes the entries of one submenu level into the folder created just before the call,
	 * recursing into each enabled entry that has submenus.
	 */
	@Deprecated
	private void designSubFolders(List list, Counter count, boolean menuIndexNode) throws Exception
	{
		count.inc();
		WFRMenu menu;
		WFRMenuItem mi;
		WFRMenuReport mr;
		WFRMenuSeparator ms;
		boolean visible;
		boolean disabled;
		// The caller has just written its folder and incremented indexMenu, so indexMenu - 1 names
		// that folder; e.g. design writes aux1 and sets indexMenu to 2, and this level then keeps
		// inserting into aux1 even after nested folders push indexMenu to 5.
		int indexMenuSuper = indexMenu - 1;
		// Saved so that parentCode can be restored after each nested level changes it.
		String parentCodeSuper = this.parentCode;
		WFRAccessPermission acc;
		
		for(int j=0; j < list.size(); j++)
		{
			menu = (WFRMenu) list.get(j);
			// a description of "-" is rendered as a separator
			if (menu.getDescription().trim().equals("-"))
			{
				// The separator replaces the entry before its permission is read, so the
				// separator's own permission decides whether it shows.
				menu = new WFRMenuSeparator();
			}
			
			acc = menu.getPermission(this.htmli.getAcessUser(),this.sys.getAccess());
			
			visible = acc.getVisible();
			
			// Manager-only menus are hidden from non-managers, and access-mode menus are hidden
			// outside PERMISSION mode; in PERMISSION mode the check below writes them anyway.
			if (menu.getManager() && !this.htmli.isManager())
			{
				visible = false;
			}
			
			if (menu.getAccessMode() && this.access != AccessType.PERMISSION)
			{
				visible = false;
			}
			
			if (visible || this.access == AccessType.PERMISSION)
			{
				// An entry that is not enabled or is read-only still appears, but its children are
				// not written.
				disabled = (!acc.getEnabled() || acc.getReadOnly()) && this.access != AccessType.PERMISSION;
				
				if (this.access == AccessType.PERMISSION && this.sys.getAccess().hasMenuRestrictions(menu.getCode()))
				{
				}
				
				if (menu instanceof WFRMenuItem)
				{
					mi = (WFRMenuItem) list.get(j);
					
					// A childless item becomes a plain link; an item with children becomes a new
					// folder auxN even when disabled, in which case that folder stays empty.
					if (mi.getSubMenus().size() == 0)
					{
						// The third getAction argument sits in single quotes inside the
						// double-quoted link target, so single quotes in the description are
						// backslash-escaped before Functions.stringToJs is applied.
						this.out.println("     insDoc(aux" + indexMenuSuper + ", gLnk(\"R\", \"" + Functions.stringToJs(mi.getDescription()) + "\", \"getAction(" + mi.getCode() + "," + this.parentCode + ",'" + Functions.stringToJs(mi.getDescription().replace("'","\\'")) + "')\",\"_self\"))");
					}
					else
					{
						this.out.println("aux" + this.indexMenu + " = insFld(aux" + indexMenuSuper + ", gFld(\"" + Functions.stringToJs(mi.getDescription()) + "\", \"getAction(" + mi.getCode() + "," + this.parentCode + ",'" + Functions.stringToJs(mi.getDescription().replace("'","\\'")) + "')\",\"_self\"))");
						this.indexMenu++;
					}
					if (mi.getSubMenus().size() > 0 && !disabled)
					{
						// parentCode is set to this item's code for its children and restored
						// afterwards, so later siblings still pass the enclosing menu's code.
						this.parentCode = mi.getCode();
						designSubFolders(mi.getSubMenus(),count,false);
						this.parentCode = parentCodeSuper;
					}
				}
				else if (menu instanceof WFRMenuSeparator)
				{
					ms = (WFRMenuSeparator) menu;
					// This uses this level's folder variable, indexMenuSuper.
					this.out.println("     separator = insDoc(aux" + indexMenuSuper + ", gLnk(\"R\", \"<b>-------------------------<b>\", \"getAction(" + ms.getCode() + "," + this.parentCode + ",'-------------------------')\",\"_self\"))");
					this.out.println("     separator.iconSrc = ICONPATH + \"ftv2blank.gif.gif\"");
				}
				else if (menu instanceof WFRMenuReport)
				{
					mr = (WFRMenuReport) list.get(j);
					
					// Reports follow the same folder-or-link rule as items, but a childless report
					// gets a separate document icon.
					if (mr.getSubMenus().size() == 0)
					{
						this.out.println("     docaux = insDoc(aux" + indexMenuSuper + ", gLnk(\"R\", \"" + Functions.stringToJs(mr.getDescription()) + "\", \"getAction(" + mr.getCode() + "," + this.parentCode + ",'" + Functions.stringToJs(mr.getDescription().replace("'","\\'")) + "')\",\"_self\"))");
						this.out.println("     docaux.iconSrc = ICONPATH + \"diffDoc.gif\"");
					}
					else
					{
						this.out.println("aux" + this.indexMenu + " = insFld(aux" + indexMenuSuper + ", gFld(\"" + Functions.stringToJs(mr.getDescription()) + "\", \"getAction(" + mr.getCode() + "," + this.parentCode + ",'" + Functions.stringToJs(mr.getDescription().replace("'","\\'")) + "')\",\"_self\"))");
						this.indexMenu++;
					}
					if (mr.getSubMenus().size() > 0 && !disabled)
					{
						this.parentCode = mr.getCode();
						designSubFolders(mr.getSubMenus(),count,false);
						this.parentCode = parentCodeSuper;
					}
				}
			}
		}
	}
	
	/**
	 * Writes the complete script: the tree settings, a root folder labelled with the system code,
	 * one entry per top-level menu, and then the initializeDocument call.
	 */
	@Deprecated
	public void design(List list) throws Exception
	{
		this.out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
		this.out.println("<!--");
		this.out.println("USETEXTLINKS = 1");
		this.out.println("STARTALLOPEN = 0");
		this.out.println("ICONPATH = '" + this.htmli.getSkin().getDir() + "'");
		this.out.println("foldersTree = gFld(\"<i>" + this.htmli.getSystem().getCode() + "</i>\", \"javascript:;\",\"_self\")");
		
		WFRMenu f;
		boolean visible;
		boolean disabled;
		Counter count = new Counter(0);
		
		for(int j=0; j < list.size(); j++)
		{
			// designSubFolders only restores parentCode to the value it saved on entry, which here
			// is the previous top-level code, so the reset keeps each top-level entry passing -1.
			this.parentCode = "-1";
			f = (WFRMenu) list.get(j);
			WFRAccessPermission acc = f.getPermission(this.htmli.getAcessUser(),this.sys.getAccess());
			visible = acc.getVisible();
			
			if (f.getManager() && !this.htmli.isManager())
			{
				visible = false;
			}
			
			if (f.getAccessMode() && this.access != AccessType.PERMISSION)
			{
				visible = false;
			}
			
			if (visible || this.access == AccessType.PERMISSION)
			{
				disabled = (!acc.getEnabled() || acc.getReadOnly()) && this.access != AccessType.PERMISSION;
				
				// Unlike nested levels, a disabled top-level menu with children is written as a
				// plain link rather than an empty folder.
				if (f.getSubMenus().size() > 0 && !disabled)
				{
					// indexMenu is incremented before the recursion so that designSubFolders finds
					// this folder as aux(indexMenu - 1).
					this.out.println("aux" + this.indexMenu + " = insFld(foldersTree, gFld(\"" + Functions.stringToJs(f.getDescription()) + "\", \"getAction(" + f.getCode() + "," + this.parentCode + ",'" + Functions.stringToJs(f.getDescription().replace("'","\\'")) + "')\",\"_self\"))");
					this.indexMenu++;
					this.parentCode = f.getCode();
					designSubFolders(f.getSubMenus(), count, true);
				}
				else
				{
					this.out.println("     insDoc(foldersTree, gLnk(\"R\", \"" + Functions.stringToJs(f.getDescription()) + "\", \"getAction(" + f.getCode() + "," + this.parentCode + ",'" + Functions.stringToJs(f.getDescription().replace("'","\\'")) + "')\",\"_self\"))");
				}
			}
		}
		
		this.out.println("initializeDocument();");
		this.out.println("//-->");
		this.out.println("</script>");
	}
}
