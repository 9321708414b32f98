/*
 * A business error whose message is meant for the user.
 */
package kd.bos.isc.util.except;

public class IscBizException extends RuntimeException {

	private static final long serialVersionUID = 4218630925462781047L;

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}
}
