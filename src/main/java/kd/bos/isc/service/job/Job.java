/*
 * Base class for persisted background jobs. It holds identity, owner, priority, mutex and app, and
 * subclasses supply the parameter, the factory and the work. runX runs the job and returns a
 * Returns object. The object's postHandle then sets the stored outcome: mark the job complete,
 * reset it to ready and reschedule it after a delay, or delete it. A parent job hands increasing
 * priority offsets to its sub-jobs.
 */
package kd.bos.isc.service.job;

import kd.bos.id.IDService;

public abstract class Job {
	private final String biz;
	private final long id;
	private final String title;
	private final long mutex;
	private final long ownerId;
	private final int priority;
	private final String app;
	private int priorityOffset = 0;
	private int subJobCount = 0;

	public Job(String biz, String title, long ownerId, String app, int priority, long mutex) {
		this.biz = biz;
		// A new job draws a fresh id, while the protected constructor keeps the id of a row loaded
		// from storage.
		this.id = IDService.get().genLongId();
		this.title = title;
		this.ownerId = ownerId;
		this.priority = priority;
		this.mutex = mutex;
		this.app = app;
	}

	protected Job(String biz, long id, String title, long ownerId, String app, int priority, long mutex) {
		this.biz = biz;
		this.id = id;
		this.title = title;
		this.ownerId = ownerId;
		this.priority = priority;
		this.mutex = mutex;
		this.app = app;
	}

	public String getApp() {
		return app;
	}

	public String getBiz() {
		return biz;
	}

	public final long getId() {
		return id;
	}

	public final String getTitle() {
		return title;
	}

	public final long getOwnerId() {
		return ownerId;
	}

	public final int getPriority() {
		// The effective priority is the base priority plus the offset; for example, priority 5
		// with offset 2 gives 7.
		return priority + priorityOffset;
	}

	int calcSubJobPriorityOffset() {
		// This is a post-increment, so successive calls return priorityOffset+0, then +1, then +2.
		// It is not synchronized.
		int count = subJobCount++;
		return priorityOffset + count;
	}

	void setPriorityOffset(int priorityOffset) {
		this.priorityOffset = priorityOffset;
	}

	public final long getMutex() {
		return mutex;
	}

	public boolean isLightTask() {
		return false;
	}

	public abstract String getParam();

	public abstract JobFactory getFactory();

	public abstract void run();

	/**
	 * By default, a run that returns normally counts as completed.
	 */
	public Returns runX() {
		run();
		return Returns.DEFAULT;
	}

	public JobProgress getRealtimeProgress() {
		return null;
	}

	public String getJobSummary(){
		return null;
	}

	public abstract static class Returns {
		/**
		 * The private constructor limits subclasses to the anonymous ones declared in this class.
		 */
		private Returns() {
		}

		abstract void postHandle(Job job);

		public static Returns delay(final int seconds) {
			return new Returns() {
				@Override
				public void postHandle(Job job) {
					// The stored state is reset before an in-memory task is queued with the same
					// delay.
					OrmUtil.resetReady(job, seconds);
					JobLoader.reschedule(job, seconds);
				}
			};
		}

		public static Returns DEFAULT = new Returns() {
			@Override
			public void postHandle(Job job) {
				OrmUtil.setComplete(job);
			}
		};

		public static Returns DESTRUCTION = new Returns() {
			@Override
			public void postHandle(Job job) {
				OrmUtil.delete(job);
			}
		};
	}
}
