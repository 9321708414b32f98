/*
 * Drives the job forms through the Forms stub: the progress dialog, the job instance bill, the job
 * list and the schedule bill. TJob.run loops while GATE holds an entry for its id and throws on
 * "fail", so each test controls a job's lifetime by putting and removing that entry. Most checks
 * read notes, visibility and enabled flags that Forms.record collected for a view, or poll row
 * states through JobRows. TaskManager, JobManager and JobScheduleManager are started in that order
 * before any test.
 */
package kd.bos.isc.service.job.plugins;

import static kd.bos.isc.service.job.JobRows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.isc.service.job.JobManager;
import kd.bos.isc.service.job.JobState;
import kd.bos.isc.service.job.schedule.CronJob;
import kd.bos.isc.service.job.schedule.CronJobFactory;
import kd.bos.isc.service.job.schedule.JobScheduleManager;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.dt.D;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;

public class JobFormsTest {
    /** A job runs while its gate says "hold", fails on "fail", and ends without one. */
    static final Map<Long, String> GATE = new ConcurrentHashMap<>();

    /**
     * Owner entity "bos_user" is the form that view_job_owner is expected to open.
     */
    static final JobFactory FACTORY = new JobFactory() {
        public String getType() {
            return "tjob";
        }

        public String getOwnerEntity() {
            return "bos_user";
        }

        public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
            return new TJob(id, ownerId);
        }
    };

    static class TJob extends Job {
        TJob(long id, long ownerId) {
            super("iscb", id, "t", ownerId, null, 0, 0);
        }

        TJob(long ownerId) {
            super("iscb", "t", ownerId, null, 0, 0);
        }

        public String getParam() {
            return null;
        }

        public JobFactory getFactory() {
            return FACTORY;
        }

        public void run() {
            // Re-reads the gate every 20 ms; once the entry is removed the run returns normally.
            for (String g; (g = GATE.get(getId())) != null; D.sleep(20)) {
                if ("fail".equals(g))
                    throw new IllegalStateException("boom");
            }
        }
    }

    /**
     * Cron jobs whose expression names a single far-off year, so they do not fire while the tests
     * run; the factory is used only to create a schedule row.
     */
    static final CronJobFactory CRON = new CronJobFactory() {
        public String getType() {
            return "tcron";
        }

        public String getOwnerEntity() {
            return "bos_user";
        }

        public CronJob restore(String biz, String title, long ownerId, int priority, String param) {
            return new CronJob(biz, title, ownerId, null, priority, "0 0 0 1 1 ? 2099", null) {
                public String getParam() {
                    return null;
                }

                public CronJobFactory getFactory() {
                    return CRON;
                }

                public void run() {
                }
            };
        }
    };

    @BeforeAll
    static void start() {
        Host.boot();
        TaskManager.start("iscb", 40, 2000);
        JobManager.start("iscb", new JobFactory[]{FACTORY});
        JobScheduleManager.start("iscb", new CronJobFactory[]{CRON});
    }

    /**
     * The gate is set before submitting so the first run already sees it; later=true schedules an
     * hour ahead and keeps the job CREATED.
     */
    static TJob submit(long ownerId, String gate, boolean later) {
        TJob job = new TJob(ownerId);
        if (gate != null)
            GATE.put(job.getId(), gate);
        JobManager.get("iscb").submit(job, new Timestamp(System.currentTimeMillis() + (later ? 3600000 : 0)));
        return job;
    }

    /**
     * Assumes the plugin under test is the view's first plugin.
     */
    static AbstractFormPlugin plugin(IFormView view) {
        return ((FormView) view).getPlugins().get(0);
    }

    static IFormView bill(String form, long id) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setPkId(id);
        return Forms.open(p);
    }

    /**
     * The newest message, tip or result recorded for the view.
     */
    static String lastNote(IFormView view) {
        List<String> notes = Forms.record(view).notes;
        return notes.get(notes.size() - 1);
    }

    @Test
    public void progressDialogFollowsJob() {
        IFormView inst = Forms.open("iscb_job_inst");
        TJob job = new TJob(0);
        GATE.put(job.getId(), "hold");
        // Submits the job and opens the executor dialog as a child of the instance form, carrying
        // the job id.
        FormOpener.startJob(plugin(inst), job);
        IFormView dlg = Forms.lastChild(inst);
        assertEquals("iscb_job_executor", dlg.getFormShowParameter().getFormId());
        assertEquals(job.getId(), dlg.getFormShowParameter().getCustomParam("jobId"));
        await(job.getId(), "RUNNING", 20);
        // Expects a percentage with two digits on each side of the point.
        assertTrue(Forms.tick(dlg, "job_progress").getText().matches("\\d\\d\\.\\d\\d%"));
        // The first call only reports success; the stack trace arrives as a message on the next
        // progress tick.
        dlg.invokeOperation("show_stacktrace");
        assertTrue(lastNote(dlg).startsWith("success: "));
        Forms.tick(dlg, "job_progress");
        assertTrue(lastNote(dlg).startsWith("message: 堆栈信息: ") && lastNote(dlg).contains("TJob.run"), lastNote(dlg));
        GATE.remove(job.getId());
        await(job.getId(), "COMPLETE", 20);
        // The row reaches COMPLETE before the manager's progress does, so both are awaited before
        // the final tick.
        until(() -> JobManager.get("iscb").getProgress(job.getId(), false).getState() == JobState.COMPLETE, 10);
        ProgressEvent e = Forms.tick(dlg, "job_progress");
        assertEquals("已完成", e.getText());
        assertEquals(100, e.getProgress());
        // A finished job leaves cancel and stack-trace buttons disabled.
        assertEquals(Boolean.FALSE, Forms.record(dlg).enabled.get("btncancel"));
        assertEquals(Boolean.FALSE, Forms.record(dlg).enabled.get("btn_show_stacktrace"));
        Forms.close(dlg);
        // Closing returns the dialog's custom parameters.
        assertEquals(dlg.getFormShowParameter().getCustomParams(), Forms.record(dlg).returned);
    }

    @Test
    public void terminateEndsWaitingJob() {
        IFormView inst = Forms.open("iscb_job_inst");
        // Scheduled an hour ahead, so terminate acts on a job still waiting.
        TJob job = submit(0, null, true);
        FormOpener.reopenJob(plugin(inst), job.getId(), "t");
        IFormView dlg = Forms.lastChild(inst);
        dlg.invokeOperation("terminate");
        // Terminate is expected to change the row before invokeOperation returns.
        assertEquals("TERMINATED", state(job.getId()));
        assertEquals("已撤销", Forms.tick(dlg, "job_progress").getText());
    }

    @Test
    public void jobBillOwnerAndStackTrace() {
        // A job with owner 0 hides the owner button; owner 1 below shows it.
        assertEquals(Boolean.FALSE, Forms.record(bill("iscb_job_inst", submit(0, null, true).getId())).visible.get("btn_view_job_owner"));
        TJob job = submit(1, "hold", false);
        await(job.getId(), "RUNNING", 20);
        IFormView bill = bill("iscb_job_inst", job.getId());
        assertEquals(Boolean.TRUE, Forms.record(bill).visible.get("btn_view_job_owner"));
        bill.invokeOperation("view_job_owner");
        BillShowParameter p = (BillShowParameter) Forms.lastChild(bill).getFormShowParameter();
        assertEquals("bos_user", p.getFormId());
        // The owner bill opens with the job's owner id as its key.
        assertEquals(1L, p.getPkId());
        bill.invokeOperation("dump_stack_trace");
        assertTrue(lastNote(bill).contains("TJob.run"), lastNote(bill));
        // Lets the held job end so it does not block later tests.
        GATE.remove(job.getId());
    }

    @Test
    public void listOperations() {
        ListView list = Forms.openList("iscb_job_inst");
        TJob failed = submit(0, "fail", false);
        await(failed.getId(), "FAILED", 20);
        // Removing the gate first makes the retried run end normally.
        GATE.remove(failed.getId());
        Forms.select(list, failed.getId());
        list.invokeOperation("retry");
        await(failed.getId(), "COMPLETE", 20);
        // All three wait an hour; direct_exec and priority_up are each expected to make their job
        // run now, while cancel terminates c.
        TJob a = submit(0, null, true), b = submit(0, null, true), c = submit(0, null, true);
        Forms.select(list, a.getId());
        list.invokeOperation("direct_exec");
        Forms.select(list, b.getId());
        list.invokeOperation("priority_up");
        Forms.select(list, c.getId());
        list.invokeOperation("cancel");
        await(a.getId(), "COMPLETE", 20);
        await(b.getId(), "COMPLETE", 20);
        assertEquals("TERMINATED", state(c.getId()));
        Forms.select(list, a.getId(), b.getId());
        list.invokeOperation("dump_stack_trace");
        // Stack-trace dump accepts only a single selected row.
        assertEquals("tip: 只能选择一行。", lastNote(list));
        TJob held = submit(0, "hold", false);
        await(held.getId(), "RUNNING", 20);
        Forms.select(list, held.getId());
        list.invokeOperation("dump_stack_trace");
        // For one running job the trace is shown in a child form of the list.
        assertTrue(lastNote(Forms.lastChild(list)).contains("TJob.run"));
        GATE.remove(held.getId());
    }

    @Test
    public void scheduleBillOpensJobDef() {
        // Owner id 1 becomes the schedule's job_def, which the filter below looks up.
        JobScheduleManager.get("iscb").submit(CRON.restore("iscb", "c", 1, 0, null));
        QFilter f = new QFilter("job_def", "=", 1L);
        long id = BusinessDataServiceHelper.loadSingleFromCache("iscb_job_schedule", "id", new QFilter[]{f}).getLong("id");
        IFormView bill = bill("iscb_job_schedule", id);
        assertEquals(Boolean.TRUE, Forms.record(bill).visible.get("btn_view_job_owner"));
        bill.invokeOperation("view_job_def");
        BillShowParameter p = (BillShowParameter) Forms.lastChild(bill).getFormShowParameter();
        assertEquals("bos_user", p.getFormId());
        assertEquals(1L, p.getPkId());
    }
}
