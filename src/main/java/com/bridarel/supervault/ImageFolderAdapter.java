/*
 * Backs a gallery view of folders, each held as a name plus a count string such as "12 files".
 * getView shows the name and the number before the first space. The thumbnail comes from
 * ImageFolderListLoader, keyed by folder name, or is a fixed icon when the count reads "0 files".
 * The list is changed through setData, insertFolder, removeFolder, renameFolder and clearData,
 * none of which calls notifyDataSetChanged.
 */
package com.bridarel.supervault;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<FolderInfo> folders = new ArrayList<FolderInfo>();
	private Resources resource;
	/**
	 * Created per adapter and public so callers can reach the loader directly.
	 */
	public ImageFolderListLoader imageFLL;

	 
	public ImageFolderAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		imageFLL = new ImageFolderListLoader(ctx);
	}
	
	public int getCount() {
		return folders.size();
	}

	/**
	 * Returns the folder name, not the FolderInfo.
	 */
	public Object getItem(int item) {
		return folders.get(item).folderName;
	}

	public long getItemId(int position) {
	   return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    
		final ViewHolder holder;
	    
	    // Views are inflated only when none is recycled. The holder caches child views, and the
	    // thumbnail and title are sized from Utils.thumbnailsWidth and thumbnailsHeight.
	    if (convertView == null) {
	    	convertView = mInflater.inflate(R.layout.media_gallery_item_layout, null);
			holder = new ViewHolder();
			holder.mTitleText = (TextView) convertView.findViewById(R.id.media_gallery_item_label);
			holder.mImageView = (ImageView)convertView.findViewById(R.id.media_gallery_item_thumb);
			holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.mLinearLayout = (LinearLayout)convertView.findViewById(R.id.media_gallery_item_title_label);
			holder.mTextViewNr = (TextView) convertView.findViewById(R.id.media_gallery_item_file_number);
			holder.mImageView.getLayoutParams().width = Utils.thumbnailsWidth;
			holder.mImageView.getLayoutParams().height = Utils.thumbnailsHeight;
			holder.mLinearLayout.getLayoutParams().width = Utils.thumbnailsWidth;
			convertView.setTag(holder);
	    } else {
	     	// Get the ViewHolder back to get fast access to the ImageView.
	     	holder = (ViewHolder) convertView.getTag();
	    }
		
		holder.mTitleText.setText(folders.get(position).folderName);
		// The count string must contain a space: "12 files" shows "12", while a string without one
		// makes indexOf return -1 and substring throw.
		holder.mTextViewNr.setText(folders.get(position).folderChNr.substring(0, folders.get(position).folderChNr.indexOf(" ")));                     
		// The tag is set to the folder name in both branches, before the image is chosen.
		if(folders.get(position).folderChNr.equalsIgnoreCase("0 files")){
            holder.mImageView.setTag(folders.get(position).folderName);
            holder.mImageView.setImageResource(R.drawable.pictures_icon2);
		} else {
			holder.mImageView.setTag(folders.get(position).folderName);
			// Passes whatever setResource stored, which is null until setResource is called.
			imageFLL.DisplayImage(folders.get(position).folderName, holder.mImageView, resource);
		}
	    return convertView;
	}
	
	static class ViewHolder {
		TextView mTitleText;
		ImageView mImageView;
		LinearLayout mLinearLayout;
		TextView mTextViewNr;
	}
	
	public void insertFolder(String fName, String fChNr){
		folders.add(new FolderInfo(fName, fChNr));
	}
	
	/**
	 * Treats the two lists as parallel: fChNr needs at least as many entries as fName.
	 */
	public void setData(ArrayList<String> fName, ArrayList<String> fChNr){
		folders.clear();
		for(int i = 0; i < fName.size(); i++){
			folders.add(new FolderInfo(fName.get(i), fChNr.get(i)));
		}
	}
	
	/**
	 * Removes only the first folder whose name matches; no match leaves the list unchanged.
	 */
	public void removeFolder(String fName){
		for(int i = 0; i < folders.size(); i++){
			if(folders.get(i).folderName.equals(fName)){
				folders.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Keeps the existing count string and replaces the entry with a new FolderInfo carrying the
	 * new name.
	 */
	public void renameFolder(String fName, int position){	
		String chNr = folders.get(position).folderChNr;
		folders.set(position, new FolderInfo(fName, chNr));
	}
	
	private class FolderInfo {
		private String folderName;
		private String folderChNr;
		public FolderInfo(String fName, String fChNr){
			folderName = fName;
			folderChNr = fChNr;
		}
	}
	
	public void setResource(Resources r){
		resource = r;
	}
	
	public void clearData(){
		folders.clear();
	}
}
