/*
 * Passes the form code and the request's columns parameter to the current user's info through
 * upGrid, and writes no output of its own.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class UpGridAction extends Action
  {
    /** long serialVersionUID */
    private static final long serialVersionUID = 8955916111272952555L;
    
    public UpGridAction( HttpServletRequest request , HttpServletResponse response , ServletContext context ) throws Exception
      {
        super( request , response , context );
      }
    
    @Override
    protected void beforeExecute() throws Exception
      {
        // No login is required, but form authorization is still checked and external access is
        // allowed.
        requiresAuthentication = false;
        checkFormAuthorization = true;
        allowsExternalAccess = true;
      }
    
    @Override
    protected void execute() throws Exception
      {
        htmlInterface.getUserInfo().upGrid( form , getParameter( "columns" ) );
      }
  }
