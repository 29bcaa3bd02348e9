package com.bridarel.supervault;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Popup menu shown beside a long-pressed view: one row per ActionItem, each row calling its item's
 * listener. The popup opens below the anchor when it fits there and above it otherwise, and grows
 * from the side of the screen where the anchor sits.
 */
public class QuickAction {
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	private final View anchor;
	private final Context context;
	private final PopupWindow window;
	private final ViewGroup root;
	private final ViewGroup mTrack;
	private final LayoutInflater inflater;
	private ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
	private int animStyle;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		context = anchor.getContext();
		inflater = LayoutInflater.from(context);
		root = (ViewGroup) inflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) root.findViewById(R.id.tracks);

		window = new PopupWindow(context);
		// A background is needed for touches outside the popup to dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);

		animStyle = ANIM_AUTO;
	}

	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	/**
	 * ANIM_GROW_FROM_LEFT, ANIM_GROW_FROM_RIGHT, ANIM_GROW_FROM_CENTER, or ANIM_AUTO to pick one of
	 * them from where the anchor sits on the screen.
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		createActionList();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		Rect frame = new Rect();
		anchor.getWindowVisibleDisplayFrame(frame);
		int screenWidth = frame.width() > 0 ? frame.width() : context.getResources().getDisplayMetrics().widthPixels;
		int screenBottom = frame.height() > 0 ? frame.bottom : context.getResources().getDisplayMetrics().heightPixels;

		root.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();

		// Centred on the anchor, but kept inside the screen.
		int xPos = anchorRect.centerX() - rootWidth / 2;
		if (xPos + rootWidth > screenWidth)
			xPos = screenWidth - rootWidth;
		if (xPos < 0)
			xPos = 0;

		// Below the anchor when it fits there, otherwise above it.
		boolean below = anchorRect.bottom + rootHeight <= screenBottom;
		int yPos = below ? anchorRect.bottom : anchorRect.top - rootHeight;
		if (yPos < 0)
			yPos = 0;

		window.setAnimationStyle(getAnimationStyle(screenWidth, anchorRect.centerX(), below));
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void dismiss() {
		window.dismiss();
	}

	private int getAnimationStyle(int screenWidth, int anchorX, boolean below) {
		int style = animStyle;
		if (style == ANIM_AUTO) {
			// The left and right quarters grow from their side, the middle half from the centre.
			if (anchorX <= screenWidth / 4)
				style = ANIM_GROW_FROM_LEFT;
			else if (anchorX >= 3 * screenWidth / 4)
				style = ANIM_GROW_FROM_RIGHT;
			else
				style = ANIM_GROW_FROM_CENTER;
		}
		switch (style) {
		case ANIM_GROW_FROM_LEFT:
			return below ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left;
		case ANIM_GROW_FROM_RIGHT:
			return below ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right;
		default:
			return below ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center;
		}
	}

	/**
	 * Inflates one row per item into the track. Called by every show, so rows are rebuilt from
	 * the current list.
	 */
	private void createActionList() {
		mTrack.removeAllViews();
		for (int i = 0; i < actionList.size(); i++) {
			ActionItem item = actionList.get(i);
			View row = inflater.inflate(R.layout.action_item, mTrack, false);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			TextView title = (TextView) row.findViewById(R.id.title);

			if (item.getIcon() != null)
				icon.setImageDrawable(item.getIcon());
			else
				icon.setVisibility(View.GONE);

			if (item.getTitle() != null)
				title.setText(item.getTitle());
			else
				title.setVisibility(View.GONE);

			if (item.getListener() != null)
				row.setOnClickListener(item.getListener());
			row.setFocusable(true);
			row.setClickable(true);
			mTrack.addView(row);
		}
	}
}
