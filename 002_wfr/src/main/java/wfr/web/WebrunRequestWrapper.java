package wfr.web;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * The request HTMLInterface.CURRENT_REQUEST holds while no real request runs (systems loaded by
 * WebrunContextListener at startup). It has no parameters, headers, cookies or locales, keeps
 * its own attributes, and its session is a WebrunSessionWrapper. Every other getter answers
 * null, false or 0.
 */
public class WebrunRequestWrapper extends HttpServletRequestWrapper {

	public WebrunRequestWrapper() {
		super(noRequest());
	}

	private static HttpServletRequest noRequest() {
		final HttpSession session = new WebrunSessionWrapper();
		final Map<Object, Object> attributes = new ConcurrentHashMap<Object, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(WebrunRequestWrapper.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getSession":
						return session;
					case "getAttribute":
						return attributes.get(args[0]);
					case "setAttribute":
						// A null value removes the attribute, as the servlet API says.
						if (args[1] == null) {
							attributes.remove(args[0]);
						} else {
							attributes.put(args[0], args[1]);
						}
						return null;
					case "removeAttribute":
						attributes.remove(args[0]);
						return null;
					case "getAttributeNames":
						return Collections.enumeration(attributes.keySet());
					case "getLocale":
						return Locale.getDefault();
					case "getParameterMap":
						return Collections.emptyMap();
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return WebrunRequestWrapper.class.getSimpleName();
					}
					Class<?> type = method.getReturnType();
					if (type == Enumeration.class) {
						return Collections.emptyEnumeration();
					}
					if (type == boolean.class) {
						return false;
					}
					if (type == int.class) {
						return 0;
					}
					if (type == long.class) {
						return 0L;
					}
					return null;
				});
	}
}
