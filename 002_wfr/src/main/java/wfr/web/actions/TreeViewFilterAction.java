/*
 * Filters a treeview component on a form and writes the result straight to the output. The
 * component is found by the "comID" parameter in the form definition, and the form's current
 * result set is fetched from the request's data. Both are wrapped in an HTMLTreeview, which then
 * gets the request, the response and the "filter" text. No authentication flag is set here, so the
 * base-class default applies.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.sys.HTMLInterface.HTMLTreeview;
import wfr.web.Action;

/**
 * Ação que filtra dados em um treeview.
 */
public class TreeViewFilterAction extends Action {

	private static final long serialVersionUID = -194483397959528697L;

	public TreeViewFilterAction(HttpServletRequest request, HttpServletResponse response, ServletContext sc) throws Exception {
		super(request, response, sc);
	}

	@Override
	protected void beforeExecute() throws Exception {
		// não armazena no buffer
		this.isCacheable = false;
		// escreve direto no out
		this.isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception {
		// The form definition is loaded through the HTML interface's data connection, while the
		// rows come from this.data.
		WFRComponent comp = this.system.getForm(this.form, this.htmlInterface.getData().connection()).getComponent(this.getParameter("comID"));
		ResultSet resultSet = this.data.getFormResultSet(this.form, this.request);
		String filterString = this.getParameter("filter");
		HTMLTreeview treeView = new HTMLTreeview(this.htmlInterface, this.data, this.system, comp, resultSet, this.out);
		// The request and response are handed over before filter runs, and filter is the last
		// step.
		treeView.setHttpServletRequest(this.request);
		treeView.setHttpServletResponse(this.response);
		treeView.filter(filterString);
	}
}
