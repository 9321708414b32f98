/*
 * Works out this server's thread quota for each job mutex and feeds it to JobMutex.refresh. Global
 * mutex instances are rows in the instance table and are shared out across the cluster's online
 * servers. Each server holds one distributed lock per instance it owns and keeps those locks in
 * ALL_LOCKS between runs. It claims up to its fair share, releases the surplus and records
 * ownership in the table. Its quota for a global mutex is the number of instances it holds, while
 * a local mutex gets its configured thread count on every server whose app id matches. Releasing
 * any instance broadcasts a refresh so other servers can take it over.
 */
package kd.bos.isc.service.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.isc.service.task.ContextUtil;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;

public class JobMutexLoader extends Task {

	public static void refreshAll(String biz) {
		final RequestContext ctx = RequestContext.get();
		String tenantId = ctx.getTenantId();
		String accountId = ctx.getAccountId();
		mqRefresh(biz, tenantId, accountId);
		Object[] params = { biz, tenantId, accountId };
		// The local mqRefresh call above schedules this server directly. The broadcast carries the
		// same parameters to other servers, which rebuild the context from the tenant and account
		// ids.
		BroadcastService.broadcastMessageContainSelf(JobMutexLoader.class.getName(), "mqRefresh", params);
	}

	public static void mqRefresh(final String biz, String tenantId, String accountId) {
		if (JobManager.exists(biz)) {
			RequestContext ctx = ContextUtil.createRequestContext(accountId, tenantId);
			// A delay from 1 to 7, taken from the clock, staggers the reloads that a single
			// broadcast triggers.
			int delay = (int) (System.currentTimeMillis() % 7) + 1;
			TaskManager.get(biz).submit(new JobMutexLoader(biz), ctx, delay);
		}
	}

	public JobMutexLoader(String biz) {
		super(biz, QueueName.DAEMON, Integer.MIN_VALUE);
	}

	public void run() {
		if (JobLoader.isEnabled(biz)) {
			// Global results are written first, with each id starting at 0. Local mutex rows then
			// overwrite any entry that has the same id.
			Map<Long, Integer> counterMap = new HashMap<Long, Integer>();
			int releasedMutexInsCount = applyGlobalMutexInstances(counterMap);
			applyLocalMutexInstances(counterMap);
			// Freed instances can only be taken once other servers reload, so any release triggers
			// a refresh across the cluster before the new quotas are applied here.
			if (releasedMutexInsCount > 0)
				refreshAll(biz);
			JobMutex.refresh(biz, counterMap);
		}
	}

	private void applyLocalMutexInstances(Map<Long, Integer> counterMap) {
		List<DataRow> mutexes = queryLocalMutexes();
		for (DataRow row : mutexes) {
			Long mutexId = D.l(row.get("fid"));
			int maxThreads = getMaxThreads(row);
			counterMap.put(mutexId, maxThreads);
		}
	}

	private int getMaxThreads(DataRow row) {
		// An eligible server always gets at least one thread, even when fmax_threads is 0 or
		// negative. An ineligible server gets 0, which JobMutex treats as not runnable here.
		if (isExecutableOnThisServer(row))
			return Math.max(1, D.i(row.get("fmax_threads")));
		return 0;
	}

	private boolean isExecutableOnThisServer(DataRow row) {
		String appid = D.s(row.get("fappid"));
		// A missing app id or "*" allows every server. Otherwise the id must match one of this
		// instance's app ids, ignoring case, or exactly equal the ISC_JOB_ENGINE_APP_ID system
		// property.
		if (appid == null)
			return true;
		if ("*".equals(appid))
			return true;
		String[] appIds = Instance.getAppIds();
		if (appIds != null) {
			for (String s : appIds) {
				if (appid.equalsIgnoreCase(s))
					return true;
			}
		}
		return appid.equals(System.getProperty("ISC_JOB_ENGINE_APP_ID"));
	}

	static String getAppIds() {
		String appIds = StringUtil.join(Instance.getAppIds());
		String engineAppId = System.getProperty("ISC_JOB_ENGINE_APP_ID");
		// If the property is unset, string concatenation puts the text null after the semicolon.
		return appIds + ";" + engineAppId;
	}

