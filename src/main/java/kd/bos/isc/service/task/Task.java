/*
 * A unit of work run by a TaskManager of its biz, on the pool named by its queue. The id keys the
 * task in the queues (submitting the same id again replaces the waiting entry); the priority is
 * a delay in seconds added to the submit time when ordering, so smaller runs earlier.
 */
package kd.bos.isc.service.task;

import java.util.UUID;

public abstract class Task implements Runnable, Comparable<Task> {

	public enum QueueName {
		LIGHT, NORMAL, MUTEX, DAEMON
	}

	protected final String biz;
	protected final String id;
	private final QueueName queue;
	private final int priority;

	protected Task(String biz, QueueName queue, int priority) {
		this(biz, queue, UUID.randomUUID().toString(), priority);
	}

	protected Task(String biz, QueueName queue, String id, int priority) {
		this.biz = biz;
		this.queue = queue;
		this.id = id;
		this.priority = priority;
	}

	public final String getBiz() {
		return biz;
	}

	public final String getId() {
		return id;
	}

	public final QueueName getQueue() {
		return queue;
	}

	public final int getPriority() {
		return priority;
	}

	@Override
	public int compareTo(Task o) {
		return Integer.compare(priority, o.priority);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + id;
	}
}
