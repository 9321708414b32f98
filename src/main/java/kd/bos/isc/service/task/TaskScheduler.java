/*
 * Holds delayed tasks in a heap keyed by task id and ordered by scheduled time, and hands each one
 * to its TaskManager once it is due. Submissions add to the heap under the class monitor, then
 * either wake the waiting thread or start it. That one pool thread keeps popping the earliest
 * item, sleeping on the same monitor until the item's time. When the thread exits it clears the
 * waiting flag and starts again if items remain.
 */
package kd.bos.isc.service.task;

import kd.bos.context.RequestContext;
import kd.bos.isc.util.data.HeapMap;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

class TaskScheduler {
	static synchronized void submit(Task task, RequestContext ctx, TaskManager manager, long scheduledTime) {
		Item item = new Item(task, scheduledTime, manager, ctx);
		queue.put(item.getId(), item);
		// A woken waiter rereads the top of the heap, so a newly submitted item that is due
		// earlier is handed over on time.
		if (waiting) {
			TaskScheduler.class.notifyAll(); // 唤醒等待线程
		} else {
			startWaitingThread();
		}
	}
	
	private static synchronized void setNoWaiting() {
		waiting = false;
		if (!queue.isEmpty()) { // 队列仍有任务时重新启动等待线程
			startWaitingThread();
		}
	}
	
	private static void startWaitingThread() {
		waiting = true;
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				// 按计划时间依次取出任务并提交给任务管理器
				try {
					// Only this thread pops, so the queue seen as non-empty here is still
					// non-empty when pop reads its top.
					while (hasTask()) {
						Item item = pop();
						item.manager.submit(item.task, item.ctx);
					}
				} catch (Throwable e) {
					log.warn(e);
				} finally {
					setNoWaiting();
				}
			}
		});
	}

	private static synchronized boolean hasTask() {
		return !queue.isEmpty();
	}

	private static synchronized Item pop() {
		for (;;) {
			long now = System.currentTimeMillis();
			long timeout = queue.top().scheduledTime;
			if (now >= timeout) {
				return queue.pop();
			} else {
				pause(now, timeout);
			}
		}
	}

	private static synchronized void pause(long now, long timeout) {
		try {
			// Always positive here because now < timeout. For example, now 1000 and timeout 1500
			// waits up to 500 ms, or less if a submit notifies.
			long delay = timeout - now;
			TaskScheduler.class.wait(delay);
		} catch (InterruptedException e) {
			// 中断后由调用方重新检查队列
		}
	}

	private static boolean waiting = false;
	private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("WAITING_TASK_MANAGER", 0, 2);
	private static final Log log = LogFactory.getLog(TaskManager.class);
	private static final HeapMap<String, Item> queue = new HeapMap<String, Item>();

	private static class Item implements Comparable<Item> {
		private final Task task;
		private final long scheduledTime;
		private final RequestContext ctx;
		private final TaskManager manager;

		private Item(Task task, long scheduledTime, TaskManager manager, RequestContext ctx) {
			this.task = task;
			this.scheduledTime = scheduledTime;
			this.ctx = ctx;
			this.manager = manager;
		}

		private String getId() {
			return task.getId();
		}

		public int compareTo(Item o) {
			// Earlier scheduled times sort first, so 1000 comes before 2000.
			return Long.compare(scheduledTime, o.scheduledTime);
		}
	}
}
