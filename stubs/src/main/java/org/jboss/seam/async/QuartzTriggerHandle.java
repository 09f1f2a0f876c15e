// Stand-in for JBoss Seam 2 (not served by any registry here): only what this project calls.
package org.jboss.seam.async;

import java.io.Serializable;

// Names the Quartz trigger that an @Asynchronous call was scheduled with.
public class QuartzTriggerHandle implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String triggerName;

	public QuartzTriggerHandle(String triggerName) {
		this.triggerName = triggerName;
	}
}
