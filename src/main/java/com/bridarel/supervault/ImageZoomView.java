/*
 * Draws a zoomed and panned window of a bitmap, recomputed in onDraw from the pan and zoom of an
 * observed ZoomState. Each change to that state reaches update, which requests a redraw. The view
 * also owns an AspectQuotient that it refreshes from the view and bitmap sizes whenever an image
 * is set or layout runs. Nothing is drawn until both a bitmap and a non-null ZoomState are set.
 */
package com.bridarel.supervault;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer {
    private Bitmap mBitmapZoom;
    private ZoomState mState;
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when drawBitmap scales it to the destination
     * rectangle.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mRectSrc = new Rect();
    private final Rect mRectDst = new Rect();
    private final AspectQuotient mAspectQuotient = new AspectQuotient();

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        mBitmapZoom = bitmap;
        mAspectQuotient.updateAspectQuotient(
                getWidth(), getHeight(), mBitmapZoom.getWidth(), mBitmapZoom.getHeight());
        mAspectQuotient.notifyObservers();
        invalidate();
    }
    
    /**
     * Same as setImage(Bitmap) but without requesting a redraw itself; curr is not read.
     */
    public void setImage(Bitmap bitmap, int curr) {
        mBitmapZoom = bitmap;
        mAspectQuotient.updateAspectQuotient(
                getWidth(), getHeight(), mBitmapZoom.getWidth(), mBitmapZoom.getHeight());
        mAspectQuotient.notifyObservers();
    }
    /**
     * Requires a loaded bitmap; afterwards onDraw draws nothing until a new image is set.
     */
    public void clearImage(){
    	mBitmapZoom.recycle();
    	mBitmapZoom = null;
    }
    public boolean bitmapIsNotNull(){
    	return mBitmapZoom != null;
    }

    /**
     * Detaching from the previous state stops its changes from redrawing this view; state must be
     * non-null.
     */
    public void setZoomState(ZoomState state) {
        if (mState != null) {
            mState.deleteObserver(this);
        }
        mState = state;
        mState.addObserver(this);
        invalidate();
    }

    public AspectQuotient getAspectQuotient() {
        return mAspectQuotient;
    }

    @Override protected void onDraw(Canvas canvas) {
    	if (this.bitmapIsNotNull() && mState != null) {
            float aspectQuotient = mAspectQuotient.get();

            int vWidth = getWidth();
            int vHeight = getHeight();
            int bWidth = mBitmapZoom.getWidth();
            int bHeight = mBitmapZoom.getHeight();

            float panX = mState.getPanX();
            float panY = mState.getPanY();
            // zoomX and zoomY are screen pixels per bitmap pixel: with a 400-wide view, an
            // 800-wide bitmap and getZoomX returning 2, zoomX is 2*400/800 = 1.
            float zoomX = mState.getZoomX(aspectQuotient) * vWidth / bWidth;
            float zoomY = mState.getZoomY(aspectQuotient) * vHeight / bHeight;

            // Setup source and destination rectangles
            mRectSrc.left = (int)(panX * bWidth - vWidth / (zoomX * 2));
            mRectSrc.top = (int)(panY * bHeight - vHeight / (zoomY * 2));
            // The source rectangle is centred on the pan point: with the numbers above and panX
            // 0.5, left is 0.5*800 - 400/2 = 200 and right is 200 + 400/1 = 600.
            mRectSrc.right = (int)(mRectSrc.left + vWidth / zoomX);
            mRectSrc.bottom = (int)(mRectSrc.top + vHeight / zoomY);
            mRectDst.left = 0;
            mRectDst.top = 0;
            mRectDst.right = vWidth;
            mRectDst.bottom = vHeight;

            // Adjust source rectangle so that it fits within the source image.
            if (mRectSrc.left < 0) {
                // The destination edge moves inward by the clamped amount in screen pixels so the
                // image is not stretched: a left of -50 at zoomX 2 moves the destination left to
                // 100.
                mRectDst.left += -mRectSrc.left * zoomX;
                mRectSrc.left = 0;
            }
            if (mRectSrc.right > bWidth) {
                mRectDst.right -= (mRectSrc.right - bWidth) * zoomX;
                mRectSrc.right = bWidth;
            }
            if (mRectSrc.top < 0) {
                mRectDst.top += -mRectSrc.top * zoomY;
                mRectSrc.top = 0;
            }
            if (mRectSrc.bottom > bHeight) {
                mRectDst.bottom -= (mRectSrc.bottom - bHeight) * zoomY;
                mRectSrc.bottom = bHeight;
            }

            canvas.drawBitmap(mBitmapZoom, mRectSrc, mRectDst, mPaint);
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mBitmapZoom != null) {
            mAspectQuotient.updateAspectQuotient(
                    right - left, bottom - top,
                    mBitmapZoom.getWidth(), mBitmapZoom.getHeight());
            mAspectQuotient.notifyObservers();
        }
    }

    /**
     * Called by the observed ZoomState on each notifyObservers.
     */
    public void update(Observable observable, Object data) {
        invalidate();
    }
}
