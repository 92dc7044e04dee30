/*
 * Displays a drawable through an image matrix it manages itself, so that pinch, double tap and
 * drag can zoom and pan it. mMatrix and mScale are the shared state: fitImage resets both, zoomBy
 * scales around a focus point, and scrolling translates. Each zoom or scroll ends in keepInView,
 * which corrects the matrix translation before it is applied.
 */
package eu.symevia.sds.client.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view of the gallery: the image is fitted into the view; a pinch zooms it (up to 4x), a
 * drag moves the zoomed image, a double tap zooms to 2x or back to the fit. A single tap is a click.
 * While zoomed, the parent (the pager) gets no touch events.
 */
public class ScalableImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /** Zoom relative to the fitted image. */
    private float mScale = 1f;

    public ScalableImageView(Context context) {
        this(context, null);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is the change since the last event, so zoomBy multiplies it
                // onto mScale.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above the fit counts as zoomed. A double tap at 1.5x therefore returns
                // to the fit instead of going to 2x.
                if (mScale > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScale > 1f) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to make the image follow the finger.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image starts unzoomed, because the old matrix was computed for the old image's
        // dimensions.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Skipping the gesture detector during a pinch keeps two-finger moves from also scrolling
        // the image.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        if (getParent() != null) {
            // Evaluated on every event, so the pager regains the touch as soon as the image is
            // back at the fit.
            getParent().requestDisallowInterceptTouchEvent(mScale > 1f);
        }
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // Called from the super constructor before the fields exist.
        if (mMatrix == null || drawable == null) {
            return;
        }
        mScale = 1f;
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The scale is clamped to 1..4 and the applied factor is recomputed. At mScale 3 a factor
        // of 2 gives scale 4 and an applied factor of 4/3. At mScale 1 a factor of 0.5 stays at
        // scale 1 with an applied factor of 1.
        float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        factor = scale / mScale;
        mScale = scale;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInView();
    }

    /**
     * Centers an image smaller than the view and keeps a larger one from leaving gaps at the edges.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()),
                    offset(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, int size) {
        // If the image fits, it is centered: start 10, end 610 and size 800 give an offset of 90,
        // moving the image to 100..700. Otherwise a gap at the start edge is closed first, then
        // one at the end edge, else nothing moves.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
