/*
 * Caches RestClient objects per factory class and base URL, so repeated requests to one endpoint
 * reuse one client. getRestClient builds a factory from MLApplication. getOrCreate then returns
 * the cached client, or creates one and stores it. The map is static, so every caller shares the
 * same entries.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.language.common.utils.ExceptionUtils;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.network.restclient.RestClient;

import java.util.HashMap;
import java.util.Map;

public class RestClientCache {
    private static final String TAG = "i";
    private static RestClientCache instance = null;
    /**
     * Keys take the form "<factory class name>.<baseUrl>"; this class only adds or replaces
     * entries and never removes one for good.
     */
    private static Map<String, RestClient> cache = new HashMap<String, RestClient>();

    private RestClientCache() {
    }

    public static RestClientCache getInstance() {
        synchronized(RestClientCache.class) {
            if (instance == null) {
                instance = new RestClientCache();
            }

            return instance;
        }
    }

    public RestClient getRestClient(String baseUrl) throws MLException {
        BaseRestClientFactory f = MLRestClientFactory.Creator.create(MLApplication.getInstance());
        return getOrCreate(f, baseUrl);
    }

    private RestClient getOrCreate(BaseRestClientFactory f, String baseUrl) throws MLException {
        String key = f.getClass().getName() + "." + baseUrl;
        if (cache.containsKey(key)) {
            return cache.get(key);
        } else {
            try {
                RestClient client = f.createRestClient(baseUrl);
                putRestClient(key, client);
                return client;
            } catch (MLException e) {
                SmartLog.e(TAG, "Failure to get rest client");
                throw ExceptionUtils.getMlException(e);
            }
        }
    }

    private void putRestClient(String key, RestClient client) {
        // Writes lock on the map itself; the lookup in getOrCreate reads it without this lock.
        synchronized(cache) {
            cache.remove(key);
            cache.put(key, client);
        }
    }
}
