// Stand-in for DCloud's uni-app runtime (UniComponent), written from the callers.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public abstract class UniComponent<T extends View> {
    private static final AtomicInteger NEXT_REF = new AtomicInteger(1);

    protected UniSDKInstance mUniSDKInstance;
    private final String mRef = String.valueOf(NEXT_REF.getAndIncrement());
    private T mHost;

    /** Host side: every fireEvent (type, params), in order, and an optional listener. */
    public final List<Map.Entry<String, Map<String, Object>>> hostEvents = new ArrayList<>();
    public BiConsumer<String, Map<String, Object>> hostEventListener;

    public UniComponent(UniSDKInstance instance, AbsVContainer<?> parent, AbsComponentData<?> componentData) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** Host side: make the host view as the runtime does when the component is placed. */
    public T createView() {
        mHost = initComponentHostView(getContext());
        return mHost;
    }

    public Context getContext() {
        return mUniSDKInstance.getContext();
    }

    public String getInstanceId() {
        return mUniSDKInstance.getInstanceId();
    }

    public String getRef() {
        return mRef;
    }

    public T getHostView() {
        return mHost;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        hostEvents.add(new AbstractMap.SimpleEntry<>(type, params));
        if (hostEventListener != null) {
            hostEventListener.accept(type, params);
        }
    }

    public void destroy() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
