/*
 * A touch handler feeds events in this order: touchDown, then touchPointerDown for a second
 * finger, then touchMove, then touchPointerUp and touchUp. The fields mode, moveStep and zoomed
 * carry the gesture from call to call. The owner adds the view with getLayoutParam, and update
 * pushes changes only while the view is attached.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Places the popup player's overlay window: one finger drags it, two fingers resize it, and it
 * stays within the screen. Its height follows the video's aspect ratio (16:9 while the video's
 * size is unknown). A touch that neither moved nor resized is reported as a tap.
 */
public class PopupWindowResizeMoveMgr {

    public static final int MODE_NONE = 0;
    public static final int MODE_MOVE = 1;
    public static final int MODE_ZOOM = 2;

    private final View view;
    private final ResizeMoveMgrListener listener;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final int touchSlop;
    private float aspect;

    private int mode = MODE_NONE;
    private int moveStep;
    private boolean zoomed;
    private float downX, downY;
    private int startX, startY, startWidth;
    private float startDistance;

    public PopupWindowResizeMoveMgr(View view, int videoWidth, int videoHeight, ResizeMoveMgrListener listener) {
        this.view = view;
        this.listener = listener;
        Context context = view.getContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A zero or negative side would give an infinite or negative ratio, so such sizes fall
        // back to 16:9.
        aspect = videoWidth > 0 && videoHeight > 0 ? (float) videoWidth / videoHeight : 16f / 9f;

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Width and height start at zero and are set below. The window takes no focus, so key
        // input stays with what lies beneath it.
        params = new WindowManager.LayoutParams(0, 0, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        Point screen = screen();
        // Example: a 1080x1920 screen gives width 720 and, at 16:9, height 405. Then x 360 and y
        // 1515 put the window in the bottom-right corner.
        params.width = Math.min(screen.x, screen.y) * 2 / 3;
        params.height = Math.round(params.width / aspect);
        params.x = screen.x - params.width;
        params.y = screen.y - params.height;
    }

    public WindowManager.LayoutParams getLayoutParam() {
        return params;
    }

    private Point screen() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * A third of the shorter side, for example 360 on a 1080x1920 screen. Resizing raises any
     * narrower width to this before the height check.
     */
    private int minWidth() {
        return Math.min(screen().x, screen().y) / 3;
    }

    private void update() {
        // updateViewLayout needs the view to be attached, so before that the params only change in
        // place.
        if (view.getParent() != null) {
            windowManager.updateViewLayout(view, params);
        }
    }

    /**
     * The video's size is now known: the window takes its aspect ratio.
     */
    public void setVideoSize(int width, int height) {
        if (width > 0 && height > 0) {
            aspect = (float) width / height;
            resizePopupPlayView();
        }
    }

    /**
     * Moves the window back inside the screen.
     */
    public void checkMovingRange() {
        Point screen = screen();
        params.x = Math.max(0, Math.min(params.x, screen.x - params.width));
        params.y = Math.max(0, Math.min(params.y, screen.y - params.height));
        update();
    }

    /**
     * Fits the width within the screen and the height to the aspect ratio.
     */
    public void resizePopupPlayView() {
        Point screen = screen();
        params.width = Math.max(minWidth(), Math.min(params.width, screen.x));
        params.height = Math.round(params.width / aspect);
        // Example: with aspect 0.5 on a 1080x1920 screen, width 1080 gives height 2160. Height
        // becomes 1920 and width becomes 960.
        if (params.height > screen.y) {
            params.height = screen.y;
            params.width = Math.round(screen.y * aspect);
        }
        checkMovingRange();
    }

    public void touchDown(MotionEvent event) {
        mode = MODE_MOVE;
        moveStep = 0;
        zoomed = false;
        downX = event.getRawX();
        downY = event.getRawY();
        startX = params.x;
        startY = params.y;
    }

    public void touchPointerDown(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            mode = MODE_ZOOM;
            zoomed = true;
            startDistance = distance(event);
            startWidth = params.width;
        }
    }

    public void touchPointerUp(MotionEvent event) {
        // Lifting either finger ends the gesture. The finger left down doesn't move the window
        // until a new touchDown.
        mode = MODE_NONE;
    }

    public void touchMove(MotionEvent event) {
        if (mode == MODE_MOVE) {
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            // The first move must pass the touch slop before the window follows, so a small jitter
            // still counts as a tap. After that, every move counts.
            if (moveStep == 0 && Math.hypot(dx, dy) < touchSlop) {
                return;
            }
            moveStep++;
            // Offsets are measured from where the finger went down, in raw screen coordinates, so
            // the window doesn't drift under the finger.
            params.x = startX + Math.round(dx);
            params.y = startY + Math.round(dy);
            checkMovingRange();
        } else if (mode == MODE_ZOOM && event.getPointerCount() >= 2 && startDistance > 0) {
            // Width scales by the change in finger spacing. Example: width 300, with fingers first
            // 200 apart and then 300 apart, gives 450, which resizing then fits and clamps.
            params.width = Math.round(startWidth * distance(event) / startDistance);
            resizePopupPlayView();
        }
    }

    public void touchUp(MotionEvent event) {
        // Only a gesture with no move past the slop and no second finger reaches the listener.
        // Here moveStep and zoom are both 0.
        if (moveStep == 0 && !zoomed && listener != null) {
            listener.onEvent(event, moveStep, mode, 0);
        }
        mode = MODE_NONE;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    public interface ResizeMoveMgrListener {
        void onEvent(MotionEvent event, int moveStep, int mode, int zoom);
    }
}
