/*
 * Keeps a mutex record's instance rows in line with its scope and thread limit before saving, then
 * asks for all mutexes of the same biz to be reloaded. The before-transaction hook edits the
 * instances collection in place, so the rows that get saved already have the adjusted count and
 * numbering. The after-transaction hook only queues a light background task.
 */
package kd.bos.isc.service.job.plugins;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.isc.service.job.JobMutexLoader;
import kd.bos.isc.service.job.OrmUtil;
import kd.bos.isc.service.task.Task;
import kd.bos.isc.service.task.TaskManager;

public class JobMutexSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        for (DynamicObject dataEntity : args.getDataEntities()) {
            DynamicObjectCollection instances = dataEntity.getDynamicObjectCollection("instances");
            // LOCAL scope keeps no instance rows at all, whatever max_threads says.
            if ("LOCAL".equals(dataEntity.get("scope"))) {
                instances.clear();
            } else {
                // Grows or shrinks the collection to exactly max_threads rows, dropping from the
                // end: five rows with max_threads 3 lose the last two, and zero or a negative
                // value empties it.
                int maxThreads = dataEntity.getInt("max_threads");
                while(instances.size() < maxThreads) instances.addNew();
                while(instances.size()> maxThreads) instances.remove(instances.size()-1);
                // Renumbers seq from 1 so the kept rows read 1..n with no gaps.
                int seq = 0;
                for(DynamicObject instance:instances) {
                    seq++;
                    instance.set("seq", seq);
                }
            }
        }
    }

	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        // biz is derived from the entity name, and the refresh runs as a Task on the LIGHT queue
        // rather than inside the save call.
        String entity = billEntityType.getName();
        String biz = OrmUtil.getBiz(entity);
		TaskManager.get(biz).submit(new Task(biz, Task.QueueName.LIGHT, 0) {
			@Override
			public void run() {
                JobMutexLoader.refreshAll(biz);
			}
		}, 1);
    }
}
