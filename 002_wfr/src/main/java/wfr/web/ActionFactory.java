package wfr.web;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Logger;

/**
 * Maps the "action" request parameter to a class in wfr.web.actions and instantiates it by
 * reflection.
 */
public class ActionFactory {

	/**
	 * Caches resolved classes by class name. Entries are never removed.
	 */
	private static final Map<String, Class<?>> actions = new ConcurrentHashMap<String, Class<?>>();

	private static final Logger logger = Logger.getLogger(ActionFactory.class);

	private ActionFactory() {
		// prevents new instances of this object
	}

	/**
	 * return a new action instance, it uses the parameter "action" to determine the
	 * action requisitado.
	 * 
	 * @param request        current http request object
	 * @param response       current http response object
	 * @param servletContext current http servlet contect object
	 * @return the action in the request parameter "action"
	 * @throws Exception if the action cannot be instanciated
	 */
	public static final Action getAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		String actionName = request.getParameter("action");
		return getAction(request, response, servletContext, actionName);
	}

	/**
	 * return a new action instance of the given action name.
	 * 
	 * @param request        current http request object
	 * @param response       current http response object
	 * @param servletContext current http servlet contect object
	 * @param actionName     the name of the requested action
	 * @return the action with the given name
	 * @throws Exception if the action cannot be instanciated
	 */
	@SuppressWarnings({ "rawtypes" })
	public static final Action getAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, String actionName) throws Exception {
		Action action;
		// A null or blank name is rejected before any class lookup.
		if (actionName == null || actionName.trim().length() <= 0) {
			throw new WFRException(ExceptionMessage.ERROR_UNSPECIFIED_ACTION);
		}
		try {
			Class actionClass = getActionClass(actionName.trim());
			// Every action class needs a public (request, response, ServletContext) constructor,
			// or NoSuchMethodException propagates. Exceptions thrown by that constructor arrive
			// wrapped in InvocationTargetException.
			Constructor c = actionClass.getConstructor(new Class[] { HttpServletRequest.class, HttpServletResponse.class, ServletContext.class });
			// A class that is not an Action subclass fails here with ClassCastException.
			action = Action.class.cast(c.newInstance(request, response, servletContext));
		} catch (ClassNotFoundException e) {
			logger.error("SYSTEM", "GER", "Ação não encontrada: [" + actionName + "]", e);
			// An unknown action is reported as a permission error. The requested name goes only to
			// the log.
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
		}
		return action;
	}

	@SuppressWarnings("rawtypes")
	private static Class<?> getActionClass(String parameterAction) throws Exception {
		String requestedAction = parameterAction.trim();
		// Only the first character is uppercased: "logon" becomes "LogonAction". Callers must pass
		// a non-empty name, because substring(0, 1) throws on "".
		String classNameFirstLetter = requestedAction.substring(0, 1).toUpperCase();
		String classNameRestLetters = requestedAction.substring(1);
		String className = classNameFirstLetter + classNameRestLetters + "Action";

		Class actionClass = actions.get(className);
		if (actionClass == null) {
			// Loaded outside the lock, so two threads may both load the class. Only the first one
			// is stored.
			actionClass = Class.forName("wfr.web.actions." + className);
			synchronized (actions) {
				if (actions.get(className) == null) {
					actions.put(className, actionClass);
				}
			}
		}
		return actionClass;
	}

	/**
	 * Resolves the class without instantiating it. A missing or unknown name sends 400 instead of
	 * throwing, while other exceptions propagate.
	 */
	public static final void validateAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, String actionName) throws Exception {
		if (actionName != null && actionName.trim().length() > 0) {
			try {
				getActionClass(actionName.trim());
			} catch (ClassNotFoundException e) {
				logger.error("SYSTEM", "GER", "Ação não encontrada: [" + actionName + "]", e);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		} else {
			logger.error("SYSTEM", "GER", "Ação não encontrada: [" + actionName + "]");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

}
