/*
 * Rebuilds CronJob instances of one type name from stored schedule data.
 */
package kd.bos.isc.service.job.schedule;

public interface CronJobFactory {
    String getType();

    String getOwnerEntity();

    CronJob restore(String biz, String title, long ownerId, int priority, String param);
}
