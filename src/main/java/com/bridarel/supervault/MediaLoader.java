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
 * Caches thumbnails by image path. Requests go onto a stack, QueuePhotosThread moves them to a
 * queue, up to two PhotosLoader threads decode them, and MyGC evicts the oldest entry once the map
 * holds 25 or more.
 */
public class MediaLoader {
	
	Bitmap noImageThumbnail;
	/**
	 * Static, so it is shared by every instance. When false, the worker loops end after their
	 * current pass and DisplayImage shows only the default resource.
	 */
	public static volatile boolean thumbLoad;
	QueuePhotosThread jobAdder;
	/**
	 * Two loader slots. A slot is refilled when its thread is null or no longer alive.
	 */
	PhotosLoader[] photoLoaderThread = new PhotosLoader[2];
	String viewTag;
	Resources res;
	ContentResolver cr;
	MyGC myGC;
	private int id;
	
	//Constructor
	public MediaLoader(Context context, int id) {
		this.id = id;
		noImageThumbnail = BitmapFactory.decodeResource(context.getResources(), id);
	}
	
	//Holder of the requested PhotoToLoad items
	PhotosQueue photosQueue=new PhotosQueue();
	/**
	 * A stack, so the most recent request is handled first.
	 */
	Stack<PhotoToLoad> waitingRequests = new Stack<PhotoToLoad>();
	HashMap<String, Bitmap> theBitmaps = new HashMap<String, Bitmap>();
	/**
	 * Usage order: the least recently used bitmap is at the head. preloadBitmap moves hits to the
	 * tail and MyGC polls the head.
	 */
	LinkedList<Bitmap> theLine = new LinkedList<Bitmap>();
	
	//Used to display the bitmaps on the view's request. If the view will request other bitmap in the mean time,
	//this one will not be used
	class BitmapDisplayer implements Runnable {
		public Bitmap bitmap;
		public ImageView imageView;
		public String tag;
		
		public BitmapDisplayer(Bitmap b, ImageView i, String s) {
			bitmap = b;
			imageView = i;
			tag = s;
		}
		
