package wfr.web.websocket.classes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.Session;

import wfr.com.WFRSystem;
import wfr.rules.Variant;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRData;

/**
 * Endpoint with a name and id that holds the onOpen/onMessage/onClose/onError rules, their
 * parameter lists and the sessions connected to it. After construction or setEndpointToFree it is
 * free, its rules are empty and its params, system, data and client are null.
 */
public class CustomEndpoint
{
    // Propriedades do Endpoint.
    private String endName;
    private int id;
    private boolean free;

    // Regras do Endpoint.
    private String ruleOnOpen;
    private String ruleOnMessage;
    private String ruleOnError;
    private String ruleOnClose;

    // Parâmetros de entrada
    private List<?> onOpenParams; 
    private List<?> onMessageParams; 
    private List<?> onErrorParams; 
    private List<?> onCloseParams; 

    // Lista de usuários conectados ao Endpoint.
    private ArrayList<Session> usersList;

    // sistema, data e client de regras.
    private WFRSystem system;
    private WFRData data;
    private WFRRuleClient client;

    // Flag para setar o ChatEndpoint.
    private boolean chatEndpoint;

    public CustomEndpoint(String endName, int id)
    {
        this.endName = endName;
        this.id = id;

        // Todo Endpoint começa livre.
        free = true;
        
        // Todo Endpoint começa com 4 regras vazias.
        ruleOnOpen = "";
        ruleOnMessage = "";
        ruleOnClose = "";
        ruleOnError = "";

        system = null;
        data = null;
        client = null;

        usersList = new ArrayList<>();

        // Flag para o ChatEndpoint.
        chatEndpoint = false;
    }

    // Método para atualizar as informações do Endpoint para a função de chat.
    public void setConfigs(boolean chatEndpoint, WFRSystem system, WFRData data)
    {
        // This overload leaves the rules, params and client as they were.
        this.chatEndpoint = chatEndpoint;
        this.system = system;
        this.data = data;
    }


    // Método para atualizar as informações do Endpoint.
    public void setConfigs(String ruleOnOpen, String ruleOnMessage, String ruleOnClose, String ruleOnError, 
                            List<?> onOpenParams, List<?> onMessageParams, List<?> onCloseParams, List<?> onErrorParams, 
                            WFRSystem system, WFRData data, WFRRuleClient client)
    {
        this.ruleOnOpen = ruleOnOpen;
        this.ruleOnMessage = ruleOnMessage;
        this.ruleOnClose = ruleOnClose;
        this.ruleOnError = ruleOnError;

        this.onOpenParams = onOpenParams;
        this.onMessageParams = onMessageParams;
        this.onCloseParams = onCloseParams;
        this.onErrorParams = onErrorParams;

        this.system = system;
        this.data = data;
        this.client = client;
        // This overload always clears the chat flag, even if the first overload set it earlier.
        this.chatEndpoint = false;
    }

    // Getter da rule onOpen.
    public String getRuleOnOpen()
    {
        return ruleOnOpen;
    }

    // Getter da rule onMessage.
    public String getRuleOnMessage()
    {
        return ruleOnMessage;
    }

    // Getter da rule onError.
    public String getRuleOnError()
    {
        return ruleOnError;
    }

    // Getter da rule onClose.
    public String getRuleOnClose()
    {
        return ruleOnClose;
    }

    // Método getter do nome do endpoint.
    public String getEndName()
    {
        return endName;
    }

    // Método getter do id do endpoint.
    public int getId()
    {
        return id;
    }

    // Método setter para marcar se o endpoint está livre ou em uso.
    public void setFree(boolean free)
    {
        this.free = free;
    }

    // Método getter para mostrar se o endpoint está livre ou em uso.
    public String getFree()
    {
        // This returns a display label. Use isFree for the boolean.
        if (free)
            return "Livre";
        else
            return "Usando";
    }

    // Método getter para mostrar se o endpoint está livre.
    public boolean isFree()
    {
        return free;
    }

    // Método getter para verificar se o endpoint é do chat.
    public boolean isChatEndpoint()
    {
        return chatEndpoint;
    }

    // Método getter da lista de usuários.
    public ArrayList<Session> getUsersList()
    {
        // This returns the live list, not a copy. Changes made through it change the endpoint's
        // users.
        return usersList;
    }

