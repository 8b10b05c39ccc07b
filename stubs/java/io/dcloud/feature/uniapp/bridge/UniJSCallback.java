// Stand-in for DCloud's uni-app runtime (UniJSCallback), written from the callers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
