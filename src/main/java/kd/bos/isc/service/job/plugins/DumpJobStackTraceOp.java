/*
 * After an operation's transaction ends, each affected job's id is passed to the JobManager of the
 * business derived from that job's entity name, asking it to dump the job's stack trace.
 */
package kd.bos.isc.service.job.plugins;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.job.OrmUtil;

public class DumpJobStackTraceOp extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		for (DynamicObject job : e.getDataEntities()) {
			String entity = job.getDataEntityType().getName();
			String biz = OrmUtil.getBiz(entity);
			JobManager.get(biz).dumpStackTrace(job.getLong("id"));
		}
	}

}
