/*
 * Runs one job through its lifecycle and records failures. doJob first claims the job with
 * OrmUtil.setRunning and stops if the claim fails. It then marks the job current, registers it
 * with the progress manager and the signal manager, and runs it. Every registration is undone in
 * reverse order in finally blocks.
 */
package kd.bos.isc.service.job;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.isc.service.task.SignalManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JobRunner {

	static final String ID = "id";
	static final String TYPE = "type";
	static final String TITLE = "title";
	static final String PARAM = "param";

	static void handleError(Job job, Throwable e) {
		try {
			// When setFailedOnRunning reports false, the job could not be marked failed, so the
			// job details are logged instead. If that call throws, its error is attached to the
			// original as suppressed.
			if (!OrmUtil.setFailedOnRunning(job, e)) {
				Map<String, Object> args = new LinkedHashMap<String, Object>();
				args.put("biz", job.getBiz());
				args.put(ID, job.getId());
				args.put(TITLE, job.getTitle());
				args.put(PARAM, job.getParam());
				logger.warn(job.getBiz() + "_job_runner_is_done_but_failed_to_release, args=" + args, e);
			}
		} catch (Throwable e1) {
			e.addSuppressed(e1);
			logger.warn(job.getBiz() + "_job_runner_failed, args=" + job.getParam(), e);
		}
	}

	static void doJob(Job job) {
		// setRunning acts as the claim; when it returns false nothing is registered and the job is
		// not run.
		if (OrmUtil.setRunning(job)) {
			JobManager.setCurrent(job);
			try {
				innerExecute(job);
			} finally {
				JobManager.unsetCurrent(job);
			}
		}
	}

	private static void innerExecute(Job job) {
		JobProgressManager jobProgressManager = JobManager.get(job.getBiz()).getJobProgressManager();
		jobProgressManager.regRunning(job);
		try {
			Job.Returns returns = run(job);
			// postHandle runs after run has unregistered the signal, so a cancel sent during
			// postHandle is not addressed to a registered task.
			returns.postHandle(job);
		} finally {
			jobProgressManager.unregRunning(job);
		}
	}

	private static Job.Returns run(Job job) {
		String jobId = String.valueOf(job.getId());
		SignalManager.registerTask(jobId);
		try {
			return job.runX();
		} finally {
			SignalManager.unregisterTask(jobId);
		}
	}

	/**
	 * The signal key is the job id as a string, matching the key registered in run.
	 */
	static void cancel(long jobId) {
		SignalManager.sendCancelSignal(String.valueOf(jobId));
	}

	private static Log logger = LogFactory.getLog(JobRunner.class);

}
