/*
 * Keeps job-instance rows in per-biz tables in step with the job lifecycle, using table and entity
 * names built from a biz prefix. Most state changes are single conditional UPDATEs whose WHERE
 * clause names the states a row may leave, so the boolean from executeSql tells the caller whether
 * this call made the change. Pending states are CREATED, WAITING and READY. Jobs move to RUNNING,
 * then to COMPLETE, FAILED or TERMINATED. Owner ids link child jobs to a parent job. Every
 * statement opens its own connection through getConnection, whose database route is looked up once
 * per table and biz and then cached.
 */
package kd.bos.isc.service.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.instance.Instance;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.except.TaskCancelException;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class OrmUtil {

	/**
	 * 172800 seconds is two days, kept in milliseconds; the result of 172,800,000 still fits in an
	 * int.
	 */
	private static final int TWO_DAY = 172800 * 1000;

	/**
	 * Split biz from formId.
	 * 
	 * @param entityOrFormId
	 * @return biz
	 */
	public static String getBiz(String entityOrFormId) {
		// The biz is the text before the first underscore, so "abc_job_inst" gives "abc". An id
		// with no underscore, or one that starts with it such as "_x", is rejected.
		int i = entityOrFormId.indexOf('_');
		if (i > 0) {
			return entityOrFormId.substring(0, i);
		}
		throw new IllegalArgumentException(entityOrFormId);
	}

	public static String getJobScheduleEntity(String biz) {
		return biz + "_job_schedule";
	}

	public static String getJobInstEntity(String biz) {
		return biz + "_job_inst";
	}

	public static String getJobExecutorForm(String biz) {
		return biz + "_job_executor";
	}

	/**
	 * All table names share the form "t_" + biz + suffix, and getConnection rejects names over 30
	 * characters. With the 15-character suffix here, a biz can be at most 13 characters;
	 * getJobInstTable allows 19, and getJobServerInstTableName allows 12.
	 */
	public static String getJobScheduleTriggerTable(String biz) {
		return "t_" + biz + "_job_schedule_t";
	}

	public static String getJobScheduleTable(String biz) {
		return "t_" + biz + "_job_schedule";
	}

	public static String getJobMutexTable(String biz) {
		return "t_" + biz + "_job_mutex";
	}

	public static String getJobMutexInstTable(String biz) {
		return "t_" + biz + "_job_mutex_inst";
	}

	public static String getJobServerInstTableName(String biz) {
		return "t_" + biz + "_job_server_inst";
	}

	public static String getJobInstTable(String biz) {
		return "t_" + biz + "_job_inst";
	}

	/**
	 * Cancels a job only while it is still pending. A RUNNING or finished job is left as it is,
	 * and the call returns false.
	 */
	static boolean tryCancel(String biz, long jobId) {
		String table_name = getJobInstTable(biz);
		String sql = "UPDATE " + table_name
				+ " SET fstate='TERMINATED',fmodified_time=?,fhost=? WHERE fid=? AND fstate IN('READY','CREATED','WAITING')";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String host = StringUtil.trim(NetUtil.getServerId(), 75);
		return executeSql(table_name, sql, Arrays.<Object>asList(now, host, jobId),
				Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT));
	}

	static void setFailed(String biz, long jobId, Throwable e) {
		// The cascade message goes through StringUtil.trim with limit 666, and the host id with
		// limit 75, before they are written.
		String message = StringUtil.trim(StringUtil.getCascadeMessage(e), 666);
		String stackTrace = StringUtil.toString(e);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String host = StringUtil.trim(NetUtil.getServerId(), 75);
		// A TaskCancelException is recorded as TERMINATED rather than FAILED.
		String state = e instanceof TaskCancelException ? JobState.TERMINATED.name() : JobState.FAILED.name();
		String table_name = getJobInstTable(biz);
		String sql = "UPDATE " + table_name
				+ " SET fstate=?, fremark=?,fremark_tag=? ,fmodified_time=?,fend_time=?,fhost=? WHERE fid=?";
		try {
			executeSql(table_name, sql, Arrays.<Object>asList(state, message, stackTrace, now, now, host, jobId),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
							Types.VARCHAR, Types.BIGINT));
		} catch (Exception err) {
			// If the first write fails, it is retried once without the stack trace. A second
			// failure is not caught and reaches the caller.
			executeSql(table_name, sql, Arrays.<Object>asList(state, message, null, now, now, host, jobId),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
							Types.VARCHAR, Types.BIGINT));
			logger.info("更新后台任务状态失败，但重试后更新成功。", err);
		}
	}


	/**
	 * Same as setFailed, but the row changes only while it is still RUNNING. The result tells
	 * whether this call moved it, so a job that is already finished is not overwritten.
	 */
	static boolean setFailedOnRunning(Job job, Throwable e) {
		String message = StringUtil.trim(StringUtil.getCascadeMessage(e), 666);
		String stackTrace = StringUtil.toString(e);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String host = StringUtil.trim(NetUtil.getServerId(), 75);
		String state = e instanceof TaskCancelException ? JobState.TERMINATED.name() : JobState.FAILED.name();
		String expected = JobState.RUNNING.name();
		String biz = job.getBiz();
		long jobId = job.getId();
		String table_name = getJobInstTable(biz);
		String sql = "UPDATE " + table_name
				+ " SET fstate=?, fremark=?,fremark_tag=? ,fmodified_time=?,fend_time=?,fhost=? WHERE fid=? AND fstate=?";
		try {
			return executeSql(table_name, sql,
					Arrays.<Object>asList(state, message, stackTrace, now, now, host, jobId, expected),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
							Types.VARCHAR, Types.BIGINT, Types.VARCHAR));
		} catch (Exception err) {
			boolean updated = executeSql(table_name, sql,
					Arrays.<Object>asList(state, message, null, now, now, host, jobId, expected),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
							Types.VARCHAR, Types.BIGINT, Types.VARCHAR));
			logger.info("更新后台任务状态失败，但重试后更新成功。", err);
			return updated;
		}
	}


	static void saveStackTrace(Job job, String stackTrace) {
		String biz = job.getBiz();
		long jobId = job.getId();
		String table_name = getJobInstTable(biz);
		String sql = "UPDATE " + table_name + " SET fremark_tag=? WHERE fid=?";
		executeSql(table_name, sql, Arrays.<Object>asList(stackTrace, jobId), Arrays.asList(Types.VARCHAR, Types.BIGINT));
	}

	/**
	 * Returns the row as a map of the four selected columns, or whatever DbUtil.executeRow gives
	 * when no row matches. loadStackTrace treats a null map as no stack trace.
	 */
	static Map<String, Object> load(String biz, long jobId) {
		String table_name = getJobInstTable(biz);
		String sql = "SELECT fstate, fremark, fremark_tag,fstarted_time FROM " + table_name + " WHERE fid=?";
		Connection cn = getConnection(table_name);
		try {
			return DbUtil.executeRow(cn, sql, Collections.<Object>singletonList(jobId),
					Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn, false);
		}
	}

	static String loadStackTrace(String biz, long jobId) {
		Map<String, Object> data = load(biz, jobId);
		return data == null ? null : D.s(data.get("fremark_tag"));
	}

	/**
	 * Stores the job summary as the remark and clears any stack trace left from an earlier
	 * failure.
	 */
	static void setComplete(Job job) {
		String table_name = getJobInstTable(job.getBiz());
		String remark = getRemark(job);
		String sql = "UPDATE " + table_name
				+ " SET fremark=?,fremark_tag = null, fstate='COMPLETE',fmodified_time=?,fend_time=? WHERE fid=?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		executeSql(table_name, sql, Arrays.<Object>asList(remark, now, now, job.getId()),
				Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
	}

	/**
	 * A null summary becomes a single space, not an empty string. Any other summary goes through
	 * StringUtil.trim with limit 666.
	 */
	private static String getRemark(Job job) {
		String remark = job.getJobSummary();
		if (remark == null) {
			remark = " ";
		} else {
			remark = StringUtil.trim(remark, 666);
		}
		return remark;
	}

	/**
	 * Acts as a claim on the job. Only a pending row matches, so once one caller has moved it to
	 * RUNNING, a second call affects no rows and gets false. fend_time is cleared so that a rerun
	 * does not show an old end time.
	 */
	static boolean setRunning(Job job) {
		String biz = job.getBiz();
		long jobId = job.getId();
		String table_name = getJobInstTable(biz);
		String sql = "UPDATE " + table_name
				+ " SET fstate='RUNNING',fstarted_time=?,fmodified_time=?,fhost=?, fend_time=null WHERE fid=?"
				+ " AND fstate IN('READY','CREATED','WAITING')";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String host = StringUtil.trim(NetUtil.getServerId(), 75);
		return executeSql(table_name, sql, Arrays.<Object>asList(now, now, host, jobId),
				Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT));
	}


	/**
	 * Runs one update statement on its own connection, which is always closed in finally. Returns
	 * true when one or more rows changed. A DELETE that matches nothing therefore gives false.
	 */
	private static boolean executeSql(String table_name, String sql, List<Object> params, List<Integer> types) {
		Connection cn = getConnection(table_name);
		try {
			int affected = DbUtil.executeUpdate(cn, sql, params, types);
			return affected >= 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	static boolean setReady(Job job) {
		return setReady(job.getBiz(), job.getId(), false);
	}

	/**
	 * With force, a row that is already READY also matches, so the call returns true and refreshes
	 * fmodified_time. Without force, an already READY job gives false.
	 */
	static boolean setReady(String biz, long jobId, boolean force) {
		String table_name = getJobInstTable(biz);
		String sql = force ? "UPDATE " + table_name
				+ " SET fstate='READY', fmodified_time=? WHERE fstate IN('CREATED','WAITING','READY') AND fid=?"
				: "UPDATE " + table_name
				+ " SET fstate='READY', fmodified_time=? WHERE fstate  IN('CREATED','WAITING') AND fid=?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		return executeSql(table_name, sql, Arrays.<Object>asList(now, jobId), Arrays.asList(Types.TIMESTAMP, Types.BIGINT));
	}

	static void resetReady(Job job, int seconds) {
		String remark = getRemark(job);
		String param = job.getParam();
		String param_tag = null;
		// A parameter longer than 127 characters is kept in full in fparam_tag. fparam then holds
		// only the StringUtil.trim(param, 80) form.
		if (null != param && param.length() > 127) {
			param_tag = param;
			param = StringUtil.trim(param, 80);
		}
		// The new scheduled time is at least 100 ms ahead. For example, seconds = 0 or a negative
		// value gives now + 100 ms, and seconds = 5 gives now + 5000 ms.
		Timestamp delay = new Timestamp(System.currentTimeMillis() + Math.max(seconds * 1000, 100));
		String table_name = getJobInstTable(job.getBiz());
		String sql = "UPDATE " + table_name
				+ " SET fremark=?, fparam=?, fparam_tag=?, fstate='READY',fscheduled_time=?, fmodified_time=?, fend_time=? WHERE fid=?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		executeSql(table_name, sql, Arrays.<Object>asList(remark, param, param_tag, delay, now, now, job.getId()),
				Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
	}

	static void delete(Job job) {
		String biz = job.getBiz();
		long jobId = job.getId();
		String table_name = getJobInstTable(biz);
		String sql = "DELETE FROM " + table_name + " WHERE fid=?";
		executeSql(table_name, sql, Collections.<Object>singletonList(jobId), Collections.singletonList(Types.BIGINT));
	}

	/**
	 * Updates only a RUNNING row. Refreshing fmodified_time keeps a running job out of the window
	 * that resetInterruptedJobs searches.
	 */
	static void setProgress(Job job, String progress) {
		if (progress == null) {
			progress = " ";
		} else {
			progress = StringUtil.trim(progress, 666);
		}
		String biz = job.getBiz();
		long jobId = job.getId();
		String table_name = getJobInstTable(biz);
		String sql = "UPDATE " + table_name + " SET fremark=?, fmodified_time=? WHERE fid=? AND fstate='RUNNING'";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		executeSql(table_name, sql, Arrays.<Object>asList(progress, now, jobId), Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
	}

	/**
	 * 重置修改时间在【2天】到【10分钟】的执行中的后台任务，重置为【已创建】的后台任务。
	 * 
	 * @param biz
	 *            业务对象
	 */
	static boolean resetInterruptedJobs(String biz) {
		// For example, at now = T the update matches RUNNING rows last modified between T − 2 days
		// and T − 10 minutes. Rows that are newer, or older than two days, stay RUNNING.
		long now = System.currentTimeMillis();
		Timestamp timeout_low = new Timestamp(now - TWO_DAY);
		Timestamp timeout_high = new Timestamp(now - 10 * 60 * 1000);
		String table_name = getJobInstTable(biz);
		String sql = "UPDATE " + table_name + " SET fstate='CREATED',fmodified_time=? "
				+ "WHERE fstate='RUNNING' and fmodified_time >=? and fmodified_time<=? ";
		List<Object> params = Arrays.<Object>asList(new Timestamp(now), timeout_low, timeout_high);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP);
		return executeSql(table_name, sql, params, types);
	}


	/**
	 * 重置失败的后台任务。
	 *
	 * @param biz
	 *            业务对象
	 * @param id
	 * 			    后台任务id
	 */
	static boolean resetFailedJob(String biz, long id) {

		// An owner id of 0 is treated as "no owner", and the check of sibling jobs is skipped.
		long jobOwnerId = findJobOwnerId(biz, id);

		if (jobOwnerId != 0){
			//存在下级job,不重置state
			List<JobInfo> existNextJob = getJobsWithOwnerId(biz,jobOwnerId);
			// If the owner still has any pending or running child, the job is not reset and false
			// is returned. The failed job itself is not counted, because FAILED is not in the
			// queried states.
			if (existNextJob.size() > 0){
				return false;
			}
		}

		long now = System.currentTimeMillis();
		String table_name = getJobInstTable(biz);
		String sql = "UPDATE " + table_name + " SET fstate='CREATED',fmodified_time=? "
				+ "WHERE fstate='FAILED' and fid = ?";
		List<Object> params = Arrays.<Object>asList(new Timestamp(now), id);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.BIGINT);
		return executeSql(table_name, sql, params, types);
	}


	/**
	 * 根据ownerId删除对应的job
	 *
	 * @param biz
	 *            业务对象
	 * @param ownerId
	 *            owner job id
	 */
	static void dropJobByOwnerId(String biz, long ownerId) {
		String table_name = getJobInstTable(biz);
		// Deletes children in every state. dropNoRunningJobByOwnerId and dropNotClosedJobByOwnerId
		// limit the delete to some states.
		String sql = "DELETE FROM " + table_name + " WHERE fjob_owner = ?";
		List<Object> params = Collections.<Object>singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		executeSql(table_name, sql, params, types);
	}

	/**
	 * 根据ownerId删除对应的job,只删除未执行job
	 *
	 * @param biz
	 *            业务对象
	 * @param ownerId
	 *            owner job id
	 */
	static boolean dropNoRunningJobByOwnerId(String biz, long ownerId) {
		String table_name = getJobInstTable(biz);
		String sql = "DELETE FROM " + table_name + " WHERE fjob_owner = ?"
				+ " AND  fstate IN('CREATED','WAITING','READY') ";
		List<Object> params = Collections.<Object>singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		return executeSql(table_name, sql, params, types);
	}


	/**
	 * 根据ownerId删除对应的job,只删除未关闭job
	 *
	 * @param biz
	 *            业务对象
	 * @param ownerId
	 *            owner job id
	 */
	static boolean dropNotClosedJobByOwnerId(String biz, long ownerId) {
		String table_name = getJobInstTable(biz);
		// Keeps only COMPLETE and TERMINATED children. Running and failed ones are removed as
		// well.
		String sql = "DELETE FROM " + table_name + " WHERE fjob_owner = ?"
				+ " AND  fstate IN('CREATED','WAITING','READY','RUNNING','FAILED') ";
		List<Object> params = Collections.<Object>singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		return executeSql(table_name, sql, params, types);
	}


	/**
	 * 是否存在未执行的或执行中的job
	 *
	 * @param biz
	 *            业务对象
	 * @param ownerId
	 *            owner job id
	 * @return 是否存在未执行的或执行中的job
	 */
	static boolean existsJobWithOwnerId(String biz, long ownerId) {
		String table_name = getJobInstTable(biz);
		String sql = "SELECT COUNT(*) FROM " + table_name + " WHERE fjob_owner = ?"
				+ " AND  fstate IN('CREATED','WAITING','READY','RUNNING')";
		List<Object> params = Collections.<Object>singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		Connection cn = getConnection(table_name);
		try {
			// COUNT(*) gives one scalar value; any count above zero means an active child exists.
			int count = D.i(DbUtil.executeScalar(cn, sql, params, types));
			return count > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 根据ownerId查询是否存在job
	 *
	 * @param biz
	 *            业务对象
	 * @param ownerIds
	 *            owner job id
	 * @return 存在未执行的或执行中的job的ownerId
	 */
	static List<Long> filterOwnerIdsWithJob(String biz, List<Long> ownerIds) {
		// An empty or null list returns at once, so the SQL never has an empty IN ().
		if (ownerIds == null || ownerIds.isEmpty()) {
			return Collections.emptyList();
		}
		String table_name = getJobInstTable(biz);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT fjob_owner FROM ").append(table_name).append(" WHERE fjob_owner IN (");
		List<Object> params = new ArrayList<Object>(ownerIds.size());
		List<Integer> types = new ArrayList<Integer>(ownerIds.size());
		// Adds one placeholder per id, so three ids give "IN (?,?,?)". Because of DISTINCT, each
		// owner comes back at most once, even if it appears twice in the input, and the result
		// order is not tied to the input order.
		for (int i = 0; i < ownerIds.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
			params.add(ownerIds.get(i));
			types.add(Types.BIGINT);
		}
		sb.append(") AND fstate IN('CREATED','WAITING','READY','RUNNING')");
		Connection cn = getConnection(table_name);
		try {
			List<Long> result = new ArrayList<Long>();
			for (DataRow row : DbUtil.executeList(cn, sb.toString(), params, types)) {
				result.add(D.l(row.get("fjob_owner")));
			}
			return result;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 是否存在执行中的job
	 *
	 *
	 * @param biz
	 *            业务对象
	 * @param ownerId
	 *            owner job id
	 * @return 是否存在执行中的job
	 */
	static boolean existsRunningJobWithOwnerId(String biz, long ownerId){
		String table_name = getJobInstTable(biz);
		String sql = "SELECT COUNT(*) FROM " + table_name + " WHERE fjob_owner = ?"
				+ " AND  fstate = 'RUNNING'";
		List<Object> params = Collections.<Object>singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		Connection cn = getConnection(table_name);
		try {
			int count = D.i(DbUtil.executeScalar(cn, sql, params, types));
			return count > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 获取全部子JOB info
	 *
	 * @param biz
	 *            业务对象
	 * @param ownerId
	 *            owner job id
	 * @return 全部子JOB信息
	 */
	static List<JobInfo> getAllJobsWithOwnerId(String biz, long ownerId){
		String table_name = getJobInstTable(biz);
		// Includes children in every state, with the most recently ended first.
		String sql = "SELECT fid,fstate,ftype,ftitle FROM " + table_name + " WHERE fjob_owner = ? "
				+ " ORDER BY fend_time DESC";

		return getJobs(biz, ownerId, sql, table_name);
	}

	/**
	 * 获取未执行的或执行中的子JOB info
	 *
	 * @param biz
	 *            业务对象
	 * @param ownerId
	 *            owner job id
	 * @return 未执行的或执行中的子JOB信息
	 */
	static List<JobInfo> getJobsWithOwnerId(String biz, long ownerId) {
		String table_name = getJobInstTable(biz);
		String sql = "SELECT fid,fstate,ftype,ftitle FROM " + table_name + " WHERE fjob_owner = ?"
				+ " AND  fstate IN('CREATED','WAITING','READY','RUNNING') ORDER BY fend_time DESC";

		return getJobs(biz, ownerId, sql, table_name);
	}

	/**
	 * 子任务创建中
	 *
	 * @param biz
	 *            业务对象
	 * @param ownerId
	 *            owner job id
	 * @return 未执行子job信息
	 */
	static List<JobInfo> getCreatedJobsWithOwnerId(String biz, long ownerId){
		String table_name = getJobInstTable(biz);
		// Has no ORDER BY, so the row order is whatever the database returns.
		String sql = "SELECT fid,fstate,ftype,ftitle FROM " + table_name + " WHERE fjob_owner = ?"
				+ " AND  fstate = 'CREATED'";

		return getJobs(biz, ownerId, sql, table_name);
	}

	/**
	 * Returns D.l of the fjob_owner value. resetFailedJob reads 0 as "no owner".
	 */
	private static long findJobOwnerId(String biz, long id){
		String table_name = getJobInstTable(biz);
		List<Object> params = Collections.<Object>singletonList(id);
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		Connection cn = getConnection(table_name);
		try {
			String sql = "SELECT fjob_owner FROM " + table_name + " WHERE fid = ?";
			return D.l(DbUtil.executeScalar(cn, sql, params, types));
		} finally {
			DbUtil.close(cn, true);
		}
	}


	/**
	 * Turns each row into a JobInfo. The factory comes from the biz's JobManager by ftype. A state
	 * text that is not a JobState constant makes valueOf throw.
	 */
	private static List<JobInfo> getJobs(String biz, long ownerId, String sql, String table_name) {
		List<Object> params = Collections.<Object>singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		Connection cn = getConnection(table_name);
		try {
			List<JobInfo> jobs = new ArrayList<JobInfo>(1);
			JobManager engine = JobManager.get(biz);
			for (DataRow row : DbUtil.executeList(cn, sql, params, types)) {
				long id = D.l(row.get("fid"));
				JobState state = JobState.valueOf((String)row.get("fstate"));
				JobFactory factory = engine.getFactory((String)row.get("ftype"));
				String title = (String)row.get("ftitle");
				jobs.add(new JobInfo(id, state, title, factory));
			}
			return jobs;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 是否存在下一个待执行的或调度中的后台任务
	 * 
	 * @param biz
	 *            业务对象
	 * @param ownerId
	 *            来源任务ID
	 * @param scheduledTime
	 *            下次执行时间
	 */
	static boolean existsNextJob(String biz, long ownerId, Timestamp scheduledTime) {
		String table_name = getJobInstTable(biz);
		// Only a pending child with exactly this scheduled time counts. A child scheduled at
		// another time, or one already running, does not.
		String sql = "SELECT COUNT(*) FROM " + table_name + "  WHERE fjob_owner = ? AND fscheduled_time = ?"
				+ " AND fstate IN('CREATED','WAITING','READY')";
		List<Object> params = D.asList(ownerId, scheduledTime);
		List<Integer> types = D.asList(Types.BIGINT, Types.TIMESTAMP);
		Connection cn = getConnection(table_name);
		try {
			int count = D.i(DbUtil.executeScalar(cn, sql, params, types));
			return count > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	static boolean priorityUp(String biz, long jobId) {
		String table_name = getJobInstTable(biz);
		// Each call subtracts 10000 again, so the changes stack: 0, then −10000, then −20000.
		// Running, complete and terminated jobs are not changed.
		String sql = "UPDATE " + table_name + " set fpriority = fpriority - 10000, fmodified_time = ?"
				+ " WHERE fid = ?  AND fstate IN('CREATED','WAITING','READY','FAILED')";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		return executeSql(table_name, sql, Arrays.<Object>asList(now, jobId), Arrays.asList(Types.TIMESTAMP, Types.BIGINT));
	}

	static void setTaskBillTerminated(String biz, long jobId) {
		String table_name = getJobInstTable(biz);
		String sql = "SELECT ftype,fparam, fparam_tag, fjob_owner FROM " + table_name + " WHERE fid=?";
		Connection cn = getConnection(table_name);
		DataRow row;
		try {
			 // The connection is closed before the result is used, because only the fetched row is
			 // needed afterwards.
			 row = DbUtil.executeRow(cn, sql, D.asList(jobId), D.asList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}

		long jobOwner = D.l(row.get("fjob_owner"));
		// Does nothing for a job without an owner. Otherwise the factory for this job's type is
		// told that the owner is terminated.
		if (jobOwner != 0){
			JobFactory factory = JobManager.get(biz).getFactory(D.s(row.get("ftype")));
			factory.setTerminated(jobOwner);
		}
	}

	public static Connection getConnection(String table_name, String... useTables) {
		if (!table_name.startsWith("t_") || table_name.length() > 30) {
			throw new IllegalArgumentException(table_name);
		}
		// The route is cached under the full table name. The biz is the text between "t_" and the
		// next underscore, so "t_abc_job_inst" gives "abc".
		String dbRoute = dbroute_mapping.get(table_name);
		if (dbRoute == null) {
			int j = table_name.indexOf('_', 2);
			String biz = table_name.substring(2, j);
			dbRoute = getDbRoute(biz);
			dbroute_mapping.put(table_name, dbRoute);
		}
		// Every call returns a separate connection, which the caller must close.
		return TX.__getAloneConnection(dbRoute, false, table_name, useTables);
	}

	/**
	 * Shares dbroute_mapping with getConnection, but the keys here are biz strings, not table
	 * names. The first lookup reads the route key from the biz's job_inst entity metadata.
	 */
	static String getDbRoute(String biz) {
		String dbRoute = dbroute_mapping.get(biz);
		if (dbRoute == null) {
			dbRoute = findDbRoute(biz);
			dbroute_mapping.put(biz, dbRoute);
		}
		return dbRoute;
	}

	private static String findDbRoute(String biz) {
		String name = getJobInstEntity(biz);
		MainEntityType entity = EntityMetadataCache.getDataEntityType(name);
		return entity.getDBRouteKey();
	}

	/**
	 * Concurrent map. Two threads may both miss and resolve the same route; the second put simply
	 * writes the same value again.
	 */
	private static final Map<String, String> dbroute_mapping = new ConcurrentHashMap<>();


	/**
	 * A blank or null app (by D.s) is always valid. Otherwise, an app is valid when the instance
	 * lists no app ids at all, lists this id, or lists "custom". Each answer is cached for the
	 * life of the process, so later changes to Instance.getAppIds are not seen for ids already
	 * checked.
	 */
	static boolean isValid(String app) {
		String appId = D.s(app);
		if (appId == null) {
			return true;
		}
		return app_mapping.computeIfAbsent(appId, key -> {
			String[] appIds = Instance.getAppIds();
			if (appIds == null || appIds.length == 0) {
				return true;
			}
			for (String s : appIds) {
				if (Objects.equals(s, appId) || "custom".equals(s)) {
					return true;
				}
			}
			return false;
		});
	}

	private static final Map<String, Boolean> app_mapping = new ConcurrentHashMap<>();

	private static Log logger = LogFactory.getLog(OrmUtil.class);



}
