package wfr.web;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.steema.teechart.drawing.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRAccessUser;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WebrunException;
import wfr.sys.HTMLInterface.HTMLChat;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;
import wfr.web.websocket.chat.ChatComponentInstance;
import wfr.web.websocket.chat.ChatMessageState;
import wfr.web.websocket.chat.WFRChatManager;

/**
 * Servlet that exports a chat component's history, either between two users or for a group, as a
 * downloaded PDF.
 */
public class WFRChatExport extends HttpServlet {
	
	private static final long serialVersionUID = 7501741628378158564L;
	
	private static Logger logger = Logger.getLogger(WFRChatExport.class);
	private WFRSystem sys = null;
	private WFRData data = null;
	private Resources __resources = null;
	private HttpServletResponse response;	
	
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) 
			throws ServletException, IOException {
		doGet(req, resp);
	}	

	@SuppressWarnings("unchecked")
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) 
			throws ServletException {
		this.response = resp;
		this.__resources = Resources.getThreadResources();

		try {
			String cod;
			String sysName = req.getParameter("sys");
			String formID = req.getParameter("formID");
			String formGUID = req.getParameter("formGUID");
			String comID = req.getParameter("comID");
			// The loaded system is kept in the session under "WFR" plus the system name.
			HTMLInterface hmtlinterface = (HTMLInterface) req.getSession().getAttribute("WFR"+ sysName);
			if (hmtlinterface == null) throw new WFRException(ExceptionMessage.ERROR_SYSTEM_NOT_LOADED);
			hmtlinterface.checkAccess(true);

			this.data = hmtlinterface.getData();

			// A non-empty formID is used as is; otherwise the form code is derived from formGUID.
			cod = formID != null && !formID.isEmpty() ?	formID : Functions.fromISOtoBASE(formGUID);
			hmtlinterface.checkFormAuthorization(cod);

			WFRForm form = hmtlinterface.getSystem().getForm(cod, this.data.connection());

			this.sys = hmtlinterface.getSystem();
			// A closed system is dropped from the session so that the next request loads it again;
			// the user is asked to retry.
			if (this.sys.isClosed()) {
				req.getSession().removeAttribute("WFR"+ sysName);
				throw new WFRException(
						ExceptionMessage.INFO_SYSTEM_RELOADED_TRY_AGAIN);
			}
			
			this.verifySecurity(form, hmtlinterface, this.sys);
			
			//Obtem o instance do chat
			final WFRChatManager chatManager = this.sys.getChatManager();
			// The chat instance is found by the form code and component id.
			final ChatComponentInstance chatInstance = chatManager.getChatInstanceById(chatManager.getInstanceId(cod, comID));
			// Ends without writing anything when the component is not found or does not allow
			// export.
			if(chatInstance == null || !chatInstance.allowExport()) {
				return;
			}
			
			final WFRAccessUser user = this.data == null ? null : this.data.getUser();
			// The default and anonymous users never get an export; only a real logged-in user code
			// goes on.
			if(user == null || user.getCode() == WFRAccessUser.DEFAULT_USER.getCode() || user.getCode() == WFRAccessUser.ANONYMOUS_USER.getCode()) {
				return;
			}
			
			//Cria o relatrio do chat
			final String type = req.getParameter("type");
			// Only "PDF" is accepted; any other type raises an invalid-parameter error.
			if(type.equals("PDF")) {
				final String order = req.getParameter("order");
				final String paper = req.getParameter("layout");
				final String rotated = req.getParameter("rotated");
				final String style = req.getParameter("style");
				final String borders = req.getParameter("borders");
				// The "req" parameter is required and must be numeric. For user chats it is the
				// other participant's code; for group chats it is the group id.
				final Integer reqId = Integer.parseInt(req.getParameter("req"));
				final String reqType = req.getParameter("reqType");
				// Defaults when parameters are absent: order 0 (ascending), paper 4 (A4), style 0;
				// rotated and borders are on only for "1" or "true".
				if(reqType.equals(HTMLChat.CONTAINER_TYPE_USER.toString())) {
					this.exportUsersHistoryToPdf(
							form, 
							chatInstance, 
							order != null && !order.isEmpty() ? Integer.parseInt(order) : 0,
							paper != null && !paper.isEmpty() ? Integer.parseInt(paper) : 4,		
							rotated != null && (rotated.equals("1") || rotated.equalsIgnoreCase("true")),
							style != null && !style.isEmpty() ? Integer.parseInt(style) : 0,
							borders != null && (borders.equals("1") || borders.equalsIgnoreCase("true")),
							user.getCode(),
							reqId,
							req.getParameter("from"),
							req.getParameter("to"));
				}
				else if(reqType.equals(HTMLChat.CONTAINER_TYPE_GROUP.toString())) {
					// Group history is exported only if the membership query returns at least one
					// row for this group and this user.
					ResultSet rs = null;
					try  {
						//Define a query que verifica se o usurio faz parte do grupo
						String sql = this.data.addSQLCondition(WFRData.removeOrderBy(chatInstance.getGroupsUsersSQL()), chatInstance.getGroupsUsersFieldGroupId() + " = ? AND " + chatInstance.getGroupsUsersFieldUserId() + " = ?");
						//Injeta os valore a query da expresso
						PreparedSQL ssql = this.data.parseParams(sql, form, req);
						//Cria a lista com os valores
						ArrayList<Object> values = new ArrayList<Object>();
						// Values bind in placeholder order, so the group id must come before the
						// user id, matching the "group = ? AND user = ?" condition built above.
						values.add(reqId);
						values.add(user.getCode());
						//Executa a consulta na conexao do chat
						rs = chatInstance.getConnection().getResultSet(ssql.toString(), values);
						//Caso exista um registro retornado, o usurio faz parte do grupo
						if(rs.next()) {
							this.exportGroupHistoryToPdf(
									form, 
									chatInstance, 
									order != null && !order.isEmpty() ? Integer.parseInt(order) : 0,
									paper != null && !paper.isEmpty() ? Integer.parseInt(paper) : 4,		
									rotated != null && (rotated.equals("1") || rotated.equalsIgnoreCase("true")),
									style != null && !style.isEmpty() ? Integer.parseInt(style) : 0,
									borders != null && (borders.equals("1") || borders.equalsIgnoreCase("true")),
									reqId,
									req.getParameter("from"),
									req.getParameter("to"));
						}
					}
					finally {
						if (rs != null) DBConnection.close(rs);
					}
				}
			}
			else {
				throw new WFRException(ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
			}
		} catch (WebrunException wfre) {
			// Framework exceptions carry a message localized with the request's resources; both
			// branches print it and rethrow it as a ServletException.
			String msg = wfre.getShowMessage(this.__resources);
			System.out.println(msg);
			throw new ServletException(msg);
		} catch (Exception e) {
			String msg = e.getMessage();
			System.out.println(msg);
			throw new ServletException(msg);
		}
	}
	
	/**
	 * Obtem o diretrio temporrio
	 * @return Caminho do diretrio temporrio
	 * @throws Exception
	 */
    protected final String ebfFileTempDir() throws Exception {
    	// Temporary files go under the configured directory's "tmp" folder, which is created on
    	// first use.
    	final String dirStr = WFRConfig.dir() + File.separator + "tmp";
		final File dir = new File(dirStr);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return Functions.adjustPath(dirStr);
    }	
    
	/**
	 * Verifica a segurana para o formulrio
	 * @param form Referncia do formulrio
	 * @param hmtlinterface Sesso da aplicao
	 * @param sys Sistema
	 * @throws Exception
	 */
	private void verifySecurity(WFRForm form, HTMLInterface hmtlinterface,
			WFRSystem sys) throws Exception {
		if ((form.onlyManager()) && (!hmtlinterface.isManager()))
			throw new WFRException(
					ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
		if ((form.onlyRootManager()) && (!hmtlinterface.isRootManager()))
			throw new WFRException(
					ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
		if ((!sys.getAccess().getFormPermission(
				hmtlinterface.getAcessUser(), form.getCodeStr())
				.getVisible())
				|| (!sys.getAccess()
						.getFormPermission(
								hmtlinterface.getAcessUser(),
								form.getCodeStr()).getEnabled()))
			throw new WFRException(
					ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
	}
	
	/**
	 * Obtem a lista de mensagens trocadas entre dois usurios
	 * @param chatInstance Instncia do chat
	 * @return Resultst contento as mensagens
	 * @throws Exception Caso ocorra algum erro
	 */
	public static ResultSet getChatConversationBetweenUsers(final ChatComponentInstance chatInstance, int order, final Integer userId, final Integer userDestId) throws Exception {
		return getChatConversationBetweenUsers(chatInstance, order, userId, userDestId, null, null);
	}
	
	/**
	 * Obtem a lista de mensagens trocadas entre dois usurios
	 * @param chatInstance Instncia do chat
	 * @return Resultst contento as mensagens
	 * @throws Exception Caso ocorra algum erro
	 */
	public static ResultSet getChatConversationBetweenUsers(final ChatComponentInstance chatInstance, int order, final Integer userId, final Integer userDestId, String dateFrom) throws Exception {
		return getChatConversationBetweenUsers(chatInstance, order, userId, userDestId, dateFrom, null);
	}

	/**
	 * Obtem a lista de mensagens trocadas entre dois usurios
	 * @param chatInstance Instncia do chat
	 * @return Resultst contento as mensagens
	 * @throws Exception Caso ocorra algum erro
	 */
	public static ResultSet getChatConversationBetweenUsers(final ChatComponentInstance chatInstance, int order, final Integer userId, final Integer userDestId, String dateFrom, String dateTo) throws Exception {
		//Verifica se o chat possui histria
		if(chatInstance != null && chatInstance.saveHistory()) {
			PreparedStatement pst = chatInstance.getConnection().getPreparedStatement(
					WFRData.addCondition("((" + chatInstance.getHistoryFieldFrom() + " = ? AND " + chatInstance.getHistoryFieldDestination() + " = ?) OR " +
									 "(" + chatInstance.getHistoryFieldFrom() + " = ? AND " + chatInstance.getHistoryFieldDestination() + " = ?)) " + 
										((dateFrom != null && !dateFrom.isEmpty() && (dateTo != null && !dateTo.isEmpty()) ? 
												" AND " + chatInstance.getHistoryFieldDate() + " >= ? AND " + chatInstance.getHistoryFieldDate() + " <= ?" : 
													dateFrom != null && !dateFrom.isEmpty() ? 
													" AND " + chatInstance.getHistoryFieldDate() + " >= ?" : 
														dateTo != null && !dateTo.isEmpty() ? " AND " + chatInstance.getHistoryFieldDate() + " <= ?" : "")),
												WFRData.removeOrderBy(chatInstance.getHistorySQL())) + 
									" ORDER BY " + chatInstance.getHistoryFieldDate() + (order == 0 ? " ASC" : " DESC"));
			// Placeholders 1 to 4 cover both directions of the conversation: (from = userId, to =
			// userDestId) or (from = userDestId, to = userId). Reordering these calls would return
			// only one side of the chat.
			pst.setInt(1, userId);
			pst.setInt(2, userDestId);
			pst.setInt(3, userDestId);
			pst.setInt(4, userId);
			// Date placeholders start at 5 and follow the same three branches used to build the
			// SQL, so the count of bound values always matches the count of "?" marks. Both bounds
			// are inclusive and must be ISO-8601 instants, as Instant.parse requires.
			if(dateFrom != null && !dateFrom.isEmpty() && (dateTo != null && !dateTo.isEmpty())) {
				pst.setTimestamp(5, Timestamp.from(Instant.parse(dateFrom)));
				pst.setTimestamp(6, Timestamp.from(Instant.parse(dateTo)));
			}
			else if(dateFrom != null && !dateFrom.isEmpty()) {
				pst.setTimestamp(5, Timestamp.from(Instant.parse(dateFrom)));
			}
			else if(dateTo != null && !dateTo.isEmpty()) {
				pst.setTimestamp(5, Timestamp.from(Instant.parse(dateTo)));
			}
			//Executa o comando
			return pst.executeQuery();
		}
		return null;
	}
	

	/**
	 * Obtem a lista de mensagens de um grupo
	 * @param chatInstance Instncia do chat
	 * @return Resultst contento as mensagens
	 * @throws Exception Caso ocorra algum erro
	 */
	public static ResultSet getChatConversationOfGroup(final ChatComponentInstance chatInstance, int order, final Object groupId) throws Exception {
		return getChatConversationOfGroup(chatInstance, order, groupId, null, null);
	}
	

	/**
	 * Obtem a lista de mensagens de um grupo
	 * @param chatInstance Instncia do chat
	 * @return Resultst contento as mensagens
	 * @throws Exception Caso ocorra algum erro
	 */
	public static ResultSet getChatConversationOfGroup(final ChatComponentInstance chatInstance, int order, final Object groupId, String dateFrom) throws Exception {
		return getChatConversationOfGroup(chatInstance, order, groupId, dateFrom, null);
	}

	/**
	 * Obtem a lista de mensagens de um grupo
	 * @param chatInstance Instncia do chat
	 * @return Resultst contento as mensagens
	 * @throws Exception Caso ocorra algum erro
	 */
	public static ResultSet getChatConversationOfGroup(final ChatComponentInstance chatInstance, int order, final Object groupId, String dateFrom, String dateTo) throws Exception {
		//Verifica se o chat possui histria
		if(chatInstance != null && chatInstance.saveHistory()) {
			PreparedStatement pst = chatInstance.getConnection().getPreparedStatement(
					WFRData.addCondition("(" + chatInstance.getHistoryFieldGroup() + " = ?)" + 
										((dateFrom != null && !dateFrom.isEmpty() && (dateTo != null && !dateTo.isEmpty()) ? 
												" AND " + chatInstance.getHistoryFieldDate() + " >= ? AND " + chatInstance.getHistoryFieldDate() + " <= ?" : 
													dateFrom != null && !dateFrom.isEmpty() ? 
													" AND " + chatInstance.getHistoryFieldDate() + " >= ?" : 
														dateTo != null && !dateTo.isEmpty() ? " AND " + chatInstance.getHistoryFieldDate() + " <= ?" : "")),
												WFRData.removeOrderBy(chatInstance.getHistorySQL())) + 
									" ORDER BY " + chatInstance.getHistoryFieldDate() + (order == 0 ? " ASC" : " DESC"));
			pst.setObject(1, groupId);
			// Same branching as the SQL text; with only the group id at 1, the dates bind at 2 and
			// 3.
			if(dateFrom != null && !dateFrom.isEmpty() && (dateTo != null && !dateTo.isEmpty())) {
				pst.setTimestamp(2, Timestamp.from(Instant.parse(dateFrom)));
				pst.setTimestamp(3, Timestamp.from(Instant.parse(dateTo)));
			}
			else if(dateFrom != null && !dateFrom.isEmpty()) {
				pst.setTimestamp(2, Timestamp.from(Instant.parse(dateFrom)));
			}
			else if(dateTo != null && !dateTo.isEmpty()) {
				pst.setTimestamp(2, Timestamp.from(Instant.parse(dateTo)));
			}
			//Executa o comando
			return pst.executeQuery();
		}
		return null;
	}
	

	/**
	 * Cria um map de cdigo e nome do usurio
	 * @param chatInstance Instncia do chat
	 * @return Map de codigo e nome do usuario
	 * @throws Exception Caso ocorra algum erro
	 */
	public static Map<String, String> getChatUsersNames(final ChatComponentInstance chatInstance) throws Exception {
		//Cria o map que contem a relao entre cdigo e nome
		final Map<String, String> map = new HashMap<String, String>();
		//Obtem os usurios deste chat
		final ResultSet rs = chatInstance.getConnection().
				getResultSet(chatInstance.getUsersSQL());
		// Keys are the user id as a string so they match the ids read from history with getString;
		// a duplicate id keeps the last name read.
		try {
			while(rs.next()) {
				map.put(rs.getString(chatInstance.getUsersFieldId()), rs.getString(chatInstance.getUsersFieldName()));
			}
		} finally {
			DBConnection.close(rs);
		}
		return map;
	}
	

	/**
	 * Obtem o histrico entre os usurio
	 * @param form Referncia do formulrio
	 * @param chatInstance Instncia do chat
	 * @param order Ordem
	 * @param paperSize Tamanho do papel
	 * @param rotated Girado
	 * @param style Estilo do relatrio
	 * @param borders Criar linhas de grades
	 * @param userId Cdigo do usurio atual
	 * @param userDestId Cdigo do usurio principal de conversa
	 * @throws Exception Caso ocorra algum erro
	 */
	public void exportUsersHistoryToPdf(final WFRForm form, final ChatComponentInstance chatInstance, int order, 
			int paperSize, boolean rotated, int style, boolean borders, final Integer userId, final Integer userDestId, String dateFrom, String dateTo) 
					throws Exception {
		// Taken before the try so the finally block can close the response stream on every path.
		final OutputStream out = this.response.getOutputStream();
		ResultSet rs = null;
		FileOutputStream fos = null;
		final File pdfFile = File.createTempFile("result_", ".pdf", new File(this.ebfFileTempDir()));
		final Font headerFont = new Font(Font.BOLD, 12);
		// Style 1 gives white header text on a black background; any other style keeps the default
		// colors.
		if(style == 1) {
			headerFont.setColor(Color.WHITE);
		}
		final Font cellFont = new Font(Font.BOLD, 12);
		final Color colorCross = Color.fromArgb(220, 220, 220);
		final float cellHeight = 20F;
		final float headerHeight = 24F;
		// Date and time are printed in separate columns using the patterns from the current
		// resources.
		final DateTimeFormatter dtf = DateTimeFormatter.ofPattern(__resources.getDatePattern());
		final DateTimeFormatter dtft = DateTimeFormatter.ofPattern(__resources.getTimePattern());
		try {
			//Obtm os nomes dos usurios conforme os cdigos
			final Map<String, String> usersNames = getChatUsersNames(chatInstance);
			//Obtem o result set
			rs = getChatConversationBetweenUsers(chatInstance, order, userId, userDestId, dateFrom, dateTo);
			
			Document document;
			//Verifica o tamanho da pgina
			switch(paperSize) {
				case 1: { 
					document = new Document(rotated ? PageSize.A1.rotate() : PageSize.A1); 
					break; 
				}
				case 2: { 
					document = new Document(rotated ? PageSize.A2.rotate() : PageSize.A2); 
					break; 
				}
				case 3: { 
					document = new Document(rotated ? PageSize.A3.rotate() : PageSize.A3); 
					break; 
				}
				case 4: { 
					document = new Document(rotated ? PageSize.A4.rotate() : PageSize.A4); 
					break; 
				}
				case 5: { 
					document = new Document(rotated ? PageSize.A5.rotate() : PageSize.A5); 
					break; 
				}
				case 6: { 
					document = new Document(rotated ? PageSize.A6.rotate() : PageSize.A6); 
					break; 
				}
				case 7: { 
					document = new Document(rotated ? PageSize.A7.rotate() : PageSize.A7); 
					break; 
				}
				case 8: { 
					document = new Document(rotated ? PageSize.A8.rotate() : PageSize.A8); 
					break; 
				}
				case 9: { 
					document = new Document(rotated ? PageSize.A9.rotate() : PageSize.A9); 
					break; 
				}
				case 10: { 
					document = new Document(rotated ? PageSize.A10.rotate() : PageSize.A10); 
					break; 
				}
				default: { 
					document = new Document(rotated ? PageSize.A4.rotate() : PageSize.A4); 
					break; 
				}
			}
			
			//Define que os dados sero enviados para o arquivo temporario
			fos = new FileOutputStream(pdfFile);
			PdfWriter.getInstance(document, fos);
			//Abre o documento PDF
			document.open();
			//Adiciona o ttulo
			document.addTitle(form.getDescription());
			document.addCreationDate();
			
			
			// Widths are relative weights, not points. Upright they sum to 123, so the message
			// column gets 30/123, about 24% of the page; rotated they sum to 131 and the message
			// gets 50/131, about 38%. The array length fixes the column count, so each data row
			// must add exactly six cells.
			float[] widths;
			if (!rotated) 	{	
		         widths = new float[] { 
		        	22F, //Remetente
			    	22F, //Destinatrio
			    	22F, //Data de envio
			    	15F, //Horrio de envio
			    	30F, //Mensagem
			    	12F  //Status de leitura
			    };
		    } 
		    else
		    {
		         widths = new float[] { 
		        	22F, //Remetente
		        	22F, //Destinatrio
		        	15F, //Data de envio
			    	10F, //Horrio de envio
			    	50F, //Mensagem
			    	12F  //Status de leitura
			    };
		    }
			
			final PdfPTable table = new PdfPTable(widths);
			// With zero header rows, the column titles appear only on the first page and are not
			// repeated on later ones.
			table.setHeaderRows(0);
			table.setWidthPercentage(100);			

		    PdfPCell cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE_FROM"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE_TO"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE_SEND_DATE"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE_SEND_TIME"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE_STATUS"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    long line = 0;
			String userIdOwner;
			String userIdOwnerDest;
			LocalDateTime dateSent;
			ChatMessageState state;
		    //Navega pelos registros
			while(rs.next()) {
				// The first column shows the history "from" field and the second the destination
				// field, whatever the local variable names suggest.
				userIdOwnerDest = rs.getString(chatInstance.getHistoryFieldFrom());
				userIdOwner = rs.getString(chatInstance.getHistoryFieldDestination());
				dateSent = rs.getTimestamp(chatInstance.getHistoryFieldDate()).toLocalDateTime();
				state = ChatMessageState.fromInt(rs.getInt(chatInstance.getHistoryFieldStatus()));

			    // Ids missing from the user list are printed as the raw id rather than a name.
			    cell = new PdfPCell(new Paragraph(usersNames.containsKey(userIdOwnerDest) ? usersNames.get(userIdOwnerDest) : userIdOwnerDest, cellFont));
			    // Rows keep a fixed height of 20 points, and headers 24, whatever the length of
			    // the message.
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    // Shading starts at line 0, so the first, third, fifth data rows and so on get the
			    // light gray background.
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);

			    cell = new PdfPCell(new Paragraph(usersNames.containsKey(userIdOwner) ? usersNames.get(userIdOwner) : userIdOwner, cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);

			    cell = new PdfPCell(new Paragraph(dateSent.format(dtf), cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);
			    
			    cell = new PdfPCell(new Paragraph(dateSent.format(dtft), cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);
			    
			    cell = new PdfPCell(new Paragraph(rs.getString(chatInstance.getHistoryFieldContent()), cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);
			    
			    cell = new PdfPCell(new Paragraph(state.toLocalizedString(__resources), cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);
				
			    line++;
			}			    

			//Adiciona a tabela ao PDF
			document.add(table);
			//Fecha o PDF
			document.close();
			
			 //Seta o content-type
			this.response.setContentType("application/force-download");
          //Seta o nome do arquivo para download
          this.response.setHeader("Content-Disposition","attachment; filename=\"result.pdf\"");
          // This must run after document.close(), which finishes the file; an earlier call would
          // report a partial length.
          this.response.setHeader("Content-Length", String.valueOf(pdfFile.length()));
          
          int read = 0;
          byte[] bytes = new byte[1024];
          //Abre o arquivo que sera baixado
          InputStream is = new FileInputStream(pdfFile);
          try {
          ServletOutputStream os = this.response.getOutputStream();
          //Grava o arquivo no response
          while((read = is.read(bytes)) >= 0){
               os.write(bytes, 0, read);
          }
          os.flush();
          } finally {
          is.close();
          }
			
		} catch (Exception e) {
			logger.error("SYSTEM", "GER", e);
			if (!this.response.isCommitted()) this.response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw e;
		} finally {
			//Libera os recursos e remove o arquivo temporario
			if (rs != null) DBConnection.close(rs);
			if (fos != null) fos.close();
			out.close();
			out.flush();
			pdfFile.delete();
		}
	}
	
	/**
	 * Obtem o histrico de um grupo
	 * @param form Referncia do formulrio
	 * @param chatInstance Instncia do chat
	 * @param order Ordem
	 * @param paperSize Tamanho do papel
	 * @param rotated Girado
	 * @param style Estilo do relatrio
	 * @param borders Criar linhas de grades
	 * @param groupId Codigo do grupo
	 * @throws Exception Caso ocorra algum erro
	 */
	public void exportGroupHistoryToPdf(final WFRForm form, final ChatComponentInstance chatInstance, int order, 
			int paperSize, boolean rotated, int style, boolean borders, final Object groupId, String dateFrom, String dateTo) 
					throws Exception {
		final OutputStream out = this.response.getOutputStream();
		ResultSet rs = null;
		FileOutputStream fos = null;
		final File pdfFile = File.createTempFile("result_", ".pdf", new File(this.ebfFileTempDir()));
		final Font headerFont = new Font(Font.BOLD, 12);
		if(style == 1) {
			headerFont.setColor(Color.WHITE);
		}
		final Font cellFont = new Font(Font.BOLD, 12);
		final Color colorCross = Color.fromArgb(220, 220, 220);
		final float cellHeight = 20F;
		final float headerHeight = 24F;
		final DateTimeFormatter dtf = DateTimeFormatter.ofPattern(__resources.getDatePattern());
		final DateTimeFormatter dtft = DateTimeFormatter.ofPattern(__resources.getTimePattern());
		try {
			//Obtm os nomes dos usurios conforme os cdigos
			final Map<String, String> usersNames = getChatUsersNames(chatInstance);
			//Obtem o result set
			rs = getChatConversationOfGroup(chatInstance, order, groupId, dateFrom, dateTo);
			
			Document document;
			//Verifica o tamanho da pgina
			switch(paperSize) {
				case 1: { 
					document = new Document(rotated ? PageSize.A1.rotate() : PageSize.A1); 
					break; 
				}
				case 2: { 
					document = new Document(rotated ? PageSize.A2.rotate() : PageSize.A2); 
					break; 
				}
				case 3: { 
					document = new Document(rotated ? PageSize.A3.rotate() : PageSize.A3); 
					break; 
				}
				case 4: { 
					document = new Document(rotated ? PageSize.A4.rotate() : PageSize.A4); 
					break; 
				}
				case 5: { 
					document = new Document(rotated ? PageSize.A5.rotate() : PageSize.A5); 
					break; 
				}
				case 6: { 
					document = new Document(rotated ? PageSize.A6.rotate() : PageSize.A6); 
					break; 
				}
				case 7: { 
					document = new Document(rotated ? PageSize.A7.rotate() : PageSize.A7); 
					break; 
				}
				case 8: { 
					document = new Document(rotated ? PageSize.A8.rotate() : PageSize.A8); 
					break; 
				}
				case 9: { 
					document = new Document(rotated ? PageSize.A9.rotate() : PageSize.A9); 
					break; 
				}
				case 10: { 
					document = new Document(rotated ? PageSize.A10.rotate() : PageSize.A10); 
					break; 
				}
				default: { 
					document = new Document(rotated ? PageSize.A4.rotate() : PageSize.A4); 
					break; 
				}
			}
			
			//Define que os dados sero enviados para o arquivo temporario
			fos = new FileOutputStream(pdfFile);
			PdfWriter.getInstance(document, fos);
			//Abre o documento PDF
			document.open();
			//Adiciona o ttulo
			document.addTitle(form.getDescription());
			document.addCreationDate();
			
			
			// Upright weights sum to 101, so the message gets about 30%; rotated they sum to 109
			// and it gets about 46%. Five columns, so each data row must add exactly five cells.
			float[] widths;
			if (!rotated) 	{	
		         widths = new float[] { 
		        	22F, //Remetente
			    	22F, //Data de envio
			    	15F, //Horrio de envio
			    	30F, //Mensagem
			    	12F  //Status de leitura
			    };
		    } 
		    else
		    {
		         widths = new float[] { 
		        	22F, //Remetente
			    	15F, //Data de envio
			    	10F, //Horrio de envio
			    	50F, //Mensagem
			    	12F  //Status de leitura
			    };
		    }
			
			final PdfPTable table = new PdfPTable(widths);
			table.setHeaderRows(0);
			table.setWidthPercentage(100);			

		    PdfPCell cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE_FROM"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE_SEND_DATE"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE_SEND_TIME"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    cell = new PdfPCell(new Paragraph(__resources.getString("LABEL.CHAT_MESSAGE_STATUS"), headerFont));
		    cell.setFixedHeight(headerHeight);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    if(!borders) {
		    	//Remove as linhas
		    	cell.setBorder(0);
		    }
		    if(style == 1) {
		    	cell.setBackgroundColor(Color.BLACK);
		    }
		    table.addCell(cell);

		    long line = 0;
		    String userIdOwner;
			LocalDateTime dateSent;
			ChatMessageState state;
		    //Navega pelos registros
			while(rs.next()) {
				userIdOwner = rs.getString(chatInstance.getHistoryFieldFrom());
				dateSent = rs.getTimestamp(chatInstance.getHistoryFieldDate()).toLocalDateTime();
				state = ChatMessageState.fromInt(rs.getInt(chatInstance.getHistoryFieldStatus()));

			    cell = new PdfPCell(new Paragraph(usersNames.containsKey(userIdOwner) ? usersNames.get(userIdOwner) : userIdOwner, cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);

			    cell = new PdfPCell(new Paragraph(dateSent.format(dtf), cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);
			    
			    cell = new PdfPCell(new Paragraph(dateSent.format(dtft), cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);
			    
			    cell = new PdfPCell(new Paragraph(rs.getString(chatInstance.getHistoryFieldContent()), cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);
			    
			    cell = new PdfPCell(new Paragraph(state.toLocalizedString(__resources), cellFont));
			    cell.setFixedHeight(cellHeight);
			    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			    if(!borders) {
			    	//Remove as linhas
			    	cell.setBorder(0);
			    }
			    if(line % 2 == 0) {
			    	//Define a cor da linha
			    	cell.setBackgroundColor(colorCross);
			    }
			    table.addCell(cell);
				
			    line++;
			}			    

			//Adiciona a tabela ao PDF
			document.add(table);
			//Fecha o PDF
			document.close();
			
			 //Seta o content-type
			this.response.setContentType("application/force-download");
          //Seta o nome do arquivo para download
          this.response.setHeader("Content-Disposition","attachment; filename=\"result.pdf\"");
          this.response.setHeader("Content-Length", String.valueOf(pdfFile.length()));
          
          int read = 0;
          byte[] bytes = new byte[1024];
          //Abre o arquivo que sera baixado
          InputStream is = new FileInputStream(pdfFile);
          try {
          ServletOutputStream os = this.response.getOutputStream();
          //Grava o arquivo no response
          while((read = is.read(bytes)) >= 0){
               os.write(bytes, 0, read);
          }
          os.flush();
          } finally {
          is.close();
          }
			
		} catch (Exception e) {
			logger.error("SYSTEM", "GER", e);
			if (!this.response.isCommitted()) this.response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw e;
		} finally {
			//Libera os recursos e remove o arquivo temporario
			if (rs != null) DBConnection.close(rs);
			if (fos != null) fos.close();
			out.close();
			out.flush();
			pdfFile.delete();
		}
	}
}
