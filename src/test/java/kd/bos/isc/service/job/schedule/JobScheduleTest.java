/*
 * Runs one long test that starts the managers with a single cron factory, submits four schedules
 * owned 1 to 4 and then watches their trigger and instance rows. Each Cron run bumps RUNS for its
 * owner, and owner 1 blocks on HOLD so a manual start can collide with a run still in progress.
 * The test covers deleting a schedule, refusing an overlapping run, expiry by date and a cron that
 * fires only once.
 */
package kd.bos.isc.service.job.schedule;

import static kd.bos.isc.service.job.JobRows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.isc.service.job.JobFactory;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.stub.Host;

public class JobScheduleTest {
	static final String BIZ = "iscb";
	static final Map<Long, AtomicInteger> RUNS = new ConcurrentHashMap<>();
	static final CountDownLatch HOLD = new CountDownLatch(1);

	static class Cron extends CronJob {
		Cron(long owner, Date expire) {
			// Fires at every even second.
			this(owner, "0/2 * * * * ?", expire);
		}

		Cron(long owner, String cron, Date expire) {
			super(BIZ, "cron" + owner, owner, null, 0, cron, expire);
		}

		public String getParam() {
			return "p";
		}

		public CronJobFactory getFactory() {
			return FACTORY;
		}

		public void run() {
			RUNS.computeIfAbsent(getOwnerId(), k -> new AtomicInteger()).incrementAndGet();
			try {
				// Only owner 1 blocks, keeping its first run open until HOLD is released.
				if (getOwnerId() == 1) {
					HOLD.await();
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static final CronJobFactory FACTORY = new CronJobFactory() {
		public String getType() {
			return "TestCron";
		}

		public String getOwnerEntity() {
			return "bos_user";
		}

		// Restored schedules always get the default cron and no expiry, whatever param holds.
		public CronJob restore(String biz, String title, long ownerId, int priority, String param) {
			return new Cron(ownerId, null);
		}
	};

	static Object[] trigger(long sid) {
		// Columns: trigger count, next trigger time and valid flag; null when the trigger row is
		// gone.
		List<Object[]> r = rows("SELECT ftriggered_count, fnext_trigger_time, fis_valid FROM t_iscb_job_schedule_t WHERE fid=?", sid);
		return r.isEmpty() ? null : r.get(0);
	}

	/**
	 * Instances of schedule sid that are in the given state.
	 */
	static long states(long sid, String state) {
		return (Long) rows("SELECT COUNT(*) FROM t_iscb_job_inst WHERE fjob_owner=? AND fstate=?", sid, state).get(0)[0];
	}

	static int runs(long owner) {
		AtomicInteger n = RUNS.get(owner);
		return n == null ? 0 : n.get();
	}

	@Test
	public void firesOneAtATimeExpiresAndDeletes() throws Exception {
		Host.boot();
		TaskManager.start(BIZ, 40, 2000);
		JobManager.start(BIZ, new JobFactory[0]);
		JobScheduleManager jsm = JobScheduleManager.start(BIZ, new CronJobFactory[] { FACTORY });
		jsm.submit(new Cron(1, null));
		jsm.submit(new Cron(2, new Date(System.currentTimeMillis() + 3000)));
		jsm.submit(new Cron(3, null));
		// a cron with one fire time, five seconds ahead
		jsm.submit(new Cron(4, new SimpleDateFormat("s m H d M ? yyyy").format(new Date(System.currentTimeMillis() + 5000)), null));
		long s1 = sid(1), s2 = sid(2), s3 = sid(3), s4 = sid(4);

		until(() -> runs(3) == 1, 40);
		// Captured before deletion so the test can later wait past this time.
		Timestamp next3 = (Timestamp) trigger(s3)[1];
		// Deleted by owner id; both the trigger row and the schedule row are expected to go.
		jsm.delete(3);
		assertEquals(null, trigger(s3));
		assertTrue(rows("SELECT fid FROM t_iscb_job_schedule WHERE fid=?", s3).isEmpty());

		// while the first run holds the owner's lock, a second run of the schedule is refused
		until(() -> runs(1) == 1, 40);
		// Exactly one instance is expected to end TERMINATED.
		JobSchedule.get(BIZ, s1).startJob(new Timestamp(System.currentTimeMillis()));
		until(() -> states(s1, "TERMINATED") == 1, 40);
		HOLD.countDown();
		until(() -> states(s1, "COMPLETE") == 1, 40);
		Object[] t1 = trigger(s1);
		// The refused start does not raise the trigger count.
		assertEquals(1, t1[0]);

		until(() -> runs(1) == 2 && states(s1, "COMPLETE") == 2, 40);
		Object[] t2 = trigger(s1);
		assertEquals(2, t2[0]);
		// Each completed run moves the next trigger time forward.
		assertTrue(((Timestamp) t2[1]).after((Timestamp) t1[1]));

		// Schedule 2 expires three seconds after submission and is then expected to be marked
		// invalid ("0").
		until(() -> "0".equals(trigger(s2)[2]), 40);
		// Two seconds past schedule 3's last planned time, a further run would already have shown
		// up.
		until(() -> System.currentTimeMillis() > next3.getTime() + 2000, 40);
		assertEquals(1, runs(3));
		assertEquals(1, runs(2));
		// The one-time cron fires once and is then marked invalid.
		assertEquals(1, runs(4));
		assertEquals("0", trigger(s4)[2]);
		// The instance from schedule 3's one run outlives the schedule's deletion.
		assertEquals(1L, rows("SELECT COUNT(*) FROM t_iscb_job_inst WHERE fjob_owner=?", s3).get(0)[0]);
	}

	static long sid(long owner) {
		return (Long) rows("SELECT fid FROM t_iscb_job_schedule WHERE fjob_def_id=?", owner).get(0)[0];
	}
}
