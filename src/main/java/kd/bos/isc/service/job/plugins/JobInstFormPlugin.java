/*
 * Form plugin for a job instance bill. It shows the owner button only when the record has an owner
 * id and the job type's factory names an owner entity, copies type into type_number, and opens the
 * owner or the job's stack trace on request. When opened with view_stack_trace set, as the list's
 * dump_stack_trace operation does, a running job is asked for a dump and the stored trace is then
 * shown.
 */
package kd.bos.isc.service.job.plugins;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.job.OrmUtil;
import kd.bos.isc.util.dt.D;

/**
 * 后台任务的单据视图插件
 */
public class JobInstFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getView().setVisible(hasOwnerViewer(), "btn_view_job_owner");
        // 将作业类型复制到 type_number 字段
        IDataModel model = getModel();
        model.setValue("type_number", model.getValue("type"));
        // Clears the changed flag after the copy, so this display-only value does not mark the
        // bill as modified.
        model.setDataChanged(false);
    }

    private boolean hasOwnerViewer() {
        // An owner id of 0 means the job has no owner.
        return getOwnerId() != 0 && getOwnerEntity() != null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs a) {
        super.afterDoOperation(a);
        String op = a.getOperateKey();
        if ("view_job_owner".equals(op)) {
            long id = getOwnerId();
            String entity = getOwnerEntity();
            FormOpener.showView(this, entity, id);
        } else if ("dump_stack_trace".equals(op)) {
            long jobId = D.l(getModel().getValue("id"));
            FormOpener.showStackTrace(this, jobId);
        }
    }

    private long getOwnerId() {
        return D.l(getModel().getValue("job_owner"));
    }

    private String getOwnerEntity() {
        String type = D.s(getModel().getValue("type"));
        String formId = FormOpener.getFormId(this);
        String biz = OrmUtil.getBiz(formId);
        // A type with no registered factory gives null, which hides the owner button.
        JobFactory factory = JobManager.get(biz).findFactory(type);
        return factory == null ? null : factory.getOwnerEntity();
    }

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if (params != null && D.x(params.get("view_stack_trace"))) {
			if ("RUNNING".equals(D.s(getModel().getValue("state")))) {
				long jobId = D.l(getModel().getValue("id"));
				String formId = FormOpener.getFormId(this);
				String biz = OrmUtil.getBiz(formId);
				// The dump is requested first; showStackTrace then waits one second and reads
				// remark_tag, and if no trace is there yet, the empty-trace tip appears.
				JobManager.get(biz).dumpStackTrace(jobId);
				FormOpener.showStackTrace(this, jobId);
			}
		}
		
	}

}
