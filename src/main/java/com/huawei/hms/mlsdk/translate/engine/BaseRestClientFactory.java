/*
 * Builds a RestClient for the translate service from a RestClientContext made from the given
 * MLApplication. The only public entry is createRestClient. It picks the base URL, falling back to
 * the first configured service URL. It pairs that URL with an HttpClient that createHttpClient
 * sets up with the secure socket factory, the trust manager, strict hostname checking and fixed
 * timeouts. Every failure during building is logged and rethrown as an MLException.
 */
package com.huawei.hms.mlsdk.translate.engine;

import android.content.Context;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.language.common.utils.ExceptionUtils;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLApplicationSetting;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.network.httpclient.HttpClient;
import com.huawei.hms.network.restclient.RestClient;
import com.huawei.secure.android.common.ssl.SecureSSLSocketFactory;
import com.huawei.secure.android.common.ssl.SecureX509TrustManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

public abstract class BaseRestClientFactory {

    private static final String TAG = "g";

    /**
     * Holds the Android context and the resolved settings. It is set once in the constructor, and
     * getServiceUrl and createHttpClient read it.
     */
    protected RestClientContext clientContext;


    public BaseRestClientFactory(MLApplication app) {
        this.clientContext = new RestClientContext(app);
    }


    /**
     * Returns the first configured ML service URL. If the setting is null or its URL list is null
     * or empty, it returns the literal placeholder string, so the result is never null.
     */
    private String getServiceUrl() {
        MLApplicationSetting setting = clientContext.getSetting();
        if (setting != null) {
            List<String> urls = setting.getMLServiceUrls();
            if (urls != null && !urls.isEmpty()) {
                return urls.get(0);
            }
        }
        return "Unkonwn";
    }

    /**
     * Each checked exception from creating the socket factory or trust manager is logged with its
     * own message and converted by ExceptionUtils, so callers only see MLException.
     */
    private HttpClient createHttpClient() throws MLException {
        Context ctx = clientContext.getContext();

        final HttpClient.Builder httpBuilder = new HttpClient.Builder();

        try {
            httpBuilder.sslSocketFactory(
                    SecureSSLSocketFactory.getInstance(ctx),
                    new SecureX509TrustManager(ctx));
        } catch (IOException e) {
            SmartLog.e(TAG, "initHttpsClient translate ioException error");
            throw ExceptionUtils.getMlException(e);
        } catch (NoSuchAlgorithmException e) {
            SmartLog.e(TAG, "initHttpsClient translate noSuchAlgorithmException error");
            throw ExceptionUtils.getMlException(e);
        } catch (CertificateException e) {
            SmartLog.e(TAG, "initHttpsClient translate certificateException error");
            throw ExceptionUtils.getMlException(e);
        } catch (KeyStoreException e) {
            SmartLog.e(TAG, "initHttpsClient translate keyStoreException error");
            throw ExceptionUtils.getMlException(e);
        } catch (IllegalAccessException e) {
            SmartLog.e(TAG, "initHttpsClient translate illegalAccessException error");
            throw ExceptionUtils.getMlException(e);
        } catch (KeyManagementException e) {
            SmartLog.e(TAG, "initHttpsClient translate keyManagementException error");
            throw ExceptionUtils.getMlException(e);
        }

        // This runs only after the SSL setup succeeds. The connect, call and read timeouts all use
        // 20000.
        httpBuilder.hostnameVerifier(SecureSSLSocketFactory.STRICT_HOSTNAME_VERIFIER)
                .connectTimeout(20000)
                .callTimeout(20000)
                .readTimeout(20000);

        return httpBuilder.build();
    }


    public RestClient createRestClient(String baseUrl) throws MLException {
        try {
            // A null or empty base URL means the configured service URL is used. For example, null
            // with URLs [a, b] yields a.
            if (baseUrl == null || "".equals(baseUrl)) {
                baseUrl = getServiceUrl();
            }
            RestClient client = new RestClient.Builder()
                    .baseUrl(baseUrl)
                    .httpClient(createHttpClient())
                    .build();
            return client;
        } catch (MLException e) {
            SmartLog.e(TAG, "Failure to get rest translate client", e);
            throw ExceptionUtils.getMlException(e);
        }
    }
}
