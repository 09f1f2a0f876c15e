// Stand-in for JBoss Seam 2 (not served by any registry here): only what this project calls.
package org.jboss.seam.contexts;

// The application context is shared; event, conversation and session belong to the calling thread
// (one current session per thread, and the Quartz threads get their own).
public class Contexts {

	private static final Context APPLICATION = new Context();
	private static final ThreadLocal<Context> EVENT = new ThreadLocal<Context>() {
		protected Context initialValue() {
			return new Context();
		}
	};
	private static final ThreadLocal<Context> CONVERSATION = new ThreadLocal<Context>() {
		protected Context initialValue() {
			return new Context();
		}
	};
	private static final ThreadLocal<Context> SESSION = new ThreadLocal<Context>() {
		protected Context initialValue() {
			return new Context();
		}
	};

	public static Context getEventContext() {
		return EVENT.get();
	}

	public static Context getConversationContext() {
		return CONVERSATION.get();
	}

	public static Context getSessionContext() {
		return SESSION.get();
	}

	public static Context getApplicationContext() {
		return APPLICATION;
	}
}
