/*
 * Quartz job that checks an OSGi-registered TunnelService on each firing and, if it is not
 * connected, asks it to connect. A connected tunnel removes the trigger that fired. Otherwise, on
 * the trigger's last firing, the same trigger key is rescheduled with an interval that doubles
 * from the previous round's spacing, up to MAX_RETRY_INTERVAL. ConnectionScheduler uses the job
 * and trigger keys defined here to create and delete this job.
 */
package com.e1c.link.agent.tunnel.impl.scheduling;

import com.e1c.link.agent.api.TunnelService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionJob implements Job {

	private static final Logger LOG = LoggerFactory.getLogger(ConnectionJob.class);
	private static final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");

	/**
	 * How many times the connection trigger repeats
	 */
	public static int CONNECTION_RETRIES = 2;

	public static String JOB_NAME = "connectionJob";
	public static String JOB_GROUP = "tunnel";
	public static JobKey JOB_KEY = new JobKey(JOB_NAME, JOB_GROUP);
	public static String TRIGGER_NAME = "connecitonTriger";
	public static String TRIGGER_GROUP = JOB_GROUP;
	public static TriggerKey TRIGGER_KEY = new TriggerKey(TRIGGER_NAME, TRIGGER_GROUP);
	public static String JOB_DESCRIPTION = "Link tunnel (re)opening";

	/**
	 * Both bounds are in milliseconds, but each is divided by 1000 before it reaches Quartz, so
	 * only whole seconds count.
	 */
	public static int MIN_RETRY_INTERVAL = 5000; // 5 seconds
	public static int MAX_RETRY_INTERVAL = 60000; // 1 minute

	@Override
	public void execute (JobExecutionContext context) throws JobExecutionException {
		Calendar calendar = Calendar.getInstance();

		LOG.trace("{} : scheduling job - tunnel connection", dateFormat.format(calendar.getTime()));
		// The bundle context is needed for the service lookup; outside an OSGi framework there is
		// no bundle and the run fails.
		Bundle bundle = FrameworkUtil.getBundle(ConnectionJob.class);
		if (bundle == null) {
			throw new JobExecutionException("ConnectionJob is supposed to be running in OSGi environment, "
					+ "but it's not! Failed to find bundle hosting class " + ConnectionJob.class.getName());
		}
		// A fresh tracker is opened on every run and closed once its service is used.
		ServiceTracker tunnelServiceTracker = new ServiceTracker(bundle.getBundleContext(),
				TunnelService.class.getName(), null);
		try {
			tunnelServiceTracker.open();
		} catch (Exception e) {
			throw new JobExecutionException("Failed to open tracker for TunnelService.class",
					e);
		}

		// Stays false both when no TunnelService is registered and when a connect attempt was just
		// made, so either case keeps the retries going.
		boolean result = false;
		// get tunnel service
		Object oTunnelService = tunnelServiceTracker.getService();
		if (oTunnelService != null) {
			TunnelService tunnelService = (TunnelService)oTunnelService;
			if (tunnelService.isConnected()) {
				result = true;
			} else {
				tunnelService.connect(null);
			}
		}
		tunnelServiceTracker.close();

		try {
			if (! result) {
				Trigger oldTrigger = context.getTrigger();
				Date finalFireDate = oldTrigger.getFinalFireTime();
				// Two seconds of slack: a final fire time within the next two seconds still counts
				// as this being the trigger's last firing.
				calendar.add(Calendar.SECOND, 2);
				LOG.trace("Final fire time {}, current time: {}",
						finalFireDate,
						calendar.getTime());

				if ((finalFireDate == null) || (finalFireDate.getTime() <= calendar.getTimeInMillis())) {
					Date nextTime = oldTrigger.getNextFireTime();
					// Only an exhausted trigger is replaced; a trigger with firings left keeps
					// running unchanged.
					if (nextTime == null) {
						LOG.trace("Need renew fire interval");
						Date firstFireTime = oldTrigger.getStartTime();
						Date lastFireTime = oldTrigger.getPreviousFireTime();
						long interval = MIN_RETRY_INTERVAL;
						if (lastFireTime != null) {
							// Average spacing of the round just finished. For example, start and
							// previous firing 10 s apart over 2 retries gives 5000 ms, which
							// passes the 4000 check and doubles to 10000. Later rounds give 20000,
							// then 40000, then the 60000 cap.
							long lastInterval = (lastFireTime.getTime() - firstFireTime.getTime()) / CONNECTION_RETRIES;
							LOG.debug("lastInterval={}", lastInterval);
							if (lastInterval > 4000) {
								interval = lastInterval * 2;
								if (interval > MAX_RETRY_INTERVAL) {
									interval = MAX_RETRY_INTERVAL;
								}
							}
						}
						// The cast applies before the division, so 10000 ms becomes 10 seconds.
						int intervalInSeconds = (int) interval/1000;
						LOG.trace("Next interval: {} seconds. First fired: {} ; last fired : {}",
								intervalInSeconds,
								firstFireTime,
								lastFireTime);

						TriggerKey oldTriggerKey = oldTrigger.getKey();
						// This is added to the two seconds already added above, so the new round
						// starts at interval plus 2 s from now.
						calendar.add(Calendar.SECOND, intervalInSeconds);
						LOG.info("Next reconnection at {}", dateFormat.format(calendar.getTime()));

						// Reusing the old key and description lets rescheduleJob replace the
						// trigger in place, with CONNECTION_RETRIES + 1 firings per round.
						Trigger newTrigger = TriggerBuilder.newTrigger()
								    .withIdentity(oldTriggerKey.getName(), oldTriggerKey.getGroup())
								    .withDescription(oldTrigger.getDescription())
								    .startAt(calendar.getTime())
								    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
								        .withIntervalInSeconds(intervalInSeconds)
								        .withRepeatCount(CONNECTION_RETRIES))
								    .build();

						Scheduler scheduler = context.getScheduler();
						scheduler.rescheduleJob(oldTriggerKey, newTrigger);
					}
				}
			} else {
				// Once connected, the trigger that fired is removed, so no further attempts run
				// until ConnectionScheduler.start schedules the job again.
				context.getScheduler().unscheduleJob(context.getTrigger().getKey());
			}

		} catch (SchedulerException e) {
			LOG.error("Failed to delete scheduler trigger", e);
		}

	}

}
