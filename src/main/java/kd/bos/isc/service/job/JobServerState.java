/*
 * Heartbeat written to the database. Every REFRESH_INTERVAL run upserts this instance's row in the
 * job-server table, then stamps the current time on the mutex rows this instance holds. Both
 * writes use one connection. The fresh timestamps keep JobServerMonitor from treating this
 * instance as stale or clearing its mutexes.
 */
package kd.bos.isc.service.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.connector.TableUtil;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.db.Table;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Hash;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JobServerState extends Task {

	/**
	 * Fixed when the class loads, so fstart_time stays the same across refreshes.
	 */
	private static final Timestamp START_TIME = new Timestamp(System.currentTimeMillis());
	public static final int REFRESH_INTERVAL = 1200;
	private Table job_server_inst_table;

	public JobServerState(String biz) {
		super(biz, Task.QueueName.DAEMON, Integer.MIN_VALUE);
	}

	@Override
	public void run() {
		try {
			refreshState();
		} catch (Throwable e) {
			logger.warn("refresh_isc_server_state_failed", e);
		} finally {
			TaskManager.get(biz).submit(this, JobServerState.REFRESH_INTERVAL);
		}
	}

	private void refreshState() {
		String job_mutex_inst = OrmUtil.getJobMutexInstTable(biz);
		String job_server_inst = OrmUtil.getJobServerInstTableName(biz);
		Connection cn = OrmUtil.getConnection(job_server_inst, job_mutex_inst);
		try {
			refreshServerInstanceState(cn);
			// Runs after the instance row is written; both go through the same connection closed
			// in refreshState.
			refreshJobMutexState(cn);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private void refreshJobMutexState(Connection cn) {
		String job_mutex_inst = OrmUtil.getJobMutexInstTable(biz);
		// Touches only mutex rows whose finstance equals this node's instance id.
		String sql = "UPDATE " + job_mutex_inst + " SET flast_modified_time = ? WHERE finstance = ?";
		List<Object> params = Arrays.<Object> asList(new Timestamp(System.currentTimeMillis()), TaskManager.getInstanceId());
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR);
		DbUtil.executeUpdate(cn, sql, params, types);
	}

	private void refreshServerInstanceState(Connection cn) {
		Table table = getTable(cn);
		Map<String, Object> data = prepareData();
		// Tries an update first and inserts only when update reports false, so the first run
		// creates the row and later runs refresh it.
		if (!TableUtil.update(cn, table, data)) {
			TableUtil.insert(cn, table, data);
		}
	}

	private Map<String, Object> prepareData() {
		String finstance_id = TaskManager.getInstanceId();
		String appIds = JobMutexLoader.getAppIds();
		// fid is derived from an MD5 hash of the instance id, so the same instance always maps to
		// the same fid.
		long fid = Hash.md5i64(finstance_id.getBytes(D.UTF_8));
		String fip = NetUtil.getServerId();
		Timestamp flast_modified_time = new Timestamp(System.currentTimeMillis());
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("finstance_id", finstance_id);
		data.put("fid", fid);
		data.put("fip", fip);
		data.put("fis_online", "1");
		data.put("flast_modified_time", flast_modified_time);
		data.put("fstart_time", START_TIME);
		// Deploy info begins with the cluster virtual id, which JobServerMonitor's MQ scan matches
		// as a prefix. The whole string is passed through StringUtil.trim with 150.
		String s = getClusterVirtualId() + "JobLoader:" + JobLoader.isEnabled(biz) + ";appIds:" + appIds;
		String deployInfo = StringUtil.trim(s, 150);
		data.put("fdeploy_info", deployInfo);
		return data;
	}

	public static String getClusterVirtualId() {
		RequestContext context = RequestContext.get();
		String accountId = context.getAccountId();
		String clusterName = Instance.getClusterName();
		String mqTag = System.getProperty("mq.debug.queue.tag");
		// Needs a current RequestContext. An unset mq.debug.queue.tag property appears as
		// "mqTag:null".
		return clusterName + "/" + accountId + "/mqTag:" + mqTag + ";";
	}

	private Table getTable(Connection cn) {
		// Table metadata is built from the first connection and reused for later refreshes.
		Table table = job_server_inst_table;
		if (table == null) {
			String job_server_inst = OrmUtil.getJobServerInstTableName(biz);
			job_server_inst_table = table = new Table(cn, job_server_inst, ' ');
		}
		return table;
	}

	private static Log logger = LogFactory.getLog(JobServerState.class);

}
