/*
 * Task on the LIGHT queue that reads the ids of all valid schedules of a biz from the schedule
 * trigger table and submits one JobScheduleTrigger per id. JobScheduleManager.start queues one
 * loader per account.
 */
package kd.bos.isc.service.job.schedule;

import java.sql.Connection;
import java.util.Collections;

import kd.bos.isc.service.job.OrmUtil;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;

public class JobScheduleLoader extends Task {

    public JobScheduleLoader(String biz) {
        super(biz, Task.QueueName.LIGHT, 0);
    }

    @Override
    public void run() {
        TaskManager taskManager = TaskManager.get(biz);
        String table_name = OrmUtil.getJobScheduleTriggerTable(biz);
        Connection cn = OrmUtil.getConnection(table_name);
        try {
            String sql = "SELECT fid FROM " + table_name + " WHERE fis_valid = '1'";
            for(DataRow row:DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList())) {
                long scheduleId = D.l(row.get("fid"));
                taskManager.submit(new JobScheduleTrigger(biz, scheduleId), 3);
            }
        }finally {
            // The connection is closed in finally, also when the query or a submit fails.
            DbUtil.close(cn, true);
        }
    }
}
