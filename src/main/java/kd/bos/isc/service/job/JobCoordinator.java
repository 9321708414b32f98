/*
 * Batches cross-server notifications about job mutexes. notifyOtherServer collects, for each
 * account, the tenant and a set of mutex ids under the object lock. Each periodic run swaps out
 * the collected map and broadcasts one message per account to all servers, including the sender. A
 * receiving server that hosts the biz queues a daemon task, which wakes its JobLoader if it may
 * run one of those mutexes. startImmediately broadcasts a job id, and each receiver restores that
 * job and enqueues it under its creator's context if the mutex allows.
 */
package kd.bos.isc.service.job;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.isc.service.task.ContextUtil;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Pair;
import kd.bos.isc.util.misc.Triple;
import kd.bos.lang.Lang;
import kd.bos.mq.broadcast.BroadcastService;

public class JobCoordinator extends Task {
	/**
	 * {key=账套id, value=(租户id, 待通知的互斥id集合)}
	 */
	private Map<String, Pair<String, Set<Long>>> mutexes = new HashMap<>();

	public JobCoordinator(String biz) {
		super(biz, QueueName.DAEMON, 0);
	}

	@Override
	public void run() {
		try {
			Map<String, Pair<String, Set<Long>>> mutexes = takeMutexes();
			for (Map.Entry<String, Pair<String, Set<Long>>> e : mutexes.entrySet()) {
				String account = e.getKey();

				String tenant = e.getValue().getKey();
				Set<Long> mutexIds = e.getValue().getValue();

				Object[] params = new Object[]{biz, account, tenant, mutexIds};
				BroadcastService.broadcastMessageContainSelf(JobCoordinator.class.getName(),
						"mqNotifyJobLoader", params);

			}
		} finally {
			// The finally block keeps the broadcast loop alive even if a broadcast throws.
			TaskManager.get(biz).submit(this, getInterval());
		}
	}

	private int getInterval() {
		int interval;
		try {
			// A missing or unparsable setting falls back to 5, and so does a zero or negative
			// value; for example, "-3" gives 5.
			interval = D.i(ContextUtil.getTenantProperty("isc_job_coordinate_interval"));
		} catch (Throwable e) {
			// 配置有误时，使用缺省配置
			interval = 5;
		}
		return interval <= 0 ? 5 : interval;
	}

	public static void mqNotifyJobLoader(String biz, String account, String tenant, final Set<Long> mutexIds) {
		// Servers that have no JobManager for this biz ignore the broadcast.
		if (!JobManager.exists(biz)) {
			return;
		}
		TaskManager taskManager = TaskManager.get(biz);
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		taskManager.submit(new Task(biz, QueueName.DAEMON, 0) {
			@Override
			public void run() {
				if (JobMutex.isExecutableOnThisServer(biz, mutexIds)) {
					// Passing the current time pulls the loader's next scan forward to now,
					// because the loader only accepts earlier times.
					JobLoader.notify(biz, System.currentTimeMillis());
				}
			}
		}, ctx, 1);
	}

	/**
	 * After the swap, new additions go to a fresh map, so run can broadcast the old map outside
	 * the lock without racing notifyOtherServer.
	 */
	private synchronized Map<String, Pair<String, Set<Long>>> takeMutexes() {
		Map<String, Pair<String, Set<Long>>> current = mutexes;
		if (current.isEmpty()) {
			return Collections.emptyMap();
		}
		mutexes = new HashMap<>();
		return current;
	}

	public synchronized void notifyOtherServer(Job job) {
		RequestContext ctx = RequestContext.get();
		String account = ctx.getAccountId();

		Pair<String, Set<Long>> p = mutexes.get(account);
		if (p == null) {
			p = new Pair<>(ctx.getTenantId(), new HashSet<Long>());
			mutexes.put(account, p);
		}
		// The set removes duplicates, so many jobs with the same mutex cause one entry per batch.
		p.getValue().add(job.getMutex());
	}

	public static void startImmediately(Job job) {
		RequestContext ctx = RequestContext.get();
		BroadcastService.broadcastMessageContainSelf(JobCoordinator.class.getName(),
				"mqStartImmediately", new Object[]{job.getBiz(), ctx.getTenantId(), ctx.getAccountId(),
						ctx.getUserId(), ctx.getUserName(), job.getId()});
	}

	public static void mqStartImmediately(String biz, String tenant, String account,
										  String userId, String userName, long jobId) {
		if (!JobManager.exists(biz)) {
			return;
		}
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant, userId, userName);
		// The rebuilt context is installed on this message thread before the job is read from the
		// database.
		RequestContextCreator.restoreForMQ(ctx);
		// The Triple holds the job, the creator id as text, and the stored language.
		Triple<Job, String, Lang> t = JobLoader.restore(biz, jobId);
		if (t == null) {
			return;
		}
		Job job = t.getA();
		if (JobMutex.isExecutableOnThisServer(job)) {
			Long creator = D.l(t.getB());
			Lang lang = t.getC();
			JobLoader.enqueueDirectly(job, ProxyUserUtil.createRequestContext(ctx, creator, lang));
		}
	}
}
