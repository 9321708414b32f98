/*
 * Drives the modal progress dialog for one job, whose id arrives as the jobId custom parameter.
 * The progress bar polls onProgress, which reads the job's progress from the business's
 * JobManager, stores the latest state and any stack trace in the page cache, and updates the
 * label, bar text and button states. The show_stacktrace operation works only from that cache: it
 * shows the cached trace or, while running, requests a dump and sets requiresStackTrace so the
 * next poll fetches it. On close, the dialog's custom params go back to the parent.
 */
package kd.bos.isc.service.job.plugins;

import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.job.JobProgress;
import kd.bos.isc.service.job.JobState;
import kd.bos.isc.service.job.OrmUtil;
import kd.bos.isc.util.dt.D;

public class JobExecutorFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Starts with the trace button disabled, an empty state label and the bar at 0% showing a
     * waiting text, then starts polling.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getView().setEnable(Boolean.FALSE, new String[]{"btn_show_stacktrace"});
        Label label = (Label) getView().getControl("job_state");
        label.setText("");
        ProgressBar progressBar = (ProgressBar) getControl("job_progress");
        progressBar.setPercent(0, ResManager.loadKDString("等待中…", "JobExecutorFormPlugin_0", "bos-isc-service"));
        progressBar.start();
    }

    private long getJobId() {
        Object id = getView().getFormShowParameter().getCustomParam("jobId");
        return D.l(id);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) getView().getControl("job_progress");
        // Registers this plugin so each progress tick calls onProgress.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        long jobId = getJobId();
        if ("terminate".equals(args.getOperateKey())) {
            JobManager.get(getBiz()).cancel(jobId);
        } else if ("show_job".equals(args.getOperateKey())) {
            String job_inst_entity = OrmUtil.getJobInstEntity(getBiz());
            FormOpener.showView(this, job_inst_entity, jobId);
        } else if ("show_stacktrace".equals(args.getOperateKey())) {
            handleStackTrace(jobId);
        }
    }

    private void handleStackTrace(long jobId) {
        // Both values were stored by earlier polls; nothing here queries the job directly.
        String stack_trace = D.s(getPageCache().get("stack_trace"));
        String state = getPageCache().get("state");
        if (stack_trace != null) {
            FormOpener.showStackTrace(this, stack_trace);
            // While running, the shown trace is dropped so a later click requests a fresh dump
            // instead of replaying an old one; for finished jobs it stays cached.
            if (JobState.RUNNING.name().equals(state)) {
                getPageCache().remove("stack_trace");
                getPageCache().remove("requiresStackTrace");
            }
        } else if (JobState.RUNNING.name().equals(state)) {
            // 请求输出调用堆栈，下次刷新进度时获取
            JobManager.get(getBiz()).dumpStackTrace(jobId);
            // The flag makes the next onProgress ask getProgress for a trace; showStackTrace
            // clears it once a running trace arrives.
            getPageCache().put("requiresStackTrace", "true");
            getView().showSuccessNotification(ResManager.loadKDString("输出调用堆栈的请求已发送，请稍候再次点击“线程堆栈”按钮查看。", "JobExecutorFormPlugin_2", "bos-isc-service"));
        } else {
            getView().showErrorNotification(ResManager.loadKDString("没有堆栈信息，请点击“后台任务”按钮了解本任务的相关信息。", "JobExecutorFormPlugin_3", "bos-isc-service"));
        }
    }

    public void onProgress(ProgressEvent e) {
        long jobId = getJobId();
        boolean requiresStackTrace = "true".equals(getPageCache().get("requiresStackTrace"));
        JobProgress progress = JobManager.get(getBiz()).getProgress(jobId, requiresStackTrace);
        ProgressBar progressBar = (ProgressBar) getControl("job_progress");
        // A null progress is treated as a deleted job: the text says so, the bar drops to 0 and
        // polling stops.
        if (progress == null) {
            e.setText(ResManager.loadKDString("任务已删除", "JobExecutorFormPlugin_4", "bos-isc-service"));
            e.setProgress(0);
            progressBar.stop();
        } else {
            String stackTrace = progress.getStackTrace();
            // A trace is cached only when present, so a poll without one keeps the earlier trace.
            if (stackTrace != null)
                getPageCache().put("stack_trace", stackTrace);
            getPageCache().put("state", progress.getState().name());
            showProgress(e, progress, progressBar);
        }
    }

    private String getBiz() {
        String formId = FormOpener.getFormId(this);
        return OrmUtil.getBiz(formId);
    }

    private void showProgress(ProgressEvent e, JobProgress progress, ProgressBar progressBar) {
        // Label first, then any trace popup, then the bar and buttons for the current state.
        showJobDescription(progress);
        showStackTrace(progress);
        refreshJobState(e, progress, progressBar);
    }

    private void refreshJobState(ProgressEvent e, JobProgress progress, ProgressBar progressBar) {
        switch (progress.getState()) {
            case RUNNING:
                // Text is capped at 99.99 and the bar at 99 while running, so only COMPLETE
                // reaches 100: 3 of 4 units gives 75.00% and bar 75, while 4 of 4 gives 99.99% and
                // bar 99.
                double percent = Math.min(99.99, (progress.getCompletedWork() * 100.0) / progress.getTotalWork());
                e.setProgress(Math.min(99, (int) (percent)));
                e.setText(new DecimalFormat("00.00").format(percent) + "%");
                getView().setEnable(Boolean.TRUE, new String[]{"btn_show_stacktrace"});
                break;
            // A terminated job stops polling and disables both cancel and the trace button.
            case TERMINATED:
                e.setText(ResManager.loadKDString("已撤销", "JobExecutorFormPlugin_5", "bos-isc-service"));
                progressBar.stop();
                getView().setEnable(Boolean.FALSE, new String[]{"btncancel", "btn_show_stacktrace"});
                break;
            case COMPLETE:
                e.setText(ResManager.loadKDString("已完成", "JobExecutorFormPlugin_6", "bos-isc-service"));
                e.setProgress(100);
                getView().setEnable(Boolean.FALSE, new String[]{"btncancel", "btn_show_stacktrace"});
                break;
            // A failed job keeps the trace button enabled so the cached failure trace can be
            // reopened, but cannot be cancelled.
            case FAILED:
                e.setText(ResManager.loadKDString("已失败", "JobExecutorFormPlugin_7", "bos-isc-service"));
                progressBar.stop();
                getView().setEnable(Boolean.TRUE, new String[]{"btn_show_stacktrace"});
                getView().setEnable(Boolean.FALSE, new String[]{"btncancel"});
                break;
            // Any other state leaves the trace button disabled.
            default:
                getView().setEnable(Boolean.FALSE, new String[]{"btn_show_stacktrace"});
        }
    }

    private void showJobDescription(JobProgress progress) {
        Label label = (Label) getView().getControl("job_state");
        label.setText(progress.getDescription());
    }

    private void showStackTrace(JobProgress progress) {
        // A running job's trace pops up and clears the request flag; a failed job's trace is shown
        // as a failure message; other states show nothing.
        String stack_trace = D.s(progress.getStackTrace());
        if (stack_trace != null) {
            switch (progress.getState()) {
                case RUNNING:
                    getPageCache().remove("requiresStackTrace");
                    FormOpener.showStackTrace(this, stack_trace);
                    return;
                case FAILED:
                    FormOpener.showErrorMessage(this, stack_trace);
                    return;
                case COMPLETE:
                case TERMINATED:
                default:
            }
        }
    }

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		getView().returnDataToParent(customParams);
	}

}
