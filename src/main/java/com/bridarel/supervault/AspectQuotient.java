package com.bridarel.supervault;

import java.util.Observable;

/**
 * The content's aspect ratio divided by the view's. Above 1 the content is relatively wider than
 * the view, below 1 relatively taller. Before layout the view size is 0 and the quotient is NaN
 * until onLayout updates it.
 */
public class AspectQuotient extends Observable {
	private float mAspectQuotient;

	public float get() {
		return mAspectQuotient;
	}

	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
		final float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);

		// NaN never equals itself, so a NaN quotient is always reported as a change.
		if (aspectQuotient != mAspectQuotient) {
			mAspectQuotient = aspectQuotient;
			setChanged();
		}
	}
}