		@Override
		public void run() {
			// A null or recycled bitmap falls back to the default resource, shown without the tag
			// check.
			if (bitmap == null || bitmap.isRecycled()) {
				Bitmap b = BitmapFactory.decodeResource(res, id);
				imageView.setImageBitmap(b);
			} else if (tag.equals(imageView.getTag())) {
				//Deselects static drawable used by ImageView so that the corresponding bitmap can be removed
				//from cache
				imageView.getDrawable().setCallback(null);
				imageView.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Sleeps on theLine until the map holds at least 25 entries, then drops the head of theLine
	 * from the map. The bitmap itself is not recycled here.
	 */
	class MyGC extends Thread {
		//Method to ensure the quantity of bitmaps remains in a range for maximum performance
		@Override
		public void run() {
			try {
				Bitmap toKill;
				while (thumbLoad) {
					toKill = null;
					while (toKill == null && thumbLoad) {
						synchronized (theLine) {
							if (theBitmaps.size() < 25) {
								theLine.wait(300);
							} else {
								toKill = theLine.poll();
							}
						}
					}
					if (toKill == null) continue;
					synchronized (theBitmaps) {
						// The map is keyed by path, so the entry is found by bitmap identity. Only
						// the first match is removed.
						for (Map.Entry<String, Bitmap> entry : theBitmaps.entrySet()) {
							if (entry.getValue() == toKill) {
								theBitmaps.remove(entry.getKey());
								// Leaving the loop right after remove keeps the iterator from
								// being used after the map changed.
								break;
							}
						}
					}
					// interrupted() also clears the flag.
					if (Thread.interrupted()) {
						return;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	class PhotosLoader extends Thread {
		public void run() {
			try {
				PhotoToLoad photoToLoad;
				while (thumbLoad) {
					photoToLoad = null;
					while (photoToLoad == null && thumbLoad) {
						synchronized (photosQueue.photosToLoad) {
							if (photosQueue.photosToLoad.size()==0) {
								photosQueue.photosToLoad.wait(300);
							} else {
								photoToLoad = photosQueue.photosToLoad.poll();
							}
						}
					}
					
					if (photoToLoad == null) continue;
					
					// Skips the request if the view now carries a different tag, i.e. it was
					// reused for another item.
					if (photoToLoad.tagView.equals(photoToLoad.imageView.getTag().toString())) {
						Activity a = (Activity)photoToLoad.imageView.getContext();
						Bitmap bmp;
						//User could have changed preferences by that time
						if (thumbLoad) {
							// The view tag goes in as the media type, so its extension picks image
							// or video. imgId goes in as the path.
							bmp = preloadBitmap(photoToLoad.tagView, photoToLoad.imgId, photoToLoad.imgPath);
							if (bmp == null) {
								bmp = theBitmaps.get(photoToLoad.imgPath);
							}
							if (bmp.isRecycled()) {
								bmp = BitmapFactory.decodeResource(res, id);
							}
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.tagView);
							a.runOnUiThread(bd);
						} else {
							//User changed preferences by now
							bmp = BitmapFactory.decodeResource(res, id);
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.tagView);
							a.runOnUiThread(bd);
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
	
	/**
	 * Polls the stack every 300 ms rather than waiting on it.
	 */
	class QueuePhotosThread extends Thread {
		//This thread passes the elements from the stack to the queue of the loaders - should be very fast
		@Override
		public void run() {
			try {
				boolean createThread;
				PhotoToLoad p;
				while (thumbLoad) {
					p = null;
					while (p == null && thumbLoad) {
						synchronized (waitingRequests) {
							if (waitingRequests.size() != 0) {
								p = waitingRequests.pop();
							}
						}
						if (p == null) {
							Thread.sleep(300);
						}
					}
					if (p == null) continue;
					//Adding the element to the queue
					synchronized (photosQueue.photosToLoad) {
						// PhotoToLoad keeps Object.equals, so only the very same request object
						// counts as a duplicate.
						if (!photosQueue.photosToLoad.contains(p)) {
							photosQueue.photosToLoad.add(p);
							// Wakes one loader waiting on the queue.
							photosQueue.photosToLoad.notify();
						}
					}
					
					//Ensuring enough loaders are running
					createThread = false;
					// Stops at the first empty or dead slot, so at most one loader is started per
					// request.
					for(int i=0; i<photoLoaderThread.length && !createThread; i++) {
						if (photoLoaderThread[i] == null) {
							createThread = true;
						} else if (!photoLoaderThread[i].isAlive()) {
							createThread = true;
						}
						
						if (createThread) {
							photoLoaderThread[i] = new PhotosLoader();
							photoLoaderThread[i].setPriority(Thread.NORM_PRIORITY - 2);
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
	
	/**
	 * res and cr are kept in fields read by the worker threads, so the last caller's values apply
	 * to every queued request.
	 */
	public void DisplayImage(String imgId, String imgPath, ImageView imageView, String vTag, ContentResolver contR, Resources r) {
		//Storing the calling view's tag so that it can be compared at the end
		viewTag = vTag;
		res = r;
		cr = contR;
		
		Bitmap bitmap;
		synchronized (theBitmaps) {
			bitmap = theBitmaps.get(imgPath);
			// Recycled entries, e.g. after clearCache, are dropped so they get loaded again.
			if (bitmap != null && bitmap.isRecycled()) {
				bitmap = null;
				theBitmaps.remove(imgPath);
			}
		}
		
		if(!thumbLoad) {
			//Set standard default icon
			imageView.setImageResource(id);
		} else if(bitmap != null) {
			//Set custom thumbnail
			imageView.setImageBitmap(bitmap);
		} else {
			//User wants custom thumbnails, custom default icon and the image is not in
			//the bitmaps map, so it must be queued and retrieved
			imageView.setImageResource(id);
			waitingRequests.push(new PhotoToLoad(imgId, imgPath, imageView, vTag));
			
			//Ensuring the queuePhotos thread and the gc is running. The thread puts the tasks
			//from the stack into the queue, so anyone could request a bitmap.
			//The GC ensures the memory is not fulfilled
			boolean createThread = false;
			if (jobAdder == null) {
				createThread = true;
			} else if (!jobAdder.isAlive()) {
				createThread = true;
			}
			
			if (createThread) {
				jobAdder = new QueuePhotosThread();
				jobAdder.setPriority(Thread.NORM_PRIORITY - 1);
				jobAdder.start();
			}
			
			createThread = false;
			if (myGC == null) {
				createThread = true;
			} else if (!myGC.isAlive()) {
				createThread = true;
			}
			
			if (createThread) {
				myGC = new MyGC();
				myGC.setPriority(Thread.MIN_PRIORITY);
				myGC.start();
			}
		}
	}
	
	/**
	 * The extension after the last dot picks the thumbnail source, and a type with no dot counts
	 * as ".jpg". For example, "clip.MP4" gives ".MP4" and goes to the video branch, where path
	 * must parse as an integer.
	 */
	private Bitmap getBitmap(String mType, String path) {
		String extension = ".jpg";
		
		if (mType.contains(".")) {
			extension = mType.substring(mType.lastIndexOf("."));
		}
		
		Bitmap bmp = null;
		//Retrieving a thumbnail for the folder/image
		if (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".gif") || 
		    extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".bmp")) {
			bmp = MediaGallery.getImageThumbnail(path, cr);
		} else {
			bmp = MediaGallery.getVideoThumbnail(mType, Integer.parseInt(path), cr);
		}
		
		if (bmp == null) {
			//Wasn't able to load the bitmap for some reason, so use the default one
			bmp = noImageThumbnail;
		}
		
		return bmp;
	}
	
	/**
	 * A hit moves the bitmap to the tail of theLine, and a miss loads it and adds it to the map.
	 * Every call appends to theLine and wakes MyGC.
	 */
	public Bitmap preloadBitmap(String mType,String path, String imgPath) {
		Bitmap bmp;
		
		synchronized (theBitmaps) {
			bmp = theBitmaps.get(imgPath);
		}
		
		//Getting the bitmap if it was not already loaded as a bitmap
		if (bmp != null) {
			//Putting the bitmap at the end of line because of its actuality (Least-Recently-Used policy)
			synchronized (theLine) {
				// Bitmap keeps identity equality, so this removes this exact instance.
				theLine.remove(bmp);
			}
		} else {
			bmp = getBitmap(mType, path);
			synchronized (theBitmaps) {
				theBitmaps.put(imgPath, bmp);
			}
		}
		
		synchronized (theLine) {
			theLine.add(bmp);
			theLine.notify();
		}
		
		return bmp;
	}
	
	/**
	 * Recycles every cached bitmap. Views still showing one are handled by the isRecycled checks
	 * in DisplayImage and BitmapDisplayer.
	 */
	public void clearCache() {
		if (theBitmaps != null) {
			synchronized (theBitmaps) {
				//Recycling the bitmaps
				Collection<Bitmap> bitmaps = theBitmaps.values();
				Iterator<Bitmap> iterator = bitmaps.iterator();
				Bitmap b;
				while (iterator.hasNext()) {
					b = iterator.next();
					if (b != null) {
						b.recycle();
					}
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
				theLine.clear();
			}
		}
	}
	
	private class PhotoToLoad {
		public String imgId;
		public String imgPath;
		public ImageView imageView;
		public String tagView;

		public PhotoToLoad(String imgId, String imgPath, ImageView i, String vTag) {
			this.imgId = imgId;
			this.imgPath = imgPath;
			imageView = i;
			tagView = vTag;
		}
	}
	
	class PhotosQueue {
		
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();
		
		//removes all instances of this ImageView
		public void Clean(ImageView view) {
			try {
				// j advances only when nothing was removed, because removal shifts later items
				// down.
				for(int j=0; j<photosToLoad.size();) {
					if (photosToLoad.get(j).imageView == view) {
						photosToLoad.remove(j);
					} else {
						++j;
					}
				}
			} catch (Exception e) {}
		}
		
		public boolean Contains(PhotoToLoad p) {
			return photosToLoad.contains(p);
		}
	}
}
