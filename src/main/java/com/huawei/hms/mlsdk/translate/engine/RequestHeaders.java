/*
 * Holds the HTTP headers for a translate request. The Builder fills its map with the standard
 * headers from a RestClientContext as soon as it is constructed. addHeader then adds or overrides
 * entries before build.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.mlsdk.common.MLApplication;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {
    private Map<String, String> headers = null;

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Keeps the builder's own map rather than a copy, so headers added to the builder after build
     * also appear here.
     */
    private RequestHeaders(Builder builder) {
        this.headers = builder.headers;
    }

    public static class Builder {
        private Map<String, String> headers = new HashMap<>();
        private RestClientContext helper;


        /**
         * Uses a context built from the MLApplication singleton. A null helper passed to the other
         * constructor gets the same default.
         */
        public Builder() {
            this(new RestClientContext(MLApplication.getInstance()));
        }

        public Builder(RestClientContext helper) {
            this.helper = helper;
            if (helper == null) {
                this.helper = new RestClientContext(MLApplication.getInstance());
            }
            // This runs after headers and helper are set, because buildHeaders calls addHeader and
            // build on this builder. The map it returns is this builder's own map.
            this.headers = this.helper.buildHeaders(this);
        }


        public Builder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public RequestHeaders build() {
            return new RequestHeaders(this);
        }
    }
}
