/*
 * Single shared entry point that forwards translation calls to a remote delegate taken from
 * InitializerHolder's initializer. init prepares the initializer and passes it to
 * AvailableAdapterManager's download notification. initial runs the delegate's own initialization
 * and records success in a shared flag. translate checks availability, initializes lazily and then
 * forwards the request. destroy tears the delegate down and clears the flag, so the next translate
 * initializes again. Every public method is synchronized on the one instance, so these steps never
 * interleave.
 */
package com.huawei.hms.mlsdk.translate.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;

import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate;
import com.huawei.hms.ml.language.common.translate.TranslateFrameParcel;
import com.huawei.hms.ml.language.common.translate.TranslateOptionsParcel;
import com.huawei.hms.ml.language.common.translate.TranslateParcel;
import com.huawei.hms.mlsdk.dynamic.IInitializer;
import com.huawei.hms.mlsdk.internal.client.adapter.AvailableAdapterManager;

public class RemoteTranslator {
    /**
     * Set only after the delegate's initial returned a non-negative value; destroy clears it.
     */
    private boolean initialized = false;

    private RemoteTranslator() {
    }

    /**
     * The JVM initializes the holder class once, on the first getInstance call, which gives lazy
     * creation without explicit locking.
     */
    private static final class InstanceHolder {
        static final RemoteTranslator instance = new RemoteTranslator();
    }

    public static RemoteTranslator getInstance() {
        return InstanceHolder.instance;
    }

    private boolean isAvailable(Context context) {
        return AvailableAdapterManager.getInstance().isAvailable(context, com.huawei.hms.mlsdk.translate.engine.InitializerHolder.getInitializer());
    }


    private void notifyDownloadIfNeeded(Context context) {
        AvailableAdapterManager.getInstance().notifyDownloadIfNeeded( context, com.huawei.hms.mlsdk.translate.engine.InitializerHolder.getInitializer());
    }

    public synchronized void init(Context context) {
        InitializerHolder.getInitializer().initial(context);
        notifyDownloadIfNeeded(context);
    }


    /**
     * Returns 0 at once when already initialized. Otherwise it returns the delegate's non-negative
     * result, or -1 when there is no delegate or every attempt failed. The delegate is fetched
     * again on each pass, so the retry uses whatever delegate the switched context provides.
     */
    public synchronized int initial(Context context, TranslateOptionsParcel options) {
        if (initialized) {
            return 0;
        }
        boolean switchStatus = false;
        while (true) {
            IInitializer initializer = com.huawei.hms.mlsdk.translate.engine.InitializerHolder.getInitializer();
            IInterface delegate = initializer.getDynamicDelegate();
            if (delegate == null) {
                SmartLog.w("RemoteTranslator", "initial delegate null !");
                return -1;
            }

            // Exceptions and other throwables are logged and counted as a failed attempt instead
            // of reaching the caller.
            try {
                int result = ((IRemoteTranslateDelegate)delegate).initial(ObjectWrapper.wrap(initializer.getDynamicContext()), options);
                if (result >= 0) {
                    initialized = true;
                    return result;
                }
            } catch (Exception e) {
                SmartLog.e("RemoteTranslator", "initial Exception e: " + e.getMessage());
            } catch (Throwable e) {
                SmartLog.e("RemoteTranslator", "initial Throwable e: " + e.getMessage());
            }

            // retry once after switching to another dynamic context
            if (switchStatus || !initializer.switchDynamicContext() || initialized) {
                return -1;
            }
            // Uses up the single retry, so a second failure ends the loop; a false from
            // switchDynamicContext ends it without any retry.
            switchStatus = true;
        }
    }

    /**
     * Returns null when the service is unavailable, when initialization fails, when no delegate
     * exists or when the delegate throws an Exception; otherwise it returns the delegate's result.
     */
    public synchronized TranslateParcel translate(Context context, Bundle token, TranslateFrameParcel frame, TranslateOptionsParcel options) {
        TranslateParcel result = null;
        if (!this.isAvailable(context)) {
            SmartLog.w("RemoteTranslator", "translate isAvailable return");
            return result;
        } else {
            // Initializes lazily with this request's options, so callers need not call initial
            // first.
            if (!initialized && this.initial(context, options) >= 0) {
                initialized = true;
            }

            if (!initialized) {
                SmartLog.w("RemoteTranslator", "translate isInitialed failed !");
                return result;
            } else {
                IInitializer initializer = com.huawei.hms.mlsdk.translate.engine.InitializerHolder.getInitializer();
                IInterface delegate = initializer.getDynamicDelegate();
                if (delegate == null) {
                    return result;
                } else {
                    try {
                        result = ((IRemoteTranslateDelegate)delegate).translate(token, frame, options);
                    } catch (Exception e) {
                        SmartLog.e("RemoteTranslator", "detect Exception  e: " + e.getMessage());
                    }

                    return result;
                }
            }
        }
    }

    /**
     * Returns 1 when no delegate exists, the delegate's result on success and -1 if it throws.
     * Whenever a delegate exists the flag is cleared in the finally block, even after a failure,
     * so the next translate runs initial again.
     */
    public synchronized int destroy(Context context) {
        IInitializer initializer = com.huawei.hms.mlsdk.translate.engine.InitializerHolder.getInitializer();
        IInterface delegate = initializer.getDynamicDelegate();
        if (delegate == null) {
            return 1;
        } else {
            int flag = 1;

            try {
                flag = ((IRemoteTranslateDelegate)delegate).destroy();
            } catch (Exception e) {
                SmartLog.e("RemoteTranslator", "destroy Exception e: " + e.getMessage());
                flag = -1;
            } catch (Throwable e) {
                SmartLog.e("RemoteTranslator", "destroy Throwable e: " + e.getMessage());
                flag = -1;
            } finally {
                initialized = false;
            }

            return flag;
        }
    }

    /**
     * Returns -1 without a delegate. If the delegate throws, the error is logged and the default 1
     * is returned, the same value as a real level of 1.
     */
    public synchronized int getModelLevel(Context context, String options) {
        int flag = 1;
        IInterface delegate = InitializerHolder.getInitializer().getDynamicDelegate();
        if (delegate == null) {
            return -1;
        } else {
            try {
                flag = ((IRemoteTranslateDelegate)delegate).getModelLevel(options);
            } catch (Exception e) {
                SmartLog.e("RemoteTranslator", "destroy Exception e: " + e.getMessage());
            } catch (Throwable e) {
                SmartLog.e("RemoteTranslator", "destroy Throwable e: " + e.getMessage());
            }

            return flag;
        }
    }
}
