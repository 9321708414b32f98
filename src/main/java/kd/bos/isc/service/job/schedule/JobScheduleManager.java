/*
 * Registry of cron schedules per biz. start builds a manager with its CronJobFactory set, records
 * it in a static map and queues a JobScheduleLoader for every account of the current environment;
 * get returns it afterwards. submit replaces the schedule of a job definition: it deletes the old
 * rows, inserts a new schedule through the ORM and enables its trigger. delete removes both table
 * rows and the cached JobSchedule.
 */
package kd.bos.isc.service.job.schedule;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.id.IDService;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.job.OrmUtil;
import kd.bos.isc.service.task.ContextUtil;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class JobScheduleManager {
    private final String biz;
    private final Map<String, CronJobFactory> factories = new HashMap<>();

    private JobScheduleManager(String biz, CronJobFactory[] factories) {
        this.biz = biz;
        for (CronJobFactory fac : factories) {
            // Two factories reporting the same type make construction fail, because factories are
            // looked up by type alone.
            if (this.factories.put(fac.getType(), fac) != null) {
                throw new IllegalArgumentException("CronJobFactory '" + fac.getType() + "' is duplicated.");
            }
        }
    }

    /**
     * Unlike findFactory, which returns null, an unknown type here throws
     * IllegalArgumentException.
     */
    public CronJobFactory getFactory(String type) {
        CronJobFactory factory = factories.get(type);
        if (factory != null) {
            return factory;
        }
        throw new IllegalArgumentException("CronJobFactory '" + type + "' not found.");
    }

    public CronJobFactory findFactory(String type){
        return factories.get(type);
    }

    public void delete(long jobDef) {
        String t_xxx_job_schedule_t = OrmUtil.getJobScheduleTriggerTable(biz);
        String t_xxx_job_schedule = OrmUtil.getJobScheduleTable(biz);
        // One connection covers both tables; the trigger row goes before the main row, and the
        // cache entry is evicted afterwards so no stale snapshot survives.
        Connection cn = OrmUtil.getConnection(t_xxx_job_schedule, t_xxx_job_schedule_t);
        try {
            long id = queryScheduleId(cn, jobDef);
            // Only a positive id counts as an existing schedule.
            if (id > 0) {
                DbUtil.executeUpdate(cn, "DELETE FROM " + t_xxx_job_schedule_t + " WHERE FID=?",
                		D.asList(id), D.asList(Types.BIGINT));
                DbUtil.executeUpdate(cn, "DELETE FROM " + t_xxx_job_schedule + " WHERE FID=?",
                		D.asList(id), D.asList(Types.BIGINT));
                JobSchedule.removeFromCache(biz, id);
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private long queryScheduleId(Connection cn, long jobDef) {
        String job_schedule = OrmUtil.getJobScheduleTable(biz);
        String sql = "SELECT fid FROM " + job_schedule + " WHERE fjob_def_id=?  ";
        List<Object> values = D.asList(jobDef);
        List<Integer> types = D.asList(Types.BIGINT);
        return D.l(DbUtil.executeScalar(cn, sql, values, types));
    }
    public void submit(CronJob cronJob) {
        // Deleting first replaces the schedule already filed under this owner id, and the new
        // schedule is enabled only after it has been saved.
        delete(cronJob.getOwnerId());
        long id = createNewSchedule(cronJob);
        JobScheduleTrigger.enable(cronJob.getBiz(), id);
    }

    private long createNewSchedule(CronJob cronJob) {
        long id = IDService.get().genLongId();
        RequestContext ctx = RequestContext.get();
        Timestamp next_trigger_time = cronJob.nextTriggerTime();
        long creator = ctx.getCurrUserId();
        Lang lang = ctx.getLang();
        String entity = OrmUtil.getJobScheduleEntity(biz);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        // The title is cut to 50 characters, and the type is written to both type and type2.
        obj.set("title", StringUtil.trim(cronJob.getTitle(), 50));
        String type = cronJob.getFactory().getType();
        obj.set("type2", type);
        obj.set("type", type);
        obj.set("job_def", cronJob.getOwnerId());
        String param = cronJob.getParam();
        // A param over 128 characters is stored truncated in param and in full in param_tag, which
        // JobSchedule reads first: a 200-character param keeps its first 128 in param and all 200
        // in param_tag.
        if (param != null && param.length() > 128) {
            obj.set("param", StringUtil.trim(param, 128));
            obj.set("param_tag", param);
        } else {
            obj.set("param", param);
            obj.set("param_tag", null);
        }
        // The first fire time also fills validate_time, and triggered_count starts at 0, the value
        // JobSchedule's conditional update compares against.
        obj.set("validate_time", next_trigger_time);
        obj.set("expired_time", D.t(cronJob.getExpireTime()));
        obj.set("cron_expr", cronJob.getSchedule());
        obj.set("priority", cronJob.getPriority());
        // Creator and language come from the calling RequestContext and are used later when each
        // run is submitted.
        obj.set("creator", creator);
        obj.set("lang", String.valueOf(lang));
        obj.set("created_time", D.t(System.currentTimeMillis()));
        obj.set("is_valid", true);
        obj.set("triggered_count", 0);
        obj.set("last_triggered_time", null);
        obj.set("next_trigger_time", next_trigger_time);
        obj.set("app", cronJob.getApp());
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return id;
    }

    private final static Map<String, JobScheduleManager> managers = new ConcurrentHashMap<>();

    public static JobScheduleManager start(String biz, CronJobFactory[] factories) {
        // The biz's JobManager must already exist.
        if (!JobManager.exists(biz)) {
            throw new IllegalArgumentException("JobEngine '" + biz + "' isn't started.");
        }
        JobScheduleManager manager = new JobScheduleManager(biz, factories);
        // The manager is built before putIfAbsent, so a duplicate factory type fails even on a
        // repeated start; only the first start per biz queues loaders, and later ones throw.
        if (managers.putIfAbsent(biz, manager) == null) {
            for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
				// Each loader gets a context for that account and tenant, so every account's
				// schedules are loaded.
				RequestContext ctx = ContextUtil.createRequestContext(account.getAccountId(),
						account.getTenantId());
                TaskManager.get(biz).submit(new JobScheduleLoader(biz), ctx, 5);
            }
            return manager;
        }
        throw new IllegalArgumentException("JobScheduleManager '" + biz + "' is started.");
    }

    public static JobScheduleManager get(String biz) {
        JobScheduleManager manager = managers.get(biz);
        if (manager != null) {
            return manager;
        }
        // Throws when start has not been called for the biz.
        throw new IllegalArgumentException("JobScheduleManager '" + biz + "' not found.");
    }
}
