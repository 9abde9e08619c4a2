/*
 * Writes a JavaScript pop-up menu as a script block of stm_bm, stm_bp, stm_ai, stm_ep and stm_em
 * calls to client-side functions. design opens the menu and its top bar and writes one entry for
 * each top-level menu that is shown. It hands each enabled submenu list that has entries to
 * designSubMenus, which recurses level by level. A shared Counter numbers every pop-up level, so
 * its items get ids of the form pNiM. The access type set beforehand decides whether entries
 * follow the user's permissions or are all shown with links that edit those permissions.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuMakerReport;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.util.Functions;

/**
 * Desenho de menu no estilo pop-up.
 */
public class HTMLMenu
{
  /**
   * Supplies the system code for links and the access rules passed to each menu's getPermission
   * and to hasMenuRestrictions.
   */
  private WFRSystem system;
  private PrintWriter out;
  /**
   * Source of the current user, the manager flag and the skin directory that prefixes every image
   * path.
   */
  private HTMLInterface htmli;
  /**
   * Null until setAccess is called. Any value other than PERMISSION, null included, gives the
   * normal mode, where hidden entries are skipped and disabled ones are greyed.
   */
  private AccessType access;
  
  /**
   * Wraps the given Writer in a PrintWriter. All generated script goes through it, and getWriter
   * hands the same wrapper back.
   */
  public HTMLMenu(HTMLInterface htmli, WFRSystem system, Writer out)
  {
    this.out = new PrintWriter(out);
    this.htmli = htmli;
    this.system = system;
  }
  
  public PrintWriter getWriter()
  { return(out); }
  
  public void setAccess(AccessType type)
  { this.access = type; }
  
  /**
   * Opens a pop-up level named p plus the counter's current value. cor fills the first two values
   * of its style array: callers pass "1,4" for a level directly under the top bar and "1,2" for
   * deeper levels.
   */
  private void menubp(Counter par, String cor)
  {
    out.println("stm_bp(\"p" + par.getValue() + "\",[" + cor + ",0,0,2,3,12,7,100,\"\",-2,\"\",-2,50,0,0,\"#fffff7\",\"transparent\",\"" + htmli.getSkin().getDir() + "back.gif\",3,1,1,\"#9d9da1\"]);");
  }
  
