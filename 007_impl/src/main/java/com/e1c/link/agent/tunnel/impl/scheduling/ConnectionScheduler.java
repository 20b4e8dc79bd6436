/*
 * Owns the default Quartz scheduler and adds or removes the single tunnel connection job
 * identified by ConnectionJob's keys. init must run first; until it does, start only logs a
 * warning and stop does nothing.
 */
package com.e1c.link.agent.tunnel.impl.scheduling;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionScheduler {
	private static final Logger LOG = LoggerFactory.getLogger(ConnectionScheduler.class);

	private Scheduler scheduler;

	/**
	 *
	 * @throws Exception - when scheduler could not be instantiated
	 */
	public void init() throws Exception {
		LOG.debug("Initializing schduler...");
		scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.start();
	}

	/**
	 * Schedules connection job
	 */
	public void start() {
		if (scheduler != null) {
			try {
				// A job still registered under JOB_KEY, for instance one in the middle of
				// retrying, is left untouched rather than duplicated.
				if (!scheduler.checkExists(ConnectionJob.JOB_KEY)) {
					JobDetail job = JobBuilder.newJob(ConnectionJob.class)
							.withIdentity(ConnectionJob.JOB_NAME, ConnectionJob.JOB_GROUP)
							.withDescription(ConnectionJob.JOB_DESCRIPTION)
							.build();

					// The first round fires now, then CONNECTION_RETRIES more times every
					// MIN_RETRY_INTERVAL/1000 seconds (5 with the defaults); ConnectionJob widens
					// later rounds.
					Trigger trigger = TriggerBuilder.newTrigger()
						    .withIdentity(ConnectionJob.TRIGGER_NAME, ConnectionJob.TRIGGER_GROUP)
						    .startNow()
						    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
						        .withIntervalInSeconds(ConnectionJob.MIN_RETRY_INTERVAL/1000)
						        .withRepeatCount(ConnectionJob.CONNECTION_RETRIES))
						    .build();

					scheduler.scheduleJob(job, trigger);
				} else {
					LOG.trace("Scheduled job {} is alrady running", ConnectionJob.JOB_KEY.toString());
				}

			} catch (SchedulerException e) {
				LOG.error("Failed to schedule tunnel connection: {}", e.getMessage());
			}
		} else {
			LOG.warn("Connection scheduler is not initialized.");
		}
	}

	public void stop() {
		if (scheduler != null) {
			try {
				// Deleting the job also drops its trigger, including any replacement trigger that
				// ConnectionJob installed by rescheduling.
				scheduler.deleteJob(ConnectionJob.JOB_KEY);
			} catch (SchedulerException e) {
				LOG.error("Failed to delete job {} from scheduler", ConnectionJob.JOB_KEY.toString());
			}
		}
	}


}
