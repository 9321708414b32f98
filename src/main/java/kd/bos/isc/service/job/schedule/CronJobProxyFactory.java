/*
 * Job factory of type CronJobProxy that recreates a CronJobProxy from a stored job row; its owner
 * entity is the biz's job schedule entity, so a job's owner is its schedule.
 */
package kd.bos.isc.service.job.schedule;

import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.isc.service.job.OrmUtil;

public final class CronJobProxyFactory implements JobFactory {
    private final String biz;

    public CronJobProxyFactory(String biz) {
        this.biz = biz;
    }

    @Override
    public String getType() {
        return "CronJobProxy";
    }

    @Override
    public String getOwnerEntity() {
        return OrmUtil.getJobScheduleEntity(biz);
    }

    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String cronJobParam) {
        // ownerId is passed on as the proxy's schedule id.
        CronJob job = CronJobProxy.restoreCronJob(biz, title, priority, cronJobParam);
        return new CronJobProxy(job, id, ownerId, app);
    }

}
