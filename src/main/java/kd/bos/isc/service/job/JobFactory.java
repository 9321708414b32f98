/*
 * Rebuilds jobs of one type from their stored fields; the status callbacks default to doing
 * nothing.
 */
package kd.bos.isc.service.job;

public interface JobFactory {
	String getType();

	String getOwnerEntity();

	Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param);

	default void setTerminated(long jobOwnerId) {
	}

	default void setFailed(long jobOwnerId, Throwable err) {
	}
}
