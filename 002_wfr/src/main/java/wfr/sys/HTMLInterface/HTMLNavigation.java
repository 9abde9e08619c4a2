/*
 * Pages a ResultSet for an HTMLNavigationShow. navigateResults moves the cursor for the requested
 * action and has the show object draw up to PAGE_SIZE rows between showResultsTop and
 * showResultsDown. It then records which of the first, previous, next and last buttons are
 * disabled. The cursor is left on the last row drawn, and next and previous start from that
 * position, so calls on one result set must follow each other in order. For the XML navigation
 * type, the four states are also written as a navigation element.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * Paginação sobre a geração de objetos para o HTML.
 * Utiliza HTMLNavigationShow para mostrar os dados na tela.
 */
public class HTMLNavigation
{
  /**
   * Of these navigation types, only NAV_TYPE_XML writes extra output after the page.
   */
  public static final int NAV_TYPE_TABLE = 1;
  public static final int NAV_TYPE_XML   = 2;
  public static final int NAV_TYPE_CUST  = 3;
  private WFRData data;
  private WFRSystem sys;
  private PrintWriter out;
  private HTMLNavigationShow show;  
  private HTMLInterface htmli;
  /**
   * Rows per page, taken from the skip argument.
   */
  private int PAGE_SIZE;
  /**
   * Current page number, kept as a double because it is derived with Math.ceil.
   */
  private double PAGE = 1;
  /**
   * id holds the form code, and cid holds the component code, or -1 when the target is a form.
   * Both go into the XML navigation links.
   */
  private String id;
  private String cid;
  /**
   * These four flags mean disabled: a true value writes the matching XML button as
   * enabled="false".
   */
  private boolean first = false;
  private boolean previous = false;
  private boolean next = false;
  private boolean last = false;
  private int navType = NAV_TYPE_TABLE;
  
  public HTMLNavigation(HTMLInterface htmli, HTMLNavigationShow show, int skip, WFRData data, WFRSystem sys, Object target, ResultSet navrs, String action, PrintWriter out) throws Exception
  {
    this.htmli = htmli;
    this.data = data;
    this.sys = sys;
    this.show = show;
    this.out = out;
    this.PAGE_SIZE = skip;
    
    // Grade: página atual guardada na sessão
    if (target instanceof WFRComponent && ((WFRComponent) target).getType() == 'G')
    { this.PAGE = ((Double) HTMLInterface.CURRENT_REQUEST.get().getSession().getAttribute("page_" + ((WFRComponent) target).getForm().getGuid() + "_" + ((WFRComponent) target).getName())).doubleValue(); }

    if (action.length() == 0)
    { String var = "comnavigate"; }
    
    // Any target that is not a WFRForm is cast to WFRComponent.
    if (target instanceof WFRForm)
    {
      this.id = String.valueOf(((WFRForm)target).getCode());
      this.cid = "-1";
    }
    else
    {
      this.id = String.valueOf(((WFRComponent)target).getForm().getCode());
      this.cid = String.valueOf(((WFRComponent)target).getCode());
    }
  }
  
  public HTMLInterface getHtmli()
  { return(htmli); }
  
  public String getId()
  { return(id); }
  
  public void setNavigationType(int type)
  { this.navType = type; }
  
  public void setPrintWriter(PrintWriter out)
  { this.out = out; }
  
