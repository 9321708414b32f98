/*
 * Sets the iscb task threshold to 1, boots the host and starts TaskManager and a JobManager with
 * no factories. The tests write server and job rows directly with SQL, run one housekeeping
 * runnable at a time and read the rows back. They cover server heartbeats, offline marking, master
 * choice, cleanup of old server and job rows, the reset of stale running jobs on the master only,
 * and busy-queue signalling to the loader.
 */
package kd.bos.isc.service.job;

import static kd.bos.isc.service.job.JobRows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.stub.Host;

public class JobHousekeepingTest {
	static final String B = "iscb", SRV = "SELECT fis_online, flast_modified_time FROM t_iscb_job_server_inst WHERE finstance_id=?";

	@BeforeAll
	static void start() {
		System.setProperty(B + "_task_threshold", "1");
		Host.boot();
		TaskManager.start(B, 40, 2000);
		JobManager.start(B, new JobFactory[0]);
	}

	static void sql(String sql, Object... p) {
		Host.call(cn -> Host.execute(cn, sql, Arrays.asList(p)));
	}

	static Timestamp ago(long minutes) {
		return new Timestamp(System.currentTimeMillis() - minutes * 60000);
	}

	/**
	 * Sets both the modified and the scheduled time the given number of minutes back.
	 */
	static void job(long id, String state, long minutes) {
		sql("INSERT INTO t_iscb_job_inst (fid,fstate,ftype,ftitle,fparam,fmodified_time,fscheduled_time) VALUES (?,?,'t5b','h','',?,?)",
				id, state, ago(minutes), ago(minutes));
	}

	@Test
	void serverRowsAreKeptFreshMarkedOfflineAndDeleted() {
		String me = TaskManager.getInstanceId(), old = "Z@" + TaskManager.getClusterId(), mute = "Y@" + TaskManager.getClusterId();
		// The second run must refresh this instance's row after it has been aged to 30 minutes,
		// leaving it online and touched within the last minute.
		new JobServerState(B).run();
		sql("UPDATE t_iscb_job_server_inst SET flast_modified_time=?", ago(30));
		new JobServerState(B).run();
		List<Object[]> r = rows(SRV, me);
		assertEquals(1, r.size());
		assertEquals("1", r.get(0)[0]);
		assertTrue(((Timestamp) r.get(0)[1]).after(ago(1)));

		String ins = "INSERT INTO t_iscb_job_server_inst (fid,finstance_id,fis_online,flast_modified_time,fdeploy_info) VALUES (?,?,'1',?,?)";
		// Z was last touched 41 minutes ago, and Y is fresh and receives a heartbeat message.
		sql(ins, 9, old, ago(41), JobServerState.getClusterVirtualId());
		sql(ins, 8, mute, ago(0), JobServerState.getClusterVirtualId());
		new JobServerHeartBeatMQ(B).run();
		JobServerHeartBeatMQ.mqAccept("none", mute);
		JobServerMonitor monitor = new JobServerMonitor(B);
		// The first run marks Z offline and reports Y as master for 1001, and the second run marks
		// Y offline while this instance stays online.
		monitor.run();
		assertEquals("0", rows(SRV, old).get(0)[0]);
		assertEquals(Collections.singletonMap("1001", mute), JobManager.get(B).getMasters());
		monitor.run();
		assertEquals("0", rows(SRV, mute).get(0)[0]);
		assertEquals("1", rows(SRV, me).get(0)[0]);

		// At 25 hours old, Z's row is deleted, and this instance's row is kept.
		sql("UPDATE t_iscb_job_server_inst SET flast_modified_time=? WHERE fid=9", ago(25 * 60));
		new JobServerCleaner(B).run();
		assertTrue(rows(SRV, old).isEmpty());
		assertEquals(1, rows(SRV, me).size());
	}