  /**
   * Emits one pop-up level for submenus and recurses into each shown, enabled child that has
   * submenus of its own. par is the counter shared by the whole menu, and main marks a level
   * hanging directly from the top bar.
   */
  private void designSubMenus(List<WFRMenu> submenus, Counter par, boolean main) throws Exception
  {
    // Becomes 1 once this level's stm_bp has been written, so a list whose entries are all hidden
    // writes neither stm_bp nor stm_ep.
    int levelOpened = 0;
    // Claims the next pop-up number even when nothing on this level ends up shown, so numbers can
    // be skipped.
    par.inc();
    // Items of this level keep its number while the shared counter goes on to the levels below.
    Counter shared = par;
    // Example: the first submenu under the bar takes p1. Its first child level increments shared
    // to 2 and takes p2, and the next sibling level then takes p3, while every item of this level
    // still prints p1.
    par = new Counter(shared.getValue());
    String color = "1,2";
    if (main)
    { color = "1,4"; }
    String libe = "";
    for (int cont=0; cont<submenus.size(); cont++)
    {
      WFRMenu wmi = submenus.get(cont);
      // An entry described only by "-" is drawn as a separator, and its permission is then read
      // from the new separator object.
      if (wmi.getDescription().trim().equals("-"))
      { wmi = new WFRMenuSeparator(); }
      WFRAccessPermission perm = wmi.getPermission(htmli.getAcessUser(), system.getAccess());
      boolean view = perm.getVisible();
      // Manager-only entries are hidden from non-managers, and access-mode entries are hidden in
      // every mode but PERMISSION. In PERMISSION mode every entry is drawn, whatever these checks
      // say.
      if (wmi.getManager() && !htmli.isManager())
      { view = false; }
      if (wmi.getAccessMode() && this.access != AccessType.PERMISSION)
      { view = false; }
      if (view || this.access == AccessType.PERMISSION)
      {
        // The pop-up level is opened lazily, just before its first shown entry.
        if (levelOpened == 0)
        {
          menubp(par, color);
          levelOpened = 1;
        }
        boolean disabled = false;
        String color1 = "#000000";
        String color2 = "#ffffff";
        // Outside PERMISSION mode, an entry that is disabled or read-only is greyed, loses its
        // link and is not expanded below.
        if ((!perm.getEnabled() || perm.getReadOnly()) && this.access != AccessType.PERMISSION)
        {
          disabled = true;
          color1 = "#999999";
        }
        // In PERMISSION mode, entries that carry restrictions are drawn in green so they stand
        // out.
        if (this.access == AccessType.PERMISSION && system.getAccess().hasMenuRestrictions(wmi.getCode()))
        { color1 = "#009966"; }
        if (wmi instanceof WFRMenuItem)
        {
          WFRMenuItem wmim = ((WFRMenuItem)submenus.get(cont));
          // A leaf item gets the form icon and a link that opens its form. An item with children
          // gets the right arrow instead, and has no link outside PERMISSION mode.
          if (wmim.getSubMenus().size() == 0)
          {
            String jsurl = "";
            if (wmim.getForm() != null)
            {
              jsurl = "javascript:" + HTMLForm.getFormOpenCommand(wmim.getForm(), "");
              if (disabled)
              { jsurl = ""; }
              // In PERMISSION mode the access editor link replaces the form link. A leaf without a
              // form keeps an empty link in every mode.
              if (this.access == AccessType.PERMISSION)
              { jsurl = this.getAccessURL(wmim); }
            }

            // The item id uses the list index cont, so hidden entries leave gaps, e.g. p1i0 then
            // p1i2.
            out.println("stm_ai(\"p" + par.getValue() + "i" + cont + "\",[0,\"" + Functions.stringToJs(wmim.getDescription()) + "\",\"\",\"\",-1,-1,0,\"" + jsurl + "\",\"_self\",\"\",\"\",\"" + htmli.getSkin().getDir() + "icon_form_menu.gif\",\"" + htmli.getSkin().getDir() + "icon_form_menu.gif\",15,15,0,\"\",\"\",7,7,0,0,1,\"#fffff7\",1,\"\",0,\"\",\"" + htmli.getSkin().getDir() + "back_over.gif\",3,3,0,0,\"#fffff7\",\"" + color1 + "\",\"" + color1 + "\",\"" + color2 + "\",\"normal 11px Verdana\",\"normal 11px Verdana\",0,0]);");
          }
          else
          {
            String jsurl = "";
            if (this.access == AccessType.PERMISSION)
            { jsurl = this.getAccessURL(wmim); }            
            out.println("stm_ai(\"p" + par.getValue() + "i" + cont + "\",[0,\"" + Functions.stringToJs(wmim.getDescription()) + "\",\"\",\"\",-1,-1,0,\"" + jsurl + "\",\"_self\",\"\",\"\",\"\",\"\",15,15,0,\"" + htmli.getSkin().getDir() + "arrow_r.gif\",\"" + htmli.getSkin().getDir() + "arrow_r.gif\",7,7,0,0,1,\"#fffff7\",1,\"\",0,\"\",\"" + htmli.getSkin().getDir() + "back_over.gif\",3,3,0,0,\"#fffff7\",\"" + color1 + "\",\"" + color1 + "\",\"" + color2 + "\",\"normal 11px Verdana\",\"normal 11px Verdana\",0,0]);");
          }
          
          // Children get the shared counter, not par, so their level takes a fresh number.
          if (wmim.getSubMenus().size() > 0 && !disabled)
          { designSubMenus(wmim.getSubMenus(), shared, false); }
        }
        else if (wmi instanceof WFRMenuSeparator)
        { out.println("stm_ai(\"p" + par.getValue() + "i" + cont + "\",[6,1,\"#aca899\",\"\",0,0,0]);"); }
        else if (wmi instanceof WFRMenuReport)
        {
          WFRMenuReport wmim = ((WFRMenuReport)submenus.get(cont));
          if (wmim.getSubMenus().size() == 0)
          {
            String jsurl = "";
            // A leaf report links through its own jsLink. The link is emptied when the report is
            // disabled and replaced by the access editor link in PERMISSION mode.
            jsurl = wmim.jsLink();            
            if (disabled)
            { jsurl = ""; }
            if (this.access == AccessType.PERMISSION)
            { jsurl = this.getAccessURL(wmim); }
            out.println("stm_ai(\"p" + par.getValue() + "i" + cont + "\",[0,\"" + Functions.stringToJs(wmim.getDescription()) + "\",\"\",\"\",-1,-1,0,\"" + jsurl + "\",\"_self\",\"\",\"\",\"" + htmli.getSkin().getDir() + "icon_report_menu.gif\",\"" + htmli.getSkin().getDir() + "icon_report_menu.gif\",16,16,0,\"\",\"\",7,7,0,0,1,\"#fffff7\",1,\"\",0,\"\",\"" + htmli.getSkin().getDir() + "back_over.gif\",3,3,0,0,\"#fffff7\",\"" + color1 + "\",\"" + color1 + "\",\"" + color2 + "\",\"normal 11px Verdana\",\"normal 11px Verdana\",0,0]);");
          }
          else
          {
            String jsurl = "";
            // In PERMISSION mode a report group calls openComAccess with -1 and a description
            // prefixed "Menu Relatório ". Its single quotes are escaped because the text sits
            // inside a single-quoted JavaScript argument.
            if (this.access == AccessType.PERMISSION)
            { jsurl = "javascript:openComAccess('" + system.getCode() + "', '-1', '" + libe + wmim.getCode() + "', '', 'Menu Relatório " + Functions.stringToJs(wmim.getDescription()).replace("'", "\\'") + "', '')"; }
            out.println("stm_ai(\"p" + par.getValue() + "i" + cont + "\",[0,\"" + Functions.stringToJs(wmim.getDescription()) + "\",\"\",\"\",-1,-1,0,\"" + jsurl + "\",\"_self\",\"\",\"\",\"" + htmli.getSkin().getDir() + "icon_form_menu.gif\",\"" + htmli.getSkin().getDir() + "icon_form_menu.gif\",16,16,0,\"" + htmli.getSkin().getDir() + "arrow_r.gif\",\"" + htmli.getSkin().getDir() + "arrow_r.gif\",7,7,0,0,1,\"#fffff7\",1,\"\",0,\"\",\"" + htmli.getSkin().getDir() + "back_over.gif\",3,3,0,0,\"#fffff7\",\"" + color1 + "\",\"" + color1 + "\",\"" + color1 + "\",\"normal 11px Verdana\",\"normal 11px Verdana\",0,0]);");
          }
          
          if (wmim.getSubMenus().size() > 0 && !disabled)
          { designSubMenus(wmim.getSubMenus(), shared, false); }
        }
        else if (wmi instanceof WFRMenuMakerReport)
        {
          // Maker reports follow exactly the same rules as the report entries above.
          WFRMenuMakerReport wmim = ((WFRMenuMakerReport)submenus.get(cont));
          if (wmim.getSubMenus().size() == 0)
          {
            String jsurl = "";
            jsurl = wmim.jsLink();            
            if (disabled)
            { jsurl = ""; }
            if (this.access == AccessType.PERMISSION)
            { jsurl = this.getAccessURL(wmim); }
            out.println("stm_ai(\"p" + par.getValue() + "i" + cont + "\",[0,\"" + Functions.stringToJs(wmim.getDescription()) + "\",\"\",\"\",-1,-1,0,\"" + jsurl + "\",\"_self\",\"\",\"\",\"" + htmli.getSkin().getDir() + "icon_report_menu.gif\",\"" + htmli.getSkin().getDir() + "icon_report_menu.gif\",16,16,0,\"\",\"\",7,7,0,0,1,\"#fffff7\",1,\"\",0,\"\",\"" + htmli.getSkin().getDir() + "back_over.gif\",3,3,0,0,\"#fffff7\",\"" + color1 + "\",\"" + color1 + "\",\"" + color2 + "\",\"normal 11px Verdana\",\"normal 11px Verdana\",0,0]);");
          }
          else
          {
            String jsurl = "";
            if (this.access == AccessType.PERMISSION)
            { jsurl = "javascript:openComAccess('" + system.getCode() + "', '-1', '" + libe + wmim.getCode() + "', '', 'Menu Relatório " + Functions.stringToJs(wmim.getDescription()).replace("'", "\\'") + "', '')"; }
            out.println("stm_ai(\"p" + par.getValue() + "i" + cont + "\",[0,\"" + Functions.stringToJs(wmim.getDescription()) + "\",\"\",\"\",-1,-1,0,\"" + jsurl + "\",\"_self\",\"\",\"\",\"" + htmli.getSkin().getDir() + "icon_form_menu.gif\",\"" + htmli.getSkin().getDir() + "icon_form_menu.gif\",16,16,0,\"" + htmli.getSkin().getDir() + "arrow_r.gif\",\"" + htmli.getSkin().getDir() + "arrow_r.gif\",7,7,0,0,1,\"#fffff7\",1,\"\",0,\"\",\"" + htmli.getSkin().getDir() + "back_over.gif\",3,3,0,0,\"#fffff7\",\"" + color1 + "\",\"" + color1 + "\",\"" + color1 + "\",\"normal 11px Verdana\",\"normal 11px Verdana\",0,0]);");
          }
          
          if (wmim.getSubMenus().size() > 0 && !disabled)
          { designSubMenus(wmim.getSubMenus(), shared, false); }
        }
      }
    }
    // Closes the level only if it was opened.
    if (levelOpened == 1)
    { out.println("stm_ep();"); }
  }
  
