/*
 * A concrete factory with a private constructor. Instances come only from the static
 * Creator.create, which passes the given MLApplication to the base factory.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.mlsdk.common.MLApplication;

public class MLRestClientFactory extends BaseRestClientFactory {

    private MLRestClientFactory(MLApplication app) {
        super(app);
    }

    public static class Creator {
        public Creator() {
        }

        public static MLRestClientFactory create(MLApplication app) {
            return new MLRestClientFactory(app);
        }
    }
}
