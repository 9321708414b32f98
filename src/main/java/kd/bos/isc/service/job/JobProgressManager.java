/*
 * Keeps a registry of jobs running on this node and copies each job's live progress into the
 * shared "ISCB" app cache so it can be read from anywhere. JobRunner registers a job before it
 * runs and unregisters it after. As a DAEMON task, run walks the registry on every cycle and
 * resubmits itself. Every REFRESH_INTERVAL-th cycle it also writes the progress description
 * through OrmUtil. The stored thread lets a stack trace of a running job be captured on request.
 */
package kd.bos.isc.service.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.connector.server.ThreadDump;
import kd.bos.isc.util.misc.Triple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class JobProgressManager extends Task {

	/**
	 * Divisor of the run counter: with 7, only runs 7, 14, 21 and so on persist the description;
	 * all other runs only update the cache.
	 */
	protected static final int REFRESH_INTERVAL = 7;
	
	/**
	 * The thread is taken from Thread.currentThread() in regRunning, so regRunning must be called
	 * on the thread that executes the job.
	 */
	private ConcurrentHashMap<Long, Triple<Job, Thread, RequestContext>> jobs = new ConcurrentHashMap<>();
	private int count;

	public JobProgressManager(String biz) {
		super(biz, Task.QueueName.DAEMON, 0);
	}

	void regRunning(Job job) {
		jobs.put(job.getId(), new Triple<>(job, Thread.currentThread(), RequestContext.get()));
	}

	void unregRunning(Job job) {
		long id = job.getId();
		jobs.remove(id);
		// Removing the cache entry makes getProgress return null once the job ends; cache errors
		// are only logged so the caller's finally block still completes.
		try {
			cache.remove(getCacheKey(id));
		} catch (Throwable e) {
			logger.warn("job_progress_cache_failed", e);
		}
	}

	@Override
	public void run() {
		RequestContext current = RequestContext.get();
		try {
			boolean refreshJobState = ++count % REFRESH_INTERVAL == 0;
			for (Map.Entry<Long, Triple<Job, Thread, RequestContext>> e : jobs.entrySet()) {
				// Each job's own request context is installed before its progress is cached or
				// persisted, so those calls act under the job's account.
				RequestContextCreator.restoreForMQ(e.getValue().getC());
				refreshProgress(e, refreshJobState);
			}
		} catch (Throwable e) {
			logger.warn("job_progress_failed", e);
		} finally {
			// The context restore and the resubmit sit in finally, so the polling loop keeps
			// running even after an exception.
			RequestContextCreator.restoreForMQ(current);
			TaskManager.get(biz).submit(this, 3);
		}
	}

	private void refreshProgress(Map.Entry<Long, Triple<Job, Thread, RequestContext>> e, boolean refreshJobState) {
		long jobId = e.getKey();
		Job job = e.getValue().getA();
		try {
			JobProgress progress = job.getRealtimeProgress();
			if (progress != null) {
				cache.put(getCacheKey(jobId), progress.toString());
				if (!jobs.containsKey(jobId)) {
					cache.remove(getCacheKey(jobId));
				}
				if (refreshJobState) {
					OrmUtil.setProgress(job, progress.getDescription());
				}
			}
		} catch (Throwable err) {
			logger.warn("job_progress_failed, id=" + jobId + ", title=" + job.getTitle(), err);
		}
	}

	private static String getCacheKey(long jobId) {
		return String.valueOf(jobId);
	}

	/**
	 * Reads the cached JSON written by refreshProgress; null means no progress was cached or the
	 * job has been unregistered.
	 */
	static JobProgress getProgress(long jobId) {
		String json = cache.get(getCacheKey(jobId), String.class);
		if (json == null) {
			return null;
		}
		return JobProgress.restore(json);
	}

	/**
	 * Returns false when the job is not registered on this node; otherwise dumps the registered
	 * thread's stack and saves it against the job.
	 */
	public boolean dumpStackTrace(long jobId) {
		Triple<Job, Thread, RequestContext> p = jobs.get(jobId);
		if (p == null) {
			return false;
		}
		String stackTrace = ThreadDump.dump(p.getB());
		OrmUtil.saveStackTrace(p.getA(), stackTrace);
		return true;
	}

	private static Log logger = LogFactory.getLog(JobProgressManager.class);
	private static final IAppCache cache = AppCache.get("ISCB");
}
