/*
 * Static native entry points into the mldocrefine library, which the static block loads once when
 * the class initializes; a load failure is logged rather than thrown, so the error would surface
 * at the first native call instead.
 */
package com.huawei.hms.mlkit.dsc;

import android.graphics.Bitmap;

import com.huawei.hms.ml.common.utils.SmartLog;

public class DocumentSkewCorrectionJNI {
    public static final String TAG = "DocumentSkewCorrectionJNI";

    static {
        try {
            System.loadLibrary("mldocrefine");
        } catch (UnsatisfiedLinkError e) {
            SmartLog.e(TAG, "load mldocrefine.so failed:  " + e.getMessage());
        }
    }

    public static native int createInstance(byte[] model, int modelLength, int cpu);

    public static native int destroyInstance();

    /**
     * The caller passes an eight-element array and reads it back as four x,y corner pairs when the
     * call returns true.
     */
    public static native boolean findBorders(Bitmap bitmap_in, int width, int height, int[] rect);

    public static native Bitmap refineImage(int[] roi, Bitmap bitmap_in, int width, int height);
}
