// Stand-in for the vendor "camerav3" camera plug-in (com.zalletec.free, served by no registry), written from CpComponent's calls.
package com.zalletec.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 相机预览视图：持有 Camera1Control，负责拍照、裁剪、切换与参数设置
 */
public class CameraView extends FrameLayout {
    private static final String TAG = "CameraView";

    public interface OnTakePictureCallback {
        void onPictureTaken(Bitmap bitmap);
    }

    /** 额外的图片旋转角度（0/90/180/270） */
    public int imgOrientaion = 0;

    private final Camera1Control cameraControl = new Camera1Control();

    public CameraView(Context context) {
        super(context);
    }

    public ICameraControl getCameraControl() {
        return cameraControl;
    }

    public void start() {
        cameraControl.initCamera();
    }

    public void stop() {
        cameraControl.stopRecord();
        cameraControl.release();
    }

    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        switchCamera(count == 0 ? 0 : (cameraControl.getCameraId() + 1) % count);
    }

    public void switchCamera(int cameraId) {
        cameraControl.openCamera(cameraId);
        cameraControl.initCamera();
    }

    /** 切换到后置（true）或前置（false）摄像头 */
    public void setIsBack(Boolean isBack) {
        int facing = Boolean.TRUE.equals(isBack) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                switchCamera(i);
                return;
            }
        }
    }

    public void setExposureCompensation(int val) {
        Camera camera = cameraControl.getCamera();
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        p.setExposureCompensation(Math.max(p.getMinExposureCompensation(), Math.min(p.getMaxExposureCompensation(), val)));
        camera.setParameters(p);
    }

    public JSONObject getExposureCompensationVal() {
        JSONObject o = new JSONObject();
        Camera camera = cameraControl.getCamera();
        if (camera == null) return o;
        Camera.Parameters p = camera.getParameters();
        o.put("value", p.getExposureCompensation());
        o.put("min", p.getMinExposureCompensation());
        o.put("max", p.getMaxExposureCompensation());
        o.put("step", p.getExposureCompensationStep());
        return o;
    }

    public void setFlashMode(Boolean on) {
        Camera camera = cameraControl.getCamera();
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        String mode = Boolean.TRUE.equals(on) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = p.getSupportedFlashModes();
        if (modes == null || modes.contains(mode)) {
            p.setFlashMode(mode);
            camera.setParameters(p);
        }
    }

    /**
     * 旋转 orientation 度后裁剪：crop 为百分比 [left, top, width, height]，cropPx 为像素 [left, top, width, height]；
     * width > 0 时按宽度等比缩放
     */
    public Bitmap crop2(Bitmap source, int orientation, int width, JSONArray crop, JSONArray cropPx) {
        if (source == null) return null;
        Bitmap bitmap = source;
        int degrees = (orientation + imgOrientaion) % 360;
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int x = 0, y = 0, cw = w, ch = h;
        if (cropPx != null && cropPx.size() == 4) {
            x = cropPx.getIntValue(0); y = cropPx.getIntValue(1); cw = cropPx.getIntValue(2); ch = cropPx.getIntValue(3);
        } else if (crop != null && crop.size() == 4) {
            x = Math.round(w * crop.getFloatValue(0) / 100); y = Math.round(h * crop.getFloatValue(1) / 100);
            cw = Math.round(w * crop.getFloatValue(2) / 100); ch = Math.round(h * crop.getFloatValue(3) / 100);
        }
        x = Math.max(0, Math.min(x, w - 1));
        y = Math.max(0, Math.min(y, h - 1));
        cw = Math.max(1, Math.min(cw, w - x));
        ch = Math.max(1, Math.min(ch, h - y));
        if (x != 0 || y != 0 || cw != w || ch != h) {
            bitmap = Bitmap.createBitmap(bitmap, x, y, cw, ch);
        }
        if (width > 0 && width != bitmap.getWidth()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        }
        return bitmap;
    }

    public void takePicture(final int width, final int quality, final File file, final JSONArray crop, final JSONArray cropPx,
                            final OnTakePictureCallback callback) {
        final Camera camera = cameraControl.getCamera();
        if (camera == null) {
            Log.e(TAG, "takePicture: camera not opened");
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                try {
                    camera.startPreview();
                } catch (RuntimeException e) {
                    Log.e(TAG, "restart preview: " + e.getMessage());
                }
                Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (picture == null) {
                    Log.e(TAG, "takePicture: no picture data");
                    return;
                }
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraControl.getCameraId(), info);
                Bitmap result = crop2(picture, info.orientation, width, crop, cropPx);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    result.compress(Bitmap.CompressFormat.JPEG, quality, out);
                } catch (Exception e) {
                    Log.e(TAG, "save picture: " + e.getMessage());
                }
                callback.onPictureTaken(result);
            }
        });
    }
}
