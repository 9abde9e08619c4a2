/*
 * Panel element that draws through HTMLElement with the same constructor arguments. It overrides
 * setZIndexJS and innerHTML with empty bodies, so those two steps do nothing for a panel.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

/**
 * Desenha um painel.
 */
public class HTMLPanel extends HTMLElement
{
  private static final long serialVersionUID = 3609711386278830056L;

  public HTMLPanel(HTMLInterface main, WFRData wfrData, WFRSystem system, WFRComponent wfrComp, ResultSet rs, PrintWriter out) throws Exception
  { super(main, wfrData, system, wfrComp, rs, out); }

  @Override
  protected void setZIndexJS()
  { }

  @Override
  public void innerHTML(WFRPrintWriter out, String text) throws Exception
  { }
}
