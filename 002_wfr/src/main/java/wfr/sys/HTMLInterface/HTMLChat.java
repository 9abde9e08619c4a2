/*
 * Serves the chat component's data requests. handleDataRequest rejects callers with no real user,
 * loads or refreshes a shared ChatComponentInstance from the component's properties, and then
 * branches on the "type" parameter. The branches list contacts and groups, stream avatar photos,
 * page through saved history, manage groups, or redirect to uploaded attachments. Each query
 * starts from SQL in the component properties, parsed by data.parseParams, with positional values
 * appended after the parsed ones, so the placeholder order in each built SQL must match the order
 * of the params.add calls. isUserInGroup gates history reads and group actions, and
 * updateGroupPhoto writes or clears a group photo and drops its cached image.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import wfr.com.WFRAccessUser;
import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.BinaryData;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.web.actions.ComponentDataAction;
import wfr.web.websocket.chat.ChatComponentInstance;
import wfr.web.websocket.chat.ChatGroup;
import wfr.web.websocket.chat.ChatMessage;
import wfr.web.websocket.chat.ChatUser;
import wfr.web.websocket.chat.ChatUserState;
import wfr.web.websocket.chat.WFRChatManager;

public class HTMLChat extends HTMLMakerFlowComponent
{
	private static final long serialVersionUID = 5812703162557174929L;
	private static Logger logger = Logger.getLogger( HTMLChat.class );

	/**
	 * Passes everything to the base component; no chat state is prepared until a data request
	 * arrives.
	 */
	public HTMLChat( HTMLInterface interf, WFRData data, WFRSystem system, WFRComponent component, ResultSet rsForm, PrintWriter out ) throws Exception
	{
		super( interf, data, system, component, rsForm, out );
	}

	/**
	 * Values of the reqType parameter: 0 targets a one-to-one conversation with a user, 1 targets
	 * a group. handleDataRequest compares them to the parameter as strings.
	 */
	public static final Integer CONTAINER_TYPE_USER = 0;
	public static final Integer CONTAINER_TYPE_GROUP = 1;

	/**
	 * Cached avatars are always written under this extension and served with this MIME type; the
	 * stored bytes are copied unchanged, whatever their format.
	 */
	public static final String CACHED_FILE_EXTENSION = ".gif";
	public static final String CACHED_FILE_MIME_TYPE = "image/gif";

	/**
	 * Single-letter values of the "type" parameter that pick the branch in handleDataRequest: list
	 * containers, group management, photo, message history and attachment redirect. They are
	 * matched ignoring case.
	 */
	public static final String REQUEST_TYPE_LIST_CONTAINERS = "l";
	public static final String REQUEST_TYPE_GROUP = "g";
	public static final String REQUEST_TYPE_IMAGE = "p";
	public static final String REQUEST_TYPE_MESSAGE = "m";
	public static final String REQUEST_TYPE_ATTACHMENT = "a";
	
	/**
	 * Codes put in the JSON "status" field. The first is used when the session has no real user.
	 * The second is used when a group request comes from someone who is neither an administrator
	 * nor a member of that group.
	 */
	public static final Integer ERROR_NOT_AUTHENTICATED = -59207;
	public static final Integer ERROR_NOT_A_GROUP_ADMINISTRATOR = -38603;

	/**
	 * Returns true so the base component treats this component as JavaScript-driven.
	 */
	@Override
	protected boolean isJavascriptComponent()
	{
		return true;
	}

	/**
	 * After the base object is written, adds a canExport flag to the client object. It is true
	 * only when SalvarHistorico equals "true" in any case and SQLHistorico is non-empty; for
	 * example, SalvarHistorico "TRUE" with an empty SQLHistorico gives false.
	 */
	@Override
	public void designJsObject() throws Exception
	{
		super.designJsObject();
		
		Map pro = getComponentPropertiesWithHidden();
		
		String save = (String)pro.get( "SalvarHistorico" );
		String sql = (String)pro.get( "SQLHistorico" );
		out.println( "d.c_" + com.getCode() + ".canExport = " + ((save != null && save.equalsIgnoreCase("true") && sql != null && !sql.isEmpty()) ? "true" : "false") + ";" );
	}
	
	/**
	 * Tells whether a membership row exists for the given group and user; with onlyAdmin set, the
	 * row must also have its admin column equal to true. The configured membership SQL loses its
	 * ORDER BY before the condition is added. The group, user and flag are appended after the
	 * parsed parameters in the same order as the placeholders. Only the existence of a first row
	 * is tested, and the result set is closed before returning.
	 */
	protected boolean isUserInGroup( ChatComponentInstance ci, ComponentDataAction action, DBConnection conn, int idUser, Object idGroup, boolean onlyAdmin ) throws Exception
	{
		String sql = data.addSQLCondition( WFRData.removeOrderBy( ci.getGroupsUsersSQL() ), ci.getGroupsUsersFieldGroupId() + " = ? AND " + ci.getGroupsUsersFieldUserId() + " = ?" + (onlyAdmin ? " AND " + ci.getGroupsUsersFieldAdmin() + " = ?" : "") );
		
		ResultSet rs2 = null;
		PreparedSQL p = null;
		// Parameters in the configured SQL are resolved against the current record when rs is set,
		// and otherwise against the form instance; every query in this class follows the same
		// rule.
		if( rs != null )
			p = data.parseParams( sql, rs, action.getRequest() );
		else
			p = data.parseParams( sql, action.getFormInstance(), action.getRequest() );
		
		// The parsed values are copied into a new list so the extra values can be appended without
		// touching p's own list.
		List params = null;
		if( p instanceof PreparedSQL )
			params = new ArrayList( p.getValues() );
		else
			params =  new ArrayList();
		// The order must match the condition built above: group id, then user id, then the admin
		// flag only when onlyAdmin is set.
		params.add( idGroup );
		params.add( idUser );
		if( onlyAdmin )
			params.add( true );
		
		rs2 = conn.getResultSet( p.toString(), params );
		boolean result = rs2.next();
		DBConnection.close( rs2 );
		
		return result;
	}

	/**
	 * Writes or clears the photo column of one group row through an updatable result set, then
	 * deletes that group's cached image so the next photo request reads the database again. It
	 * does nothing when no group photo column is configured. With remove true, the column is
	 * rewritten from a BinaryData on which setBytes was never called. Otherwise photoName must
	 * name an existing file in chat/upload under the servlet context, or nothing changes.
	 */
	protected void updateGroupPhoto( ChatComponentInstance ci, ComponentDataAction action, DBConnection conn, Object idGroup, String photoName, Boolean remove ) throws Exception
	{
		if( ci.getGroupsFieldPhoto() == null || ci.getGroupsFieldPhoto().isEmpty() ) return;

		String sql = data.addSQLCondition( WFRData.removeOrderBy( ci.getGroupsSQL() ), ci.getGroupsFieldId() + " = ?" );
		
		ResultSet rs2 = null;
		PreparedSQL p = null;
		if( rs != null )
			p = data.parseParams( sql, rs, action.getRequest() );
		else
			p = data.parseParams( sql, action.getFormInstance(), action.getRequest() );
		
		PreparedStatement pst = null;
		
		List params = null;
		if( p instanceof PreparedSQL )
			params = new ArrayList( p.getValues() );
		else
			params =  new ArrayList();
		params.add( idGroup );
		
		// Key shared by setBytes and updateResultSet, built from the instance id and the photo
		// column; for example, instance "abc" with column FOTO gives "abc@FOTO".
		String key = ci.getId() + "@" + ci.getGroupsFieldPhoto();
		
		if( remove )
		{
			// A forward-only, updatable cursor lets the selected row be changed with updateRow
			// instead of a separate UPDATE statement.
			pst = conn.getConnection().prepareStatement( p.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE );
			Functions.setParams( pst, params );
			rs2 = pst.executeQuery();

			if( rs2.next() )
			{
				new BinaryData().updateResultSet( key, rs2, ci.getGroupsFieldPhoto() );
				rs2.updateRow();
			}
			
			DBConnection.close( rs2 );
			
			// The cached file is deleted whether or not a group row matched.
			File file = ci.getCachedFile( "groups", idGroup.toString(), CACHED_FILE_EXTENSION );
			if( file.exists() )
				file.delete();
		}
		else if( photoName != null && !photoName.isEmpty() && !photoName.contains( ".." ) && !photoName.contains( "/" ) && !photoName.contains( "\\" ) )
		{
			// photoName is used only when it contains no "..", "/" or "\", so the resulting path
			// is a plain file name appended to the chat/upload folder. A name whose file does not
			// exist leaves both the row and the cache unchanged.
			String realPath = Functions.adjustPath( action.getServletContext().getRealPath( "" ) + "chat" + File.separator + "upload" + File.separator + photoName ).trim();
			File file = new File( realPath );

			if( file.exists() )
			{
				pst = conn.getConnection().prepareStatement( p.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE );
				Functions.setParams( pst, params );
				rs2 = pst.executeQuery();

				if( rs2.next() )
				{
					BinaryData binaryDataImage = new BinaryData();
					// setBytes loads the uploaded file under the key, and then updateResultSet
					// writes it into the photo column of the current row before updateRow stores
					// it.
					binaryDataImage.setBytes( key, file, rs2, ci.getGroupsFieldPhoto() );
					
					binaryDataImage.updateResultSet( key, rs2, ci.getGroupsFieldPhoto() );
					rs2.updateRow();
				}
				
				DBConnection.close( rs2 );
				
				// The cache is cleared once the upload file exists, even when no group row matched
				// the id.
				File fileCache = ci.getCachedFile( "groups", idGroup.toString(), CACHED_FILE_EXTENSION );
				if( fileCache.exists() )
					fileCache.delete();
			}
		}
	}
	
	/**
	 * Entry point for the component's data requests. req carries the target id or a file name,
	 * reqType selects user or group, and type selects the branch. After the base handler runs,
	 * callers without a real user are rejected. The shared ChatComponentInstance and the caller's
	 * ChatUser are then prepared, and each branch writes its own response.
	 */
	@Override
	public void handleDataRequest( ComponentDataAction action ) throws Exception
	{
		super.handleDataRequest( action );
		
		String req = action.getParameter( "req" );
		String kind = action.getParameter( "reqType" );
		String type = action.getParameter( "type" );

		// Both flags are false when reqType is absent or holds another value. In that case the
		// image branch looks in the users cache and the message branch builds no query.
		Boolean isUser = (kind != null && kind.equals( CONTAINER_TYPE_USER.toString() ));
		Boolean isGroup = (kind != null && kind.equals( CONTAINER_TYPE_GROUP.toString() ));
		
		// Connection for the data source named in the component properties; it is also handed to
		// the chat instance further down.
		DBConnection conn = data.connection( com.getProperty( ComponentProperty.FONTEDEDADOS ) );
		
		WFRAccessUser user = data == null ? null : data.getUser();
		
		// A missing user, the default user or the anonymous user gets ERROR_NOT_AUTHENTICATED with
		// success false, and the request goes no further.
		if( user == null || user.getCode() == WFRAccessUser.DEFAULT_USER.getCode() || user.getCode() == WFRAccessUser.ANONYMOUS_USER.getCode() )
		{
			JSONObject json = new JSONObject();
			json.put( "status", ERROR_NOT_AUTHENTICATED );
			json.put( "success", false );
			action.writeOutput( "application/json", json.toString() );
			return;
		}

		Map pro = getComponentPropertiesWithHidden();
		WFRChatManager cm = action.getSystem().getChatManager();

		// The instance id comes from the form and component ids. The Instancia property supplies
		// only the display name, and the id is used instead when that property is blank or absent.
		String id = cm.getInstanceId( action.getParameter( "formID" ), action.getParameter( "comID" ) );
		String name = (pro.containsKey("Instancia") ? (String)pro.get( "Instancia" ) : null);
		if( name == null || name.isEmpty() )
			name = id;

		// Instances are shared through the chat manager. Configuration is therefore loaded on
		// first use, and again on every request while a reloadable system is accessed in
		// development mode, so property edits are picked up there.
		ChatComponentInstance ci = cm.getChatInstanceById( id );
		
		if( ci == null || (action.getSystem().isReloadable() && action.getHtmlInterface() != null && action.getHtmlInterface().getAccess().equals( AccessType.DEVELOPMENT )) )
		{
			if( ci == null )
				ci = cm.registerInstance( id, name );

			// beginUpdate and endUpdate bracket the setters. Every property is passed as the raw
			// String from the map, so converting flags and numbers is left to the instance.
			ci.beginUpdate();

			ci.setShowReadConfirmation( (String)pro.get( "ConfirmacaoLeitura" ) );
			ci.setShowUserStates( (String)pro.get( "ExibirEstados" ) );
			ci.setShowLastSeen( (String)pro.get( "ExibirVistoPorUltimo" ) );
			ci.setAllowExport( (String)pro.get( "PermitirExportacao" ) );
			ci.setAllowSendMedia( (String)pro.get( "PermitirEnvioDeMidias" ) );
			ci.setAllowCreateGroups( (String)pro.get( "PermitirCriacaoDeGrupos" ) );
			ci.setGroupsForm( (String)pro.get( "FormularioDeGrupos" ) );
			ci.setMaxMessageLength( (String)pro.get( "LimiteDeCaracteres" ) );
			ci.setLoadedMessagesAmount( (String)pro.get( "QuantMensagensCarregadas" ) );

			// Users query, plus the columns holding id, name and photo; the list and photo
			// branches read these.
			ci.setUsersSQL( (String)pro.get( "UsuariosSistema" ) );
			ci.setUsersFieldId( (String)pro.get( "CampoID" ) );
			ci.setUsersFieldName( (String)pro.get( "CampoNome" ) );
			ci.setUsersFieldPhoto( (String)pro.get( "CampoFoto" ) );

			// History table mapping, read by the message branch and by group deletion.
			ci.setSaveHistory( (String)pro.get( "SalvarHistorico" ) );
			ci.setHistorySQL( (String)pro.get( "SQLHistorico" ) );
			ci.setHistoryFieldId( (String)pro.get( "CampoIDHistorico" ) );
			ci.setHistoryFieldDate( (String)pro.get( "CampoDataHistorico" ) );
			ci.setHistoryFieldStatus( (String)pro.get( "CampoStatusHistorico" ) );
			ci.setHistoryFieldFrom( (String)pro.get( "CampoRemetenteHistorico" ) );
			ci.setHistoryFieldDestination( (String)pro.get( "CampoDestinatarioHistorico" ) );
			ci.setHistoryFieldGroup( (String)pro.get( "CampoGrupoHistorico" ) );
			ci.setHistoryFieldContent( (String)pro.get( "CampoConteudoHistorico" ) );
			ci.setHistoryFieldMediaId( (String)pro.get( "CampoIDMidiaHistorico" ) );
			ci.setHistoryFieldMediaMimeType( (String)pro.get( "CampoTipoMidiaHistorico" ) );
			ci.setHistoryFieldMediaFileName( (String)pro.get( "CampoArquivoMidiaHistorico" ) );

			// Mappings for groups and for group memberships; both SQL properties must be non-empty
			// for groups to be listed.
			ci.setGroupsSQL( (String)pro.get( "SQLGrupos" ) );
			ci.setGroupsFieldId( (String)pro.get( "CampoIDGrupo" ) );
			ci.setGroupsFieldName( (String)pro.get( "CampoNomeGrupo" ) );
			ci.setGroupsFieldPhoto( (String)pro.get( "CampoFotoGrupo" ) );

			ci.setGroupsUsersSQL( (String)pro.get( "SQLGruposUsuarios" ) );
			ci.setGroupsUsersFieldGroupId( (String)pro.get( "CampoGrupoIDGrupo" ) );
			ci.setGroupsUsersFieldUserId( (String)pro.get( "CampoGrupoIDUsuario" ) );
			ci.setGroupsUsersFieldAdmin( (String)pro.get( "CampoGrupoAdministrador" ) );

			ci.endUpdate();
		}

		// The shared instance is given this request's connection each time, since conn is obtained
		// anew per request.
		ci.setConnection( conn );
		
		// Adiciona (se necessário) o usuário para poder receber mensagens
		ChatUser chatUser = ci.getChatUser( user.getCode(), true );
		// The display name cached on the ChatUser is refreshed from the session user on every
		// request.
		chatUser.setCachedName( user.getName() );

		// Returns JSON with a containers array, userCode, endpoint, saveHistory and success. Each
		// container is a user row or a group row carrying type, id, name, an optional photo flag,
		// and the last message and unread count.
		if( type.equalsIgnoreCase( REQUEST_TYPE_LIST_CONTAINERS ) )
		{
			// Held messages for the caller are dropped before the list is rebuilt.
			chatUser.clearHoldMessages();
			ResultSet rs2 = null;
			PreparedSQL ps = null;
		
			JSONObject json = new JSONObject();

			try
			{
				if( ci.getUsersSQL() != null && !ci.getUsersSQL().isEmpty() )
				{
					if( rs != null )
						ps = data.parseParams( ci.getUsersSQL(), rs, action.getRequest() );
					else
						ps = data.parseParams( ci.getUsersSQL(), action.getFormInstance(), action.getRequest() );

					List params = null;
					if( ps instanceof PreparedSQL )
						params = new ArrayList( ps.getValues() );
					else
						params =  new ArrayList();

					rs2 = conn.getResultSet( ps.toString(), params );
					while( rs2.next() )
					{
						// A failing row is logged and skipped, so one bad record does not lose the
						// whole list.
						try
						{
							JSONObject result = new JSONObject();

							// getInt turns a SQL NULL id into 0.
							Integer idUser = rs2.getInt( ci.getUsersFieldId() );
							
							result.put( "type", CONTAINER_TYPE_USER );
							result.put( "id", idUser );
							result.put( "name", rs2.getString( ci.getUsersFieldName() ) );

							// Passing false fetches without creating. A user with no ChatUser
							// takes the else path, which reports the UNKNOWN state and looks up
							// history by id alone.
							ChatUser user2 = ci.getChatUser( idUser, false );
							
							if( user2 != null )
							{
								if( ci.showUserStates() )
								{
									result.put( "state", user2.getState().getValue() );
									if( ci.showLastSeen() && user2.getLastAlive() != null )
										result.put( "lastSeen", user2.getLastAliveUTC_ISOString() );
								}

								// The caller's own entry gets no last message or unread count.
								if( chatUser != null && !user2.getId().equals( chatUser.getId() ) )
								{
									ChatMessage msg = chatUser.getLastMessageWith( user2 );
									if( msg != null )
										result.put( "lastMessage", msg.getContent() );

									result.put( "unreadMessages", chatUser.getTotalUnreadMessages( user2 ) );
								}
							}
							else
							{
								if( ci.showUserStates() )
									result.put( "state", ChatUserState.UNKNOWN.toString() );
								
								if( chatUser != null && !idUser.equals( chatUser.getId() ) )
								{
									ChatMessage msg = chatUser.getLastMessageWithUser( idUser );
									if( msg != null )
										result.put( "lastMessage", msg.getContent() );

									result.put( "unreadMessages", chatUser.getTotalUnreadMessagesWithUser( idUser ) );
								}
							}
							
							// Only reports whether a photo exists, as the string "true" or
							// "false"; the bytes are fetched later through a REQUEST_TYPE_IMAGE
							// request.
							if( ci.getUsersFieldPhoto() != null && !ci.getUsersFieldPhoto().isEmpty() )
							{
								String content = "";
								
								// On Oracle the column is read as a Blob and its bytes are turned
								// into a String; other drivers read it with getString. A null or
								// empty value gives "false".
								if( conn.getDriverName().toLowerCase().equals( "oracle" ) )
								{
							        Blob b = rs2.getBlob( ci.getUsersFieldPhoto() );
							        content = (b != null) ? new String( b.getBytes( 1, (int)b.length() ) ) : null;
								}
								else
							        content = rs2.getString( ci.getUsersFieldPhoto() );
							        
								result.put( "photo", (content != null && !content.isEmpty() ? "true" : "false") );
							}

							// append creates the containers array on its first call and adds to it
							// afterwards.
							json.append( "containers", result );
						}
						catch( Exception e )
						{
							logger.error( e );
						}
					}
					DBConnection.close( rs2 );
				}

				// Groups are listed only when both the groups SQL and the membership SQL are
				// configured.
				if( ci.getGroupsSQL() != null && !ci.getGroupsSQL().isEmpty() && ci.getGroupsUsersSQL() != null && !ci.getGroupsUsersSQL().isEmpty() )
				{
					String tableGroups = ci.getGroupsSQLTable();
					String tableGroupsUsers = ci.getGroupsUsersSQLTable();
					
					// Restricts groups to those the caller belongs to. For example, tables GROUPS
					// and MEMBERS with columns ID, GROUP_ID and USER_ID give GROUPS.ID IN (SELECT
					// MEMBERS.GROUP_ID FROM MEMBERS WHERE MEMBERS.USER_ID = ?). The caller's code
					// is the last parameter.
					String sql = data.addSQLCondition( ci.getGroupsSQL(), tableGroups + "." + ci.getGroupsFieldId() + " IN (SELECT " + tableGroupsUsers + "." + ci.getGroupsUsersFieldGroupId() + " FROM " + tableGroupsUsers + " WHERE " + tableGroupsUsers + "." + ci.getGroupsUsersFieldUserId() + " = ?" + ")" );
							
					if( rs != null )
						ps = data.parseParams( sql, rs, action.getRequest() );
					else
						ps = data.parseParams( sql, action.getFormInstance(), action.getRequest() );

					List params = null;
					if( ps instanceof PreparedSQL )
						params = new ArrayList( ps.getValues() );
					else
						params =  new ArrayList();
					
					params.add( user.getCode() );

					rs2 = conn.getResultSet( ps.toString(), params );
					while( rs2.next() )
					{
						try
						{
							JSONObject result = new JSONObject();

							Object idGroup = rs2.getObject( ci.getGroupsFieldId() );
							
							result.put( "type", CONTAINER_TYPE_GROUP );
							result.put( "id", idGroup );
							
							result.put( "name", rs2.getString( ci.getGroupsFieldName() ) );

							if( ci.getGroupsFieldPhoto() != null && !ci.getGroupsFieldPhoto().isEmpty() )
							{
								String content = "";
								
								if( conn.getDriverName().toLowerCase().equals( "oracle" ) )
								{
							        Blob b = rs2.getBlob( ci.getGroupsFieldPhoto() );
							        content = (b != null) ? new String( b.getBytes( 1, (int)b.length() ) ) : null;
								}
								else
							        content = rs2.getString( ci.getGroupsFieldPhoto() );
							        
								result.put( "photo", (content != null && !content.isEmpty() ? "true" : "false") );
							}
							
							// A second query runs for each group listed. Every member id goes into
							// users, and those whose admin column reads true also go into admins.
							String sqlUsers = data.addSQLCondition( ci.getGroupsUsersSQL(), ci.getGroupsUsersFieldGroupId() + " = ?" );
							
							ResultSet rs3 = null;
							PreparedSQL p2 = null;
							if( rs != null )
								p2 = data.parseParams( sqlUsers, rs, action.getRequest() );
							else
								p2 = data.parseParams( sqlUsers, action.getFormInstance(), action.getRequest() );

							List params2 = null;
							if( p2 instanceof PreparedSQL )
								params2 = new ArrayList( p2.getValues() );
							else
								params2 =  new ArrayList();

							params2.add( idGroup );
							
							rs3 = conn.getResultSet( p2.toString(), params2 );
							while( rs3.next() )
							{
								result.append( "users", rs3.getObject( ci.getGroupsUsersFieldUserId() ) );
								if( rs3.getBoolean( ci.getGroupsUsersFieldAdmin() ) )
									result.append( "admins", rs3.getObject( ci.getGroupsUsersFieldUserId() ) );
							}
							DBConnection.close( rs3 );
							
							// Unlike user rows, a group row always receives an unreadMessages
							// entry.
							ChatMessage msg = chatUser.getLastMessageWithGroup( idGroup );
							if( msg != null )
								result.put( "lastMessage", msg.getContent() );

							result.put( "unreadMessages", chatUser.getTotalUnreadMessagesWithGroup( idGroup ) );
							
							json.append( "containers", result );
						}
						catch( Exception e )
						{
							logger.error( e );
						}
					}
					
					DBConnection.close( rs2 );
				}
				
				// These keys are written only after both lists finish. An exception outside the
				// per-row try blocks skips them and sets success false instead.
				json.put( "userCode", user.getCode() );
				json.put( "endpoint", action.getSystem().getChatManager().getEndpoint().getEndName() );
				json.put( "saveHistory", ci.saveHistory() );

				json.put( "success", true );
			}
			catch( Exception e )
			{
				logger.error( e );
				
				// Exception text reaches the client only in debug mode.
				if( Functions.isDebugMode() )
					json.put( "details", e.toString() );

				json.put( "success", false );
			}

			action.writeOutput( "application/json", json.toString() );
		}
		else if( type.equalsIgnoreCase( REQUEST_TYPE_IMAGE ) )
		{
			// Serves an avatar for the user or group whose id is req. An existing cached file is
			// served by redirect. Otherwise the photo column is streamed to the response while
			// also being written to the cache file, so later requests take the redirect.
			String kindCache = isGroup ? "groups" : "users";
			
			File file = ci.getCachedFile( kindCache, req, CACHED_FILE_EXTENSION );
			
			if( file.exists() )
			{
				action.getResponse().sendRedirect( ci.getCachedFilePath( kindCache, req, CACHED_FILE_EXTENSION, false ) );
			}
			else
			{
				action.getResponse().setContentType( CACHED_FILE_MIME_TYPE );

				if( (isGroup && ci.getGroupsSQL() != null  && !ci.getGroupsSQL().isEmpty()) || (isUser && ci.getUsersSQL() != null && !ci.getUsersSQL().isEmpty()) )
				{
					// Selects only the photo column by id, from the main table of the configured
					// groups or users SQL.
					String sql = "SELECT " + (isGroup ? ci.getGroupsFieldPhoto() : ci.getUsersFieldPhoto()) + " FROM " + WFRData.getMainTable( isGroup ? ci.getGroupsSQL() : ci.getUsersSQL() ) + " WHERE " + (isGroup ? ci.getGroupsFieldId() : ci.getUsersFieldId()) + " = ?";
							
					ResultSet rs2 = null;
					PreparedSQL p = null;
					if( rs != null )
						p = data.parseParams( sql, rs, action.getRequest() );
					else
						p = data.parseParams( sql, action.getFormInstance(), action.getRequest() );

					// Values from parseParams are not used here. The single placeholder receives
					// req parsed as an int, so a non-numeric req throws NumberFormatException.
					List params =  new ArrayList();
					params.add( Integer.parseInt( req ) );

					rs2 = conn.getResultSet( p.toString(), params );
					if( rs2.next() )
					{
						InputStream is = rs2.getBinaryStream( isGroup ? ci.getGroupsFieldPhoto() : ci.getUsersFieldPhoto() );

						if( is != null )
						{
							OutputStream outs = null;
							FileOutputStream fos = null;
							try
							{
								// Failure to open the cache file or the response stream is only
								// logged, and copying continues to whichever target is available.
								fos = new FileOutputStream( file );
							}
							catch( Exception e )
							{
								logger.error( e );
							}

							try
							{
								outs = (action.getOutputStream() != null) ? action.getOutputStream() : response.getOutputStream();
							}
							catch( Exception e )
							{
								logger.error( e );
							}

							try
							{
								byte[] buff = new byte[1024];
								int lidos = 0, totalLidos = 0;

								// Copies in chunks of up to 1024 bytes to both targets, and
								// totalLidos ends as the byte count; for example, reads of 1024,
								// 1024 and 452 bytes give a Content-Length of 2500.
								while( (lidos = is.read( buff )) >= 0 )
								{
									if( outs != null )
										outs.write( buff, 0, lidos );
									if( fos != null )
										fos.write( buff, 0, lidos );
									totalLidos += lidos;
								}
								if( outs != null )
									action.getResponse().setContentLength( totalLidos );
							}
							finally
							{
								is.close();

								if( outs != null )
								{
									outs.flush();
									outs.close();
								}
								
								if( fos != null )
								{
									fos.flush();
									fos.close();
								}
							}
							
							// When no response stream was available but the cache file was
							// written, the client is redirected to the cached file.
							if( outs == null && fos != null )
								action.getResponse().sendRedirect( ci.getCachedFilePath( kindCache, req, CACHED_FILE_EXTENSION, false ) );
						}
					}

					DBConnection.close( rs2 );
				}
			}
		}
		else if( type.equalsIgnoreCase( REQUEST_TYPE_MESSAGE ) )
		{
			// Returns nothing when req is empty or history saving is off. Otherwise it returns up
			// to getLoadedMessagesAmount messages, newest first. These are either the latest page
			// or the page older or newer than the message whose id is in the message parameter.
			if( req == null || req.isEmpty() ) return;

			if( ci == null || !ci.saveHistory() )
				return;
			
			JSONObject json = new JSONObject();

			PreparedSQL ps2 = null;
			
			List params2 = new ArrayList();
			
			// getAppend4MetaData gives a driver-specific fragment that is rewritten with the page
			// size N. On MySQL "0,0" becomes "0,N", on Oracle every "1" becomes N+1, and otherwise
			// every "0" becomes N. With N = 20 the Oracle case writes 21.
			String modify = conn.getAppend4MetaData();
			String append = null;
			if( conn.getDriverName().toLowerCase().equals( "mysql" ) )
				append = modify.replaceAll( "0,0", "0," + ci.getLoadedMessagesAmount() + "" );
			else if( conn.getDriverName().toLowerCase().equals( "oracle" ) )
				append = modify.replaceAll( "1", (ci.getLoadedMessagesAmount() + 1) + "" );
			else
				append = modify.replaceAll( "0", ci.getLoadedMessagesAmount() + "" );
				
			if( isUser )
			{
				Integer idUser = Integer.parseInt( req );
				String lastId = action.getParameter( "message" );
				// When a message id is given, paging is relative to that message's date. A
				// direction that is absent, empty or "0" selects older messages with <, and any
				// other value selects newer ones with >.
				if( lastId != null && !lastId.isEmpty() )
				{
					String direction = action.getParameter( "direction" );
					
					// Matches messages sent either way between the two users. The values added
					// below follow the placeholders: other user, caller, caller, other user, and
					// then the message id for the date subquery.
					String sql = data.addSQLCondition( WFRData.removeOrderBy( ci.getHistorySQL() ), "((" + ci.getHistoryFieldFrom() + " = ? AND " + ci.getHistoryFieldDestination() + " = ?) OR (" + ci.getHistoryFieldFrom() + " = ? AND " + ci.getHistoryFieldDestination() + " = ?)) AND " + ci.getHistoryFieldDate() + ((direction != null && !direction.isEmpty() && !direction.equalsIgnoreCase( "0" )) ? " > " : " < ") + "(SELECT MAX(" + ci.getHistoryFieldDate() + ") FROM " + ci.getHistorySQLTable() + " WHERE " + ci.getHistoryFieldId() + " = ?)" ) + " ORDER BY " + ci.getHistoryFieldDate() + " DESC " ;
					// modifySQL receives the three driver fragments, each with its zeros replaced
					// by the page size.
					sql = WFRData.modifySQL( sql, conn.getModify4MetaData().replaceAll( "0", ci.getLoadedMessagesAmount() + "" ), append, conn.getInsert4MeataData().replaceAll( "0", ci.getLoadedMessagesAmount() + "" ) );
					
					if( rs != null )
						ps2 = data.parseParams( sql, rs, action.getRequest() );
					else
						ps2 = data.parseParams( sql, action.getFormInstance(), action.getRequest() );

					// params2 keeps its empty list when parsing does not yield a PreparedSQL.
					if( ps2 instanceof PreparedSQL )
						params2 = new ArrayList( ps2.getValues() );
					
					params2.add( idUser );
					params2.add( chatUser.getId() );
					params2.add( chatUser.getId() );
					params2.add( idUser );
					params2.add( lastId );
				}
				else
				{
					String sql = data.addSQLCondition( WFRData.removeOrderBy( ci.getHistorySQL() ), "((" + ci.getHistoryFieldFrom() + " = ? AND " + ci.getHistoryFieldDestination() + " = ?) OR (" + ci.getHistoryFieldFrom() + " = ? AND " + ci.getHistoryFieldDestination() + " = ?))" ) + " ORDER BY " + ci.getHistoryFieldDate() + " DESC " ;
					sql = WFRData.modifySQL( sql, conn.getModify4MetaData().replaceAll( "0", ci.getLoadedMessagesAmount() + "" ), append, conn.getInsert4MeataData().replaceAll( "0", ci.getLoadedMessagesAmount() + "" ) );
					
					if( rs != null )
						ps2 = data.parseParams( sql, rs, action.getRequest() );
					else
						ps2 = data.parseParams( sql, action.getFormInstance(), action.getRequest() );

					if( ps2 instanceof PreparedSQL )
						params2 = new ArrayList( ps2.getValues() );

					params2.add( idUser );
					params2.add( chatUser.getId() );
					params2.add( chatUser.getId() );
					params2.add( idUser );
				}
			}
			else if( isGroup )
			{
				Integer group = Integer.parseInt( req );
				// Group history is read only for members; for a caller who is not a member, no
				// query is built.
				if( isUserInGroup( ci, action, conn, user.getCode(), group, false ) )
				{
					String lastId = action.getParameter( "message" );
					if( lastId != null && !lastId.isEmpty() )
					{
						String direction = action.getParameter( "direction" );
					
						// Uses the same direction rule as the user case; the values are the group
						// id and then the message id.
						String sql = data.addSQLCondition( WFRData.removeOrderBy( ci.getHistorySQL() ), ci.getHistoryFieldGroup() + " = ? AND " + ci.getHistoryFieldDate() + ((direction != null && !direction.isEmpty() && !direction.equalsIgnoreCase( "0" )) ? " > " : " < ") + "(SELECT MAX(" + ci.getHistoryFieldDate() + ") FROM " + ci.getHistorySQLTable() + " WHERE " + ci.getHistoryFieldId() + " = ?)" ) + " ORDER BY " + ci.getHistoryFieldDate() + " DESC " ;
						sql = WFRData.modifySQL( sql, conn.getModify4MetaData().replaceAll( "0", ci.getLoadedMessagesAmount() + "" ), append, conn.getInsert4MeataData().replaceAll( "0", ci.getLoadedMessagesAmount() + "" ) );
						
						if( rs != null )
							ps2 = data.parseParams( sql, rs, action.getRequest() );
						else
							ps2 = data.parseParams( sql, action.getFormInstance(), action.getRequest() );

						if( ps2 instanceof PreparedSQL )
							params2 = new ArrayList( ps2.getValues() );

						params2.add( group );
						params2.add( lastId );
					}
					else
					{
						String sql = data.addSQLCondition( WFRData.removeOrderBy( ci.getHistorySQL() ), ci.getHistoryFieldGroup() + " = ?" ) + " ORDER BY " + ci.getHistoryFieldDate() + " DESC " ;
						sql = WFRData.modifySQL( sql, conn.getModify4MetaData().replaceAll( "0", ci.getLoadedMessagesAmount() + "" ), append, conn.getInsert4MeataData().replaceAll( "0", ci.getLoadedMessagesAmount() + "" ) );
						
						if( rs != null )
							ps2 = data.parseParams( sql, rs, action.getRequest() );
						else
							ps2 = data.parseParams( sql, action.getFormInstance(), action.getRequest() );

						if( ps2 instanceof PreparedSQL )
							params2 = new ArrayList( ps2.getValues() );

						params2.add( group );
					}
				}
			}

			JSONArray messages = new JSONArray();
			
			ResultSet rs2 = null;

			// Any failure while running the query, including one where no query was built, is
			// logged and reported as success false.
			try
			{
				rs2 = conn.getResultSet( ps2.toString(), params2 );
				
				while( rs2.next() )
				{
					// Each row becomes a ChatMessage, and only its content is returned, in the
					// query's newest-first order.
					ChatMessage msg = ChatMessage.createMessageFromResultSet( ci, rs2, null );
					messages.put( msg.getContent() );
				}
			}
			catch( Exception e )
			{
				logger.error( e );

				if( Functions.isDebugMode() )
					json.put( "details", e.toString() );

				json.put( "success", false );
			}
			finally
			{
				if( rs2 != null )
					DBConnection.close( rs2 );
			}

			// An empty page is sent as the string "false" instead of an empty array. success is
			// only written when the query fails.
			if( messages.length() == 0 )
				json.put( "messages", "false" );
			else
				json.put( "messages", messages );
			
			action.writeOutput( "application/json", json.toString() );
		}
		else if( type.equalsIgnoreCase( REQUEST_TYPE_GROUP ) )
		{
			// json starts with success false, so any path that never sets it reports failure. An
			// empty req creates a group. Otherwise req is the group id, and typeAction picks edit,
			// add, remove, delete, setAdmin, unsetAdmin or exit.
			JSONObject json = new JSONObject();
			json.put( "success", false );

			try
			{
				if( req == null || req.isEmpty() )
				{
					// When a groups form is configured, meaning not blank and not "0", creation is
					// handed to that form. The client receives the command that opens it, and
					// nothing is inserted here.
					if( ci.getGroupsForm() != null && !ci.getGroupsForm().trim().isEmpty() && !ci.getGroupsForm().equals( "0" ) )
					{
						String command = HTMLForm.getFormOpenCommand( action.getSystem().getForm( ci.getGroupsForm(), data.connection() ), null, 1 );
						
						json.put( "command", command );
						json.put( "success", true );
						
						action.writeOutput( "application/json", json.toString() );
						return;
					}
					else
					{
						// Creating a group inline needs a non-blank name and at least one id in
						// users[]; when either is missing, param names the missing field.
						String sName = action.getParameter( "name" );
						String sPhoto = action.getParameter( "photo" );

						String[] sUsers = action.getRequest().getParameterValues( "users[]" );
						
						if( sName == null || sName.trim().isEmpty() )
						{
							json.put( "param", "name" );
						}
						else if( sUsers == null || sUsers.length == 0 )
						{
							json.put( "param", "users" );
						}
						else
						{
							PreparedStatement pst = null;
							
							String sql = null;
							List params = null;
	
							// Under an ISO-8859-1 charset, the name and photo are rebuilt by
							// decoding their ISO-8859-1 bytes as UTF-8.
							if( Settings.CHARSET.equalsIgnoreCase("iso-8859-1") )
							{
								sName = new String( sName.getBytes(Settings.CHARSET), "UTF-8");
								if( sPhoto != null )
									sPhoto = new String( sPhoto.getBytes(Settings.CHARSET), "UTF-8");
							}
							
							String tableGroups = ci.getGroupsSQLTable();
							
							Object idGroup = null;
							boolean ok = true;
							
							params = new ArrayList();
							// Interbase and Firebird take the id from a generator and insert it
							// together with the name. Other drivers insert only the name and get
							// the new id back from execInsertStatement.
							if( conn.getDriverName() != null && (conn.getDriverName().toLowerCase().contains("interbase") || conn.getDriverName().toLowerCase().contains("firebird")) )
							{
								idGroup = conn.getGenID( ci.getGroupsFieldIdGenerator(), ci.getGroupsFieldId(), tableGroups );
								
								params.add( idGroup );
								params.add( sName.trim() );
								
								try
								{
									conn.startTransaction();
	
									sql = "INSERT INTO " + tableGroups + "(" + ci.getGroupsFieldId() + ", " + ci.getGroupsFieldName() + ") VALUES (?, ?)";
	
									pst = conn.getPreparedStatement( sql );
									Functions.setParams( pst, params );
									conn.execStatement( pst );
	
									conn.commitTransaction();
								}
								catch( Exception e )
								{
									try
									{
										conn.rollbackTransaction();
									}
									catch( Exception e2 )
									{
										logger.error( e2 );
									}
	
									logger.error( e );
	
									if( Functions.isDebugMode() )
										json.put( "details", e.toString() );
	
									json.put( "success", false );
									// Rethrowing skips every membership insert, and the outer
									// catch writes the failure response.
									throw e;
								}
								finally
								{
									if( pst != null )
										DBConnection.close( pst );
								}
							}
							else
							{
								params.add( sName.trim() );

								sql = "INSERT INTO " + tableGroups + "(" + ci.getGroupsFieldName() + ") VALUES (?)";

								idGroup = conn.execInsertStatement( sql, tableGroups, ci.getGroupsFieldId(), params, null );
							}

							// The creator is inserted first, with the admin column true.
							params.clear();
							params.add( idGroup );
							params.add( user.getCode() );
							params.add( true );
	
							try
							{
								conn.startTransaction();
	
								sql = "INSERT INTO " + ci.getGroupsUsersSQLTable() + "(" + ci.getGroupsUsersFieldGroupId() + ", " + ci.getGroupsUsersFieldUserId() + ", " + ci.getGroupsUsersFieldAdmin() + ") VALUES (?, ?, ?)";
	
								pst = conn.getPreparedStatement( sql );
								Functions.setParams( pst, params );
								conn.execStatement( pst );
	
								conn.commitTransaction();
							}
							catch( Exception e )
							{
								try
								{
									conn.rollbackTransaction();
								}
								catch( Exception e2 )
								{
									logger.error( e2 );
								}
	
								logger.error( e );
	
								if( Functions.isDebugMode() )
									json.put( "details", e.toString() );
	
								json.put( "success", false );
								ok = false;
							}
							finally
							{
								if( pst != null )
									DBConnection.close( pst );
							}

							// Members from users[] are inserted one at a time with admin false,
							// each in its own transaction. The list is reused, and only the user
							// at index 1 changes. A failed insert sets ok false, but the loop
							// continues. An id that is not a number throws out of the whole
							// branch.
							params.clear();
							params.add( idGroup );
							params.add( null );
							params.add( false );
							
							for( String userId : sUsers )
							{
								Integer idUser = Integer.parseInt( userId );
								params.set( 1, idUser );
								
								try
								{
									conn.startTransaction();
		
									sql = "INSERT INTO " + ci.getGroupsUsersSQLTable() + "(" + ci.getGroupsUsersFieldGroupId() + ", " + ci.getGroupsUsersFieldUserId() + ", " + ci.getGroupsUsersFieldAdmin() + ") VALUES (?, ?, ?)";
		
									pst = conn.getPreparedStatement( sql );
									Functions.setParams( pst, params );
									conn.execStatement( pst );
		
									conn.commitTransaction();
								}
								catch( Exception e )
								{
									try
									{
										conn.rollbackTransaction();
									}
									catch( Exception e2 )
									{
										logger.error( e2 );
									}
		
									logger.error( e );
		
									if( Functions.isDebugMode() )
										json.put( "details", e.toString() );
		
									json.put( "success", false );
									ok = false;
								}
								finally
								{
									if( pst != null )
										DBConnection.close( pst );
								}
								
								// Users with a live ChatUser are sent an "update" action request.
								ChatUser user2 = ci.getChatUser( idUser, false );
								if( user2 != null )
									action.getSystem().getChatManager().sendActionRequest( user2, "update" );
							}

							// The photo is applied after the memberships; an empty or rejected
							// name leaves the group without one.
							updateGroupPhoto( ci, action, conn, idGroup, sPhoto, false );
							
							json.put( "success", ok );
						}
					}
				}
				else
				{
					if( isGroup )
					{
						List params = new ArrayList();
						Integer idGroup = Integer.parseInt( req );

						// Administrators may run every typeAction. Plain members fall to the next
						// branch, where only exit is handled, and anyone else gets
						// ERROR_NOT_A_GROUP_ADMINISTRATOR.
						if( isUserInGroup( ci, action, conn, user.getCode(), idGroup, true ) )
						{
							String typeAction = action.getParameter( "typeAction" );

							if( typeAction.equalsIgnoreCase( "edit" ) )
							{
								if( ci.getGroupsForm() != null && !ci.getGroupsForm().trim().isEmpty() && !ci.getGroupsForm().equals( "0" ) )
								{
									// Record key handed to the groups form in the shape
									// column=id@long; for example, ID=15@long for group 15 with id
									// column ID.
									String key = ci.getGroupsFieldId() + "=" + req + "@long";
									String command = HTMLForm.getFormOpenCommand( action.getSystem().getForm( ci.getGroupsForm(), data.connection() ), key, 2 );
									
									json.put( "command", command );
									json.put( "success", true );
									
									action.writeOutput( "application/json", json.toString() );
									return;
								}
								else
								{
									String sName = action.getParameter( "name" );
									String sPhoto = action.getParameter( "photo" );
		
									if( Settings.CHARSET.equalsIgnoreCase("iso-8859-1") )
									{
										if( sName != null )
											sName = new String( sName.getBytes(Settings.CHARSET), "UTF-8");
										if( sPhoto != null )
											sPhoto = new String( sPhoto.getBytes(Settings.CHARSET), "UTF-8");
									}
									
									params.add( idGroup );
									
									if( sName == null || sName.trim().isEmpty() )
									{
										json.put( "param", "name" );
									}
									else
									{
										PreparedStatement pst = null;
										
										try
										{
											conn.startTransaction();
											
											pst = conn.getPreparedStatement( "UPDATE " + ci.getGroupsSQLTable() + " SET " + ci.getGroupsFieldName() + " = ? WHERE " + ci.getGroupsFieldId() + " = ?" );
											pst.setObject( 1, sName );
											pst.setObject( 2, idGroup );
											conn.execStatement( pst );
											
											conn.commitTransaction();
											
											// Photo changes run after the name commit. "false"
											// removes the photo, any other value is taken as an
											// upload file name, and an absent or empty value
											// leaves the photo as it is.
											if( sPhoto != null && !sPhoto.isEmpty() )
												updateGroupPhoto( ci, action, conn, idGroup, sPhoto, sPhoto.equalsIgnoreCase( "false" ) );

											json.put( "success", true );
										}
										catch( Exception e )
										{
											try
											{
												conn.rollbackTransaction();
											}
											catch( Exception e2 )
											{
												logger.error( e2 );
											}
		
											logger.error( e );
		
											if( Functions.isDebugMode() )
												json.put( "details", e.toString() );
		
											json.put( "success", false );
										}
										finally
										{
											if( pst != null )
												DBConnection.close( pst );
										}
									}
								}
							}
							else if( typeAction.equalsIgnoreCase( "add" ) || typeAction.equalsIgnoreCase( "remove" ) )
							{
								String[] sUsers = action.getRequest().getParameterValues( "users[]" );
								// Membership is checked for each id, so adding an existing member
								// or removing a non-member is skipped without error.
								Boolean add = typeAction.equalsIgnoreCase( "add" ) ? true : false;
								boolean ok = true;

								params.clear();
								params.add( idGroup );
								params.add( null );
								
								if( sUsers == null || sUsers.length == 0 )
								{
									json.put( "success", false );
								}
								else
								{
									String sql = ci.getGroupsUsersSQLTable();
									
									for( String userId : sUsers )
									{
										Integer idUser = Integer.parseInt( userId );
										Boolean alreadyInGroup = isUserInGroup( ci, action, conn, idUser, idGroup, false );
										
										if( add && alreadyInGroup || !add && !alreadyInGroup )
											continue;

										params.set( 1, idUser );
										
										PreparedStatement pst = null;
										
										try
										{
											conn.startTransaction();
											
											// New members get only the group and user columns, so
											// the admin column takes its table default.
											if( add )
												pst = conn.getPreparedStatement( "INSERT INTO " + sql + "(" + ci.getGroupsUsersFieldGroupId() + ", " + ci.getGroupsUsersFieldUserId() + ") VALUES (?, ?)" );
											else
												pst = conn.getPreparedStatement( "DELETE FROM " + sql + " WHERE " + ci.getGroupsUsersFieldGroupId() + " = ? AND " + ci.getGroupsUsersFieldUserId() + " = ?" );

											Functions.setParams( pst, params );
											conn.execStatement( pst );
	
											conn.commitTransaction();
										}
										catch( Exception e )
										{
											try
											{
												conn.rollbackTransaction();
											}
											catch( Exception e2 )
											{
												logger.error( e2 );
											}
	
											logger.error( e );
	
											if( Functions.isDebugMode() )
												json.put( "details", e.toString() );
	
											json.put( "success", false );
											ok = false;
										}
										finally
										{
											if( pst != null )
												DBConnection.close( pst );
										}
									}
									
									json.put( "success", ok );
								}
							}
							else if( typeAction.equalsIgnoreCase( "delete" ) )
							{
								// Deletes history, memberships and then the group row inside one
								// transaction, so dependent rows go before the group. On success
								// the in-memory ChatGroup is removed as well.
								String sGroups = ci.getGroupsSQLTable();
								String sGroupsUsers = ci.getGroupsUsersSQLTable();
								String sHistory = ci.getHistorySQLTable();
								boolean ok = true;
								
								params.clear();
								params.add( idGroup );

								PreparedStatement pst = null;
								try
								{
									conn.startTransaction();
									
									pst = conn.getPreparedStatement( "DELETE FROM " + sHistory + " WHERE " + ci.getHistoryFieldGroup() + " = ?" );
									Functions.setParams( pst, params );
									conn.execStatement( pst );
									DBConnection.close( pst );

									pst = conn.getPreparedStatement( "DELETE FROM " + sGroupsUsers + " WHERE " + ci.getGroupsUsersFieldGroupId() + " = ?" );
									Functions.setParams( pst, params );
									conn.execStatement( pst );
									DBConnection.close( pst );

									pst = conn.getPreparedStatement( "DELETE FROM " + sGroups + " WHERE " + ci.getGroupsFieldId() + " = ?" );
									Functions.setParams( pst, params );
									conn.execStatement( pst );
									DBConnection.close( pst );
									
									conn.commitTransaction();
								}
								catch( Exception e )
								{
									try
									{
										conn.rollbackTransaction();
									}
									catch( Exception e2 )
									{
										logger.error( e2 );
									}
	
									logger.error( e );
	
									if( Functions.isDebugMode() )
										json.put( "details", e.toString() );
	
									json.put( "success", false );
									ok = false;
								}
								finally
								{
									if( pst != null )
										DBConnection.close( pst );
								}
								
								if( ok )
									ci.removeChatGroup( idGroup );
								
								json.put( "success", ok );
							}
							else if( typeAction.equalsIgnoreCase( "setAdmin" ) || typeAction.equalsIgnoreCase( "unsetAdmin" ) )
							{
								String[] sUsers = action.getRequest().getParameterValues( "users[]" );
								Boolean set = typeAction.equalsIgnoreCase( "setAdmin" ) ? true : false;
								boolean ok = true;

								params.clear();
								// Values follow the UPDATE placeholders: admin flag, group id, and
								// then the user id, which is replaced at index 2 on each pass. Ids
								// that are not members are skipped.
								params.add( set );
								params.add( idGroup );
								params.add( null );
								
								if( sUsers == null || sUsers.length == 0 )
								{
									json.put( "success", false );
								}
								else
								{
									String sql = ci.getGroupsUsersSQLTable();
									
									for( String userId : sUsers )
									{
										Integer idUser = Integer.parseInt( userId );
										
										if( !isUserInGroup( ci, action, conn, idUser, idGroup, false ) )
											continue;

										params.set( 2, idUser );
										
										PreparedStatement pst = null;
										
										try
										{
											conn.startTransaction();
											
											pst = conn.getPreparedStatement( "UPDATE " + sql + " SET " + ci.getGroupsUsersFieldAdmin() + " = ? WHERE " + ci.getGroupsUsersFieldGroupId() + " = ? AND " + ci.getGroupsUsersFieldUserId() + " = ?" );

											Functions.setParams( pst, params );
											conn.execStatement( pst );
	
											conn.commitTransaction();
										}
										catch( Exception e )
										{
											try
											{
												conn.rollbackTransaction();
											}
											catch( Exception e2 )
											{
												logger.error( e2 );
											}
	
											logger.error( e );
	
											if( Functions.isDebugMode() )
												json.put( "details", e.toString() );
	
											json.put( "success", false );
											ok = false;
										}
										finally
										{
											if( pst != null )
												DBConnection.close( pst );
										}
									}
									
									json.put( "success", ok );
								}
							}
							else if( typeAction.equalsIgnoreCase( "exit" ) )
							{
								// An administrator leaving removes only their own membership row;
								// the group and other admins stay.
								String sql = ci.getGroupsUsersSQLTable();
								params.clear();
								params.add( idGroup );
								params.add( user.getCode() );
								
								PreparedStatement pst = null;
								
								try
								{
									conn.startTransaction();
									
									pst = conn.getPreparedStatement( "DELETE FROM " + sql + " WHERE " + ci.getGroupsUsersFieldGroupId() + " = ? AND " + ci.getGroupsUsersFieldUserId() + " = ?" );

									Functions.setParams( pst, params );
									conn.execStatement( pst );
	
									conn.commitTransaction();
									
									json.put( "success", true );
								}
								catch( Exception e )
								{
									try
									{
										conn.rollbackTransaction();
									}
									catch( Exception e2 )
									{
										logger.error( e2 );
									}
	
									logger.error( e );
	
									if( Functions.isDebugMode() )
										json.put( "details", e.toString() );
	
									json.put( "success", false );
								}
								finally
								{
									if( pst != null )
										DBConnection.close( pst );
								}
							}

							// After any administrator action, a ChatGroup still held by the
							// instance has its cache refreshed and is sent an "update" request
							// with the caller's code. After a delete, removeChatGroup has already
							// dropped it, so this step is skipped.
							ChatGroup group = ci.getChatGroup( idGroup, false );
							if( group != null )
							{
								group.updateCache();
								action.getSystem().getChatManager().sendActionRequest( group, user.getCode(), "update" );
							}
						}
						else if( isUserInGroup( ci, action, conn, user.getCode(), idGroup, false ) )
						{
							String typeAction = action.getParameter( "typeAction" );
							
							// A plain member can only leave. Any other typeAction changes nothing
							// and leaves success false, yet still triggers the refresh below.
							if( typeAction.equalsIgnoreCase( "exit" ) )
							{
								String sql = ci.getGroupsUsersSQLTable();
								params.clear();
								params.add( idGroup );
								params.add( user.getCode() );
								
								PreparedStatement pst = null;
								
								try
								{
									conn.startTransaction();
									
									pst = conn.getPreparedStatement( "DELETE FROM " + sql + " WHERE " + ci.getGroupsUsersFieldGroupId() + " = ? AND " + ci.getGroupsUsersFieldUserId() + " = ?" );

									Functions.setParams( pst, params );
									conn.execStatement( pst );
	
									conn.commitTransaction();
									
									json.put( "success", true );
								}
								catch( Exception e )
								{
									try
									{
										conn.rollbackTransaction();
									}
									catch( Exception e2 )
									{
										logger.error( e2 );
									}
	
									logger.error( e );
	
									if( Functions.isDebugMode() )
										json.put( "details", e.toString() );
	
									json.put( "success", false );
								}
								finally
								{
									if( pst != null )
										DBConnection.close( pst );
								}
							}

							ChatGroup group = ci.getChatGroup( idGroup, false );
							if( group != null )
							{
								group.updateCache();
								action.getSystem().getChatManager().sendActionRequest( group, user.getCode(), "update" );
							}
						}
						else
						{
							// The caller is neither administrator nor member.
							json.put( "status", ERROR_NOT_A_GROUP_ADMINISTRATOR );
							json.put( "success", false );
						}
					}
				}
			}
			catch( Exception e )
			{
				logger.error( e );

				if( Functions.isDebugMode() )
					json.put( "details", e.toString() );

				json.put( "success", false );
			}

			action.writeOutput( "application/json", json.toString() );
		}
		else if( type.equalsIgnoreCase( REQUEST_TYPE_ATTACHMENT ) )
		{
			// req is a file name under chat/upload. An empty name, or one containing "..", "/" or
			// "\", gets no response at all, and any other name is redirected to the relative path
			// chat/upload/ followed by req.
			if( req == null || req.isEmpty() ) return;

			if( req.contains( ".." ) || req.contains( "/" ) || req.contains( "\\" ) ) return;
			
			action.getResponse().sendRedirect( "chat/upload/" + req );
		}
	}
}
