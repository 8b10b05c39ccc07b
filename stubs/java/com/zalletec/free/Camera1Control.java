// Stand-in for the vendor "camerav3" camera plug-in (com.zalletec.free, served by no registry), written from CpComponent's calls.
package com.zalletec.free;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * 基于 android.hardware.Camera 的相机控制
 */
public class Camera1Control implements ICameraControl {
    private static final String TAG = "Camera1Control";

    public interface OnRecordFinishListener {
        void onRecordFinish(String path);
    }

    private Camera camera;
    private int cameraId = 0;
    private int customRotation = -1;
    private Camera.Size customOptSize;
    private Camera.Size customPicSize;
    private Camera.Size customVideoSize;
    private int customBitRate = -1;
    private int scaleHeight = 16;
    private int scaleWidth = 9;
    private OnDetectPictureCallback detectCallback;
    private MediaRecorder recorder;
    private File recordFile;
    private OnRecordFinishListener recordListener;
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(10);

    private Camera.Parameters parametersOf(int id) {
        if (camera != null && id == cameraId) {
            return camera.getParameters();
        }
        Camera c = Camera.open(id);
        try {
            return c.getParameters();
        } finally {
            c.release();
        }
    }

    @Override
    public List<Camera.Size> getCustomOptSize(int cameraId) {
        return parametersOf(cameraId).getSupportedPreviewSizes();
    }

    @Override
    public List<Camera.Size> getCustomPicSize(int cameraId) {
        return parametersOf(cameraId).getSupportedPictureSizes();
    }

    @Override
    public List<Camera.Size> getCustomVideoSize(int cameraId) {
        List<Camera.Size> sizes = parametersOf(cameraId).getSupportedVideoSizes();
        return sizes != null ? sizes : parametersOf(cameraId).getSupportedPreviewSizes();
    }

    @Override
    public void openCamera(int cameraId) {
        release();
        try {
            camera = Camera.open(cameraId);
            this.cameraId = cameraId;
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + cameraId + " failed: " + e.getMessage());
            camera = null;
        }
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public void setCustomRotation(int rotation) {
        customRotation = rotation;
    }

    @Override
    public void setCustomOptSize(Camera.Size size) {
        customOptSize = size;
    }

    @Override
    public void setCustomPicSize(Camera.Size size) {
        customPicSize = size;
    }

    @Override
    public void setCustomVideoSize(Camera.Size size) {
        customVideoSize = size;
    }

    @Override
    public void setCustomBitRate(int bitRate) {
        customBitRate = bitRate;
    }

    /** 取最接近比例 scaleHeight:scaleWidth 且面积最大的尺寸 */
    private Camera.Size best(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) return null;
        float want = (float) scaleHeight / scaleWidth;
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            float r = (float) Math.max(s.width, s.height) / Math.min(s.width, s.height);
            if (best == null) { best = s; continue; }
            float rb = (float) Math.max(best.width, best.height) / Math.min(best.width, best.height);
            if (Math.abs(r - want) < Math.abs(rb - want)
                    || (Math.abs(r - want) == Math.abs(rb - want) && s.width * s.height > best.width * best.height)) {
                best = s;
            }
        }
        return best;
    }

    private int displayRotation() {
        if (customRotation >= 0) return customRotation;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360 : info.orientation;
    }

    @Override
    public void initCamera() {
        if (camera == null) openCamera(cameraId);
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        Camera.Size preview = customOptSize != null ? customOptSize : best(p.getSupportedPreviewSizes());
        if (preview != null) p.setPreviewSize(preview.width, preview.height);
        Camera.Size picture = customPicSize != null ? customPicSize : best(p.getSupportedPictureSizes());
        if (picture != null) p.setPictureSize(picture.width, picture.height);
        camera.setParameters(p);
        camera.setDisplayOrientation(displayRotation());
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (Exception e) {
            Log.e(TAG, "setPreviewTexture: " + e.getMessage());
        }
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                OnDetectPictureCallback cb = detectCallback;
                if (cb != null && data != null) cb.onDetect(data, displayRotation());
            }
        });
        camera.startPreview();
    }

    @Override
    public void setScaleHeight(int scaleHeight) {
        this.scaleHeight = scaleHeight;
    }

    @Override
    public void setScaleWidth(int scaleWidth) {
        this.scaleWidth = scaleWidth;
    }

    @Override
    public void setDetectCallback(OnDetectPictureCallback callback) {
        detectCallback = callback;
    }

    @Override
    public void reSetPreviewSize() {
        if (camera == null) return;
        camera.stopPreview();
        initCamera();
    }

    @Override
    public Camera.Parameters geCameraParameters() {
        return camera != null ? camera.getParameters() : null;
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    /** val: 0..99 映射到 0..maxZoom */
    @Override
    public void setZoom(int val) {
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        if (!p.isZoomSupported()) return;
        p.setZoom(p.getMaxZoom() * val / 99);
        camera.setParameters(p);
    }

    @Override
    public void autoFocus() {
        if (camera == null) return;
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera c) {
                Log.i(TAG, "autoFocus " + success);
            }
        });
    }

    @Override
    public void satrtAutoFocus() {
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        List<String> modes = p.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(p);
        } else {
            autoFocus();
        }
    }

    @Override
    public void cancelAutoFocus() {
        if (camera != null) camera.cancelAutoFocus();
    }

    @Override
    public boolean hasProfile(int profile) {
        return CamcorderProfile.hasProfile(cameraId, profile);
    }

    @Override
    public boolean startRecord(int orientation, int profile, File file, OnRecordFinishListener listener) {
        if (recorder != null || camera == null) return false;
        try {
            camera.unlock();
            MediaRecorder r = new MediaRecorder();
            r.setCamera(camera);
            r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            r.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            CamcorderProfile cp = CamcorderProfile.get(cameraId, profile);
            if (customVideoSize != null) {
                cp.videoFrameWidth = customVideoSize.width;
                cp.videoFrameHeight = customVideoSize.height;
            }
            if (customBitRate > 0) cp.videoBitRate = customBitRate;
            r.setProfile(cp);
            r.setOrientationHint(orientation);
            r.setOutputFile(file.getAbsolutePath());
            r.prepare();
            r.start();
            recorder = r;
            recordFile = file;
            recordListener = listener;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startRecord: " + e.getMessage());
            camera.lock();
            return false;
        }
    }

    @Override
    public void stopRecord() {
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecord: " + e.getMessage());
        }
        recorder.release();
        recorder = null;
        if (camera != null) camera.lock();
        if (recordListener != null) recordListener.onRecordFinish(recordFile.getAbsolutePath());
    }

    void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
