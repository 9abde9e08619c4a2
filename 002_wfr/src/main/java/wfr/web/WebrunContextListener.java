/*
 * On web application startup, points configuration at the servlet context, stores a placeholder
 * request in the CURRENT_REQUEST holder and loads each system listed under AutoCarregar/Sistemas;
 * a failing system is logged and the rest still load. Shutdown does nothing.
 */
package wfr.web;

import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRLoader;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * Listener chamado automaticamente pelo container durante o startup.
 * 
 * 
 */
public final class WebrunContextListener implements ServletContextListener {
  private static Logger logger = Logger.getLogger(WebrunContextListener.class);

  public void contextDestroyed(ServletContextEvent event) {
  }

  public void contextInitialized(ServletContextEvent event) {
    try {
      WFRConfig.setContext(event.getServletContext(), null);
      List list = WFRConfig.config().getList("AutoCarregar", "Sistemas");
      // Set before the loop so system loading runs with a request available outside any HTTP call.
      HTMLInterface.CURRENT_REQUEST .set(new WebrunRequestWrapper());
      
      for (String sistema : (List<String>) list) {
        try {
          WFRLoader.getWFR(sistema);
        }
        catch (Exception e) {
          logger.error(e);
        }
      }
    }
    catch (Exception e) {
      logger.error(e);
    }
  }
}
