/*
 * Runs tasks of one biz from a single TaskQueue on at most maxThreadCount Workers. submit checks
 * the context and biz, enqueues the task and starts a Worker if the limit allows. Each Worker
 * takes ready tasks until none remain, runs each one in its restored request context and reports
 * it done to the queue. Queue access and running_count use this object's monitor, while
 * runningTasks is a concurrent map used for monitoring.
 */
package kd.bos.isc.service.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.misc.Triple;
import kd.bos.isc.util.script.encoding.Murmur;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.ThreadLocals;

/**
 * 任务执行器
 * <p>
 * 单一的任务队列，多线程执行任务队列
 * </p>
 */
public final class TaskWorker {

	public void submit(Task task) {
		submit(task, RequestContext.get());
	}

	public synchronized void submit(Task task, RequestContext ctx) {
		if (ctx == null)
			throw new NullPointerException("ctx is null.");
		// Objects.equals lets a null biz match only a null task biz.
		if (!Objects.equals(biz, task.getBiz()))
			throw new IllegalArgumentException("Biz not matched. required=" + biz + ", actual=" + task.getBiz()
					+ ", class=" + task.getClass().getName());
		task_queue.in(new TaskItem(task, ctx));
		startWorkThread();
	}

	public synchronized Set<String> getBusyAccounts() {
		return task_queue.getBusyAccounts();
	}

	public synchronized int getQueueSize() {
		return task_queue.size();
	}

	private synchronized void startWorkThread() {
		// At the limit no thread is started, and a running worker drains the new task instead.
		if (running_count < maxThreadCount) {
			running_count++;
			workerThreadPool.execute(new Worker());
		}
	}

	private class Worker implements Runnable {
		@Override
		public void run() {
			try {
				executeTask();
			} finally {
				decRunningCount();
			}
		}

		private void executeTask() {
			TaskItem item;
			// A null result means no task is ready, which ends this worker and leads to
			// decRunningCount in run's finally.
			while ((item = take()) != null) {
				String tagName = item.getTask() + "@" + item.getContext().getAccountId();
				try (MemSpanTrace span = MemSpanTrace.create(task_queue.getName(), tagName)) {
					try {
						innerExecute(item.getContext(), item.getTask());
					} finally {
						// Runs in finally so every task taken from the queue is reported done,
						// even when it fails.
						release();
					}
				} finally {
					ThreadLocals.release();
				}
			}
		}
	}

	private void decRunningCount() {
		synchronized (this) {
			running_count--;
			// A task submitted while all threads were busy and this worker was leaving would
			// otherwise have no thread to run it.
			if (task_queue.hasReadyTasks())
				startWorkThread();
		}
	}

	private synchronized TaskItem take() {
		if (task_queue.hasReadyTasks())
			return task_queue.out();
		else
			return null;
	}

	/**
	 * 正在执行的任务及其上下文、执行线程和开始时间
	 */
	private final Map<Task, Triple<RequestContext, Thread, Long>> runningTasks = new ConcurrentHashMap<>(128);

	private void innerExecute(RequestContext ctx, Task task) {
		runningTasks.put(task, new Triple<>(ctx, Thread.currentThread(), System.currentTimeMillis()));
		try {
			RequestContextCreator.restoreForMQ(ctx);
			task.run();
		} catch (Throwable e) {
			String id = task.getId() + "@" + ctx.getAccountId() + ":" + ctx.getTenantCode();
			log.warn("isc_task_failed. task=" + id, e);
		} finally {
			runningTasks.remove(task);
		}
	}

	private synchronized void release() {
		task_queue.done();
	}

	// 运行线程计数
	private int running_count = 0;
	private TaskQueue task_queue;
	private final ThreadPool workerThreadPool;
	private final int maxThreadCount;
	private final String biz;

	public TaskWorker(String biz, String taskType, int maxThreadCount, int maxQueueSize) {
		this.biz = biz;
		String threadPoolName = biz + "_" + taskType;
		this.maxThreadCount = maxThreadCount;
		// The pool allows twice maxThreadCount threads, such as 8 for a limit of 4.
		this.workerThreadPool = ThreadPools.newCachedThreadPool(threadPoolName, 0, maxThreadCount * 2, biz);
		this.task_queue = new TaskQueue(threadPoolName, maxThreadCount, maxQueueSize);
	}

	public List<Map<String, Object>> getRunningTasks() {
		List<Map<String, Object>> list = new ArrayList<>(32);
		Map<String, Object> env = new LinkedHashMap<>(8);
		env.put("serverId", NetUtil.getServerId());
		// The first entry holds only the server id, and each running task follows as its own map.
		list.add(env);
		RequestContext current = RequestContext.get();
		long now = System.currentTimeMillis();
		for (Map.Entry<Task, Triple<RequestContext, Thread, Long>> item : runningTasks.entrySet()) {
			Map<String, Object> e = new LinkedHashMap<>(8);
			RequestContext ctx = item.getValue().getA();
			String tenantId = ctx.getTenantId(), accountId = ctx.getAccountId(),
					suffix = current.getAccountId().equals(accountId) ? "*" : "";
			e.put("class", item.getKey().getClass().getName() + suffix);
			e.put("startTime", new Timestamp(item.getValue().getC()));
			e.put("elpasedTime", now - item.getValue().getC() + "ms");
			e.put("thread", item.getValue().getB().getName());
			// Ids are shown only as a short prefix or suffix plus a Murmur hash.
			e.put("tenant", tenantId.substring(0, 1) + "_" + Murmur.calc32(new Object[] { tenantId }));
			e.put("account", accountId.substring(accountId.length() - 4) + "_" + Murmur.calc32(new Object[] { accountId }));
			list.add(e);
		}
		return list;
	}

	synchronized int tasksBefore(String taskId) {
		return task_queue.tasksBefore(taskId);
	}

	private static final Log log = LogFactory.getLog(TaskWorker.class);

}
