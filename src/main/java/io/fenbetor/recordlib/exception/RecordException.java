package io.fenbetor.recordlib.exception;

/** 录音异常，带错误码 */
public class RecordException extends Exception {

    private final int errorCode;

    public RecordException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public RecordException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
