// Stand-in for JBoss Seam 2 (not served by any registry here): only what this project calls.
package org.jboss.seam.contexts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// A named set of context variables.
public class Context {

	/**
	 * Seam declares Context as an interface.
	 */
	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	public void remove(String name) {
		values.remove(name);
	}

	public void clear() {
		values.clear();
	}
}
