/*
 * Sets the system serial from the five parameters s1 to s5 and an entity name. A blank entity, or
 * parts whose lengths do not add up to 25 characters, throws WFRSystemExpired before anything is
 * stored. On success it writes an HTML script that shows an alert and sends the top window to
 * open.do for this system.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRSystemExpired;
import wfr.web.Action;

/**
 * Serial: Action para definir o serial do sistema
 */
public class SerialAction extends Action
{
	private static final long serialVersionUID = 3051757564644933691L;

	public SerialAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	@Override
	protected void execute() throws Exception
	{
		String s1 = this.getParameter("s1");
		String s2 = this.getParameter("s2");
		String s3 = this.getParameter("s3");
		String s4 = this.getParameter("s4");
		String s5 = this.getParameter("s5");
		String entity = this.getParameter("entity");

		if (entity.trim().length() == 0)
			throw new WFRSystemExpired(ExceptionMessage.ERROR_FILL_CLIENT_NAME, entity);

		// Only the total length is checked, so parts of 5+5+5+5+5 and 25+0+0+0+0 both pass; the
		// parts are joined in order for setSerial.
		if (s1.length() + s2.length() + s3.length() + s4.length() + s5.length() != 25)
			throw new WFRSystemExpired(ExceptionMessage.ERROR_INVALID_REGISTER_CODE, entity);

		this.system.setSerial(this.request, entity, s1 + s2 + s3 + s4 + s5);
		this.out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
		this.out.println("<!--");
		this.out.println("alert('Serial definido com sucesso!');");
		this.out.println("top.location='open.do?action=open&sys=" + this.system.getCode() + "';");
		this.out.println("//-->");
		this.out.println("</script>");
	}
}
