/*
 * Polls one job schedule and starts its job when the next trigger time is less than 10 seconds
 * away. enable calls mqEnable here and broadcasts the same call to every node. On each node that
 * has a job manager for the biz, mqEnable queues a trigger under a context rebuilt from the
 * account and tenant. Each run either starts the job or works out the next wake-up time. The
 * finally block then resubmits this same task, unless the schedule is missing or has no next time.
 */
package kd.bos.isc.service.job.schedule;

import java.sql.Timestamp;
import java.util.Random;

import kd.bos.context.RequestContext;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.task.ContextUtil;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.mq.broadcast.BroadcastService;

public class JobScheduleTrigger extends Task {

	private static final Random RND = new Random();

	private long scheduleId;

	JobScheduleTrigger(String biz, long scheduleId) {
		// Runs on the LIGHT queue at priority 0, with the schedule id as its task id.
		super(biz, QueueName.LIGHT, String.valueOf(scheduleId), 0);
		this.scheduleId = scheduleId;
	}

	@Override
	public void run() {
		// Default wake-up is 1 to 10 seconds from now (1000 plus 0–8999 ms). It is kept when the
		// lookup throws or the job has just been started.
		long scheduleTime = System.currentTimeMillis() + RND.nextInt(9000) + 1000;
		try {
			JobSchedule schedule = JobSchedule.get(biz, scheduleId);
			if (schedule == null) {
				scheduleTime = -1;
				return;
			}
			Timestamp ts = schedule.getNextTriggerTime();
			if (ts == null) {
				scheduleTime = -1;
				return;
			}
			// Whole seconds until the trigger, truncated. For example, 7.5 s ahead gives 7, so the
			// job starts now if triggered() agrees.
			int offset = (int) ((ts.getTime() - System.currentTimeMillis()) / 1000);
			if (offset < 10 && schedule.triggered()) {
				schedule.startJob(ts);
			} else {
				// Wakes up to 9 seconds before the trigger time, so the next run usually falls
				// inside the under-10-second window.
				scheduleTime = ts.getTime() - RND.nextInt(9000);
			}
		} finally {
			if (scheduleTime > 0) {
				TaskManager.get(biz).submit(this, scheduleTime);
			}
		}
	}

	public static void enable(String biz, long scheduleId) {
		RequestContext ctx = RequestContext.get();
		String account = ctx.getAccountId();
		String tenant = ctx.getTenantId();
		mqEnable(biz, scheduleId, account, tenant);
		BroadcastService.broadcastMessageContainSelf(JobScheduleTrigger.class.getName(), "mqEnable",
				new Object[] { biz, scheduleId, account, tenant });
	}

	public static void mqEnable(String biz, long scheduleId, String account, String tenant) {
		if (JobManager.exists(biz)) {
			int delay = RND.nextInt(10) + 1;
			RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
			TaskManager.get(biz).submit(new JobScheduleTrigger(biz, scheduleId), ctx, delay);
		}
	}

}
