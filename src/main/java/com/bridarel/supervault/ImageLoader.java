package com.bridarel.supervault;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * Loads images by numeric id off the UI thread with three threads: QueuePhotosThread queues
 * requests, two PhotosLoader threads decode them, and MyGC evicts old entries. All of them loop
 * only while imageLoad is true.
 */
public class ImageLoader {

    /* images are only loaded while this is true; while it is false the loading icon is shown
    and the worker threads stop
    */
    public static volatile boolean imageLoad;
    ContentResolver cr;

    Stack<PhotoToLoad> waitingRequests;
	
	HashMap<String, Bitmap> theBitmaps;
	/**
	 * Use order of the cached bitmaps. preloadBitmap moves a bitmap to the tail on every use, so
	 * the head is always the least recently used one.
	 */
	LinkedList<Bitmap> theLine;
	
	// the loading threads and their queue
	QueuePhotosThread jobAdder;
	PhotosLoader[] photoLoaderThread = new PhotosLoader[2];
	PhotosQueue photosQueue = new PhotosQueue();
	
	// And this one will ape the Garbage Colector
	MyGC myGC;
	Resources res;
	
	// the second thread that will be Ape-ing the GC
	class MyGC extends Thread {
		public void run() {
		
			// as long as it can run
			try{
			while (imageLoad) {
				Bitmap toKill = null;
				

				while (toKill == null && imageLoad) {
				
					synchronized (theLine) {
						if (theBitmaps.size() < 25) {
							// wait until we have something to nuk in order to free a bit more room
							theLine.wait(300);
						} else {
							// get the oldest to nuk
							toKill = theLine.poll();
						}
					}
				}

				synchronized (theBitmaps) {
					// loop it to look for the same Bitmap or till it is empty
					
					for (Map.Entry<String,Bitmap> s: theBitmaps.entrySet()) {
						if (s.getValue() == toKill) {
							theBitmaps.remove(s.getKey());
							break;
						}
					}
				}

				if (Thread.interrupted())
					return;
			
				}
			}
			catch(InterruptedException e) {
			e.printStackTrace();
			}
		}	}
		
	
	
	class PhotosQueue {
	
		// a list used to position the order of the photos to load
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

