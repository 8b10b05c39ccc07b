/*
 * Holds a read-only map from model name to level with one entry, linking translate-en_zh to level
 * 3. A separate default level of 2 is kept outside the map, so looking up any other model name in
 * the map returns null.
 */
package com.huawei.hms.ml.language.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * model constant class
 *
 */
public class ModelConstant {
    public static final String EN_ZH_MODEL_NAME = "translate-en_zh";

    public static final int EN_ZH_MODEL_LEVEL = 3;

    public static final int DEFAULT_MODEL_LEVEL = 2;

    public static final Map<String, Integer> MODEL_LEVEL_MAP;

    static {
        Map<String, Integer> map = new HashMap<>();
        map.put(EN_ZH_MODEL_NAME, EN_ZH_MODEL_LEVEL);

        MODEL_LEVEL_MAP = Collections.unmodifiableMap(map);
    }
}
