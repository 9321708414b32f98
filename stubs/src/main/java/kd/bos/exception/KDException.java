// Stand-in for the platform: an error of the platform with its error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String errorCode;

    public KDException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The code, e.g. bos.orm.read.dataNotExist. */
    public String getErrorCode() {
        return errorCode;
    }
}
