/*
 * Limits how many jobs that share a mutex id may run at once on this server, with one table of
 * JobMutex objects for each business key and account. JobMutexLoader works out a thread quota for
 * each mutex and passes it to refresh, which creates mutexes or updates their limits and wakes the
 * job loader when anything changed. Before running, a JobTask calls require, which either
 * registers it as running or parks it in the mutex's waiting queue. release removes the task and
 * resubmits parked tasks to the TaskManager as slots free up. Mutex ids of zero or below skip all
 * of this.
 */
package kd.bos.isc.service.job;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.data.HeapMap;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Pair;

public class JobMutex {

	private JobMutex(String biz, long mutexId, int maxThreads) {
		this.mutexId = mutexId;
		// Negative quotas are clamped to 0, and push treats 0 as never runnable here.
		this.maxThreads = Math.max(0, maxThreads);
		// Running jobs are matched by object identity, so pop only removes the exact JobTask
		// instance that push admitted.
		this.runningJobs = new IdentityHashMap<JobTask, Boolean>(128);
		this.waitingJobs = new HeapMap<String, Task>();
		this.biz = biz;
	}

	private synchronized boolean push(JobTask job) {
		// A zero quota rejects the job outright and does not queue it.
		if (maxThreads == 0)
			return false;
		// When every slot is taken, the job is parked under its id for notifyWaitingJobs to
		// resubmit later, and the caller sees false.
		if (runningJobs.size() >= maxThreads) {
			waitingJobs.put(job.getId(), job);
			return false;
		}
		runningJobs.put(job, Boolean.TRUE);
		return true;
	}

	private synchronized void pop(JobTask job) {
		runningJobs.remove(job);
		notifyWaitingJobs();
	}

	/**
	 * Returns whether the clamped quota changed, which tells refreshMutexMap whether the job
	 * loader must be notified. A raised quota resubmits waiting jobs at once.
	 */
	private synchronized boolean setMaxThreads(int maxThreads) {
		int oldMaxThreads = this.maxThreads;
		this.maxThreads = Math.max(0, maxThreads);
		notifyWaitingJobs();
		return oldMaxThreads != this.maxThreads;
	}

	private synchronized void notifyWaitingJobs() {
		// A zero quota drops every parked job. Otherwise one waiting job is resubmitted for each
		// free slot: with quota 3 and 1 running, at most 2 are popped.
		if (maxThreads == 0)
			waitingJobs.clear();
		else if (runningJobs.size() < maxThreads)
			for (int i = runningJobs.size(), j = maxThreads; i < j && !waitingJobs.isEmpty(); i++)
				resubmit(biz, waitingJobs.pop());
	}

	private static void resubmit(String biz, Task first) {
		TaskManager.get(biz).submit(first);
	}

	public String toString() {
		return String.valueOf(mutexId);
	}

	public synchronized List<JobInfo> getRunningJobs() {
		List<JobInfo> jobs = new ArrayList<JobInfo>(runningJobs.size());
		for (JobTask proxy : runningJobs.keySet()) {
			Job job = proxy.getJob();
			jobs.add(new JobInfo(D.l(proxy.getId()), JobState.RUNNING, job.getTitle(), job.getFactory()));
		}
		return jobs;
	}

	public static void refresh(final String biz, final Map<Long, Integer> mutexQuotaMap) {
		final Map<Long, JobMutex> mutexMap = getOrNewMutexMap(biz);
		refreshMutexMap(biz, mutexQuotaMap, mutexMap);
	}

	static void release(JobTask job) {
		if (job.getMutex() <= 0)
			return;
		// Uses getOrNewMutexMap so releasing never triggers a load, and an unknown mutex id is
		// simply ignored.
		Map<Long, JobMutex> mutexMap = getOrNewMutexMap(job.getBiz());
		JobMutex mutex = mutexMap.get(job.getMutex());
		if (mutex != null)
			mutex.pop(job);
	}

