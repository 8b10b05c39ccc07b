/*
 * Shows a draggable 50 dp button in a system overlay window, with a second overlay image that sits
 * 50 dp above it while it is being dragged. A single touch listener sorts each gesture into a tap,
 * a long press (500 ms), a drag (more than 20 px from the touch-down point), or a pause while
 * dragging. Each delayed event is a Runnable on a main-looper Handler, paired with a boolean flag
 * so that it is posted at most once and can be removed. When the finger lifts, a 5 s timer
 * animates the button to the nearer side edge, and that animation stores the position in
 * SharedPreferences. Screen size is read in the constructor and again on every orientation
 * callback, and the button is moved back on screen if its old position falls outside the new
 * bounds.
 */
package io.fenbetor.pluginocr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import io.dcloud.uni_modules.fenbetorFloatbutton.R;
import io.fenbetor.floatbutton.ScreenOriMonitor;

public class FloatingButtonManager {
    private static final String PREF_NAME = "FloatingIconPrefs";
    private static final String PREF_KEY_X = "icon_x";
    private static final String PREF_KEY_Y = "icon_y";
    static String TAG="FloatButtonocr";
    private static final int MOVE_THRESHOLD = 20; // 判定为拖动的最小距离（像素）

    private static final int AUTO_ALIGN_DELAY = 5000; // 自动对齐到边缘的延迟时间（毫秒）

    private Context context;
    private WindowManager windowManager;
    private ImageView floatingIcon;
    private ImageView overlayIcon;
    private WindowManager.LayoutParams params;
    private WindowManager.LayoutParams overlayParams;
    private ValueAnimator alignAnimator;
    private SharedPreferences sharedPreferences;
    /**
     * When false, the button and the overlay are fully transparent but still in the window. Their
     * touches are still consumed, but they neither move the button nor produce click or long-press
     * callbacks.
     */
    private boolean showingflag=true;

    private boolean isDragging = false;
    private OnFloatingIconEventListener listener = null;
    //屏幕宽度和高度 用于移动判断
    private int screenWidth =300;
    /**
     * updateWidthHeight overwrites these in the constructor before initFloatingIcon reads them.
     * They bound the restore check, edge alignment and orientation repositioning, all in raw
     * pixels.
     */
    private int screenHeight =800;

