/*
 * Thrown by TaskQueue.in when a queue already holds more items than its maximum size.
 */
package kd.bos.isc.service.task;

import kd.bos.isc.util.except.IscBizException;

public class OutOfTaskQueueException extends IscBizException {
	
	private static final long serialVersionUID = -2681741646296000963L;

	public OutOfTaskQueueException(String message) {
		super(message);
	}

}
