/*
 * Timing constants shared by the job classes: a lead time in milliseconds and polling bounds in
 * seconds.
 */
package kd.bos.isc.service.job;

public interface Const {
	long TIME_UP_FRONT = 500;
	int MAX_POLLING_INTERVAL = 1800;
	int MIN_POLLING_INTERVAL = 5;
}
