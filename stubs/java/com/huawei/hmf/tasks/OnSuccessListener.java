// Stand-in for Huawei's com.huawei.hmf.tasks.OnSuccessListener (HMS, not served by Maven Central).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
