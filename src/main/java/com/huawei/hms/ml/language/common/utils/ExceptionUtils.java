package com.huawei.hms.ml.language.common.utils;

import com.huawei.hms.mlsdk.common.MLException;

/**
 * abnormal unified
 *
 */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * Abnormal collection method, all exceptions are converted into MLException
     * @param exception the exception to convert
     * @return MLException
     */
    public static MLException getMlException(Exception exception) {
        if (exception instanceof MLException) {
            return (MLException) exception;
        }

        MLException exe;
        if (exception instanceof IllegalArgumentException) {
            // Error code for an invalid parameter
            exe = new MLException(exception.getMessage(), 5);
        } else {
            // Error code for any other failure
            exe = new MLException(exception.getMessage(), 2);
        }
        exe.initCause(exception);
        return exe;
    }
}