	static boolean require(JobTask job) {
		if (job.getMutex() <= 0)
			return true;
		// The first request for this biz and account loads quotas synchronously, and an id missing
		// from the loaded table refuses the job.
		Map<Long, JobMutex> mutexMap = getOrLoadMutexMap(job.getBiz());
		JobMutex mutex = mutexMap.get(job.getMutex());
		if (mutex == null)
			return false;
		return mutex.push(job);
	}

	static boolean isExecutableOnThisServer(Job job) {
		long mutexKey = job.getMutex();
		if (mutexKey <= 0)
			return true;
		return isExecutableOnThisServer(job.getBiz(), mutexKey);
	}

	private static boolean isExecutableOnThisServer(final String biz, long jobMutex) {
		Map<Long, JobMutex> map = getOrLoadMutexMap(biz);
		JobMutex mutex = map.get(jobMutex);
		return mutex != null && mutex.maxThreads > 0;
	}

	/**
	 * True as soon as one id is unknown or has a positive quota. False only when every id is known
	 * with quota 0, or when the set is empty.
	 */
	static boolean isExecutableOnThisServer(String biz, Set<Long> jobMutexIds) {
		Map<Long, JobMutex> map = getOrLoadMutexMap(biz);
		for (Long mutexId : jobMutexIds) {
			JobMutex mutex = map.get(mutexId);
			if (mutex == null || mutex.maxThreads > 0)
				return true;
		}
		return false;
	}

	/**
	 * Ids that are missing from mutexQuotaMap keep their current quota. A new mutex, or any
	 * changed quota, causes one notification to the job loader after the loop.
	 */
	private static void refreshMutexMap(String biz, Map<Long, Integer> mutexQuotaMap, Map<Long, JobMutex> mutexMap) {
		boolean changed = false;
		for (Map.Entry<Long, Integer> e : mutexQuotaMap.entrySet()) {
			Long mutexId = e.getKey();
			int maxThreads = e.getValue();
			JobMutex mutex = mutexMap.get(mutexId);
			if (mutex == null) {
				mutexMap.putIfAbsent(mutexId, new JobMutex(biz, mutexId, maxThreads));
				changed = true;
			} else {
				changed = mutex.setMaxThreads(maxThreads) || changed;
			}
		}
		if (changed)
			JobLoader.notify(biz, System.currentTimeMillis());
	}

	private static synchronized Map<Long, JobMutex> getOrNewMutexMap(String biz) {
		Pair<String, String> key = generateMutexesKey(biz);
		Map<Long, JobMutex> mutexMap = mutexes.get(key);
		if (mutexMap == null) {
			mutexes.putIfAbsent(key, new ConcurrentHashMap<Long, JobMutex>(64));
			mutexMap = mutexes.get(key);
		}
		return mutexMap;
	}

	/**
	 * JobMutexLoader.run ends in refresh, which enters the class monitor again through
	 * getOrNewMutexMap on the same thread. Java monitors are reentrant, so this nested call does
	 * not block.
	 */
	private static synchronized Map<Long, JobMutex> getOrLoadMutexMap(String biz) {
		Pair<String, String> key = generateMutexesKey(biz);
		Map<Long, JobMutex> mutexMap = mutexes.get(key);
		if (mutexMap == null) {
			(new JobMutexLoader(biz)).run();
			mutexMap = mutexes.get(key);
		}
		return mutexMap;
	}

	/**
	 * Tables are kept per account: the key pairs biz with the account id of the current
	 * RequestContext, so callers must run inside the right account's context.
	 */
	private static Pair<String, String> generateMutexesKey(String biz) {
		RequestContext ctx = RequestContext.get();
		return new Pair<String, String>(biz, ctx.getAccountId());
	}

	private long mutexId;
	private int maxThreads;
	private IdentityHashMap<JobTask, Boolean> runningJobs;
	private HeapMap<String, Task> waitingJobs;
	private final String biz;
	private static final Map<Pair<String, String>, Map<Long, JobMutex>> mutexes = new ConcurrentHashMap<Pair<String, String>, Map<Long, JobMutex>>(
			128);
}
