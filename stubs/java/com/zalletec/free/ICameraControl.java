// Stand-in for the vendor "camerav3" camera plug-in (com.zalletec.free, served by no registry), written from CpComponent's calls.
package com.zalletec.free;

import android.hardware.Camera;

import java.io.File;
import java.util.List;

/**
 * 相机控制接口
 */
public interface ICameraControl {

    interface OnDetectPictureCallback {
        int onDetect(byte[] data, int rotation);
    }

    List<Camera.Size> getCustomOptSize(int cameraId);

    List<Camera.Size> getCustomPicSize(int cameraId);

    List<Camera.Size> getCustomVideoSize(int cameraId);

    void openCamera(int cameraId);

    Camera getCamera();

    void setCustomRotation(int rotation);

    void setCustomOptSize(Camera.Size size);

    void setCustomPicSize(Camera.Size size);

    void setCustomVideoSize(Camera.Size size);

    void setCustomBitRate(int bitRate);

    void initCamera();

    void setScaleHeight(int scaleHeight);

    void setScaleWidth(int scaleWidth);

    void setDetectCallback(OnDetectPictureCallback callback);

    void reSetPreviewSize();

    Camera.Parameters geCameraParameters();

    int getCameraId();

    void setZoom(int val);

    void autoFocus();

    void satrtAutoFocus();

    void cancelAutoFocus();

    boolean hasProfile(int profile);

    boolean startRecord(int orientation, int profile, File file, Camera1Control.OnRecordFinishListener listener);

    void stopRecord();
}
