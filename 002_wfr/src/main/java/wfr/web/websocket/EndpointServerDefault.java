/*
 * Handles the lifecycle of one websocket connection. onOpen reads the Integer "id" user property
 * from the endpoint config and finds the matching CustomEndpoint in WebSocketProxy. It then
 * attaches a MessageHandlerDefault for the session and adds the session to the endpoint's users.
 * Each later event goes to the system chat manager when the endpoint is a chat endpoint, and
 * otherwise to the proxy's flow for that id.
 */
package wfr.web.websocket;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import wfr.rules.WebSocketProxy;
import wfr.web.websocket.classes.CustomEndpoint;

public class EndpointServerDefault extends Endpoint
{

    /**
     * Set in onOpen and read by onClose and onError, so those two look up the endpoint this
     * connection opened on; onOpen must run first.
     */
    private int id;

    @Override
    public void onOpen(Session session, EndpointConfig config)
    {
        id = (int) config.getUserProperties().get("id");
        CustomEndpoint customEndpoint = WebSocketProxy.getInstance().getEndpointById(id);
        session.addMessageHandler(new MessageHandlerDefault(session, id));
        customEndpoint.addUser(session);

        if (customEndpoint.isChatEndpoint())
        {
            customEndpoint.getSystem().getChatManager().onOpen(customEndpoint, session, config);
        }
        else
        {
            WebSocketProxy.getInstance().executeFlowOnOpen(id);
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason)
    {
        CustomEndpoint customEndpoint = WebSocketProxy.getInstance().getEndpointById(id);
        customEndpoint.removeUser(session);

        if (customEndpoint.isChatEndpoint())
        {
            customEndpoint.getSystem().getChatManager().onClose(customEndpoint, session, closeReason);
        }
        else
        {
            WebSocketProxy.getInstance().executeFlowOnClose(id);
        }
    }

    @Override
    public void onError(Session session, Throwable throwable)
    {
        CustomEndpoint customEndpoint = WebSocketProxy.getInstance().getEndpointById(id);

        if (customEndpoint.isChatEndpoint())
        {
            customEndpoint.getSystem().getChatManager().onError(customEndpoint, session, throwable);
        }
        else
        {
            WebSocketProxy.getInstance().executeFlowOnError(id);
        }
    }
}
