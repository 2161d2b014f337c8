// Stand-in for the TourGuide coach-mark library (tourguide.tourguide), which no registry serves: only the members
// the app calls. It dims the activity's window with the overlay, leaves a hole over the target, shows the tooltip's
// view beside the target, hands clicks to the listeners, and cleanUp() takes all of it away again.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TourGuide {

    public enum Technique { CLICK }

    private final Activity activity;
    private ToolTip toolTip;
    private Overlay overlay;
    private Pointer pointer;
    private FrameLayout frame;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide playOn(View target) {
        return show(target, false);
    }

    private TourGuide show(final View target, boolean waited) {
        cleanUp();
        if (!target.isLaidOut() && !waited) {
            // not measured yet (called from onCreate): show it once the target has its place
            final FrameLayout waiting = frame = new FrameLayout(activity);
            target.post(new Runnable() {
                @Override
                public void run() {
                    if (frame == waiting) {
                        show(target, true);
                    }
                }
            });
            return this;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        RectF hole = new RectF(at[0], at[1], at[0] + target.getWidth(), at[1] + target.getHeight());
        frame = new FrameLayout(activity);
        if (overlay != null) {
            frame.addView(new Dim(activity, overlay, hole), new FrameLayout.LayoutParams(-1, -1));
        }
        if (pointer != null) {
            // This stub draws the pointer as a still 24-pixel square on the hole's centre, whereas
            // TourGuide draws an animated round pointer.
            View dot = new View(activity);
            dot.setBackgroundColor(pointer.color);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(24, 24);
            params.leftMargin = (int) hole.centerX() - 12;
            params.topMargin = (int) hole.centerY() - 12;
            frame.addView(dot, params);
        }
        if (toolTip != null && toolTip.customView != null) {
            View view = toolTip.customView;
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            params.gravity = (toolTip.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP;
            if ((toolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                params.gravity = (params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.BOTTOM;
                params.bottomMargin = Math.max(0, decor.getHeight() - (int) hole.top);
            } else {
                params.topMargin = (int) hole.bottom;
            }
            if (toolTip.shadow) {
                view.setElevation(8);
            }
            if (toolTip.onClickListener != null) {
                view.setOnClickListener(toolTip.onClickListener);
            }
            frame.addView(view, params);
            if (toolTip.enterAnimation != null) {
                view.startAnimation(toolTip.enterAnimation);
            }
        }
        decor.addView(frame, new ViewGroup.LayoutParams(-1, -1));
        return this;
    }

    public void cleanUp() {
        if (frame != null && frame.getParent() != null) {
            frame.removeAllViews();
            ((ViewGroup) frame.getParent()).removeView(frame);
        }
        frame = null;
    }

    /** The dimmed layer: its colour everywhere but over the target; taps there reach the target. */
    private static class Dim extends View {
        private final Overlay overlay;
        private final RectF hole;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Dim(Context context, Overlay overlay, RectF hole) {
            super(context);
            this.overlay = overlay;
            this.hole = hole;
            paint.setColor(overlay.backgroundColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (overlay.style == Overlay.Style.CIRCLE) {
                path.addCircle(hole.centerX(), hole.centerY(), Math.max(hole.width(), hole.height()) / 2, Path.Direction.CW);
            } else {
                path.addRect(hole, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (hole.contains(event.getX(), event.getY())) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && overlay.onClickListener != null) {
                overlay.onClickListener.onClick(this);
            }
            return overlay.disableClick || overlay.onClickListener != null;
        }
    }
}
