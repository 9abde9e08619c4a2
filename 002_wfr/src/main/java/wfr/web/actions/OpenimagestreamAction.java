/*
 * Streams the content of an image component for one row of the form's current result set. When a
 * zero-based row number is given, it moves the shared cursor to that row, writes the stream and
 * moves the cursor back. The form's position is therefore the same after the request as before it.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class OpenimagestreamAction extends Action {

	private static final long serialVersionUID = -427034567145609312L;

	public OpenimagestreamAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	/**
	 * Sets the inherited flags: no login, external access allowed, form authorization checked, no
	 * caching, and outputType 1.
	 */
	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		allowsExternalAccess = true;
		checkFormAuthorization = true;
		isCacheable = false;
		outputType = 1;
	}

	@Override
	protected void execute() throws Exception {
		String path = getParameter("componentValue");
		String rowNumber = getParameter("rowNumber");
		ResultSet formResultSet = data.getFormResultSet(form, request);
		// An empty rowNumber streams from whatever row the cursor is on now.
		if (rowNumber.length() > 0) {
			// The request row is zero-based and ResultSet.absolute is one-based, so "0" becomes
			// row 1 and "4" becomes row 5.
			Integer row = Integer.valueOf(rowNumber) + 1;
			Integer currentRow = formResultSet.getRow();
			if (currentRow == row) {
				htmlInterface.writeStream(formResultSet, path, response, servletContext);
			} else {
				// The cursor is moved only for the write and then put back to currentRow, because
				// other requests read the same form result set at its current position.
				formResultSet.absolute(row);
				htmlInterface.writeStream(formResultSet, path, response, servletContext);
				formResultSet.absolute(currentRow);
			}
		} else {
			htmlInterface.writeStream(formResultSet, path, response, servletContext);
		}
	}

}
