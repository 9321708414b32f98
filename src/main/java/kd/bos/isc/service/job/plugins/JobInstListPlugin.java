/*
 * Applies list operations on job instances to the business's JobManager after the platform
 * operation has run, acting only on primary keys that succeeded. Retry, direct execution, cancel
 * and priority raise loop over every successful key. dump_stack_trace needs exactly one row and
 * opens the bill with view_stack_trace, so the bill plugin requests and shows the trace.
 */
package kd.bos.isc.service.job.plugins;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.job.OrmUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class JobInstListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        try {
            // Uses the bill form id behind the list, not the list's own id, to derive the
            // business.
            String formId = ((ListView) getView()).getBillFormId();
            String biz = OrmUtil.getBiz(formId);
            // A missing operation result counts as no successes, so nothing is done.
            List<Object> successPkIds = evt.getOperationResult() != null ? evt.getOperationResult().getSuccessPkIds() : Collections.emptyList();
            if (successPkIds.isEmpty()) {
                return;
            }
            boolean affected;
            if (evt.getSource() instanceof AbstractOperate) {
                AbstractOperate operate = (AbstractOperate) evt.getSource();
                // resetFailedJob reports for each job whether it was reset; the manager is
                // notified with the current time once, and only if at least one job was reset.
                if ("retry".equals(operate.getOperateKey())) {
                    affected = false;
                    for (Object pk : successPkIds) {
                        if (JobManager.get(biz).resetFailedJob(D.l(pk))) {
                            affected = true;
                        }
                    }
                    if (affected) {
                        JobManager.get(biz).notify(System.currentTimeMillis());
                    }
                } else if ("direct_exec".equals(operate.getOperateKey())) {
                    for (Object pk : successPkIds) {
                        long id = D.l(pk);
                        JobManager.get(biz).startImmediately(id);
                    }
                } else if ("cancel".equals(operate.getOperateKey())) {
                    for (Object pk : successPkIds) {
                        long id = D.l(pk);
                        JobManager.get(biz).cancel(id);
                    }
                } else if ("dump_stack_trace".equals(operate.getOperateKey())) {
                    // getSelectedId shows a tip and returns null unless exactly one key succeeded.
                    Object selectedId = FormOpener.getSelectedId(this, evt);
                    if (selectedId != null) {
                    	Map<String, Object> params = new HashMap<>(1);
                    	params.put("view_stack_trace", Boolean.TRUE);
                        FormOpener.showView(this, OrmUtil.getJobInstEntity(biz), D.l(selectedId), params);
                    }
                } else if ("priority_up".equals(operate.getOperateKey())) {
                    for (Object pk : successPkIds) {
                        long id = D.l(pk);
                        JobManager.get(biz).priorityUpAndStartImmediately(id);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from the manager, is rethrown through D.e.
            throw D.e(e);
        }

    }

}
