// Stand-in for the platform: unique, increasing long ids (time based, one JVM is the whole cluster).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

	private static final IDService INSTANCE = new IDService();
	private final AtomicLong last = new AtomicLong();

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId() {
		return last.updateAndGet(v -> Math.max(v + 1, System.currentTimeMillis() << 12));
	}
}
