/*
 * A task that deletes finished job-instance rows once an hour. COMPLETE and TERMINATED rows are
 * removed one hour after their last change, and FAILED rows after seven days. Any failure is
 * logged, and the task still resubmits itself with a delay of 3600.
 */
package kd.bos.isc.service.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JobCleaner extends Task implements Const {
	public JobCleaner(String biz) {
		super(biz, QueueName.NORMAL, 0);
	}

	@Override
	public void run() {
		try {
			String table_name = OrmUtil.getJobInstTable(biz);
			String sql = "DELETE FROM " + table_name
					+ " WHERE (fstate in ('COMPLETE','TERMINATED') AND fmodified_time<=?)"
					+ " OR (fstate='FAILED' AND fmodified_time<=?)";
			long now = System.currentTimeMillis();
			Timestamp t1 = new Timestamp(now - 60 * 60 * 1000);
			// 7*24*60*60*1000 is 604,800,000, which fits in an int, so the expression does not
			// overflow before the subtraction.
			Timestamp t2 = new Timestamp(now - 7 * 24 * 60 * 60 * 1000);
			Connection cn = OrmUtil.getConnection(table_name);
			try {
				DbUtil.executeUpdate(cn, sql, Arrays.asList(t1, t2), Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP));
			} finally {
				DbUtil.close(cn, true);
			}
		} catch (Throwable e) {
			logger.warn("isc_job_cleaner_failed", e);
		}
		// This call sits outside the try, so it also runs after a failure that was logged.
		TaskManager.get(biz).submit(this, 3600);
	}

	private static Log logger = LogFactory.getLog(JobCleaner.class);
}
