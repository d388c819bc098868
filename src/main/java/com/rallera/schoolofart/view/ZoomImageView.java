/*
 * Keeps the picture's placement in one Matrix and the zoom level relative to the fitted size in
 * scale. Both gesture detectors receive every touch: pinch and double tap go through zoomBy, and a
 * drag translates the matrix directly. Every change ends in fit or apply, which write the matrix
 * back with setImageMatrix. fit runs when the drawable or the view size changes and when zoom
 * returns to 1, so scale 1 always means the centred, fitted picture.
 */
package com.rallera.schoolofart.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** An ImageView that pinch-zooms (1x to 4x) and pans its picture; a double tap zooms in or back out. */
public class ZoomImageView extends ImageView {
    /**
     * Upper bound used by zoomBy; the lower bound of 1 is written inline there.
     */
    private static final float MAX = 4f;
    private final Matrix matrix = new Matrix();
    /**
     * 1 means the picture as fit placed it, not its intrinsic pixel size.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;

    public ZoomImageView(Context c) { this(c, null); }

    public ZoomImageView(Context c, AttributeSet a) {
        super(c, a);
        // Only the MATRIX scale type makes ImageView draw with the matrix passed to
        // setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event makes the detector follow the rest of the gesture; without
            // it no scroll or double tap is reported.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At fitted size a drag does nothing; returning false leaves the event unclaimed.
                if (scale <= 1f) return false;
                // dx and dy are the distance scrolled, which is positive when the finger moves
                // left or up, so the picture moves by their negatives to follow the finger.
                matrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in, the factor 1/scale lands exactly on 1, e.g. from 3 the factor is
                // 1/3, giving 1 and a call to fit; at 1 the factor 2.5 zooms about the tapped
                // point.
                zoomBy(scale > 1f ? 1f / scale : 2.5f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        // A new picture starts fitted, so an old zoom and pan do not carry over to it.
        fit();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // fit needs the view's width; before the first layout it is 0 and fit leaves an identity
        // matrix, so fitting is done again once the size is known.
        fit();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        scaler.onTouchEvent(e);
        gestures.onTouchEvent(e);
        // While zoomed in, the view keeps the gesture so a pager around it does not turn the page.
        if (scale > 1f) getParent().requestDisallowInterceptTouchEvent(true);
        // Always claims the event so the view keeps receiving the rest of each gesture.
        return true;
    }

    private void zoomBy(float factor, float x, float y) {
        // Clamped so the matrix never exceeds the limits: from scale 3 a factor of 2 gives 6,
        // clamped to 4, and postScale uses 4/3 so the matrix reaches exactly 4.
        float next = Math.max(1f, Math.min(MAX, scale * factor));
        matrix.postScale(next / scale, next / scale, x, y);
        scale = next;
        // Back at 1, fit recentres and drops any pan; otherwise apply pulls the edges back into
        // place.
        if (scale == 1f) fit(); else apply();
    }

    /** Centres the whole picture inside the view at zoom 1. */
    private void fit() {
        scale = 1f;
        matrix.reset();
        Drawable d = getDrawable();
        // With no drawable, a view not yet laid out, or a drawable without an intrinsic size
        // (reported as -1 or 0), the identity matrix is kept.
        if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0) {
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /** Keeps the zoomed picture covering the view: no empty band opens at an edge while panning. */
    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            // A picture narrower than the view is centred; a wider one is shifted only to close a
            // gap. With width 100 and the picture from 10 to 210: min(0, -10) + max(0, 100 - 210)
            // = -10, so the left edge moves to 0.
            float dx = r.width() <= getWidth() ? getWidth() / 2f - r.centerX()
                    : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
            float dy = r.height() <= getHeight() ? getHeight() / 2f - r.centerY()
                    : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }
}
