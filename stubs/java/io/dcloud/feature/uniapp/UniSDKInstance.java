// Stand-in for DCloud's uni-app runtime (UniSDKInstance), written from the callers.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class UniSDKInstance {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Context mContext;
    private final String mInstanceId = String.valueOf(NEXT_ID.getAndIncrement());

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public int getWeexHeight() {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    public String getInstanceId() {
        return mInstanceId;
    }
}
