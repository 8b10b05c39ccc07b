/*
 * Displays a PDF inside a uni-app native component, loading it from a local path or downloading it
 * over HTTP first, and forwards viewer callbacks to JavaScript as events. renderView receives the
 * "config" prop: non-http sources go straight to loadPdf, while http sources are fetched by OkHttp
 * on a background thread, written to a ".tem" file, renamed, and then loaded on the main looper.
 * isCancel and downloadVersion are shared between the JS-callable methods and the download
 * callback; cancelDownload bumps the version so the posted load is skipped for any superseded
 * download. Listener methods track the current and total page and fire change, load, pageError,
 * error, onTap and onScroll events.
 */
package com.obronix.plugin.pdfview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.taobao.weex.bridge.WXBridgeManager;

import dc.squareup.okhttp3.Call;
import dc.squareup.okhttp3.Callback;
import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.Response;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The component itself implements every PDFView listener, so loadPdf passes this to each builder
 * callback and all viewer events come back to these methods.
 */
public class PdfviewComponent extends UniComponent<PDFView> implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, OnErrorListener, OnTapListener, OnPageScrollListener {
    /**
     * Requested only on the http download path, through requestPermissions.
     */
    private static final String[] permissions = { Manifest.permission.INTERNET };
    /**
     * Request code handed to PermissionControler with the permission array.
     */
    final int REQUEST_CODE = 11111;
    PDFView pdfView;
    /**
     * Last offset reported by onPageScrolled, used to drop repeated scroll events with an
     * unchanged offset.
     */
    float scrollOffset;

    /**
     * Zero-based page index from the last onPageChanged; prevPage and nextPage step from it.
     */
    private int currentPage = 0;
    private int totalPage = 0;
    /**
     * Updated only after the builder's load() call returns without throwing; resumeDisplay reloads
     * it and the load event reports it.
     */
    String nowFilePath = "";
    Boolean isCancel = false;
    /**
     * Volatile because cancelDownload writes it on the JS side while the OkHttp callback thread
     * reads it; each renderView captures the value, and a later increment marks that download as
     * superseded.
     */
    volatile int downloadVersion = 0;

    public PdfviewComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected PDFView initComponentHostView(@NonNull Context context) {
        // The inflated layout is used only to obtain its PDFView child, which becomes the host
        // view; sendHeight just queues a task on the bridge thread.
        View view = LayoutInflater.from(context).inflate(R.layout.layout, null);
        sendHeight();
        pdfView = view.findViewById(R.id.pdfView);
        return pdfView;
    }

