/*
 * Helpers that let form plugins submit a background job and open its progress dialog, show records
 * modally in view status, pick a single successful row, and display stack traces or failure text.
 * The business key always comes from the calling form's id through OrmUtil, which then selects the
 * JobManager and the executor or job instance entity. The job id reaches the executor dialog as
 * the custom parameter jobId.
 */
package kd.bos.isc.service.job.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.job.OrmUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 提供后台任务相关的各种单据的打开方法。
 */
@SdkDeprecated
public class FormOpener {

    public static void startJob(AbstractFormPlugin form, Job job) {
        startJob(form, job, null);
    }

    public static void startJob(AbstractFormPlugin form, Job job, String callback) {
        startJob(form, job, callback, null);
    }
    
    /**
     * The job is submitted before the dialog opens; the dialog's business is derived from the
     * calling form, not from job.getBiz().
     */
    public static void startJob(AbstractFormPlugin form, Job job, String callback, Map<String, Object> params) {
        JobManager.get(job.getBiz()).submit(job);
        String jobTitle = job.getTitle();
        long jobId = job.getId();
        reopenJob(form, jobId, jobTitle, callback, params);
    }

    public static void reopenJob(AbstractFormPlugin form, long jobId, String jobTitle) {
        reopenJob(form, jobId, jobTitle, null);
    }

    public static void reopenJob(AbstractFormPlugin form, long jobId, String jobTitle, String callback) {
        reopenJob(form, jobId, jobTitle, callback, null);
    }
     
    public static void reopenJob(AbstractFormPlugin form, long jobId, String jobTitle, String callback, Map<String, Object> params) {
        // jobId is put before the caller's params are merged, so a caller entry named jobId
        // replaces it.
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("jobId", jobId);
        if (params != null && !params.isEmpty())
        	paramsMap.putAll(params);
        String formId = getFormId(form);
        String biz = OrmUtil.getBiz(formId);
        showModalForm(form, OrmUtil.getJobExecutorForm(biz), jobTitle, paramsMap, callback);
    }

    /**
     * Only bill, list and plain form views give a form id; any other view raises
     * IllegalArgumentException naming the plugin's class.
     */
    public static String getFormId(AbstractFormPlugin form) {
        IFormView view = form.getView();
        if (view instanceof BillView) {
            return ((BillView) view).getFormId();
        }
        if (view instanceof ListView) {
            return ((ListView) view).getFormId();
        }
        if (view instanceof FormView) {
            return ((FormView) view).getFormId();
        }
        throw new IllegalArgumentException(form.getClass().getName());
    }

    /**
     * Opens the record with this primary key as a modal bill in view status; the overload below
     * also passes custom params.
     */
    public static void showView(AbstractFormPlugin form, String entity, Object id) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        form.getView().showForm(param);
    }
    
    public static void showView(AbstractFormPlugin form, String entity, Object id, Map<String, Object> params) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParams(params);
        form.getView().showForm(param);
    }

    /**
     * The close callback is bound to the calling plugin only when a name is given; without one,
     * closing the dialog calls nothing back.
     */
    public static void showModalForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(entity);
        param.setCustomParams(params);
        param.setCaption(caption);
        if (callback != null)
        	param.setCloseCallBack(new CloseCallBack(form, callback));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        form.getView().showForm(param);
    }

    /**
     * Returns the primary key only when exactly one row succeeded; zero or several successes show
     * a tip and return null, so callers must check for null.
     */
    public static Object getSelectedId(AbstractFormPlugin form, AfterDoOperationEventArgs e) {
        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        switch (successPkIds.size()) {
            case 0:
                form.getView().showTipNotification(ResManager.loadKDString("必须选择一行。", "FormOpener_1", "bos-isc-service"));
                return null;
            case 1:
                return successPkIds.get(0);
            default:
                form.getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "FormOpener_2", "bos-isc-service"));
                return null;
        }
    }

    /**
     * Pauses one second, then reads the job instance's remark_tag field through the cache and
     * shows it as the stack trace.
     */
    public static void showStackTrace(AbstractFormPlugin form, long jobId) {
    	D.sleep(1000);
        String formId = getFormId(form);
        String biz = OrmUtil.getBiz(formId);
        String entity = OrmUtil.getJobInstEntity(biz);
        QFilter filter = new QFilter("id", "=", jobId);
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache(entity, "remark_tag", new QFilter[]{filter});
        String stack_trace = D.s(dataEntity.getString("remark_tag"));
        showStackTrace(form, stack_trace);
    }

    public static void showStackTrace(AbstractFormPlugin form, String stack_trace) {
        // A null trace shows a tip telling the user to close the popup and press the current call
        // stack button again, instead of an empty message.
        if (stack_trace != null) {
            String title = ResManager.loadKDString("堆栈信息", "FormOpener_4", "bos-isc-service");
            form.getView().showMessage(title, stack_trace, MessageTypes.Default);
        } else {
            String message = ResManager.loadKDString("当前堆栈信息为空，请关闭弹窗后点击“当前调用堆栈”按钮尝试获取堆栈信息。", "FormOpener_3", "bos-isc-service");
            form.getView().showTipNotification(message);
        }
    }

    /**
     * Used for failed jobs: the given text appears under a task-failed title.
     */
    public static void showErrorMessage(AbstractFormPlugin form, String stack_trace) {
        String title = ResManager.loadKDString("任务失败", "FormOpener_5", "bos-isc-service");
        form.getView().showMessage(title, stack_trace, MessageTypes.Default);
    }

}
