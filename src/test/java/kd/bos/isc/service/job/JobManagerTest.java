/*
 * Drives one JobManager for the "iscb" business through jobs of the inner class J, whose
 * constructor string picks in runX whether a job completes, fails, delays once, destroys itself,
 * blocks, loops until cancelled or submits sub-jobs. The outcome of each job is read back from its
 * row in t_iscb_job_inst through the JobRows helpers, mostly by polling the state column. Three
 * static collections are shared across tests: seen records the row state each run observed, owners
 * records the factory's terminate and fail callbacks, and gate keeps every "hold" job blocked
 * until the last test releases it. TaskManager must be started before JobManager.
 */
package kd.bos.isc.service.job;

import static kd.bos.isc.service.job.JobRows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.isc.service.task.SignalManager;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.dt.D;
import kd.bos.stub.Host;

public class JobManagerTest {
	static final String BIZ = "iscb";
	static JobManager jm;
	/**
	 * Job id to the row state read at the start of each runX call, so a list's size is the number
	 * of runs; a "parent" job also appends its sub-job ids here.
	 */
	static final Map<Long, List<String>> seen = new ConcurrentHashMap<>();
	/**
	 * Filled only by the factory callbacks below; tests look for owner ids 77 and 88.
	 */
	static final List<String> owners = new CopyOnWriteArrayList<>();
	/**
	 * Counted down once, near the end of waitingAndRunningJobsShowProgressAndCancel, and never
	 * re-armed, so any "hold" job submitted after that runs straight through.
	 */
	static final CountDownLatch gate = new CountDownLatch(1);

	static final JobFactory FACTORY = new JobFactory() {
		public String getType() {
			return "test_job";
		}

		public String getOwnerEntity() {
			return "iscb_job_inst";
		}

		// Rebuilds a job from its stored row, such as a delayed job coming due; the behaviour
		// string is taken from the title, and the param "lost" throws, which the delayed-job test
		// expects to end as a FAILED row and a setFailed call for owner 88.
		public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
			if ("lost".equals(param)) {
				throw new IllegalStateException("lost");
			}
			return new J(id, ownerId, title);
		}

		public void setTerminated(long jobOwnerId) {
			owners.add("terminated " + jobOwnerId);
		}

