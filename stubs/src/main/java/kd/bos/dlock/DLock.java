// Stand-in for the platform: a cluster lock by key, here held in this JVM (the whole cluster); the handle owns it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

	private static final Map<String, DLock> HOLDERS = new HashMap<String, DLock>();
	private final String key;
	private int holds;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public DLock fastMode() {
		return this;
	}

	public boolean tryLock() {
		return tryLock(0);
	}

	/** Waits up to timeoutMillis for the key; re-entrant for this handle. */
	public boolean tryLock(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (HOLDERS) {
			for (;;) {
				DLock holder = HOLDERS.get(key);
				if (holder == null || holder == this) {
					HOLDERS.put(key, this);
					holds++;
					return true;
				}
				long wait = end - System.currentTimeMillis();
				if (wait <= 0) {
					return false;
				}
				try {
					HOLDERS.wait(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
	}

	public void lock() {
		while (!tryLock(Long.MAX_VALUE >> 1)) {
			if (Thread.currentThread().isInterrupted()) {
				throw new IllegalStateException("Interrupted while waiting for lock " + key);
			}
		}
	}

	public void unlock() {
		synchronized (HOLDERS) {
			if (holds > 0 && --holds == 0) {
				HOLDERS.remove(key);
				HOLDERS.notifyAll();
			}
		}
	}

	/** Releases every hold of this handle. */
	@Override
	public void close() {
		synchronized (HOLDERS) {
			if (holds > 0) {
				holds = 0;
				HOLDERS.remove(key);
				HOLDERS.notifyAll();
			}
		}
	}

	@Override
	public String toString() {
		return "DLock[" + key + "]";
	}
}