	@Test
	void runningJobUntouchedTenMinutesIsReset() {
		// The 11-minute job is reset only when this instance is master, and the 5-minute job is
		// never touched.
		job(11, "RUNNING", 11);
		job(12, "RUNNING", 5);
		JobManager.get(B).setMaster("other");
		new JobMonitor(B).run();
		assertEquals("RUNNING", state(11));
		JobManager.get(B).setMaster(TaskManager.getInstanceId());
		new JobMonitor(B).run();
		assertEquals("CREATED", state(11));
		assertEquals("RUNNING", state(12));
	}

	@Test
	void oldFinishedJobsAreDeleted() {
		// COMPLETE is deleted at 120 minutes but kept at 30, and FAILED is kept at 120 minutes but
		// deleted at 8 days. state gives null for a deleted row.
		job(21, "COMPLETE", 120);
		job(22, "COMPLETE", 30);
		job(23, "FAILED", 120);
		job(24, "FAILED", 8 * 24 * 60);
		new JobCleaner(B).run();
		assertEquals(Arrays.asList(null, "COMPLETE", "FAILED", null), Arrays.asList(state(21), state(22), state(23), state(24)));
	}

	static class J extends Job {
		J() {
			super(B, "j", 0, null, 0, 0);
		}

		public String getParam() {
			return null;
		}

		public JobFactory getFactory() {
			return null;
		}

		public void run() {
		}
	}

	@Test
	void busyQueueSetsBusySignAndWakesLoader() throws Exception {
		TaskManager tm = TaskManager.get(B);
		// Eight tasks block on gate and occupy workers, and started confirms that all 8 are
		// running before the queue is filled.
		CountDownLatch started = new CountDownLatch(8), gate = new CountDownLatch(1);
		for (int i = 0; i < 8; i++) {
			tm.submit(new Task(B, Task.QueueName.NORMAL, 0) {
				public void run() {
					started.countDown();
					try {
						gate.await();
					} catch (InterruptedException e) {
					}
				}
			});
		}
		assertTrue(started.await(5, TimeUnit.SECONDS));
		assertTrue(tm.getBusyAccounts().isEmpty());
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ISCB_BUSY_SIGN");
		String key = "ISCB_IS_BUSY:" + Instance.getClusterName();
		CheckIfSystemIsBusy check = new CheckIfSystemIsBusy(B);
		JobTask[] waiting = new JobTask[10];
		// The test expects the busy sign to be absent after the first check and set after the
		// second.
		for (int n = 0; n < 2; n++) {
			for (int i = 0; i < 10; i++) {
				tm.submit(waiting[i] = new JobTask("1001", new J()));
			}
			check.run();
			assertEquals(n > 0, cache.contains(key));
		}
		for (JobTask t : waiting) {
			tm.submit(t);
		}
		assertEquals(Collections.singleton("1001"), tm.getBusyAccounts());

		// After TIME_UP_FRONT, a busy queue pushes the loader's private scheduledTime past one
		// minute ahead, and JobNotifier then pulls it back to within 31 seconds.
		JobLoader loader = JobManager.get(B).getJobLoader();
		Thread.sleep(Const.TIME_UP_FRONT);
		loader.run();
		Field f = JobLoader.class.getDeclaredField("scheduledTime");
		f.setAccessible(true);
		long now = System.currentTimeMillis();
		assertTrue(f.getLong(loader) > now + 60000);
		new JobNotifier(B).run();
		assertTrue(f.getLong(loader) <= now + 31000);

		// Releases the blocked tasks and waits up to 5 seconds for at most 5 queued. The next
		// check then clears the sign, and account 1001 must stop being busy within 10.
		gate.countDown();
		for (int i = 0; i < 100 && tm.getQueueSize() > 5; i++) {
			Thread.sleep(50);
		}
		new CheckIfSystemIsBusy(B).run();
		assertFalse(cache.contains(key));
		until(() -> tm.getBusyAccounts().isEmpty(), 10);
	}
}
