package com.bridarel.supervault;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

//this class loads video thumbnails for HideFileFragmentTabs
//using background threads
public class VideoLoader {

	/**
	 * Shared by all loaders. While false, DisplayImage shows only the placeholder and the worker
	 * threads leave their loops when they next check it.
	 */
	public static volatile boolean videoLoad;
	final int stub_id = R.drawable.load_image_icon;
	String viewTag;
	ContentResolver cr;

	Bitmap noImageThumbnail;
	Stack<PhotoToLoad> waitingRequests;
	HashMap<String, Bitmap> theBitmaps;
	/**
	 * Cached bitmaps in use order, oldest at the head; MyGC evicts from the head.
	 */
	LinkedList<Bitmap> theLine;

	//********* QueuePhotosThread ********
	QueuePhotosThread jobAdder;
	MyGC myGC;
	/**
	 * Up to two loader threads take requests from photosQueue.
	 */
	PhotosLoader[] photoLoaderThread = new PhotosLoader[2];
	PhotosQueue photosQueue=new PhotosQueue();
	/**
	 * Set on each DisplayImage call; loader threads decode the placeholder from it.
	 */
	Resources res;// used to decode load_image_icon
	//********* End of QueuePhotosThread ********

	public VideoLoader(Context ctx){

		waitingRequests = new Stack<PhotoToLoad>();
		theBitmaps = new HashMap<String, Bitmap>();
		theLine = new LinkedList<Bitmap>();

		noImageThumbnail = BitmapFactory.decodeResource(
				ctx.getResources(), R.drawable.load_image_icon);
	}

