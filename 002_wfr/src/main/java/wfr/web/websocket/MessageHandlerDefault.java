/*
 * Receives each whole text message of one session and routes it by endpoint id: a chat endpoint
 * hands it to the system chat manager, and any other endpoint runs the proxy's message flow.
 */
package wfr.web.websocket;

import javax.websocket.MessageHandler;
import javax.websocket.Session;

import wfr.rules.WebSocketProxy;
import wfr.web.websocket.classes.CustomEndpoint;

public class MessageHandlerDefault implements MessageHandler.Whole<String>
{
  private Session session;
  private int id;

  public MessageHandlerDefault(Session session, int id)
  {
    this.session = session;
    this.id = id;
  }

  @Override
  public void onMessage(String message)
  {
    CustomEndpoint customEndpoint = WebSocketProxy.getInstance().getEndpointById(id);

    if (customEndpoint.isChatEndpoint())
    {
      customEndpoint.getSystem().getChatManager().onMessage(customEndpoint, session, message);
    }
    else
    {
      WebSocketProxy.getInstance().executeFlowOnMessage(id, message);

      // The relay to the endpoint's users happens after the flow has run, not before it.
      customEndpoint.sendMessageToUsers(message);
    }
  }
}