    //下面是自定义事件处理
    //用于悬停的处理
    // 暂停事件
    private final Handler moveHandler = new Handler(Looper.getMainLooper());
    /**
     * pauseflag is true while pauseRunnable is posted. pausemoveflag records that a pause fired
     * and no large move has happened since. pausemovedoneflag stays true from the first pause
     * until the next ACTION_DOWN.
     */
    private boolean pauseflag=false;
    private boolean pausemoveflag=false;
    private boolean pausemovedoneflag=false;
    /**
     * Every ACTION_DOWN runs pauseEventEnd, which sets this to 300 before the gesture can post a
     * pause timer.
     */
    private int pausedelay= 800;
    /**
     * Fires when the finger has stayed within 10 px during a drag. It reports the button's window
     * x/y and the overlay's size, unless a long press has already fired in this gesture.
     */
    private final Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            pausemovedoneflag=true;
            pausemoveflag=true;
            if (listener!=null)
                if (!clicklongdoneflag){
                    int w=overlayIcon.getWidth();
                    int h=overlayIcon.getHeight();
                    listener.onIconPaused(params.x,params.y,w,h);
                }

        }
    };
    //用于宇停止之后对齐的处理

    private final Handler endhandler = new Handler(Looper.getMainLooper());
    private boolean touchendflag=false;
    /**
     * Posted 5 s after ACTION_UP. The next ACTION_DOWN or removeFloatingIcon takes it back off the
     * queue.
     */
    private final Runnable autoAlignRunnable = new Runnable() {
        @Override
        public void run() {
            autoAlignToEdge();
        }
    };
    //长按处理

    private final Handler clicklonghandler = new Handler(Looper.getMainLooper());
    /**
     * clicklongflag marks the 500 ms timer as posted. clicklongdoneflag marks that the long-press
     * callback actually ran in this gesture, which changes what ACTION_UP reports.
     */
    private boolean clicklongflag=false;
    private boolean clicklongdoneflag=false;
    /**
     * The callback is skipped if a drag has started or the button is hidden. A move past the
     * threshold also removes this runnable.
     */
    private final Runnable clicklongRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDragging && showingflag) {
                clicklongdoneflag = true;
                if (listener!=null)
                    listener.onIconClickedLong();
            }
        }
    };
    private ScreenOriMonitor mScreenOrientationMonitor;
    /**
     * The order matters. Screen size must be known before initFloatingIcon checks the restored
     * position, and initOverlayIcon copies params.x and params.y, so it must run after the
     * button's params exist.
     */
    public FloatingButtonManager(Context context)
    {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); // 初始化SharedPreferences
        // 0 matches neither portrait nor landscape, so the display's real size is kept without
        // swapping.
        updateWidthHeight(0);
        initFloatingIcon();
        initOverlayIcon();
        registerOrientationChangeListener();
    }
    public void setOnFloatingIconEventListener(OnFloatingIconEventListener listener)
    {
        this.listener=listener;
    }
    private void initFloatingIcon()
    {
        floatingIcon = new ImageView(context);
        floatingIcon.setImageResource(R.drawable.ic_float_bg);  // 添加你的浮标图标到drawable目录
        floatingIcon.setAlpha(0.7f);

        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, or addView fails.
        // FLAG_NOT_FOCUSABLE leaves key input to whatever is underneath.
        params = new WindowManager.LayoutParams(
                dpToPx(50), dpToPx(50),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // 将浮标固定在左边中间或记住上次的位置
        params.gravity = Gravity.TOP | Gravity.START;
        // 获取上次的位置
        int iconOffset= 50;
        // A saved x/y is used only if it lies inside the screen minus a 50 px margin. A missing
        // key reads 0, which fails lastY>0, so a first run lands at x=10, y=screenHeight/2-25. For
        // example, with a height of 2400 that gives y=1175.
        int lastX = sharedPreferences.getInt(PREF_KEY_X, 0); // 默认在左边
        int lastY = sharedPreferences.getInt(PREF_KEY_Y, 0); // 默认在左边

        if (lastX >= 0 && lastX < screenWidth - iconOffset && lastY>0 && lastY < screenHeight-iconOffset ) {
            params.x = lastX;
            params.y = lastY;
        } else {
            params.x = 10;  // 左边中间
            lastY = screenHeight /2-iconOffset/2;
            params.y = lastY ;
        }

        windowManager.addView(floatingIcon, params);

        //当前用户点击事件
        floatingIcon.setOnTouchListener(new View.OnTouchListener() {
            // initialTouch is the raw touch point at ACTION_DOWN, and initialX/initialY is the
            // button position at that moment. initialTouchXpre/Ypre is the last point at which a
            // step of more than 10 px was seen; it starts at 0 and is not reset on ACTION_DOWN.
            private float initialTouchX;
            private float initialTouchY;
            private float initialTouchXpre;
            private float initialTouchYpre;
            private int initialX;
            private int initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action= event.getAction();
                switch (action) {
                    // Resets per-gesture state, cancels any pending or running edge alignment, and
                    // starts the long-press timer.
                    case MotionEvent.ACTION_DOWN:
                        isDragging = false;
                        pausemoveflag=false;
                        initialX = params.x;
                        initialY = params.y;

                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        //由此开始的，所有延时事件
                        //touchend
                        touchendEventEnd();
                        //endalign
                        if (alignAnimator!=null)
                            alignAnimator.cancel();
                        pausemovedoneflag=false;
                        pauseEventEnd();
                        //long
                        clicklongdoneflag=false;
                        longClickStart();
                        return true;
                    // The overlay is hidden and alignment scheduled before the outcome is decided.
                    // A tap shorter than 500 ms with no drag gives onIconClicked. A long press
                    // followed by a pause gives onIconMoved(3). A plain drag, or a long press with
                    // no pause, reports nothing here.
                    case MotionEvent.ACTION_UP:
                        hideOverlayIcon();
                        touchendEventStart();
                        pauseEventEnd();
                        //关闭所有事件
                        longClickEnd();
                        if (showingflag) {
                            floatingIcon.setAlpha(0.7f);
                            if (!clicklongdoneflag) {
                                if (!isDragging) {
                                    if (listener != null)
                                        listener.onIconClicked();
                                }
                            } else {
                                //长按之后的动作 移动动作
                                if (pausemovedoneflag) {
                                    if (listener != null)
                                        listener.onIconMoved(3);
                                }
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (showingflag) {
                        float x = event.getRawX();
                        float y = event.getRawY();
                            // The offsets are measured from the touch-down point, not the previous
                            // event. For example, a 15 px move leaves the button still, while 25
                            // px sets it to initialX+25 at once. Positions are not clamped, so the
                            // button can be dragged partly off screen.
                            int dx = (int) (x - initialTouchX);
                            int dy = (int) (y - initialTouchY);
                            //如果移动距离超过MOVE_THRESHOLD 则表示在移动
                            if (Math.abs(dx) > MOVE_THRESHOLD || Math.abs(dy) > MOVE_THRESHOLD) {

                                params.x = initialX + dx;
                                params.y = initialY + dy;

                                updateFloatingIconPosition();
                                updateOverlayIconPosition();

                                //移动即关闭当前所有事件
                                touchendEventEnd();
                                // Once dragging, a long press can no longer fire. Any alignment
                                // scheduled by an earlier release is also dropped.
                                longClickEnd();
                                boolean openadjust=clicklongdoneflag;
                                    // This runs only on the first move past the threshold in a
                                    // gesture. It shows the overlay and makes the button opaque.
                                    // ACTION_UP hides the overlay, and ACTION_UP restores the 0.7
                                    // alpha only while showingflag is true.
                                    if (!isDragging) {
                                        showOverlayIcon();
                                        floatingIcon.setAlpha(1.0f);
                                    }
                                isDragging = true;
                                //记录当前移动范围
                                int dxpre = (int) (x - initialTouchXpre);
                                int dypre = (int) (y - initialTouchYpre);

                                float move=10;

                                if (Math.abs(dxpre)>move||Math.abs(dypre)>move){
                                    initialTouchXpre=x;
                                    initialTouchYpre=y;
                                    if (pausemoveflag)
                                        if (listener != null)
                                            listener.onIconMoved(2);
                                    pausemoveflag=false;
                                    pauseEventEnd();
                                }
                                else {
                                    pauseEventStart();
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });

    }
    /**
     * The flag keeps a repeated ACTION_DOWN from stacking a second runnable.
     */
    private void longClickStart(){
        if (clicklongflag==false) {
            clicklongflag=true;
            clicklonghandler.postDelayed(clicklongRunnable, 500);
        }
    }
    private void longClickEnd(){
        if (clicklongflag==true) {
            clicklongflag=false;
            clicklonghandler.removeCallbacks(clicklongRunnable);
        }
    }
    private void touchendEventStart(){
        if (touchendflag==false) {
            touchendflag=true;
            endhandler.postDelayed(autoAlignRunnable, AUTO_ALIGN_DELAY);
        }
    }
    private void touchendEventEnd(){
        if (touchendflag==true) {
            touchendflag=false;
            endhandler.removeCallbacks(autoAlignRunnable);
        }
    }
    /**
     * pauseRunnable does not clear pauseflag. Further calls do nothing until pauseEventEnd runs
     * after a large step, a new touch-down, a release or removal.
     */
    private void pauseEventStart(){
        if (pauseflag==false) {
            pauseflag=true;
            moveHandler.postDelayed(pauseRunnable, pausedelay);
            pausedelay=200;
        }
    }

    private void pauseEventEnd(){
        pausedelay=300;
        if (pauseflag==true) {
            pauseflag=false;
            moveHandler.removeCallbacks(pauseRunnable);
        }
    }

    /**
     * The overlay is the same size as the button and starts GONE. Until it is first shown, its
     * position is refreshed from params during drags.
     */
    private void initOverlayIcon() {
        overlayIcon = new ImageView(context);
        overlayIcon.setImageResource(R.drawable.ic_float_box);  // 添加线框盒子图标到drawable目录
        overlayIcon.setAlpha(0.7f);
        overlayIcon.setVisibility(View.GONE);

        overlayParams = new WindowManager.LayoutParams(
                dpToPx(50), dpToPx(50),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        overlayParams.gravity = Gravity.TOP | Gravity.START;
        overlayParams.x = params.x;
        overlayParams.y = params.y - dpToPx(50); // 显示在浮标正上方

        windowManager.addView(overlayIcon, overlayParams);
    }

    private void showOverlayIcon() {
        overlayIcon.setVisibility(View.VISIBLE);
        overlayParams.x = params.x;
        overlayParams.y = params.y - dpToPx(50);
        windowManager.updateViewLayout(overlayIcon, overlayParams);
    }

    /**
     * Only visibility changes; the window stays attached at its last position.
     */
    private void hideOverlayIcon() {
        overlayIcon.setVisibility(View.GONE);
    }

    private void updateFloatingIconPosition() {
        windowManager.updateViewLayout(floatingIcon, params);
    }

    private void updateOverlayIconPosition() {
        overlayParams.x = params.x;
        overlayParams.y = params.y - dpToPx(50); // 始终在上方
        windowManager.updateViewLayout(overlayIcon, overlayParams);
    }

    /**
     * The choice depends on which half of the screen holds the button's center. For example, with
     * width 1080 and an icon 132 px wide, x=400 gives center 466 < 540, so it goes to 0. x=600
     * gives center 666, so it goes to 948.
     */
    private void autoAlignToEdge() {
        int iconWidth = floatingIcon.getWidth();
        int iconHeight = floatingIcon.getHeight();

        int finalX;
        int finalY = Math.min(Math.max(params.y, 0), screenHeight - iconHeight); // 确保Y坐标合法
        if (params.x + iconWidth / 2 < screenWidth / 2) {
            finalX = 0;
        } else {
            finalX = screenWidth - iconWidth;
        }

        // Kept in a field so that ACTION_DOWN and removeFloatingIcon can cancel it mid-flight.
        alignAnimator = ValueAnimator.ofInt(params.x, finalX);
        alignAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        alignAnimator.setDuration(500);
        alignAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.x = (int) animation.getAnimatedValue();
                windowManager.updateViewLayout(floatingIcon, params);
            }
        });
        // ValueAnimator also calls onAnimationEnd after cancel, so an interrupted alignment saves
        // the x it had reached.
        alignAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // 动画结束时保存位置
                saveIconPosition();
            }
        });
        alignAnimator.start();
    }

    /**
     * Only the alignment animator's end callback calls this. A drag followed by removal within 5 s
     * is therefore not stored.
     */
    private void saveIconPosition() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_KEY_X, params.x);
        editor.putInt(PREF_KEY_Y, params.y);
        editor.apply();
    }

    /**
     * Work is posted to the main looper, so any thread may call this. Only alpha and the flag
     * change; both windows stay attached.
     */
    public void setVisibility(boolean visible) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    floatingIcon.setAlpha(0.7f);
                    overlayIcon.setAlpha(0.7f);
                    showingflag=true;
                }else{
                    floatingIcon.setAlpha(0.0f);
                    overlayIcon.setAlpha(0.0f);
                    showingflag=false;
                }


            }
        });

    }
    /**
     * Clears the align timer, animation and pause timer, detaches both windows and unregisters the
     * orientation callback. The monitor is then set to null.
     */
    public void removeFloatingIcon() {
        touchendEventEnd();
        if (alignAnimator!=null)
            alignAnimator.cancel();
        pauseEventEnd();

        if (floatingIcon != null) {
            windowManager.removeView(floatingIcon);
        }
        if (overlayIcon != null) {
            windowManager.removeView(overlayIcon);
        }
        mScreenOrientationMonitor.unregisterCallback(context);
        mScreenOrientationMonitor=null;
    }

    /**
     * For example, at density 2.75, 50 dp is 137.5, which rounds to 138 px.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public boolean isShowing()
    {
        return showingflag;
    }
    /**屏幕旋转监听事件**/

    private void registerOrientationChangeListener() {
        // The monitor is seeded with the current configuration. Its callback delivers the new
        // orientation, which is handed to updateIconPositionOnOrientationChange.
        mScreenOrientationMonitor = new ScreenOriMonitor(
                context.getResources().getConfiguration());
        mScreenOrientationMonitor.registerCallback(context,
                new ScreenOriMonitor.OnScreenOrientationCallback() {

                    @Override
                    public void onScreenOrientationChange(
                            int currentScreenOrientation) {
                        Log.d(TAG, "onScreenOrientationChange" + currentScreenOrientation);
                        updateIconPositionOnOrientationChange(currentScreenOrientation);
                    }
                });
    }
    /**
     * getRealSize includes system bars. The swap makes width and height agree with the orientation
     * passed in, even if the reported size does not. For example, portrait with a real size of
     * 2400x1080 is stored as 1080x2400.
     */
    private void updateWidthHeight(int currentScreenOrientation) {
        Display display = windowManager.getDefaultDisplay();
        Point realSize = new Point();

        // 获取真实屏幕尺寸（包括导航栏）
        display.getRealSize(realSize);
        int screenWidth = realSize.x;
        int screenHeight = realSize.y;
        if (currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT) {
            //判断竖屏 w<h 否则调换
            if (screenHeight<screenWidth) {
                //调换
                int t=screenWidth;
                screenWidth = screenHeight;
                screenHeight = t;
            }
        }
        else  if (currentScreenOrientation==Configuration.ORIENTATION_LANDSCAPE) {
            //判断横屏 w>h 否则调换
            if (screenHeight>screenWidth) {
                //调换
                int t=screenWidth;
                screenWidth = screenHeight;
                screenHeight = t;
            }
        }
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * The position is kept if it still fits inside the new bounds with a 50 px margin. Otherwise
     * the button moves to the left middle. For example, y=1800 from portrait exceeds a landscape
     * height of 1080 minus 50, so it resets to x=0, y=515. The overlay is not moved, and nothing
     * is saved.
     */
    private void updateIconPositionOnOrientationChange(int currentScreenOrientation) {
        updateWidthHeight(currentScreenOrientation);

        Log.d(TAG, "updateIconPositionOnOrientationChange"+screenWidth+":"+screenHeight);
        // 更新浮标图标位置
        int lastX = params.x;
        int lastY = params.y;
        int offsetX = 50;
        int offsetY = 50;

        if (lastX <0|| lastX >= screenWidth - offsetX || lastY<=0 || lastY >= screenHeight-offsetY ) {
            lastX=0;
            lastY = screenHeight /2-offsetY/2 ;

        }
        params.x=lastX;
        params.y=lastY;
        windowManager.updateViewLayout(floatingIcon, params);

    }


    /**
     * The stats value for onIconMoved is 2 when movement resumes after a pause, and 3 on release
     * after a long press that had a pause.
     */
    public interface OnFloatingIconEventListener{
        public void onIconClicked();//短按事件
        public void onIconClickedLong();//长按事件
        public void onIconMoved(int stats);//滑动事件
        public void onIconPaused(int x,int y,int w,int h);//悬停事件

    }

}
