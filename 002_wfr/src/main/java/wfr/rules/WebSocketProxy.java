/*
 * Keeps a single process-wide pool of WebSocket endpoints and their server endpoint
 * configurations, and runs the rules bound to each endpoint's open, message, close and error
 * events. allocEndpoint claims the first free endpoint under a lock, records its id in the
 * configuration registered at "/" plus its name, and applies the caller's rules, parameters and
 * context. Event methods look the endpoint up by id and pass its rule and parameters to
 * executeFlow, which builds the rule's arguments and runs it inside a transaction on the
 * endpoint's data connection.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.websocket.server.ServerEndpointConfig;

import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.web.websocket.classes.CustomEndpoint;

public class WebSocketProxy {

	/**
	 * Live pool of endpoints; getEndpointList returns this list itself, so entries added there
	 * appear here.
	 */
	private ArrayList<CustomEndpoint> endpointList;
	/**
	 * Configurations are matched to endpoints by path, which must equal "/" plus the endpoint
	 * name.
	 */
	private Set<ServerEndpointConfig> serverEndpointConfigSet;
	
	private static WebSocketProxy uniqueInstance;

	private WebSocketProxy() {
		this.endpointList = new ArrayList<CustomEndpoint>();
		this.serverEndpointConfigSet = new HashSet<ServerEndpointConfig>();
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized WebSocketProxy getInstance() {
		if (uniqueInstance == null)
			uniqueInstance = new WebSocketProxy();
		
		return uniqueInstance;
	}

	/**
	 * Frees every endpoint with this name, not only the first.
	 */
	public void setEndpointToFree(String endName) {
		for (CustomEndpoint e : endpointList) {
			if (e.getEndName().equals(endName)) {
				e.setEndpointToFree();
			}
		}
	}
	
	/**
	 * Does nothing when the rule name is empty. Errors while loading or running the rule are
	 * printed and not rethrown, so callers never see them.
	 */
	public void executeFlow(CustomEndpoint endpoint, String rule, List<?> paramsList, String message) {
		if (!rule.equals("")) {
			WFRData data = endpoint.getData();
			WFRRuleManager ruleManager = endpoint.getSystem().getRuleManager();

			if (paramsList == null) {
				paramsList = Collections.emptyList();
			}
			
			try {
				// When a message is present it is added to the rule's metadata and passed as the
				// first argument, ahead of the configured parameters; e.g. message "hi" with
				// parameters [1, 2] gives arguments ["hi", 1, 2].
				WFRRule rl = ruleManager.getRuleClass(rule, endpoint.getClient(), data.connection(), null, false);
				WFRRuleMetaData metaData1 = rl.getMetaData();

				if (message != null)
					metaData1.add(message);

				ArrayList<Variant> vectorVar = new ArrayList<Variant>();
				
				if (message != null)
					vectorVar.add(new Variant(message));
				
				for (int i = 0; i < paramsList.size(); i++) {
					vectorVar.add(new Variant(paramsList.get(i)));
				}
				
				Variant[] vars = new Variant[vectorVar.size()];
				vectorVar.toArray(vars);

				// The transaction is opened only if needed before the rule runs and is committed
				// after it returns normally; a failing rule rolls it back.
				data.connection().startTransactionIfNecessary();
				// The rollback runs before rethrowing, so the commit is reached only when the rule
				// returns normally.
				try {
					rl.execute(vars);
				} catch (Exception ex) {
					data.connection().rollbackTransaction();
					throw ex;
				}
				data.connection().commitTransaction();

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	public void executeFlowOnOpen(int endId) {
		CustomEndpoint endpoint = getEndpointById(endId);
		List paramsList = endpoint.getOnOpenParams();
		executeFlow(endpoint, endpoint.getRuleOnOpen(), paramsList, null);
	}
	
	@SuppressWarnings({ "rawtypes" })
	public void executeFlowOnMessage(int endId, String message) {
		CustomEndpoint endpoint = getEndpointById(endId);
		List paramsList = endpoint.getOnMessageParams();
		String rule = endpoint.getRuleOnMessage();

		// executeFlow already catches its own exceptions; this catch covers failures from its
		// argument handling.
		try {
			executeFlow(endpoint, rule, paramsList, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings({ "rawtypes" })
	public void executeFlowOnClose(int endId) {
		CustomEndpoint endpoint = getEndpointById(endId);
		List paramsList = endpoint.getOnCloseParams();
		executeFlow(endpoint, endpoint.getRuleOnClose(), paramsList, null);
	}
	
	@SuppressWarnings({ "rawtypes" })
	public void executeFlowOnError(int endId) {
		CustomEndpoint endpoint = getEndpointById(endId);
		List paramsList = endpoint.getOnErrorParams();
		executeFlow(endpoint, endpoint.getRuleOnError(), paramsList, null);
	}

	/**
	 * Returns null when every endpoint is busy. The id is stored in the configuration's user
	 * properties under "id" so the server side can map a connection back to this endpoint.
	 */
	public CustomEndpoint allocEndpoint() {
		CustomEndpoint endpoint = selectEndpoint();

		if (endpoint != null) {
			getEndpointConfigByPath(endpoint.getEndName()).getUserProperties().put("id", endpoint.getId());
		}

		return endpoint;
	}
	
	/**
	 * Applies handshake validation, system and data only when an endpoint was obtained.
	 */
	public CustomEndpoint allocEndpoint(boolean handShakeValidation, WFRSystem system, WFRData data) {
		CustomEndpoint endpoint = allocEndpoint();
		
		if (endpoint != null) {
			endpoint.setConfigs(handShakeValidation, system, data);
		}

		return endpoint;
	}

	/**
	 * Returns the endpoint name the client should connect to, or an empty string when no endpoint
	 * is free.
	 */
	public String allocEndpoint(String ruleOnOpen, String ruleOnMessage, String ruleOnClose, String ruleOnError, List<?> onOpenParamsList, List<?> onMessageParamsList, List<?> onCloseParamsList, List<?> onErrorParamsList, WFRSystem system, WFRData data, WFRRuleClient client) {
		
		CustomEndpoint endpoint = allocEndpoint();
		
		if (endpoint != null) {
			endpoint.setConfigs(ruleOnOpen, ruleOnMessage, ruleOnClose, ruleOnError, onOpenParamsList, onMessageParamsList, onCloseParamsList, onErrorParamsList, system, data, client);
			return endpoint.getEndName(); 
		}

		return "";
	}

	/**
	 * Synchronized so two callers cannot claim the same free endpoint; the endpoint stays busy
	 * until setEndpointToFree is called with its name.
	 */
	public synchronized CustomEndpoint selectEndpoint() {
		for (CustomEndpoint e : endpointList) {
			if (e.isFree() == true) {
				e.setFree(false);
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Looks up the endpoint by name; the name must exist, since the lookup returns null otherwise.
	 */
	public void sendMessageFromServerToClients(String endName, String msg) {
		getEndpointByPath(endName).sendMessageToUsers(msg);
	}

	public boolean isEndpointInUse(String endName) {
		return !getEndpointByPath(endName).isFree();
	}
	
	public int getEndpointNumberOfUsers(String endName) {
		return getEndpointByPath(endName).getUsersList().size();
	}

	/**
	 * Linear search returning the first endpoint with this id, or null.
	 */
	public CustomEndpoint getEndpointById(int id) {
		for (CustomEndpoint customEndpoint : endpointList) {
			if (customEndpoint.getId() == id) {
				return customEndpoint;
			}
		}

		return null;
	}

	public CustomEndpoint getEndpointByPath(String path) {
		for (CustomEndpoint e : endpointList) {
			if (e.getEndName().equals(path)) {
				return e;
			}
		}
		return null;
	}

	public ServerEndpointConfig getEndpointConfigByPath(String path) {
		for (ServerEndpointConfig e : serverEndpointConfigSet) {
			if (e.getPath().equals("/" + path)) {
				return e;
			}
		}
		return null;
	}


	public ArrayList<CustomEndpoint> getEndpointList() {
		return endpointList;
	}

	public Set<ServerEndpointConfig> getServerEndpointConfigSet() {
		return serverEndpointConfigSet;
	}

}
