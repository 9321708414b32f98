/*
 * Wraps a CronJob as a light Job that the job engine can queue and persist. Its param packs the
 * factory type, owner id and job param as type,ownerId,param, and restoreCronJob reverses that so
 * CronJobProxyFactory can recreate the wrapped job.
 */
package kd.bos.isc.service.job.schedule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.except.TaskCancelException;

public final class CronJobProxy extends Job {

    private CronJob job;

    public CronJobProxy(CronJob job, long jobId, long scheduleId, String app) {
        super(job.getBiz(), jobId, job.getTitle(), scheduleId, app, job.getPriority(), 0);
        this.job = job;
    }

    @Override
    public String getParam() {
        return getCronJobParam(job);
    }

    static String getCronJobParam(CronJob job) {
        return job.getFactory().getType() + ',' + job.getOwnerId() + "," + (job.getParam() == null ? "" : job.getParam());
    }

    static CronJob restoreCronJob(String biz, String title, int priority, String cronJobParam) {
        // Limit 3 keeps any commas in the job's own param inside the third element, so T,42,a,b
        // splits into T, 42 and a,b.
        String[] params = cronJobParam.split(",", 3);
        CronJobFactory factory = JobScheduleManager.get(biz).getFactory(params[0]);
        long ownerId = D.l(params[1]);
        String param = D.s(params[2]);
        return factory.restore(biz, title, ownerId, priority, param);
    }

    @Override
    public boolean isLightTask() {
        return true;
    }

    @Override
    public JobFactory getFactory() {
        return new CronJobProxyFactory(job.getBiz());
    }

    @Override
    public void run() {
        // One lock per owner and account: a second run for the same owner in the same account is
        // cancelled instead of running alongside, and try-with-resources releases the lock after
        // run.
        String key = "/" + job.getBiz() + "_job/" + job.getOwnerId() + "@" + RequestContext.get().getAccountId();
        try (DLock lock = DLock.create(key).fastMode()) {
            if (!lock.tryLock()) {
                throw new TaskCancelException(ResManager.loadKDString("由于存在同时执行的后台任务，当前任务自动撤消。", "CronJobProxy_0", "bos-isc-service", new Object[0]));
            }
            job.run();
        }
    }
}
