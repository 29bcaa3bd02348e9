package com.bridarel.supervault;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * Loads gallery thumbnails in background threads and keeps a bounded cache of them.
 */
public class GalleryImageLoader {

	/**
	 * Cache of thumbnails keyed by photo path. Once it holds 30 entries, MyGC evicts the least
	 * recently used one.
	 */
	HashMap<String, Bitmap> theBitmaps ;
	/**
	 * Recency order of cached bitmaps, oldest at the head. preloadBitmap moves a hit to the tail,
	 * and MyGC polls the head.
	 */
	LinkedList<Bitmap> theLine;
	// Used to load data sequentially with another thread
	QueuePhotosThread jobAdder;
	// Used to release data from memory
	MyGC myGC;
	// Stores all requests for data
	Stack<PhotoToLoad> waitingRequests;
	ContentResolver cr;
	// Used to load 2 images at a time
	PhotosLoader[] photoLoaderThread = new PhotosLoader[2];
	PhotosQueue photosQueue = new PhotosQueue();
	//the default image - a Grid item is shown like this while waiting for it to be loaded
	final int stub_id;
	/**
	 * Shared by every instance and thread. While false, DisplayImage shows only the stub and all
	 * worker loops exit.
	 */
	public static volatile boolean photoLoad;
	String viewTag;
	Bitmap noImageThumbnail;
	Resources res;

	public GalleryImageLoader(Context context) {
		stub_id = R.drawable.load_image_icon;
		waitingRequests = new Stack<PhotoToLoad>();
		theBitmaps = new HashMap<String, Bitmap>() ;
		theLine = new LinkedList<Bitmap>();
		noImageThumbnail = BitmapFactory.decodeResource(context.getResources(),R.drawable.load_image_icon);
		res = context.getResources();
	}

	/**
	 * Shows a cached bitmap at once. Otherwise shows the stub, queues the request, and restarts
	 * any worker thread that has finished.
	 */
	public void DisplayImage(String photoPath, ImageView imageView) {	
		viewTag = photoPath;
		Bitmap bmp;
		synchronized (theBitmaps) {
			bmp = theBitmaps.get(photoPath);
		}
		// With loading off, nothing is queued.
		if(!photoLoad){
			imageView.setImageResource(R.drawable.load_image_icon);
		}else if(bmp != null) {
			imageView.setImageBitmap(bmp);
		}else {
			imageView.setImageResource(R.drawable.load_image_icon);		
			// A stack, so the most recent request (the item just scrolled into view) is served
			// first.
			waitingRequests.push(new PhotoToLoad(imageView, photoPath));
			boolean bLoad = false;

			if(jobAdder == null) {
				bLoad = true;                
			}else{
				if(!jobAdder.isAlive()) {
					bLoad = true;
				}
			}

			if(bLoad) {
				jobAdder = new QueuePhotosThread();
				jobAdder.setPriority(Thread.NORM_PRIORITY-1);
				jobAdder.start();
			}

			bLoad = false;
			if(myGC == null) {
				bLoad = true;                
			}else{
				if(!myGC.isAlive()) {
					bLoad = true;
				}
			}

			if(bLoad) {
				myGC = new MyGC();
				myGC.setPriority(Thread.MIN_PRIORITY);
				myGC.start();
			}
		}
	}

	private Bitmap getBitmap(String tag) throws NoSuchAlgorithmException {
		Bitmap bmp = ImageGallerySuperVault.getBitmap(tag);	
		if (bmp == null) {
			return noImageThumbnail;
		}
		return bmp;
	}
	//Loads the image only if it is not found in the cache.
	//Then it is added at the end of the chained list of images.
	public Bitmap preloadBitmap(String tag) throws NoSuchAlgorithmException {
		Bitmap bmp;
		synchronized (theBitmaps) {
			bmp = theBitmaps.get(tag);
		}
		if (bmp != null) {
			//If the image is already in cache take it out of the list so it is moved to the end
			synchronized (theLine) {
				theLine.remove(bmp);
			}
			//otherwise load the image
		} else {
			bmp = getBitmap(tag);
			synchronized (theBitmaps) {
				theBitmaps.put(tag, bmp);
			}
		}
		//add the image at the end of the list
		synchronized (theLine) {
			theLine.add(bmp);
			// Wakes MyGC so it rechecks the cache size after every access.
			theLine.notify();
		}
		return bmp;
	}

	//class for holding the data for a Grid item that is waiting to be loaded.
	private class PhotoToLoad
	{
		public String tagView;
		public ImageView imageView;

		public PhotoToLoad(ImageView i, String t)
		{
			imageView = i;
			tagView = t;			
		}
	}

	/**
	 * Moves requests from the stack to the loader queue every 300 ms and keeps the two loader
	 * threads running.
	 */
	class QueuePhotosThread extends Thread {

