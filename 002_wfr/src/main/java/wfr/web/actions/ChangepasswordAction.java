package wfr.web.actions;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

import wfr.com.WFRAction;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.web.Action;

public class ChangepasswordAction extends Action {

	private static final long serialVersionUID = -1657962906516006954L;
	private static final Logger logger = Logger.getLogger(ChangepasswordAction.class);

	public ChangepasswordAction(HttpServletRequest request, HttpServletResponse response, ServletContext context)	throws Exception {
		super(request, response, context);
	}

	protected void execute() throws Exception
	{
		try {
			// Usuário deve possuir autenticação
			if (htmlInterface.isAuthenticated())
			{
				String currentPassword = getParameter("pass");
				String newPassword = getParameter("newpass");
				String newPasswordConfirm = getParameter("newpass2");
				int maxAttemptsChangePassword = Integer.parseInt(system.getAdvancedProperty("MaxAttemptsChangePassword", "5"));
				int attemptsUsed = session.getAttribute("_MaxAttemptsChangePassword_" + system.getCode()) == null? 1 : (Integer)session.getAttribute("_MaxAttemptsChangePassword_" + system.getCode());

				if(attemptsUsed > maxAttemptsChangePassword){
					PrintWriter out = response.getWriter();
					request.getSession().invalidate();

					out.println("<script type=\"text/javascript\">");
					out.println("parent.interactionError('" + Encode.forJavaScript(resources.getString(ExceptionMessage.ERROR_ATTEMPS_CHANGE_PASSWORD_LIMIT_EXCEEDED)) + "', function(){parent.renewSession()});");
					out.println("</script>");
				} else {
					if (currentPassword.trim().length() == 0) {
						setChangeTries(attemptsUsed+1);
						throw new WFRException(ExceptionMessage.ERROR_REQUIRED_FIELD, new ExceptionMessage[] { ExceptionMessage.LABEL_CURRENT_PASSWORD });
					}

					if (newPassword.trim().length() == 0) {
						setChangeTries(attemptsUsed+1);
						throw new WFRException(ExceptionMessage.ERROR_REQUIRED_FIELD, new ExceptionMessage[] { ExceptionMessage.LABEL_NEW_PASSWORD });
					}

					if (newPasswordConfirm.trim().length() == 0) {
						setChangeTries(attemptsUsed+1);
						throw new WFRException(ExceptionMessage.ERROR_REQUIRED_FIELD, new ExceptionMessage[] { ExceptionMessage.LABEL_CONFIRM_NEW_PASSWORD });
					}

					if (newPasswordConfirm.compareTo(newPassword) != 0) {
						setChangeTries(attemptsUsed+1);
						throw new WFRException(ExceptionMessage.ERROR_FIELDS_COMPARISON_DONT_CONFER, new ExceptionMessage[] { ExceptionMessage.LABEL_NEW_PASSWORD, ExceptionMessage.LABEL_CONFIRM_NEW_PASSWORD });
					}

					if (currentPassword.compareTo(htmlInterface.getPassword()) != 0) {
						setChangeTries(attemptsUsed+1);
						throw new WFRException(ExceptionMessage.ERROR_INCORRECT_FIELD, new ExceptionMessage[] { ExceptionMessage.LABEL_CURRENT_PASSWORD });
					}

					// Estabelece conexão temporária para atualizar o banco de acesso
					DBConnection accessConnection = system.getAccessConnection(this.data.connection());

					try {
						// Zera número de tentativas para trocar a senha
						setChangeTries(0);

						// Busca ações ao alterar senha
						List actionList = system.getActions("Ao Mudar Senha");

						if (actionList != null && actionList.size() > 0) {
							// Obtem o nome da regra de negócio
							String ruleName = ((WFRAction)actionList.get(0)).getParam("Nome");

							try {
								WFRRuleClient client = new WFRRuleClient(system, this.data, out, request);

								// Cria instancia da classe da regra de negócio
								WFRFormData formData = new WFRFormData();
								WFRRule rule = system.getRuleManager().getRuleClass(ruleName, client, accessConnection, formData, htmlInterface.isDevelopmentMode());
								this.data.connection().startTransactionIfNecessary();
								rule.execute(VariantPool.get(currentPassword), VariantPool.get(newPassword)).getLong().intValue();
								this.data.connection().commitTransaction();

								htmlInterface.setPassword(newPassword);
							} catch(Exception e) {
								logger.error(htmlInterface.getUser(), system.getCode(), "Erro ao executar regra de negócio '" + ruleName + "' ao mudar senha.", e);
								try {
									if (this.data != null) {
										this.data.connection().rollbackTransaction();
									}
								} catch(Exception e1) {
									logger.error(htmlInterface.getUser(), system.getCode(), "Erro ao dar rollbak na regra de negócio '" + ruleName + "' ao mudar senha.", e1);
								}
								throw e;
							}
						}
						else {
							PreparedStatement st = null;

							try {
								st = accessConnection.getConnection().prepareStatement("UPDATE FR_USUARIO SET USR_SENHA = ? WHERE USR_CODIGO = ?");
								st.setString(1, Functions.encryptUserPassword(String.valueOf(htmlInterface.getAcessUser().getCode()), newPassword));
								st.setInt(2, htmlInterface.getAcessUser().getCode());
								st.executeUpdate();
								accessConnection.commit();
							}
							finally {
								DBConnection.close(st);
							}

							htmlInterface.setPassword(newPassword);


							// Reinicia a data de início da expiração, exceto para o tipo de login 1
					        if(htmlInterface.getAcessUser().getLoginType() != '\u0001'){
					        	try {
									st = accessConnection.getConnection().prepareStatement("UPDATE FR_USUARIO SET USR_INICIO_EXPIRACAO = ? WHERE USR_CODIGO = ?");
									st.setDate(1, new Date(new java.util.Date().getTime()));
									st.setInt(2, htmlInterface.getAcessUser().getCode());
									st.executeUpdate();
									accessConnection.commit();
								} catch(Exception e) {
									throw e;
								}
								finally {
									DBConnection.close(st);
								}
					        }

							out.println("<script type=\"text/javascript\">");
							out.println("parent.showSuccess(\"" + Encode.forJavaScript(resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_ALTERED_PASSWORD)) + "\");");
							out.println("</script>");
						}
					} finally {
						system.closeTempConnection(accessConnection);
					}
				}

			} else {
				throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
			}
		} catch (WFRException e) {
			out.println("<script type=\"text/javascript\">");
			out.println("parent.showError(\"" + Encode.forJavaScript(e.getShowMessage(resources)) + "\");");
			out.println("</script>");
		}
	}

	private void setChangeTries(int tries){
		this.session.setAttribute("_MaxAttemptsChangePassword_" + system.getCode(), tries);
	}
}
