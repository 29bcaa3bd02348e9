/*
 * Turns the folder maps held in Utils into grid cells. The constructor picks image mode (type 11)
 * or video mode, creates the matching loader and builds one FolderDetails per map entry. getView
 * inflates a cell or reuses a recycled one, and its ViewHolder fills in the name, the file count
 * and the thumbnail. Thumbnails come from ImageLoader in image mode and from VideoLoader
 * otherwise, and each thumbnail view is tagged with its folder path. clearCache forwards to
 * whichever loader the constructor created.
 */
package com.bridarel.supervault;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class HideFileFolderAdapter extends BaseAdapter{
	private ArrayList<FolderDetails> folders = new ArrayList<FolderDetails>();
	private static final int TYPE_IMAGE = 11;
	private static final int TYPE_VIDEO = 12;
	private ViewHolder holder;
	private LayoutInflater mInflater;
	private Context context;
	private int type;
	private int resId;
	private VideoLoader videoLoader;
	private ImageLoader imageLoader;
	private ContentResolver contRes;

	public HideFileFolderAdapter(Context context, int type, final ContentResolver contRes) {
		this.context = context;
		this.type = type;
		this.contRes = contRes;
		// Extra-large screens get the small loading icon and other screens the big one;
		// populateGrid shows it for cells whose folder path is null.
		resId = Utils.getScreenType(context).equalsIgnoreCase("xLarge")?R.drawable.load_image_icon:R.drawable.load_image_big_icon;
		this.mInflater = LayoutInflater.from(context);
		if (type == TYPE_IMAGE) {
			imageLoader = new ImageLoader(context);
			addImageFolders();
		} else {
			videoLoader = new VideoLoader(context);
			addVideoFolders();
		}
	}

	public void addImageFolders() {
		// Rows follow the map's iteration order. The thumbnail id is the folder's first file as
		// given by getFileId, or -1 for an empty folder, and the file path stays empty because the
		// image branch of populateGrid never reads it.
		for (Map.Entry<String, HideFileMediaFolder> folder: Utils.imagesFoldSDCardInfo.entrySet()) {			
			folders.add(new FolderDetails(folder.getValue().getFolderPath(), folder.getValue().getFolderName(), folder.getValue().getFilesCount(), folder.getValue().getFileId(), ""));
			notifyDataSetChanged();
		}
	}

	public void addVideoFolders() {
		for (Map.Entry<String, HideFileMediaFolder> folder: Utils.videosFoldSDCardInfo.entrySet()) {
			// getFilePathAndId returns the first file's path and its id as text, so the id is
			// parsed back to an int for the video loader.
			int id = Integer.parseInt(folder.getValue().getFilePathAndId()[1]);
			String file = folder.getValue().getFilePathAndId()[0];
			folders.add(new FolderDetails(folder.getValue().getFolderPath(), folder.getValue().getFolderName(), folder.getValue().getFilesCount(), id, file));			
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public FolderDetails getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list is rebuilt.
		return position;
	}

	public class FolderDetails {
		private String folderPath;
		private String folderName;
		private int fileCount;
		private int folderThId;
		private String filePath;

		public FolderDetails(String folderPath, String folderName, int fileCount, int folderThId, String filePath) {
			this.folderPath = folderPath;
			this.folderName = folderName;
			this.fileCount = fileCount;
			this.folderThId = folderThId;
			this.filePath = filePath;
		}
		public String getFolderPath() {
			return folderPath;
		}
		public String getFolderName() {
			return folderName;
		}
		public int getFileCount() {
			return fileCount;
		}
		public int getFolderThId() {
			return folderThId;
		}
		public String getFilePath() {
			return filePath;
		}
	}

	/**
	 * Nothing is notified here, so the caller has to refresh the grid after emptying it.
	 */
	public void removeAllData() {
			folders.clear();
	}

	public void clearCache() {
		if (type == TYPE_IMAGE) {
			imageLoader.clearCache();
		} else
			videoLoader.clearCache();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Extra-large screens use a different cell layout, and this choice must match the
			// resId choice made in the constructor.
			if(Utils.getScreenType(context).equalsIgnoreCase("xLarge"))
				convertView = mInflater.inflate(R.layout.media_gallery_file_item, null);
			else
				convertView = mInflater.inflate(R.layout.media_gallery_item_layout, null);
			holder = new ViewHolder();
			holder.mImageView = (ImageView) convertView.findViewById(R.id.media_gallery_item_thumb);
			holder.mImageViewVideoFrame = (ImageView) convertView.findViewById(R.id.media_gallery_play_icon);
			holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.media_gallery_item_title_label);
			holder.mTextView = (TextView) convertView.findViewById(R.id.media_gallery_item_label);
			holder.mTextViewNr = (TextView) convertView.findViewById(R.id.media_gallery_item_file_number);
			holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Every thumbnail and its title bar are forced to the shared Utils size, whatever the
			// chosen layout declares.
			holder.mImageView.getLayoutParams().height = Utils.thumbnailsHeight;
			holder.mImageView.getLayoutParams().width = Utils.thumbnailsWidth;
			holder.mLinearLayout.getLayoutParams().width = Utils.thumbnailsWidth;

			// Storing the holder lets a recycled cell skip the findViewById lookups on later
			// calls.
			convertView.setTag(holder);

		}else{
			//get the xml components from the convertView
			holder = (ViewHolder) convertView.getTag();
		}

		// The holder is refilled on every call, because a recycled cell still shows the folder it
		// displayed before.
		holder.populateGrid(folders.get(position));

		return convertView;
	}

	private class ViewHolder {
		ImageView mImageView;
		ImageView mImageViewVideoFrame;		
		LinearLayout mLinearLayout;
		TextView mTextView;
		TextView mTextViewNr;

		private void populateGrid(final FolderDetails info) {			
			mTextView.setText(info.getFolderName());
			mTextViewNr.setText(info.getFileCount()+"");
			// The folder path is written as the view tag before any load starts, so after
			// recycling the tag names the folder the cell now shows.
			mImageView.setTag(info.getFolderPath());
			
			// A folder without a path gets the static icon and starts no load.
			if (info.getFolderPath() == null) {
				mImageView.setImageResource(resId);
			}else if (type == TYPE_VIDEO){
				mImageViewVideoFrame.setVisibility(View.VISIBLE);
			videoLoader.DisplayImage(info.getFolderPath(), mImageView, info.getFolderThId(), 
						Uri.parse(info.getFilePath()), context.getResources());
			} else {
				mImageViewVideoFrame.setVisibility(View.GONE);
			imageLoader.DisplayImage(info.getFolderThId(), mImageView, info.getFolderPath(),
						contRes, context.getResources(), "do_not_save");
			}
		}

	}

}