	public void DisplayImage(String vidName,ImageView imageView,
			int id, Uri aUri, Resources r){
		viewTag = vidName;
		res = r;
		String uri = aUri.toString();
		Bitmap bitmap;
		synchronized(theBitmaps){
			bitmap = theBitmaps.get(vidName);
			// Entries recycled by clearCache are dropped so they are loaded again.
			if(bitmap != null) {
				if(bitmap.isRecycled()) {
					bitmap = null;
					theBitmaps.remove(vidName);
				}
			}
		}
		//photos loader
		if (!videoLoad) {
			imageView.setImageResource(R.drawable.load_image_icon);
			return;
		}

		if(bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else{
			imageView.setImageResource(R.drawable.load_image_icon);

			PhotoToLoad read = new PhotoToLoad(vidName,imageView,id, uri);
			// Requests are popped newest first, so the most recently shown views load before older
			// ones.
			waitingRequests.push(read);
			//check QueuePhotosThread, see if it's alive
			boolean needNew = false; 
			if(jobAdder == null){	
				needNew = true;
			}else{
				if(!jobAdder.isAlive()){
					needNew = true;
				}
			}
			// Threads are started lazily and started again once they have ended, for example after
			// videoLoad was false.
			if(needNew){
				jobAdder = new QueuePhotosThread();
				jobAdder.setPriority(Thread.NORM_PRIORITY - 1);
				jobAdder.start();
			}
			//need to create GC thread 
			needNew = false; 
			if(myGC == null){	
				needNew = true;
			}else{
				if(!myGC.isAlive()){
					needNew = true;
				}
			}
			if(needNew){
				myGC = new MyGC();
				myGC.setPriority(Thread.MIN_PRIORITY);
				myGC.start();
			}
		}
	}

	private Bitmap getBitmap(String vidName,int srcContentUri, String uri){
		Bitmap bitmap = HideFileFragmentTabs.getVideoBitmap(vidName,srcContentUri,uri);
		if(bitmap == null){
			bitmap = noImageThumbnail;
		}
		return bitmap;
	}

	//returns the cached bitmap, or loads it and caches it in theBitmaps;
	//the bitmap is moved to the end of theLine for the GC thread
	public Bitmap preloadBitmap(String vidName,int srcContentUri, String uri){
		//only load bitmap not in cache
		Bitmap bitmap;
		synchronized(theBitmaps){
			bitmap = theBitmaps.get(vidName);
		}
		if(bitmap != null){	
			synchronized(theLine){
				// A hit moves the bitmap to the tail, so recently used bitmaps are evicted last.
				theLine.remove(bitmap);
			}			
		}else{
			bitmap = getBitmap(vidName,srcContentUri,uri);
			synchronized(theBitmaps){
				theBitmaps.put(vidName, bitmap);
			}		
		}
		synchronized(theLine){
			theLine.add(bitmap);
			// Wakes MyGC so it can check the cache size.
			theLine.notify();
		}

		return bitmap;
	}

	public void clearCache(){
		if(theBitmaps != null){
			synchronized(theBitmaps){
				Collection<Bitmap> values = theBitmaps.values();
				Iterator<Bitmap> iB = values.iterator();
				while(iB.hasNext()){
					Bitmap bitmap = iB.next();
					// Because of this recycling, DisplayImage and PhotosLoader check isRecycled
					// before using a cached bitmap; noImageThumbnail may be cached and is recycled
					// too.
					bitmap.recycle();
				}
				theBitmaps.clear();
			}
		}

		if(theLine == null){
			return;
		}
		synchronized(theLine){
			while(theLine.size() > 0){
				Bitmap bitmap = theLine.poll();
				if(bitmap != null){
					bitmap.recycle();
				}
			}
			if(theLine != null){
				theLine.clear();
			}
		}
	}
	//******************************************************************************
	//******************  QueuePhotosThread *****************************************
	//******************************************************************************
	//QueuePhotosThread takes load requests from waitingRequests and moves them
	//into photosQueue; PhotosLoader threads then load the bitmaps

	//PhotosLoader and BitmapDisplayer check the view's tag against the
	//request's tag before displaying
	//class for one thumbnail load request
	private class PhotoToLoad
	{
		public int id;
		public String uri; // path of the video uri
		public String tagView; // vidName, compared with the view's tag
		public ImageView imageView;
		public PhotoToLoad(String t,ImageView i, int myId, String is)
		{
			tagView = t;
			imageView = i;
			id = myId;
			uri = is;
		}
	}

	// moves requests from waitingRequests into photosQueue
	// and makes sure PhotosLoader threads are running
	class QueuePhotosThread extends Thread{ 
		@Override
		public void run() {
			try{
				//run while videoLoad is set
				while(videoLoad){
					PhotoToLoad request = null;
					while(request == null){
						synchronized(waitingRequests){
							if(waitingRequests.size() != 0){
								request = waitingRequests.pop();
							}
						}
						if(request == null){
							// Polls every 300 ms instead of waiting for a notify.
							sleep(300);//to release CPU, don't busy wait
						}
					}
					boolean needNew = false;
					synchronized(photosQueue.photosToLoad){
						if(!photosQueue.Contains(request)){
							photosQueue.photosToLoad.add(request);
							photosQueue.photosToLoad.notify();
						}
					}
					//check PhotosLoader threads, see if one is missing or dead
					try{
						for (int i=0; i<photoLoaderThread.length; i++) {
							// needNew stays true after the first start, so at most one loader
							// thread is started per request; a second empty slot is filled on a
							// later pass.
							if((i < photoLoaderThread.length) && (!needNew)){
								if(photoLoaderThread[i]==null){
									needNew = true;
								}else{
									if(!photoLoaderThread[i].isAlive()){
										needNew = true;
									}
								}
								if(needNew){
									photoLoaderThread[i] = new PhotosLoader();
									photoLoaderThread[i].setPriority(Thread.NORM_PRIORITY-2);
									photoLoaderThread[i].start();
								}
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}					

					//Return if interrupted
					if(Thread.interrupted()) return; 
				}
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}

	//the queue of load requests shared between the threads
	class PhotosQueue{ 
		private LinkedList<PhotoToLoad> photosToLoad=new LinkedList<PhotoToLoad>();

		//removes all instances of this ImageView
		public void Clean(ImageView view){
			try{
				// Does not lock photosToLoad itself. The index only advances when nothing was
				// removed, so adjacent matches are not skipped.
				for(int j=0;j<photosToLoad.size();){
					if(photosToLoad.get(j).imageView==view){
						photosToLoad.remove(j);
					}
					else{
						j++;
					}
				}
			}
			catch(Exception e){
			}
		}
		//does photosQueue already contains this PhotoToLoad request?
		public boolean Contains(PhotoToLoad p) {
			return photosToLoad.contains(p);
		}
	}

	//**********************************************************************
	//***    MyGC, MyGC, MyGC,  ********************************************
	//**********************************************************************
	//drops the oldest bitmaps from the cache once it holds 15 or more
	class MyGC extends Thread{ 
		@Override
		public void run() {
			try{
				//run while videoLoad is set
				while(videoLoad){
					Bitmap bitmap = null;
					while (bitmap == null) {
						synchronized(theLine){
							// Example: once the 15th bitmap is added, one is polled and removed,
							// so the cache settles at 14 entries.
							if (theBitmaps.size() < 15) {
								//preloadBitmap notifies this thread when needed
								theLine.wait();
							} else {
								bitmap = theLine.poll();
							}
						}
					}
					//when we arrive here, we've found one to erase
					//search theBitmap for it and remove from list
					synchronized(theBitmaps){
						// The bitmap is only dropped from the cache, not recycled, so a view still
						// showing it keeps a usable bitmap. Only the first entry holding it is
						// removed.
						Iterator<Map.Entry<String, Bitmap>> i = theBitmaps.entrySet().iterator();
						while(i.hasNext()){
							Map.Entry<String, Bitmap> entry = i.next();
							if(entry.getValue() == bitmap){
								theBitmaps.remove(entry.getKey());
								break;
							}
						}
					}

					//Return if interrupted
					if(Thread.interrupted()) return; 
				}
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}


	//******************************************************************************
	//******************  PhotosLoader **********************************************
	//******************************************************************************
	//BitmapDisplayer shows a loaded bitmap in its ImageView on the UI thread
	class BitmapDisplayer implements Runnable
	{
		public Bitmap bitmap;
		public ImageView imageView;
		public String tag;
		public BitmapDisplayer(Bitmap b, ImageView i, String t){
			bitmap=b;
			imageView=i;
			tag=t;
		}

		@Override
		public void run()
		{
			if(bitmap != null){
				// Checked again on the UI thread because the view may have been given another
				// video's tag while loading.
				if(tag.equals(imageView.getTag())){
					imageView.setImageBitmap(bitmap);
				}	
			}else {
				imageView.setImageResource(R.drawable.load_image_icon);
			}
		}
	}

	class PhotosLoader extends Thread {
		@Override
		public void run() {
			try{
				//run while videoLoad is set
				while(videoLoad){
					PhotoToLoad p = null;
					while(p == null){
						synchronized(photosQueue.photosToLoad){
							if(photosQueue.photosToLoad.size() == 0) {
								photosQueue.photosToLoad.wait();

							} else {
								p = photosQueue.photosToLoad.poll();
							}
						}
					}
					// Requests whose view now carries another tag are skipped without loading.
					if(p != null && p.tagView.equals(p.imageView.getTag())){
						// The ImageView must have been created with an Activity context, or this
						// cast throws.
						Activity a = (Activity)p.imageView.getContext();
						if (videoLoad == true) {	
							Bitmap bmp = preloadBitmap(p.tagView, p.id, p.uri);
							if(bmp == null){
								bmp = theBitmaps.get(p.tagView);
							}
							// getBitmap can return a recycled noImageThumbnail after clearCache,
							// so a fresh placeholder is decoded.
							if (bmp.isRecycled()){
								bmp = BitmapFactory.decodeResource(res, R.drawable.load_image_icon);
							}
							//display it
							BitmapDisplayer bd = new BitmapDisplayer(bmp, p.imageView, p.tagView);
							a.runOnUiThread(bd);
						} else {
							Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.load_image_icon);
							//display it
							BitmapDisplayer bd = new BitmapDisplayer(bmp, p.imageView, p.tagView);
							a.runOnUiThread(bd);
						}
					}

					// Return if interrupted
					if(Thread.interrupted()) return; 
				}
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}

	//******************************************************************************
	//******************  End of PhotosLoader **********************************************
	//******************************************************************************

}
