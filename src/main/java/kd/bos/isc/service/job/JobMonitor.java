/*
 * Periodic task that, on the account's master server, resets interrupted jobs in storage and wakes
 * the loader to reload them. It reschedules itself after every run.
 */
package kd.bos.isc.service.job;

import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class JobMonitor extends Task implements Const {

    public static final int INTERVAL = 600;

    private static Log logger = LogFactory.getLog(JobProgressManager.class);

    public JobMonitor(String biz){
        super(biz, Task.QueueName.NORMAL, 0);
    }

    @Override
    public void run() {
        try {
            // The `finally` block resubmits the task even when `get` or `isMaster` throws, so
            // monitoring keeps going.
            if (JobManager.get(biz).isMaster()) {
                resetInterruptedJobs();
            }
        } finally {
            TaskManager.get(biz).submit(this, INTERVAL);
        }
    }

    private void resetInterruptedJobs() {
        try {
            // Any failure is logged and swallowed. The loader is notified only when some jobs were
            // actually reset.
            if (OrmUtil.resetInterruptedJobs(biz)) {
                // force to notify to reload jobs
                JobLoader.notify(biz, System.currentTimeMillis());
            }
        } catch (Throwable e) {
            logger.warn("isc_job_monitor_failed", e);
        }
    }

}
