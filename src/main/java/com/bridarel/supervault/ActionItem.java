package com.bridarel.supervault;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction popup: a title, an icon and the listener its row calls.
 */
public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public ActionItem() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getListener() {
		return listener;
	}
}
