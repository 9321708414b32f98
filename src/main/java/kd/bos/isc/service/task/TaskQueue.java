/*
 * Keeps a per-account queue of TaskItems keyed by task id, so accounts share the threads fairly.
 * out serves only accounts in the ready map. An account is blocked, and so missing from that map,
 * when it has no waiting tasks or already runs maxThreshold tasks. in, out and done move accounts
 * between these states. done finds the account to release through the thread-local set by out.
 * count is the total of waiting items across all accounts.
 */
package kd.bos.isc.service.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.isc.service.job.JobTask;
import kd.bos.isc.util.data.HeapMap;
import kd.bos.isc.util.data.RollMap;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TaskQueue {
	
	private int maxThreads;
	private int maxThreshold;
	private RollMap<String, SimpleQueue> readyQueues = new RollMap<>(128);
	private HashMap<String, SimpleQueue> queues = new HashMap<>(16);
	private int count = 0;
	private final int maxQueueSize;
	private final String name;
	private static final ThreadLocal<SimpleQueue> currentQueue = new ThreadLocal<>();

	private static int TOTAL_ACCOUNTS;
	
	static {
		try {
			// Read once, when the class loads. Any failure falls back to 5 accounts, and the
			// result is never below 1.
			TOTAL_ACCOUNTS = Math.max(1, AccountUtils.getAllAccountsOfCurrentEnv().size());
		} catch(Throwable e) {
			TOTAL_ACCOUNTS = 5;
		}
	}
	
	public TaskQueue(final String name, final int maxThreads, final int maxQueueSize) {
		this.name = name;
		// Applies floors of 1000 items and 5 threads, whatever the arguments.
		this.maxQueueSize = Math.max(1000, maxQueueSize);
		this.maxThreads = Math.max(5, maxThreads);
		// The per-account cap shrinks with the log of the account count, never below 2. For
		// example, 20 threads and 1 account give 20/(0+1)=20, while 20 accounts give
		// log10(96)≈1.98, so 20/2.98 → 6.
		maxThreshold = (int) Math.max(2, this.maxThreads / (Math.log10(TOTAL_ACCOUNTS * 5 - 4) + 1));
	}

	public String getName() {
		return name;
	}
	
	public void in(TaskItem item) {
		checkOverflow();
		SimpleQueue q = getQueue(item.getContext().getAccountId());
		// A resubmitted task id replaces its old entry, so only new ids raise count.
		TaskItem old = q.tasks.remove(item.getTask().getId());
		if (old == null) {
			count++;
		} else if (old.getTask() instanceof JobTask) {
			-- q.jobCount;
		}
		enqueue(item, q);
		tryMoveToReady(q);
	}

	private void checkOverflow() {
		// The check runs before insertion. With a maximum of 1000, the 1001st item is still
		// accepted and the next one is refused.
		if (count > maxQueueSize) {
			throw new OutOfTaskQueueException(String.format("TaskQueue is overflow, max=%s.", maxQueueSize));
		}
	}

	public int tasksBefore(String taskId) {
		// Looks only in the current thread's account queue. It counts items whose key is at or
		// below this one's, itself included, so the head of the queue gets 1.
		SimpleQueue q = getQueue(RequestContext.get().getAccountId());
		TaskItem me = q.tasks.get(taskId);
		if (me == null) {
			return -2;
		}
		int count = 0;
		for (TaskItem t : q.tasks.values()) {
			if (me.getPriority() >= t.getPriority()) {
				count++;
			}
		}
		return count;
	}

	private SimpleQueue getQueue(String accountId) {
		SimpleQueue q = queues.get(accountId);
		if (q == null) {
			q = new SimpleQueue(accountId);
			queues.put(accountId, q);
		}
		return q;
	}
	
	public TaskItem out() {
		Map.Entry<String, SimpleQueue> e = readyQueues.first();
		// No account is ready; callers should check hasReadyTasks before calling out.
		if (e == null) {
			log.warn("就绪队列组是空的。");
			return null;
		}
		SimpleQueue q = e.getValue();
		if (q.tasks.isEmpty()) {
			// Recovery when an empty queue was found in the ready map: it is blocked again and
			// nothing is returned.
			return handleUnexpectedEmptyQueue(q);
		}
		return pollFirst(q);
	}

	private TaskItem pollFirst(SimpleQueue q) {
		// Remembered per thread so that done() later releases a slot in this same account.
		currentQueue.set(q);
		TaskItem t = dequeue(q);
		++ q.runningCount;
		count--;
		// The account leaves the ready map once it reaches the running cap or runs out of waiting
		// tasks.
		tryMoveToBlocked(q);
		return t;
	}

	private TaskItem dequeue(SimpleQueue q) {
		TaskItem t = q.tasks.pop();
		if (t.getTask() instanceof JobTask) {
			-- q.jobCount;
		} 	
		return t;
	}

	private void enqueue(TaskItem item, SimpleQueue q) {
		q.tasks.put(item.getTask().getId(), item);
		if (item.getTask() instanceof JobTask) {
			++ q.jobCount;
		}
	}

	private TaskItem handleUnexpectedEmptyQueue(SimpleQueue q) {
		log.warn("空队列混入了就绪队列组中，队列是：" + q.account);
		tryMoveToBlocked(q);
		return null;
	}

	public void done() {
		SimpleQueue q = currentQueue.get();
		if (q != null) {
			-- q.runningCount;
			// Freeing a slot makes a blocked account ready again if it still has waiting tasks.
			tryMoveToReady(q);
		} else {
			log.warn("当前队列为空，不需要回收。");
		}
	}
	
	public boolean hasReadyTasks() {
		return !readyQueues.isEmpty();
	}

	public Set<String> getBusyAccounts() {
		HashSet<String> accounts = new HashSet<>(16);
		for (SimpleQueue q : queues.values()) {
			collectBusyAccount(accounts, q);
		}
		return accounts;
	}
	
	

	private void collectBusyAccount(HashSet<String> accounts, SimpleQueue q) {
		int threshold = getThreshold();
		// An account counts as busy when it has more waiting JobTasks than the per-account running
		// cap.
		if (q.jobCount > threshold) {
			accounts.add(q.account);
		}
	}

	public int size() {
		return count;
	}
	
	private void tryMoveToBlocked(SimpleQueue q) {
		if (!q.isBlocked && shouldBeBlocked(q)) {
			q.isBlocked = true;
			readyQueues.remove(q.account);
		}
	}

	private void tryMoveToReady(SimpleQueue q) {
		if (q.isBlocked && !shouldBeBlocked(q)) {
			q.isBlocked = false;
			readyQueues.put(q.account, q);
		}
	}
	
	private boolean shouldBeBlocked(SimpleQueue q) {
		return q.tasks.isEmpty() || q.runningCount >= getThreshold();
	}
	
	private int getThreshold() {
		return maxThreshold;
	}
	
	public int getMaxThreads() {
		return maxThreads;
	}

	private static class SimpleQueue {
		private String account;
		private int jobCount = 0;
		/**
		 * New queues start blocked, and in() moves them to ready once they hold a task.
		 */
		private boolean isBlocked = true;
		private int runningCount = 0;
		private HeapMap<String, TaskItem> tasks = new HeapMap<>();

		private SimpleQueue(String account) {
			this.account = account;
		}
		
		public String toString() {
			return account + "@" + Integer.toHexString(System.identityHashCode(this));
		}
		
	}
	
	private static final Log log = LogFactory.getLog(TaskQueue.class);
}
