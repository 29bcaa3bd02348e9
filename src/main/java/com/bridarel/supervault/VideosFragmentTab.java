/*
 * Shows a grid of video folders taken from HideFileFolderAdapter and opens the tapped folder in
 * VideosSDCardLoad. onCreateView and onConfigurationChanged both size the grid columns from the
 * current screen width. Utils.setThumbnailsDimension leaves its result in the static
 * Utils.thumbnailsWidth, which is read just after. Thumbnails of the visible cells are released
 * before a resize and on destroy. adapterDataSetChanged reloads the folder list in place.
 */
package com.bridarel.supervault;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class VideosFragmentTab extends Fragment {
	/**
	 * Extra key for the folder path; VideosSDCardLoad must read it under the same key.
	 */
	private static final String FOLDER_PATH = "hide_video_folder_path";
	private GridView mGridView;
	private HideFileFolderAdapter mFolderAdapter;
	private Context context;
	public static VideosFragmentTab newInstance() {
		
		VideosFragmentTab fragment = new VideosFragmentTab();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(
				R.layout.pictures_fragment_tab_layout, container, false);
		context =getActivity();
		
		mGridView = (GridView) fragmentView.findViewById(R.id.pictures_fragment_tab_grid);
	
		mFolderAdapter = new HideFileFolderAdapter(getActivity(), 12, getActivity().getContentResolver());
		
		
		   int screenWidth = getScreenWidth(); 
		    Utils.setThumbnailsDimension(screenWidth,context,0);
			int colWidth = Utils.thumbnailsWidth;       
		   mGridView.setColumnWidth(colWidth);
		    
		    mGridView.invalidateViews();
			mGridView.setAdapter(mFolderAdapter);


		setViews();
		return fragmentView;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
		gridCallbackNull();
		mFolderAdapter.clearCache();
		
	}
	  @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    
	     int screenWidth = getScreenWidth(); 
	        
	        invalidateGridView(screenWidth);
	            
	    }
	  
	  private int getScreenWidth(){
		            int screenWidth = 0; 
		            Display display = getActivity().getWindowManager().getDefaultDisplay();

		            // Display.getSize only exists from API 13, so older devices fall back to
		            // getWidth.
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		            {
		            	screenWidth    = display.getWidth();  // deprecated
		            }
		            else
		            {	Point size = new Point();
		            display.getSize(size);
		            screenWidth= size.x;

		            }
					return screenWidth;
		        }
	  
	  private void invalidateGridView(int screenWidth){
		    
		    Utils.setThumbnailsDimension(screenWidth,context,0);
		    // Existing cells drop their bitmaps before the grid is rebuilt at the new column
		    // width.
		    gridCallbackNull();
			int colWidth = Utils.thumbnailsWidth;
			mGridView.setColumnWidth(colWidth);
			mGridView.invalidateViews();
			// Setting the adapter again makes the grid recreate its cells at the new width instead
			// of reusing old ones.
			mGridView.setAdapter(mFolderAdapter);
			mFolderAdapter.notifyDataSetChanged();
	  }
	  // Releases the thumbnail drawables of the visible grid cells
	  private void gridCallbackNull() {
	    	
	    	// Only cells now attached to the grid are visited. Each is taken to be a
	    	// RelativeLayout whose first child is the thumbnail ImageView.
	    	if(mGridView != null){
				int count = mGridView.getChildCount();
				RelativeLayout rl = null;
				for(int i = 0; i<count; i++){
				if(mGridView != null){
				rl = (RelativeLayout)mGridView.getChildAt(i);
				}
				if(rl !=null){
					ImageView iv = (ImageView)rl.getChildAt(0);
					if(iv !=null){
						iv.setImageDrawable(null);
						iv.setBackgroundDrawable(null);
						iv.setImageBitmap(null);
					}
				}
			} 
	    	System.gc();
	    	}
	    }

	private void setViews() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Clears the close flag on the shared HideFileFragmentTabs instance before another
				// activity is started.
				HideFileFragmentTabs.getInstance().setClose(false);
				String folderPath = mFolderAdapter.getItem(position)
						.getFolderPath();
				Intent intent = new Intent(getActivity(),
						VideosSDCardLoad.class);
				intent.putExtra(FOLDER_PATH, folderPath);
				getActivity().startActivity(intent);
			}
		});
	}

	public void adapterDataSetChanged() {
		// Empties the list, loads the video folders again, then notifies so the grid redraws.
		mFolderAdapter.removeAllData();
		mFolderAdapter.addVideoFolders();
		mFolderAdapter.notifyDataSetChanged();
	}
}
