/*
 * Keeps the runtime state of one chat instance: users by id, groups by id, and messages awaiting
 * confirmation by message id. update removes sent messages older than MAX_MESSAGE_WAITING_TIME,
 * reports each one through handleMessageFail, and then updates every user, all while holding the
 * sentMessages lock. Only sentMessages is wrapped in a synchronized map; the other two maps are
 * plain HashMaps.
 */
package wfr.web.websocket.chat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import wfr.util.Logger;

public class ChatComponentInstanceData
{
    private static Logger logger = Logger.getLogger(ChatComponentInstanceData.class);

    private WFRChatManager manager;
    private String id;
    public Map<Integer, ChatUser> connectedUsers;
    public Map<Object, ChatGroup> activeGroups;
    /**
     * Keys must be message ids, because update removes entries by getMessageId. Iterating the
     * values requires holding the map's own lock, which update does.
     */
    public Map<String, ChatMessage> sentMessages;

    public ChatComponentInstanceData(WFRChatManager chatManager, String id)
    {
        this.manager = chatManager;
        this.id = id;

        connectedUsers = new HashMap<>();
        activeGroups = new HashMap<>();
        sentMessages = Collections.synchronizedMap(new HashMap<String, ChatMessage>());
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

    public void update() throws JSONException
    {
        synchronized (sentMessages)
        {
            if (sentMessages.size() > 0)
            {
                // Expired messages are collected first and removed afterwards, because removing
                // from the map while iterating its values would throw
                // ConcurrentModificationException.
                List<ChatMessage> sentMessagesAux = new ArrayList<>();
                Instant now = Instant.now();

                // Messages unconfirmed for more than 5 seconds are treated as failed
                for (ChatMessage chatMessage : sentMessages.values())
                {
                    // Example: a message with a server time of 1000 ms expires once now passes
                    // 1000 plus the waiting time. At exactly that sum it is still kept.
                    if (now.toEpochMilli() > (chatMessage.getServerTime().toEpochMilli() + WFRChatManager.MAX_MESSAGE_WAITING_TIME))
                    {
                        sentMessagesAux.add(chatMessage);
                    }
                }

                if (sentMessagesAux.size() > 0)
                {
                    for (ChatMessage sentMessageAux : sentMessagesAux)
                    {
                        try
                        {
                            // The message is removed before the handler runs, so a handler that
                            // throws does not cause the same message to be reported again. The
                            // error is logged and the loop goes on.
                            sentMessages.remove(sentMessageAux.getMessageId());

                            this.handleMessageFail(sentMessageAux);
                        }
                        catch (Exception e)
                        {
                            logger.error(e);
                        }
                    }

                    sentMessagesAux.clear();
                }
            }

            // Users are updated on every call, even when nothing is pending. Only a JSONException
            // is caught for each user; any other exception leaves update.
            for (ChatUser chatUser : this.getConnectedUsers())
            {
                try
                {
                    chatUser.update();
                }
                catch (JSONException e)
                {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * A message with a "from" key goes back through the manager to its sender, but only if the
     * sender is still in connectedUsers; otherwise it is dropped. A message without "from" is
     * passed to the manager with a null user.
     */
    public void handleMessageFail(ChatMessage chatMessage) throws Exception
    {
        if (chatMessage.getContent().has("from"))
        {
            ChatUser chatUserSender = connectedUsers.containsKey(chatMessage.getMessageFrom()) ? connectedUsers.get(chatMessage.getMessageFrom()) : null;

            if (chatUserSender != null)
            {
                this.getManager().sendMessage(chatUserSender, chatMessage, false, false);
            }
        }
        else
        {
            this.getManager().sendMessage(null, chatMessage, false, false);
        }
    }

    /**
     * Returns the map's live values view rather than a copy, so it reflects later additions and
     * removals.
     */
    public Collection<ChatUser> getConnectedUsers()
    {
        return connectedUsers.values();
    }
}
