/*
 * Keeps one manager per business key. Each manager owns four TaskWorker pools (light, normal,
 * mutex and daemon) and sends every task to the pool named by its queue. An immediate submit made
 * inside a database transaction waits until commit and is dropped on rollback. Timed submits go to
 * TaskScheduler together with this manager. start registers a key only once; get throws when the
 * key is absent, while find returns null.
 */
package kd.bos.isc.service.task;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.instance.Instance;
import kd.bos.isc.util.misc.Hash;

public final class TaskManager {
	
	private static String instanceId;
	
	private static String clusterId;
	
	public static String getInstanceId() {
		if (instanceId == null) {
			// Cached after the first call. The value is the upper-case MD5 of the instance id,
			// then "@", then the same cluster hash that getClusterId returns.
			instanceId = Hash.md5(Instance.getInstanceId()).toUpperCase() + "@" + Hash.mur16(Instance.getClusterName());
		}
		return instanceId;
	}
	
	public static String getClusterId() {
		if (clusterId == null) {
			clusterId = Hash.mur16(Instance.getClusterName());
		}
		return clusterId;
	}
	
	private static final Map<String, TaskManager> managers = new ConcurrentHashMap<>();
	
	private final TaskWorker normalTaskQueue;
	private final TaskWorker lightTaskQueue;
	private final TaskWorker mutexTaskQueue;
	private final TaskWorker daemonTaskQueue;
	
	private final String biz;

	public static TaskManager start(String biz, int maxThreads, int queueCapacity) {
		TaskManager manager = new TaskManager(biz, maxThreads, queueCapacity);
		// The manager and its four workers are built before the key check, so a duplicate start
		// constructs them and then throws.
		if (managers.putIfAbsent(manager.biz, manager) == null) {
			return manager;
		}
		throw new IllegalArgumentException("TaskManager '" + manager.biz + "' is registered.");
	}
	
	
	public static TaskManager get(String biz) {
		TaskManager manager = managers.get(biz);
		if (manager != null) {
			return manager;
		}
		throw new IllegalArgumentException("TaskManager '" + biz + "' not found.");
	}
	
	public static TaskManager find(String biz) {
		return managers.get(biz);
	}
	
	private TaskManager(String biz, int maxThreads, int queueCapacity) {
		this.biz = biz;
		// Threads and capacity are split by integer division into 1/2, 1/5, 1/5 and 1/10. For
		// example, 40 threads and 2000 capacity give light 20/1000, normal 8/400, mutex 8/400 and
		// daemon 4/200, leaving a tenth unassigned.
		lightTaskQueue = new TaskWorker(biz, "LIGHT_TASK", maxThreads / 2, queueCapacity / 2);
		normalTaskQueue = new TaskWorker(biz, "NORMAL_TASK", maxThreads / 5, queueCapacity / 5);
		mutexTaskQueue = new TaskWorker(biz, "MUTEX_TASK", maxThreads / 5, queueCapacity / 5);
		daemonTaskQueue = new TaskWorker(biz, "DAEMON_TASK", maxThreads / 10, queueCapacity / 10);	
	}

	public int getQueueSize() {
		// The daemon pool is left out of this total, and also out of getBusyAccounts.
		return normalTaskQueue.getQueueSize() + lightTaskQueue.getQueueSize() + mutexTaskQueue.getQueueSize();
	}

	public Set<String> getBusyAccounts() {
		Set<String> accounts = new HashSet<String>(16);
		accounts.addAll(normalTaskQueue.getBusyAccounts());
		accounts.addAll(lightTaskQueue.getBusyAccounts());
		accounts.addAll(mutexTaskQueue.getBusyAccounts());
		return accounts;
	}
	
	public void submit(Task task) {
		submit(task, RequestContext.get());
	}
	
	public void submit(final Task task, final RequestContext ctx) {
		// Inside a transaction, the listener queues the task only when the transaction ends
		// without rollback.
		if (!TX.inTX()) {
			innerSubmit(task, ctx);
		} else {
			TX.addCommitListener(new CommitListener() {
				@Override
				public void onEnded(boolean rollbacked) {
					if (!rollbacked) {
						innerSubmit(task, ctx);
					}				
				}
			});
		}
	}
	
	private void innerSubmit(Task task, RequestContext ctx) {
		Task.QueueName q = task.getQueue();
		switch (q) {
		case LIGHT:
			lightTaskQueue.submit(task, ctx);
			break;
		case DAEMON:
			daemonTaskQueue.submit(task, ctx);
			break;
		case MUTEX:
			mutexTaskQueue.submit(task, ctx);
			break;
		case NORMAL:
			normalTaskQueue.submit(task, ctx);
			break;
		default:
			throw new IllegalArgumentException(q.name());
		}
	}
	
	public void submit(Task task, long scheduledTime) {
		TaskScheduler.submit(task, RequestContext.get(), this, scheduledTime);
	}
	
	public void submit(Task task, RequestContext ctx, long scheduledTime) {
		TaskScheduler.submit(task, ctx, this, scheduledTime);
	}
	
	public void submit(Task task, int seconds) {
		// seconds * 1000 is computed in int, so the value must stay below about 2,147,483 seconds
		// (roughly 24.8 days) to avoid overflow.
		TaskScheduler.submit(task, RequestContext.get(), this, System.currentTimeMillis() + seconds * 1000);
	}
	
	public void submit(Task task, RequestContext ctx, int seconds) {
		TaskScheduler.submit(task, ctx, this, System.currentTimeMillis() + seconds * 1000);
	}

	public int tasksBefore(String taskId) {
		// Daemon is searched last. The first non-negative count wins, and -2 means no pool knows
		// the id.
		for (TaskWorker queue : new TaskWorker[] { normalTaskQueue, lightTaskQueue, mutexTaskQueue, daemonTaskQueue }) {
			int count = queue.tasksBefore(taskId);
			if (count >= 0) {
				return count;
			}
		}
		return -2;
	}
}
