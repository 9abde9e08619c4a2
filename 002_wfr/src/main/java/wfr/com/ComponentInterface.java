/*
 * Read-only view of a component: its actions grouped by event and by a single event, its property
 * values, and the form it belongs to.
 */
package wfr.com;

import java.util.List;
import java.util.Map;

import wfr.sys.HTMLInterface.ComponentProperty;

public interface ComponentInterface
{
  public Map<String, List<WFRAction>> getAllActions();
  public List<WFRAction> getActions(String onEvent);
  public String getProperty(ComponentProperty p);
  public WFRForm getForm();
}
