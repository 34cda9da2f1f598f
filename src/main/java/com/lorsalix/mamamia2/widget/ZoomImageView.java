/*
 * Extends ImageView for a paging picture viewer. Pinching multiplies scale and the shared matrix
 * about the focus point. Dragging while zoomed shifts the matrix, and applyMatrix re-clamps it
 * after each change. When scale is back to 1 the matrix is dropped and the view returns to
 * FIT_CENTER. onTouchEvent decides per event whether the parent may intercept, from the zoom state
 * and canPan.
 */
package com.lorsalix.mamamia2.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * One page of the picture viewer: pinch to zoom and drag to pan. While the picture is not zoomed
 * (or is panned to a side edge) horizontal swipes stay with the pager.
 */
public class ZoomImageView extends ImageView {

    /**
     * Upper bound on scale, relative to the fitted picture.
     */
    private static final float MAX_SCALE = 4f;

    /**
     * Holds the zoomed transform; only used while the scale type is MATRIX.
     */
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector panDetector;
    /**
     * Zoom relative to the fitted picture; 1 means fitted.
     */
    private float scale = 1f;

    public ZoomImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getDrawable() == null)
                    return false;
                if (scale == 1f) {
                    // Zooming starts from the fitted picture.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                float factor = detector.getScaleFactor();
                // Clamped to [1, 4]: at scale 3.5 with factor 1.5 the raw 5.25 becomes 4, and
                // factor becomes 4 / 3.5 ≈ 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Reaching 1 falls back to FIT_CENTER instead of keeping a matrix that only fits
                // approximately.
                if (scale <= 1f)
                    resetZoom();
                else
                    applyMatrix();
                return true;
            }
        });

        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    // dx and dy are the distance the finger moved since the last event, so they
                    // are negated to move the picture with the finger.
                    matrix.postTranslate(-dx, -dy);
                    applyMatrix();
                }
                // Returns true even when not zoomed; the pager's interception depends on
                // onTouchEvent, not on this result.
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture is shown fitted.
        if (scale != 1f)
            resetZoom();
    }

    /**
     * Back to the fitted picture (the pager sets FIT_CENTER on every page).
     */
    private void resetZoom() {
        scale = 1f;
        matrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Keeps the picture covering the view: no gap at an edge the picture is larger than, centred
     * where it is smaller.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);

        float dx = 0;
        float dy = 0;
        int w = getWidth();
        int h = getHeight();
        // Example: view width 1080, picture width 900 with left 50 gives dx = 90 − 50 = 40, which
        // centres it.
        if (rect.width() <= w)
            dx = (w - rect.width()) / 2 - rect.left;
        else if (rect.left > 0)
            dx = -rect.left;
        else if (rect.right < w)
            dx = w - rect.right;
        if (rect.height() <= h)
            dy = (h - rect.height()) / 2 - rect.top;
        else if (rect.top > 0)
            dy = -rect.top;
        else if (rect.bottom < h)
            dy = h - rect.bottom;
        // Only the correction is applied, after the scale or move already applied to the matrix.
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * True when the zoomed picture can still move in the swipe direction (dx > 0: finger moves
     * right).
     */
    private boolean canPan(float dx) {
        Drawable d = getDrawable();
        if (scale <= 1f)
            return false;
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        // The 1 px slack stops rounding leftovers at an edge from keeping the swipe away from the
        // pager.
        return dx > 0 ? rect.left < -1 : rect.right > getWidth() + 1;
    }

    private float lastX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so pinch and drag are tracked side by side.
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // On touch down the parent may take a swipe only when the picture is not zoomed.
                getParent().requestDisallowInterceptTouchEvent(scale > 1f);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so the parent must not take the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // dx is only measured with a single finger; pinches keep interception blocked
                // through the line above.
                if (event.getPointerCount() == 1) {
                    float dx = event.getX() - lastX;
                    // Zoomed in and not yet at the edge: the drag pans; otherwise the pager may
                    // take the swipe.
                    getParent().requestDisallowInterceptTouchEvent(scaleDetector.isInProgress() || canPan(dx));
                }
                // Updated on every MOVE, so dx is the change since the previous event.
                lastX = event.getX();
                break;
            default:
                break;
        }
        // Consumes every event so the detectors keep receiving the whole gesture.
        return true;
    }
}
