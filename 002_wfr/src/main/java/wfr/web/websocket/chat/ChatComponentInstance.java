/*
 * Holds the settings of one chat component instance and reaches its runtime state through a
 * ChatComponentInstanceData. The settings are display flags, limits, and the queries and column
 * names for users, history, groups and group members. The instance looks up or creates ChatUser
 * and ChatGroup objects in that data's maps, sends a message to every user as separate per-user
 * copies, and builds cache paths under a per-instance directory. String setters turn text settings
 * into booleans and ints, with defaults for empty input. endUpdate uses the connection given to
 * setConnection to create a groups id generator and trigger on Firebird or InterBase.
 */
package wfr.web.websocket.chat;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

import org.json.JSONException;

import wfr.database.DBConnection;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class ChatComponentInstance
{
    private static Logger logger = Logger.getLogger(ChatComponentInstance.class);

    /**
     * Separator inside instance ids. getCachedFilePathBase turns each one into a directory
     * separator, so the id "app$chat" caches under cache/app/chat.
     */
    public static final String ID_SEPARATOR = "$";

    private WFRChatManager manager;
    private String id;
    /**
     * Runtime maps for users, groups and pending messages. Every lookup below goes through getData
     * to reach them.
     */
    private ChatComponentInstanceData data;

    private boolean showReadConfirmation;
    private boolean showUserStates;
    private boolean showLastSeen;
    private boolean allowExport;
    private boolean allowSendMedia;
    private boolean allowCreateGroups;
    private String groupsForm;
    /**
     * The String setters fill these with 5000 and 15 when given null or empty text; the int
     * setters store the value as given.
     */
    private int maxMessageLength;
    private int loadedMessagesAmount;

    /**
     * The users query and the names of its id, name and photo columns.
     */
    private String usersSQL;
    private String usersFieldId;
    private String usersFieldName;
    private String usersFieldPhoto;

    /**
     * When set, messages are kept in the history query's table; the history field strings name its
     * columns.
     */
    private boolean saveHistory;
    private String historySQL;
    private String historyFieldId;
    private String historyFieldDate;
    private String historyFieldStatus;
    private String historyFieldFrom;
    private String historyFieldDestination;
    private String historyFieldGroup;
    private String historyFieldContent;
    private String historyFieldMediaId;
    private String historyFieldMediaMimeType;
    private String historyFieldMediaFileName;

    /**
     * A null or empty groups query means groups are not configured, and endUpdate then does
     * nothing.
     */
    private String groupsSQL;
    private String groupsFieldId;
    /**
     * Becomes true once endUpdate has found or created the generator, and nothing here resets it,
     * so each instance checks the database at most once after a success.
     */
    private boolean groupsFieldIdGenSet;
    private String groupsFieldName;
    private String groupsFieldPhoto;

    private String groupsUsersSQL;
    private String groupsUsersFieldGroupId;
    private String groupsUsersFieldUserId;
    private String groupsUsersFieldAdmin;

    /**
     * Null until setConnection is called. endUpdate skips all its work without a connection, and
     * existsGroupsFieldIdGenerator logs the failure and returns false.
     */
    private DBConnection connection;

    public ChatComponentInstance(WFRChatManager chatManager, String id, ChatComponentInstanceData data)
    {
        this.manager = chatManager;
        this.id = id;
        this.data = data;
    }

    /**
     * Returns the user stored under id. When the id is missing and autoCreate is true, it makes a
     * user in DISCONNECTED state with no last-alive time and stores it, so later calls return that
     * same object. The map therefore also holds users that are not connected. When autoCreate is
     * false, a missing id gives null.
     */
    public ChatUser getChatUser(Integer id, Boolean autoCreate)
    {
        ChatUser chatUser = null;

        if (getData().connectedUsers.containsKey(id))
        {
            chatUser = getData().connectedUsers.get(id);
        }
        else if (autoCreate)
        {
            chatUser = new ChatUser(this, id);
            chatUser.setLastAlive(null);
            chatUser.setState(ChatUserState.DISCONNECTED);

            getData().connectedUsers.put(id, chatUser);
        }

        return chatUser;
    }

    /**
     * Works like getChatGroup's user counterpart. updateCache runs before the group is stored, so
     * if it throws, the exception propagates and nothing is added to activeGroups.
     */
    public ChatGroup getChatGroup(Object id, Boolean autoCreate) throws Exception
    {
        ChatGroup chatGroup = null;

        if (getData().activeGroups.containsKey(id))
        {
            chatGroup = getData().activeGroups.get(id);
        }
        else if (autoCreate)
        {
            chatGroup = new ChatGroup(this, id);
            chatGroup.updateCache();

            getData().activeGroups.put(id, chatGroup);
        }

        return chatGroup;
    }

    /**
     * An unknown id leaves activeGroups unchanged.
     */
    public void removeChatGroup(Object id)
    {
        if (getData().activeGroups.containsKey(id))
        {
            getData().activeGroups.remove(id);
        }
    }

    public Collection<ChatUser> getConnectedUsers()
    {
        return getData().getConnectedUsers();
    }

    /**
     * Sends a fresh copy, built from the message content, to each user in connectedUsers. Each
     * copy's id gets "-" plus the user id appended and its destination set to that user, so a copy
     * whose id is m1 reaches user 7 as m1-7. Messages of type connected or disconnected, in any
     * case, are sent only when showUserStates is on.
     */
    public void sendMessageToEveryone(ChatMessage chatMessage) throws JSONException
    {
        for (ChatUser chatUser : getData().connectedUsers.values())
        {
            if (chatMessage.getMessageType().equalsIgnoreCase("connected") || chatMessage.getMessageType().equalsIgnoreCase("disconnected"))
            {
                if (showUserStates())
                {
                    ChatMessage chatMessageAux = new ChatMessage(this, chatMessage.getContent());
                    chatMessageAux.setMessageId(chatMessageAux.getMessageId() + "-" + chatUser.getId());
                    chatMessageAux.setMessageDestination(chatUser.getId());

                    // For a disconnected notice with showLastSeen off, the lastSeen key is dropped
                    // from the copy's content before it is sent.
                    if (chatMessage.getMessageType().equalsIgnoreCase("disconnected") && !showLastSeen())
                    {
                        chatMessageAux.getContent().remove("lastSeen");
                    }

                    chatUser.sendMessage(chatMessageAux);
                }
            }
            else
            {
                ChatMessage chatMessageAux = new ChatMessage(this, chatMessage.getContent());
                chatMessageAux.setMessageId(chatMessageAux.getMessageId() + "-" + chatUser.getId());
                chatMessageAux.setMessageDestination(chatUser.getId());

                chatUser.sendMessage(chatMessageAux);
            }
        }
    }

    public ChatComponentInstanceData getData()
    {
        return data;
    }

    public DBConnection getConnection()
    {
        return connection;
    }

    public void setConnection(DBConnection connection)
    {
        this.connection = connection;
    }

    public WFRChatManager getManager()
    {
        return manager;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public boolean showReadConfirmation()
    {
        return showReadConfirmation;
    }

    public void setShowReadConfirmation(boolean showReadConfirmation)
    {
        this.showReadConfirmation = showReadConfirmation;
    }

    /**
     * This setter and the other boolean String setters give false for null or empty text.
     * Otherwise they use Boolean.parseBoolean, so only "true" in any letter case gives true, and
     * "yes" or "1" give false.
     */
    public void setShowReadConfirmation(String showReadConfirmation)
    {
        this.showReadConfirmation = showReadConfirmation != null && !showReadConfirmation.isEmpty() && Boolean.parseBoolean(showReadConfirmation);
    }

    public boolean showUserStates()
    {
        return showUserStates;
    }

    public void setShowUserStates(boolean showUserStates)
    {
        this.showUserStates = showUserStates;
    }

    public void setShowUserStates(String showUserStates)
    {
        this.showUserStates = showUserStates != null && !showUserStates.isEmpty() && Boolean.parseBoolean(showUserStates);
    }

    public boolean showLastSeen()
    {
        return showLastSeen;
    }

    public void setShowLastSeen(boolean showLastSeen)
    {
        this.showLastSeen = showLastSeen;
    }

    public void setShowLastSeen(String showLastSeen)
    {
        this.showLastSeen = showLastSeen != null && !showLastSeen.isEmpty() && Boolean.parseBoolean(showLastSeen);
    }

    public boolean allowExport()
    {
        return allowExport;
    }

    public void setAllowExport(boolean allowExport)
    {
        this.allowExport = allowExport;
    }

    public void setAllowExport(String allowExport)
    {
        this.allowExport = allowExport != null && !allowExport.isEmpty() && Boolean.parseBoolean(allowExport);
    }

    public boolean allowSendMedia()
    {
        return allowSendMedia;
    }

    public void setAllowSendMedia(boolean allowSendMedia)
    {
        this.allowSendMedia = allowSendMedia;
    }

    public void setAllowSendMedia(String allowSendMedia)
    {
        this.allowSendMedia = allowSendMedia != null && !allowSendMedia.isEmpty() && Boolean.parseBoolean(allowSendMedia);
    }

    public boolean allowCreateGroups()
    {
        return allowCreateGroups;
    }

    public void setAllowCreateGroups(boolean allowCreateGroups)
    {
        this.allowCreateGroups = allowCreateGroups;
    }

    public void setAllowCreateGroups(String allowCreateGroups)
    {
        this.allowCreateGroups = allowCreateGroups != null && !allowCreateGroups.isEmpty() && Boolean.parseBoolean(allowCreateGroups);
    }

    public String getGroupsForm()
    {
        return groupsForm;
    }

    public void setGroupsForm(String groupsForm)
    {
        this.groupsForm = groupsForm;
    }

    public int getMaxMessageLength()
    {
        return maxMessageLength;
    }

    public void setMaxMessageLength(int maxMessageLength)
    {
        this.maxMessageLength = maxMessageLength;
    }

    /**
     * Non-empty text goes straight to Integer.parseInt, so "abc" or " 100" with a space throws
     * NumberFormatException, and the previous value is kept.
     */
    public void setMaxMessageLength(String maxMessageLength)
    {
        this.maxMessageLength = maxMessageLength != null && !maxMessageLength.isEmpty() ? Integer.parseInt(maxMessageLength) : 5000;
    }

    public int getLoadedMessagesAmount()
    {
        return loadedMessagesAmount;
    }

    public void setLoadedMessagesAmount(int loadedMessagesAmount)
    {
        this.loadedMessagesAmount = loadedMessagesAmount;
    }

    public void setLoadedMessagesAmount(String loadedMessagesAmount)
    {
        // Same parsing as setMaxMessageLength, with 15 as the default for null or empty text.
        this.loadedMessagesAmount = loadedMessagesAmount != null && !loadedMessagesAmount.isEmpty() ? Integer.parseInt(loadedMessagesAmount) : 15;
    }

    public String getUsersSQL()
    {
        return usersSQL;
    }

    public String getUsersSQLTable()
    {
        return WFRData.getMainTable(getUsersSQL());
    }

    public void setUsersSQL(String usersSQL)
    {
        this.usersSQL = usersSQL;
    }

    public String getUsersFieldId()
    {
        return usersFieldId;
    }

    public void setUsersFieldId(String usersFieldId)
    {
        this.usersFieldId = usersFieldId;
    }

    public String getUsersFieldName()
    {
        return usersFieldName;
    }

    public void setUsersFieldName(String usersFieldName)
    {
        this.usersFieldName = usersFieldName;
    }

    public String getUsersFieldPhoto()
    {
        return usersFieldPhoto;
    }

    public void setUsersFieldPhoto(String usersFieldPhoto)
    {
        this.usersFieldPhoto = usersFieldPhoto;
    }

    public boolean saveHistory()
    {
        return saveHistory;
    }

    public void setSaveHistory(boolean saveHistory)
    {
        this.saveHistory = saveHistory;
    }

    public void setSaveHistory(String saveHistory)
    {
        this.saveHistory = saveHistory != null && !saveHistory.isEmpty() && Boolean.parseBoolean(saveHistory);
    }

    public String getHistorySQL()
    {
        return historySQL;
    }

    public String getHistorySQLTable()
    {
        return WFRData.getMainTable(getHistorySQL());
    }

    public void setHistorySQL(String historySQL)
    {
        this.historySQL = historySQL;
    }

    public String getHistoryFieldId()
    {
        return historyFieldId;
    }

    public void setHistoryFieldId(String historyFieldId)
    {
        this.historyFieldId = historyFieldId;
    }

    public String getHistoryFieldDate()
    {
        return historyFieldDate;
    }

    public void setHistoryFieldDate(String historyFieldDate)
    {
        this.historyFieldDate = historyFieldDate;
    }

    public String getHistoryFieldStatus()
    {
        return historyFieldStatus;
    }

    public void setHistoryFieldStatus(String historyFieldStatus)
    {
        this.historyFieldStatus = historyFieldStatus;
    }

    public String getHistoryFieldFrom()
    {
        return historyFieldFrom;
    }

    public void setHistoryFieldFrom(String historyFieldFrom)
    {
        this.historyFieldFrom = historyFieldFrom;
    }

    public String getHistoryFieldDestination()
    {
        return historyFieldDestination;
    }

    public void setHistoryFieldDestination(String historyFieldDestination)
    {
        this.historyFieldDestination = historyFieldDestination;
    }

    public String getHistoryFieldGroup()
    {
        return historyFieldGroup;
    }

    public void setHistoryFieldGroup(String historyFieldGroup)
    {
        this.historyFieldGroup = historyFieldGroup;
    }

    /**
     * A null or empty column name counts as absent; hasHistoryFieldMedia and hasGroupsSQL apply
     * the same test.
     */
    public boolean hasHistoryFieldGroup()
    {
        return this.getHistoryFieldGroup() != null && !this.getHistoryFieldGroup().isEmpty();
    }

    public String getHistoryFieldContent()
    {
        return historyFieldContent;
    }

    public void setHistoryFieldContent(String historyFieldContent)
    {
        this.historyFieldContent = historyFieldContent;
    }

    public String getHistoryFieldMediaId()
    {
        return historyFieldMediaId;
    }

    public boolean hasHistoryFieldMedia()
    {
        return this.getHistoryFieldMediaId() != null && !this.getHistoryFieldMediaId().isEmpty();
    }

    public void setHistoryFieldMediaId(String historyFieldMediaId)
    {
        this.historyFieldMediaId = historyFieldMediaId;
    }

    public String getHistoryFieldMediaMimeType()
    {
        return historyFieldMediaMimeType;
    }

    public void setHistoryFieldMediaMimeType(String historyFieldMediaMimeType)
    {
        this.historyFieldMediaMimeType = historyFieldMediaMimeType;
    }

    public String getHistoryFieldMediaFileName()
    {
        return historyFieldMediaFileName;
    }

    public void setHistoryFieldMediaFileName(String historyFieldMediaFileName)
    {
        this.historyFieldMediaFileName = historyFieldMediaFileName;
    }

    public String getGroupsSQL()
    {
        return groupsSQL;
    }

    public boolean hasGroupsSQL()
    {
        return this.getGroupsSQL() != null && !this.getGroupsSQL().isEmpty();
    }

    public String getGroupsSQLTable()
    {
        return WFRData.getMainTable(getGroupsSQL());
    }

    public String getGroupsSQLTrigger()
    {
        // Example: a groups table of " chat_groups " gives the trigger name
        // CHAT_GROUPS_B_I_TRIGGER.
        return this.getGroupsSQLTable().trim().toUpperCase() + "_B_I_TRIGGER";
    }

    public void setGroupsSQL(String groupsSQL)
    {
        this.groupsSQL = groupsSQL;
    }

    public String getGroupsFieldId()
    {
        return groupsFieldId;
    }

    public String getGroupsFieldIdGenerator()
    {
        // Example: table chat_groups with id field "id" gives CHAT_GROUPS_ID_GEN. Upper case
        // matches how Firebird stores unquoted names, and that stored form is the one the
        // RDB$GENERATORS lookup compares against.
        return this.getGroupsSQLTable().trim().toUpperCase() + "_" + this.getGroupsFieldId().trim().toUpperCase() + "_GEN";
    }

    /**
     * Looks up the generator name in Firebird's system table and returns true when a row exists.
     * Any exception, including a missing connection, is logged and gives false, which endUpdate
     * treats as meaning the generator must be created. The finally block closes the statement and
     * result set, even after the early return.
     */
    public Boolean existsGroupsFieldIdGenerator()
    {
        Boolean result = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = this.getConnection().getPreparedStatement("SELECT RDB$GENERATOR_NAME FROM RDB$GENERATORS WHERE RDB$GENERATOR_NAME = ?");
            stmt.setString(1, this.getGroupsFieldIdGenerator());

            rs = stmt.executeQuery();
            return rs.next();
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        finally
        {
            if (rs != null)
            {
                DBConnection.close(rs);
            }

            if (stmt != null)
            {
                DBConnection.close(stmt);
            }
        }

        // Reached only when the query threw, so the result is false.
        return result;
    }

    public void setGroupsFieldId(String groupsFieldId)
    {
        this.groupsFieldId = groupsFieldId;
    }

    public String getGroupsFieldName()
    {
        return groupsFieldName;
    }

    public void setGroupsFieldName(String groupsFieldName)
    {
        this.groupsFieldName = groupsFieldName;
    }

    public String getGroupsFieldPhoto()
    {
        return groupsFieldPhoto;
    }

    public void setGroupsFieldPhoto(String groupsFieldPhoto)
    {
        this.groupsFieldPhoto = groupsFieldPhoto;
    }

    public String getGroupsUsersSQL()
    {
        return groupsUsersSQL;
    }

    public String getGroupsUsersSQLTable()
    {
        return WFRData.getMainTable(getGroupsUsersSQL());
    }

    public void setGroupsUsersSQL(String groupsUsersSQL)
    {
        this.groupsUsersSQL = groupsUsersSQL;
    }

    public String getGroupsUsersFieldGroupId()
    {
        return groupsUsersFieldGroupId;
    }

    public void setGroupsUsersFieldGroupId(String groupsUsersFieldGroupId)
    {
        this.groupsUsersFieldGroupId = groupsUsersFieldGroupId;
    }

    public String getGroupsUsersFieldUserId()
    {
        return groupsUsersFieldUserId;
    }

    public void setGroupsUsersFieldUserId(String groupsUsersFieldUserId)
    {
        this.groupsUsersFieldUserId = groupsUsersFieldUserId;
    }

    public String getGroupsUsersFieldAdmin()
    {
        return groupsUsersFieldAdmin;
    }

    public void setGroupsUsersFieldAdmin(String groupsUsersFieldAdmin)
    {
        this.groupsUsersFieldAdmin = groupsUsersFieldAdmin;
    }

    public String getCachedFilePathBase(String path)
    {
        // Example: with the id "app$chat1" and the path "media", this gives cache/app/chat1/media,
        // relative to the working directory.
        return "cache" + File.separator + this.getId().replace(ChatComponentInstance.ID_SEPARATOR, File.separator) + File.separator + path;
    }

    public String getCachedFileName(String id, String extension)
    {
        // Any dot must be part of extension, since it is appended directly: the id "u5" with
        // ".png" gives the MD5AsString of "u5" followed by ".png".
        return Functions.MD5AsString(id) + extension;
    }

    public String getCachedFilePath(String path, String id, String extension, Boolean addWorkingDir)
    {
        // addWorkingDir prefixes WFRConfig.dir(). A null or empty id gives the directory path
        // alone, with no file name.
        return (addWorkingDir ? WFRConfig.dir() + File.separator : "") + this.getCachedFilePathBase(path) + (id != null && !id.isEmpty() ? File.separator + this.getCachedFileName(id, extension) : "");
    }

    public File getCachedFile(String path, String id, String extension)
    {
        File cachedFile = new File(this.getCachedFilePath(path, id, extension, true));
        // Only the directory is created, and only if it is missing; the file itself is left for
        // the caller to write.
        new File(this.getCachedFilePath(path, null, null, true)).mkdirs();

        return cachedFile;
    }

    public void beginUpdate()
    {
    }

    /**
     * On Firebird or InterBase connections, this creates a generator and a before-insert trigger
     * that fill the groups id. It does so at most once per instance. groupsFieldIdGenSet is set
     * when the generator already exists or is created, so later calls skip the check. A failed
     * creation is logged and tried again on the next call.
     */
    public void endUpdate()
    {
        if (this.getConnection() != null)
        {
            if (this.getConnection().getDriverName() != null)
            {
                // The driver name is matched by lower-case substring, so any driver whose name
                // contains interbase or firebird qualifies, and all other drivers skip the
                // generator work.
                if (this.getConnection().getDriverName().toLowerCase().contains("interbase") || this.getConnection().getDriverName().toLowerCase().contains("firebird"))
                {
                    if (this.hasGroupsSQL() && !groupsFieldIdGenSet)
                    {
                        if (!this.existsGroupsFieldIdGenerator())
                        {
                            String groupsTable = this.getGroupsSQLTable();
                            String groupsTrigger = this.getGroupsSQLTrigger();
                            String groupsFieldId = this.getGroupsFieldId();
                            String groupsFieldIdGenerator = this.getGroupsFieldIdGenerator();

                            try
                            {
                                this.getConnection().startTransaction();

                                // The generator starts at 0, so the first insert with a null id
                                // gets 1. The trigger fills the id only when it is NULL, which
                                // keeps ids that an insert sets explicitly.
                                this.getConnection().executeQuery(
                                        "CREATE GENERATOR " + groupsFieldIdGenerator + ";\n" +
                                                "SET GENERATOR " + groupsFieldIdGenerator + " TO 0;\n" +
                                                "CREATE TRIGGER " + groupsTrigger + " FOR " + groupsTable + "\n" +
                                                "ACTIVE BEFORE INSERT POSITION 0 AS\n" +
                                                "BEGIN\n" +
                                                "  IF (NEW." + groupsFieldId + " IS NULL) THEN\n" +
                                                "    NEW." + groupsFieldId + " = GEN_ID(" + groupsFieldIdGenerator + ", 1);\n" +
                                                "END;\n"
                                );

                                this.getConnection().commitTransaction();
                            }
                            catch (Exception e)
                            {
                                logger.error(e);

                                try
                                {
                                    // A failing rollback is swallowed so that only the original
                                    // error gets logged.
                                    this.getConnection().rollbackTransaction();
                                }
                                catch (Exception e1)
                                {
                                }

                                return;
                            }
                        }

                        groupsFieldIdGenSet = true;
                    }
                }
            }
        }
    }
}
