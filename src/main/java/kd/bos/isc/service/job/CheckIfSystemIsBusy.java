/*
 * Samples the queue length of one biz's task manager on every run and averages the samples. When
 * the average is above a configured threshold, it logs a warning and writes a notify key into a
 * distributed cache. When the average falls back, it removes that key if the key is present.
 * printCounter limits how often the busy warning and the cache write repeat. The task resubmits
 * itself after every run, so monitoring goes on even when sampling throws.
 */
package kd.bos.isc.service.job;

import java.util.Locale;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.data.Counter;
import kd.bos.isc.util.dt.D;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 检查后台任务节点是否繁忙
 */
public class CheckIfSystemIsBusy extends Task {
	private static Log logger = LogFactory.getLog(CheckIfSystemIsBusy.class);
	private static final DistributeSessionlessCache distributeSessionlessCache =
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ISCB_BUSY_SIGN");
	/**
	 * 检查间隔分钟数
	 */
	private static final int INTERVALS = 10;
	/**
	 * 每分钟排队任务数均值
	 */
	private Counter taskCounter = new Counter(60_000, INTERVALS);
	/**
	 * 任务节点繁忙阈值
	 */
	private int taskThreshold;
	/**
	 * 日志输出减速器
	 */
	private Counter printCounter;
	/**
	 * redis通知key
	 */
	private String notifyKey;

	public CheckIfSystemIsBusy(String biz) {
		super(biz, QueueName.DAEMON, 0);
		// The threshold is read from a system property whose name is the biz followed by
		// "_task_threshold", so each biz is configured on its own.
		taskThreshold = D.i(System.getProperty(biz + "_task_threshold"));
		printCounter = new Counter(90_000, 10);
		// The cluster name is part of the key, so each cluster keeps a separate busy sign in the
		// shared cache.
		notifyKey = biz.toUpperCase(Locale.ENGLISH) + "_IS_BUSY:" + Instance.getClusterName();
	}

	@Override
	public void run() {
		TaskManager taskManager = TaskManager.get(biz);
		try {
			taskCounter.set(taskManager.getQueueSize());
			check();
		} catch (Throwable e) {
			logger.warn("check_if_system_is_busy_failed", e);
		} finally {
			// Resubmitting in finally keeps the check running even if getQueueSize or the cache
			// throws.
			taskManager.submit(this, 20);
		}
	}

	/**
	 * 检查
	 */
	private void check() {
		int taskCountAvg = taskCounter.avg();
		// The comparison is strict, so an average equal to the threshold counts as not busy and
		// clears the key.
		if (taskCountAvg > taskThreshold) {
			// The warning and cache write happen only when printCounter reads zero or less; inc(1)
			// afterwards records the warning so later checks stay quiet.
			if (printCounter.get() <= 0) {
				logger.warn(notifyKey + "，" + biz + "后台任务节点繁忙。近" + INTERVALS + "分钟以来平均每分钟排队任务数为：" + taskCountAvg + "个）" +
						"，请及时增加节点消费。");
				// The key is written with a lifetime of 60 * 15, so the busy sign expires on its
				// own if this task stops refreshing it.
				distributeSessionlessCache.put(notifyKey, "true", 60 * 15);
				printCounter.inc(1);
			}
		} else {
			if (distributeSessionlessCache.contains(notifyKey)) {
				distributeSessionlessCache.remove(notifyKey);
				logger.warn(biz + "后台任务节点不再繁忙。近" + INTERVALS + "分钟以来平均每分钟排队任务数为：" + taskCountAvg + "个）" +
						"，移除redis通知key：" + notifyKey);
			}
		}
	}
}
