/*
 * Wraps a Job as a schedulable Task. The queue is chosen from the job's light flag and mutex, and
 * the task id joins the job id with the account id. run executes the job only after acquiring its
 * mutex through JobMutex. Equality and hash depend only on the task id.
 */
package kd.bos.isc.service.job;

import kd.bos.context.RequestContext;
import kd.bos.isc.service.task.Task;

public final class JobTask extends Task {

	private Job job;

	protected JobTask(String account, Job job) {
		super(job.getBiz(), getQueue(job), taskId(job.getId(), account), job.getPriority());
		this.job = job;
	}

	private static Task.QueueName getQueue(Job job) {
		// The light flag wins over a mutex: a light job with a nonzero mutex still goes to LIGHT;
		// MUTEX is used only for non-light jobs with a nonzero mutex.
		if (job.isLightTask()) {
			return QueueName.LIGHT;
		} else if (job.getMutex() != 0L) {
			return QueueName.MUTEX;
		} else {
			return QueueName.NORMAL;
		}
	}

	static String taskId(long jobId) {
		String accountId = RequestContext.get().getAccountId();
		return taskId(jobId, accountId);
	}

	/**
	 * Job 42 under account "a1" gives "42@a1"; the single-argument form takes the account from the
	 * current RequestContext.
	 */
	private static String taskId(long jobId, String accountId) {
		return jobId + "@" + accountId;
	}

	final Job getJob() {
		return job;
	}

	public final long getMutex() {
		return job.getMutex();
	}

	@Override
	public final void run() {
		// The job is skipped when require fails. release runs only after a successful require, and
		// errors from doJob go to handleError before the release.
		if (JobMutex.require(this)) {
			try {
				JobRunner.doJob(job);
			} catch (Throwable e) {
				JobRunner.handleError(job, e);
			} finally {
				JobMutex.release(this);
			}
		}
	}

	@Override
	public final String toString() {
		return job.getTitle();
	}

	@Override
	public int hashCode() {
		// Two tasks for the same job and account are equal, whatever Job instances they hold.
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		JobTask other = (JobTask)obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

}
