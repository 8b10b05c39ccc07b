/*
 * A foreground service that holds a MediaProjection and mirrors the default display into an
 * ImageReader through a VirtualDisplay. Every request is an intent carrying an ACTION extra. START
 * starts the foreground notification and the projection from a permission result, and STOP tears
 * them down on a worker looper and stops the service. CAPTURE makes sure the projection and
 * display exist, polls the reader for a frame and converts it to a Bitmap. It passes the Bitmap to
 * AndroidEventBus and broadcasts "ok" or an empty string. The projection callback and the
 * VirtualDisplay both use mHandler, a looper thread started in onCreate.
 */
package io.fenbetor.pluginocr;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.util.Pair;

import io.fenbetor.floatbutton.AndroidEventBus;

import java.nio.ByteBuffer;
import java.util.Objects;

public class ScreenCaptureOcrService extends Service {
    private static int IMAGES_PRODUCED;
    private static final String RESULT_CODE = "RESULT_CODE";
    private static final String DATA = "DATA";
    private static final String ACTION = "ACTION";
    private static final String START = "START";
    private static final String STOP = "STOP";
    /**
     * Matched only against the value written by getCaptrueIntent, so the two just need to agree.
     */
    private static final String CAPTURE = "CACTURE";
    private static final String SCREENCAP_NAME = "screencap";
    private static final String TAG="ocrScreenCaptureService";
    private int mWidth=0;
    private int mHeight=0;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    private Handler mHandler;
    private int mResultCode;
    /**
     * The permission result is kept so the projection can be rebuilt later from the same result
     * code and data.
     */
    private Intent mResultData;

    public ScreenCaptureOcrService() {
    }

    /**
     * resultCode and data are the result returned by the system screen-capture permission request.
     */
    public static Intent getStartIntent(Context context, int resultCode, Intent data) {
        Intent intent = new Intent(context, ScreenCaptureOcrService.class);
        intent.putExtra(ACTION, START);
        intent.putExtra(RESULT_CODE, resultCode);
        intent.putExtra(DATA, data);
        return intent;
    }
    public static Intent getStopIntent(Context context) {
        Intent intent = new Intent(context, ScreenCaptureOcrService.class);
        intent.putExtra(ACTION, STOP);
        return intent;
    }
    /**
     * onStartCommand also reads an optional "imagepath" extra, which this intent does not set.
     */
    public static Intent getCaptrueIntent(Context context) {
        Intent intent = new Intent(context, ScreenCaptureOcrService.class);
        intent.putExtra(ACTION, CAPTURE);
        return intent;
    }

    /**
     * All three extras must be present. A START without the permission result falls through to the
     * final else branch and stops the service.
     */
    private static boolean isStartCommand(Intent intent) {
        return intent.hasExtra(RESULT_CODE) && intent.hasExtra(DATA)
                && intent.hasExtra(ACTION) && Objects.equals(intent.getStringExtra(ACTION), START);
    }