    // Método para liberar o endpoint.
    public void setEndpointToFree()
    {
        // Verifica se o endpoint está usado.
        if (!free)
        {
            // Fecha as sessões até a lista ficar vazia.
            while (usersList.size() > 0)
            {
                try
                {
                    // The entry at index 0 is removed before its session is closed, so the loop
                    // ends even when the session is already closed or close throws an IOException.
                    usersList.remove(0).close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Reseta as regras do endpoint.
            ruleOnOpen = "";
            ruleOnMessage = "";
            ruleOnClose = "";
            ruleOnError = "";

            // Rules go back to "" but params go back to null, the same as a newly built endpoint.
            onOpenParams = null;
            onMessageParams = null;
            onCloseParams = null;
            onErrorParams = null;

            system = null;
            data = null;
            client = null;

            // Marca o Endpoint como livre novamente.
            free = true;
            chatEndpoint = false;

            // The reset and this message happen only for an endpoint in use. A free endpoint is
            // left unchanged.
            System.out.println(endName + " liberado com sucesso.");
        }
        else
            System.out.println(endName + " já está disponível.");
    }

    // Método para adicionar o usuário no Endpoint.
    public void addUser(Session user)
    {
        // Duplicates are not checked, so adding the same session twice lists it twice.
        usersList.add(user);
        System.out.println("Usuário " + user.getId() + " adicionado ao " + endName);
    }

    // Método para remover o usuário do uso do Endpoint.
    public void removeUser(Session user)
    {
        // Only the first equal entry is removed. If the session is absent, the list is unchanged
        // and the message is still printed.
        usersList.remove(user);
        System.out.println("Usuário " + user.getId() + " removido do " + endName);
    }

    // Retorna o número de usuários conectados ao endpoint.
    public int getNumberOfUsers()
    {
        return usersList.size();
    }

    // Método para retornar uma sessão pelo ID.
    public Session getSessionById(String id)
    {
        for (Session session : usersList)
        {
            // This returns the first match, or null if none matches, including when id is null.
            if (session.getId().equals(id))
                return session;
        }

        return null;
    }

    // Método para enviar uma mensagem para um usuário específico.
    public void sendMessageToUser(String id, String message)
    {
        for (Session session : usersList)
        {
            if (session.getId().equals(id))
            {
                // The send is asynchronous and does not wait for delivery. Only the first session
                // with this id gets the message, and an unknown id sends nothing.
                session.getAsyncRemote().sendText(message);
                break;
            }
        }
    }

    // Método para enviar uma mensagem para todos os usuários do endpoint.
    public void sendMessageToUsers(String message)
    {
        // Each send is asynchronous, so this returns before delivery.
        for (Session session : usersList)
            session.getAsyncRemote().sendText(message);
    }

    // Método getter dos dados de sistema.
    public WFRSystem getSystem()
    {
        return system;
    }

    // Método getter do data do WFR.
    public WFRData getData()
    {
        return data;
    }

    // Método getter do client do WFR.
    public WFRRuleClient getClient()
    {
        return client;
    }

    // Getter da lista de parâmetros de entrada da onOpen.
    public List<?> getOnOpenParams() {
        return onOpenParams;
    }

    // Setter da lista de parâmetros de entrada da onOpen.
    public void setOnOpenParams(List<?> onOpenParams) {
        this.onOpenParams = onOpenParams;
    }

    // Getter da lista de parâmetros de entrada da onMessage.
    public List<?> getOnMessageParams() {
        return onMessageParams;
    }

    // Setter da lista de parâmetros de entrada da onMessage.
    public void setOnMessageParams(List<?> onMessageParams) {
        this.onMessageParams = onMessageParams;
    }

    // Getter da lista de parâmetros de entrada da onError.
    public List<?> getOnErrorParams() {
        return onErrorParams;
    }

    // Setter da lista de parâmetros de entrada da onError.
    public void setOnErrorParams(List<Variant> onErrorParams) {
        this.onErrorParams = onErrorParams;
    }

    // Getter da lista de parâmetros de entrada da onClose.
    public List<?> getOnCloseParams() {
        return onCloseParams;
    }

    // Setter da lista de parâmetros de entrada da onClose.
    public void setOnCloseParams(List<Variant> onCloseParams) {
        this.onCloseParams = onCloseParams;
    }
}
