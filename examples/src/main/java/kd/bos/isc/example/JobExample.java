/*
 * Does the platform's part for the job engine: boots the stand-in host, starts the task, job and
 * schedule engines for biz iscb with one job factory and one cron job factory, runs a job that
 * reports its progress, then a schedule that fires every three seconds.
 */
package kd.bos.isc.example;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.job.JobProgress;
import kd.bos.isc.service.job.schedule.CronJob;
import kd.bos.isc.service.job.schedule.CronJobFactory;
import kd.bos.isc.service.job.schedule.JobScheduleManager;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.stub.Host;

public class JobExample {
	private static final String BIZ = "iscb";
	/**
	 * Counts TickJob runs; the scheduler's runs increment it while main reads it to know when to
	 * stop.
	 */
	private static final AtomicInteger runs = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		Host.boot();
		TaskManager.start(BIZ, 20, 1000);
		// Each factory maps a job type to a way of rebuilding a job from its stored param (see
		// restore).
		JobManager jobs = JobManager.start(BIZ, new JobFactory[]{new CountFactory()});
		JobScheduleManager schedules = JobScheduleManager.start(BIZ, new CronJobFactory[]{new TickFactory()});

		// Owner 0 with a total of 20; run sleeps one second per count, so the job takes about 20
		// seconds.
		CountJob job = new CountJob(0, "count to 20", 20);
		jobs.submit(job);
		String last = null;
		// Polls at most 600 times, 100 ms apart, and prints a line only when the text changes. It
		// stops once the state is final.
		for (int i = 0; i < 600; i++) {
			JobProgress progress = jobs.getProgress(job.getId(), false);
			String text = progress == null ? "(not stored yet)" : progress.getState() + " " + progress.getCompletedWork() + "/"
					+ progress.getTotalWork() + " " + progress.getDescription();
			if (!text.equals(last)) {
				System.out.println("job " + job.getId() + ": " + text);
				last = text;
			}
			if (progress != null && progress.getState().isFinal()) {
				break;
			}
			Thread.sleep(100);
		}

		// Waits until two runs have happened or 900 polls (about 90 seconds) pass, then deletes by
		// 7, the value passed here as owner.
		schedules.submit(new TickJob(7, "0/3 * * * * ?"));
		System.out.println("schedule submitted: every 3 seconds");
		for (int i = 0; i < 900 && runs.get() < 2; i++) {
			Thread.sleep(100);
		}
		schedules.delete(7);
		System.out.println("schedule ran " + runs.get() + " times, deleted");
		System.exit(0);
	}

	static class CountJob extends Job {
		private final int total;
		/**
		 * Written by the thread running run and read by getRealtimeProgress, so it is volatile.
		 */
		private volatile int done;

		/**
		 * This constructor builds a new job without an id, while the six-argument one is used by
		 * CountFactory.restore to rebuild a stored job.
		 */
		CountJob(long owner, String title, int total) {
			super(BIZ, title, owner, BIZ, 0, 0);
			this.total = total;
		}

		CountJob(long id, String title, long owner, int priority, long mutex, int total) {
			super(BIZ, id, title, owner, BIZ, priority, mutex);
			this.total = total;
		}

		/**
		 * The total as text; CountFactory.restore parses it back, so "20" becomes a job counting
		 * to 20.
		 */
		public String getParam() {
			return String.valueOf(total);
		}

		public JobFactory getFactory() {
			return FACTORY;
		}

		/**
		 * An interrupt returns at once and leaves done at the count reached so far.
		 */
		public void run() {
			for (done = 0; done < total; done++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * For example, after five seconds this gives total 20, done 5, "counted 5".
		 */
		public JobProgress getRealtimeProgress() {
			return new JobProgress(total, done, "counted " + done);
		}

		public String getJobSummary() {
			return "counted to " + total;
		}
	}

	private static final CountFactory FACTORY = new CountFactory();

	static class CountFactory implements JobFactory {
		public String getType() {
			return "example_count";
		}

		public String getOwnerEntity() {
			return null;
		}

		/**
		 * The biz and app arguments are ignored, and BIZ is used instead.
		 */
		public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
			return new CountJob(id, title, ownerId, priority, mutex, Integer.parseInt(param));
		}
	}

	static class TickJob extends CronJob {
		TickJob(long owner, String schedule) {
			// The schedule text is the param, so TickFactory.restore rebuilds the job from the
			// cron expression alone.
			super(BIZ, "tick", owner, BIZ, 0, schedule, null);
		}

		public String getParam() {
			return getSchedule();
		}

		public CronJobFactory getFactory() {
			return TICK_FACTORY;
		}

		public void run() {
			System.out.println("schedule run " + runs.incrementAndGet());
		}
	}

	private static final TickFactory TICK_FACTORY = new TickFactory();

	static class TickFactory implements CronJobFactory {
		public String getType() {
			return "example_tick";
		}

		public String getOwnerEntity() {
			return null;
		}

		/**
		 * The biz, title and priority are dropped, and TickJob's constructor supplies its own.
		 */
		public CronJob restore(String biz, String title, long ownerId, int priority, String param) {
			return new TickJob(ownerId, param);
		}
	}
}
