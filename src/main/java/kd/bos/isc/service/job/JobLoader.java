/*
 * A light task that runs on every tick. Once its scheduled time has passed, it scans the
 * job-instance table for CREATED, WAITING and READY rows that are due. It restores each row
 * through its type's factory and submits it as a JobTask, under the creator's context when one is
 * stored. scheduledTime is the shared wake-up time: notify can only pull it earlier, and each scan
 * sets it to the earliest due time it did not reach. A failure on one row marks that job failed,
 * while a failure of the whole scan delays the next scan by 30 minutes.
 */
package kd.bos.isc.service.job;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.isc.service.task.OutOfTaskQueueException;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.io.ObjectReader;
import kd.bos.isc.util.misc.Triple;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class JobLoader extends Task implements Const {
	/**
	 * The batch scan and the single-row restore share this column list, so restoreJob can read
	 * rows from either.
	 */
	private static final String JOB_INST_FIELDS =
			"fid,fstate,ftype,ftitle,fparam,fparam_tag,fscheduled_time,fcreator,flang,fpriority,fjob_owner,fmutex,fapp";

	static void notify(String biz, long scheduledTime) {
		JobManager jobManager = JobManager.find(biz);
		if (jobManager != null) {
			JobLoader loader = jobManager.getJobLoader();
			loader.innerNotify(scheduledTime, false);
		}
	}

	private synchronized void innerNotify(long scheduledTime, boolean force) {
		// The time only moves earlier unless forced; for example, with 10:00 stored, 09:55 is
		// accepted and 10:05 is ignored.
		if (scheduledTime < this.scheduledTime || force) {
			this.scheduledTime = scheduledTime;
		}
	}

	/**
	 * The initial value lies 500 ms ahead, so the first scan runs soon after the loader is
	 * created.
	 */
	private volatile long scheduledTime = System.currentTimeMillis() + TIME_UP_FRONT;

	public JobLoader(String biz) {
		super(biz, QueueName.LIGHT, 0);
	}

	@Override
	public void run() {
		try {
			if (isEnabled(biz)) {
				doJob();
			}
		} finally {
			// The loader resubmits on every tick, even when it is disabled or failing;
			// scheduledTime decides whether a scan actually happens.
			TaskManager.get(biz).submit(this, 1);
		}
	}

	private void doJob() {
		long now = System.currentTimeMillis();
		if (now > scheduledTime) {
			try {
				// 以下先后顺序的调用至关重要，只能先设置，再加载
				innerNotify(Long.MAX_VALUE, true);
				innerNotify(loadReadyJobs(), false);
			} catch (Throwable e) {
				logger.warn("isc_job_loader_failed", e);
				// After a failed scan, the next one waits 1,800,000 ms.
				scheduledTime = now + 30 * 60 * 1000;
			}
		}
	}

	public static boolean isEnabled(String biz) {
		// The disabling property defaults to "false", so the loader is enabled unless the property
		// is set to "true".
		return JobManager.exists(biz) && !"true".equalsIgnoreCase(System.getProperty("disable_isc_job_loader", "false"));
	}

	private long loadReadyJobs() {
		ObjectReader<DataRow> reader = null;
		String table_name = OrmUtil.getJobInstTable(biz);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			long deadline = System.currentTimeMillis() + TIME_UP_FRONT;
			// The query horizon is the deadline plus 1800 seconds. Rows due inside this horizon
			// but after the deadline are read only to find the next wake-up time.
			Timestamp time = new Timestamp(deadline + MAX_POLLING_INTERVAL * 1000);
			String sql = "SELECT " + JOB_INST_FIELDS + " FROM " + table_name +
					" WHERE fstate IN ('CREATED','WAITING','READY') and fscheduled_time<=? ORDER BY fscheduled_time";
			reader = DbUtil.executeQuery(cn, sql, Collections.singletonList(time), Collections.singletonList(Types.TIMESTAMP));

			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				String app = D.s(row.get("fapp"));
				// Rows whose app is not valid are skipped and do not affect the next wake-up time.
				if (OrmUtil.isValid(app)) {
					Timestamp scheduledTime = D.t(row.get("fscheduled_time"));
					// Rows are ordered by time, so the first row past the deadline is the earliest
					// one still pending; a row due at 12:03 returns 12:03 as the next scan time.
					if (scheduledTime.getTime() > deadline) {
						return scheduledTime.getTime();
					}
					try {
						if (!enqueueJob(row)) {
							// If setting a row to ready fails, the scan stops and retries in 30
							// seconds instead of skipping that row.
							return System.currentTimeMillis() + 30 * 1000;
						}
					} catch (Throwable e) {
						handleException(biz, row, e);
					}
				}
			}
			// With no pending row found, the loader sleeps until the horizon unless something
			// notifies it sooner.
			return time.getTime();
		} finally {
			DbUtil.close(reader);
			DbUtil.close(cn, true);
		}
	}

	private static void handleException(String biz, DataRow row, Throwable e) {
		if (e instanceof OutOfTaskQueueException) {
			// An OutOfTaskQueueException is rethrown, which aborts the whole scan and triggers the
			// 30-minute backoff in doJob.
			throw (OutOfTaskQueueException) e;
		}

		long jobId = D.l(row.get("fid"));
		logger.warn("isc_job_loader_failed,id=" + jobId, e);
		OrmUtil.setFailed(biz, jobId, e);

		long billId = D.l(row.get("fjob_owner"));
		String type = (String) row.get("ftype");
		JobFactory jobFactory = JobManager.get(biz).findFactory(type);
		// The owner callback runs only for a nonzero owner id and a known factory; a failure
		// inside it is only logged.
		if (billId != 0L && jobFactory != null) {
			try {
				jobFactory.setFailed(billId, e);
			} catch (Exception e1) {
				logger.warn(jobFactory.getClass().getName() + ".setFailed() failed,id=" + jobId, e1);
			}
		}
	}

	private boolean enqueueJob(DataRow row) throws SQLException {
		Job job = restoreJob(biz, row);
		// Only CREATED rows are moved to READY here; WAITING and READY rows are enqueued as they
		// are.
		if (JobState.CREATED.name().equals(row.get("fstate"))) {
			long jobId = D.l(row.get("fid"));
			try {
				OrmUtil.setReady(job);
			} catch (Throwable e) {
				logger.warn("isc_job_loader_failed_to_set_ready,id=" + jobId, e);
				return false;
			}
		}

		long creator = D.l(row.get("fcreator"));
		// A creator of 0 means the job runs under the loader's current context.
		if (creator == 0) {
			enqueueDirectly(job);
		} else {
			Lang lang = getLang(row);
			RequestContext ctx = ProxyUserUtil.createRequestContext(RequestContext.get(), creator, lang);
			enqueueDirectly(job, ctx);
		}
		return true;
	}

	private static Lang getLang(DataRow row) {
		String s = D.s(row.get("flang"));
		// The literal text "null" is treated the same as a missing language.
		if (s == null || "null".equals(s)) {
			return Lang.defaultLang();
		} else {
			return Lang.valueOf(s);
		}
	}

	private static Job restoreJob(String biz, DataRow row) {
		String type = (String) row.get("ftype");
		String title = (String) row.get("ftitle");
		String param = getParam(row);
		long id = D.l(row.get("fid"));
		long ownerId = D.l(row.get("fjob_owner"));
		int priority = D.i(row.get("fpriority"));
		long mutex = D.l(row.get("fmutex"));
		String app = D.s(row.get("fapp"));
		return JobManager.get(biz).getFactory(type)
				.restore(biz, id, title, ownerId, app, priority, mutex, param);
	}

	static String getParam(DataRow row) {
		// fparam_tag takes precedence, and fparam is used only when the tag is null.
		String param = D.s(row.get("fparam_tag"));
		if (param == null) {
			param = (String) row.get("fparam");
		}
		return param;
	}

	static Triple<Job, String, Lang> restore(String biz, long id) {
		String table_name = OrmUtil.getJobInstTable(biz);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			String sql = "SELECT " + JOB_INST_FIELDS + " FROM " + table_name + " WHERE fid=?";
			DataRow data = DbUtil.executeRow(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.BIGINT));
			if (data == null) {
				return null;
			}
			Job job;
			try {
				job = restoreJob(biz, data);
			} catch (Throwable e) {
				handleException(biz, data, e);
				// The job is marked failed first, then the error is rethrown so the caller still
				// sees it.
				throw e;
			}
			String creator = D.s(data.get("fcreator"));
			Lang lang = getLang(data);
			return new Triple<Job, String, Lang>(job, creator, lang);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static void enqueueDirectly(Job job) {
		enqueueDirectly(job, RequestContext.get());
	}

	static void enqueueDirectly(Job job, long creator, Lang lang) {
		RequestContext ctx = RequestContext.get();
		// A new context is built only when the user or language differs from the current one.
		if (creator != ctx.getCurrUserId() || lang != ctx.getLang()) {
			ctx = ProxyUserUtil.createRequestContext(ctx, creator, lang);
		}
		enqueueDirectly(job, ctx);
	}

	static void enqueueDirectly(Job job, RequestContext ctx) {
		// The account always comes from the current context, not from the ctx argument.
		String account = RequestContext.get().getAccountId();
		TaskManager taskManager = TaskManager.get(job.getBiz());
		taskManager.submit(new JobTask(account, job), ctx);
	}

	static void reschedule(Job job, final int seconds) {
		String account = RequestContext.get().getAccountId();
		Task task = new JobTask(account, job);
		TaskManager.get(job.getBiz()).submit(task, seconds);
	}

	private static Log logger = LogFactory.getLog(JobProgressManager.class);
}