  /**
   * Rewinds the cursor to just before the first row of the page that holds the current row, so the
   * next rs.next() starts that page. Errors are swallowed.
   */
  public void gotoFirstFromPage(ResultSet rs)
  {
    int first = -10;
    try
    {
      if (rs != null)
      {
        if (rs.isAfterLast()) { rs.last(); }
        // A cursor past the end is first moved to the last row. The values -1 and -9 mark
        // before-first and still-after-last, and both skip the rewind.
        first = rs.isBeforeFirst() ? -1 : ((rs.isAfterLast()) ? -9 : rs.getRow());
        if (first > 0)
        {
          // With PAGE_SIZE 10, row 23 gives pos 3 and mul 2, so the cursor goes to row 20 and the
          // page shows rows 21 to 30. Row 20 gives pos 0, mul drops to 1 and the cursor goes to
          // row 10. Rows 1 to 10 go before the first row.
          int pos = rs.getRow() % PAGE_SIZE;
          int mul = (rs.getRow() / PAGE_SIZE);
          if (pos == 0) { mul = (mul - 1); }
          if (mul == 0) { rs.beforeFirst(); }
          else { rs.absolute(mul * PAGE_SIZE); }
        }
        else if (!rs.isFirst() && !rs.isLast() && rs.getRow() == 0)
        { if (show instanceof HTMLGrid) { rs.beforeFirst(); } }
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Mode 1 reads the form's result set and mode 2 an object's. Any other mode leaves rs null, so
   * no rows are drawn.
   */
  public void navigateResults(String pathParam, String action, int mode, HttpServletRequest request) throws Exception
  {
    ResultSet rs = null;
    if (mode == 1)
    { rs = data.getFormResultSet(pathParam, request); }
    if (mode == 2)
    { rs = data.getObjectResultSet(pathParam); }
        
    //Passa o resultSet para primeira posição do grupo de objetos conforme número de objetos por página.
    if (action.compareToIgnoreCase("show") == 0 || action.compareToIgnoreCase("refresh") == 0)
    { gotoFirstFromPage(rs); }
    if (rs != null && action.compareToIgnoreCase("first") == 0)
    {
      rs.beforeFirst();
      PAGE = 1;
    }
    if (rs != null && action.compareToIgnoreCase("next") == 0)
    { PAGE = Math.ceil(rs.getRow() / PAGE_SIZE) + 1; }
    if (rs != null && action.compareToIgnoreCase("last") == 0)
    {
      // With 23 rows and PAGE_SIZE 10, PAGE becomes 3 and the cursor backs up 3 rows to row 20, so
      // rows 21 to 23 are shown. With 20 rows, val becomes 10 and the cursor goes to row 10.
      rs.last();
      PAGE = Math.ceil(Double.parseDouble(String.valueOf(rs.getRow())) / PAGE_SIZE);
      int val = rs.getRow() % PAGE_SIZE;
      if (val == 0) { val = PAGE_SIZE; }
      rs.absolute(rs.getRow() - val);
    }
    if (rs != null && action.compareToIgnoreCase("previous") == 0)
    {
      // Past the end, the cursor moves to the last row and the page is recomputed, never below 1.
      if (rs.isAfterLast()) { rs.last(); PAGE = Math.max(1, Math.ceil((double) rs.getRow() / PAGE_SIZE) - 1); }
      else { PAGE = PAGE - 1; }
      // The cursor is on the last row of the page being left. A page ending at row 30 with
      // PAGE_SIZE 10 gives val 0, mul 2 and pos 10. A partial page ending at row 23 gives val 3,
      // mul 1 and pos 10. Either way rows 11 to 20 follow, and a pos of 0 or less rewinds to the
      // start.
      int val = rs.getRow() % PAGE_SIZE;
      int mul = 2;
      if (val > 0) { mul = 1; }
      int pos = rs.getRow() - (PAGE_SIZE * mul) - val;
      if (pos <= 0) { rs.beforeFirst(); }
      else { rs.beforeFirst(); rs.absolute(pos); }
    }
    // For pages of several rows, first and previous are disabled when the cursor is before the
    // first row, that is, when the page starts at row 1.
    if (PAGE_SIZE > 1)
    {
      try
      {
        if (rs != null)
        { first = rs.isBeforeFirst() || rs.isFirst(); }
        previous = first;
      } catch (Exception e) {}
    }
    
    show.showResultsTop();
    //Mostra os resultados conforme número de objetos indicado.
    int cont = 0;
    try
    {
      while (rs != null && rs.next())
      {
        cont++;
        show.showResult(rs);
        if (cont >= PAGE_SIZE) { break; }
      }
    } catch (Exception e) {}
    
    // With one row per page, the cursor would sit on the row before the one shown, so the check is
    // made after drawing. It is true only when row 1 was drawn.
    if (PAGE_SIZE == 1)
    {
      try
      {
        if (rs != null)
        { first = rs.isBeforeFirst() || rs.isFirst(); }
        previous = first;
      } catch (Exception e) {}
    }
    
    //Verifica se há registros após a página atual (botões next e last).
    try
    {
      if (rs != null)
      {
        // Peeks one row ahead. If there is no further row, next and last are disabled; otherwise
        // the cursor steps back so it stays on the last row drawn. An error also disables them.
        next = !rs.next();
        if (!next)
        { rs.previous(); }
      }
    } catch (Exception e) { next = true; }
    last = next;
    
    show.showResultsDown();
    
    //Lida com outros tipos de navegação e exportação dos navegadores.
    if (navType == NAV_TYPE_TABLE)
    { }
    else if (navType == NAV_TYPE_XML)
    {
      out.print("<navigation>");
      xmlNavigation("first", first);
      xmlNavigation("previous", previous);
      xmlNavigation("next", next);
      xmlNavigation("last", last);
      out.print("</navigation>");
    }
    else if (navType == NAV_TYPE_CUST)
    { }
  }

  /**
   * A true disabled writes enabled="false". The CDATA link carries the system, form and component
   * codes, with the action as param.
   */
  private void xmlNavigation(String action, boolean disabled)
  {
    String stat = "true";
    if (disabled) { stat = "false"; }
    out.print("<" + action + " enabled=\"" + stat + "\"><![CDATA[navigate.do?sys=" + sys.getCode() + "&formID=" + id + "&componentID=" + cid + "&action=navigate&param=" + action + "&xml=true]]></" + action + ">");
  }
  
  public boolean first()
  { return(first); }
  public boolean next()
  { return(next); }
  public boolean previous()
  { return(previous); }
  public boolean last()
  { return(last); }
  
  public void setFirst(boolean disabled)
  { this.first = disabled; }
  public void setPrevious(boolean disabled)
  { this.previous = disabled; }
  public void setNext(boolean disabled)
  { this.next = disabled; }
  public void setLast(boolean disabled)
  { this.last = disabled; }
  
  public double getPage()
  { return(PAGE); }
  
  /**
   * Counts the rows of the form's result set by moving to the last row, then restores the previous
   * row with absolute; row 0 puts the cursor back before the first row. No result set counts as 0.
   */
  public int getTotalRows(String pathParam, HttpServletRequest request) throws Exception
  {
    ResultSet rs = data.getFormResultSet(pathParam, request);
    if (rs != null)
    {
      int crow = rs.getRow();
      rs.last();
      int trow = rs.getRow();
      rs.beforeFirst();
      rs.absolute(crow);
      return(trow);
    }
    return(0);
  }
}
