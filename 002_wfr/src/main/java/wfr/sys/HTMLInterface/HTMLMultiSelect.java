/*
 * Multi-select field component that reuses the HTMLMakerFlowComponent rendering, passing every
 * constructor argument straight to it, and reports itself as a JavaScript component by returning
 * true from isJavascriptComponent.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * Gera um campo multiselect.
 */
public class HTMLMultiSelect extends HTMLMakerFlowComponent
{
  private static final long serialVersionUID = 1165560384420676104L;

  public HTMLMultiSelect(HTMLInterface main, WFRData wfrData, WFRSystem system, WFRComponent wfrComp, ResultSet rs, PrintWriter out) throws Exception
  { super(main, wfrData, system, wfrComp, rs, out); }

  @Override
  protected boolean isJavascriptComponent()
  { return(true); }
}