		public void setFailed(long jobOwnerId, Throwable err) {
			owners.add("failed " + jobOwnerId + " " + err.getMessage());
		}
	};

	@BeforeAll
	static void start() {
		Host.boot();
		TaskManager.start(BIZ, 40, 2000);
		// Called a second time for BIZ, this start throws IllegalArgumentException.
		jm = JobManager.start(BIZ, new JobFactory[] { FACTORY });
	}

	/**
	 * Both constructors pass the behaviour string as the job title, so restore can rebuild the
	 * same behaviour from the row.
	 */
	static class J extends Job {
		final String p;

		J(String p, long owner) {
			super(BIZ, p, owner, null, 0, 0);
			this.p = p;
		}

		J(long id, long owner, String p) {
			super(BIZ, id, p, owner, null, 0, 0);
			this.p = p;
		}

		public String getParam() {
			return "delay".equals(p) ? null : p;
		}

		public JobFactory getFactory() {
			return FACTORY;
		}

		public void run() {
		}

		/**
		 * The state is recorded before the switch, so even a job that throws or blocks leaves one
		 * entry per run.
		 */
		public Returns runX() {
			List<String> runs = seen.computeIfAbsent(getId(), k -> new CopyOnWriteArrayList<>());
			runs.add(state(getId()));
			switch (p) {
			case "fail":
				throw new IllegalStateException("boom");
			case "delay":
				// First run: size 1, so the job is delayed by one unit; second run: size 2, so it
				// finishes, leaving two recorded RUNNING states.
				return runs.size() < 2 ? Returns.delay(1) : Returns.DEFAULT;
			case "destroy":
				return Returns.DESTRUCTION;
			case "hold":
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
				break;
			case "loop":
				while (true) {
					// A cancelled job leaves this endless loop only through this check; the test
					// expects the row to end TERMINATED.
					SignalManager.checkCancelSignal();
					// Waits 20 ms between cancellation checks.
					LockSupport.parkNanos(20_000_000);
				}
			case "parent":
				// Sub ids are appended after this run's own state entry, so they sit at indexes 1
				// and 2 of the list.
				for (long id : jm.submit(new Job[] { new J("sub", 0), new J("sub", 0) })) {
					runs.add(String.valueOf(id));
				}
			}
			return Returns.DEFAULT;
		}

		/**
		 * The test expects this text in fremark once the job is COMPLETE.
		 */
		public String getJobSummary() {
			return "done " + p;
		}

		/**
		 * Read while the job runs: 3 of 10 units done, with "3/10" as the description.
		 */
		public JobProgress getRealtimeProgress() {
			return new JobProgress(10, 3, "3/10");
		}
	}

	static Map<String, Object> row(long id) {
		return OrmUtil.load(BIZ, id);
	}

	static long submit(String p, long owner) {
		J j = new J(p, owner);
		jm.submit(j);
		return j.getId();
	}

	@Test
	public void jobRunsToItsOutcome() {
		// The four jobs are submitted together and awaited in any order, since each await polls
		// independently.
		long ok = submit("ok", 0), fail = submit("fail", 0), delay = submit("delay", 0), gone = submit("destroy", 0);
		await(ok, "COMPLETE", 10);
		assertEquals("[RUNNING]", seen.get(ok).toString());
		assertEquals("done ok", row(ok).get("fremark"));
		await(fail, "FAILED", 10);
		assertTrue(D.s(row(fail).get("fremark")).contains("boom"));
		assertTrue(D.s(row(fail).get("fremark_tag")).contains("IllegalStateException"));
		// A null state waits for the row to disappear; DESTRUCTION is expected to delete it after
		// one run.
		await(gone, null, 10);
		assertEquals(1, seen.get(gone).size());
		await(delay, "COMPLETE", 10);
		assertEquals("[RUNNING, RUNNING]", seen.get(delay).toString());
	}

	@Test
	public void delayedJobWaitsForItsTimeAndIsRestoredByItsFactory() {
		Timestamp at = new Timestamp(System.currentTimeMillis() + 2000);
		J j = new J("ok", 0), lost = new J("lost", 88);
		// Both jobs are stored for a start time two seconds ahead and are later run through
		// FACTORY.restore.
		jm.submit(j, at);
		jm.submit(lost, at);
		// Before its time the row stays CREATED.
		assertEquals("CREATED", state(j.getId()));
		await(j.getId(), "COMPLETE", 25);
		// The recorded start time must not precede the requested one.
		assertFalse(D.t(row(j.getId()).get("fstarted_time")).before(at));
		await(lost.getId(), "FAILED", 5);
		assertTrue(owners.contains("failed 88 lost"));
	}

	@Test
	public void startNeedsItsTaskManagerAndHappensOnce() {
		// No TaskManager was started for "iscx", so start is refused.
		assertThrows(UnsupportedOperationException.class, () -> JobManager.start("iscx", new JobFactory[0]));
		assertThrows(IllegalArgumentException.class, () -> JobManager.start(BIZ, new JobFactory[0]));
	}

	@Test
	public void severalJobsAndSubJobPriorities() {
		long parent = submit("parent", 0);
		await(parent, "COMPLETE", 10);
		List<String> runs = seen.get(parent);
		// The first sub-job is expected to get the parent's priority and the second one more, e.g.
		// 5 and 6 for a parent at 5.
		int p = D.i(col(parent, "fpriority"));
		for (int i = 0; i < 2; i++) {
			long sub = Long.parseLong(runs.get(i + 1));
			await(sub, "COMPLETE", 10);
			assertEquals(p + i, D.i(col(sub, "fpriority")));
		}
	}

	@Test
	public void waitingAndRunningJobsShowProgressAndCancel() {
		long loop = submit("loop", 0);
		// The seven blocked jobs plus the loop job are expected to occupy the runners, which is
		// what keeps the next job READY.
		long[] held = new long[7];
		for (int i = 0; i < held.length; i++) {
			held[i] = submit("hold", 0);
		}
		for (long id : held) {
			await(id, "RUNNING", 10);
		}
		await(loop, "RUNNING", 10);
		long waiting = submit("hold", 77);
		JobProgress wp = jm.getProgress(waiting, false);
		assertEquals(JobState.READY, wp.getState());
		// The description of a waiting job begins with its count of tasks still ahead.
		assertTrue(wp.getDescription().matches("前面还有 \\d+ 个任务.*"), wp.getDescription());
		// Cancelling a job that never ran sets TERMINATED at once and calls setTerminated with
		// owner 77; seen gets no entry for it.
		jm.cancel(waiting);
		assertEquals("TERMINATED", state(waiting));
		assertTrue(owners.contains("terminated 77"));

		// Progress is reported only once runX is executing, so this polls until the "3/10"
		// snapshot appears.
		until(() -> "3/10".equals(jm.getProgress(loop, false).getDescription()), 25);
		assertEquals(3, jm.getProgress(loop, false).getCompletedWork());
		// The stack trace is requested first and then fetched through getProgress with the flag
		// set.
		jm.dumpStackTrace(loop);
		assertTrue(jm.getProgress(loop, true).getStackTrace().contains("runX"));
		jm.cancel(loop);
		await(loop, "TERMINATED", 10);

		gate.countDown();
		await(held[0], "COMPLETE", 10);
		// The row can reach COMPLETE before the progress state does, so both are awaited; once
		// done, the description becomes the job summary.
		until(() -> jm.getProgress(held[0], false).getState() == JobState.COMPLETE, 10);
		JobProgress done = jm.getProgress(held[0], false);
		assertEquals("done hold", done.getDescription());
		assertNull(seen.get(waiting));
	}
}
