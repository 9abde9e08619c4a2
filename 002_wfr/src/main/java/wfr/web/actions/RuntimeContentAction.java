/*
 * Runs one SQL query sent by the client and prints the first column of its first row, masked for
 * that column's type, to fill an input or select field. The SQL arrives Base64-encoded and runs
 * only if HTMLElement.isActionSQL accepts it for the requested form; otherwise access is denied. A
 * query ending in MAKER_PASSWD() is not run; it returns a hash built from the form's user code
 * instead. Any exception is logged and then ret is printed as it stands.
 */
package wfr.web.actions;

import com.oreilly.servlet.Base64Decoder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRDataType;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.web.Action;

/**
 * RuntimeContent: Carrega conteudo para campo input/select a partir de um sql
 */
public class RuntimeContentAction extends Action
{
	private static final long serialVersionUID = -6436943691105745741L;
	private static final Logger logger = Logger.getLogger(RuntimeContentAction.class);

	public RuntimeContentAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	@Override
	protected void beforeExecute()
	{
		this.requiresAuthentication = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception
	{
		String ret = "";
		try
		{
			// Only the sql value is Base64-decoded below; param1 is bound exactly as fromISOtoBASE
			// returns it.
			String sql64 = Functions.fromISOtoBASE(this.request.getParameter("sql"));
			String param1 = Functions.fromISOtoBASE(this.request.getParameter("param"));
			String sql = Base64Decoder.decode(sql64);

			// Se for requisicao de senha do usuario para maker, cria uma senha dummy
			if (sql.endsWith("MAKER_PASSWD()"))
			{
				String formID = Functions.fromISOtoBASE(this.request.getParameter("formID"));
				ResultSet formData = this.data.getFormResultSet(formID, this.request);

				// The result is the MD5 string of the form row's USR_CODIGO joined with a fixed
				// suffix.
				String usrcodigo = formData.getString("USR_CODIGO");

				ret = Functions.MD5AsString(usrcodigo + "123456");
			}
			else
			{
				// Only SQL that a value action of the requested form names runs.
				if (!HTMLElement.isActionSQL(this.system.getForm(this.form, this.data.connection()), sql))
					throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);

				// Only the first %<digits> marker is replaced with "?", so at most one value is
				// bound. For example, "... where id = %1" becomes "... where id = ?" with param1
				// in slot 1, while a second "%2" would stay in the SQL text.
				boolean isPrepared = Pattern.compile("%\\d+").matcher(sql).find();
				if (isPrepared)
					sql = sql.replaceFirst("%\\d+", "?");

				PreparedStatement ps = this.data.connection().getPreparedStatement(sql);
				try
				{
					if (isPrepared)
						ps.setString(1, param1);

					ResultSet rs = ps.executeQuery();
					// With no row, ret stays empty. A null first column becomes "" before masking.
					if (rs.next())
					{
						int columnType = rs.getMetaData().getColumnType(1);
						ret = rs.getString(1);
						if (ret == null)
							ret = "";
						WFRDataType type = new WFRDataType(columnType, this.system);
						ret = type.getMaskedValue(ret);
					}
				}
				finally
				{
					// Closing the statement also closes its result set.
					DBConnection.close(ps);
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged with the user and system code and not rethrown. The response
			// still prints ret, which is empty unless a value had already been read before the
			// failure.
			logger.error(this.htmlInterface.getUser(), this.system.getCode(), e.getMessage(), e);
		}

		this.out.println(ret);
	}
}
