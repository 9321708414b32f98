/*
 * Read-only snapshot of one job schedule row for a biz, cached by id and biz. get loads and caches
 * it, and calcNextTriggerTime derives the following fire time from the cron expression. triggered
 * writes that time back with a conditional update and evicts the entry so the next get rereads the
 * row. startJob builds a CronJobProxy through the type's CronJobFactory and submits it to the
 * biz's JobManager.
 */
package kd.bos.isc.service.job.schedule;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.job.OrmUtil;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Hash;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.quartz.CronExpression;

public class JobSchedule {
	private final long scheduleId;
	private final CronJobFactory factory;
	private final String title;
	private final String param;
	private final long expired_time;
	private final String _cron_expr;
	private final CronExpression cron_expr;
	private final long creator;
	private final String lang;
	private final boolean is_valid;
	private final int triggered_count;
	private final Timestamp next_trigger_time;
	private final String biz;
	private final long job_def;
	private final int priority;
	private final String app;

	/**
	 * One cache for all bizes; keys carry the biz, so equal ids in different bizes do not collide.
	 */
	private static final LocalMemoryCache cache;

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(6 * 60 * 1000);
		info.setMaxMemSize(8 << 10);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("job", "bd", info);
	}

	private JobSchedule(String biz, DynamicObject cfg) {
		this.biz = biz;
		scheduleId = cfg.getLong("id");
		title = cfg.getString("title");
		factory = JobScheduleManager.get(biz).getFactory(cfg.getString("type"));
		param = parseParam(cfg);
		expired_time = parseExpiredTime(cfg);
		job_def = D.l(cfg.get("job_def"));
		priority = D.i(cfg.get("priority"));
		_cron_expr = cfg.getString("cron_expr");
		cron_expr = parseCronExpr();
		creator = cfg.getLong("creator_id");
		lang = cfg.getString("lang");
		is_valid = cfg.getBoolean("is_valid");
		triggered_count = cfg.getInt("triggered_count");
		Timestamp next_trigger_time = D.t(cfg.get("next_trigger_time"));
		// A stored time already in the past is replaced by now, so an overdue schedule is reported
		// as due now and later calculations start from the present.
		if (next_trigger_time != null && next_trigger_time.getTime() < System.currentTimeMillis()) {
			next_trigger_time = D.t(System.currentTimeMillis());
		}
		this.next_trigger_time = next_trigger_time;
		app = cfg.getString("app");
	}

	private CronExpression parseCronExpr() {
		try {
			return new CronExpression(_cron_expr);
		} catch (ParseException e) {
			throw D.e(e);
		}
	}

	private long parseExpiredTime(DynamicObject cfg) {
		Date expired_time = cfg.getDate("expired_time");
		// A missing expiry becomes Long.MAX_VALUE, so the schedule never expires.
		return expired_time == null ? Long.MAX_VALUE : expired_time.getTime();
	}

	private String parseParam(DynamicObject cfg) {
		// param_tag holds the full param when it was too long for the param column, so it is
		// preferred; param is read only when param_tag converts to null.
		String param = D.s(cfg.getString("param_tag"));
		if (param == null) {
			param = D.s(cfg.getString("param"));
		}
		return param;
	}

	public Timestamp getNextTriggerTime() {
		return is_valid ? next_trigger_time : null;
	}

	boolean triggered() {
		try {
			return updateTriggerInfo();
		} finally {
			// Evicts even when the update throws, so the snapshot's old triggered_count is not
			// reused by a later get.
			removeFromCache(biz, scheduleId);
		}
	}

	private boolean updateTriggerInfo() {
		Timestamp next_trigger_time = calcNextTriggerTime();
		// Optimistic update: the row changes only while its triggered_count still equals this
		// snapshot's count and it is still valid, so when several servers fire the same schedule
		// only the first update affects a row and returns true.
		String is_valid = next_trigger_time != null ? "1" : "0";
		String table_name = OrmUtil.getJobScheduleTriggerTable(biz);
		String sql = "update " + table_name
				+ " set ftriggered_count=ftriggered_count+1, flast_triggered_time=?, fnext_trigger_time=?,  fis_valid=?, flast_modified_time=?, fhost = ? where fid=? and ftriggered_count=? and fis_valid='1'";
		// The last triggered time is the snapshot's due time, is_valid becomes 0 once no next time
		// is left, and the host id is trimmed to 90 characters.
		List<Object> values = D.asList(this.next_trigger_time, next_trigger_time, is_valid, new Timestamp(System.currentTimeMillis()),
				StringUtil.trim(NetUtil.getServerId(), 90), scheduleId, triggered_count);
		List<Integer> types = D.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR,
				Types.BIGINT, Types.INTEGER);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types) > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	public Timestamp calcNextTriggerTime() {
		Date now = new Date();
		// Counts from the stored due time while it is still ahead, otherwise from now.
		if (this.next_trigger_time != null && now.before(this.next_trigger_time)) {
			now = this.next_trigger_time;
		}
		Timestamp next_trigger_time = D.t(cron_expr.getNextValidTimeAfter(now));
		if (next_trigger_time == null) {
			return null;
		}
		// Keeps at least 20000 ms between fires: with a due time of 10:00:00 and a cron yielding
		// 10:00:05, the result becomes 10:00:20.
		if (this.next_trigger_time != null && (next_trigger_time.getTime() - this.next_trigger_time.getTime()) < 20000) {
			next_trigger_time = new Timestamp(this.next_trigger_time.getTime() + 20000);
		}
		// Beyond the expiry there is no next time, which ends the schedule.
		if (next_trigger_time.getTime() > expired_time) {
			next_trigger_time = null;
		}
		return next_trigger_time;
	}

	public void startJob(Timestamp scheduleTime) {
		JobManager.get(biz).submit(newJob(), scheduleTime, creator, Lang.valueOf(lang));
	}

	private Job newJob() {
		long jobId = IDService.get().genLongId();
		String suffix = Hash.mur16(jobId).toUpperCase(Locale.ENGLISH);
		// The schedule's job_def becomes the CronJob owner id, the title gets a hash suffix of the
		// new job id, and the schedule id becomes the proxy's owner.
		CronJob job = factory.restore(biz, title + '_' + suffix, job_def, priority, param);
		return new CronJobProxy(job, jobId, scheduleId, app);
	}

	public static void removeFromCache(String biz, long id) {
		cache.remove(id + "/" + biz);
	}

	public static JobSchedule get(String biz, long id) {
		try {
			String key = id + "/" + biz;
			JobSchedule schedule = (JobSchedule) cache.get(key);
			if (schedule == null) {
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, OrmUtil.getJobScheduleEntity(biz));
				schedule = new JobSchedule(biz, obj);
				cache.put(key, schedule);
			}
			return schedule;
		} catch (KDException e) {
			// A missing row yields null; any other ORM error is rethrown.
			if ("bos.orm.read.dataNotExist".equals(e.getErrorCode().toString())) {
				return null;
			}
			throw e;
		}
	}
}