		@Override
		public void run(){    	 
			try {
				while (photoLoad) {
					PhotoToLoad photoToLoad = null;
					while (photoToLoad == null) {
						synchronized (waitingRequests) {
							if (waitingRequests.size() != 0) {
								photoToLoad = waitingRequests.pop();
							}
						}
						if (photoToLoad == null) {
							if (!photoLoad)
								return;
							sleep(300);
						}
					}
					boolean bLoad = false;
					synchronized (photosQueue.photosToLoad) {
						// PhotoToLoad has no equals(), so this only skips the same request object,
						// not a repeated path.
						if (!photosQueue.photosToLoad.contains(photoToLoad)) {
							photosQueue.photosToLoad.add(photoToLoad);
							photosQueue.photosToLoad.notify();
						}
					}
					// Starts at most one loader per pass, in the first empty or finished slot.
					for(int j = 0; j<photoLoaderThread.length && !bLoad; j++){
						if(photoLoaderThread[j] == null) {
							bLoad = true;
						}else{
							if(!photoLoaderThread[j].isAlive()) {
								bLoad = true;
							}
						}
						if(bLoad) {
							photoLoaderThread[j] = new PhotosLoader();
							photoLoaderThread[j].setPriority(Thread.NORM_PRIORITY-2);
							photoLoaderThread[j].start();
						}
					}
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	class BitmapDisplayer implements Runnable
	{		
		public Bitmap bitmap;
		public ImageView imageView;
		public String tag;

		public BitmapDisplayer(Bitmap b, ImageView i, String t)
		{
			bitmap=b;
			imageView=i;
			tag = t;
		}

		@Override
		public void run()
		{
			if (bitmap != null){
				// Rechecked on the UI thread because the view may be rebound between the post and
				// this run.
				if(tag.equals(imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}else{
				imageView.setImageResource(R.drawable.load_image_icon);
			}
		}
	}

	class PhotosLoader extends Thread {

		@Override
		public void run() {
			try {   
				while (photoLoad) {
					PhotoToLoad photoToLoad = null;

					while (photoToLoad == null && photoLoad)
					{
						synchronized (photosQueue.photosToLoad){ 
							if(photosQueue.photosToLoad.size() == 0)
								photosQueue.photosToLoad.wait(300);
							else
								photoToLoad = photosQueue.photosToLoad.poll();
						}
					}
					// A recycled grid cell now tagged with another path is skipped, so a stale
					// image is never loaded for it.
					if (photoToLoad != null && photoToLoad.tagView.equals(photoToLoad.imageView.getTag())) {						
						Bitmap bmp;
						// The view's context must be an Activity to post to the UI thread.
						Activity a = (Activity)(photoToLoad.imageView.getContext());
						if(photoLoad){
							bmp = preloadBitmap(photoToLoad.tagView);
							if(bmp == null)
								bmp = theBitmaps.get(photoToLoad.tagView);
							// clearCache may have recycled a cached bitmap; drawing it would fail,
							// so the stub is used.
							if(bmp.isRecycled())
								bmp = BitmapFactory.decodeResource(res,R.drawable.load_image_icon);
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.tagView);
							a.runOnUiThread(bd);
						}
						else{
							bmp = BitmapFactory.decodeResource(res,R.drawable.load_image_icon);
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.tagView);
							a.runOnUiThread(bd);
						}
					}
					if (Thread.interrupted())
						break;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw Utils.catchEx(e);
			}  

		}


	}

	class PhotosQueue
	{
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();		 

		public void Clean(ImageView image)
		{
			for(int j = 0 ;j < photosToLoad.size();){
				if(photosToLoad.get(j).imageView == image)	{				
					photosToLoad.remove(j);                   
				}else
					++j;                
			}
		}

		public boolean Contains(PhotoToLoad p){
			return photosToLoad.contains(p);
		}

	}

	class MyGC extends Thread {


		@Override
		public void run() {
			try {
				while(photoLoad){
					Bitmap killed = null;
					//Once the cache holds at least 30 images, evict the oldest one from the list
					while(killed == null && photoLoad){
						synchronized (theLine) {
							if(theBitmaps.size() < 30) {
								theLine.wait(300);
							}else {
								killed = theLine.poll();															
							}
						}
					}
					synchronized (theBitmaps) {							
						for(Map.Entry<String, Bitmap> entry : theBitmaps.entrySet()){
							// Matched by identity, because only the bitmap, not its key, is kept
							// in theLine.
							if(entry.getValue() == killed){		
								theBitmaps.remove(entry.getKey());
								break;
							}
						}						
					}										
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}


	}

	/**
	 * Recycles every cached bitmap. Its caller, onPause, first hides the grid and empties its
	 * adapter, so no cell draws one; a load still queued takes the stub through the isRecycled
	 * check.
	 */
	public void clearCache() {
		if (theBitmaps != null) {
			synchronized (theBitmaps) {
				Collection<Bitmap> collection = theBitmaps.values();
				for (Bitmap b: collection) {
					b.recycle();
				}
				theBitmaps.clear();
			}
		}
		if (theLine != null) {
			synchronized (theLine) {
				while (theLine.size() > 0) {
					Bitmap b = theLine.poll();
					if (b != null) {
						b.recycle();
					}
				}
				if (theLine != null)
					theLine.clear();
			}
		}
	}
}
