/*
 * Periodic NORMAL-queue task that deletes job-server instance rows whose last-modified time is
 * older than KEEP_TIME. After each attempt it reschedules itself with REFRESH_INTERVAL, whether or
 * not the delete failed.
 */
package kd.bos.isc.service.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;

import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JobServerCleaner extends Task {

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, so rows untouched for 24 hours are removed.
	 */
	private static final long KEEP_TIME = 1000 * 60 * 60 * 24L;
	public static final int REFRESH_INTERVAL = 7200;

	public JobServerCleaner(String biz) {
		super(biz, Task.QueueName.NORMAL, 0);

	}

	@Override
	public void run() {
		try {
			deleteObsoleteInstances();
		} catch (Throwable e) {
			logger.warn("refresh_" + biz + "_job_server_state_failed", e);
		}
		// Submitted outside the try, so a failed delete still schedules the next run.
		TaskManager.get(biz).submit(this, JobServerCleaner.REFRESH_INTERVAL);
	}

	private void deleteObsoleteInstances() {
		String table_name = OrmUtil.getJobServerInstTableName(biz);
		Connection cn = OrmUtil.getConnection(table_name);
		try {
			String sql = "DELETE FROM " + table_name + " WHERE flast_modified_time<?";
			Timestamp time = new Timestamp(System.currentTimeMillis() - KEEP_TIME);
			DbUtil.executeUpdate(cn, sql, Collections.singletonList(time), Collections.singletonList(Types.TIMESTAMP));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static Log logger = LogFactory.getLog(JobServerCleaner.class);

}
