/*
 * Keeps one shared zoom and pan state for a zoomable view and clamps it after every change. mState
 * is static, so every instance and getZoomState share the same ZoomState. zoom and pan change that
 * state, limitZoom and limitPanUp pull it back into range, and then observers are notified. The
 * instance also observes its AspectQuotient, and update re-clamps the state when that quotient
 * reports a change. setAspectQuotient must be called before pan, panLimit or a zoom with a focus
 * point, because those read mAspectQuotient.
 */
package com.bridarel.supervault;

import java.util.Observable;
import java.util.Observer;

public class BasicZoomControl implements Observer {
    static private final float MAX_ZOOM = 16;
    static private final float MIN_ZOOM = 1;
    static private final ZoomState mState = new ZoomState();
    private AspectQuotient mAspectQuotient;

    public BasicZoomControl() {
    };

    /**
     * Detaches from any previous quotient first, so a replaced quotient stops calling update on
     * this instance.
     */
    public void setAspectQuotient(AspectQuotient aspectQuotient) {
        if (mAspectQuotient != null) {
            mAspectQuotient.deleteObserver(this);
        }
        mAspectQuotient = aspectQuotient;
        mAspectQuotient.addObserver(this);
    }

    static public ZoomState getZoomState() {
        return mState;
    }

    public void zoom(float ratio, float quotientX, float quotientY) {
        // Two negative quotients mean there is no focus point: only the zoom factor changes, and
        // the pan is neither shifted nor re-limited.
        if (quotientX < 0 && quotientY < 0) {
            mState.setZoom(mState.getZoom() * ratio);
            limitZoom();
        } else {
            float aspectQuotient = mAspectQuotient.get();
            float oldZoomX = mState.getZoomX(aspectQuotient);
            float oldZoomY = mState.getZoomY(aspectQuotient);

            mState.setZoom(mState.getZoom() * ratio);
            limitZoom();

            float newZoomX = mState.getZoomX(aspectQuotient);
            float newZoomY = mState.getZoomY(aspectQuotient);

            // Shift the pan so the point under the zoom focus stays in place
            mState.setPanX(mState.getPanX()
                    + (quotientX - 0.5f) * ((1 / oldZoomX) - (1 / newZoomX)));
            // Example: if zoomX goes from 1 to 2 with quotientX 1, panX moves by 0.5 * (1 - 0.5) =
            // 0.25, so 0.5 becomes 0.75. That is exactly the limit getMaxPanDelta(2) allows.
            mState.setPanY(mState.getPanY()
                    + (quotientY - 0.5f) * ((1 / oldZoomY) - (1 / newZoomY)));

            limitPanUp();
        }

        mState.notifyObservers();
    }

    public void pan(float deltaX, float deltaY) {
        float aspectQuotient = mAspectQuotient.get();
        // Deltas are divided by the current per-axis zoom, so the same drag moves the pan less
        // when zoomed in further.
        mState.setPanX(mState.getPanX() + deltaX / mState.getZoomX(aspectQuotient));
        mState.setPanY(mState.getPanY() + deltaY / mState.getZoomY(aspectQuotient));
        limitPanUp();
        mState.notifyObservers();
    }

    public void panLimit() {
        limitPanUp();
        mState.notifyObservers();
    }

    private float getMaxPanDelta(float zoom) {
        // Half of the fraction hidden outside the view. Zoom 4 gives 0.5 * 3 / 4 = 0.375, and zoom
        // 1 gives 0. Zooms below 1 would give a negative value, which is clamped to 0.
        return Math.max(0, 0.5f * ((zoom - 1) / zoom));
    }

    private void limitZoom() {
        // Falling below MIN_ZOOM also re-centres the pan at 0.5, 0.5.
        if (mState.getZoom() < MIN_ZOOM) {
            mState.setZoom(MIN_ZOOM);
            mState.setPanX(0.5f);
            mState.setPanY(0.5f);
        } else if (mState.getZoom() > MAX_ZOOM) {
            mState.setZoom(MAX_ZOOM);
        }
    }

    /**
     * Same clamp as limitPanUp, but the window is centred on 0.46 and 0.53 instead of 0.5. It is
     * only used from update.
     */
    private void limitPan() {
        float aspectQuotient = mAspectQuotient.get();
        float zoomX = mState.getZoomX(aspectQuotient);
        float zoomY = mState.getZoomY(aspectQuotient);
        float panMinX = 0.46f - getMaxPanDelta(zoomX);
        float panMaxX = 0.53f + getMaxPanDelta(zoomX);
        float panMinY = 0.46f - getMaxPanDelta(zoomY);
        float panMaxY = 0.53f + getMaxPanDelta(zoomY);

        if (mState.getPanX() < panMinX) {
            mState.setPanX(panMinX);
        }
        if (mState.getPanX() > panMaxX) {
            mState.setPanX(panMaxX);
        }
        if (mState.getPanY() < panMinY) {
            mState.setPanY(panMinY);
        }
        if (mState.getPanY() > panMaxY) {
            mState.setPanY(panMaxY);
        }
    }

    private void limitPanUp() {
        float aspectQuotient = mAspectQuotient.get();
        float zoomX = mState.getZoomX(aspectQuotient);
        float zoomY = mState.getZoomY(aspectQuotient);
        float panMinX = 0.5f - getMaxPanDelta(zoomX);
        float panMaxX = 0.5f + getMaxPanDelta(zoomX);
        float panMinY = 0.5f - getMaxPanDelta(zoomY);
        float panMaxY = 0.5f + getMaxPanDelta(zoomY);

        if (mState.getPanX() < panMinX) {
            mState.setPanX(panMinX);
        }
        if (mState.getPanX() > panMaxX) {
            mState.setPanX(panMaxX);
        }
        if (mState.getPanY() < panMinY) {
            mState.setPanY(panMinY);
        }
        if (mState.getPanY() > panMaxY) {
            mState.setPanY(panMaxY);
        }
    }

    /**
     * Runs when the observed AspectQuotient changes. It clamps the zoom and then the pan but does
     * not notify the state's observers itself.
     */
    @Override
    public void update(final Observable observable, final Object data) {
        limitZoom();
        limitPan();
    }
}
