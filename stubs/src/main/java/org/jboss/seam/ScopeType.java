// Stand-in for JBoss Seam 2 (not served by any registry here): only what this project calls.
package org.jboss.seam;

public enum ScopeType {
	UNSPECIFIED, EVENT, CONVERSATION, SESSION, APPLICATION
}