	/**
	 * 负载均衡所有互斥实例;
	 * 
	 * @param counterMap 当前服务器所拥有的互斥实例数量
	 * @return 本服务器释放的互斥实例数
	 */
	private int applyGlobalMutexInstances(Map<Long, Integer> counterMap) {
		final List<DataRow> mutexInstances = queryGlobalMutexInstances();
		final String currentServerIns = TaskManager.getInstanceId();
		// Rows already owned by this instance sort first, and each group is ordered by fseq: an
		// owned row with fseq 3 scores 3, while a foreign row with fseq 1 scores 1000000001. Owned
		// instances are therefore kept before new ones are claimed.
		Collections.sort(mutexInstances, new Comparator<DataRow>() {

			public int compare(DataRow rowa, DataRow rowb) {
				int a = D.i(rowa.get("fseq")) + (currentServerIns.equals(rowa.get("finstance")) ? 0 : 1000000000);
				int b = D.i(rowb.get("fseq")) + (currentServerIns.equals(rowb.get("finstance")) ? 0 : 1000000000);
				return Integer.compare(a, b);
			}
		});
		int serverInstanceCount = queryInstanceCount();
		// The fair share is the instance count divided by the online servers, rounded up and at
		// least 1, so 5 instances over 2 servers gives 3. With a count of 0, the double division
		// yields Infinity, which the int cast turns into Integer.MAX_VALUE, so every instance is
		// tried.
		int maxMutexInsCount = Math.max(1, (int) Math.ceil((double) mutexInstances.size() / serverInstanceCount));
		int occupiedMutexInsCount = 0; // 本服务器拥有的互斥实例数
		int releasedMutexInsCount = 0; // 本服务器释放的互斥实例数
		for (DataRow row : mutexInstances) {
			Long mutexId = D.l(row.get("fid"));
			// Every global mutex id gets an entry, so a server that holds none of its instances
			// still reports quota 0 for it.
			counterMap.putIfAbsent(mutexId, 0);
			if (occupiedMutexInsCount < maxMutexInsCount) {
				occupiedMutexInsCount = tryOccupyMutexInstance(row, counterMap, mutexId, currentServerIns,
						occupiedMutexInsCount);
			} else { // 多余互斥实例，释放
				// Instances beyond the share are released. unlock only succeeds for locks this
				// server holds, so foreign rows add nothing to the count.
				releasedMutexInsCount = tryReleaseMutexInstance(row, currentServerIns, releasedMutexInsCount);
			}
		}
		return releasedMutexInsCount;
	}

	private int tryReleaseMutexInstance(DataRow row, String currentServerIns, int releasedMutexInsCount) {
		// The table row is cleared only while it still names this instance, so a row written by
		// another owner is left untouched.
		if (unlock(biz, row)) {
			releasedMutexInsCount++;
			if (currentServerIns.equals(row.get("finstance")))
				setUnoccupied(row);
		}
		return releasedMutexInsCount;
	}

	private int tryOccupyMutexInstance(DataRow row, Map<Long, Integer> counterMap, Long mutexId,
			String currentServerIns, int occupiedMutexInsCount) {
		// A successful lock adds one thread to the mutex's quota. The row is rewritten only if it
		// does not already name this instance.
		if (lock(biz, row)) {
			occupiedMutexInsCount++;
			counterMap.put(mutexId, counterMap.get(mutexId) + 1);
			if (!currentServerIns.equals(row.get("finstance")))
				setOccupied(row, currentServerIns);
		}
		return occupiedMutexInsCount;
	}

