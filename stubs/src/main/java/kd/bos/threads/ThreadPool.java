// Stand-in for the platform: a named pool of daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

	private final ExecutorService executor;

	ThreadPool(ExecutorService executor) {
		this.executor = executor;
	}

	public void execute(Runnable command) {
		executor.execute(command);
	}
}
