/*
 * Exposes a Camera1-based preview view to a uni-app page as a component whose JS-callable methods
 * query camera sizes, request permissions, configure and start the preview, take photos, deliver
 * single preview frames or sampled pixel colors, and record video. initComponentHostView creates
 * the CameraView that every other method reaches, mostly through its camera control. A typical
 * order is openCamera, then setCameraConfigAndStart, then start; after that, takePhoto,
 * getFrameData and startRecord operate on the running camera. The noPermissions flag gates
 * openCamera and start, so the permission request runs until a grant is seen. Frame listening and
 * color sampling share the control's single detect callback, and replies are JSON objects with a
 * code field that is 200 on success.
 */
package com.zalletec.free;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalletec.free.util.DefaultDialog;
import com.zalletec.free.util.ImageUtil;
import com.zalletec.free.util.NV21ToBitmap;
import com.zalletec.free.util.PermissionUtils;
import com.zalletec.free.util.constant.PermissionConstants;
import com.zalletec.plugin.camerav3.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CpComponent extends UniComponent<CameraView> {

    /**
     * Created once in initComponentHostView; every JS method dereferences it and assumes the host
     * view already exists.
     */
    private CameraView customCamera;

    private Boolean isFile = false;//返回文件 默认是false返回base64

    private int picWidth = 300;//拍照完等比缩放

    private int picQuality = 90;//拍照质量

    /**
     * The file chosen by the latest takePhoto, kept in a field so the photo callback can read its
     * path after takePicture has returned.
     */
    private File newFile = null;

    /**
     * Starts true so the first openCamera or start call requests permissions; once a grant sets it
     * false, both calls skip the request.
     */
    private boolean noPermissions = true;

    /**
     * Holds the audio-permission choice from the latest openCamera or start call that went through
     * a permission request.
     */
    private boolean noRecordPermissions = false;

    /**
     * Toggled by getColor: true while color sampling owns the detect callback; setIsbackCamera
     * resets it.
     */
    private boolean isGetColor = false;

    /**
     * True between startFrameListen and stopFrameListen; getFrameData refuses requests while it is
     * false.
     */
    private boolean isGetFrame = false;

    /**
     * Callback of the pending getFrameData request; it is invoked once and not kept alive, so each
     * frame needs a new request.
     */
    private UniJSCallback frameCallback = null;

    /**
     * Set only by stopRecord, so the recorded file path goes to the stopRecord caller rather than
     * the startRecord caller.
     */
    private UniJSCallback videoCallback = null;

    /**
     * Context captured in initComponentHostView, used for NV21 conversion, choosing save files and
     * building the settings dialog.
     */
    private Context curContext;

    /**
     * One-shot flag: getFrameData raises it and the frame listener clears it before encoding, so
     * each request yields at most one frame.
     */
    private boolean isFrameCallback = false;

    /**
     * JPEG quality for delivered frames, set on each getFrameData call; 100 when the request omits
     * it.
     */
    private int frameQuality = 100;

    /**
     * Target width handed to crop2 for frames; 0 when the request gives none.
     */
    private int frameWidth = 0;

    /**
     * Four-element crop array for frames, or an empty array when the request gave no valid one.
     */
    private JSONArray frameCropOption = new JSONArray();

    /**
     * Four-element pixel crop array; both getFrameData and takePhoto write it, each call replacing
     * the previous value.
     */
    private JSONArray frameCropPxOption = new JSONArray();

    /**
     * Four-element crop array for photos, replaced on every takePhoto through setCropOption.
     */
    private JSONArray cropOption = new JSONArray();

    public CpComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected CameraView initComponentHostView(Context context) {
        curContext = context;
        customCamera = new CameraView(context);
        return customCamera;
    }

    /**
     * Lists every camera by index, reusing one CameraInfo object for each lookup; its values are
     * copied into a fresh JSON object per camera, so entries do not share state. facing follows
     * Camera.CameraInfo's constants (0 back, 1 front) and orientation is in degrees; an entry's
     * position in the array is the cameraId the other methods accept.
     */
    @UniJSMethod
    public void getCamerasInfo(UniJSCallback jsCallback) {
        JSONArray jsonArray = new JSONArray();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("facing", cameraInfo.facing);
            jsonObject.put("orientation", cameraInfo.orientation);
            jsonArray.add(jsonObject);

        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 200);
        jsonObject.put("data", jsonArray);
        jsCallback.invoke(jsonObject);
    }

    /**
     * Returns the preview sizes the camera control reports for the given camera, defaulting to
     * camera 0. A null list yields an empty data array, and the code is 200 either way. An entry
     * can be passed back as customOptSize in setCameraConfigAndStart.
     */
    @UniJSMethod
    public void getCustomOptSize(JSONObject options,UniJSCallback jsCallback) {
        int cameraId = 0;
        if (options.containsKey("cameraId")) {
            cameraId = options.getIntValue("cameraId");
        }
        JSONArray jsonArray = new JSONArray();
        List<Camera.Size> customOptSize = customCamera.getCameraControl().getCustomOptSize(cameraId);
        if(customOptSize != null) {
            for (Camera.Size size : customOptSize) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("width", size.width);
                jsonObject.put("height", size.height);
                jsonArray.add(jsonObject);
            }
        }

        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("code", 200);
        jsonObject2.put("data", jsonArray);
        jsCallback.invoke(jsonObject2);
    }

    /**
     * Same shape as getCustomOptSize, but for picture sizes; an entry can be passed back as
     * customPicSize.
     */
    @UniJSMethod
    public void getCustomPicSize(JSONObject options,UniJSCallback jsCallback) {
        int cameraId = 0;
        if (options.containsKey("cameraId")) {
            cameraId = options.getIntValue("cameraId");
        }
        JSONArray jsonArray = new JSONArray();
        List<Camera.Size> customPicSize = customCamera.getCameraControl().getCustomPicSize(cameraId);
        if(customPicSize != null) {
            for (Camera.Size size : customPicSize) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("width", size.width);
                jsonObject.put("height", size.height);
                jsonArray.add(jsonObject);
            }
        }

        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("code", 200);
        jsonObject2.put("data", jsonArray);
        jsCallback.invoke(jsonObject2);
    }

    /**
     * Same shape again for video sizes, whose entries match the customVideoSize option.
     */
    @UniJSMethod
    public void getCustomVideoSize(JSONObject options,UniJSCallback jsCallback) {
        int cameraId = 0;
        if (options.containsKey("cameraId")) {
            cameraId = options.getIntValue("cameraId");
        }
        JSONArray jsonArray = new JSONArray();
        List<Camera.Size> customVideoSize = customCamera.getCameraControl().getCustomVideoSize(cameraId);

        if(customVideoSize != null) {
            for (Camera.Size size : customVideoSize) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("width", size.width);
                jsonObject.put("height", size.height);
                jsonArray.add(jsonObject);
            }
        }

        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("code", 200);
        jsonObject2.put("data", jsonArray);
        jsCallback.invoke(jsonObject2);
    }

    /**
     * Opens the chosen camera once permissions are known to be granted, and otherwise requests
     * them first. On a grant, the method calls itself with the same options and callback. Because
     * noPermissions is now false, that second pass opens the camera and reports 200, or 201 when
     * the control still holds no Camera afterwards.
     */
    @UniJSMethod
    public void openCamera(JSONObject options,UniJSCallback jsCallback){
        int cameraId = 0;
        if (options.containsKey("cameraId")) {
            cameraId = options.getIntValue("cameraId");
        }

        if(options.containsKey("hasRecord")){
            options.getBooleanValue("hasRecord");
        }

        if(!noPermissions){

            customCamera.getCameraControl().openCamera(cameraId);


            JSONObject jsonObject = new JSONObject();
            // Success is judged by whether the control holds a Camera object after openCamera,
            // since openCamera returns nothing.
            if (customCamera.getCameraControl().getCamera() != null) {
                jsonObject.put("code", 200);
                jsonObject.put("msg", "相机启动完成");
            } else {
                jsonObject.put("code", 201);
                jsonObject.put("msg", "相机启动失败");
            }


            if(jsCallback != null){
                jsCallback.invoke(jsonObject);
            }
        }else{

            // Both flags default when absent: showSetting to true and noRecordPermissions to
            // false. By default, then, the camera permission group is requested rather than the
            // camera permission alone. Declaring them final lets the anonymous callbacks read
            // them.
            final Boolean showSetting = options.containsKey("showSetting") ? options.getBooleanValue("showSetting") : true;
            final boolean noRecordPermissions = options.containsKey("noRecordPermissions") ? options.getBooleanValue("noRecordPermissions") : false;

            this.noRecordPermissions = noRecordPermissions;

            String[] permissions;
            if(noRecordPermissions){
                permissions =PermissionConstants.getPermissions(Manifest.permission.CAMERA);
            }else{
                permissions =PermissionConstants.getPermissions(Manifest.permission_group.CAMERA);
            }

            PermissionUtils.permission(permissions)
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            noPermissions = false;
                            openCamera(options,jsCallback);
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            // The reply is always 401 here; only a permanent denial also shows the
                            // settings dialog, and only when showSetting is true.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 401);
                            jsonObject.put("message", "照相机权限获取失败");
                            if (permissionsDeniedForever.size() >= 1) {
                                noPermissions = true;
                                if (showSetting) {
                                    showOpenSetting();
                                }
                            }
                            if(jsCallback != null){
                                jsCallback.invoke(jsonObject);
                            }

                        }
                    })
                    .theme(new PermissionUtils.ThemeCallback() {
                        @Override
                        public void onActivityCreate(Activity activity) {
                        }
                    })
                    .request();
        }
    }

    /**
     * Applies size, rotation and bit rate settings to the camera opened by openCamera, then calls
     * initCamera; with no open camera it replies 201 and changes nothing. Any option that is
     * absent or incomplete resets its setting to null or -1, so nothing from an earlier call
     * carries over. For example, {customPicSize:{width:1920,height:1080}} sets the picture size
     * and clears the preview size, video size, rotation and bit rate.
     */
    @UniJSMethod
    public void setCameraConfigAndStart(JSONObject options,UniJSCallback jsCallback) {
        if(customCamera.getCameraControl().getCamera() == null){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 201);
            jsonObject.put("msg", "未打开指定相机");
            jsCallback.invoke(jsonObject);
            return;
        }

        if(options.containsKey("customRotation")){
            customCamera.getCameraControl().setCustomRotation(options.getIntValue("customRotation"));
        }else{
            customCamera.getCameraControl().setCustomRotation(-1);
        }

        if (options.containsKey("customOptSize")) {
            JSONObject jsonObject = options.getJSONObject("customOptSize");
            if(jsonObject.containsKey("height") && jsonObject.containsKey("width")){
                int width = jsonObject.getIntValue("width");
                int height = jsonObject.getIntValue("height");
                // Camera.Size is an inner class, so it is built through the open Camera instance;
                // a size object lacking either width or height is treated like an absent one.
                Camera.Size selectSize = customCamera.getCameraControl().getCamera().new Size(width,height);
                customCamera.getCameraControl().setCustomOptSize(selectSize);
            }else{
                customCamera.getCameraControl().setCustomOptSize(null);
            }
        }else{
            customCamera.getCameraControl().setCustomOptSize(null);
        }

        if (options.containsKey("customPicSize")) {
            JSONObject jsonObject = options.getJSONObject("customPicSize");
            if(jsonObject.containsKey("height") && jsonObject.containsKey("width")){
                int width = jsonObject.getIntValue("width");
                int height = jsonObject.getIntValue("height");
                Camera.Size selectSize = customCamera.getCameraControl().getCamera().new Size(width,height);
                customCamera.getCameraControl().setCustomPicSize(selectSize);
            }else{
                customCamera.getCameraControl().setCustomPicSize(null);
            }

        }else{
            customCamera.getCameraControl().setCustomPicSize(null);
        }

        if (options.containsKey("customVideoSize")) {
            JSONObject jsonObject = options.getJSONObject("customVideoSize");
            if(jsonObject.containsKey("height") && jsonObject.containsKey("width")){
                int width = jsonObject.getIntValue("width");
                int height = jsonObject.getIntValue("height");
                Camera.Size selectSize = customCamera.getCameraControl().getCamera().new Size(width,height);
                customCamera.getCameraControl().setCustomVideoSize(selectSize);
            }else{
                customCamera.getCameraControl().setCustomVideoSize(null);
            }
        }else{
            customCamera.getCameraControl().setCustomVideoSize(null);
        }

        if (options.containsKey("customBitRate")) {
            int customBitRate = options.getIntValue("customBitRate");
            customCamera.getCameraControl().setCustomBitRate(customBitRate);
        }else{
            customCamera.getCameraControl().setCustomBitRate(-1);
        }

        // initCamera runs only after every setter so that it sees this call's values.
        customCamera.getCameraControl().initCamera();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 200);
        jsonObject.put("msg", "设置并完成启动成功");
        if(jsCallback != null){
            jsCallback.invoke(jsonObject);
        }
    }

    /**
     * Sets the preview aspect ratio and starts the preview, requesting permissions first if they
     * have not been granted. The ratio is stored height first: "4:3" sets 4 and 3, "1:1" sets 1
     * and 1, and any other or missing value falls back to 16 and 9. Unlike openCamera, this path
     * defaults noRecordPermissions to true, so it asks for the camera permission alone unless the
     * caller opts in to audio.
     */
    @UniJSMethod
    public void start(JSONObject options,UniJSCallback jsCallback) {

        if (options.containsKey("scale")) {
            if ("4:3".equals(options.getString("scale"))) {
                customCamera.getCameraControl().setScaleHeight(4);
                customCamera.getCameraControl().setScaleWidth(3);
            } else if ("1:1".equals(options.getString("scale"))) {
                customCamera.getCameraControl().setScaleHeight(1);
                customCamera.getCameraControl().setScaleWidth(1);
            } else {
                customCamera.getCameraControl().setScaleHeight(16);
                customCamera.getCameraControl().setScaleWidth(9);
            }
        } else {
            customCamera.getCameraControl().setScaleHeight(16);
            customCamera.getCameraControl().setScaleWidth(9);
        }

        if(!noPermissions){
            customCamera.start();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 200);
            jsonObject.put("message", "启动成功");
            if(jsCallback != null){
                jsCallback.invoke(jsonObject);
            }
        }else{
            final Boolean showSetting = options.containsKey("showSetting") ? options.getBooleanValue("showSetting") : true;
            final boolean noRecordPermissions = options.containsKey("noRecordPermissions") ? options.getBooleanValue("noRecordPermissions") : true;

            this.noRecordPermissions = noRecordPermissions;

            // noRecordPermissions chooses between these arrays: true asks for CAMERA only, false
            // asks for RECORD_AUDIO as well.
            String[] permissionsArray = {Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO};
            String[] cameraPermission = {Manifest.permission.CAMERA};
            // This path requests through XXPermissions with the SDK instance context, not the
            // PermissionUtils helper that openCamera uses.
            XXPermissions.with(mUniSDKInstance.getContext())
                    .permission(noRecordPermissions ? cameraPermission : permissionsArray)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            // XXPermissions reports a partial grant with all set to false; that
                            // case is handled like a permanent denial, marking permissions missing
                            // and possibly opening the settings dialog.
                            if (!all) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 401);
                                jsonObject.put("message", "照相机权限获取失败");
                                noPermissions = true;
                                if (showSetting) {
                                    showOpenSetting();
                                }
                                if(jsCallback != null){
                                    jsCallback.invoke(jsonObject);
                                }
                            } else {
                                noPermissions = false;
                                customCamera.start();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 200);
                                jsonObject.put("message", "启动成功");
                                if(jsCallback != null){
                                    jsCallback.invoke(jsonObject);
                                }
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            // A permanent denial marks permissions missing and may show the
                            // settings dialog. A plain denial only replies 401, and the callback
                            // is skipped when it is null; noPermissions stays true, so the next
                            // start asks again.
                            if (never) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 401);
                                jsonObject.put("message", "照相机权限获取失败");
                                noPermissions = true;
                                if (showSetting) {
                                    showOpenSetting();
                                }
                                if(jsCallback != null){
                                    jsCallback.invoke(jsonObject);
                                }
                            } else if (jsCallback != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 401);
                                jsonObject.put("message", "照相机权限获取失败");
                                jsCallback.invoke(jsonObject);
                            }
                        }
                    });
        }

    }

    @UniJSMethod
    public void stop() {
        customCamera.stop();
    }

    /**
     * takePhoto rewrites this field and the two below from its own options or defaults before
     * shooting, so a value set here is replaced by the next takePhoto.
     */
    @UniJSMethod
    public void setQuality(int quality) {
        picQuality = quality;
    }

    @UniJSMethod
    public void setWidth(int width) {
        picWidth = width;
    }

    @UniJSMethod
    public void setReturnFile(Boolean fileStatus) {
        isFile = fileStatus;
    }

    /**
     * The reply is 200 regardless, since the switch reports no result.
     */
    @UniJSMethod
    public void switchCamera(UniJSCallback jsCallback) {
        JSONObject jsonObject = new JSONObject();
        customCamera.switchCamera();
        jsonObject.put("msg", "成功");
        jsonObject.put("code", 200);
        if (jsCallback != null) {
            jsCallback.invoke(jsonObject);
        }
    }

    @UniJSMethod
    public void switchCameraById(JSONObject jsonObject, UniJSCallback jsCallback) {
        // A missing "id" reads as 0 through fastjson's getIntValue, selecting the first camera.
        int cameraId = jsonObject.getIntValue("id");
        JSONObject jsonObject2 = new JSONObject();
        customCamera.switchCamera(cameraId);
        jsonObject2.put("msg", "成功");
        jsonObject2.put("code", 200);
        if (jsCallback != null) {
            jsCallback.invoke(jsonObject2);
        }
    }

    /**
     * Clamps the value to the range -12..12 before passing it to the view; for example, 15 becomes
     * 12 and -20 becomes -12.
     */
    @UniJSMethod
    public void setExposureCompensation(int val) {
        if (val >= 12) {
            val = 12;
        }

        if (val <= -12) {
            val = -12;
        }
        customCamera.setExposureCompensation(val);
    }

    @UniJSMethod
    public void getExposureCompensationVal(UniJSCallback jsCallback) {
        // Whatever JSON the view returns is wrapped under data with code 200.
        JSONObject jsonObject = customCamera.getExposureCompensationVal();
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("data", jsonObject);
        jsonObject2.put("code", 200);
        if (jsCallback != null) {
            jsCallback.invoke(jsonObject2);
        }
    }

    @UniJSMethod
    public void setIsbackCamera(Boolean isBack) {
        // Changing cameras clears color sampling and whatever detect callback is installed, so a
        // running getColor or frame listener stops receiving frames.
        isGetColor = false;
        customCamera.getCameraControl().setDetectCallback(null);
        customCamera.setIsBack(isBack);
    }

    @UniJSMethod
    public void reSetPreviewSize(Boolean flashOn) {
        customCamera.getCameraControl().reSetPreviewSize();
    }

    @UniJSMethod
    public void setImgOrientaion(int orientaion) {
        customCamera.imgOrientaion = orientaion;
    }

    @UniJSMethod
    public void setCropOption(JSONArray option) {
        cropOption = option;
    }

    @UniJSMethod
    public void setFlash(Boolean flashOn) {
        customCamera.setFlashMode(flashOn);
    }

    /**
     * Installs a detect callback that checks, each time the control calls it, whether a
     * getFrameData request is pending. If one is, it converts the NV21 preview buffer to a bitmap,
     * crops and scales it with crop2 using the camera's mounting orientation and the request's
     * width and crop options, and answers the pending callback with a base64 JPEG. The isGetFrame
     * guard means a second call while listening installs nothing and sends no reply. The new
     * callback replaces a getColor sampler, since both use the same slot.
     */
    @UniJSMethod
    public void startFrameListen(UniJSCallback jsCallback) {

        if (!isGetFrame) {
            isGetFrame = true;
            customCamera.getCameraControl().setDetectCallback(new ICameraControl.OnDetectPictureCallback() {
                @Override
                public int onDetect(byte[] result, int i) {

                    if (isFrameCallback) {
                        // Cleared before the conversion work, so frames arriving meanwhile cannot
                        // answer the same request twice.
                        isFrameCallback = false;

                        // The preview size is read on every frame so the buffer is decoded with
                        // the current dimensions.
                        int height = customCamera.getCameraControl().geCameraParameters().getPreviewSize().height;
                        int width = customCamera.getCameraControl().geCameraParameters().getPreviewSize().width;
                        // A new converter is built for every frame, using the context saved at
                        // view creation.
                        NV21ToBitmap nv21ToBitmap = new NV21ToBitmap(curContext);
                        Bitmap bitmap = nv21ToBitmap.nv21ToBitmap(result, width, height);
                        int cameraId = customCamera.getCameraControl().getCameraId();
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        // The mounting orientation of whichever camera is active is looked up per
                        // frame, so crop2 still gets the right value after a camera switch.
                        Camera.getCameraInfo(cameraId, info);
                        Bitmap newBitmap = customCamera.crop2(bitmap, info.orientation, frameWidth, frameCropOption, frameCropPxOption);
                        // When crop2 returns null, the pending request gets no reply; because the
                        // flag is already cleared, the caller must issue a new getFrameData.
                        if (newBitmap != null) {
                            try {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                newBitmap.compress(Bitmap.CompressFormat.JPEG, frameQuality, bos);

                                // NO_WRAP keeps the base64 on a single line, without inserted line
                                // breaks.
                                String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 200);
                                jsonObject.put("data", base64);
                                jsonObject.put("msg", "获取成功");
                                frameCallback.invoke(jsonObject);

                                bos.flush();
                                bos.close();
                                // Recycling both bitmaps after the reply frees their pixel memory
                                // on every delivered frame.
                                bitmap.recycle();
                                newBitmap.recycle();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return 1;
                }
            });

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("code", 200);
            jsonObject2.put("msg", "监听开始");
            jsCallback.invoke(jsonObject2);
        }
    }

    @UniJSMethod
    public void stopFrameListen(UniJSCallback jsCallback) {
        // Clears the detect callback whoever installed it, so this also ends a getColor sampler.
        isGetFrame = false;
        customCamera.getCameraControl().setDetectCallback(null);
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("code", 200);
        jsonObject2.put("msg", "监听停止");
        jsCallback.invoke(jsonObject2);
    }

    @UniJSMethod
    public void getFrameData(JSONObject options, UniJSCallback jsCallback) {
        if (!isGetFrame) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 201);
            jsonObject.put("msg", "请先开始监听");
            jsCallback.invoke(jsonObject);
            return;
        }

        frameQuality = options.containsKey("quality") ? options.getIntValue("quality") : 100;
        frameWidth = options.containsKey("width") ? options.getIntValue("width") : 0;

        if (options.containsKey("crop") && options.getJSONArray("crop").size() == 4) {
            frameCropOption = options.getJSONArray("crop");
        } else {
            frameCropOption = new JSONArray();
        }

        if (options.containsKey("cropPx") && options.getJSONArray("cropPx").size() == 4) {
            frameCropPxOption = options.getJSONArray("cropPx");
        } else {
            frameCropPxOption = new JSONArray();
        }

        // The callback is stored before the flag is raised, so the listener never sees the flag
        // without a callback to answer.
        frameCallback = jsCallback;
        isFrameCallback = true;
    }

    @UniJSMethod
    public void getColor(JSONArray options, UniJSCallback jsCallback) {

        // Percentages are divided by 100 and capped at 1, so 150 acts like 100.
        float dTop = Math.min(options.getFloatValue(0) / 100, 1);
        float dLeft = Math.min(options.getFloatValue(1) / 100, 1);

        isGetColor = !isGetColor;
        // a second call while sampling is active stops it
        if (!isGetColor) {
            customCamera.getCameraControl().setDetectCallback(null);
        } else {
            customCamera.getCameraControl().setDetectCallback(new ICameraControl.OnDetectPictureCallback() {
                @Override
                public int onDetect(byte[] result, int i) {

                    // Like the frame listener, each call converts the whole NV21 preview buffer to
                    // a bitmap before reading a single pixel.
                    int height = customCamera.getCameraControl().geCameraParameters().getPreviewSize().height;
                    int width = customCamera.getCameraControl().geCameraParameters().getPreviewSize().width;
                    NV21ToBitmap nv21ToBitmap = new NV21ToBitmap(curContext);
                    Bitmap bitmap = nv21ToBitmap.nv21ToBitmap(result, width, height);

                    int cameraId = customCamera.getCameraControl().getCameraId();
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);

                    // Maps the screen-relative fractions to buffer coordinates by the camera's
                    // mounting angle. At 90 degrees, x follows left and y runs from the bottom (1
                    // - top); at 270, y is the same but x is mirrored (1 - left). Example with a
                    // 1920x1080 preview at 90 degrees and options [25, 50]: x = round(1920*0.5) =
                    // 960, y = round(1080*0.75) = 810. Any other orientation samples pixel (0,0).
                    int bitmapX = 0;
                    int bitmapY = 0;
                    if (info.orientation == 90) {
                        // The min with width - 1 and height - 1 keeps the index inside the bitmap
                        // when a fraction reaches the edge; for example, dLeft 1 gives 1920,
                        // clamped to 1919.
                        bitmapX = Math.min(Math.round(width * dLeft), width - 1);
                        bitmapY = Math.min(Math.round(height * (1 - dTop)), height - 1);
                    }

                    if (info.orientation == 270) {
                        bitmapX = Math.min(Math.round(width * (1 - dLeft)), width - 1);
                        bitmapY = Math.min(Math.round(height * (1 - dTop)), height - 1);
                    }

                    // getPixel returns a packed ARGB int; Color.red, green and blue extract 0..255
                    // channels, giving replies such as "255,128,0".
                    int pixel = bitmap.getPixel(bitmapX, bitmapY);
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 200);
                    jsonObject.put("color", r + "," + g + "," + b);
                    jsCallback.invokeAndKeepAlive(jsonObject);
                    // Only the full-frame bitmap exists on this path, and it is recycled after the
                    // reply is built.
                    bitmap.recycle();
                    return 1;
                }
            });
        }
    }

    @UniJSMethod
    public void setZoom(int val) {

        if (val >= 99) {
            val = 99;
        }

        if (val <= 0) {
            val = 0;
        }
        customCamera.getCameraControl().setZoom(val);
    }

    @UniJSMethod
    public void autoFocus() {
        customCamera.getCameraControl().autoFocus();
    }

    @UniJSMethod
    public void startAutoFocus() {
        customCamera.getCameraControl().satrtAutoFocus();
    }

    @UniJSMethod
    public void cancelAutoFocus() {
        customCamera.getCameraControl().cancelAutoFocus();
    }

    @UniJSMethod
    public void takePhoto(JSONObject options, UniJSCallback jsCallback) {
        int quality = 90;
        int width = 300;
        boolean returnFile = false;

        if (options.containsKey("quality")) {
            setQuality(options.getIntValue("quality"));
        } else {
            setQuality(quality);
        }

        if (options.containsKey("width")) {
            setWidth(options.getIntValue("width"));
        } else {
            setWidth(width);
        }

        if (options.containsKey("returnFile")) {
            setReturnFile(options.getBoolean("returnFile"));
        } else {
            setReturnFile(returnFile);
        }

        if (options.containsKey("crop") && options.getJSONArray("crop").size() == 4) {
            setCropOption(options.getJSONArray("crop"));
        } else {
            setCropOption(new JSONArray());
        }

        // cropPx is stored in the same field getFrameData uses for frames, replacing whatever was
        // there.
        if (options.containsKey("cropPx") && options.getJSONArray("cropPx").size() == 4) {
            frameCropPxOption = options.getJSONArray("cropPx");
        } else {
            frameCropPxOption = new JSONArray();
        }

        // savePath, fileName and isFile all go to ImageUtil.getSaveFile, which chooses the file;
        // missing options arrive as empty strings.
        String savePath = options.containsKey("savePath") ? options.getString("savePath") : "";
        String filename = options.containsKey("fileName") ? options.getString("fileName") : "";
        File file = ImageUtil.getSaveFile(curContext,  isFile, savePath, "jpg", filename);
        newFile = file;
        customCamera.takePicture(picWidth, picQuality, file, cropOption,frameCropPxOption, new CameraView.OnTakePictureCallback() {
            @Override
            public void onPictureTaken(Bitmap bitmap) {
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("code", 200);
                // Base64 mode reads newFile back from disk through imageToBase64, so it relies on
                // takePicture having written the image to that file.
                if(isFile){
                    jsonObject2.put("url", newFile.getAbsolutePath());
                }else{
                    jsonObject2.put("data", imageToBase64(newFile.getAbsolutePath()));
                }
                if (jsCallback != null) {
                    jsCallback.invoke(jsonObject2);
                }
            }
        });
    }

    /**
     * Converts an NV21-layout frame into opaque ARGB ints in rgba, one per pixel. The layout is a
     * width*height luma plane followed by interleaved V,U byte pairs, one pair per two columns. A
     * chroma pair is read on each even column and reused on the odd one. uvp starts each row at
     * frameSize + (j>>1)*width, so two rows share one chroma row. rgba needs width*height entries
     * and, for even height, yuv420sp needs width*height*3/2 bytes.
     */
    public void decodeYUV420SP(int[] rgba,byte[] yuv420sp,int width,int height) {
        final int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            int u = 0, v = 0, uvp = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++, yp++) {
                // Luma is offset by 16 and floored at 0, and chroma is centred by subtracting 128;
                // the fixed-point products are then clamped to 0..262143, an 18-bit range.
                int y = (0xff & ((int) yuv420sp[yp])) - 16;
                if (y < 0) {
                    y = 0;
                }
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);
                // The shifts move the top 8 of each channel's 18 bits into ARGB position: r<<6
                // puts bits 10..17 at 16..23, g>>2 at 8..15 and b>>10 at 0..7, while 0xff000000
                // sets full alpha. A channel at the cap of 262143 therefore becomes 0xff.
                rgba[yp] = ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff) | 0xff000000;
            }
        }
    }

    @Override
    @UniJSMethod
    public void destroy() {
        customCamera.stop();
    }


    @UniJSMethod
    public void hasProfile(JSONObject options, UniJSCallback jsCallback) {
        int profile = options.getIntValue("profile");
        JSONObject jsonObject = new JSONObject();
        if(customCamera.getCameraControl().hasProfile(profile)){
            jsonObject.put("code", 200);
            jsonObject.put("message", "该手机可以使用这个分辨率");
        }else{
            jsonObject.put("code", 201);
            jsonObject.put("message", "该手机不支持这个分辨率，进行录制");
        }
        if(jsCallback != null){
            jsCallback.invoke(jsonObject);
        }
    }

    @UniJSMethod
    public void startRecord(JSONObject options, UniJSCallback jsCallback) {

        if(!customCamera.getCameraControl().hasProfile(CamcorderProfile.QUALITY_480P)){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 201);
            jsonObject.put("message", "该手机不支持这个分辨率进行录制");
            if(jsCallback != null){
                jsCallback.invoke(jsonObject);
            }
            return;
        }

        int orientation = options.containsKey("orientation") ? options.getIntValue("orientation") : 270;
        int profile = options.containsKey("profile") ? options.getIntValue("profile") : CamcorderProfile.QUALITY_480P;
        String savePath = options.containsKey("savePath") ? options.getString("savePath") : "";
        String filename = options.containsKey("fileName") ? options.getString("fileName") : "";
        File file = ImageUtil.getSaveFile(curContext, savePath, "mp4", filename);

        // The listener reads videoCallback at finish time, so it answers whoever last called
        // stopRecord; while none has been set, the path is not delivered.
        boolean started = customCamera.getCameraControl().startRecord(orientation,profile, file, new Camera1Control.OnRecordFinishListener() {
            @Override
            public void onRecordFinish(String path) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 200);
                jsonObject.put("path", path);
                if(videoCallback != null){
                    videoCallback.invoke(jsonObject);
                }
            }
        });

        JSONObject jsonObject = new JSONObject();
        if(started){
            jsonObject.put("code", 200);
            jsonObject.put("msg", "开始录制");
        }else{
            jsonObject.put("code", 201);
            jsonObject.put("msg", "正在录制，请勿重新开启");
        }
        if(jsCallback != null){
            jsCallback.invoke(jsonObject);
        }
    }

    @UniJSMethod
    public void stopRecord(UniJSCallback jsCallback) {
        // The callback is stored before stopping, so it is already in place however soon the
        // finish listener fires.
        videoCallback = jsCallback;
        customCamera.getCameraControl().stopRecord();
    }

    /**
     * Shows a dialog whose only button opens the app's permission settings through XXPermissions
     * and then cancels the dialog; title, message and button text come from the plugin's string
     * resources.
     */
    private void showOpenSetting() {
        new DefaultDialog.Builder(curContext)
                .setTitle(mUniSDKInstance.getContext().getResources().getString(R.string.fs_plugin_custom_tip1))
                .setMessage(mUniSDKInstance.getContext().getResources().getString(R.string.fs_plugin_custom_tip2))
                .setNegativeButton(mUniSDKInstance.getContext().getResources().getString(R.string.fs_plugin_custom_tip3), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        XXPermissions.startPermissionActivity(mUniSDKInstance.getContext(), Manifest.permission.CAMERA);
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Reads the file into memory and returns it as single-line base64. It returns null for a null
     * or empty path, or when opening or reading throws. The buffer is sized by available() and
     * filled by a single read call.
     */
    public String imageToBase64(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream is = null;
        byte[] data = null;
        String result = null;
        try {
            is = new FileInputStream(path);
            data = new byte[is.available()];
            is.read(data);
            result = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream on success and on failure alike; a failing
            // close only prints its stack trace.
            if (null != is) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * These lifecycle hooks only delegate to UniComponent; camera teardown is done in destroy.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }
}
