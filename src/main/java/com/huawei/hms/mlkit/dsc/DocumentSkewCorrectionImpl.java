/*
 * Serves document skew correction over Binder by calling the native library through
 * DocumentSkewCorrectionJNI. initialize keeps the caller's Context, starts analytics timing and
 * loads the model asset into a native instance. detect then either locates the four document
 * corners in a frame or straightens the frame from four given corners, and returns a DscParcel
 * with result code 0 on success or -1 on failure. destroy reports the timer and frees the native
 * instance. Every client shares the static instance, so its context and analytics fields are
 * shared as well.
 */
package com.huawei.hms.mlkit.dsc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.common.utils.StreamUtils;
import com.huawei.hms.mlkit.common.ha.HianalyticsLog;
import com.huawei.hms.mlkit.common.ha.HianalyticsLogProvider;
import com.huawei.hms.mlkit.dsc.common.DscFrameParcel;
import com.huawei.hms.mlkit.dsc.common.DscOptionsParcel;
import com.huawei.hms.mlkit.dsc.common.DscParcel;
import com.huawei.hms.mlkit.dsc.common.IRemoteDscDelegate;

import java.io.IOException;
import java.io.InputStream;

public class DocumentSkewCorrectionImpl extends IRemoteDscDelegate.Stub {

    /**
     * Single shared delegate handed out by DocumentSkewCorrectionCreator for every request.
     */
    public static volatile DocumentSkewCorrectionImpl instance = new DocumentSkewCorrectionImpl();

    private static final String TAG = "DocumentSkewCorrectionImpl";

    private static final String APIName = "MLKitDsc";

    public Context context = null;

    public HianalyticsLogProvider hianalyticsLogProvider = null;

    public HianalyticsLog hianalyticsLog = null;

    /**
     * Replaces both analytics fields with a fresh record for this call; the logEnd calls in detect
     * close the record made here.
     */
    public final void initHaLog(Context context, Bundle bundle) {
        hianalyticsLogProvider = HianalyticsLogProvider.getInstance();
        hianalyticsLog = hianalyticsLogProvider.logBegin(context, bundle).setApiName(APIName)
            .setModuleName(APIName)
            .setApkVersion("3.7.0.301");
    }

    @Override
    public int initialize(IObjectWrapper objWrapper, DscOptionsParcel mlDocumentRefineOptionsParcel)
        throws RemoteException {
        HianalyticsLogProvider.getInstance().initTimer(APIName);

        context = (Context) ObjectWrapper.unwrap(objWrapper);
        Bundle executionOptions = mlDocumentRefineOptionsParcel.bundle;

        // Without a bundle no analytics record is started, and the fields keep whatever they held
        // before.
        if (executionOptions != null) {
            initHaLog(context, executionOptions);
        }

        // A failure reading the model or creating the native instance is only logged; initialize
        // returns 0 either way.
        try {
            byte[] ms_ = readAsset(context, "HW_Doc_256.ms");
            // The model bytes and their length go to the native side with a cpu argument of 2; an
            // unreadable asset arrives as an empty array of length 0.
            int cpuType = DocumentSkewCorrectionJNI.createInstance(ms_, ms_.length, 2);
            SmartLog.i(APIName, "cputype: " + cpuType);
        } catch (Exception e) {
            SmartLog.i(APIName, "initialize exception" + e.getMessage());
        }
        SmartLog.i(TAG,
            "initialize|[huawei_module_mlkit_dsc]|[30700301]");
        return 0;
    }

