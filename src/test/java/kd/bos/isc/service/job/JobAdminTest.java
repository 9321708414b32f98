/*
 * Starts TaskManager and JobManager for iscb with factory F, which rebuilds a J of type t5b from
 * its stored row. A J's param sets its run: "fail" throws, "hold" blocks on HOLD, and anything
 * else returns. The tests submit jobs, wait on their rows through JobRows, and check the start,
 * priority, reset and owner queries and drops.
 */
package kd.bos.isc.service.job;

import static kd.bos.isc.service.job.JobRows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.stub.Host;

public class JobAdminTest {
	static JobManager jm;
	/**
	 * Shared by the tests. Only answersByOwnerId releases it, after its held job has been dropped.
	 */
	static final CountDownLatch HOLD = new CountDownLatch(1);
	/**
	 * One hour ahead, so jobs submitted with it stay CREATED until started by hand.
	 */
	static final Timestamp LATER = new Timestamp(System.currentTimeMillis() + 3600000);

	static final JobFactory F = new JobFactory() {
		public String getType() {
			return "t5b";
		}

		public String getOwnerEntity() {
			return null;
		}

		// Uses only id, title, owner and param.
		public Job restore(String biz, long id, String title, long owner, String app, int p, long m, String param) {
			return new J(id, title, owner, param);
		}
	};

	static class J extends Job {
		final String param;

		/**
		 * Makes a new job with no id. The other constructor takes the id of a stored row.
		 */
		J(String title, long owner, String param) {
			super("iscb", title, owner, null, 0, 0);
			this.param = param;
		}

		J(long id, String title, long owner, String param) {
			super("iscb", id, title, owner, null, 0, 0);
			this.param = param;
		}

		public String getParam() {
			return param;
		}

		public JobFactory getFactory() {
			return F;
		}

		public void run() {
			if ("fail".equals(param))
				throw new IllegalStateException("boom");
			if ("hold".equals(param))
				try {
					HOLD.await();
				} catch (InterruptedException e) {
				}
		}
	}

	@BeforeAll
	static void start() {
		Host.boot();
		// TaskManager starts before JobManager, which runs its jobs.
		TaskManager.start("iscb", 40, 2000);
		jm = JobManager.start("iscb", new JobFactory[] { F });
	}

	@Test
	void startsWaitingJobsNow() throws Exception {
		J a = new J("a", 0, "ok"), b = new J("b", 0, "ok");
		jm.submit(a, LATER);
		jm.submit(b, LATER);
		assertEquals("CREATED", col(a.getId(), "fstate"));
		// Starting works once on a waiting job, and once the job is complete it returns false.
		assertTrue(jm.startImmediately(a.getId()));
		await(a.getId(), "COMPLETE", 10);
		assertFalse(jm.startImmediately(a.getId()));
		int p = (Integer) col(b.getId(), "fpriority");
		assertTrue(jm.priorityUpAndStartImmediately(b.getId()));
		await(b.getId(), "COMPLETE", 10);
		// The test expects fpriority lowered by 10000.
		assertEquals(p - 10000, col(b.getId(), "fpriority"));
		assertFalse(jm.priorityUpAndStartImmediately(b.getId()));
		RequestContext c = RequestContext.get();
		// a start message for a job row that is gone does nothing
		JobCoordinator.mqStartImmediately("iscb", c.getTenantId(), c.getAccountId(), c.getUserId(), c.getUserName(), -1L);
	}

	@Test
	void resetsFailedJobOnlyWithoutPendingSibling() throws Exception {
		J f = new J("f", 777, "fail"), s = new J("s", 777, "ok");
		jm.submit(f);
		await(f.getId(), "FAILED", 10);
		jm.submit(s, LATER);
		// Refused while sibling s with the same owner, 777, is still waiting. Allowed after s is
		// cancelled, and f goes back to CREATED.
		assertFalse(jm.resetFailedJob(f.getId()));
		jm.cancel(s.getId());
		assertTrue(jm.resetFailedJob(f.getId()));
		assertEquals("CREATED", col(f.getId(), "fstate"));
	}

	@Test
	void answersByOwnerId() throws Exception {
		long o = 888;
		// Owner 888 ends up with one job of each kind: complete, failed, running (held) and
		// waiting.
		J done = new J("done", o, "ok"), bad = new J("bad", o, "fail"), run = new J("run", o, "hold"), wait = new J("wait", o, "ok");
		jm.submit(done);
		jm.submit(bad);
		jm.submit(run);
		await(done.getId(), "COMPLETE", 10);
		await(bad.getId(), "FAILED", 10);
		await(run.getId(), "RUNNING", 10);
		jm.submit(wait, LATER);
		assertTrue(jm.existsJobWithOwnerId(o));
		assertTrue(jm.existsRunningJobWithOwnerId(o));
		assertEquals(Arrays.asList(o), jm.filterOwnerIdsWithJob(Arrays.asList(o, 999L)));
		assertEquals("[wait]", jm.getCreatedJobsWithOwnerId(o).toString());
		// Of the 4 rows, getJobsWithOwnerId counts 2.
		assertEquals(2, jm.getJobsWithOwnerId(o).size());
		assertEquals(4, jm.getAllJobsWithOwnerId(o).size());
		assertTrue(jm.dropNoRunningJobByOwnerId(o));
		assertEquals("[run]", jm.getJobsWithOwnerId(o).toString());
		// After this, the test expects only the complete job to remain, so the failed and running
		// rows are gone as well.
		assertTrue(jm.dropNotClosedJobByOwnerId(o));
		HOLD.countDown();
		assertFalse(jm.existsJobWithOwnerId(o));
		assertEquals("[done]", jm.getAllJobsWithOwnerId(o).toString());
		jm.dropJobByOwnerId(o);
		assertTrue(jm.getAllJobsWithOwnerId(o).isEmpty());
		// With no rows left, the drop returns false.
		assertFalse(jm.dropNoRunningJobByOwnerId(o));
	}
}
