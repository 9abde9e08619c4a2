/*
 * Answers a feed component's data request by fetching the URL set in its properties and sending
 * the fetched content back as application/xml in the chosen charset.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Map;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.web.actions.ComponentDataAction;

public class HTMLRssFeed extends HTMLMakerFlowComponent {

    private static final long serialVersionUID = -1682609087619884423L;

    public HTMLRssFeed(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent 
            component, ResultSet rs, PrintWriter out) throws Exception {
        super(htmli, data, sys, component, rs, out);
    }

    /**
     * Returning true marks this component as one drawn by JavaScript.
     */
    protected boolean isJavascriptComponent() {
        return true;
    }

    public void handleDataRequest(ComponentDataAction action) throws Exception {
        super.handleDataRequest(action);
        String url;
        String charset;
        Map props = getComponentPropertiesWithHidden();
        url = (String) props.get("url");
        // A non-empty charset request parameter takes precedence over the component's "Charset"
        // property.
        charset = !action.getParameter("charset").isEmpty() ? 
                action.getParameter("charset"):(String) props.get("Charset");
        // With no url property or an empty one, nothing beyond the parent class's handling is
        // written.
        if (url != null && !url.isEmpty()) {
            action.getResponse().setCharacterEncoding(charset);
            action.writeOutput("application/xml", 
                    Functions.getSBURL(url, charset).toString().getBytes(charset));
        }
    }
}
