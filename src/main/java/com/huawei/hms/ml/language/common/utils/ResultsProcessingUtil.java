/*
 * Turns a message text into the text shown to the user by looking it up in a map keyed by
 * ErrorMessage strings, with fixed answers for null and unknown input.
 */
package com.huawei.hms.ml.language.common.utils;

import android.util.ArrayMap;
import android.util.Log;

import java.util.Map;

/**
 * Response message processing
 *
 */
public class ResultsProcessingUtil {
    static Map<String, Object> map = new ArrayMap<>();

    static {
        map.put(ErrorMessage.ERROR_MESSAGE_IS_MAX_LENGTH, ErrorMessage.ERROR_MESSAGE_IS_MAX_LENGTH);
        map.put(ErrorMessage.ERROR_MESSAGE_MAX_LENGTH, ErrorMessage.ERROR_MESSAGE_IS_MAX_LENGTH);
        map.put(ErrorMessage.ERROR_MESSAGE_EMPTY, ErrorMessage.ERROR_MESSAGE_CLOUD_EMPTY);
    }

    public static String getMessage(String str) {
        Log.i("retMsg", String.valueOf(str));
        if (str == null) {
            return ErrorMessage.ERROR_MESSAGE_CLOUD_EMPTY;
        }
        // For example, the ERROR_MESSAGE_MAX_LENGTH text yields ERROR_MESSAGE_IS_MAX_LENGTH, and
        // any text outside the three keys falls through to ERROR_MESSAGE_PARAMETER.
        String retMsg = (String) map.get(str);
        if (retMsg == null) {
            return ErrorMessage.ERROR_MESSAGE_PARAMETER;
        }
        return retMsg;
    }
}
