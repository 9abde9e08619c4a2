/*
 * Toggles the sort order of a form grid column and reloads the grid. Each column's state is kept
 * per system and form in an order object held by the HTML interface, so it persists between
 * clicks. A click cycles a column through ascending, descending and removed. The collected columns
 * are turned into an ORDER BY style clause and applied to the cached form result set. When the
 * data layer returns a result set, the response sends the grid's frame to navigate.do.
 */
package wfr.web.actions;

import java.net.URLEncoder;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.database.CachedResultSet;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Settings;
import wfr.web.Action;

public class OrderAction extends Action {

	private static final long serialVersionUID = 8416984207923968951L;

	public OrderAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
	}

	@Override
	protected void execute() throws Exception {
		String field = getParameter("field");
		String sys = getParameter("sys");
		// The key "order" + sys + form gives each system and form its own sort state; one is
		// created and stored on first use.
		HTMLInterface.WFRGridOrder order = htmlInterface.getOrders().get("order" + sys + form);
		if (order == null) {
			order = (htmlInterface.new WFRGridOrder());
			htmlInterface.getOrders().put("order" + sys + form, order);
		}
		String orderClause = "";
		// "$" is the reset request: it clears every column and leaves orderClause empty, which
		// removes the ordering.
		if (!field.equalsIgnoreCase("$")) {
			// Each click cycles the field. Not yet present: it is added with "" (ascending) at the
			// end of the list. Present with "": it becomes "DESC". Present with "DESC": it is
			// removed from both the map and the list. For example, clicking A, then B, then A
			// gives "A", then "A, B", then "A DESC, B".
			if (order.fields.containsKey(field)) {
				if (((String) order.fields.get(field)).length() == 0) {
					order.fields.remove(field);
					order.fields.put(field, "DESC");
				} else {
					order.fields.remove(field);
					order.order.remove(field);
				}
			} else {
				order.fields.put(field, "");
				order.order.add(field);
			}
			// The clause follows the order list, which keeps columns in the order they were first
			// clicked, and takes each column's direction from the fields map.
			for (int i = 0; i < order.order.size(); i++) {
				if (orderClause.length() > 0)
					orderClause += ", ";
				String ordem = (String) order.fields.get(order.order.get(i));
				orderClause += order.order.get(i);
				if (ordem.length() > 0)
					orderClause += " DESC";
			}
		} else {
			orderClause = "";
			order.fields.clear();
			order.order.clear();
		}
		CachedResultSet cachedResultSet = (CachedResultSet) data.getFormResultSet(form, request);
		ResultSet rs = data.order(cachedResultSet, orderClause);
		if (rs != null) {
			// The filter and link are read before setFormResultSet and written back after it, so
			// the form's filter and link stay what they were before its result set is replaced.
			Criteria filter = data.getFormFilter(form);
			Criteria link = data.getFormLink(form);
			data.setFormResultSet(form, rs);
			data.setFormFilter(form, filter);
			data.setFormLink(form, link);
			out.println("<!DOCTYPE html>");
			out.println("<html>");
			out.println("<head>");
			out.println("<script type=\"text/javascript\">");
			// sys and field are URL-encoded with Settings.CHARSET before they go into the navigate
			// URL; the frame only reloads when this page runs inside a frame.
			out.println("if (frameElement) frameElement.src = 'navigate.do?sys=" + URLEncoder.encode(sys, Settings.CHARSET) + "&action=navigate&formID="
					+ form + "&componentID=-1&type=1&q=&order=" + URLEncoder.encode(field, Settings.CHARSET) + "';");
			out.println("</script>");
			out.println("</head>");
			out.println("<body>");
			out.println("</body>");
			out.println("</html>");
		}
	}

}
