/*
 * Shows a grid of picture folders from HideFileFolderAdapter and opens PicturesSDCardLoad for the
 * tapped folder, passing its path as an Intent extra. Column width comes from the screen width
 * through Utils.setThumbnailsDimension and the shared static Utils.thumbnailsWidth. On a
 * configuration change the width is recomputed, cell images are released and the adapter is
 * reattached. On destroy, images are released and the adapter cache is cleared.
 * adapterDataSetChanged lets outside code rebuild the folder list.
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

public class PicturesFragmentTab extends Fragment
{
	private GridView mGridView;
	private Context context;
	
	private HideFileFolderAdapter mFolderAdapter;
	
	/**
	 * Intent extra key under which the tapped folder's path is sent; the receiving side must use
	 * the same string.
	 */
	private static final String FOLDER_PATH = "hide_image_folder_path";
	
	
	public static PicturesFragmentTab newInstance()
	{
		PicturesFragmentTab f = new PicturesFragmentTab();
		return f;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {	    	
	   View v = inflater.inflate(R.layout.pictures_fragment_tab_layout, container, false);
	   
	   context = getActivity();
	   
	   mGridView = (GridView)v.findViewById(R.id.pictures_fragment_tab_grid);
	   
	   mFolderAdapter = new HideFileFolderAdapter(getActivity(), 11, getActivity().getContentResolver());
	   
	   // The column width is read from the static Utils.thumbnailsWidth right after this call, so
	   // this call must run first.
	   Utils.setThumbnailsDimension(getScreenWidth(), context, 0);
	   
	   final int colWidth = Utils.thumbnailsWidth;

	   mGridView.setColumnWidth(colWidth);
	   mGridView.invalidateViews();
	   mGridView.setAdapter(mFolderAdapter);	 
	   	   
	   setViews();
	       
	   return v;
	}
	    
	   
	    
	@Override
	public void onDestroy() 
    {
	    super.onDestroy();
	  
	    // Cell images are dropped before the adapter cache is cleared.
	    gridCallbackNull();
    	
    	// Any failure while clearing the cache is ignored so teardown still finishes.
    	try
    	{ 
    		mFolderAdapter.clearCache();
    	}
    	catch(Exception e){}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
    	super.onConfigurationChanged(newConfig);
    	  	
    	final int screenWidth = getScreenWidth(); 	
    	   			
    	invalidateGridView(screenWidth);    	
	}
	
	private int getScreenWidth()
	{
		final Display display = getActivity().getWindowManager().getDefaultDisplay();
		
		int screenWidth;
		
		// Display.getSize only exists from API 13, so older devices use the deprecated getWidth.
		if (Build.VERSION.SDK_INT < 13)
		{
			@SuppressWarnings("deprecation")
			final
			int width = display.getWidth();
			screenWidth = width;
		}
		else
		{
			final Point p = new Point();
			display.getSize(p);
			screenWidth = p.x;
		}
		
		return screenWidth;
	}
	
	private void setViews()
	{
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				HideFileFragmentTabs.getInstance().setClose(false);
			
				final String folderPath = mFolderAdapter.getItem(position).getFolderPath();
				
				final Intent intent = new Intent(getActivity(), PicturesSDCardLoad.class);
				
				intent.putExtra(FOLDER_PATH, folderPath);
																
				getActivity().startActivity(intent);
			}
		});
		
	}
	
	private void invalidateGridView(int screenWidth)
    {
		Utils.setThumbnailsDimension(screenWidth, context, 0);    	
	   
	    // Old cell images are released before the grid is rebuilt at the new width.
	    gridCallbackNull();
	    	    	
	    final int colWith = Utils.thumbnailsWidth;
	    	    	
	    mGridView.setColumnWidth(colWith);
	    mGridView.invalidateViews();
	    // Setting the adapter again makes the grid recreate its cells with the new column width.
	    mGridView.setAdapter(mFolderAdapter);	    	
	    	   
	    mFolderAdapter.notifyDataSetChanged();
    }
	
	// Releases the thumbnails held by the visible grid cells.
	private void gridCallbackNull() 
	{
		if(mGridView == null)
		{
	    	return;
	    }
		
		RelativeLayout rl = null;          
	    ImageView iv = null;
	    
	    final int n = mGridView.getChildCount();

	    for (int i = 0; i < n; i++)
	    {         
	    	if(mGridView != null)
	    	{
	    		// Each cell is assumed to be a RelativeLayout whose first child is an ImageView;
	    		// any other item layout would throw ClassCastException here.
	    		rl = (RelativeLayout) mGridView.getChildAt(i);
	    	}
	        
	        if(rl == null)
	        {
	        	continue;
	        }
	        iv = (ImageView) rl.getChildAt(0);
	        
	        if(iv == null)
	        {
	        	continue;
	        }
	        
	    	iv.setImageDrawable(null);
	        iv.setBackgroundDrawable(null);
	        iv.setImageBitmap(null);	        
	    }
	    
	    // This only asks the runtime to collect the freed bitmaps; it does not force it.
	    Runtime.getRuntime().gc();
	}
	
	public void adapterDataSetChanged()
	{
		// The list is emptied first so re-adding the folders does not duplicate them.
		mFolderAdapter.removeAllData();
		mFolderAdapter.addImageFolders();	
		
		mFolderAdapter.notifyDataSetChanged();
	}
	
}
