/*
 * Tracks which job-server instances are alive and elects a master. Each cycle either rescans the
 * instance table, at most once every 20 minutes, or, in between, re-checks the last scanned
 * members against MQ heartbeats. Members that have gone stale are marked offline. It also releases
 * mutex rows whose holders stopped refreshing them, and triggers JobMutexLoader.refreshAll when
 * rows were released or the live member count changed. A failing cycle pushes the next run out to
 * 20 * 60.
 */
package kd.bos.isc.service.job;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JobServerMonitor extends Task {

	/**
	 * Live member count from the previous cycle, compared against the new count in
	 * notifyJobMutexLoader.
	 */
	private int serverCount;
	/**
	 * Instance id to deploy info from the latest scan; the MQ path only re-checks these entries.
	 */
	private Map<String, String> members;

	/**
	 * Starts at 0, so the first run always scans the database and members is set before the MQ
	 * path reads it. A failed DB scan leaves this unchanged, so the next run retries the database.
	 */
	private long nextDbCheckTime = 0L;

	public JobServerMonitor(String biz) {
		super(biz, Task.QueueName.DAEMON, 0);
	}

	@Override
	public void run() {
		int delay = 10;
		try {
			long now = System.currentTimeMillis();
			// this.serverCount is assigned only after notifyJobMutexLoader, so the comparison
			// there sees the previous count. For example, 3 before and 2 now triggers a refresh.
			if (now > nextDbCheckTime) {
				int serverCount = scanMembersFromDB();
				notifyJobMutexLoader(serverCount);
				this.serverCount = serverCount;
				nextDbCheckTime = now + 20 * 60 * 1000L;// 20Min 访问一次DB加载节点信息
			} else {
				int serverCount = scanMembersFromMQ();
				notifyJobMutexLoader(serverCount);
				this.serverCount = serverCount;
			}
		} catch (Throwable e) {
			// Errors use the long delay; success keeps the default 10.
			delay = 20 * 60;
			logger.warn("data_copy_cluster_monitor_failed.", e);
		} finally {
			TaskManager.get(biz).submit(this, delay);
		}
	}

	private void notifyJobMutexLoader(int serverCount) {
		// 发现超时的互斥实例时，直接执行一次加载互斥任务
		if (clearTimeoutJobMutexInstances()) {
			JobMutexLoader.refreshAll(biz);
		} 
		// 判断服务数量有变化的情况
		else if (serverCount != this.serverCount) {
			JobMutexLoader.refreshAll(biz);
		}
	}

	private boolean clearTimeoutJobMutexInstances() {
		String table_name = OrmUtil.getJobMutexInstTable(biz);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			// Mutex rows not refreshed since calcDeadline are cleared, which frees them for
			// another instance. JobServerState keeps the rows held by live instances fresh.
			String sql = "UPDATE " + table_name + " SET finstance = ' ', fip = ' ', flast_modified_time = null, foccupied_time = null WHERE flast_modified_time < ?";
			int affected = DbUtil.executeUpdate(cn, sql, Collections.singletonList(new Timestamp(calcDeadline())), Collections.singletonList(Types.TIMESTAMP));
			return affected > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private int scanMembersFromDB() {
		long deadline = calcDeadline();
		Map<String, String> members = new HashMap<String, String>(16);
		String master = TaskManager.getInstanceId();
		for (DataRow item : loadMembers()) {
			String instanceId = D.s(item.get("finstance_id"));
			// Rows older than the deadline are marked offline and skipped, so they neither count
			// as members nor compete for master.
			if (D.t(item.get("flast_modified_time")).getTime() < deadline) {
				doSetAsOffline(instanceId);
				continue;
			}
			members.put(instanceId, (String)item.get("fdeploy_info"));
			master = selectMaster(master, instanceId);
		}
		// The master is chosen only on the DB path; the MQ path computes a candidate but does not
		// set it.
		JobManager.get(biz).setMaster(master);
		this.members = members;
		return members.size();
	}

	private int scanMembersFromMQ() {
		Map<String, String> members = new HashMap<String, String>(16);
		String master = TaskManager.getInstanceId();
		String deployInfoPrefix = JobServerState.getClusterVirtualId();
		for (Map.Entry<String, String> e : this.members.entrySet()) {
			String deployInfo = e.getValue();
			// Members whose deploy info does not start with this cluster's virtual id are dropped
			// from the map without being marked offline.
			if (deployInfo.startsWith(deployInfoPrefix)) {
				String instanceId = e.getKey();
				if (JobServerHeartBeatMQ.isActive(instanceId)) {
					members.put(instanceId, e.getValue());
					master = selectMaster(master, instanceId);
					continue;
				}
				doSetAsOffline(instanceId);
			}
		}
		this.members = members;
		return members.size();
	}

	private long calcDeadline() {
		// 2,400,000 ms is 40 minutes before now.
		return System.currentTimeMillis() - 2400000L;
	}

	/**
	 * The lexicographically greatest id wins. The search starts from this node's own id, so own
	 * "b" with members "a" and "c" yields "c".
	 */
	private String selectMaster(String master, String instanceId) {
		if (instanceId.compareTo(master) > 0) {
			master = instanceId;
		}
		return master;
	}

	private void doSetAsOffline(String instanceId) {
		try {
			if (setAsOffLine(instanceId)) {
				// Wakes the JobManager with a time 5000 ms ahead, only when a row was actually
				// switched from online to offline.
				JobManager.get(biz).notify(System.currentTimeMillis() + 5000L);
			}
		} catch (Throwable e) {
			logger.warn("reset_inative_member_failed.", e);
		}
	}

	private List<DataRow> loadMembers() {
		String table_name = OrmUtil.getJobServerInstTableName(biz);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			String sql = "SELECT finstance_id,flast_modified_time,fdeploy_info  FROM " + table_name
					+ "  WHERE fis_online = '1'";
			return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private boolean setAsOffLine(String instanceId) throws SQLException {
		String table_name = OrmUtil.getJobServerInstTableName(biz);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String sql = "UPDATE " + table_name + " SET fis_online='0', flast_modified_time=? WHERE fis_online='1' AND finstance_id=?";
			return DbUtil.executeUpdate(cn, sql, D.asList(new Object[] { now, instanceId }),
					D.asList(new Integer[] { Types.TIMESTAMP, Types.VARCHAR })) > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static Log logger = LogFactory.getLog(JobServerMonitor.class);

}
