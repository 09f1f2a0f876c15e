// Stand-in for JBoss Seam 2 (not served by any registry here): only what this project calls.
package org.jboss.seam.contexts;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

// No servlet container runs here: the ServletContext only keeps attributes (no Gravity servlet sets one).
public class ServletLifecycle {

	private static final Map<String, Object> ATTRIBUTES = new ConcurrentHashMap<String, Object>();

	private static final ServletContext SERVLET_CONTEXT = (ServletContext) Proxy.newProxyInstance(
			ServletContext.class.getClassLoader(), new Class<?>[] { ServletContext.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					switch (method.getName()) {
					case "getAttribute":
						return ATTRIBUTES.get(args[0]);
					case "setAttribute":
						ATTRIBUTES.put((String) args[0], args[1]);
						return null;
					case "removeAttribute":
						ATTRIBUTES.remove(args[0]);
						return null;
					case "getAttributeNames":
						return Collections.enumeration(ATTRIBUTES.keySet());
					default:
						return null;
					}
				}
			});

	public static ServletContext getServletContext() {
		return SERVLET_CONTEXT;
	}
}
