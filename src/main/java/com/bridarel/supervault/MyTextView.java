package com.bridarel.supervault;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that reports its size changes to a MyOnResizeListener, so other views can follow
 * its width.
 */
public class MyTextView extends TextView {
	private MyOnResizeListener mOnResizeListener;

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void SetOnResizeListener(MyOnResizeListener listener) {
		mOnResizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnResizeListener != null)
			mOnResizeListener.onResize(getId(), w, h, oldw, oldh);
	}
}
