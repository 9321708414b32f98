/*
 * Base for a recurring job driven by a Quartz cron schedule, filed under a biz, title, owner id,
 * app, priority and optional expiry. Subclasses supply run, the factory that can rebuild them, and
 * a param string from which that factory's restore recreates an equivalent job.
 */
package kd.bos.isc.service.job.schedule;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import kd.bos.isc.util.dt.D;

import org.quartz.CronExpression;

public abstract class CronJob {
    private final String biz;
    private final String title;
    private final long ownerId;
    private final int priority;
    private final CronExpression cronExpr;
    private final String schedule;
    private final Date expireTime;
    private final String app;

    protected CronJob(String biz, String title, long ownerId, String app,int priority, String schedule, Date expireTime) {
        this.biz = biz;
        this.title = title;
        this.ownerId = ownerId;
        this.priority = priority;
        this.app = app;
        this.schedule = schedule;
        this.expireTime = expireTime;
        // The schedule is parsed once here, so a malformed cron string makes construction fail
        // rather than a later trigger.
        try {
            cronExpr = new CronExpression(schedule);
        }catch(ParseException e){
            throw D.e(e);
        }
    }
    public String getBiz() {
        return biz;
    }

    public String getApp(){
        return app;
    }

    public String getTitle() {
        return title;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public int getPriority() {
        return priority;
    }

    public final Date getExpireTime() {
        return expireTime;
    }

    public final String getSchedule() {
        return schedule;
    }
    public final CronExpression getCronExpr(){
        return cronExpr;
    }

    /**
     * Next fire time strictly after the current clock, as Quartz computes it from the parsed
     * expression.
     */
    public final Timestamp nextTriggerTime() {
        return D.t(cronExpr.getNextValidTimeAfter(new Date()));
    }

    public abstract String getParam();

    public abstract CronJobFactory getFactory();

    public abstract void run();
}
