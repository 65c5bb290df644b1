package ru.pelvaFen.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that pans with one finger and zooms with two. Zoom 1 is the scale at which the
 * drawable just covers the view, and the translation is always clamped so that it keeps covering
 * it. A confirmed single tap is a click.
 */
public class TouchImageView extends AppCompatImageView {

    /** Told after each matrix change. rect is the drawable's displayed rect in view coordinates. */
    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect, Matrix matrix);
    }

    private final Matrix mMatrix = new Matrix();
    /**
     * A scratch buffer for getValues, reused so that reading the zoom allocates nothing.
     */
    private final float[] mValues = new float[9];
    /**
     * reset recomputes it from mMaxHeight. zoomBy never goes below it.
     */
    private float mMinZoom = 1f;
    /**
     * Relative to the cover scale. zoomBy uses the larger of this and mMinZoom, so a least zoom
     * above it pins the zoom.
     */
    private float mMaxZoom = 3f;
    private int mMaxHeight;
    private int mCrop;
    private boolean mDisableDoubleTap;
    private OnMatrixChangedListener mListener;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without MATRIX scale type, setImageMatrix has no effect on drawing.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true keeps the detector tracking the gesture, otherwise no scroll or
                // tap is reported.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the previous position minus the current one, so they are negated
                // to follow the finger.
                mMatrix.postTranslate(-dx, -dy);
                update();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed only once no second tap follows, so a double tap never also clicks.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDisableDoubleTap) {
                    return false;
                }
                // Toggles between the least zoom and twice that.
                float zoom = getCurrentZoom();
                // The 1.01 margin lets float error after reset still count as the least zoom. With
                // a least zoom of 1: zoom 1.005 goes to 2, zoom 1.5 goes back to 1.
                float target = zoom > mMinZoom * 1.01f ? mMinZoom : mMinZoom * 2;
                // zoomBy clamps the result, so when mMaxZoom is below twice the least zoom the
                // double tap stops at mMaxZoom.
                zoomBy(target / zoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public void setDisableDoubleTap(boolean disable) {
        mDisableDoubleTap = disable;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mListener = listener;
    }

    /** The scale relative to the one at which the drawable just covers the view. */
    public float getCurrentZoom() {
        float base = baseScale();
        mMatrix.getValues(mValues);
        // Scaling is always uniform, so MSCALE_X alone gives it. With no size yet it reads 1.
        return base == 0 ? 1f : mValues[Matrix.MSCALE_X] / base;
    }

    /**
     * Zooms so that the drawable is maxHeight px high (at least covering the view), which becomes
     * the least zoom. crop (0..100) is the horizontal start as a percentage of the overflow, 0 the
     * centre. imageWidth is not needed: the drawable's own size is used.
     */
    public void setZoomMaxHeight(int maxHeight, int imageWidth, int crop) {
        // Example: view 1080x1920, drawable 1000x1000, so base = max(1.08, 1.92) = 1.92. maxHeight
        // 2400 gives a least zoom of 2400 / (1000 × 1.92) = 1.25.
        mMaxHeight = maxHeight;
        mCrop = crop;
        // The fields are set first because reset reads them.
        reset();
    }

    /** The part of the drawable in view, as fractions (0..1) of its width and height. */
    public RectF getZoomedRect() {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return new RectF(0, 0, 1, 1);
        }
        RectF r = displayRect();
        // Example: displayed left -200 and width 1600 in a view 1080 wide give left 0.125 and
        // right (1080 + 200) / 1600 = 0.8.
        return new RectF(fraction(-r.left / r.width()), fraction(-r.top / r.height()),
                fraction((getWidth() - r.left) / r.width()), fraction((getHeight() - r.top) / r.height()));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may get here before the fields are set.
        if (mMatrix != null) {
            reset();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the cover scale, so the matrix is rebuilt and any zoom or pan is
        // lost.
        reset();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /** The scale at which the drawable just covers the view, 0 while either has no size. */
    private float baseScale() {
        Drawable d = getDrawable();
        // Drawables without an intrinsic size report -1. Returning 0 makes callers skip.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return 0;
        }
        // The larger ratio makes both sides cover the view, so one side may overflow.
        return Math.max((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    /** Back to the least zoom, at the crop position horizontally and centred vertically. */
    private void reset() {
        float base = baseScale();
        if (base == 0) {
            return;
        }
        Drawable d = getDrawable();
        // At least 1, so the drawable still covers the view whatever mMaxHeight is.
        mMinZoom = mMaxHeight > 0 ? Math.max(1f, mMaxHeight / (d.getIntrinsicHeight() * base)) : 1f;
        float scale = base * mMinZoom;
        // Never negative, because scale is at least the cover scale.
        float over = d.getIntrinsicWidth() * scale - getWidth();
        mMatrix.setScale(scale, scale);
        // crop 0 centres. Otherwise it shifts left by crop percent of the overflow, capped at 100:
        // with an overflow of 400, crop 25 gives -100 and crop 100 gives -400, the right edge.
        mMatrix.postTranslate(mCrop == 0 ? -over / 2 : -over * Math.min(mCrop, 100) / 100f,
                (getHeight() - d.getIntrinsicHeight() * scale) / 2);
        update();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (baseScale() == 0) {
            return;
        }
        float zoom = getCurrentZoom();
        // Keeps the target within [mMinZoom, max(mMaxZoom, mMinZoom)].
        float target = Math.max(mMinZoom, Math.min(zoom * factor, Math.max(mMaxZoom, mMinZoom)));
        // Scaling by the ratio about the focus keeps the point under the fingers in place.
        mMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
        update();
    }

    /** Clamps the translation, shows the matrix and tells the listener. */
    private void update() {
        if (getDrawable() == null) {
            return;
        }
        RectF r = displayRect();
        // Clamped after every change, so no pan or zoom can uncover the view.
        mMatrix.postTranslate(clamp(r.left, r.right, getWidth()), clamp(r.top, r.bottom, getHeight()));
        setImageMatrix(mMatrix);
        if (mListener != null) {
            // The listener gets a copy, so changing it does not move the image.
            mListener.onMatrixChanged(displayRect(), new Matrix(mMatrix));
        }
    }

    private RectF displayRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        return r;
    }

    /** The shift that centres a span shorter than size, or else makes it cover 0..size. */
    private static float clamp(float start, float end, float size) {
        if (end - start <= size) {
            // Example: the span 100..300 in a size of 1000 shifts by (1000 - 300 - 100) / 2 = 300,
            // to 400..600.
            return (size - end - start) / 2;
        }
        // A gap at the start shifts it back to 0, a gap at the end shifts it out to size, and no
        // gap leaves it.
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    private static float fraction(float value) {
        // Clamps to 0..1, since the displayed rect can be smaller than the view.
        return Math.max(0f, Math.min(1f, value));
    }
}