  /**
   * Writes the whole menu: the script opening, stm_bm and the top bar p0, one entry for each shown
   * top-level menu with its pop-ups, then stm_em and the script close. Call setAccess first when
   * PERMISSION mode is wanted.
   */
  public void design(List<WFRMenu> menus) throws Exception
  {
    out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
    out.println("<!--");
    out.println("stm_bm([\"menu4a1c\",400,\"\",\"" + htmli.getSkin().getDir() + "blank.gif\",1,\"stgcl()\",\"stgct()\",0,0,250,0,1000,1,0,0,\"\"],this);");
    out.println("stm_bp(\"p0\",[0,4,0,0,2,3,0,7,100,\"\",-2,\"\",-2,50,0,0,\"#fffff7\",\"\",\"\",3,0,0,\"#000000\"]);");
    // Starts at 0, the number the top bar already uses, so the first pop-up level becomes p1.
    Counter par = new Counter(0);
    boolean firstEntry = true;
    for (int cont=0; cont<menus.size(); cont++)
    {
      WFRMenu wmi = menus.get(cont);
      WFRAccessPermission perm = wmi.getPermission(htmli.getAcessUser(), system.getAccess());
      boolean view = perm.getVisible();
      if (wmi.getManager() && !htmli.isManager())
      { view = false; }
      if (wmi.getAccessMode() && this.access != AccessType.PERMISSION)
      { view = false; }
      // Top-level entries use the same visibility, disabling and green-marking rules as
      // designSubMenus. Here, though, color2 stays black, and in PERMISSION mode every entry links
      // to the access editor.
      if (view || this.access == AccessType.PERMISSION)
      {
        boolean disabled = false;
        String color1 = "#000000";
        String color2 = "#000000";
        if ((!perm.getEnabled() || perm.getReadOnly()) && this.access != AccessType.PERMISSION)
        {
          disabled = true;
          color1 = "#999999";
        }
        if (this.access == AccessType.PERMISSION && system.getAccess().hasMenuRestrictions(wmi.getCode()))
        { color1 = "#009966"; } 
        String jsurl = "";
        if (this.access == AccessType.PERMISSION)
        { jsurl = this.getAccessURL(wmi); }
        
        // The first shown entry is always p0i0, even when earlier entries were hidden; later ones
        // use their list index. Example: if index 0 is hidden, index 1 becomes p0i0 and index 2
        // becomes p0i2.
        if (firstEntry)
        {
          out.println("stm_ai(\"p0i0\",[0,\"" + Functions.stringToJs(wmi.getDescription()) + "\",\"\",\"\",-1,-1,0,\"" + jsurl + "\",\"_self\",\"\",\"\",\"" + htmli.getSkin().getDir() + "menu_icon_down.gif\",\"" + htmli.getSkin().getDir() + "menu_icon_down.gif\",5,5,0,\"\",\"\",7,7,0,0,1,\"\",0,\"#e6e7eb\",0,\"\",\"" + htmli.getSkin().getDir() + "back.gif\",4,4,0,0,\"#d7d9e8\",\"#b2b4bf\",\"" + color1 + "\",\"" + color2 + "\",\"normal 11px Verdana\",\"normal 11px Verdana\",0,0]);");
          firstEntry = false;
        }
        else
        { out.println("stm_ai(\"p0i" + cont + "\",[0,\"" + Functions.stringToJs(wmi.getDescription()) + "\",\"\",\"\",-1,-1,0,\"" + jsurl + "\",\"_self\",\"\",\"\",\"" + htmli.getSkin().getDir() + "menu_icon_down.gif\",\"" + htmli.getSkin().getDir() + "menu_icon_down.gif\",5,5,0,\"\",\"\",7,7,0,0,1,\"\",0,\"#e6e7eb\",0,\"\",\"" + htmli.getSkin().getDir() + "back.gif\",4,4,0,0,\"#d7d9e8\",\"#b2b4bf\",\"" + color1 + "\",\"" + color2 + "\",\"normal 11px Verdana\",\"normal 11px Verdana\",0,0]);"); }
        // Only the top level passes main as true, which gives its pop-ups the "1,4" style values.
        if (wmi.getSubMenus().size() > 0 && !disabled)
        { designSubMenus(wmi.getSubMenus(), par, true); }
      }
    }
    out.println("stm_em();");
    out.println("//-->");
    out.println("</script>");
  }
  
