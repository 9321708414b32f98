// Stand-in for the platform: makes thread pools over java.util.concurrent.
package kd.bos.threads;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

	public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
		return newCachedThreadPool(name, coreSize, maxSize, null);
	}

	/** Up to maxSize threads, idle ones end after a minute; appName only tags the threads. */
	public static ThreadPool newCachedThreadPool(final String name, int coreSize, int maxSize, String appName) {
		final String prefix = (appName == null ? "" : appName + "/") + name + "-";
		final AtomicInteger n = new AtomicInteger();
		ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), r -> {
					Thread t = new Thread(r, prefix + n.incrementAndGet());
					t.setDaemon(true);
					return t;
				});
		return new ThreadPool(executor);
	}
}
