/*
 * Shows contact photos in ImageViews by putting up a placeholder at once and loading the real
 * bitmap on background threads. DisplayImage pushes a request onto a stack. QueuePhotosThread
 * moves it into PhotosQueue and keeps a PhotosLoader alive, and the loader fetches through
 * preloadBitmap and posts a BitmapDisplayer to the UI thread. Loaded bitmaps sit in a static
 * tag-keyed cache shared by every instance, and theLine records their use order so MyGC can evict
 * the least recently used. The worker loops keep running only while the static photosLoad flag is
 * true.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

public class ContactsImageLoader {

    /**
     * When false, DisplayImage shows only the placeholder and each worker thread leaves its loop
     * at its next check.
     */
    public static volatile boolean photosLoad;
    MyGC myGC;
    /**
     * A stack, so the most recently requested view is served first.
     */
    Stack<PhotoToLoad> waitingRequests = new Stack<PhotoToLoad>();
    PhotosQueue photosQueue = new PhotosQueue();
    /**
     * A single loader slot; QueuePhotosThread replaces the thread here whenever it is missing or
     * has died.
     */
    PhotosLoader photoLoaderThread[] = new PhotosLoader[1];
    QueuePhotosThread jobAdder;
    private boolean inVault;

    public ContactsImageLoader(Context context, boolean inVault) {
        noImageThumbnail = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.contact_photo_icon);
        this.inVault = inVault;
    }

    /**
     * Static, so every loader instance shares one cache keyed by view tag.
     */
    public static HashMap<String, Bitmap> theBitmaps = new HashMap<String, Bitmap>();
    ContentResolver contentResolver;
    final int stub_id = R.drawable.contact_photo_icon;
    Resources res;
    Bitmap noImageThumbnail;
    String viewTag;
    /**
     * Cached bitmaps ordered from least to most recently used; MyGC evicts from the head.
     */
    LinkedList<Bitmap> theLine = new LinkedList<Bitmap>();

    /**
     * res is kept for PhotosLoader, which decodes the placeholder with whatever Resources the
     * latest call passed.
     */
    public void DisplayImage(String tag, ImageView imageView, Resources res) {
        this.viewTag = tag;
        this.res = res;
        Bitmap bitmap;
        synchronized (theBitmaps) {
            bitmap = theBitmaps.get(tag);
        }
        if (photosLoad == false)
            imageView.setImageResource(R.drawable.contact_photo_icon);
        else if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else {
            imageView.setImageResource(R.drawable.contact_photo_icon);
            // The view's own tag must still equal this tag when PhotosLoader reaches the request,
            // or the request is dropped.
            waitingRequests.push(new PhotoToLoad(imageView, tag));
            boolean create = false;
            // A thread is started on first use and restarted after it has exited, for example
            // after photosLoad went false and then true again.
            if (jobAdder == null)
                create = true;
            else if (jobAdder.isAlive() == false)
                create = true;
            if (create) {
                jobAdder = new QueuePhotosThread();
                jobAdder.setPriority(Thread.NORM_PRIORITY - 1);
                jobAdder.start();
            }
            create = false;
            if (myGC == null)
                create = true;
            else {
                if (myGC.isAlive() == false)
                    create = true;
            }
            if (create) {
                myGC = new MyGC();
                myGC.setPriority(Thread.MIN_PRIORITY);
                myGC.start();
            }
        }
    }

    /**
     * Chooses the vault or non-vault contact source, and falls back to the shared placeholder when
     * the source has no photo.
     */
    private Bitmap getBitmap(String tag) throws NoSuchAlgorithmException,
            IOException {
        Bitmap b = null;
        if (inVault) {
            b = ContactsList.getBitmap(tag);
        }
        else {
            b = ContactsFragment.getBitmap(tag);
        }
        if (b == null) {
            b = noImageThumbnail;
        }
        return b;
    }

    /**
     * On a hit, the bitmap is moved to the tail of theLine as most recently used; on a miss, it is
     * fetched and cached. For example, with theLine [A, B], preloading A gives [B, A]. The notify
     * wakes MyGC so it can recheck the cache size.
     */
    public Bitmap preloadBitmap(String tag) throws NoSuchAlgorithmException,
            IOException {
        Bitmap bmp = null;
        synchronized (theBitmaps) {
            bmp = theBitmaps.get(tag);
        }
        if (bmp != null)
            synchronized (theLine) {
                theLine.remove(bmp);
            }
        else {
            bmp = getBitmap(tag);
            synchronized (theBitmaps) {
                theBitmaps.put(tag, bmp);
            }
        }
        synchronized (theLine) {
            theLine.add(bmp);
            theLine.notify();
        }
        return bmp;
    }

    class PhotosQueue {
        private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

        /**
         * The index advances only when nothing was removed, so back-to-back entries for the same
         * view are all removed.
         */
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

        /**
         * PhotoToLoad does not override equals, so this matches only the same instance.
         */
        public boolean Contains(PhotoToLoad p) {
            return photosToLoad.contains(p);
        }
    }

    // Evicts the oldest cached bitmap once the cache holds 20 or more entries.
    class MyGC extends Thread {
        public void run() {
            try {
                while (photosLoad) {
                    Bitmap toDelete = null;
                    // Exits with toDelete still null if photosLoad turns false; the scan below
                    // then removes nothing.
                    while (toDelete == null && photosLoad) {
                        synchronized (theLine) {
                            // Below 20 entries this waits until preloadBitmap adds to theLine and
                            // notifies, looking at photosLoad every 300 ms.
                            if (theBitmaps.size() < 20)
                                theLine.wait(300);
                            else
                                toDelete = theLine.poll();
                        }
                    }
                    // Removes the first tag whose value is the polled bitmap, compared by
                    // identity, without recycling it. At 20 entries, this drops one tag and leaves
                    // 19, so the next pass waits again. Since the placeholder can be cached under
                    // several tags, one pass removes only one of them.
                    synchronized (theBitmaps) {
                        for (Map.Entry<String, Bitmap> entry : theBitmaps
                                .entrySet()) {
                            if (entry.getValue() == toDelete) {
                                theBitmaps.remove(entry.getKey());
                                break;
                            }
                        }
                    }
                    // Thread.interrupted also clears the interrupt flag.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class QueuePhotosThread extends Thread {
        public void run() {
            try {
                while (photosLoad) {
                    PhotoToLoad photoToLoad = null;
                    while (photoToLoad == null && photosLoad) {
                        synchronized (waitingRequests) {
                            if (waitingRequests.size() != 0)
                                photoToLoad = waitingRequests.pop();
                        }
                        if (photoToLoad == null)
                            sleep(300);
                    }
                    // Reached only when photosLoad turned false while the stack was empty.
                    if (photoToLoad == null)
                        return;
                    boolean create = false;
                    synchronized (photosQueue.photosToLoad) {
                        // The check compares instances, so two separate requests for the same view
                        // are both queued; the tag check in PhotosLoader drops any stale one.
                        if (!photosQueue.photosToLoad.contains(photoToLoad)) {
                            photosQueue.photosToLoad.add(photoToLoad);
                            photosQueue.photosToLoad.notify();
                        }
                    }
                    // The create flag stops the loop after the first slot it starts.
                    for (int i = 0; i < photoLoaderThread.length && !create; ++i) {
                        if (photoLoaderThread[i] == null)
                            create = true;
                        else if (photoLoaderThread[i].isAlive() == false)
                            create = true;
                        if (create) {
                            photoLoaderThread[i] = new PhotosLoader();
                            photoLoaderThread[i].setPriority(Thread.NORM_PRIORITY - 2);
                            photoLoaderThread[i].start();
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

    private class PhotoToLoad {
        public String tagView;
        public ImageView imageView;

        public PhotoToLoad(ImageView i, String tag) {
            imageView = i;
            this.tagView = tag;
        }
    }

    class PhotosLoader extends Thread {
        public void run() {
            try {
                while (photosLoad) {
                    PhotoToLoad photoToLoad = null;
                    while (photoToLoad == null && photosLoad) {
                        synchronized (photosQueue.photosToLoad) {
                            if (photosQueue.photosToLoad.size() == 0)
                                photosQueue.photosToLoad.wait(300);
                            else
                                photoToLoad = photosQueue.photosToLoad.poll();
                        }
                    }
                    // Loops back so that photosLoad is checked again.
                    if (photoToLoad == null)
                        continue;
                    // A view whose tag has changed since the request was made now shows another
                    // contact, so the request is skipped.
                    if (photoToLoad.tagView.equals(photoToLoad.imageView
                            .getTag())) {
                        // Requires the view to have been created with an Activity context, or this
                        // cast fails.
                        final Activity a = (Activity) photoToLoad.imageView
                                .getContext();
                        if (photosLoad) {
                            Bitmap bmp = preloadBitmap(photoToLoad.tagView);
                            if (bmp == null)
                                bmp = theBitmaps.get(photoToLoad.tagView);
                            // Bitmaps recycled by clearCache may still be cached or queued, so a
                            // fresh placeholder is drawn instead.
                            if (bmp.isRecycled())
                                bmp = BitmapFactory.decodeResource(res,
                                        R.drawable.contact_photo_icon);
                            BitmapDisplayer bd = new BitmapDisplayer(bmp,
                                    photoToLoad.imageView, photoToLoad.tagView);
                            a.runOnUiThread(bd);
                        } else {
                            Bitmap bmp = BitmapFactory.decodeResource(res,
                                    R.drawable.contact_photo_icon);
                            BitmapDisplayer bd = new BitmapDisplayer(bmp,
                                    photoToLoad.imageView, photoToLoad.tagView);
                            a.runOnUiThread(bd);
                        }
                    }
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                // The checked exception is turned into an unchecked one by Utils.catchEx and
                // thrown, which ends this loader thread.
                throw Utils.catchEx(e);
            } catch (IOException e) {
                throw Utils.catchEx(e);
            }
        }
    }

    /**
     * Runs on the UI thread, where the tag is checked again because the view may have been rebound
     * after this was posted.
     */
    class BitmapDisplayer implements Runnable {
        public Bitmap bitmap;
        public ImageView imageView;
        public String tag;

        public BitmapDisplayer(Bitmap b, ImageView i, String tag) {
            bitmap = b;
            imageView = i;
            this.tag = tag;
        }

        public void run() {
            if (bitmap != null) {
                if (tag.equals(imageView.getTag()))
                    imageView.setImageBitmap(bitmap);
            } else
                imageView.setImageResource(R.drawable.contact_photo_icon);
        }
    }

    /**
     * Recycles every cached bitmap except the shared placeholder, so any view still showing one
     * must be given a new image. Both
     * the cache and theLine end empty.
     */
    public void clearCache() {
        if (theBitmaps != null) {
            synchronized (theBitmaps) {
                Collection<Bitmap> values = theBitmaps.values();
                Iterator<Bitmap> iterator = values.iterator();
                while (iterator.hasNext()) {
                    Bitmap bmp = iterator.next();
                    // The placeholder is reused by getBitmap for every photo it cannot find, so it
                    // is left unrecycled.
                    if (bmp != noImageThumbnail)
                        bmp.recycle();
                }
                theBitmaps.clear();
            }
        }
        if (theLine != null) {
            synchronized (theLine) {
                while (theLine.size() > 0) {
                    Bitmap bmp;
                    bmp = theLine.poll();
                    if (bmp != null && bmp != noImageThumbnail)
                        bmp.recycle();
                }
                if (theLine != null)
                    theLine.clear();
            }
        }
    }
}