  /**
   * Builds the openMenuAccess link. It carries the form code for a WFRMenuItem that has a form and
   * the database code for a WFRMenuReport; both are left empty otherwise.
   */
  private String getAccessURL(WFRMenu wmenu)
  {
    String formCod = "";
    String dbCod = "";
    if (wmenu instanceof WFRMenuItem)
    { formCod = ((WFRMenuItem) wmenu).getForm() != null ? ((WFRMenuItem) wmenu).getForm().getCodeStr() : ""; }
    if (wmenu instanceof WFRMenuReport)
    { dbCod = String.valueOf(((WFRMenuReport) wmenu).getDBCode()); }
    
    // The description is escaped for JavaScript and then its single quotes are escaped again,
    // since it sits inside a single-quoted argument.
    String url = "javascript:openMenuAccess('" + system.getCode() + "', '" + wmenu.getCode() + "', '" + formCod + "', '" + Functions.stringToJs(wmenu.getDescription()).replace("'", "\\'") + "', '" + dbCod + "')";
    return(url);
  }
  
  /**
   * Mutable int holder, so the recursive calls of designSubMenus advance one shared pop-up number
   * instead of each working on a copied int.
   */
  private class Counter
  {
    private int value;
    
    public Counter(int value)
    { this.value = value; }
    
    public void setValue(int value)
    { this.value = value; }
    
    public int getValue()
    { return(value); }
    
    public void inc()
    { this.value ++; }
  }
}
