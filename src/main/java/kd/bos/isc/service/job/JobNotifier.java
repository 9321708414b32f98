/*
 * Periodically broadcasts the accounts that the task manager reports as busy, so the job engine on
 * every server wakes up for those accounts. run reschedules itself in a finally block, so a
 * failing round does not stop later ones.
 */
package kd.bos.isc.service.job;

import java.util.Collection;
import java.util.Random;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.isc.service.task.ContextUtil;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.mq.broadcast.BroadcastService;

public class JobNotifier extends Task {

	public JobNotifier(String biz) {
		super(biz, QueueName.DAEMON, 0);
	}

	public void run() {
		TaskManager taskManager = TaskManager.get(biz);
		try {
			Set<String> accounts = taskManager.getBusyAccounts();
			if (!accounts.isEmpty())
				notifyAll(accounts);
		} finally {
			taskManager.submit(this, 180);
		}
	}

	public void notifyAll(Collection<String> accounts) {
		BroadcastService.broadcastMessageContainSelf(JobNotifier.class.getName(), "notifyJobLoader",
				new String[] { biz, accounts.toString() });
	}

	public static void notifyJobLoader(String biz, String busyAccounts) {
		JobManager jobEngine = JobManager.find(biz);
		if (jobEngine == null)
			return;

		for (Account c : AccountUtils.getAllAccountsOfCurrentEnv()) {
			// The account list arrives as the string form of a collection, so membership is a
			// substring test on that text.
			if (busyAccounts.contains(c.getAccountId())) {
				// 按账套恢复请求上下文
				RequestContext ctx = ContextUtil.createRequestContext(c.getAccountId(), c.getTenantId());
				// The context is restored for each account so that notify runs under that account.
				RequestContextCreator.restoreForMQ(ctx);
				// Adds a random offset of up to 30000 ms so that servers do not all reload at the
				// same moment.
				jobEngine.notify(System.currentTimeMillis() + rnd.nextInt(1000 * 30));
			}
		}
	}

	private static Random rnd = new Random();
}
