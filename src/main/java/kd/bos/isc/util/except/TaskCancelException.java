/*
 * Thrown inside a running task when it has been cancelled; the job engine records the job as
 * TERMINATED instead of FAILED.
 */
package kd.bos.isc.util.except;

public class TaskCancelException extends IscBizException {

	private static final long serialVersionUID = -3120562788313964210L;

	public TaskCancelException(String message) {
		super(message);
	}
}
