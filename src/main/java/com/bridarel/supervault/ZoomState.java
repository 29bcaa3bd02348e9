package com.bridarel.supervault;

import java.util.Observable;

/**
 * Zoom and pan of the image viewer. Pan x and y are the point of the content shown at the centre
 * of the view, as fractions of the content, so 0.5 centres it. Each setter marks the state changed
 * only when the value differs; callers then call notifyObservers.
 */
public class ZoomState extends Observable {
	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	/**
	 * Zoom along x. At zoom 1 the whole content fits the view: when the content is relatively
	 * narrower than the view (aspectQuotient below 1) the x zoom shrinks by that quotient, so the
	 * height fills the view and the width keeps the content's proportions.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/**
	 * Zoom along y, the counterpart of getZoomX: a relatively wider content (aspectQuotient above
	 * 1) shrinks the y zoom by the quotient.
	 */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}
}
