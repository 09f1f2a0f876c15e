// Stand-in for JBoss Seam 2 (not served by any registry here): only what this project calls.
package org.jboss.seam.security;

import java.io.Serializable;

import org.jboss.seam.Container;
import org.jboss.seam.contexts.Contexts;

// The session's identity: login() asks the authenticator component, as components.xml's
// authenticate-method="#{authenticator.authenticate}" does; logout() ends the session.
public class Identity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Credentials credentials = new Credentials();

	private boolean loggedIn;

	public static Identity instance() {
		Identity identity = (Identity) Contexts.getSessionContext().get("identity");
		if (identity == null) {
			identity = new Identity();
			Contexts.getSessionContext().set("identity", identity);
		}
		return identity;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public String login() {
		loggedIn = Boolean.TRUE.equals(Container.call("authenticator", "authenticate"));
		return loggedIn ? "loggedIn" : null;
	}

	public void logout() {
		Container.endSession();
	}
}