    @Override
    public DscParcel detect(Bundle bundle, DscFrameParcel dscFrameParcel, DscOptionsParcel dscOptionsParcel)
        throws RemoteException {
        // A null bundle or frame is rejected with a RemoteException before any analytics or native
        // work.
        if (bundle == null) {
            SmartLog.e(TAG, "Argument:bundle is null");
            throw new RemoteException("Argument: bundle must be mandatory");
        }
        if (dscFrameParcel == null) {
            SmartLog.e(TAG, "Argument:frame is null");
            throw new RemoteException("Argument: frame must be mandatory");
        }

        initHaLog(context, dscOptionsParcel.bundle);
        SmartLog.i(TAG, "startTime = " + System.currentTimeMillis());

        DscParcel resultParcel;
        //true,进行边框识别
        if (dscFrameParcel.isTextDetect()) {
            SmartLog.i(TAG, "find borders");
            resultParcel = new DscParcel();
            // Filled by the native call as four x,y pairs in the order left-top, right-top,
            // left-bottom, right-bottom; e.g. {10,20,...} gives a left-top of (10,20).
            int[] rects = new int[8];
            int width = dscFrameParcel.getWidth();
            int height = dscFrameParcel.getHeight();
            boolean ret = DocumentSkewCorrectionJNI.findBorders(dscFrameParcel.getBitmap(), width, height, rects);
            // Corners are copied only when findBorders returns true; on false only code -1 is set.
            if (ret) {
                SmartLog.i(TAG, "find borders succeed!");
                resultParcel.setLeftTop(new Point(rects[0], rects[1]));
                resultParcel.setRightTop(new Point(rects[2], rects[3]));
                resultParcel.setLeftBottom(new Point(rects[4], rects[5]));
                resultParcel.setRightBottom(new Point(rects[6], rects[7]));
                resultParcel.setResultCode(0);
            } else {
                SmartLog.e(TAG, "find borders failed!");
                resultParcel.setResultCode(-1);
            }
            hianalyticsLogProvider.logEnd(hianalyticsLog);
            SmartLog.i(TAG, "find borders endTime = " + System.currentTimeMillis());
            return resultParcel;
        } else { //false,输入四个点校正
            SmartLog.i(TAG, "refine image");
            // Flattened in the same corner and x,y order that findBorders fills.
            int[] points =
                {
                    dscFrameParcel.getLeftTop().x, dscFrameParcel.getLeftTop().y,
                    dscFrameParcel.getRightTop().x, dscFrameParcel.getRightTop().y,
                    dscFrameParcel.getLeftBottom().x, dscFrameParcel.getLeftBottom().y,
                    dscFrameParcel.getRightBottom().x, dscFrameParcel.getRightBottom().y
                };
            int width = dscFrameParcel.getWidth();
            int height = dscFrameParcel.getHeight();
            Bitmap bit_output =
                DocumentSkewCorrectionJNI.refineImage(points, dscFrameParcel.getBitmap(), width, height);
            resultParcel = new DscParcel();
            // A null bitmap from the native call counts as failure; the output bitmap is attached
            // only on success.
            if (bit_output == null) {
                SmartLog.e(TAG, "refine image failed! ");
                resultParcel.setResultCode(-1);
            } else {
                SmartLog.i(TAG, "refine image succeed! ");
                resultParcel.setResultCode(0);
                resultParcel.setBitmap(bit_output);
            }
            hianalyticsLogProvider.logEnd(hianalyticsLog);
            SmartLog.i(TAG, "refine image endTime = " + System.currentTimeMillis());
            return resultParcel;
        }
    }

    @Override
    public int destroy() throws RemoteException {
        // Reports and cancels the timer started in initialize, then frees the native instance; the
        // native code is only logged and destroy returns 0.
        HianalyticsLogProvider.getInstance().reportAndCancelTimer(APIName);
        int code = DocumentSkewCorrectionJNI.destroyInstance();
        SmartLog.i(APIName, "destroy code:" + code);
        return 0;
    }

    // 读入assets中的模型文件
    public byte[] readAsset(Context context, String file) {
        // Sizes the buffer by available() and fills it with one read, returning it when at least
        // one byte arrived and an empty array otherwise.
        InputStream mfile = null;
        try {
            mfile = context.getAssets().open(file);
            byte[] imageContent = new byte[mfile.available()];
            int readCount = mfile.read(imageContent);
            if (readCount > 0) {
                return imageContent;
            } else {
                return new byte[0];
            }
        } catch (IOException e) {
            // A missing or unreadable asset is logged and falls through to the empty-array return
            // below.
            SmartLog.e(APIName, "Load model error with IOException.");
        } finally {
            if (mfile != null) {
                StreamUtils.closeStreams(mfile);
            }
        }
        return new byte[0];
    }


}
