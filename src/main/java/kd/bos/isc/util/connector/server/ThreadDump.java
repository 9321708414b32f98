/*
 * The stack of one thread as text, in the form of a JVM thread dump.
 */
package kd.bos.isc.util.connector.server;

public final class ThreadDump {

	private ThreadDump() {
	}

	public static String dump(Thread thread) {
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(thread.getName()).append("\" ").append(thread.isDaemon() ? "daemon " : "")
				.append("prio=").append(thread.getPriority()).append(" tid=").append(thread.getId()).append('\n')
				.append("   java.lang.Thread.State: ").append(thread.getState()).append('\n');
		for (StackTraceElement e : thread.getStackTrace()) {
			sb.append("\tat ").append(e).append('\n');
		}
		return sb.toString();
	}
}
