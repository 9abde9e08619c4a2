/*
 * Handles one editing request for a single grid component of a form. It loads the form, the form's
 * result set and the grid component named by "comID", and wraps them in an HTMLGrid that writes to
 * the response writer. It then branches on the "param" value to edit, insert, cancel, post,
 * delete, refresh, filter, order, resize or fire a cell click or check. Many branches end by
 * printing a JavaScript call on the client container "d.c_<comID>". Before moving the cursor to
 * the "gt" row, several branches save the grid's current row in the session under "gridend" plus
 * the grid code, but only if that key is still empty.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.HTMLButton;
import wfr.sys.HTMLInterface.HTMLCheckbox;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLGrid;
import wfr.util.Functions;
import wfr.web.Action;
import wfr.web.WebrunXSSRequestWrapper;

/**
 * <P>
 * Class representing the action.
 * </P>
 */
public class GridEditAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = -950336540726990935L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public GridEditAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}
	
	@Override
	protected void beforeExecute() throws Exception {
		// These flags are set before execute runs: no authentication is required at this level,
		// but form authorization is checked and the response is not cached.
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;		
	}
	
	@Override
	protected void execute() throws Exception {
		String componentID = getParameter("comID");
		String param = getParameter("param");
		// The client-side container name comes from the same "comID". For example, comID "12"
		// gives "d.c_12", and the printed lines call its complete methods, such as
		// "d.c_12.completeEdit();".
		String containerNamespace = "d.c_" + getParameter("comID");		
		// This is the target row number. In the post branch, -1 means the cursor is not moved and
		// no "gridend" row is saved.
		int toGoTo = getIntegerParameter("gt");
		// The grid reads the form definition and the current form result set. The dependent grid
		// built further down uses the same frmResultSet.
		WFRForm form = this.system.getForm(this.form, data.connection());
		ResultSet frmResultSet = this.data.getFormResultSet(this.form, request);
		WFRComponent grid = form.getComponent(componentID);
		HTMLGrid elem = new HTMLGrid(this.htmlInterface, data, this.system, grid, frmResultSet, out);
		elem.setHttpServletRequest(request);
		elem.setHttpServletResponse(response);
		
		// Only the listed param values are handled. Any other value matches no branch, so nothing
		// is written to the response.
		if (param.equals("edit")){
			elem.gridEdit(toGoTo);
			out.println(containerNamespace + ".completeEdit();");
		}else if (param.equals("insert")){
			elem.getIncludeRow();
			out.println(containerNamespace + ".completeInclude();");
		}else if (param.equals("cancelinsert")){		
			elem.cancelUpdates();
			out.println(containerNamespace + ".completeCancelInclude();");
		}else if (param.equals("canceledit")){		
			elem.cancelUpdates();
			out.println(containerNamespace + ".completeCancelEdit();");
		}else if (param.equals("post")){
			if(toGoTo != -1){
				// The row the cursor sits on before the jump is saved only the first time. Later
				// posts keep that first value. For example, grid code 5 uses the session key
				// "gridend5".
				if (session.getAttribute("gridend" + grid.getCode()) == null)
					session.setAttribute("gridend" + grid.getCode(), elem.getCreationForm().getResultSet().getRow());
				// The cursor moves to the requested row before postUpdates, so the post works on
				// that row.
				elem.getCreationForm().absolute(toGoTo);
			}
			elem.postUpdates();

			// For a checkbox post, the client is told the post finished, and then the checkbox's
			// click-and-change command is built and printed.
			if (getBooleanParameter("checkBoxPost")){
				out.println(containerNamespace + ".completePostCheckOption.call();");
				
				WFRComponent currGridField = elem.getCreationForm().getWFRForm().getComponent(getParameter("checkCode"));
				if (currGridField != null){
					HTMLElement gridField = elem.getCreationForm().getElementByCom(currGridField);
					// When the field is not a checkbox, the method returns here. The includeNew
					// step below is then skipped as well.
					if (!(gridField instanceof HTMLCheckbox))
						return;
					HTMLCheckbox check = HTMLCheckbox.class.cast(gridField);
					// The row is read again from "gt" as an int, and the column is fixed at 0.
					int row = Integer.parseInt(getParameter("gt"));
					int col = 0;
					check.processEvents();
					if(toGoTo != -1)
						if (request.getSession().getAttribute("gridend" + grid.getCode()) == null)
							request.getSession().setAttribute("gridend" + grid.getCode(), elem.getCreationForm().getResultSet().getRow());
					// The last argument here is true, while the checkCmd branch passes false to
					// the same method.
					out.println(check.getGridClickAndChangeCommand(elem, row, col, false, true));
				}
			}
			// After the post, include() can be requested so that a new row starts right away.
			if (this.getBooleanParameter("includeNew")) out.println(containerNamespace + ".include();");
		}else if (param.equals("delete")){
			elem.delete(toGoTo);
		}else if (param.equals("refresh")){
			elem.refresh();
		}else if (param.equals("refreshpage")){
			// The cursor is positioned first, so refreshPage redraws the page that holds row
			// toGoTo.
			elem.getCreationForm().absolute(toGoTo);
			elem.refreshPage();
		}else if (param.equals("setsize")){
			// The size is saved in the user info under the key form GUID + "_" + the grid's field,
			// together with the column's own grid field. An unknown fieldID stores nothing.
			WFRComponent currGridField = elem.getCreationForm().getWFRForm().getComponent(getParameter("fieldID"));
			if (currGridField != null){
				HTMLElement gridField = elem.getCreationForm().getElementByCom(currGridField);
				this.htmlInterface.getUserInfo().setGridSize(
						elem.getCreationForm().getWFRForm().getGuid() + "_" + elem.getGridField(), 
						gridField.getGridField(), 
						this.getIntegerParameter("size"));
			}
		}else if (param.equals("refreshDependence")){
			elem.getCreationForm();
			
			// In browse mode the master cursor is placed first: gt of 0 or less puts it before the
			// first row, and gt=3 puts it on row 3. The Criteria below is given this positioned
			// result set.
			if (data.isBrowse(elem.getCreationForm().getResultSet())){
				if (toGoTo <= 0){
					elem.getCreationForm().getResultSet().beforeFirst();
				}else{
					elem.getCreationForm().getResultSet().absolute(toGoTo);
				}
			}
			String dependenceComCode = getParameter("dependentGrid");
			String dependentGridFilter = getParameter("dependentGridFilter");
			
			// The dependent grid is found by component name, not by code. When no such component
			// exists, nothing happens.
			WFRComponent dependentGridCom = form.getComponentByName(dependenceComCode);
			if(dependentGridCom != null) {
				
				HTMLGrid dependentGrid = new HTMLGrid(this.htmlInterface, data, this.system, dependentGridCom, frmResultSet, out);
				dependentGrid.setHttpServletRequest(request);
				dependentGrid.setHttpServletResponse(response);
				// The dependent grid is built on the same form result set and filtered with a
				// Criteria made from the filter text, the master grid's result set, the data and
				// the request.
				dependentGrid.filter(new Criteria(dependentGridFilter, elem.getCreationForm().getResultSet(), this.data, this.request));
			}
		}else if(param.equals("filter")){
			elem.getCreationForm();
			String filter = getParameter("filter");
			// Here the Criteria is built only from the raw filter text, with no master result set.
			elem.filter(new Criteria(filter));
		}else if (param.equals("editorfilter")){
			elem.getCreationForm();
			String filter = "";
			// When the request is wrapped by WebrunXSSRequestWrapper, the filter is read through
			// its two-argument getParameter with true. Otherwise the plain getParameter is used.
			if(this.request instanceof WebrunXSSRequestWrapper) {
				WebrunXSSRequestWrapper request = (WebrunXSSRequestWrapper)this.request;
				filter = request.getParameter("filter", true);
			}else {
				filter = getParameter("filter");
			}
			
			elem.editorFilter(filter);
		}else if (param.equals("order")){
			elem.getCreationForm();
			String field = getParameter("field");
			String order = getParameter("type");
			// The sort direction is normalized. Null becomes "", and " desc " becomes "desc".
			// Anything other than ASC or DESC, in any case, is dropped to "", so no direction is
			// appended.
			order = (order == null) ? "" : order.trim();
			if (!order.equalsIgnoreCase("ASC") && !order.equalsIgnoreCase("DESC"))
				order = "";
			// A numeric field is treated as a component code and expanded into that component's
			// fields, each followed by the direction. For example, fields A and B with DESC give
			// "A DESC, B DESC". With no matching component, code 7 gives "7 DESC". A non-numeric
			// field is passed on unchanged, without the direction.
			if (Functions.isNumeric(field)){
				WFRComponent currGridField = elem.getCreationForm().getWFRForm().getComponent(field);
				if (currGridField != null){
					field = "";
					for (String f : currGridField.getFields()){
						if (field.length() > 0)
							field = field.concat(", ").concat(f).concat(" ").concat(order);
						else
							field = f.concat(" ").concat(order);
					}
				}else{
					field = field.concat(" ").concat(order);
				}
			}

			// A null result from data.order leaves the grid's result set as it was and skips the
			// redraw.
			ResultSet rsAux = data.order(elem.getCreationForm().getResultSet(), field);
			if(rsAux != null){
				elem.getCreationForm().setResultSet(rsAux);
				elem.refreshPage();
			}
		}else if(param.equals("clickCmd")){
			WFRComponent currGridField = elem.getCreationForm().getWFRForm().getComponent(getParameter("fieldID"));
			if(currGridField != null){
				// Row and column come from their own parameters and are used only to build the
				// click command.
				int row = Integer.parseInt(getParameter("row"));
				int col = Integer.parseInt(getParameter("column"));
				if(toGoTo != -1)
					if (request.getSession().getAttribute("gridend" + grid.getCode()) == null)
						request.getSession().setAttribute("gridend" + grid.getCode(), elem.getCreationForm().getResultSet().getRow());
				// The cursor is moved before the field element is fetched and its events
				// processed. Buttons also run their filter event before the click command is
				// printed.
				elem.getCreationForm().absolute(toGoTo);
				HTMLElement gridfield = elem.getCreationForm().getElementByCom(currGridField);
				gridfield.processEvents();
				if (gridfield instanceof HTMLButton)
					HTMLButton.class.cast(gridfield).doFilterEvent();
				out.println(gridfield.getGridClickCommand(elem, row, col, false));
			}
		}else if(param.equals("checkCmd")){
			// This works like the checkbox post above, but nothing is posted and the last argument
			// of getGridClickAndChangeCommand is false. A field that is not a checkbox returns
			// without any output.
			WFRComponent currGridField = elem.getCreationForm().getWFRForm().getComponent(getParameter("fieldID"));
			if(currGridField != null){
				HTMLElement gridField = elem.getCreationForm().getElementByCom(currGridField);
				if (!(gridField instanceof HTMLCheckbox))
					return;
				HTMLCheckbox check = HTMLCheckbox.class.cast(gridField);
				int row = Integer.parseInt(getParameter("row"));
				int col = Integer.parseInt(getParameter("column"));
				check.processEvents();
				if(toGoTo != -1)
					if (request.getSession().getAttribute("gridend" + grid.getCode()) == null)
						request.getSession().setAttribute("gridend" + grid.getCode(), elem.getCreationForm().getResultSet().getRow());
				out.println(check.getGridClickAndChangeCommand(elem, row, col, false, false));
			}
		}
	}

}