    private static boolean isStopCommand(Intent intent) {
        return intent.hasExtra(ACTION) && Objects.equals(intent.getStringExtra(ACTION), STOP);
    }
    private static boolean isCaptureCommand(Intent intent) {
        return intent.hasExtra(ACTION) && Objects.equals(intent.getStringExtra(ACTION), CAPTURE);
    }
    private static int getVirtualDisplayFlags() {
        return  DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC  | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY ;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * mHandler is assigned on the new thread, so it stays null until that thread has run
     * Looper.prepare.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        }.start();
    }

    /**
     * onStartCommand runs on the main thread, so the frame polling inside startCapture runs there
     * too.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isStartCommand(intent)) {
            // create notification
            Pair<Integer, Notification> notification = NotificationUtils.getNotification(this);
            // The service enters the foreground before obtaining the projection, as recent Android
            // versions require for media projection.
            startForeground(notification.first, notification.second);
            // start projection
            int resultCode = intent.getIntExtra(RESULT_CODE, Activity.RESULT_CANCELED);
            Intent data = intent.getParcelableExtra(DATA);

            startProjection(resultCode, data);

        } else if (isStopCommand(intent)) {
            stopProjection();
            stopSelf();
        } else if (isCaptureCommand(intent)) {
            // The receiver must listen for this action string. An empty result means no frame was
            // obtained.
            String path=intent.getStringExtra("imagepath");
            String result = startCapture(path);

            Intent broadcastIntent = new Intent("com.example.RESULT_ACTION");
            broadcastIntent.putExtra("result", result);
            sendBroadcast(broadcastIntent);
        } else {
            stopSelf();
        }

        // START_NOT_STICKY stops the system from restarting the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    //开始创建ImageReader实例
    private void startProjection(int resultCode, Intent resultData) {
        // The result is stored before the projection is rebuilt, because recreateMediaProjection
        // reads only these fields.
        mResultCode = resultCode;
        mResultData = resultData;
        recreateMediaProjection();
        createVirtualDisplay();

    }
    /**
     * Any previous projection is stopped before a new one is requested. If the result is missing
     * or canceled, the projection becomes null and later steps give up.
     */
    private void recreateMediaProjection() {
        if (mResultCode != 0 && mResultData != null) {
            if (mMediaProjection != null) {
                mMediaProjection.stop(); // 停止旧的 MediaProjection
            }
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mMediaProjection = mediaProjectionManager.getMediaProjection(mResultCode, mResultData); // 重新创建
            if (mMediaProjection == null) {
                Log.e(TAG, "Failed to recreate MediaProjection");
            } else {
                mMediaProjection.registerCallback(new MediaProjectionStopCallback(), mHandler);
            }
        } else {
            Log.e(TAG, "ResultCode or ResultData is null, requesting new permission");
            mMediaProjection = null;
        }
    }
    /**
     * Release runs on the worker looper. onStartCommand calls stopSelf right after queuing it.
     */
    private void stopProjection() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseVirtualDisplay();
                    if (mMediaProjection != null) {
                        mMediaProjection.stop();
                    }
                }
            });
        }
    }

    /**
     * When the system stops the projection, this callback unregisters itself on the worker thread.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {

        @Override
        public void onStop() {
            Log.e(TAG, "stopping projection.");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMediaProjection != null)
                        mMediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                }
            });
        }

    }

    //通过VirtualDisplay把当前真实屏幕镜像到ImageReader，
    // 供后续截图时从ImageReader取图
    private void createVirtualDisplay() {
        // get width and height
        int screenDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        int screenWidth = realSize.x;
        int screenHeight = realSize.y;
        // The display and reader are rebuilt only when the width differs from the last build or
        // when either is missing. A rotation changes the width, so it triggers a rebuild.
        if (screenWidth!=mWidth || mImageReader == null || mVirtualDisplay == null){
            mWidth = screenWidth;
            mHeight = screenHeight;
            Log.e(TAG, "recreate ");
            // 释放旧的 VirtualDisplay 和 ImageReader
            releaseVirtualDisplay();
            if (mMediaProjection == null) {
                Log.e(TAG, "Failed to create mMediaProjection");
                return;
            }
            //通过imagereader来创建
            mImageReader = ImageReader.newInstance(mWidth, mHeight,
                    PixelFormat.RGBA_8888, 2);//maxImages
            // The reader holds two images, which acquireLatestImage needs in order to discard
            // older frames. On SecurityException the projection is rebuilt from the stored result
            // and creation is tried once more. A second failure clears the projection and releases
            // the reader.
            try {
                // 使用现有的 mMediaProjection 创建 VirtualDisplay
                mVirtualDisplay = mMediaProjection.createVirtualDisplay(SCREENCAP_NAME, mWidth, mHeight,
                        screenDensity, getVirtualDisplayFlags(), mImageReader.getSurface(), null, mHandler);
            } catch (SecurityException e) {
                Log.e(TAG, "Failed to create VirtualDisplay: " + e.getMessage());
                // 尝试重新创建 MediaProjection
                recreateMediaProjection();
                if (mMediaProjection != null) {
                    try {
                        mVirtualDisplay = mMediaProjection.createVirtualDisplay(SCREENCAP_NAME, mWidth, mHeight,
                                screenDensity, getVirtualDisplayFlags(), mImageReader.getSurface(), null, mHandler);
                    } catch (SecurityException retryError) {
                        Log.e(TAG, "Failed to create VirtualDisplay: " + e.getMessage());
                        // 如果重试失败，清理资源
                        mMediaProjection = null;
                        releaseVirtualDisplay();
                    }
                } else {
                    Log.e(TAG, "Failed to create mMediaProjection");
                    // 没有有效的 MediaProjection，清理资源

                    releaseVirtualDisplay();
                }
            }
        }

    }
    /**
     * The display is released before the reader whose surface it renders into is closed.
     */
    private void releaseVirtualDisplay() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Frames arrive asynchronously, so a new display may have none yet. The loop polls every 100
     * ms. After twelve empty polls (about 1.2 s) it rebuilds the projection and display once. It
     * breaks at the next such point, or at once if no reader could be made.
     */
    private String startCapture(String imagePath) {
        // 确保 MediaProjection 有效
        if (mMediaProjection == null) {
            recreateMediaProjection();
        }

        // 重新创建 VirtualDisplay
        createVirtualDisplay();
        //截屏是异步，所以可能出现一直返回null的，等到再次触发才会有图片
        Image image = null;
        // 获取屏幕图像
        if (mImageReader!=null) {
            image = mImageReader.acquireLatestImage();
            int count=0;
            boolean recreate=false;
            while(image==null){
                SystemClock.sleep(100);
                image = mImageReader.acquireLatestImage();
                if (count>10){
                    releaseVirtualDisplay();
                    recreateMediaProjection();
                    createVirtualDisplay();
                    if (recreate || mImageReader == null)
                        break;
                    recreate=true;
                    count=0;
                }
                count++;
            }
        }

        if (image != null) {
             // 如果需要对图像进行裁剪，在此处创建一个新的矩形裁剪的图像
            int width = image.getWidth();
            int height= image.getHeight();
            Log.e(TAG,"w "+width);
            Log.e(TAG,"h "+height);
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();//直接获取到字节缓冲区
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows can be longer than width*pixelStride. For example, width 1080, pixelStride 4
            // and rowStride 4352 give 32 bytes, which is 8 extra pixels. The bitmap is made 1088
            // wide so copyPixelsFromBuffer matches the buffer layout, then it is cropped back to
            // 1080.
            int rowPadding = rowStride - pixelStride * width;
            Log.e(TAG,"w- "+width + rowPadding/pixelStride );
            //创建bitmap并赋值成员变量用于后续展示


            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding/pixelStride,
                    height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            // Closing the image returns its buffer to the reader. With only two slots, unclosed
            // images would stop later acquisitions.
            image.close();
            Log.e(TAG,"counter 1");

            // The cropped bitmap leaves the service here; the returned string only signals
            // success.
            AndroidEventBus.INSTANCE.saveBitmap(croppedBitmap);

            return "ok";
        } else {
            Log.e(TAG,"截图失败");
        }
        // Reached when there is no reader, or when polling produced no frame.
        return "";
    }

}
