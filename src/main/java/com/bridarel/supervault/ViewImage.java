/*
 * Shows a full-screen viewer for a list of image paths passed in by the starting intent, with
 * browsing, slideshow, zoom, rotation, deletion and sharing; on newer platforms the window is
 * marked secure so its content is kept out of screenshots. Loading, rotating and copying run on
 * AsyncTask subclasses. Paths containing ".dat" are restored in place by decrypting their leading
 * block, decoded, and written back to their stored form; other paths are decoded directly and
 * downsampled when a side exceeds 800 pixels. mCurrentPosition, mPictureNumber, mImages and
 * mBitmap are shared by the click handlers, the tasks and the delete dialog, and several views are
 * static so static helpers can reach them through instance. The close flag decides whether onStop
 * broadcasts the logout action, which this activity's own receiver answers by finishing, so
 * actions that open another screen clear it first.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ViewImage extends Activity {

	/**
	 * Whether the rotate sub-panel is showing; the rotate button toggles it and every hide of the
	 * overlay controls clears it.
	 */
	public static boolean rotateControlsVisible;
	/**
	 * Assigned in onCreate so the static cleanDrawable can load the placeholder drawable without
	 * an instance.
	 */
	private static Resources res;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	/**
	 * Set to "next" or "prev" before each LoadImage run, so a failed load can step
	 * mCurrentPosition back the other way.
	 */
	public static String direction;
	/**
	 * "visible" or "gone"; onCreate sets it to visible, and the delayed runnable sets it to gone
	 * once the controls fade out.
	 */
	public static String controlsState = "gone";

	/**
	 * The rotate buttons change the bitmap on screen and also start a task that rewrites the file
	 * on disk.
	 */
	private Button mButtonPrev, mButtonNext, mButtonDelete, mButtonShare,
			mButtonRotate, mButtonRotateClockwise,
			mButtonRotateCounterClockwise;

	private static LinearLayout mPictureLabel;
	private LinearLayout mDeleteLayout, mRotateLayout, mShareLayout;
	private static LinearLayout mControlsRotate;
	private LinearLayout mZoomInLayout, mZoomOutLayout;
	private static RelativeLayout mControls, mControlsBottom;

	private Button mButtonZoomIn, mButtonZoomOut;

	private Button mButtonSlideShow;
	/**
	 * Number of images still browsable. It starts as the intent list size, drops by one after each
	 * successful delete, and is the bound used by every wrap-around step.
	 */
	public int mPictureNumber;
	/**
	 * Index into mImages of the image on screen. It is static and is written by the click
	 * handlers, the delete dialog, LoadImage and the slideshow's background loop.
	 */
	public static int mCurrentPosition;
	/**
	 * Static, so the static helpers and tasks can reach it. The back key sets it to null, and
	 * several code paths then look it up again by id.
	 */
	public static ImageZoomView mZoomView;
	private LongPressZoomListener mZoomListener;
	private BasicZoomControl mZoomControl;
	static TextView mTextLabel;
	private TextView mTextSlideLabel;
	/**
	 * Parsed from mImagesPath. Each Uri's toString() is used later as a plain file path, so
	 * entries stay in the same order as the intent list.
	 */
	private ArrayList<Uri> mImages = new ArrayList<Uri>();
	/**
	 * Filled by getAppsList once, on the first encrypted share, and then reused for later shares.
	 */
	private ArrayList<ListItem> mAppsList = new ArrayList<ViewImage.ListItem>();
	private ArrayList<String> mImagesPath = new ArrayList<String>();
	/**
	 * Posts the runnable that hides the overlay controls 4000 ms after onCreate.
	 */
	Handler handler = new Handler();
	/**
	 * Either "stop" or "play". The slideshow loop keeps running only while it reads "play", so
	 * setting "stop" ends it after the current sleep.
	 */
	private String slideShowState;
	public Bitmap mBitmap;
	/**
	 * Intent "type" extra. The value "encrypt" sends delete and share down the vault-file paths;
	 * any other value uses the gallery paths.
	 */
	private String fileType;
	public static ViewImage instance;
	public String currentFolder;
	/**
	 * Intent "source_location" extra. After a gallery delete it chooses which list adapter is told
	 * to drop the path.
	 */
	private String sourceLocation;
	/**
	 * Seconds between slides: 3, 5 or 10, chosen in the timer dialog and 5 by default.
	 */
	private int timer;

	private BroadcastReceiver br;
	/**
	 * If still true at onStop, the logout broadcast is sent. onResume sets it to true, and in-app
	 * actions that launch another activity, go back or finish on purpose clear it.
	 */
	private boolean close;
	private static final String SDCARD = "SDCard";
	/**
	 * True while LoadImage is decrypting a ".dat" file. While it is set, another LoadImage skips
	 * decoding and returns null, and its onPostExecute then undoes the position step.
	 */
	private boolean loadImage;
	private LoadImage loadAsync;
	private ImageSlideShow slideAsync;
	private RotateAndSaveImage rotateAsync;
	private CopyImage copyAsync;
	private Dialog dialog;

	private static final String CORRUPTED = "corrupted";
	private static Context ctx;
	/**
	 * Receives the decrypted leading block of the last ".dat" file handled; it is static and is
	 * overwritten on each decrypt.
	 */
	static byte[] dec;
	private static final int DIALOG_DELETE = 12;
	private static final int DIALOG_SET_SLIDESHOW_TIMER = 11;
	private static final int DIALOG_NO_INTERNET_CONNECTION = 15;
	/**
	 * Longest side in pixels above which images are decoded with a power-of-two inSampleSize
	 * instead of at full size.
	 */
	public static final int PICTURE_REQUIRED_SIZE = 800;
	static ProgressDialog progressDialog;
	/**
	 * originalBytes and bytesEncrypted hold the last 16 bytes and the first 1216 bytes of the most
	 * recent ".dat" file restored, so encryptImage can put that file back byte for byte.
	 */
	private byte[] encryptionKey, originalBytes, bytesEncrypted;
	/**
	 * In a ".dat" file the first 1200 plain bytes are stored as a 1216-byte block. The plain bytes
	 * 1200 to 1215 sit as the file's last 16 bytes, so a restored file is 16 bytes shorter:
	 * 100,000 bytes on disk become 99,984.
	 */
	private final static int STRING_SIZE_ENCRYPT = 1200;
	private final static int STRING_SIZE_DECRYPT = STRING_SIZE_ENCRYPT + 16;
	/**
	 * Joined to the part of an image path before "/SuperVault/" to build the scratch folder used
	 * while an encrypted image is rotated.
	 */
	private static final String CACHE_TEMP = "/SuperVault/.cache/.temp";
	/**
	 * True once a decrypted copy has been handed to another app. The copy at fileToSend is then
	 * deleted at the start of the next share or in onDestroy.
	 */
	private boolean shareImage;
	private String fileToSend;
	/**
	 * Joined to the part of the path before "SuperVault" to build the folder that holds decrypted
	 * copies made for sharing.
	 */
	private static final String CACHE_FOLDER_PATH = "/SuperVault/.cache/.send/";
	/**
	 * Set by LoadImage to "corrupted" when decryption gives no bitmap, so onPostExecute can tell
	 * that case apart from a plain decode failure.
	 */
	private String cause;
	/**
	 * "xLarge" screens keep the inflated layout; every other screen type gets its layout rules
	 * rewritten in code on each orientation.
	 */
	private String screenType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Above Honeycomb MR2 the window is marked secure, so its content does not appear in
		// screenshots or on non-secure displays.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		// The title feature has to be requested before setContentView, which is why this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.view_image_layout);
		// Published so the static helpers (makeStopSlideShowVisible, cleanDrawable) can reach
		// instance fields such as the prev and next buttons and mBitmap.
		instance = ViewImage.this;

		Intent i = getIntent();
		shareImage = false;
		mCurrentPosition = i.getIntExtra("currentPosition", 0);
		currentFolder = i.getStringExtra("currentFolder");
		// The starting intent must supply "imagesLoaded"; its size sets mPictureNumber, and
		// "currentPosition" must be a valid index into it.
		mImagesPath = i.getStringArrayListExtra("imagesLoaded");
		fileType = i.getStringExtra("type");
		sourceLocation = i.getStringExtra("source_location");
		// Static context used by errorOpenImage's toasts and by the static show and hide
		// animations.
		ctx = getBaseContext();
		screenType = Utils.getScreenType(ctx);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		// On a logout broadcast, whether sent by this activity's own onStop or by anyone else, the
		// background drawable's callback is detached, the current bitmap is recycled and the
		// activity finishes.
		br = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (mZoomView != null && mZoomView.getBackground() != null)
					mZoomView.getBackground().setCallback(null);

				if (mBitmap != null)
					mBitmap.recycle();

				finish();
			}
		};
		registerReceiver(br, intentFilter);

		// Uri.parse on a bare path keeps the path text, which is why mImages.get(i).toString() can
		// later be opened as a File.
		mImages.clear();
		for (int index = 0; index < mImagesPath.size(); index++)
			mImages.add(Uri.parse(mImagesPath.get(index)));

		mPictureNumber = mImagesPath.size();
		res = getResources();
		slideShowState = "stop";
		timer = 5;
		loadImage = false;
		mZoomControl = new BasicZoomControl();
		mButtonDelete = (Button) findViewById(R.id.view_button_delete);
		mButtonNext = (Button) findViewById(R.id.view_button_next_pic);
		mButtonPrev = (Button) findViewById(R.id.view_button_prev_pic);
		mButtonShare = (Button) findViewById(R.id.view_button_share);
		mButtonSlideShow = (Button) findViewById(R.id.view_button_slide_show);
		mButtonRotate = (Button) findViewById(R.id.view_button_rotate_pic);
		mButtonRotateClockwise = (Button) findViewById(R.id.view_button_rotate_clockwise_pic);
		mButtonRotateCounterClockwise = (Button) findViewById(R.id.view_button_rotate_counterclockwise_pic);
		mButtonZoomIn = (Button) findViewById(R.id.view_button_zoom_in);
		mButtonZoomOut = (Button) findViewById(R.id.view_button_zoom_out);
		mDeleteLayout = (LinearLayout) findViewById(R.id.view_image_delete_layout);
		mControlsRotate = (LinearLayout) findViewById(R.id.view_image_controls_rotate);
		mPictureLabel = (LinearLayout) findViewById(R.id.view_image_picture_label);
		mRotateLayout = (LinearLayout) findViewById(R.id.view_image_rotate_layout);
		mShareLayout = (LinearLayout) findViewById(R.id.view_image_share_layout);
		mZoomInLayout = (LinearLayout) findViewById(R.id.view_image_zoom_in_layout);
		mZoomOutLayout = (LinearLayout) findViewById(R.id.view_image_zoom_out_layout);
		mControls = (RelativeLayout) findViewById(R.id.view_image_controls);
		mControlsBottom = (RelativeLayout) findViewById(R.id.view_image_controls_bottom);
		mTextLabel = (TextView) findViewById(R.id.view_image_label);
		mTextSlideLabel = (TextView) findViewById(R.id.view_button_slide_show_label);

		// Raises the overlay bars above the zoom view, which comes later in the layout.
		mControlsBottom.bringToFront();
		mControls.bringToFront();
		mPictureLabel.bringToFront();

		mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
		// The listener drives mZoomControl, and the view observes the same static ZoomState, so
		// pan and zoom gestures redraw the view through that shared state.
		mZoomListener = new LongPressZoomListener(getApplicationContext(), true);
		mZoomListener.setZoomControl(mZoomControl);
		mZoomView.setZoomState(BasicZoomControl.getZoomState());
		mZoomView.setOnTouchListener(mZoomListener);
		// The control needs the view's aspect quotient before the first zoom; every place that
		// looks the zoom view up again repeats this wiring.
		mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
		resetZoomState();

		loadAsync = new LoadImage();
		// Loads the first image. With an empty list, or a currentPosition outside the list, get
		// throws here.
		loadAsync.execute(mImages.get(mCurrentPosition));

		// Wraps from the last image to the first: with 5 images at index 4, the next index is 0.
		// It does nothing when only one image remains. Like every control, it ends by calling
		// reprogramHandler on the listener.
		mButtonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mImages != null && mImages.size() > 1) {
					if ((mCurrentPosition + 1) == mPictureNumber)
						mCurrentPosition = 0;
					else
						mCurrentPosition++;

					direction = "next";
					loadAsync = new LoadImage();
					loadAsync.execute(mImages.get(mCurrentPosition));
					mZoomListener.reprogramHandler();
				}
			}
		});

		// Wraps from the first image to the last: at index 0 with 5 images, the index becomes 4.
		mButtonPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mImages != null && mImages.size() > 1) {
					if (mCurrentPosition == 0)
						mCurrentPosition = mPictureNumber - 1;
					else
						mCurrentPosition--;

					direction = "prev";
					loadAsync = new LoadImage();
					loadAsync.execute(mImages.get(mCurrentPosition));
					mZoomListener.reprogramHandler();
				}
			}
		});

		mButtonDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DELETE);
			}
		});

		// Starts the background file rewrite and, separately, rotates the in-memory bitmap so the
		// screen updates at once; a 400x300 bitmap becomes 300x400. The task reads
		// mCurrentPosition when it runs, so the file rotated is whichever image is current by
		// then.
		mButtonRotateClockwise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBitmap != null) {
					rotateAsync = new RotateAndSaveImage();
					rotateAsync.execute(90);

					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
							mBitmap.getWidth(), mBitmap.getHeight(), matrix,
							true);

					// After the back key cleared mZoomView, the view is found again by id and
					// rewired to the shared zoom state and listener before the image is set.
					if (mZoomView != null)
						mZoomView.setImage(mBitmap);
					else {
						mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
						mZoomView.setZoomState(BasicZoomControl.getZoomState());
						mZoomView.setOnTouchListener(mZoomListener);
						mZoomControl.setAspectQuotient(mZoomView
								.getAspectQuotient());
						mZoomView.setImage(mBitmap);
					}
				} else
					Toast.makeText(ViewImage.this,
							"Image could not be rotated", Toast.LENGTH_SHORT)
							.show();

				mZoomListener.reprogramHandler();
			}
		});

		// 270 degrees of clockwise rotation is the same as 90 degrees counter-clockwise; the rest
		// mirrors the clockwise handler.
		mButtonRotateCounterClockwise
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mBitmap != null) {
							rotateAsync = new RotateAndSaveImage();
							rotateAsync.execute(270);

							Matrix matrix = new Matrix();
							matrix.postRotate(270);
							mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
									mBitmap.getWidth(), mBitmap.getHeight(),
									matrix, true);

							if (mZoomView != null)
								mZoomView.setImage(mBitmap);
							else {
								mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
								mZoomView.setZoomState(BasicZoomControl
										.getZoomState());
								mZoomView.setOnTouchListener(mZoomListener);
								mZoomControl.setAspectQuotient(mZoomView
										.getAspectQuotient());
								mZoomView.setImage(mBitmap);
							}
						} else
							Toast.makeText(ViewImage.this,
									"Image could not be rotated",
									Toast.LENGTH_SHORT).show();

						mZoomListener.reprogramHandler();
					}
				});

		// Shows or hides the rotate sub-panel; makeRotateControlsVisible also positions the panel
		// for the current orientation.
		mButtonRotate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rotateControlsVisible) {
					mControlsRotate.setVisibility(View.GONE);
					rotateControlsVisible = false;
				} else
					makeRotateControlsVisible();

				mZoomListener.reprogramHandler();
			}
		});

		// When stopped, this asks for the interval and the dialog's Start button begins the
		// slideshow. When playing, setting "stop" makes the background loop end after its current
		// sleep, and the prev, next and overlay controls come back.
		mButtonSlideShow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (slideShowState.equalsIgnoreCase("stop")) {
					showDialog(DIALOG_SET_SLIDESHOW_TIMER);
				} else {
					slideShowState = "stop";
					mButtonSlideShow
							.setBackgroundResource(R.drawable.icon_start_slide_show);

					if (mTextSlideLabel != null)
						mTextSlideLabel.setText("Play");
					mZoomListener.setAllControlsMode(true);

					makeStopSlideShowGone();
					instance.mButtonPrev.setVisibility(View.VISIBLE);
					instance.mButtonNext.setVisibility(View.VISIBLE);

					makeControlsVisible();
				}

				mZoomListener.reprogramHandler();
			}
		});

		// The connection check only decides whether the warning dialog comes first; its Continue
		// button still shares without a connection.
		mButtonShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.internetConnectionAvailable(ViewImage.this
						.getBaseContext()))
					shareSelectedFile();
				else
					showDialog(DIALOG_NO_INTERNET_CONNECTION);
			}
		});

		mButtonZoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zoomInImage();
				mZoomListener.reprogramHandler();
			}
		});

		mButtonZoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zoomOutImage();
				mZoomListener.reprogramHandler();
			}
		});

		// Layout rules are swapped in code only on screens other than xLarge; in portrait the
		// inflated layout is left as it is here.
		if (!screenType.equals("xLarge")) {
			if (landscape())
				setViewLayoutToLandscape();
		}

		if (mControlsRotate != null)
			mControlsRotate.setVisibility(View.GONE);

		// The controls start visible and are hidden by the runnable 4 seconds later.
		makeControlsVisible();
		controlsState = "visible";
		rotateControlsVisible = false;
		handler.postDelayed(makeControlsGone, 4000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-arms the logout on stop each time the activity returns to the front, including after
		// another app used for sharing or settings.
		close = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen stops a running slideshow; its loop notices after its current sleep.
		if (slideShowState.equalsIgnoreCase("play"))
			slideShowState = "stop";
	}

	@Override
	public void onStop() {
		super.onStop();

		// close is false when the stop was caused by back, a chooser, settings or a deliberate
		// finish; otherwise leaving the app logs the session out.
		if (close) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(broadcastIntent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the decrypted copy left in the share cache once the viewer goes away.
		if (shareImage) {
			shareImage = false;
			new File(fileToSend).delete();
		}
		
	    // Wrapped because mZoomView is null after the back key has already done this cleanup.
	    try {
	        mImages.clear();
	        mZoomView.setOnTouchListener(null);
            BasicZoomControl.getZoomState().deleteObservers();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
	    // Pairs with the registerReceiver call in onCreate.
	    unregisterReceiver(br);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		// Back cancels any load, keeps onStop from broadcasting logout, cancels the pending
		// control hide, frees the bitmap and detaches the zoom view from the shared zoom state
		// before the activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			loadAsync.cancel(true);
			close = false;
			mZoomListener.removeHandler();
			handler.removeCallbacks(makeControlsGone);

			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}

			if (mZoomView != null) {
				if (mZoomView.bitmapIsNotNull()) {
					mZoomView.clearImage();
				}

				mImages.clear();
				mZoomView.setOnTouchListener(null);
	            BasicZoomControl.getZoomState().deleteObservers();
	            mZoomView = null;
			}
		}

		// Runs for every key, not only back; later loads look the label up again when it is null.
		mTextLabel = null;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Applies the matching layout rules for the new orientation; xLarge screens are left as
		// they are.
		if (!screenType.equals("xLarge")) {
			if (landscape())
				setViewLayoutToLandscape();
			else
				setViewLayoutToPortrait();
		}
	}

	/**
	 * Builds the three dialogs on demand. The delete dialog is removed after each use, so it is
	 * rebuilt with fresh listeners next time.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SET_SLIDESHOW_TIMER:

			// Checked index 1 matches the default timer of 5. A selection maps 0 to 3 s, 1 to 5 s
			// and any other index to 10 s.
			final CharSequence[] items = { "3 Second", "5 Second", "10 Second" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setSingleChoiceItems(items, 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (whichButton == 0)
								timer = 3;
							else
								if (whichButton == 1)
								timer = 5;
							else
								timer = 10;
						}
					}).setCancelable(false)
					.setPositiveButton("Start Slideshow",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									slideShowState = "play";
									// The task computes its sleep from timer when it is
									// constructed here, so changing the interval later affects
									// only the next slideshow.
									slideAsync = new ImageSlideShow();
									slideAsync.execute((Void) null);

									if (mTextSlideLabel != null)
										mTextSlideLabel.setText("Stop");

									mButtonSlideShow
											.setBackgroundResource(R.drawable.icon_stop_slide_show);
									dialog.dismiss();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		// The confirmation moves the view on to the next image before the file is deleted, then
		// fixes the index for the removed entry.
		case DIALOG_DELETE:

			dialog = new Dialog(this);
			dialog.setTitle("Delete Image");
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.dialog_delete_folder);

			Button btnDeleteFolderYes = (Button) dialog
					.findViewById(R.id.button_delete_folder);
			Button btnDeleteFolderNo = (Button) dialog
					.findViewById(R.id.button_no_delete_folder);
			TextView message = (TextView) dialog
					.findViewById(R.id.delete_dialog_message);
			message.setText("Are you sure you want to permanently delete this image?");

			btnDeleteFolderYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Example with 3 images at index 1: pos is 1 and the index moves to 2, which
					// starts loading. After the delete, entry 1 is removed, the count becomes 2,
					// and the index drops back to 1, which now names the image being loaded.
					// Deleting index 2 of 3 instead wraps to 0, and 0 is kept.
					int pos = mCurrentPosition;
					String deleteFile = mImages.get(mCurrentPosition)
							.toString();

					// When it is the last image, the view just shows the placeholder; after the
					// delete the count reaches 0 and the activity finishes without the logout
					// broadcast.
					if (mPictureNumber == 1)
						cleanDrawable();
					else {
						if (mCurrentPosition + 1 == mPictureNumber)
							mCurrentPosition = 0;
						else
							mCurrentPosition++;

						direction = "next";
						loadAsync = new LoadImage();
						loadAsync.execute(mImages.get(mCurrentPosition));
					}

					mZoomListener.reprogramHandler();

					if (deletePicture(deleteFile)) {
						Toast.makeText(ViewImage.this,
								"Image was deleted.", Toast.LENGTH_SHORT)
								.show();
						mImages.remove(pos);

						mPictureNumber = mPictureNumber - 1;

						if (mCurrentPosition != 0)
							mCurrentPosition--;

						if (mPictureNumber == 0) {
							close = false;
							finish();
						}
					} else
						Toast.makeText(ViewImage.this,
								"Image could not be deleted.",
								Toast.LENGTH_SHORT).show();

					removeDialog(DIALOG_DELETE);
				}
			});

			btnDeleteFolderNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_DELETE);
				}
			});
			break;
		case DIALOG_NO_INTERNET_CONNECTION:

			AlertDialog.Builder builderDlg = new AlertDialog.Builder(this);
			builderDlg.setCancelable(true);
			builderDlg.setMessage(R.string.no_connection);
			builderDlg.setTitle(R.string.no_connection_title);
			builderDlg.setPositiveButton(R.string.settings,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Opening system settings should not count as leaving the app, so no
							// logout is sent on stop.
							close = false;
							startActivity(new Intent(
									Settings.ACTION_WIRELESS_SETTINGS));
						}
					});
			builderDlg.setNeutralButton(R.string.continue_op,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							shareSelectedFile();
						}
					});
			builderDlg.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});
			builderDlg.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// do nothing
				}
			});
			AlertDialog alertDlg = builderDlg.create();
			dialog = alertDlg;
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the menu whose only handled item resets pan and zoom.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_reset, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_reset_button:
			resetZoomState();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public static ViewImage getInstance() {
		return instance;
	}

	/**
	 * Lets callers outside this class stop the logout broadcast before they open another screen.
	 */
	public void setCloseState(boolean state) {
		close = state;
	}

	/**
	 * Plain images are shared straight from their path through the system chooser. Encrypted
	 * images go through CopyImage, which makes a decrypted copy first and then shows the in-app
	 * chooser.
	 */
	private void shareSelectedFile() {
		if (!fileType.equals("encrypt")) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(
					mImages.get(mCurrentPosition).toString())));
			close = false;
			startActivity(Intent.createChooser(intent, "Share Via"));
		} else {
			copyAsync = new CopyImage();
			copyAsync.execute(mImages.get(mCurrentPosition).toString());
		}

		mZoomListener.reprogramHandler();
	}

	/**
	 * Slideshow loop: the background thread sleeps, picks the next index, decodes or decrypts it,
	 * and hands the bitmap to the UI thread through publishProgress. picNr, count and sleepPause
	 * are captured when the task is constructed.
	 */
	private class ImageSlideShow extends AsyncTask<Void, Integer, Boolean> {
		private boolean SDCard;
		private String name;
		private Bitmap nextBitmap;
		int picNr = mPictureNumber;
		int count = mCurrentPosition;
		int sleepPause = timer * 1000;

		@Override
		protected void onPreExecute() {
			name = "";
			resetZoomState();
			SDCard = true;
			// For the length of the slideshow the view uses a listener built with false;
			// onPostExecute restores one built with true.
			mZoomListener = new LongPressZoomListener(getApplicationContext(),
					false);
			mZoomListener.setZoomControl(mZoomControl);
			mZoomView.setOnTouchListener(mZoomListener);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The state is checked again after the sleep, so a stop during the pause skips the
			// next advance.
			while (slideShowState.equalsIgnoreCase("play")) {
				try {
					Thread.sleep(sleepPause);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (slideShowState.equalsIgnoreCase("play")) {
					// The size is read again each round so that deletes are seen. With 4 images,
					// count goes from 3 to 4 and wraps to 0. A count past the end also resets to
					// 0, and an empty list ends the show with false.
					picNr = mImages.size();
					count++;

					if (count == picNr) {
						count = 0;
					} else if (count > picNr) {
						if (picNr > 0)
							count = 0;
						else {
							slideShowState = "stop";
							return false;
						}
					}

					name = mImages.get(count).toString();

					// A bounds-only decode reads the dimensions without allocating pixels; larger
					// images then go through scalePicture.
					if (!name.contains(".dat")) {
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(name, o);
						int width_tmp = o.outWidth, height_tmp = o.outHeight;
						if (PICTURE_REQUIRED_SIZE < Math.max(width_tmp,
								height_tmp)) {
							Bitmap decryptedImages = scalePicture(name,
									width_tmp, height_tmp);
							nextBitmap = decryptedImages;
						} else {
							Bitmap decryptedImages = BitmapFactory
									.decodeFile(name);
							nextBitmap = decryptedImages;
						}
					} else {
						// An IOException from decryptImage marks the storage as unreadable; other
						// failures leave nextBitmap null, which is reported as corrupted.
						Bitmap decryptedImages = null;
						try {
							decryptedImages = decryptImage(mImages.get(count));
						} catch (NoSuchAlgorithmException e) {
							throw Utils.catchEx(e);
						} catch (IOException e) {
							SDCard = false;
						}
						nextBitmap = decryptedImages;
						Utils.image_view_counter++;
					}

					// Kept up to date so that Prev and Next continue from the slide on screen
					// after the show stops.
					mCurrentPosition = count;
					publishProgress();
				}
			}

			return true;
		}

		/**
		 * The old background bitmap is replaced by the placeholder and recycled before the new
		 * bitmap is shown. Either error case ends the activity through errorOpenImage.
		 */
		public void onProgressUpdate(Integer... pos) {
			cleanDraw();
			mBitmap = nextBitmap;
			if (!SDCard)
				errorOpenImage(ViewImage.this, SDCARD, "");
			else if (mBitmap == null) {
				errorOpenImage(ViewImage.this, CORRUPTED, name);
			} else {
				if (mZoomView != null)
					mZoomView.setImage(mBitmap);
				else {
					mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
					mZoomView.setZoomState(BasicZoomControl.getZoomState());
					mZoomControl.setAspectQuotient(mZoomView
							.getAspectQuotient());
					mZoomView.setImage(mBitmap);
				}

				// The label is 1-based, for example "3/7" for count 2 of 7 images.
				if (mTextLabel != null)
					mTextLabel.setText((count + 1) + "/" + mPictureNumber);
				else {
					mTextLabel = (TextView) findViewById(R.id.view_image_label);
					mTextLabel.setText((count + 1) + "/" + mPictureNumber);
				}

				// Each slide is shown centred and unzoomed.
				mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
				resetZoomState();
			}
		}

		protected void onPostExecute(Boolean bool) {
			try {
				mZoomListener = new LongPressZoomListener(
						getApplicationContext(), true);
				mZoomListener.setZoomControl(mZoomControl);
				mZoomView.setOnTouchListener(mZoomListener);
			} catch (Exception e) {
				// do nothing
			}

			// false comes back only when the list became empty during the show.
			if (!bool)
				Toast.makeText(ViewImage.this, "Slideshow stopped.",
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reduces the path to a bare name for the message: "/a/b/photo.jpg.dat" becomes "photo.jpg". A
	 * path ending in "/" keeps its full text before the extension cut. Whatever the type, the
	 * activity then finishes without the logout broadcast.
	 */
	public static void errorOpenImage(ViewImage act, String type, String path) {
		String name;

		if (path.contains("/") && (path.lastIndexOf("/") + 1 < path.length()))
			name = path.substring(path.lastIndexOf("/") + 1);
		else
			name = path;

		if (name.contains("."))
			name = name.substring(0, name.lastIndexOf("."));

		if (type.equals("SDCard")) {
			String pattern = act.getResources().getString(
					R.string.image_cannot_be_opened);
			String text = String.format(pattern, name);
			Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
		} else
			if (type.equals("corrupted")) {
			String pattern = act.getResources().getString(
					R.string.image_corrupted);
			String text = String.format(pattern, name);
			Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
		}

		act.close = false;
		act.finish();
	}

	/**
	 * Centres the pan at 0.5 on both axes, sets zoom to 1, and notifies the observers of the
	 * shared state so the view redraws.
	 */
	private void resetZoomState() {
		BasicZoomControl.getZoomState().setPanX(0.5f);
		BasicZoomControl.getZoomState().setPanY(0.5f);
		BasicZoomControl.getZoomState().setZoom(1f);
		BasicZoomControl.getZoomState().notifyObservers();
	}

	/**
	 * The step factor is 20 raised to 0.05 times the screen density: about 1.16 at density 1 and
	 * about 1.35 at density 2.
	 */
	private void zoomInImage() {
		float k = getResources().getDisplayMetrics().density;
		float dim = (0.05f * k);
		mZoomControl.zoom((float) Math.pow(20.0, dim), -1, -1);
	}

	/**
	 * Reciprocal of the zoom-in step, about 0.74 at density 2, so one tap of each returns to the
	 * same zoom.
	 */
	private void zoomOutImage() {
		float k = getResources().getDisplayMetrics().density;
		float dim = (0.05f * k);
		mZoomControl.zoom((float) Math.pow(20.0, -dim), -1, -1);
	}

	private void getAppsList() {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resInfo : resInfos) {
			String packageName = resInfo.activityInfo.packageName;

			if (!packageName.equals("com.bridarel.supervault")) {
				CharSequence label = resInfo.loadLabel(pm);
				Drawable icon = resInfo.loadIcon(pm);

				mAppsList.add(new ListItem(label.toString(), icon, packageName));

			}
		}
	}

	/**
	 * Each row shows the app icon at 48 dp with 5 dp padding: at density 1.5 that is (int)(72 +
	 * 0.5) = 72 px and (int)(7.5 + 0.5) = 8 px. The bounds must be set because
	 * setCompoundDrawables uses the drawable's own bounds.
	 */
	private void showCustomChooser() {
		ListAdapter adapter = new ArrayAdapter<ListItem>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				mAppsList) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				int dpS = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
				mAppsList.get(position).icon.setBounds(0, 0, dpS, dpS);
				tv.setCompoundDrawables(mAppsList.get(position).icon, null,
						null, null);

				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Share via:");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// Picking an app targets it directly with the decrypted copy and sets shareImage,
				// so the copy is deleted later rather than now.
				close = false;
				shareImage = true;
				dialog.dismiss();

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.setPackage(mAppsList.get(position).packageName);
				intent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(fileToSend)));
				startActivity(intent);
			}
		});
		// Backing out of the chooser deletes the decrypted copy at once.
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				new File(fileToSend).delete();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * One share target; toString returns the label, which is the text ArrayAdapter puts in text1.
	 */
	class ListItem {
		public final String name;
		public final Drawable icon;
		public final String packageName;

		public ListItem(String text, Drawable icon, String packageName) {
			this.name = text;
			this.icon = icon;
			this.packageName = packageName;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Encrypted images are removed as files. Gallery images are removed through their MediaStore
	 * rows and the app's own lists. The result is true unless a step before the content deletes
	 * fails.
	 */
	private boolean deletePicture(String imgPath) {
		boolean image_deleted = true;

		if (fileType.equals("encrypt")) {
			String infoPath, thumbPath;

			try {
				// A path without "." makes substring throw, and false comes back before anything
				// is deleted. Example: "/x/SuperVault/Image/Album/a.jpg.dat" gives
				// "/x/SuperVault/Image/Album/a.jpg.vinfo" and the thumbnail
				// "/x/SuperVault/Thumbnail/Image/Album/thumb_a.jpg.dat".
				infoPath = imgPath.substring(0, imgPath.lastIndexOf("."))
						+ ".vinfo";
				thumbPath = imgPath.substring(0, imgPath.lastIndexOf("/") + 1)
						.replace("/SuperVault/Image/", "/SuperVault/Thumbnail/Image/")
						+ "thumb_"
						+ imgPath.substring(imgPath.lastIndexOf("/") + 1);
			} catch (Exception e1) {
				return false;
			}

			// The .vinfo and thumbnail files are deleted only when the image file itself was
			// deleted.
			if (new File(imgPath).delete()) {
				new File(infoPath).delete();
				new File(thumbPath).delete();
			} else
				image_deleted = false;
		} else {
			if (imgPath.contains("/")) {

				String folderPath = imgPath.substring(0,
						imgPath.lastIndexOf("/"));

				// Utils' cached list is tried first, and the MediaStore query is the fallback;
				// when neither finds the path, nothing is removed.
				int imgId = Utils.getImageFolderListImgId(folderPath, imgPath);

				if (imgId == -1)
					imgId = getImageID(imgPath);

				if (imgId == -1)
					return false;

				// getImageThId returns 0 when the image has no thumbnail row, and that id is then
				// used for the thumbnail delete.
				int imgThId = getImageThId(imgId);
				Utils.removeImageFromList(folderPath, imgPath);
				Uri imageUri = ContentUris.withAppendedId(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgId);
				Uri imageThUri = ContentUris
						.withAppendedId(
								MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
								imgThId);

				getContentResolver().delete(imageUri, null, null);
				getContentResolver().delete(imageThUri, null, null);

				// Tells whichever list launched the viewer to drop the path; the second branch
				// also marks the media folder as modified.
				if (sourceLocation.equals("media_gallery"))
					MediaGallery.getInstance().removeImageFromAdapter(imgPath);
				else {
					PicturesSDCardLoad.getInstance().removeFromAdapter(imgPath);
					HideFileFragmentTabs.getInstance()
							.mediaFolderModified(true);
				}
			} else
				image_deleted = false;
		}

		return image_deleted;
	}

	/**
	 * Returns the _id of the first thumbnail row whose IMAGE_ID equals id, or 0 when there is
	 * none; the cursor is closed on both paths.
	 */
	private int getImageThId(int id) {
		int thId = 0;

		String[] projection = { BaseColumns._ID };
		String selection = Thumbnails.IMAGE_ID + "=" + id;
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection,
				selection, null, null);

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToPosition(0);
			thId = cursor.getInt(0);
		}

		if (cursor != null)
			cursor.close();

		return thId;
	}

	/**
	 * Halves the size while both halves stay at least 800, then doubles the sample size once more.
	 * 3264x2448 halves once to 1632x1224, stops because 612 < 800, and decodes with inSampleSize 4
	 * to about 816x612. 1000x900 decodes with 2, to 500x450.
	 */
	public static Bitmap scalePicture(String path, int width_tmp, int height_tmp) {

		int scale = 1;
		while (true) {
			if ((width_tmp / 2 < PICTURE_REQUIRED_SIZE)
					|| (height_tmp / 2 < PICTURE_REQUIRED_SIZE))
				break;

			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		scale = scale * 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Bitmap imageBitmap = BitmapFactory.decodeFile(path, o2);
		return imageBitmap;
	}

	/**
	 * Restores a ".dat" file in place, decodes it, and writes it back to its stored form before
	 * returning. It returns null when no key is available or the leading block does not decrypt,
	 * and in that case the file is left unchanged.
	 */
	private Bitmap decryptImage(Uri uri) throws NoSuchAlgorithmException,
			IOException {
		Bitmap imgBit = null;
		Exception ex = null;

		// The folder key is fetched once per activity and kept in encryptionKey, which CopyImage
		// and decryptRotateSave also use.
		if (encryptionKey == null || encryptionKey.equals("")) {
			encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(ctx,
					currentFolder, "image");

			if (encryptionKey == null || encryptionKey.length == 0)
				return null;
		}

		File currentFile = new File(uri.toString());
		// Length of the restored file, which is also where the trailing 16 bytes begin.
		long len = currentFile.length() - 16;
		boolean written = false;

		try {
			RandomAccessFile raw = new RandomAccessFile(currentFile, "rw");
			dec = new byte[STRING_SIZE_ENCRYPT];
			byte[] aux = new byte[16];
			originalBytes = new byte[16];
			bytesEncrypted = new byte[STRING_SIZE_DECRYPT];
			byte[] temp = new byte[STRING_SIZE_DECRYPT];

			// The same 1216 leading bytes are read twice: temp goes to decryption, and
			// bytesEncrypted is kept so encryptImage can write them back.
			raw.seek(0);
			raw.read(temp);
			raw.seek(0);
			raw.read(bytesEncrypted);
			dec = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, temp);

			if (dec == null) {
				raw.close();
				return null;
			} else {
				// aux and originalBytes both take the trailing 16 bytes; aux is moved to offset
				// 1200 now, and originalBytes is kept for encryptImage to append later.
				raw.seek(len);
				raw.read(aux);
				raw.seek(len);
				raw.read(originalBytes);
				// Set before the first write, so that an IOException from here on triggers
				// encryptImage before the exception is rethrown.
				written = true;
				raw.seek(0);
				raw.write(dec);
				raw.seek(STRING_SIZE_ENCRYPT);
				raw.write(aux);
				raw.setLength(len);
				raw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (written)
				encryptImage(uri.toString());
			throw e;
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The bounds decode runs on the restored file, which now has a readable image header.
		BitmapFactory.decodeFile(uri.toString(), o);
		int width_tmp = o.outWidth, height_tmp = o.outHeight;

		// Same scaling as scalePicture, done inline because the file must be encrypted again in
		// the finally block whatever the decode does.
		if (PICTURE_REQUIRED_SIZE < Math.max(width_tmp, height_tmp)) {
			int scale = 1;

			while (true) {
				if ((width_tmp / 2 < PICTURE_REQUIRED_SIZE)
						|| (height_tmp / 2 < PICTURE_REQUIRED_SIZE))
					break;

				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			scale = scale * 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;

			try {
				imgBit = BitmapFactory.decodeFile(uri.toString(), o2);
			} catch (Exception e) {
				ex = e;
			} catch (Throwable e) {
				// errors such as running out of memory leave the image null
			} finally {
				// Runs on success and on failure so the file does not stay in plain form; any
				// decode Exception is then rethrown as a RuntimeException carrying the original
				// stack trace.
				encryptImage(uri.toString());

				if (ex != null) {
					Throwable cause = ex.getCause();
					RuntimeException tempEx = new RuntimeException(
							ex.getClass() + " " + ex.getMessage(), cause);
					tempEx.setStackTrace(ex.getStackTrace());
					throw tempEx;
				}
			}
		} else {
			try {
				imgBit = BitmapFactory.decodeFile(uri.toString());
			} catch (Exception e) {
				e.printStackTrace();
				ex = e;
			} catch (Throwable e) {
				// errors such as running out of memory leave the image null
			} finally {
				encryptImage(uri.toString());

				if (ex != null) {
					Throwable cause = ex.getCause();
					RuntimeException tempEx = new RuntimeException(
							ex.getClass() + " " + ex.getMessage(), cause);
					tempEx.setStackTrace(ex.getStackTrace());
					throw tempEx;
				}
			}
		}

		return imgBit;
	}

	/**
	 * Writes the saved 1216-byte block back over the start, then appends the saved 16 bytes at the
	 * current end, for example turning 99,984 bytes back into 100,000. It relies on bytesEncrypted
	 * and originalBytes having been taken from this same file.
	 */
	private void encryptImage(String uri) throws IOException {
		File imageFile = new File(uri);
		long fileLength = imageFile.length();
		RandomAccessFile raf = new RandomAccessFile(imageFile, "rw");
		raf.seek(0);
		raf.write(bytesEncrypted);
		raf.seek(fileLength);
		raf.write(originalBytes);
		raf.close();
	}

	private boolean landscape() {
		// 2 is Configuration.ORIENTATION_LANDSCAPE.
		return getResources().getConfiguration().orientation == 2;
	}

	/**
	 * In landscape the bottom bar becomes a full-height column on the right: zoom in at the top,
	 * zoom out at the bottom and delete in the middle, with rotate and share between them. Prev,
	 * slideshow and next sit left to right at the bottom left, and the label moves to the top left
	 * on a gray background. All margins are 2 dp, which is 4 px at density 2.
	 */
	private void setViewLayoutToLandscape() {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.leftMargin = (int) px;
		mZoomInLayout.setLayoutParams(params);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params1.leftMargin = (int) px;
		mZoomOutLayout.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		params2.leftMargin = (int) px;
		mDeleteLayout.setLayoutParams(params2);

		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.BELOW, R.id.view_image_zoom_in_layout);
		params3.addRule(RelativeLayout.ABOVE, R.id.view_image_delete_layout);
		params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params3.leftMargin = (int) px;
		mRotateLayout.setLayoutParams(params3);

		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params4.addRule(RelativeLayout.BELOW, R.id.view_image_delete_layout);
		params4.addRule(RelativeLayout.ABOVE, R.id.view_image_zoom_out_layout);
		params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params4.leftMargin = (int) px;
		mShareLayout.setLayoutParams(params4);

		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mControlsBottom.setLayoutParams(params5);

		RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params6.leftMargin = (int) px;
		mButtonPrev.setLayoutParams(params6);

		RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params7.addRule(RelativeLayout.RIGHT_OF, R.id.view_button_prev_pic);
		params7.leftMargin = (int) px;
		mButtonSlideShow.setLayoutParams(params7);

		RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params8.addRule(RelativeLayout.RIGHT_OF, R.id.view_button_slide_show);
		params8.leftMargin = (int) px;
		mButtonNext.setLayoutParams(params8);

		RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params9.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params9.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mControls.setLayoutParams(params9);

		RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params10.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params10.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mPictureLabel.setLayoutParams(params10);
		mPictureLabel.setBackgroundColor(getResources().getColor(
				R.color.transparent_gray));
	}

	/**
	 * In portrait the label sits top right with no background, and the top bar spans the width
	 * with slideshow centred between prev and next. The bottom bar spans the width with zoom out
	 * on the left, zoom in on the right, delete centred, share between zoom out and delete, and
	 * rotate between delete and zoom in.
	 */
	private void setViewLayoutToPortrait() {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				r.getDisplayMetrics());
		int padd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				3, r.getDisplayMetrics());

		RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params10.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params10.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mPictureLabel.setLayoutParams(params10);
		mPictureLabel.setBackgroundColor(0);

		RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params9.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mControls.setLayoutParams(params9);

		RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params7.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mButtonSlideShow.setLayoutParams(params7);

		RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params6.addRule(RelativeLayout.LEFT_OF, R.id.view_button_slide_show);
		// At density 2, padd is 6 px and px is 4 px, so the gap is 6 + 48 = 54 px before prev and
		// 6 + 44 = 50 px after slideshow for next.
		params6.setMargins(0, 0, (int) (padd + 12 * px), 0);
		mButtonPrev.setLayoutParams(params6);

		RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params8.addRule(RelativeLayout.RIGHT_OF, R.id.view_button_slide_show);
		params8.setMargins((int) (padd + 11 * px), 0, 0, 0);
		mButtonNext.setLayoutParams(params8);

		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mControlsBottom.setLayoutParams(params5);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.topMargin = (int) px;
		mZoomInLayout.setLayoutParams(params);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params1.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.view_image_zoom_in_layout);
		params1.topMargin = (int) px;
		mZoomOutLayout.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.view_image_zoom_in_layout);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params2.topMargin = (int) px;
		mDeleteLayout.setLayoutParams(params2);

		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.LEFT_OF, R.id.view_image_zoom_in_layout);
		params3.addRule(RelativeLayout.RIGHT_OF, R.id.view_image_delete_layout);
		params3.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.view_image_delete_layout);
		params3.topMargin = (int) px;
		mRotateLayout.setLayoutParams(params3);

		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params4.addRule(RelativeLayout.LEFT_OF, R.id.view_image_delete_layout);
		params4.addRule(RelativeLayout.RIGHT_OF, R.id.view_image_zoom_out_layout);
		params4.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.view_image_zoom_in_layout);
		params4.topMargin = (int) px;
		mShareLayout.setLayoutParams(params4);
	}

	/**
	 * Static so that code holding no instance can show the overlays; the fade-in layout animation
	 * plays when the children are next laid out.
	 */
	public static void makeControlsVisible() {
		mPictureLabel.setVisibility(View.VISIBLE);
		mControls.setVisibility(View.VISIBLE);
		mControlsBottom.setVisibility(View.VISIBLE);
		LayoutAnimationController controller = AnimationUtils
				.loadLayoutAnimation(ctx, R.anim.fade_in_anim);
		mControlsBottom.setLayoutAnimation(controller);
		mPictureLabel.setLayoutAnimation(controller);
		mControls.setLayoutAnimation(controller);
	}

	public void makeRotateControlsVisible() {
		mControlsRotate.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Orientation 1 is portrait: the panel goes above the bottom bar at the right. Otherwise
		// it goes left of the side column at the top.
		if (getResources().getConfiguration().orientation == 1) {
			params.addRule(RelativeLayout.ABOVE, R.id.view_image_controls_bottom);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			params.addRule(RelativeLayout.LEFT_OF, R.id.view_image_controls_bottom);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}

		mControlsRotate.setLayoutParams(params);
		rotateControlsVisible = true;
	}

	/**
	 * Shows the top bar and label but hides prev and next, so only the slideshow button is
	 * available while the show runs.
	 */
	public static void makeStopSlideShowVisible() {
		mPictureLabel.setVisibility(View.VISIBLE);
		mControls.setVisibility(View.VISIBLE);
		instance.mButtonPrev.setVisibility(View.GONE);
		instance.mButtonNext.setVisibility(View.GONE);
		LayoutAnimationController controller = AnimationUtils
				.loadLayoutAnimation(ctx, R.anim.fade_in_anim);
		mPictureLabel.setLayoutAnimation(controller);
		mControls.setLayoutAnimation(controller);
	}

	/**
	 * Posted from onCreate and removed by the back key.
	 */
	Runnable makeControlsGone = new Runnable() {
		public void run() {
			makeControlsGone();
			controlsState = "gone";
		}
	};

	/**
	 * Starts the fade-out and then sets the views to GONE; the animation still plays on views set
	 * to GONE in the same pass. The rotate panel is hidden too.
	 */
	public static void makeControlsGone() {
		mControls.startAnimation(AnimationUtils.loadAnimation(ctx,
				R.anim.fade_out));
		mControlsBottom.startAnimation(AnimationUtils.loadAnimation(ctx,
				R.anim.fade_out));
		mPictureLabel.startAnimation(AnimationUtils.loadAnimation(ctx,
				R.anim.fade_out));
		mControls.setVisibility(View.GONE);
		mPictureLabel.setVisibility(View.GONE);
		mControlsBottom.setVisibility(View.GONE);

		if (mControlsRotate != null)
			mControlsRotate.setVisibility(View.GONE);

		rotateControlsVisible = false;
	}

	/**
	 * Unlike makeControlsGone, this leaves the bottom bar alone.
	 */
	public static void makeStopSlideShowGone() {
		mControls.startAnimation(AnimationUtils.loadAnimation(ctx,
				R.anim.fade_out));
		mPictureLabel.startAnimation(AnimationUtils.loadAnimation(ctx,
				R.anim.fade_out));
		mControls.setVisibility(View.GONE);
		mPictureLabel.setVisibility(View.GONE);
		rotateControlsVisible = false;
	}

	/**
	 * Same wrap-around as the Next button, without calling reprogramHandler, for callers outside
	 * this class.
	 */
	public void viewNextImage() {
		if (mImages != null && mImages.size() > 1) {
			if ((mCurrentPosition + 1) == mPictureNumber)
				mCurrentPosition = 0;
			else
				mCurrentPosition++;

			direction = "next";
			loadAsync = new LoadImage();
			loadAsync.execute(mImages.get(mCurrentPosition));
		}
	}

	/**
	 * Same wrap-around as the Prev button, without calling reprogramHandler.
	 */
	public void viewPrevImage() {
		if (mImages != null && mImages.size() > 1) {
			if (mCurrentPosition == 0)
				mCurrentPosition = mPictureNumber - 1;
			else
				mCurrentPosition--;

			direction = "prev";

			loadAsync = new LoadImage();
			loadAsync.execute(mImages.get(mCurrentPosition));
		}
	}

	/**
	 * Looks up the first MediaStore image row whose DATA matches path, ordered by DATA, and
	 * returns its _id, or -1 when there is none.
	 */
	private int getImageID(String path) {
		String ordImage = MediaStore.Images.Media.DATA;
		String whereImage = MediaStore.Images.Media.DATA + " LIKE ?";
		String[] args = { path };
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA };
		ContentResolver cr = getContentResolver();
		Cursor mCursor = cr.query(uri, projection, whereImage, args, ordImage
				+ " ASC");

		int i;

		if (mCursor != null && mCursor.moveToFirst()) {
			i = mCursor.getInt(0);
			mCursor.close();
			return i;
		}

		if (mCursor != null)
			mCursor.close();

		return -1;
	}

	/**
	 * Shows a modal progress dialog that cannot be cancelled, rotates the current file on disk,
	 * then turns the result code into a toast; codes without their own message fall through to the
	 * decryption message.
	 */
	class RotateAndSaveImage extends AsyncTask<Integer, Void, String> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(ViewImage.this, "",
					"Rotating and saving image...", true, false);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result;
			result = rotateSaveImage(params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}

			String msg;
			if (result.equals("success"))
				msg = "Image successfully rotate.";
			else if (result.equals("ioex"))
				msg = "Error saving rotate image. Your SD card may be removed or mounted to a PC as a USB storage.";
			else if (result.equals("cannot_decode_file"))
				msg = "Error saving rotate image. Can not decode original image.";
			else if (result.equals("error_compressing_bitmap"))
				msg = "Error saving rotate image. Can not compress new image.";
			else if (result.equals("not_enogh_space"))
				msg = "Error saving rotate image. Not enough free space to complete \"rotate and save image\" process.";
			else
				msg = "Error saving rotate image. Can not decrypt original file. Please try again.";

			Toast.makeText(ViewImage.this,
					msg,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plain files are rewritten in place. A ".dat" image is copied to the temp folder, rotated
	 * there and renamed back over the source, so the vault file is replaced only at the end. The
	 * path must contain "/SuperVault/".
	 */
	private String rotateSaveImage(int degrees) {
		String result, folder;
		String image = mImages.get(mCurrentPosition).toString();

		if (!image.endsWith(".dat"))
			result = rotateSave(image, degrees);
		else {
			folder = image.substring(0, image.indexOf("/SuperVault/"))
					+ CACHE_TEMP;

			if (!Utils.memoryAvailable(image, folder, 2))
				return "not_enogh_space";

			String imgPath = copyImageToTemp(image);

			if (imgPath.equals("ioex"))
				return "ioex";

			result = decryptRotateSave(image, imgPath, degrees);
		}

		return result;
	}

	/**
	 * Decodes at full size, rotates, and re-encodes as JPEG at quality 90, then overwrites the
	 * file and cuts it to the new length, so the file is a JPEG whatever it held before.
	 */
	private String rotateSave(String image, int degrees) {
		String s;
		Bitmap b = BitmapFactory.decodeFile(image);

		if (b == null)
			return "cannot_decode_file";
		else {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
					matrix, true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (b.compress(CompressFormat.JPEG, 90, bos)) {
				byte[] bitmapData = bos.toByteArray();
				b.recycle();

				try {
					bos.close();
				} catch (IOException e) {
					// do nothing
				}
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(image, "rw");
					raf.seek(0);
					raf.write(bitmapData);
					raf.setLength(bitmapData.length);
					raf.close();
					s = "success";
				} catch (IOException e) {
					e.printStackTrace();
					Utils.closeQuietly(raf);
					s = "ioex";
				}
			} else {
				b.recycle();

				try {
					bos.close();
				} catch (IOException e) {
					// do nothing
				}

				s = "error_compressing_bitmap";
			}
		}

		return s;
	}

	/**
	 * Works on the temp copy: it restores the plain image, rotates it, encrypts the first 1200
	 * bytes again, and renames the copy over the source.
	 */
	private String decryptRotateSave(String source, String image, int degrees) {
		String result = "ioex";

		if (encryptionKey == null || encryptionKey.equals("")) {
			try {
				encryptionKey = Utils.getDestFolderEncKeyNoThrowPBC(ctx,
						currentFolder, "image");
			} catch (NoSuchAlgorithmException e) {
				Utils.catchEx(e);
			} catch (IOException e) {
				return result;
			}

			// Without a key the task reports "error_encKey", which the toast shows as the
			// decryption message.
			if (encryptionKey == null || encryptionKey.length == 0)
				return "error_encKey";
		}

		File currentFile = new File(image);
		long len = currentFile.length() - 16;

		try {
			RandomAccessFile raf = new RandomAccessFile(currentFile, "rw");
			dec = new byte[STRING_SIZE_ENCRYPT];
			byte[] aux = new byte[16];
			originalBytes = new byte[16];
			bytesEncrypted = new byte[STRING_SIZE_DECRYPT];
			byte[] temp = new byte[STRING_SIZE_DECRYPT];

			raf.seek(0);
			raf.read(temp);
			raf.seek(0);
			raf.read(bytesEncrypted);
			dec = EncryptFile.noThrowPBCDecryptBytes(encryptionKey, temp);

			if (dec == null) {
				raf.close();
				return "error_getting_image";
			} else {
				raf.seek(len);
				raf.read(aux);
				raf.seek(len);
				raf.read(originalBytes);
				raf.seek(0);
				raf.write(dec);
				raf.seek(STRING_SIZE_ENCRYPT);
				raf.write(aux);
				raf.setLength(len);
				raf.close();
			}
		} catch (IOException e) {
			try {
				encryptImage(image);
				return result;
			} catch (IOException e1) {
				return result;
			}
		} catch (NoSuchAlgorithmException e) {
			Utils.catchEx(e);
		}

		// When rotateSave fails, the temp copy is deleted, so the rename below also fails and the
		// result becomes "ioex"; the source file is left as it was.
		result = rotateSave(image, degrees);

		if (result.equals("success")) {
			try {
				// Rebuilds the stored layout: bytes 1200 to 1215 are appended at the end, and the
				// first 1200 bytes are replaced by their encrypted form. A 50,000-byte rotated
				// JPEG becomes 50,016 bytes.
				byte[] bytes = new byte[STRING_SIZE_ENCRYPT];
				byte[] aux = new byte[16];
				RandomAccessFile raf = new RandomAccessFile(image, "rw");
				long fileLength = raf.length();
				raf.seek(0);
				raf.read(bytes);

				raf.seek(STRING_SIZE_ENCRYPT);
				raf.read(aux);

				byte[] encBytes = EncryptFile.encryptBytes(encryptionKey, bytes);
				raf.seek(fileLength);
				raf.write(aux);
				raf.seek(0);
				raf.write(encBytes);
				raf.close();
			} catch (IOException e) {
				return "ioex";
			} catch (NoSuchAlgorithmException e) {
				Utils.catchEx(e);
			}
		} else
			new File(image).delete();

		// renameTo replaces the vault file with the rotated copy.
		if (!new File(image).renameTo(new File(source))) {
			new File(image).delete();
			result = "ioex";
		}

		return result;
	}

	/**
	 * Copies the file to "<prefix>/SuperVault/.cache/.temp/temp.dat", deleting any earlier copy
	 * first. It returns "ioex" when the transfer throws or the two lengths differ.
	 */
	private String copyImageToTemp(String imgPath) {
		String destPath = imgPath.substring(0,
				imgPath.indexOf("/SuperVault/"))
				+ CACHE_TEMP + "/temp.dat";

		File imageFile = new File(imgPath);
		File destFile = new File(destPath);
		destFile.delete();
		destFile = new File(destPath);

		try {
			FileChannel source = new FileInputStream(imageFile).getChannel();
			FileChannel destination = new FileOutputStream(destFile).getChannel();
			boolean channelError = false;

			try {
				source.transferTo(0, source.size(), destination);
				destination.close();
				source.close();
			} catch (IllegalArgumentException e) {
				channelError = true;
			} catch (NonReadableChannelException e) {
				channelError = true;
			} catch (NonWritableChannelException e) {
				channelError = true;
			} catch (ClosedChannelException e) {
				channelError = true;
			} catch (IOException e) {
				channelError = true;
			}

			if (channelError || (imageFile.length() != destFile.length())) {
				source.close();
				destination.close();
				destFile.delete();
				destPath = "ioex";
			}
		} catch (IOException e) {
			destPath = "ioex";
		}

		return destPath;
	}

	/**
	 * Loads one image for display. The placeholder is shown first, the file is decoded or
	 * decrypted in the background, and onPostExecute either shows the result or undoes the
	 * position step.
	 */
	private class LoadImage extends AsyncTask<Uri, Integer, Bitmap> {
		private boolean SDCard;
		private String name;

		@Override
		protected void onPreExecute() {
			name = "";
			cause = "";
			SDCard = true;
			// The previous bitmap is recycled and replaced by the placeholder before decoding
			// starts.
			cleanDrawable();
			resetZoomState();
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			Bitmap decryptedImages = null;

			// While another ".dat" decrypt is running, this run returns null without touching the
			// file, and onPostExecute undoes the step that led here.
			if (!loadImage)
				if (!params[0].toString().contains(".dat")) {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(params[0].toString(), o);
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					if (PICTURE_REQUIRED_SIZE < Math.max(width_tmp,
							height_tmp))
						decryptedImages = scalePicture(params[0].toString(),
								width_tmp, height_tmp);
					else
						decryptedImages = BitmapFactory.decodeFile(params[0]
								.toString());

				} else {
					loadImage = true;
					try {
						decryptedImages = decryptImage(params[0]);

						// decryptImage returns null when there is no key or the block does not
						// decrypt. loadImage then stays true, but errorOpenImage closes the
						// activity.
						if (decryptedImages == null) {
							cause = CORRUPTED;
							name = params[0].toString();
							return null;
						}
					} catch (NoSuchAlgorithmException e) {
						throw Utils.catchEx(e);
					} catch (IOException e) {
						SDCard = false;
						return null;
					}

					loadImage = false;
					Utils.image_view_counter++;
				}

			return decryptedImages;
		}

		protected void onPostExecute(Bitmap result) {
			if (!SDCard)
				errorOpenImage(ViewImage.this, SDCARD, "");
			else if (result == null) {
				if (cause.equals(CORRUPTED)) {
					errorOpenImage(ViewImage.this, CORRUPTED, name);
				}

				// Undoes the step that led here: with 5 images, a failed "next" from 4 to 0 puts
				// the index back to 4.
				if (direction != null) {
					if (direction.equalsIgnoreCase("next")) {
						if (mCurrentPosition == 0)
							mCurrentPosition = mPictureNumber - 1;
						else
							mCurrentPosition--;
					} else {
						if ((mCurrentPosition + 1) == mPictureNumber)
							mCurrentPosition = 0;
						else
							mCurrentPosition++;
					}
				}
			} else {
				// A cancelled load, as after the back key, does not show its bitmap.
				if (!isCancelled()) {
					mBitmap = result;

					if (mZoomView != null)
						mZoomView.setImage(mBitmap);
					else {
						mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
						mZoomView.setZoomState(BasicZoomControl.getZoomState());
						mZoomView.setOnTouchListener(mZoomListener);
						mZoomControl.setAspectQuotient(mZoomView
								.getAspectQuotient());
						mZoomView.setImage(mBitmap);
					}

					if (mTextLabel != null)
						mTextLabel.setText((mCurrentPosition + 1) + "/"
								+ mPictureNumber);
					else {
						mTextLabel = (TextView) findViewById(R.id.view_image_label);
						mTextLabel.setText((mCurrentPosition + 1) + "/"
								+ mPictureNumber);
					}
				}
			}
		}
	}

	/**
	 * Prepares a decrypted copy for sharing. Any earlier copy is deleted, the cache folder is
	 * created, free space is checked, the vault file is copied and the copy is restored in place.
	 * It relies on encryptionKey having been loaded when the image was displayed.
	 */
	private class CopyImage extends AsyncTask<String, Void, String> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			 mProgressDialog = new ProgressDialog(ViewImage.this);
			 mProgressDialog.setTitle("");
			 mProgressDialog.setMessage("Loading file...");
			 mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String folder, s;

			if (shareImage) {
				shareImage = false;
				new File(fileToSend).delete();
			}

			// Cuts the path just before "SuperVault", dropping the slash in front of it:
			// "/mnt/sdcard/SuperVault/Image/A/x.jpg.dat" gives
			// "/mnt/sdcard/SuperVault/.cache/.send/".
			folder = params[0].substring(0,
					params[0].indexOf("SuperVault") - 1)
					+ CACHE_FOLDER_PATH;

			if (!new File(folder).exists())
				new File(folder).mkdirs();

			if (!Utils.memoryAvailable(params[0], folder, 2))
				s = "no_enough_memory";
			else {
				// The copy is named after the file with its last extension removed, so "x.jpg.dat"
				// becomes "x.jpg".
				String sourcePath = params[0],
						destPath = folder
								+ params[0].substring(
										params[0].lastIndexOf("/") + 1,
										params[0].lastIndexOf("."));

				File src = new File(sourcePath);
				File dest = new File(destPath);

				FileChannel source = null, destination = null;
				RandomAccessFile raw = null;
				try {
					source = new FileInputStream(src).getChannel();
					destination = new FileOutputStream(dest).getChannel();
					destination.transferFrom(source, 0, source.size());
					destination.close();
					source.close();
					byte[] dec;
					File currentFile = new File(destPath);
					long len = currentFile.length() - 16;

					raw = new RandomAccessFile(currentFile, "rw");
					byte[] aux = new byte[16];
					byte[] temp = new byte[STRING_SIZE_DECRYPT];
					// Same in-place restore as decryptImage, done on the copy, so the vault file
					// itself stays encrypted.
					raw.seek(0);
					raw.read(temp);
					dec = EncryptFile.decryptBytes(encryptionKey, temp);
					raw.seek(len);
					raw.read(aux);
					raw.seek(0);
					raw.write(dec);
					raw.seek(STRING_SIZE_ENCRYPT);
					raw.write(aux);
					raw.setLength(len);
					raw.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					Utils.closeQuietly(destination);
					Utils.closeQuietly(source);
					Utils.closeQuietly(raw);
					return "ioex";
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
					throw Utils.catchEx(e1);
				}

				fileToSend = destPath;

				if (mAppsList == null || mAppsList.size() == 0)
					getAppsList();

				s = "success";
			}

			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}

			// On "success" fileToSend is set and the custom chooser opens; failures produce a
			// toast, and the activity stays open.
			if (result.equals("success"))
				showCustomChooser();
			else
				if (result.equals("no_enough_memory")) {
				Toast.makeText(
						ViewImage.this,
						"There is not enough space in SuperVault partition to complete share process.",
						Toast.LENGTH_LONG).show();
			} else
				if (result.equals("ioex")) {
				Toast.makeText(
						ViewImage.this,
						"Error sharing file. Your SD card may be removed or mounted to a PC as a USB storage device.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Static form of cleanDraw used by the delete dialog and by LoadImage: it puts the generic
	 * placeholder in instance.mBitmap and on the view, then recycles the bitmap that was behind
	 * the view's background drawable. It requires instance and res to be set.
	 */
	public static void cleanDrawable() {
		if (mZoomView != null) {
			BitmapDrawable bd = (BitmapDrawable) mZoomView.getBackground();

			if (bd != null) {
				bd.setCallback(null);
				Bitmap bm = bd.getBitmap();
				Drawable draw = res.getDrawable(R.drawable.generic_image);

				instance.mBitmap = ((BitmapDrawable) draw).getBitmap();
				mZoomView.setImage(instance.mBitmap);
				if (bm != null)
					bm.recycle();
			} else {
				Drawable draw = res.getDrawable(R.drawable.generic_image);

				instance.mBitmap = ((BitmapDrawable) draw).getBitmap();
				mZoomView.setImage(instance.mBitmap);
			}
		}
	}

	/**
	 * Instance form used between slides. It does the same swap through the two-argument setImage
	 * with 0.
	 */
	public void cleanDraw() {
		if (mZoomView != null) {
			BitmapDrawable bd = (BitmapDrawable) mZoomView.getBackground();

			if (bd != null) {
				bd.setCallback(null);
				Bitmap bm = bd.getBitmap();
				Drawable draw = res.getDrawable(R.drawable.generic_image);
				mBitmap = ((BitmapDrawable) draw).getBitmap();
				mZoomView.setImage(mBitmap, 0);

				if (bm != null)
					bm.recycle();
			} else {
				Drawable draw = res.getDrawable(R.drawable.generic_image);
				mBitmap = ((BitmapDrawable) draw).getBitmap();
				mZoomView.setImage(mBitmap, 0);
			}
		}
	}
}
