// Stand-in for Huawei HMS ML Kit's MLException (not served by Maven Central).
package com.huawei.hms.mlsdk.common;

public class MLException extends Exception {
    private final int errCode;

    public MLException(String message, int errCode) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() { return errCode; }
}
