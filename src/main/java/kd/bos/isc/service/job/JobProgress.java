/*
 * Holds a job's progress as completed and total work, together with a state, a short description
 * and an optional stack trace, and converts it to and from JSON. The count constructor normalizes
 * the counts it is given. The timestamp constructor estimates progress from elapsed time when no
 * counts are known.
 */
package kd.bos.isc.service.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.misc.StringUtil;

public class JobProgress {

	public JobProgress(long totalWork, long completedWork, String description) {
		this(totalWork, completedWork, description, null);
	}

	JobProgress(long totalWork, long completedWork, String description, String stackTrace) {
		// Clamps total to at least 1 and completed to at least 0, then raises total to completed.
		// So (0, 5) becomes 5 of 5, and (10, -2) becomes 0 of 10.
		totalWork = Math.max(totalWork, 1);
		completedWork = Math.max(completedWork, 0);
		totalWork = Math.max(totalWork, completedWork);
		description = StringUtil.trim(description, 80);
		this.state = JobState.RUNNING;
		this.totalWork = totalWork;
		this.completedWork = completedWork;
		this.description = description;
		this.stackTrace = stackTrace;
	}

	/**
	 * Progress grows with the natural log of the elapsed seconds times 10, out of 10000. After
	 * 1000 seconds, ln(1000) of about 6.9 gives 69, so the bar moves fast at first and slows
	 * later. It is capped at 9999, so it never shows completion.
	 */
	JobProgress(Timestamp scheduledTime, JobState state, String description, String stackTrace) {
		// These asserts only run when assertions are enabled in the JVM.
		assert state != null;
		assert description != null;
		this.state = state;
		this.description = description;
		this.stackTrace = stackTrace;
		// 设总任务值为10000
		totalWork = 10000;
		// 执行时间，单位:秒
		long elapsed = (System.currentTimeMillis() - D.l(scheduledTime)) / 1000;
		// 取对数处理使进度完成度前面较快，后面较慢；乘10变大
		this.completedWork = (int) Math.min(9999, Math.log(Math.max(1, elapsed)) * 10);
	}

	public long getTotalWork() {
		return totalWork;
	}

	public long getCompletedWork() {
		return completedWork;
	}

	public String getDescription() {
		return description;
	}

	public JobState getState() {
		return state;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String toString() {
		return toString(stackTrace);
	}

	/**
	 * The one-letter keys are the ones restore reads back, so any change must be made in both
	 * places.
	 */
	public String toString(String stackTrace) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("c", completedWork);
		map.put("w", totalWork);
		map.put("s", state);
		map.put("d", description);
		map.put("t", stackTrace);
		return Json.toString(map);
	}

	private JobProgress() {
	}

	@SuppressWarnings("unchecked")
	static JobProgress restore(String json) {
		Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
		JobProgress progress = new JobProgress();
		progress.completedWork = D.l(map.get("c"));
		progress.totalWork = D.l(map.get("w"));
		progress.state = JobState.valueOf((String) map.get("s"));
		progress.description = (String) map.get("d");
		progress.stackTrace = (String) map.get("t");
		return progress;
	}

	private long totalWork;
	private long completedWork;
	private String description;
	private JobState state;
	private String stackTrace;
}
