/*
 * Reports a progress bar that the session stores under "ruleProgressBar" plus the "id" parameter
 * by printing its string form, or the form of UploadProgressBar.nullInstance() when none is
 * stored. No-cache headers make each polling request fetch a fresh value.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;
import wfr.web.UploadProgressBar;

public class FormProgressBarAction extends Action {

    private static final long serialVersionUID = -1638144362836737489L;

    public FormProgressBarAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
            throws Exception {
        super(request, response, servletContext);
    }

    @Override
    protected void execute() throws Exception {
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);

        String progressBarID = getParameter("id");

        Object progressBarAttribute = session.getAttribute("ruleProgressBar" + progressBarID);

        UploadProgressBar uploadProgressBar;

        if (progressBarAttribute == null)
            uploadProgressBar = UploadProgressBar.nullInstance();
        else
            uploadProgressBar = UploadProgressBar.class.cast(progressBarAttribute);

        out.println(uploadProgressBar);

        out.flush();
        out.close();
    }
}