    /**
     * 判断是否缺少权限
     */
    private boolean lacksPermission(Activity activity, String permission) {
        // True only when the check returns PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_DENIED;
    }
    /**
     * For each listed permission that is still denied, requests the whole array; nothing happens
     * when the instance has no context, and the context is cast to Activity.
     */
    public void requestPermissions() {
        for (String permission : permissions) {
            if (mUniSDKInstance.getContext() != null) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                if (lacksPermission(activity, permission)) {
                    PermissionControler.requestPermissions(activity, permissions, REQUEST_CODE);
                }
            }
        }
    }

    @UniComponentProp(name = "config")
    public void renderView(JSONObject config) {
        // The version is captured before any async work, so a cancelDownload or reload after this
        // point makes the captured value stale.
        isCancel = false;
        final int version = downloadVersion;
        String src = config.getString("src");
        // Any src starting with "http" (which includes https) is downloaded; everything else is
        // treated as a local file path.
        if (!src.startsWith("http")) {
            loadPdf(config, src);
        } else {
            requestPermissions();

            // A new client is built per download, with 10 s connect and 20 s read and write
            // timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();

            client.newCall(new Request.Builder().url(src).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Runs on an OkHttp thread; sendErrorEvent posts to the main looper before
                    // firing.
                    sendErrorEvent(e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Default target is a cache subfolder with a timestamped name, e.g. a
                    // millisecond value of 1000 gives "cache_1000.pdf", so separate downloads get
                    // separate names.
                    String cachePath = mUniSDKInstance.getContext().getExternalCacheDir().getPath() + "/obronixPlugin/cachePdf";
                    String cacheName = "cache_" + System.currentTimeMillis() + ".pdf";
                    String filePath = cachePath;
                    String fileName = cacheName;
                    boolean usesCustomPath = false;
                    // A custom path is split at its last slash: "/sdcard/docs/a.pdf" gives folder
                    // "/sdcard/docs" and name "a.pdf"; a value without a slash is ignored and the
                    // default cache target stays.
                    if (config.containsKey("customFilePath") && !isStrEmpty(config.getString("customFilePath"))){
                        String customFilePath = config.getString("customFilePath");
                        if (customFilePath.lastIndexOf("/") != -1){
                            filePath = customFilePath.substring(0, customFilePath.lastIndexOf("/"));
                            fileName = customFilePath.substring(customFilePath.lastIndexOf("/") + 1);
                            usesCustomPath = true;
                        }
                    }

                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    try {
                        // 直接初始化文件夹
                        boolean dirReady = createDir(filePath);

                        // 自定义目录创建失败时改用默认缓存目录
                        if (!dirReady && usesCustomPath){
                            dirReady = createDir(cachePath);
                            filePath = cachePath;
                            fileName = cacheName;
                        }

                        // Reached when even the fallback folder could not be made; the finally
                        // block still runs with both streams null.
                        if (!dirReady){
                            sendErrorEvent("Cache folder creation failed");
                            return;
                        }

                        // Drops only a final extension that has characters after the dot: "a.pdf"
                        // becomes "a" and then "a.tem", "noext" becomes "noext.tem", and "a." is
                        // kept whole, giving "a..tem".
                        String fileNameNoExt = fileName;
                        int location = fileName.lastIndexOf(".");
                        if (location >= 0 && location < fileName.length() - 1){
                           fileNameNoExt = fileName.substring(0, location);
                        }

                        String finalFileName = fileNameNoExt + ".tem";
                        File newCacheFile = new File(filePath, finalFileName);
                        // 如果该文件已经存在,那么删除,等下载完成会重命名
                        if (newCacheFile.exists()){
                            boolean isDel = newCacheFile.delete();

                            if (!isDel){
                                sendErrorEvent( "Failed to delete the file with the same name");
                                return;
                            }
                        }
                        is = response.body().byteStream();
                        // Length comes from the response body and is used only for the progress
                        // numbers.
                        long total = response.body().contentLength();
                        fos = new FileOutputStream(newCacheFile);
                        long sum = 0;
                        // Reads up to 2048 bytes at a time and posts a downloading event per
                        // chunk; progress is a float percentage truncated to int, e.g. 512 of 2048
                        // bytes gives 25.
                        while ((len = is.read(buf)) != -1) {
                            if (isCancel || version != downloadVersion){
                                call.cancel();
                            }
                            fos.write(buf, 0, len);
                            sum += len;
                            int progress = (int) (sum * 1.0f / total * 100);
                            sendLoadingEvent(progress, total, sum);
                        }
                        fos.flush();

                        try {
                            File newFile = new File(filePath, fileName);
                            // The final name only appears after the whole body has been written
                            // and flushed to the temporary file.
                            boolean renamed = newCacheFile.renameTo(newFile);
                            if (renamed){
                                // Loading is posted to the main looper because PDFView is a view;
                                // the version is checked again when the task runs, so a cancel
                                // arriving after the rename still prevents the load.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (version == downloadVersion) loadPdf(config, newFile.getPath());
                                    }
                                });
                            }else {
                                sendErrorEvent("rename error");
                            }
                        }catch (Exception e){
                            sendErrorEvent(e.getMessage());
                        }

                    } catch (Exception e) {
                        sendErrorEvent(e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Both streams are closed whatever happened above; failures while closing
                        // are ignored.
                        try {
                            if (is != null)
                                is.close();
                        } catch (IOException e) {
                        }
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            });
        }
    }
    /**
     * Checks that the file exists, turns optional config keys into builder settings, and starts
     * rendering; all viewer callbacks are routed to this component.
     */
    public void loadPdf(JSONObject config, String path){
        File nowFile = new File(path);
        if (!nowFile.exists()){
            sendErrorEvent("The PDF file does not exist");
            return;
        }

        /** 页数 1 开始*/
        int defaultPage = 0;
        // Config pages are 1-based and the builder is 0-based: defaultPage 3 opens index 2, while
        // an absent, zero or negative value opens the first page.
        if (config.containsKey("defaultPage") && config.getIntValue("defaultPage") > 0){
            defaultPage = config.getIntValue("defaultPage") - 1;
        }
        /** 滑动方向*/
        boolean horizontal = config.containsKey("reverse") && config.getString("reverse").equals("horizontal");
        /** 禁止滚动*/
        boolean obstruct = false;
        if (config.containsKey("obstruct")){
            obstruct = config.getBoolean("obstruct");
        }
        /** 打开需要的密码*/
        String password = null;
        if (config.containsKey("password")){
            String configPassword = config.getString("password");
            if (!isStrEmpty(configPassword)){
                password = configPassword;
            }
        }
        /** 需要展示的页数范围*/
        int[] scope = null;
        // Zero entries are dropped and the rest turned 0-based, e.g. [1, 0, 3] becomes [0, 2]; if
        // nothing remains, scope stays null. Elements are cast to int, so they must be integers.
        if (config.containsKey("scope")){
            JSONArray configScope = config.getJSONArray("scope");
            JSONArray newScope = new JSONArray();
            for (int i = 0; i < configScope.size(); i++) {
                if ((int) configScope.get(i) != 0){
                    newScope.add((Integer)configScope.get(i));
                }
            }

            if (newScope.size() > 0){
                scope = new int[newScope.size()];
                for (int i = 0; i < newScope.size(); i++) {
                    scope[i] = (int)newScope.get(i) - 1;
                }
            }
        }
        /** 是否启用双击缩放*/
        boolean enableDoubletap = true;
        if (config.containsKey("enableDoubletap")){
            enableDoubletap = config.getBoolean("enableDoubletap");
        }
        /** 是否启用其他图像渲染增强功能*/
        boolean antialiasing = false;
        if (config.containsKey("enableAntialiasing")){
            antialiasing = config.getBoolean("enableAntialiasing");
        }
        /** 页面之间的间隔*/
        int spacing = 0;
        if (config.containsKey("spacing")){
            // getIntValue gives the spacing between pages as an int.
            spacing = config.getIntValue("spacing");
        }
        /** 是否渲染注释*/
        boolean showNote = true;
        if (config.containsKey("showNote")){
            showNote = config.getBoolean("showNote");
        }

        try {
            // A failure while building or starting the load is reported as an error event, and
            // nowFilePath then keeps its previous value.
            pdfView.fromFile(nowFile)
                    .defaultPage(defaultPage)
                    .pages(scope)
                    .spacing(spacing)
                    .enableSwipe(!obstruct)
                    .swipeHorizontal(horizontal)
                    .enableDoubletap(enableDoubletap)
                    .onTap(this)
                    .onError(this)
                    .onLoad(this)
                    .onPageChange(this)
                    .onPageError(this)
                    .onPageScroll(this)
                    .password(password)
                    .enableAntialiasing(antialiasing)
                    .enableAnnotationRendering(showNote)
                    .load();
            nowFilePath = path;
        }catch (Exception e){
            sendErrorEvent(e.getMessage());
        }
    }
    @UniJSMethod
    public void reload(JSONObject config){
        // Bumping the version first means an earlier in-flight download will not load its file,
        // and renderView then captures the new version.
        cancelDownload();
        renderView(config);
    }
    /**
     * PDFView 已被回收时重建视图并重新加载当前文件
     */
    @UniJSMethod
    public void resumeDisplay(JSONObject config) {
        // Does nothing unless the view has been recycled. Otherwise every child of the parent is
        // replaced by a fresh PDFView, the field is reassigned so later calls use it, and the last
        // loaded path is loaded again.
        if (pdfView.isRecycled()){
            ViewGroup parent = (ViewGroup) pdfView.getParent();
            parent.removeAllViews();
            pdfView = new PDFView(getContext(), null);
            parent.addView(pdfView);

            loadPdf(config, nowFilePath);
        }
    }
    @UniJSMethod
    public void jumpTo(JSONObject config){
        boolean animation = false;
        if (config.containsKey("animation")){
            animation = config.getBoolean("animation");
        }

        // Page is 1-based; zero or negative jumps to the first page, and a missing page key does
        // nothing.
        if (config.containsKey("page")){
            int page = config.getIntValue("page");
            if (page > 0){
                pdfView.jumpTo(page - 1, animation);
            }else {
                pdfView.jumpTo(0, animation);
            }
        }
    }

    @UniJSMethod
    public void prevPage(){
        // currentPage and totalPage come from the last onPageChanged; before the first callback
        // both are 0, so neither prevPage nor nextPage moves.
        if (currentPage > 0){
            pdfView.jumpTo(currentPage - 1, true);
        }
    }
    @UniJSMethod
    public void nextPage(){
        if (currentPage < totalPage){
            pdfView.jumpTo(currentPage + 1, true);
        }
    }

    @UniJSMethod
    public void setDoubleTapZoom(JSONObject config){
        // Each zoom level changes only when its key is present; the others keep their current
        // values.
        if (config.containsKey("min")){
            pdfView.setMinZoom(config.getFloat("min"));
        }

        if (config.containsKey("mid")){
            pdfView.setMidZoom(config.getFloat("mid"));
        }

        if (config.containsKey("max")){
            pdfView.setMaxZoom(config.getFloat("max"));
        }
    }

    @UniJSMethod
    public void cancelDownload(){
        // isCancel is cleared again by the next renderView, but the version only grows, so every
        // earlier captured version stays stale.
        isCancel = true;
        downloadVersion++;
    }

    public void sendHeight() {
        // Runs on the Weex bridge thread and sets this component's style height to the instance's
        // Weex height.
        WXBridgeManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int h = mUniSDKInstance.getWeexHeight();
                WXBridgeManager.getInstance().setStyleHeight(getInstanceId(), getRef(), h);
            }
        });
    }

    public void sendErrorEvent(String text) {
        // Posting to the main looper lets this be called from the OkHttp thread; the message is
        // sent as detail.error.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<>();
                HashMap<String, Object> event = new HashMap<>();
                event.put("error", text);
                params.put("detail", event);
                fireEvent("error", params);
            }
        });
    }

    /**
     * 页面改变回调*/
    @Override
    public void onPageChanged(int page, int pageCount) {
        // The library page is 0-based and the event reports 1-based, e.g. page 0 of 10 is sent as
        // current 1, total 10.
        currentPage = page;
        totalPage = pageCount;

        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> event = new HashMap<>();
        event.put("current", page+1);
        event.put("total", pageCount);
        params.put("detail", event);
        fireEvent("change", params);
    }
    /**
     * 文档加载完成*/
    @Override
    public void loadComplete(int nbPages) {
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> event = new HashMap<>();
        event.put("total", nbPages);
        event.put("filePath", nowFilePath);
        params.put("detail", event);
        // Sends the page count together with the stored file path.
        fireEvent("load", params);
    }
    /**
     * 页面加载失败回调*/
    @Override
    public void onPageError(int page, Throwable t) {
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> event = new HashMap<>();
        // The Throwable object itself is put in the event and also logged before firing.
        event.put("error", t);
        event.put("page", page+1);
        params.put("detail", event);
        Log.i("TAG", "onPageError: "+params);
        fireEvent("pageError", params);
    }
    /**
     * 下载进度事件*/
    public void sendLoadingEvent(int progress, long total, long current) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<>();
                HashMap<String, Object> event = new HashMap<>();
                event.put("progress", progress);
                event.put("current", current);
                event.put("total", total);
                params.put("detail", event);
                fireEvent("downloading", params);
            }
        });
    }

    /**
     * 文档加载失败回调*/
    @Override
    public void onError(Throwable t) {
        // Document-level failures reuse the same "error" event as download errors, carrying the
        // Throwable's string form.
        sendErrorEvent(t.toString());
    }

    /**
     * 单击事件*/
    @Override
    public boolean onTap(MotionEvent e) {
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> event = new HashMap<>();
        // The raw MotionEvent is placed in the event detail as is.
        event.put("event", e);
        params.put("detail", event);
        fireEvent("onTap", params);
        return false;
    }

    /**
     * 滚动事件*/
    @Override
    public void onPageScrolled(int page, float positionOffset) {
        // Exact float comparison: a repeat of the last offset fires nothing, and since the field
        // starts at 0, a first offset of 0 is also skipped.
        if (scrollOffset == positionOffset){
            return;
        }

        scrollOffset = positionOffset;
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> event = new HashMap<>();
        event.put("offset", positionOffset);
        event.put("page", page+1);
        params.put("detail", event);
        fireEvent("onScroll", params);
    }

    /*
     * 校验字符串是否为空
     *
     * str为null认为是空字符串
     * */
    public static boolean isStrEmpty(String str) {
        // Whitespace-only strings count as empty, e.g. "  " returns true.
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }


    /**
     * 创建或检查目录
     * @param folder 目录路径
     * @return 目录是否已存在或创建成功
     */
    public boolean createDir(String folder){
        // True when the path already exists; otherwise the result of mkdirs, which also creates
        // missing parent folders.
        File cacheDir = new File(folder);
        boolean dirExists = true;

        if (!cacheDir.exists()){
            dirExists = cacheDir.mkdirs();
        }
        return dirExists;
    }

}