		//removes all Instances of this ImageView
		public void Clean(ImageView image) {
		
			try {
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).imageView == image)
						photosToLoad.remove(j);
					else
						++j;
				}
			} catch (Exception e) {
			}
		}

		public boolean Contains(PhotoToLoad p) {
			return photosToLoad.contains(p);
		}
	}
	
	
	// worker thread that loads the queued bitmaps and hands them to the UI thread
	class PhotosLoader extends Thread {
	
		public void run() {
			try {
				// as long as this thread can run
				while (imageLoad) {

					PhotoToLoad photoToLoad = null;

					// let's check if there anything in the list of bitmap to process
					while (photoToLoad == null && imageLoad) {
						synchronized (photosQueue.photosToLoad) {
							// wait if the list is empty
							if (photosQueue.photosToLoad.size() == 0)
								photosQueue.photosToLoad.wait(300);
							else
								// get its first item
								photoToLoad = photosQueue.photosToLoad.poll();
						}
					}

					// check if the imageView is still the same or was transfered to another one 
					if (photoToLoad != null
							&& photoToLoad.tagView.equals(photoToLoad.imageView
									.getTag())) {
						// Reached only while the view's tag still equals tagView, so a reused view
						// is skipped. The view's context must be an Activity, or the cast throws.
						Activity a = (Activity) photoToLoad.imageView
								.getContext();

						// self-explanatory bitmap displayer 
						// This will display the default image if the pointer is null.
						if (imageLoad) {
						
						
							// The cache is keyed by imgId, and tagView only picks the file. A
							// recycled result is replaced by the loading icon below.
							Bitmap bmp = preloadBitmap(photoToLoad.tagView,photoToLoad.imgId);
							if (bmp == null)
								bmp = theBitmaps.get(photoToLoad.imgId);
							if (bmp.isRecycled())
								bmp = BitmapFactory
								.decodeResource(res,
										R.drawable.load_image_icon);
							BitmapDisplayer bd = new BitmapDisplayer(bmp,
									photoToLoad.imageView,
									photoToLoad.tagView);
							a.runOnUiThread(bd);
						} else {
							Bitmap bmp = BitmapFactory
								.decodeResource(res,
										R.drawable.load_image_icon);
							BitmapDisplayer bd = new BitmapDisplayer(bmp,
									photoToLoad.imageView,
									photoToLoad.tagView);
							a.runOnUiThread(bd);
						
						}
					}

					if (Thread.interrupted())
						return;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
	}
	
	
	// a pending load request for an ImageView
	private class PhotoToLoad {
	
		public String tagView;
		public ImageView imageView;
		public String imgId;

		public PhotoToLoad(String id, ImageView i, String tag) {
			imgId = id;
			imageView = i;
			tagView = tag;
		}
	}
	
	// moves waiting requests into the load queue and starts the loader threads when needed
	class QueuePhotosThread extends Thread {
		
		public void run() {
			try {
				// as long as it can run
				while (imageLoad) {

					// get the next PhotoToLoad to be processed
					PhotoToLoad next = null;

					// wait till at least one instance is available
					while (next == null && imageLoad) {
						// waitingRequests is a Stack, so the most recently requested view is
						// loaded first.
						synchronized (waitingRequests) {
							if (waitingRequests.size() != 0)
								next = waitingRequests.pop();
						}

						// Polls every 300 ms, because DisplayImage pushes without a notify.
						if (next == null)
							// if there is nothing then wait 300 ms to be checked again
							sleep(300);
					}

					if (next == null)
						return;

					// issue the task to be processed
					synchronized (photosQueue.photosToLoad) {
						// PhotoToLoad does not override equals, so this matches only the same
						// request object. Two requests for one id are both queued.
						if (!photosQueue.photosToLoad.contains(next)) {
							// add it (if it's not a duplicate) to the queue
							photosQueue.photosToLoad.add(next);
							// let the processor that there is something to process
							photosQueue.photosToLoad.notify();
						}
					}

					// check if it is necessary to start the processor thread
					boolean createThread = false;
					// At most one empty or dead slot is refilled per pass, so the second loader
					// starts only on a later request.
					for (int i = 0; i < photoLoaderThread.length
							&& !createThread; i++) {
						if (photoLoaderThread[i] == null) {
							// if it is true then create a new thread
							createThread = true;
						} else if (!photoLoaderThread[i].isAlive()) {
							// if the processor is broke, create a new one
							createThread = true;
						}

						// if true, then create a new one
						if (createThread) {
							photoLoaderThread[i] = new PhotosLoader();
							photoLoaderThread[i].setPriority(3);
							photoLoaderThread[i].start();
						}
					}

					if (Thread.interrupted()) {
						return;
					}

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	
	// sets up the queues and loads the fallback thumbnail
	public ImageLoader(Context context) {
		waitingRequests = new Stack<PhotoToLoad>();
		
		theBitmaps = new HashMap<String, Bitmap>();
		theLine = new LinkedList<Bitmap>();
		
		 noImageThumbnail = BitmapFactory.decodeResource(
		 context.getResources(), R.drawable.load_image_icon);
		 
	}
	
	// the fallback image used when no bitmap could be loaded
	Bitmap noImageThumbnail;
	final int stub_id = R.drawable.load_image_icon;
	
	// this is to be used to display the image
	public void DisplayImage(int id, ImageView imageView, String vTag, ContentResolver contR, Resources r, String save) {
		// save, viewTag, res and cr are shared fields that every call overwrites. The loader
		// threads use whichever values were set last.
		this.save = save;
		viewTag = vTag;
		res = r;
		cr = contR;
		// The cache key is the decimal id, so id 42 gives the key "42".
		String imgId = ""+id;
		// let's check if it is inside the cache
		Bitmap p;
		synchronized (theBitmaps) {
			p = theBitmaps.get(imgId);
			if (p != null) {
				// drop recycled bitmaps from the cache
				if (p.isRecycled()) {
					p = null;
					theBitmaps.remove(imgId);
				}
			}
		}
		
		
		if (!imageLoad) {
		 imageView.setImageResource(R.drawable.load_image_icon);
		} else if (p != null) {
			// if affirmative, simply loads it
		 imageView.setImageBitmap(p);
		} else {
			// if negative, use the default loading icon
		 imageView.setImageResource(R.drawable.load_image_icon);
			
			// and then queue it up
			waitingRequests.push(new PhotoToLoad(imgId, imageView,vTag));
			
			// and create a new process if necessary
			boolean createThread = false;
			
			if (jobAdder == null) {
				createThread = true;
			} else if (!jobAdder.isAlive()) {
				createThread = true;
			}

			if (createThread) {
				// The priorities are all below the normal 5, so loading yields to the UI thread:
				// queuing at 4, loaders at 3, eviction at 1.
				jobAdder = new QueuePhotosThread();
				jobAdder.setPriority(4);
				jobAdder.start();
			}
			
			// let's check if we'll have to instantiate a new reclyctor thread
			createThread = false;
			
			if (myGC == null) {
				createThread = true;
			} else if (!myGC.isAlive()) {
				createThread = true;
			}
			
			// if it is then instantiate it
			if (createThread) {
				myGC = new MyGC();
				myGC.setPriority(Thread.MIN_PRIORITY);
				myGC.start();
			}
		}
	}
	

	String viewTag;
	private String save;


	// gets the bitmap
	private Bitmap getBitmap(String path, String imgId){
 	 Bitmap b;
	 
	 // save must not be null. The value "save" loads through PicturesSDCardLoad with the id. Any
	 // other value goes through HideFileFragmentTabs with the path and id. A null result maps to
	 // noImageThumbnail.
	 if (save.equals("save")) {
 	 b = PicturesSDCardLoad.getBitmap(imgId, cr);
	} else {
	 b = HideFileFragmentTabs.getImageBitmap(path, imgId, cr);
	}	 
	 if (b == null)
			b = noImageThumbnail;
		
	return b;
	
	}
	
	/**
	 * Returns the cached bitmap for id, or loads and caches it. It then appends the bitmap to the
	 * tail of theLine and wakes MyGC to recheck the 25-entry limit.
	 */
	public Bitmap preloadBitmap(String tag,String id){
		
	// check in the cache
		Bitmap bmp;
	
	 synchronized (theBitmaps) { 
		bmp = theBitmaps.get(id);
	 }

	//if there is indeed the bitmap push it away from the queue
	if (bmp != null)
		synchronized (theLine) {
			//if there is indeed the bitmap push it away from the queue
			theLine.remove(bmp);
		}
	else {

	// not cached, so load the bitmap
	bmp = getBitmap(tag,id);
	
	synchronized (theBitmaps) {
				// let's put inside the cache
				theBitmaps.put(id, bmp);
			}
		
	}
	
	synchronized (theLine) {
		// push it at the end of the queue
		theLine.add(bmp);
		theLine.notify();
	}
	
	return bmp;
	}

//cleans the buffer
public void clearCache() {
	// Recycles every cached bitmap. DisplayImage and PhotosLoader check isRecycled afterwards for
	// that reason.
	if (theBitmaps != null)
		
		synchronized (theBitmaps) {
			Collection<Bitmap> bitmaps = theBitmaps.values();
            for (Iterator<Bitmap> i = bitmaps.iterator(); i.hasNext(); ) {
                Bitmap b = i.next();
                b.recycle();
            }
			
			theBitmaps.clear();
		}
		if (theLine != null)
		synchronized (theLine) {
			while (theLine.size() > 0) {
				Bitmap b = theLine.poll();
				if (b != null)
					b.recycle();
			}
			
			theLine.clear();
		}
	}
	
	class BitmapDisplayer implements Runnable {
		public Bitmap bitmap;
		public ImageView imageView;
		public String tag;

		public BitmapDisplayer(Bitmap b, ImageView i, String t) {
			bitmap = b;
			imageView = i;
			tag = t;
		}


		/**
		 * Runs on the UI thread. The tag is checked again because the view may have been reused
		 * while loading.
		 */
		public void run() {
			if (bitmap != null && bitmap.isRecycled() == false) {
				if (tag.equals(imageView.getTag())) {
			    
					// Detaches the old drawable's callback so it no longer invalidates this view
					// once it is replaced.
					imageView.getDrawable().setCallback(null);
					imageView.setImageBitmap(bitmap);
					}
			} else {
				// A null or recycled bitmap gets the loading icon without the tag check, so the
				// icon also lands on a reused view.
				Bitmap b = BitmapFactory.decodeResource(res,
				 R.drawable.load_image_icon);
                imageView.setImageBitmap(b);
			}
		}
	}

}
