// Stand-in for Google Play services AppSet (com.google.android.gms.appset.AppSetIdClient), written from the callers.
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
    Task<AppSetIdInfo> getAppSetIdInfo();
}
