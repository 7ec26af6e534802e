/*
 * Stand-in for the host platform: a business exception.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private final transient ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
