/*
 * Form plugin for a job schedule that links to the record owning the job. The owner entity is found
 * through the CronJobFactory that is registered, for the record's type, in the biz derived from the
 * form id.
 */
package kd.bos.isc.service.job.plugins;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.service.job.OrmUtil;
import kd.bos.isc.service.job.schedule.CronJobFactory;
import kd.bos.isc.service.job.schedule.JobScheduleManager;
import kd.bos.isc.util.dt.D;

public class JobScheduleFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Hides the view-owner button when no factory matches the type or the factory reports no
        // owner entity.
        getView().setVisible(getOwnerEntity()!=null, "btn_view_job_owner");
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String op = e.getOperateKey();
        if("view_job_def".equals(op)) {
            // Opens the owner entity's form on the record whose id is held in job_def.
            long id = D.l(getModel().getValue("job_def"));
            String entity = getOwnerEntity();
            FormOpener.showView(this, entity, id);
        }
    }
    private String getOwnerEntity() {
        String type = D.s(getModel().getValue("type"));
        String formId = FormOpener.getFormId(this);
        String biz = OrmUtil.getBiz(formId);
        CronJobFactory factory = JobScheduleManager.get(biz).findFactory(type);
        return factory==null?null:factory.getOwnerEntity();
    }
}
