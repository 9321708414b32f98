/*
 * Pairs a task with its request context and a sort key fixed at creation: the current time plus
 * the priority in seconds. For example, priority 3 created at 10000 ms sorts at 13000.
 */
package kd.bos.isc.service.task;

import kd.bos.context.RequestContext;

final class TaskItem implements Comparable<TaskItem> {
	private final long priority;
	private final Task task;
	private final RequestContext context;
	
	TaskItem(Task task, RequestContext context) {
		this.task = task;
		this.context = context;
		priority = System.currentTimeMillis() + task.getPriority() * 1000L;
	}

	public RequestContext getContext() {
		return context;
	}

	public long getPriority() {
		return priority;
	}

	public Task getTask() {
		return task;
	}

	public int compareTo(TaskItem o) {
		return Long.compare(priority, o.priority);
	}

	public String toString() {
		return task.toString();
	}
}
