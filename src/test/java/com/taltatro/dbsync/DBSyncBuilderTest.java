/*
 * Checks that building, initializing and starting DBSyncBuilder leaves the default Quartz
 * scheduler running with the demo job and its cron trigger in group DBSYNC.
 */
package com.taltatro.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class DBSyncBuilderTest {
	@Test
	public void startSchedulesEachConfiguredJobOnItsCron() throws Exception {
		DBSyncBuilder.builder().init().start();
		// The test expects this default instance to be the one the builder started.
		Scheduler sched = StdSchedulerFactory.getDefaultScheduler();
		try {
			assertTrue(sched.isStarted());
			assertTrue(sched.checkExists(JobKey.jobKey("job-demo", "DBSYNC")));
			CronTrigger trigger = (CronTrigger) sched.getTrigger(TriggerKey.triggerKey("trigger-demo", "DBSYNC"));
			// 0/20 fires every 20 seconds, starting at second 0.
			assertEquals("0/20 * * * * ?", trigger.getCronExpression());
		} finally {
			// Shutdown stops the scheduler's threads even when an assertion fails.
			sched.shutdown();
		}
	}
}
