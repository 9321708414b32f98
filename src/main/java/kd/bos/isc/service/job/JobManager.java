/*
 * Runs one background job engine per business key and lets callers submit, cancel, inspect and
 * re-prioritize jobs. `start` registers the engine in a static map and schedules its daemon tasks
 * on the matching `TaskManager`: shared ones under a fake context, and per-account ones for each
 * account. Submitting a job saves a row first, then hands the job to the local `JobLoader`, or to
 * `JobCoordinator` when the job's mutex forbids this server. Progress and cancel requests check
 * in-memory state before the stored row. A thread-local current job lets sub-jobs take their
 * priority offset from their parent.
 */
package kd.bos.isc.service.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.isc.service.job.schedule.CronJobProxyFactory;
import kd.bos.isc.service.task.ContextUtil;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.isc.util.data.Counter;
import kd.bos.isc.util.data.LocalCache;
import kd.bos.isc.util.data.ReadLockFreeMap;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.isc.util.misc.Triple;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class JobManager implements Const {
    private static Log logger = LogFactory.getLog(JobManager.class);

    private static final Map<String, JobManager> engines = new ConcurrentHashMap<>();

    /**
     * Requires the `TaskManager` for `biz` to be running. The engine is put in `engines` before
     * any daemon task is submitted, so those tasks can resolve it through `get(biz)`. A second
     * start for the same `biz` throws, and leaves the first engine in place.
     */
    public static JobManager start(final String biz, final JobFactory[] factories) {
        if (null == TaskManager.find(biz)) {
            throw new UnsupportedOperationException("TaskManager '" + biz + "' isn't started.");
        }
        JobManager engine = new JobManager(biz, factories);
        if (engines.putIfAbsent(biz, engine) != null) {
            throw new IllegalArgumentException("JobEngine '" + biz + "' is started.");
        }
        startDaemonTask(engine);
        for (Account c : AccountUtils.getAllAccountsOfCurrentEnv()) {
            RequestContext ctx = ContextUtil.createRequestContext(c.getAccountId(), c.getTenantId());
            startDaemonTask(ctx, engine);
        }
        logger.info("JobServerHeartBeatMQ@" + TaskManager.getInstanceId() + "@" + NetUtil.getServerId() + " started.");
        return engine;
    }

    /**
     * Schedules the tasks shared by all accounts under one fake request context. The last argument
     * of each `submit` call is the interval that `TaskManager` is given for that task.
     */
    private static void startDaemonTask(final JobManager engine) {
        TaskManager taskManager = TaskManager.get(engine.biz);
        RequestContext mock = ContextUtil.createFakeRequestContext();
        taskManager.submit(engine.jobCoordinator, mock, 10);
        taskManager.submit(engine.jobProgressManager, mock, 15);
        taskManager.submit(new CheckIfSystemIsBusy(engine.biz), mock, 30);
        taskManager.submit(new JobServerHeartBeatMQ(engine.biz), mock, 1);
        taskManager.submit(new JobNotifier(engine.biz), mock, 180);
    }

    /**
     * Schedules one account's tasks under that account's context and records its `JobLoader` by
     * account id. `getJobLoader` relies on this map to avoid starting the same account twice.
     */
    private static JobLoader startDaemonTask(final RequestContext ctx, final JobManager engine) {
        final String biz = engine.biz;
        final JobLoader loader = new JobLoader(biz);
        engine.jobLoaders.put(ctx.getAccountId(), loader);
        TaskManager taskManager = TaskManager.get(biz);
        taskManager.submit(loader, ctx, 15);
        taskManager.submit(new JobMonitor(biz), ctx, JobMonitor.INTERVAL);
        taskManager.submit(new JobCleaner(biz), ctx, 3600);
        taskManager.submit(new JobServerState(biz), ctx, 5);
        taskManager.submit(new JobServerMonitor(biz), ctx, 120);
        taskManager.submit(new JobServerCleaner(biz), ctx, JobServerCleaner.REFRESH_INTERVAL);
        taskManager.submit(new JobMutexLoader(biz), ctx, 1);
        return loader;
    }

    public static JobManager get(String biz) {
        JobManager e = engines.get(biz);
        if (null != e) {
            return e;
        }
        throw new IllegalArgumentException("JobEngine '" + biz + "' not found.");
    }

    public static JobManager find(String biz) {
        return engines.get(biz);
    }

    public static boolean exists(String biz) {
        return engines.containsKey(biz);
    }

    private final Map<String, JobFactory> factories = new HashMap<>();

    private final String biz;
    private final Map<String, JobLoader> jobLoaders;
    private final JobCoordinator jobCoordinator;
    private final JobProgressManager jobProgressManager;

    /**
     * Two caller factories with the same type make the constructor throw. The cron proxy factory
     * is added last with `putIfAbsent`, so a caller factory that already uses its type takes its
     * place.
     */
    private JobManager(final String biz, final JobFactory[] factories) {
        this.biz = biz;
        this.jobLoaders = new ConcurrentHashMap<>();
        this.jobCoordinator = new JobCoordinator(biz);
        this.jobProgressManager = new JobProgressManager(biz);
        for (JobFactory fac : factories) {
            if (this.factories.put(fac.getType(), fac) != null) {
                throw new IllegalArgumentException("JobFactory '" + fac.getType() + "' is duplicated.");
            }
        }
        CronJobProxyFactory cronJobProxyFactory = new CronJobProxyFactory(biz);
        this.factories.putIfAbsent(cronJobProxyFactory.getType(), cronJobProxyFactory);
    }

    public String getBiz() {
        return biz;
    }

    /**
     * Uses double-checked lookup. The lock-free read serves accounts that are already started. The
     * synchronized re-check keeps two threads from both starting daemon tasks for an account first
     * seen after `start`, such as one added later.
     */
    public JobLoader getJobLoader() {
        RequestContext current = RequestContext.get();
        JobLoader loader = jobLoaders.get(current.getAccountId());
        if (loader != null) {
            return loader;
        }
        synchronized (this) {
            loader = jobLoaders.get(current.getAccountId());
            if (loader == null) {
                loader = startDaemonTask(current, this);
            }
        }
        return loader;
    }

    public JobProgressManager getJobProgressManager() {
        return jobProgressManager;
    }

    public void submit(final Job job) {
        this.submit(job, new Timestamp(System.currentTimeMillis()));
    }

    public void submit(final Job job, final Timestamp scheduledTime) {
        RequestContext ctx = RequestContext.get();
        this.submit(job, scheduledTime, ctx.getCurrUserId(), ctx.getLang());
    }

    public void submit(final Job job, final Timestamp scheduledTime, final long creator) {
        this.submit(job, scheduledTime, creator, RequestContext.get().getLang());
    }

    /**
     * The row is saved before the job is enqueued, so a loader or another server that picks the
     * job up can find its stored record.
     */
    public void submit(final Job job, final Timestamp scheduledTime, final long creator, final Lang lang) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        JobState state = determineState(scheduledTime, now);
        DynamicObject obj = createJob(job, scheduledTime, state, now, creator, lang);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        enqueueJob(state, job, scheduledTime, creator, lang);
    }

    public long[] submit(final Job[] jobs) {
        return this.submit(jobs, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Every job in the batch shares one scheduled time, state, creator and language, the last two
     * taken from the current request. The returned ids line up by index with `jobs`.
     */
    public long[] submit(final Job[] jobs, final Timestamp scheduledTime) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        JobState state = determineState(scheduledTime, now);
        DynamicObject[] objs = createJobs(jobs, scheduledTime, state, now);
        SaveServiceHelper.save(objs);
        return enqueueJobs(objs, jobs, state, scheduledTime);
    }

    /**
     * A job due within 500 ms, or already overdue, counts as ready now. For example, 300 ms ahead
     * gives READY and 2000 ms ahead gives CREATED, which leaves the job for the loader to pick up
     * when due.
     */
    private JobState determineState(final Timestamp scheduledTime, final Timestamp now) {
        JobState state;
        if (scheduledTime.getTime() - now.getTime() <= TIME_UP_FRONT) {
            state = JobState.READY;
        } else {
            state = JobState.CREATED;
        }
        return state;
    }

    /**
     * First tries to cancel the stored job. If that fails, the job is presumably already picked
     * up, so cancellation goes to `JobRunner` in this process. Only a successful stored cancel
     * marks the task bill terminated.
     */
    public void cancel(long jobId) {
        boolean cancelled = OrmUtil.tryCancel(biz, jobId);
        if (!cancelled) {
            JobRunner.cancel(jobId);
        } else {
            OrmUtil.setTaskBillTerminated(biz, jobId);
        }
    }

    /**
     * Prefers live progress held by `JobProgressManager`, and otherwise rebuilds it from the
     * stored row. Returns null when neither exists.
     */
    public JobProgress getProgress(final long jobId, final boolean requiresRunningStackTrace) {
        JobProgress progress = JobProgressManager.getProgress(jobId);
        if (progress != null) {
            if (requiresRunningStackTrace) {
                progress.setStackTrace(OrmUtil.loadStackTrace(biz, jobId));
            }
            return progress;
        }
        Map<String, Object> data = OrmUtil.load(biz, jobId);
        if (data == null) {
            return null;
        }
        JobState state = JobState.valueOf((String) data.get("fstate"));
        String description = generateJobDescription(jobId, data, state);
        String stackTrace = requiresStackTrace(requiresRunningStackTrace, state) ? D.s(data.get("fremark_tag")) : null;
        Timestamp scheduledTime = D.t(data.get("fstarted_time"));
        return new JobProgress(scheduledTime, state, description, stackTrace);
    }

    private boolean requiresStackTrace(boolean requiresRunningStackTrace, JobState state) {
        // Because `&&` binds tighter than `||`, a FAILED job always gets its stored trace, while a
        // RUNNING job gets it only on request.
        return requiresRunningStackTrace && JobState.RUNNING == state || JobState.FAILED == state;
    }

    private String generateJobDescription(long jobId, Map<String, Object> data, JobState state) {
        String description;
        if (state.isWaiting()) {
            description = generateWaitingMessage(jobId);
        } else {
            description = (String) data.get("fremark");
        }
        return description;
    }

    /**
     * A negative count means the job is not in the local task queue. The loader is then nudged to
     * reload now, and the description is left empty. Otherwise the localized queue message shows
     * count + 1, so 2 tasks ahead displays 3.
     */
    private String generateWaitingMessage(long jobId) {
        int count = tasksBefore(jobId);
        if (count < 0) {
            JobLoader.notify(biz, System.currentTimeMillis());
            return "";
        }
        return String.format(
                ResManager.loadKDString("前面还有 %s 个任务正在排队，请稍候 ...", "JobEngine_7", "bos-isc-service"),
                count + 1);
    }

    private int tasksBefore(final long jobId) {
        String taskId = JobTask.taskId(jobId);
        return TaskManager.get(biz).tasksBefore(taskId);
    }

    /**
     * Only a READY job goes straight into this server's loader. A delayed job just wakes the
     * loader for its scheduled time. A job whose mutex rules out this server is passed to another
     * server through the coordinator.
     */
    private void enqueueJob(JobState state, Job job, Timestamp scheduledTime, long creator, Lang lang) {
        if (JobMutex.isExecutableOnThisServer(job)) {
            if (state == JobState.READY) {
                JobLoader.enqueueDirectly(job, creator, lang);
            } else {
                JobLoader.notify(biz, scheduledTime.getTime());
            }
        } else {
            jobCoordinator.notifyOtherServer(job);
        }
    }

    private DynamicObject createJob(final Job job, final Timestamp scheduledTime, final JobState state,
            final Timestamp now, final long creator, final Lang lang) {
        // Rejects jobs whose app fails `OrmUtil.isValid` before any field is set or the priority
        // offset is consumed.
        if (!OrmUtil.isValid(job.getApp())) {
            throw new IllegalArgumentException(job.getApp() + " is invalid.");
        }
        final int offset = calcPriorityOffset(creator);
        job.setPriorityOffset(offset);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(OrmUtil.getJobInstEntity(biz));
        obj.set("id", job.getId());
        String type = job.getFactory().getType();
        obj.set("type", type);
        obj.set("type2", type);
        obj.set("state", state.name());
        final String title = job.getTitle();
        // A null title is stored as "{none}". Other titles are trimmed to the width from
        // `getMaxSize`.
        obj.set( "title", null == title ? "{none}" : StringUtil.trim(title, getMaxSize(title)));
        final String param = job.getParam();
        // A parameter longer than 127 characters keeps an 80-character trim in `param` and its
        // full text in `param_tag`.
        if ( null != param && param.length()>127 ) {
            obj.set("param", StringUtil.trim(param,80));
            obj.set("param_tag", param);
        } else {
            obj.set("param", param);
        }
        obj.set("host", StringUtil.trim(NetUtil.getServerId(), 75));
        obj.set("scheduled_time", scheduledTime);
        obj.set("creator", creator);
        obj.set("task_lang", String.valueOf(lang));
        obj.set("created_time", now);
        // The modified time starts one second after the creation time.
        obj.set("modified_time", new Timestamp(now.getTime() + 1000));
        obj.set("priority", job.getPriority());

        obj.set("job_owner", job.getOwnerId());
        obj.set("mutex", job.getMutex());
        obj.set("app", job.getApp());
        return obj;
    }

    /**
     * 计算标题最大的字符长度
     * 标题列字段的长度为100，一个中文占两个长度。
     * 至少预留 33 个长度
     */
    private int getMaxSize(String title) {
        // Each character above 127 takes away 2 from the budget of 100. Ten such characters give
        // 80. Forty give 20, which is raised to the floor of 33.
        if (title == null) {
            return 100;
        }
        int count = 0; // 预计算大于 127 的字符数量
        for (int i = 0; i < title.length(); i++) {
            if (title.charAt(i) > 127) {
                count += 2;
            }
        }
        return Math.max(33, 100 - count);
    }

    private long[] enqueueJobs(DynamicObject[] objs, Job[] jobs, final JobState state, final Timestamp scheduledTime) {
        RequestContext ctx = RequestContext.get();
        long userId = ctx.getCurrUserId();
        Lang lang = ctx.getLang();
        long[] jobIds = new long[objs.length];
        for (int i = 0; i < objs.length; i++) {
            // The ids are read back from the built objects, not from `jobs`. Both arrays share
            // index order, so `jobs[i]` matches `objs[i]`.
            long jobId = objs[i].getLong("id");
            jobIds[i] = jobId;
            Job job = jobs[i];
            enqueueJob(state, job, scheduledTime, userId, lang);
        }
        return jobIds;
    }

    private DynamicObject[] createJobs(final Job[] jobs, final Timestamp scheduledTime, final JobState state,
            final Timestamp now) {
        RequestContext ctx = RequestContext.get();
        long userId = ctx.getCurrUserId();
        Lang lang = ctx.getLang();
        DynamicObject[] objs = new DynamicObject[jobs.length];
        for (int i = 0; i < jobs.length; i++) {
            final Job job = jobs[i];
            objs[i] = createJob(job, scheduledTime, state, now, userId, lang);
        }
        return objs;
    }

    /**
     * Throws on an unknown type, while `findFactory` returns null instead.
     */
    public JobFactory getFactory(final String type) {
        JobFactory factory = factories.get(type);
        if (null != factory) {
            return factory;
        }
        throw new IllegalArgumentException("JobFactory '" + type + "' not found.");
    }

    public JobFactory findFactory(final String type) {
        return factories.get(type);
    }

    /**
     * Fails rather than replace a factory already registered for the type, including the cron
     * proxy factory added in the constructor.
     */
    public void register(final JobFactory factory) {
        String type = factory.getType();
        if (factories.putIfAbsent(type, factory) != null) {
            throw new IllegalArgumentException("JobFactory '" + type + "' is registered.");
        }
    }

    /**
     * When no master is recorded for the current account, every server counts as master.
     * Master-only work such as `JobMonitor`'s reset then runs everywhere until `setMaster` is
     * called.
     */
    public boolean isMaster() {
        String accountId = RequestContext.get().getAccountId();
        String master = masters.get(accountId);
        return null == master || TaskManager.getInstanceId().equals(master);
    }

    public void setMaster(String master) {
        String accountId = RequestContext.get().getAccountId();
        masters.put(accountId, master);
    }

    /**
     * Returns a snapshot copy, so changing the result never alters `masters`.
     */
    public Map<String, String> getMasters() {
        Map<String, String> map = new LinkedHashMap<>();
        map.putAll(masters);
        return map;
    }

    /**
     * Only acts when the stored job can be switched to ready. It then rebuilds the job, and the
     * creator is parsed from the restored string. The job runs here under a proxy context for that
     * creator and language, or is sent to another server. The result reports only the state
     * switch.
     */
    public boolean startImmediately(final long jobId) {
        boolean ready = OrmUtil.setReady(biz, jobId, true);
        if (ready) {
            Triple<Job, String, Lang> t = JobLoader.restore(biz, jobId);
            Job job = t.getA();
            if (JobMutex.isExecutableOnThisServer(job)) {
                long creator = D.l(t.getB());
                Lang lang = t.getC();
                RequestContext ctx = ProxyUserUtil.createRequestContext(creator, lang);
                JobLoader.enqueueDirectly(job, ctx);
            } else {
                JobCoordinator.startImmediately(job);
            }
        }
        return ready;
    }

    /**
     * Maps account id to the instance id of that account's master server.
     */
    private final ReadLockFreeMap<String, String> masters = new ReadLockFreeMap();

    public void notify(final long scheduledTime) {
        JobLoader.notify(biz, scheduledTime);
    }

    public boolean resetFailedJob(final long jobId) {
        return OrmUtil.resetFailedJob(biz, jobId);
    }

    public void dropJobByOwnerId(final long ownerId) {
        OrmUtil.dropJobByOwnerId(biz, ownerId);
    }

    public boolean dropNoRunningJobByOwnerId(final long ownerId) {
        return OrmUtil.dropNoRunningJobByOwnerId(biz, ownerId);
    }

    public boolean dropNotClosedJobByOwnerId(final long ownerId) {
        return OrmUtil.dropNotClosedJobByOwnerId(biz, ownerId);
    }

    public boolean existsJobWithOwnerId(final long ownerId) {
        return OrmUtil.existsJobWithOwnerId(biz, ownerId);
    }

    public List<Long> filterOwnerIdsWithJob(final List<Long> ownerIds) {
        return OrmUtil.filterOwnerIdsWithJob(biz, ownerIds);
    }

    public boolean existsRunningJobWithOwnerId(final long ownerId) {
        return OrmUtil.existsRunningJobWithOwnerId(biz, ownerId);
    }

    public List<JobInfo> getJobsWithOwnerId(final long ownerId) {
        return OrmUtil.getJobsWithOwnerId(biz, ownerId);
    }

    public List<JobInfo> getCreatedJobsWithOwnerId(long ownerId) {
        return OrmUtil.getCreatedJobsWithOwnerId(biz, ownerId);
    }

    public List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
        return OrmUtil.getAllJobsWithOwnerId(biz, ownerId);
    }

    /**
     * 导出作业堆栈信息
     */
    public void dumpStackTrace(long jobId) {
        // When this JVM cannot dump the trace, the request is broadcast to all JVMs, this one
        // included, through `mqDumpStackTrace`.
        boolean dumped = this.jobProgressManager.dumpStackTrace(jobId);
        if (!dumped) { // 当前jvm未导出时，广播消息让各jvm执行
            BroadcastService.broadcastMessageContainSelf(JobManager.class.getName(), "mqDumpStackTrace",
                    new Object[]{this.biz, jobId});
        }
    }

    /**
     * 接收 mq 导出作业堆栈信息消息的处理器
     */
    public static void mqDumpStackTrace(String biz, long jobId) {
        // Broadcast handler: dumps on this JVM only (no re-broadcast); nothing where no engine runs `biz`.
        JobManager engine = JobManager.find(biz);
        if (engine != null) {
            engine.jobProgressManager.dumpStackTrace(jobId);
        }
    }

    /**
     * Starts the job only when its priority was actually raised. Otherwise it returns false
     * without touching the job.
     */
    public boolean priorityUpAndStartImmediately(final long jobId) {
        if (OrmUtil.priorityUp(biz, jobId)) {
            return startImmediately(jobId);
        }
        return false;
    }

    /**
     * Holds the job running on this thread, so jobs submitted from inside it are treated as
     * sub-jobs.
     */
    private final static ThreadLocal<Job> currentJob = new ThreadLocal<>();
    private final static LocalCache<Long, Counter> counters = new LocalCache<>(1000);

    /**
     * Inside a running job, the offset comes from the parent job. Otherwise a per-user counter
     * from `counters` is incremented and scaled by 10. For example, if the counter reads 3 after
     * `inc`, the offset is 30.
     */
    private static int calcPriorityOffset(Long userId) {
        Job current = currentJob.get();
        if (current != null) {
            return current.calcSubJobPriorityOffset();
        }
        Counter c = counters.get(userId);
        if (null == c) {
            c = counters.putIfAbsent(userId, new Counter(60000, 10));
        }
        c.inc(1);
        return c.get() * 10;
    }

    /**
     * Allows only one current job per thread. Setting a second job without unsetting the first
     * throws.
     */
    static void setCurrent(final Job job) {
        Job original = currentJob.get();
        if (original == null) {
            currentJob.set(job);
            return;
        }
        throw new UnsupportedOperationException("current job is set.");
    }

    /**
     * Compares by identity, so only the same instance passed to `setCurrent` clears the slot. A
     * mismatch throws and leaves the slot set.
     */
    static void unsetCurrent(final Job job) {
        Job original = currentJob.get();
        if (original == job) {
            currentJob.remove();
            return;
        }
        throw new UnsupportedOperationException("current job not matched.");
    }
}
