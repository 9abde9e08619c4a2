/*
 * Handles grid requests: when "param" is "delete", it moves to the record numbered by "recNo" and
 * deletes it. Any other value only creates the form, and the caller must be logged in.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.HTMLForm;
import wfr.web.Action;

public class GridAction extends Action {

    private static final long serialVersionUID = 7671842201031953872L;

    public GridAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
        super(request, response, servletContext);
    }

    @Override
    protected void beforeExecute() throws Exception {
        requiresAuthentication = true;
        isCacheable = false;
        isInnerPrintWriter = true;
    }

    @Override
    protected void execute() throws Exception {
        // The form is created even when no delete follows, with an empty filter.
        HTMLForm form = htmlInterface.createForm(this.form, out, request, response, "", true);

        if (getParameter("param").equalsIgnoreCase("delete")) {
            form.absolute(getIntegerParameter("recNo"));
            form.delete();
        }
    }
}
