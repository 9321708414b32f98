/*
 * Stores three job mutex records before starting TaskManager and JobManager, then submits J jobs
 * bound to those mutex ids and checks how the mutexes gate their runs. J.run counts concurrent
 * runs in RUN and keeps the peak in MAX, which is how the one-at-a-time limit is proven. The
 * coordinator test reads private JobManager fields by reflection, so it depends on their names and
 * types.
 */
package kd.bos.isc.service.job;

import static kd.bos.isc.service.job.JobRows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.misc.Pair;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

public class JobMutexTest {
	/**
	 * RUN is the number of runs in progress; MAX is the highest RUN ever reached.
	 */
	static final AtomicInteger RUN = new AtomicInteger(), MAX = new AtomicInteger();

	static final JobFactory F = new JobFactory() {
		public String getType() {
			return "t5b";
		}

		public String getOwnerEntity() {
			return null;
		}

		// Only the id, title and mutex are kept when a job is rebuilt from its row.
		public Job restore(String biz, long id, String title, long owner, String app, int p, long m, String param) {
			return new J(id, title, m);
		}
	};

	static class J extends Job {
		J(long mutex) {
			super("iscb", "j", 0, null, 0, mutex);
		}

		J(long id, String title, long mutex) {
			super("iscb", id, title, 0, null, 0, mutex);
		}

		public String getParam() {
			return "";
		}

		public JobFactory getFactory() {
			return F;
		}

		public void run() {
			// Raises MAX to the new running count if it is higher, e.g. a second overlapping run
			// would push MAX to 2.
			MAX.accumulateAndGet(RUN.incrementAndGet(), Math::max);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			RUN.decrementAndGet();
		}
	}

	/**
	 * Builds an unsaved mutex record; callers save it.
	 */
	static DynamicObject mutex(long id, String scope, int max, String app) {
		DynamicObject m = BusinessDataServiceHelper.newDynamicObject("iscb_job_mutex");
		m.set("id", id);
		m.set("scope", scope);
		m.set("max_threads", max);
		m.set("appid", app);
		return m;
	}

	@BeforeAll
	static void start() throws Exception {
		Host.boot();
		// Mutex 501 allows one local thread; 502 and 503 allow five but are tied to another app.
		SaveServiceHelper.save(new DynamicObject[] { mutex(501, "LOCAL", 1, null), mutex(502, "LOCAL", 5, "otherapp"),
				mutex(503, "LOCAL", 5, "otherapp") });
		TaskManager.start("iscb", 40, 2000);
		JobManager.start("iscb", new JobFactory[] { F });
		Thread.sleep(1500); // the engine's first mutex load is done
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	void localMutexRunsOneJobAtATime() throws Exception {
		Job[] jobs = { new J(501), new J(501), new J(501) };
		JobManager.get("iscb").submit(jobs);
		for (Job j : jobs)
			await(j.getId(), "COMPLETE", 15);
		// Three 200 ms runs under mutex 501 with a peak of 1 shows none of them overlapped.
		assertEquals(1, MAX.get());
	}

	@Test
	void zeroQuotaHandsJobToCoordinator() throws Exception {
		JobManager jm = JobManager.get("iscb");
		// Reads JobManager's private coordinator by field name.
		Object co = field(jm, "jobCoordinator");
		J j = new J(502);
		// The coordinator's monitor is held while submitting and reading its mutexes map, so the
		// map is inspected under that lock.
		synchronized (co) {
			jm.submit(j);
			Map<String, Pair<String, java.util.Set<Long>>> m = (Map) field(co, "mutexes");
			// The test expects the entry under key "1001" to list mutex 502.
			assertTrue(m.get("1001").getValue().contains(502L));
		}
		// startImmediately reports success, yet the job is expected to stay READY because its
		// mutex gives this instance no quota.
		assertTrue(jm.startImmediately(j.getId()));
		Thread.sleep(500);
		await(j.getId(), "READY", 15);
	}

	@Test
	void savingMutexKeepsInstancesAndReloadsQuotas() throws Exception {
		J j = new J(503);
		JobManager.get("iscb").submit(j);
		// Saved through the save operation, not SaveServiceHelper, so that the change to a global
		// limit of three is applied to the running engine.
		assertTrue(OperationServiceHelper.executeOperate("save", "iscb_job_mutex",
				new DynamicObject[] { mutex(503, "GLOBAL", 3, null) }, OperateOption.create()).isSuccess());
		String sql = "SELECT fseq FROM t_iscb_job_mutex_inst WHERE fid=? AND finstance=? ORDER BY fseq";
		List<Object[]> r = rows(sql, 503, TaskManager.getInstanceId());
		// Polls up to 300 times at 50 ms, about 15 s, until three slot rows exist for this
		// instance.
		for (int i = 0; i < 300 && r.size() < 3; i++, Thread.sleep(50))
			r = rows(sql, 503, TaskManager.getInstanceId());
		assertEquals("[1, 2, 3]", Arrays.toString(r.stream().map(a -> a[0]).toArray()));
		// With the reloaded quota the waiting job can now run to completion.
		assertTrue(JobManager.get("iscb").startImmediately(j.getId()));
		await(j.getId(), "COMPLETE", 15);
	}
}
