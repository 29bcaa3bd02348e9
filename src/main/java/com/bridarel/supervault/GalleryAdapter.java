/*
 * Supplies grid cells for an image gallery from a list of entries, each holding a name, an
 * original name and a thumbnail URI. Callers fill the list with addImage or replaceImages and
 * remove entries with deleteImage. getView builds or recycles a cell, hands the URI to
 * GalleryImageLoader for the thumbnail and sets a shortened title. Selection is kept as a list of
 * positions written as decimal strings, shown as a checkbox and overlay. setSelectMode must be
 * called before the first getView.
 */
package com.bridarel.supervault;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	// Declare Variables
	public  GalleryImageLoader galleryImageLoader;
	/**
	 * Backing list; position in this list is the adapter position used by getView and by the
	 * selection.
	 */
	private List<ImageInfo> mImageInfo = new ArrayList<ImageInfo>();
	/**
	 * Boxed and null until setSelectMode runs; getView unboxes it, so a null value throws
	 * NullPointerException there.
	 */
	private Boolean selectMode;
	/**
	 * Holds positions, not images, so removing or replacing images without clearing it leaves the
	 * marks on whatever now sits at those positions.
	 */
	private ArrayList<String> selectedElements = new ArrayList<String>(); 
	/**
	 * Marker value for the original name meaning there is none, in which case getView titles the
	 * cell with imageName.
	 */
	private final static String NO_NAME = "com.bridarel.supervault.noname";
	private Context ctx;
	
	private class ImageInfo {
		private String imageName;
		private String imageOriginalName;
		private Uri imageUri;
		
		public ImageInfo(String n, String d, Uri u) {
			this.imageName = n;
			this.imageOriginalName = d;
			this.imageUri = u;
		}
	}
	
		
	private LayoutInflater mInflater;
	/**
	 * Caches the cell's child views in the view's tag so recycled cells skip findViewById.
	 */
	static class ViewHolder {  
		TextView mTitleText;
		ImageView  mImageView;
		CheckBox mCheckBox;
		LinearLayout mLinearLayout;
		RelativeLayout mRelativeLayout;
        LinearLayout mSelected;		
    }
	
	public ViewHolder holder;
	
	/**
	 * Defaults to false, so titles stay hidden until showTitle or setShowTitle(true) is called.
	 */
	boolean showTitle;

	public GalleryAdapter(Context context) {
		ctx = context;

		mInflater = LayoutInflater.from(context);
		galleryImageLoader = new GalleryImageLoader(context);
	}
	
	/**
	 * Leaving select mode clears every selected position.
	 */
	public void setSelectMode(Boolean sel) {
		selectMode = sel;
		if (!selectMode) {
			selectedElements.clear();
		}
	}

	@Override
	public int getCount() {
		return mImageInfo.size();
	}

	/**
	 * Returns the thumbnail Uri of the entry, not the ImageInfo object.
	 */
	@Override
	public Object getItem(int item) {
		return mImageInfo.get(item).imageUri;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 // Inflates and sizes a cell only when there is no recycled view; otherwise the holder
		 // comes from the view's tag.
		 if (convertView == null) { 
			   convertView = mInflater.inflate(R.layout.grid_item_layout, null);
			   holder = new ViewHolder();
			   // initialize the view holder
			   holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.grid_item_layout_checkbox);
			   holder.mImageView = (ImageView)convertView.findViewById(R.id.image_grid_item);
			   holder.mLinearLayout = (LinearLayout)convertView.findViewById(R.id.grid_view_layout);
			   holder.mSelected = (LinearLayout)convertView.findViewById(R.id.grid_item_selected);
			   holder.mRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.grid_view_rel_lay);
			   holder.mTitleText  = (TextView)convertView.findViewById(R.id.label_grid_item);
			   // apply the thumbnail size to the ImageViews
			   
			   holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			   // Thumbnail size comes from the shared Utils values, so every cell gets the same
			   // dimensions.
			   holder.mImageView.getLayoutParams().width = Utils.thumbnailsWidth;
			   holder.mImageView.getLayoutParams().height = Utils.thumbnailsHeight;
			   
			   holder.mLinearLayout.getLayoutParams().width = Utils.thumbnailsWidth;
				if (Utils.getScreenType(ctx).equals("xLarge"))
					holder.mTitleText.setTextSize(20);
				else
					holder.mTitleText.setTextSize(18);
			   convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		 	 	 
		// Outside select mode the checkbox and overlay are hidden and unchecked.
		if (selectMode) {
			holder.mCheckBox.setVisibility(View.VISIBLE);
		}
		else {
			holder.mCheckBox.setChecked(false);
			holder.mCheckBox.setVisibility(View.GONE);
			holder.mSelected.setVisibility(View.GONE);
		}

		// Positions are compared as strings, matching how selectImage stores them.
		if (selectedElements.contains( (new StringBuilder(String.valueOf(position))).toString()) ) {
			holder.mCheckBox.setChecked(true);
			holder.mSelected.setVisibility(View.VISIBLE);
			holder.mSelected.bringToFront();
			holder.mCheckBox.bringToFront();
		}
		else {
			holder.mCheckBox.setChecked(false);
			holder.mSelected.setVisibility(View.GONE);
		}
		
		// Tags the ImageView with the same URI string passed to the loader.
		holder.mImageView.setTag(mImageInfo.get(position).imageUri.toString());
		galleryImageLoader.DisplayImage(mImageInfo.get(position).imageUri.toString(), holder.mImageView);
			
		// Uses the original name unless it is the NO_NAME marker.
		if (mImageInfo.get(position).imageOriginalName.equals(NO_NAME)) {
			// Names longer than 15 characters are cut to 15 and given "..", with "%" replaced by
			// "_": "beach_sunset_panorama.jpg" shows as "beach_sunset_pa..".
			if (mImageInfo.get(position).imageName.length() > 15) {
				String name = mImageInfo.get(position).imageName.substring(0,15);
				name = name.replace("%", "_");
				name += "..";		  
				holder.mTitleText.setText(name);
			}
			else {
				String name = mImageInfo.get(position).imageName;
				name = name.replace("%", "_");
				holder.mTitleText.setText(name);
			}
		}
		else {
			if (mImageInfo.get(position).imageOriginalName.length() > 15) {
				String name = mImageInfo.get(position).imageOriginalName.substring(0,15);
				name = name.replace("%", "_");
				name += "..";		  
				holder.mTitleText.setText(name);
			}
			else {
				String name = mImageInfo.get(position).imageOriginalName;
				name = name.replace("%", "_");
				holder.mTitleText.setText(name);
			}
		}
		
		// Applied on every bind so a recycled cell picks up the current title setting.
		if (!showTitle)
			holder.mLinearLayout.setVisibility(View.GONE);
		else
			holder.mLinearLayout.setVisibility(View.VISIBLE);
		
		return convertView;
	}
	
	public void addImage(Uri thUri, String el, String elementOriginal) {
		mImageInfo.add(new ImageInfo(el, elementOriginal, thUri));
	}
	
	/**
	 * Replaces all entries but not the selection.
	 */
	public void replaceImages(ArrayList<ImageGallerySuperVault.ImageFileInfo> elements) {
		mImageInfo.clear();
		for (int i = 0; i < elements.size(); ++i) {
			mImageInfo.add(new ImageInfo(elements.get(i).getImageName(), 
										elements.get(i).getImageOriginalName(), 
										elements.get(i).getImageThumbnailUri()));
		}
	}

	/**
	 * Selecting the same position twice stores it twice, and one unselectImage call then removes
	 * only one copy.
	 */
	public void selectImage(int i) {
		selectedElements.add( (new  StringBuilder(String.valueOf(i))).toString() );
	}

	/**
	 * Clears first, so each position from 0 to getCount()-1 appears exactly once.
	 */
	public void selectAllImages() {
		selectedElements.clear();
		for (int i = 0; i < getCount(); ++i) {
			selectedElements.add( (new StringBuilder(String.valueOf(i))).toString() );
		}
	}	
	
	public void unselectImage(int i) {
		selectedElements.remove( (new  StringBuilder(String.valueOf(i))).toString() );
	}
	
	public void unselectAllImages() {
		selectedElements.clear();
	}

	/**
	 * Removes only the first entry whose URI equals thUri; the break stops the loop right after
	 * the removal.
	 */
	public void deleteImage(Uri thUri) {

		for (int i = 0; i < mImageInfo.size(); i++) {
			if (mImageInfo.get(i).imageUri.equals(thUri)) {
				mImageInfo.remove(i);
				break;
			}
		}		
	}
	
	public void clearData(){
		mImageInfo.clear();
	}
	

	
	public void hideTitle() {
		showTitle = false;
	}
	
	public void showTitle() {
		showTitle = true;
	}
	
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
}
