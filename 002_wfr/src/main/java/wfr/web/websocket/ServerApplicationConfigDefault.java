/*
 * Builds the programmatic websocket endpoints the container deploys. getEndpointConfigs first
 * loads the name and count through getConfigs. For each endpoint it then draws an unused random
 * id, registers a CustomEndpoint in WebSocketProxy and adds a ServerEndpointConfig served by
 * EndpointServerDefault. The endpoint list and the config set both live on the WebSocketProxy
 * singleton, and the method returns that same set, so a second call adds to what is already there.
 */
package wfr.web.websocket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.websocket.Endpoint;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wfr.rules.WebSocketProxy;
import wfr.util.Functions;
import wfr.web.websocket.classes.CustomEndpoint;

public class ServerApplicationConfigDefault implements ServerApplicationConfig
{

    /**
     * Defaults used when config.xml does not override them. They are static, so a value loaded by
     * getConfigs stays in place for later calls.
     */
    private static String endpointName = "WS";
    private static int numEndpoints = 5;

    @Override
    public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> scanned)
    {
        getConfigs();

        Random rand = new Random();
        int id = 0;
        List<Integer> ids = new ArrayList<>();

        // With the defaults, five endpoints are made, and a drawn id of 42 gives the name "WS42"
        // and the path "/WS42". A count of zero or less makes none.
        for (int i=1; i<=numEndpoints; i++)
        {
            // Draw a random id that is not yet in use
            while (true)
            {
                id = Math.abs(rand.nextInt());

                // The first draw is taken as it is. Each later draw is repeated until it is not
                // already in ids, so the ids made in one call all differ.
                if (ids.size() > 0)
                {
                    if (!ids.contains(id))
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }

            ids.add(id);

            // The endpoint's name equals its path without the leading slash, because both are
            // built from endpointName and the same id.
            WebSocketProxy.getInstance().getEndpointList().add(new CustomEndpoint(endpointName + String.valueOf(id), id));
            // The handshake's HTTP session is kept in the connection's user properties, so the chat
            // can tell which user is logged in it.
            WebSocketProxy.getInstance().getServerEndpointConfigSet().add(ServerEndpointConfig.Builder.create(EndpointServerDefault.class, "/" + endpointName + String.valueOf(id)).configurator(new ServerEndpointConfig.Configurator() {
                @Override
                public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response)
                {
                    sec.getUserProperties().put(HttpSession.class.getName(), request.getHttpSession());
                }
            }).build());
        }

        return WebSocketProxy.getInstance().getServerEndpointConfigSet();
    }

    @Override
    public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned)
    {
        // Returning an empty set means no scanned annotated endpoint class is deployed; only the
        // configs built in getEndpointConfigs are.
        return Collections.emptySet();
    }

    /**
     * Reads config.xml under WEBRUN_HOME and uses the first group whose group-name is Websocket,
     * ignoring case. The first item-param of that group sets the endpoint name and the second, if
     * any, sets the count. A missing file, or a parse error (which is printed), leaves the current
     * values unchanged.
     */
    public static void getConfigs()
    {
        // Example: a WEBRUN_HOME of /opt/wr gives /opt/wr/config/config.xml on a system that uses
        // slash as the separator.
        String path = System.getenv("WEBRUN_HOME") + File.separator + "config" + File.separator + "config.xml";

        try
        {
            if (Functions.exists(path))
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External entities are turned off, so parsing does not pull in content from
                // outside the file.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                NodeList groupList = factory.newDocumentBuilder().parse(path).getElementsByTagName("group-name");

                if (groupList != null && groupList.getLength() > 0)
                {
                    Element item = null;
                    Element node = null;
                    NodeList nodeList;

                    for (int x = 0; x < groupList.getLength(); x++)
                    {
                        node = (Element) groupList.item(x);

                        // Only the first matching group is used, and the group element is taken to
                        // be the parent of its group-name.
                        if (node.getTextContent().equalsIgnoreCase("Websocket"))
                        {
                            item = (Element) node.getParentNode();
                            break;
                        }
                    }

                    if (item != null)
                    {
                        // getElementsByTagName searches all descendants in document order, so
                        // item-param elements nested deeper inside the group are counted as well.
                        nodeList = item.getElementsByTagName("item-param");
                        if (nodeList.getLength() > 0)
                        {
                            node = (Element) nodeList.item(0);
                            String name = node.getTextContent();

                            if (nodeList.getLength() > 1)
                            {
                                node = (Element) nodeList.item(1);
                                // A non-numeric count throws here, before the name is assigned
                                // below, so neither value changes. The count is trimmed but the
                                // name is not.
                                numEndpoints = Integer.parseInt(node.getTextContent().trim());
                            }
                            endpointName = name;
                        }
                    }
                }
            }
        }
        catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e)
        {
            e.printStackTrace();
        }
    }
}
