/*
 * Application-scoped component created at startup that, when startup() is called, asks the
 * injected processor to schedule a recurring daily event beginning now, and keeps the returned
 * Quartz handle.
 */
package com.quareren.superapp.service;

import java.util.Date;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Startup;
import org.jboss.seam.async.QuartzTriggerHandle;

@Name("asyncEventHome")
@AutoCreate
@Scope(ScopeType.APPLICATION)
@Startup
public class AsyncEventHome {

	private static final long serialVersionUID = 7609983147081676186L;

	@In(create = true)
	AsyncEventProcessor asyncEventProcessor;

	private QuartzTriggerHandle quartzTestTriggerHandle;

	/**
	 * Quartz cron fields are seconds, minutes, hours, day of month, month and day of week, so this
	 * fires at midnight every day.
	 */
	private static String CRON_INTERVAL_ONCE_PER_DAY = "0 0 0 * * ?";

	public void startup() {
		quartzTestTriggerHandle = asyncEventProcessor.dailyEvent(new Date(), CRON_INTERVAL_ONCE_PER_DAY);
	}

}
