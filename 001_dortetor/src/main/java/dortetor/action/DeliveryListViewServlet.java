/*
 * Renders a paged HTML grid of deliveries for the delivery type chosen by the deltypeid request
 * parameter. doPost reuses or creates the session's database connection and turns the type id into
 * a page caption. It then wraps the grid from ObjectHTMLUtils.getDocumentViewHTML in the header,
 * menu and footer includes. The filter clause comes from the session's nom_filter object through
 * getFilterStr, which also records how many filter fields are selected in an instance field, so
 * the two are read together under a lock. GET requests are handled exactly like POST.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.IConstants;
import dortetor.businessobjects.NomFilter;
import dortetor.businessobjects.NomFilterType;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.ObjectHTMLUtils;

public class DeliveryListViewServlet extends HttpServlet {
	
	
	private static final long serialVersionUID = 1L;

	private Connection aConn = null;
	
	private final static String NOM_CAPTION = "Доставки";
	private final static NomFilterType NOM_TYPE = NomFilterType.DELIVERY_LIST;
	private int aSelectedFilterFieldsCount = 0;
	private final static String ADDITIONAL_FILTER = "";
	
	/**
	 * Appends ADDITIONAL_FILTER behind "where" or " and ". Because the constant is empty here, the
	 * input string comes back unchanged.
	 */
	private String getAddFilterAdded(String aFilterStr) {
		if (!"".equals(ADDITIONAL_FILTER)) {
			if (aFilterStr.equals("")) {
				aFilterStr += "where ";
			} else {
				aFilterStr += " and ";
			}
			aFilterStr += "";
		}
		return aFilterStr;
	}
	
	/**
	 * Resets aSelectedFilterFieldsCount first, so with no filter in the session the result is ""
	 * and the count is 0. A filter object built for another list type is switched to NOM_TYPE
	 * before its clause is read, which changes the object held in the session.
	 */
	private String getFilterStr(HttpSession aSession) {
		NomFilter aNomFilter = (NomFilter)aSession.getAttribute("nom_filter");
		String aNomFilterStr = "";
		aSelectedFilterFieldsCount = 0;
		if (aNomFilter != null) {
			if (aNomFilter.getNomType() != NOM_TYPE) {  //проверка за съответствие на филтърния обект и вида на номенклатурата!
				aNomFilter.setNomType(NOM_TYPE);
			}
			aNomFilterStr = aNomFilter.getFilterStr();
			aSelectedFilterFieldsCount = aNomFilter.getSelectedFilterFields().size();
		}
		aNomFilterStr = getAddFilterAdded(aNomFilterStr); 
		return aNomFilterStr;		
	}
	
	/**
	 * Maps ids 1 and 2 to their captions. Any other id, including the 0 that a bad parameter
	 * produces, yields "" and leaves the caption ending in "- ".
	 */
	private String getDelTypeIdName(int aDelTypeId) {
		String aRes = "";
		switch (aDelTypeId) {
		case 1: {
			aRes = "Свободна продажба"; break;
		}
		case 2: {
			aRes = "НЗОК"; break;
		}
		default: break;
		}
		return aRes;
	}
	
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException {
		aRequest.setCharacterEncoding("cp1251");
		HttpSession session = aRequest.getSession();
		aResponse.setCharacterEncoding("cp1251");

		PrintWriter out = aResponse.getWriter();
		
		Connection aConn = (Connection)session.getAttribute("db_connection");
		if (aConn == null) {
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}
		// Drops any delivery_object that earlier requests left in the session before the list is
		// shown.
		session.removeAttribute("delivery_object");
		
		String aDelTypeParam = aRequest.getParameter("deltypeid");
		int aDelTypeId = 0;
		// A missing or non-numeric deltypeid becomes 0 (for example "abc" gives 0), and 0 shows
		// only the "no type selected" message below.
		if (aDelTypeParam == null) {
			aDelTypeParam = "0";
		}
		try {
			aDelTypeId = Integer.parseInt(aDelTypeParam);
		} catch (Exception e) {
			aDelTypeId = 0;
		}
		
		String aCaption = "Доставки - " + getDelTypeIdName(aDelTypeId);
		
		  out.println("<html>");
		  out.println("<head><title>" + aCaption + "</title>");
		  out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		  out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
		  
		  out.println(ObjectHTMLUtils.getGridJSHandler());
		  
		  out.println("</head>");
		  out.println("<body>");
		  
		  getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest,aResponse);
		  getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest,aResponse);
		  
		  out.println("<center>");
		  // The finally block closes the center tag, includes the footer and ends the document
		  // even if building the grid throws.
		  try {
		    if (aDelTypeId == 0) {
		      out.println("<br>Не е избран тип на доставката!</br>");
		    } else {
		      out.println("<br>" + aCaption + "<br><br>");
		  	  
		      // The offset follows the same rule: a missing or unparsable value starts the grid at
		      // row 0.
		      String aOffsetParam = aRequest.getParameter("offset");
		      int aOffsetInt = 0;
			  if (aOffsetParam == null) {
				  aOffsetParam = "0";
			  }
			  try {
				  aOffsetInt = Integer.parseInt(aOffsetParam);
			  } catch (Exception e) {
				  aOffsetInt = 0;
			  }
			  
		      String aNomFilterStr;
		      int aFieldsCount;
		      // One servlet instance serves all requests, so the lock keeps this request's filter
		      // string paired with its own field count rather than another request's.
		      synchronized (this) {
		        aNomFilterStr = getFilterStr(session);
		        aFieldsCount = aSelectedFilterFieldsCount;
		      }
		      out.println(ObjectHTMLUtils.getDocumentViewHTML(aOffsetInt, 
		        					IConstants.GRID_ROW_COUNT, aConn, aNomFilterStr, NOM_TYPE,
		        					aFieldsCount, aDelTypeId
		        					)
		        			 );
		    }
		  } finally {
		    out.println("</center>");
		    getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest,aResponse);
		    out.println("</body>");
		    out.println("</html>");
		  } 
	}
	
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
				throws ServletException, IOException {
		doPost(aRequest, aResponse);
	}

}
