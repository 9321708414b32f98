/*
 * Starts the task manager for "t1" with ten accounts and submits T tasks that log "account:id" to
 * the ran queue, then block on their latch. Tests read ran with timeouts, so a null from next
 * means nothing ran within that time. They cover immediate, delayed and timed runs, the
 * transaction hook, per-account fairness with a queue limit, and the list of running tasks.
 */
package kd.bos.isc.service.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.stub.Host;

public class TaskManagerTest {
	static TaskManager tm;
	static final BlockingQueue<String> ran = new LinkedBlockingQueue<>();

	@BeforeAll
	static void start() {
		// Must be set before boot; a1 to a10 are the accounts the tests submit under.
		System.setProperty("isc.accounts", "a1,a2,a3,a4,a5,a6,a7,a8,a9,a10");
		Host.boot();
		tm = TaskManager.start("t1", 40, 2000);
	}

	static class T extends Task {
		final CountDownLatch gate;

		T(QueueName q, CountDownLatch gate) {
			super("t1", q, 0);
			this.gate = gate;
		}

		public void run() {
			ran.add(RequestContext.get().getAccountId() + ":" + id);
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * null runs now, an Integer is a delay and a Long an absolute time in milliseconds; the task's
	 * latch is already open so it finishes at once.
	 */
	static String submit(String account, Object when) {
		T t = new T(Task.QueueName.LIGHT, new CountDownLatch(0));
		RequestContext ctx = ContextUtil.createRequestContext(account, "isc");
		if (when == null) {
			tm.submit(t, ctx);
		} else if (when instanceof Integer) {
			tm.submit(t, ctx, (Integer) when);
		} else {
			tm.submit(t, ctx, (Long) when);
		}
		return account + ":" + t.getId();
	}

	static String next(long ms) throws InterruptedException {
		return ran.poll(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void runsNowAndLaterUnderItsContext() throws Exception {
		assertEquals(submit("a1", null), next(5000));
		long t0 = System.currentTimeMillis();
		// Submitted first, yet expected after the task due at t0+500, and at least 1000 ms after
		// t0, so a delay of 1 is at least a second.
		String later = submit("a2", 1);
		String at = submit("a3", t0 + 500);
		assertEquals(at, next(5000));
		assertEquals(later, next(5000));
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
	}

	@Test
	public void insideTransactionRunsOnlyAfterCommit() throws Exception {
		TX.begin();
		String kept = submit("a4", null);
		// Nothing runs while the transaction is open.
		assertNull(next(300));
		TX.commit();
		assertEquals(kept, next(5000));
		TX.begin();
		submit("a5", null);
		TX.rollback();
		// A task submitted in a rolled-back transaction never runs.
		assertNull(next(500));
	}

	@Test
	public void busyAccountLeavesThreadsToOthersAndOverfullQueueRefuses() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		RequestContext busy = ContextUtil.createRequestContext("a6", "isc");
		// Three a6 tasks take threads and block on the shared gate; the fourth must wait.
		for (int i = 0; i < 3; i++) {
			tm.submit(new T(Task.QueueName.NORMAL, gate), busy);
		}
		T waiting = new T(Task.QueueName.NORMAL, gate);
		tm.submit(waiting, busy);
		for (int i = 0; i < 3; i++) {
			assertTrue(next(5000).startsWith("a6:"));
		}
		T other = new T(Task.QueueName.NORMAL, new CountDownLatch(0));
		tm.submit(other, ContextUtil.createRequestContext("a7", "isc"));
		// Another account still gets a thread while a6 is capped.
		assertEquals("a7:" + other.getId(), next(5000));
		// tasksBefore reads the current request context, so the busy one is set first.
		RequestContext.set(busy);
		assertEquals(1, tm.tasksBefore(waiting.getId()));
		assertThrows(OutOfTaskQueueException.class, () -> {
			// The loop ends on the first refused submit; 1001 a6 tasks then run below, so the
			// waiting task plus 1000 accepted ones were queued.
			for (int i = 0; i < 1100; i++) {
				tm.submit(new T(Task.QueueName.NORMAL, gate), busy);
			}
		});
		gate.countDown();
		for (int i = 0; i < 1001; i++) {
			assertTrue(next(5000).startsWith("a6:"));
		}
	}

	@Test
	public void runningTasksAreListed() throws Exception {
		TaskWorker w = new TaskWorker("t1", "RUN", 2, 10);
		CountDownLatch gate = new CountDownLatch(1);
		RequestContext.set(ContextUtil.createRequestContext("acc-9", "isc"));
		T t = new T(Task.QueueName.NORMAL, gate);
		w.submit(t);
		assertEquals("acc-9:" + t.getId(), next(5000));
		// The list is taken while the task still blocks, before the gate opens.
		List<Map<String, Object>> l = w.getRunningTasks();
		gate.countDown();
		assertEquals(2, l.size());
		// The test expects this task at index 1, its class name suffixed with "*", and an account
		// value beginning "cc-9_".
		assertEquals(T.class.getName() + "*", l.get(1).get("class"));
		assertTrue(((String) l.get(1).get("account")).startsWith("cc-9_"));
	}
}
