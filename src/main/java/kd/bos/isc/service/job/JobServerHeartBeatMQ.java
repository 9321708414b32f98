/*
 * Heartbeat between cluster nodes over broadcast MQ. Every HEART_BEAT_INTERVAL run records this
 * node's own heartbeat and then broadcasts mqAccept to all nodes, including itself. Each receiver
 * stores the arrival time in a bounded local cache, and isActive treats an instance as alive for
 * three intervals after its last heartbeat.
 */
package kd.bos.isc.service.job;

import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.data.LocalCache;
import kd.bos.isc.util.dt.D;
import kd.bos.mq.broadcast.BroadcastService;

public class JobServerHeartBeatMQ extends Task {

	public JobServerHeartBeatMQ(String biz) {
		super(biz, Task.QueueName.DAEMON, Integer.MIN_VALUE);
	}

	@Override
	public void run() {
		try {
			String instanceId = TaskManager.getInstanceId();
			mqAccept(biz, instanceId);
			Object[] params = new Object[]{biz, instanceId};
			// Because the broadcast includes the sender, this node records its own heartbeat twice
			// per run.
			BroadcastService.broadcastMessageContainSelf(JobServerHeartBeatMQ.class.getName(),
					"mqAccept", params);
		} finally {
			TaskManager.get(biz).submit(this, HEART_BEAT_INTERVAL);
		}
	}

	public static void mqAccept(String biz, String instanceId) {
		// Instance ids of 100 or more characters, and biz values with no JobManager, are ignored.
		if (instanceId.length() < 100 && JobManager.exists(biz)) {
			heartBeats.put(instanceId, System.currentTimeMillis());
		}
	}

	public static boolean isActive(String instanceId) {
		Long ms = heartBeats.get(instanceId);
		if (ms == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		// With the default interval of 15 the window is 15 * 1000 * 3 = 45,000 ms.
		if (now - ms <= HEART_BEAT_INTERVAL * 1000 * 3) {
			return true;
		}
		return false;
	}

	private final static LocalCache<String, Long> heartBeats = new LocalCache<>(1024);
	private final static int HEART_BEAT_INTERVAL;

	static {
		int interval = 15;
		try {
			// Falls back to 15 when the system property cannot be converted.
			interval = D.i(System.getProperty("isc_job_server_heart_beat_interval", "15"));
		} catch (Throwable e) {
			interval = 15;
		}
		HEART_BEAT_INTERVAL = interval;
	}

}