	private void setUnoccupied(DataRow row) {
		// The row stays in the table. Only its owner columns are reset to a single space and its
		// times to null.
		String table_name = OrmUtil.getJobMutexInstTable(biz);
		String sql = new StringBuilder().append("UPDATE ").append(table_name)
				.append(" SET finstance = ' ', fip = ' ', flast_modified_time= null,foccupied_time=null WHERE fentryid=?")
				.toString();
		List<Object> params = Collections.singletonList(row.get("fentryid"));
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			DbUtil.executeUpdate(cn, sql, params, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private void setOccupied(DataRow row, String currentInstanceId) {
		String table_name = OrmUtil.getJobMutexInstTable(biz);
		String sql = new StringBuilder().append("UPDATE ").append(table_name)
				.append(" SET finstance = ?, fip=?, flast_modified_time=?,foccupied_time=? WHERE fentryid=?").toString();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The same timestamp fills both the last-modified time and the occupied time.
		String fip = NetUtil.getServerId();
		List<Object> params = Arrays.<Object>asList(currentInstanceId, fip, now, now, row.get("fentryid"));
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
				Types.BIGINT);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			DbUtil.executeUpdate(cn, sql, params, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private int queryInstanceCount() {
		// Online servers are counted by an instance id ending in "@" plus this cluster id, using
		// the LIKE pattern.
		String cluster = TaskManager.getClusterId();
		String table_name = OrmUtil.getJobServerInstTableName(biz);
		String sql = new StringBuilder().append("SELECT count(*) AS c FROM ").append(table_name)
				.append(" where finstance_id LIKE ? and fis_online='1'").toString();
		List<Object> params = Collections.<Object>singletonList("%@" + cluster);
		List<Integer> types = Collections.singletonList(Types.VARCHAR);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			return D.i(DbUtil.executeScalar(cn, sql, params, types));
		} finally {
			DbUtil.close(cn);
		}
	}

	private List<DataRow> queryGlobalMutexInstances() {
		String table_name = OrmUtil.getJobMutexInstTable(biz);
		// The SQL order by fseq is replaced later by the owner-first sort in
		// applyGlobalMutexInstances.
		String sql = new StringBuilder().append("SELECT fentryid, fid, fseq, finstance FROM ").append(table_name)
				.append(" ORDER BY fseq").toString();
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn);
		}
	}

	private List<DataRow> queryLocalMutexes() {
		String table_name = OrmUtil.getJobMutexTable(biz);
		String sql = new StringBuilder().append("SELECT fid, fmax_threads, fappid FROM ").append(table_name)
				.append(" WHERE fscope = 'LOCAL'").toString();
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn);
		}
	}

	private static boolean lock(final String biz, DataRow row) {
		Map<String, DLock> locks = getLockContainer(biz);
		String key = generateKey(biz, row);
		// A lock already held from an earlier run counts as success without asking the lock
		// service again.
		if (locks.containsKey(key)) {
			return true;
		}
		DLock dlock = DLock.create(key);
		if (dlock.tryLock()) {
			locks.put(key, dlock);
			return true;
		}
		// A lock that was not obtained is closed so its handle is not kept.
		dlock.close();
		return false;
	}

	private static boolean unlock(String biz, DataRow row) {
		Map<String, DLock> locks = getLockContainer(biz);
		String key = generateKey(biz, row);
		DLock dlock = locks.remove(key);
		// Returns false when this server never held the lock, so the caller neither counts the row
		// nor clears it.
		if (dlock == null)
			return false;
		dlock.close();
		return true;
	}

	private static String generateKey(String biz, DataRow row) {
		// There is one lock per instance row, scoped by biz and the current account so that
		// accounts never share locks.
		return biz + "/mx" + "/" + RequestContext.get().getAccountId() + "/" + row.get("fentryid");
	}

	/**
	 * Synchronized because the separate get and put could otherwise let two threads create
	 * different containers for one key, and the locks recorded in one would be lost.
	 */
	private static synchronized Map<String, DLock> getLockContainer(String biz) {
		String key = biz + "/" + RequestContext.get().getAccountId();
		Map<String, DLock> locks = ALL_LOCKS.get(key);
		if (locks == null) {
			ALL_LOCKS.put(key, locks = new ConcurrentHashMap<String, DLock>());
		}
		return locks;
	}

	/**
	 * Held locks live here across loader runs, and this map is what lets lock return true for
	 * instances already owned.
	 */
	private static final Map<String, Map<String, DLock>> ALL_LOCKS = new ConcurrentHashMap<String, Map<String, DLock>>();

	public static void clear() {
		final RequestContext ctx = RequestContext.get();
		// 锁容器的键为 biz + "/" + accountId
		String suffix = "/" + ctx.getAccountId();
		// Drops every biz container of the current account. Each close failure is logged, so the
		// remaining locks are still closed.
		for (String key : ALL_LOCKS.keySet()) {
			if (!key.endsWith(suffix))
				continue;
			Map<String, DLock> locks = ALL_LOCKS.remove(key);
			if (locks != null) {
				for (DLock dlock : locks.values()) {
					try {
						dlock.close();
					} catch (Throwable e) {
						logger.warn("关闭分布式锁发生异常,lock=" + dlock, e);
					}
				}
			}
		}
	}

	private static Log logger = LogFactory.getLog(JobMutexLoader.class);
}
