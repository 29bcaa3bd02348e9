/*
 * Turns touches on the image view into pans, pinch zooms, swipes between pictures and showing or
 * hiding of the on-screen controls. Each event first goes to a GestureDetector for single and
 * double taps, then through a mode machine: a second finger enters ZOOM, a move past the touch
 * slop while zoomed enters PAN, and lifting a finger returns to UNDEFINED. Pan and zoom go to the
 * BasicZoomControl given by setZoomControl, which must be set before moves arrive, while swipes,
 * double taps and control visibility use static state of ViewImage and BasicZoomControl. A Handler
 * hides the controls 3 seconds after they are shown or tapped.
 */
package com.bridarel.supervault;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressZoomListener implements View.OnTouchListener {
	private static final float MIN_ZOOM = 1f;
	
	private enum Mode {
        UNDEFINED,
        PAN,
        ZOOM,
        NO_ACTION
    }
    
    private BasicZoomControl mZoomControl;
    private final int mScaledTouchSlop;
    private Mode mMode = Mode.UNDEFINED;
    private float mX;
    private float mY;
    private float mX2;
    private float mY2;
	private float mDownX;
	private float mDownY;
	private float mDownX2;
	private float mDownY2;
	private float oldDist;
	private float newDist;
	private GestureDetector mGestureDetector;
	/**
	 * When false, only the slideshow stop control is toggled and swiping between pictures is off.
	 */
	private boolean allControlsMode;

	private ZoomState mState = new ZoomState();

    public LongPressZoomListener(Context context, boolean seekController) {
    	mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    	mGestureDetector = new GestureDetector(new MyGestureListener());
    	allControlsMode = seekController;
    }
    

	public void setZoomControl(BasicZoomControl control) {
        mZoomControl = control;
    }

    Handler handler = new Handler();
    Runnable makeControlsGone = new Runnable() {
    	public void run() {
    		if(allControlsMode == true)
    			ViewImage.makeControlsGone();
    		else
    			ViewImage.makeStopSlideShowGone();
    		ViewImage.controlsState = "gone";
    	}
    };

	public boolean onTouch(final View v, final MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
        
        // Get the pointer count and the position on the screen
        int pointerCount = event.getPointerCount();
        int action = event.getAction();
        final float x = event.getX(0);
        final float y = event.getY(0);
        float x2 = 0;
        float y2 = 0;
        
        // Position of the second pointer, if there is one
        if (pointerCount > 1) {
        	x2 = event.getX(1);
            y2 = event.getY(1);
        }

        // Masking strips the pointer index, so the pointer actions match for either finger.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
            	mDownX = x;
        		mDownY = y;
            	mX = x;
                mY = y;
                break;
                
            }
            case MotionEvent.ACTION_UP:
            // Lifting either finger ends the pinch; the finger still down then goes through the
            // undefined branch and may start a pan.
            case MotionEvent.ACTION_POINTER_UP: {
                mMode = Mode.UNDEFINED;
                break;
            }
                
            case MotionEvent.ACTION_MOVE: {
                // Calculate the distances
            	float dx = (x - mX) / v.getWidth();
				float dy = (y - mY) / v.getHeight();
				float dx2 = (x2 - mX2) / v.getWidth();
				float dy2 = (y2 - mY2) / v.getHeight();
				
				// Deltas are fractions of the view size since the previous event; the pan is
				// applied with their signs reversed.
				if(mMode == Mode.ZOOM) {
					this.zoomAction(v, event, dx, dy, dx2, dy2, mDownX, mDownY, mDownX2, mDownY2);
				} 
                else if (mMode == Mode.PAN) {
                    // If the mode is pan we pan (scroll) the image
                    mZoomControl.pan(-dx, -dy);
                }
                else {
                    // Calculate the distance between start and end to find if we should switch to pan mode
                	float dismX = mDownX - x;
    				float dismY = mDownY - y;
                    float distance = (float)Math.sqrt(dismX * dismX + dismY * dismY);
                    mState = BasicZoomControl.getZoomState();
                    // At minimum zoom the move is treated as a swipe; the break when
                    // allControlsMode is false also skips storing the positions below.
                    if (mState.getZoom() == MIN_ZOOM) {
                    	if(allControlsMode == false)
                    		break;
                    	final float upx = event.getX();
                    	// Half the view width: on a 720-wide view, a finger down at 600 that
                    	// reaches 200 has moved 400 > 360 leftward and shows the next picture;
                    	// mDownX is reset so another swipe needs another half width.
                    	int mThreshold = (int)(v.getWidth()/2);
                    	if (mDownX - upx < -mThreshold) {
                    		viewPrevImage();
                    		mDownX = upx;
                    	} 
                    	else if (mDownX - upx > mThreshold) {
                    		viewNextImage();
                    		mDownX = upx;
                    	}
                    } 
                    else if (distance >= mScaledTouchSlop) {
                        mMode = Mode.PAN;
                    }
                }
                // Stored only after zoomAction has run, so spacing there still sees the previous
                // event's positions.
                mX2 = x2;
                mY2 = y2;
                mX = x;
                mY = y;
                break;
            }
            
            case MotionEvent.ACTION_POINTER_DOWN: {
            	
            	mX2 = x2;
                mY2 = y2;
                mDownX2 = x2;
        		mDownY2 = y2;
                mMode = Mode.ZOOM;
                // Starting distance of the pinch, from the positions stored on the last event.
                oldDist = spacing(event);
                break;
            }
            default: {
                mMode = Mode.UNDEFINED;
                break;
            }
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

	/**
	 * Measures between the stored positions rather than the event's, so it lags one event behind.
	 */
	private float spacing(MotionEvent event) {
		float x = mX - mX2;
		float y = mY - mY2;
		return (float)Math.sqrt(x * x + y * y);
	}
    
    public void reprogramHandler(){
    	// Cancelling first leaves only one pending hide and restarts the 3-second wait.
    	handler.removeCallbacks(makeControlsGone);
        handler.postDelayed(makeControlsGone, 3000);
    }
    
    public void removeHandler(){
    	handler.removeCallbacks(makeControlsGone);
    }
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A tap while the controls are hidden shows them and schedules a hide; a tap while
			// they are visible only restarts the hide timer.
			if (ViewImage.controlsState.equalsIgnoreCase("GONE")){
				if(allControlsMode == true)
					ViewImage.makeControlsVisible();
				else
					ViewImage.makeStopSlideShowVisible();
				ViewImage.controlsState = "visible";
				handler.postDelayed(makeControlsGone, 3000);
			}
			else {
				handler.removeCallbacks(makeControlsGone);
				handler.postDelayed(makeControlsGone, 3000);
			}
		      return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Skipped during a pan; toggles between zoom 1 and 2.5, centred on the middle of the
			// image.
			if(mMode != Mode.PAN){
				if(BasicZoomControl.getZoomState().getZoom() == 1f){
					BasicZoomControl.getZoomState().setPanX(0.5f);
					BasicZoomControl.getZoomState().setPanY(0.5f);
					BasicZoomControl.getZoomState().setZoom(2.5f);
					BasicZoomControl.getZoomState().notifyObservers();
				}
				else{
					BasicZoomControl.getZoomState().setPanX(0.5f);
					BasicZoomControl.getZoomState().setPanY(0.5f);
					BasicZoomControl.getZoomState().setZoom(1f);
					BasicZoomControl.getZoomState().notifyObservers();
				}
			}
			return true;
		}
	}
	
	public void setAllControlsMode(boolean allCtrlsMode){
		allControlsMode = allCtrlsMode;
	}
	
	public void viewNextImage(){
		ViewImage.getInstance().viewNextImage();
	}
	
	public void viewPrevImage(){
		ViewImage.getInstance().viewPrevImage();
	}
	
	private void zoomAction(final View v, final MotionEvent event, final float dx, final float dy, final float dx2, final float dy2, final float downX, final float downY, final float downX2, final float downY2){
		newDist = spacing(event);
		// exponential zoom factor relative to the view diagonal
		
		float factorE = Math.abs(newDist - oldDist);
		// The exponent is the change in finger distance over the view diagonal: on a 600x800 view
		// (diagonal 1000) a 100-pixel spread zooms by 20^0.1, about 1.35, and pinching in by the
		// inverse.
		double exp = (float)(factorE/Math.sqrt(Math.pow(v.getWidth(), 2) + Math.pow(v.getHeight(), 2)));
		
		if (newDist > oldDist){
			// The zoom centre is the midpoint of the two fingers' down positions, as fractions of
			// the view size.
			mZoomControl.zoom((float) Math.pow(20, exp), ((downX + downX2) / 2) / v.getWidth(), ((downY + downY2) / 2)/ v.getHeight());
		} 
		else {
			mZoomControl.zoom((float) Math.pow(20, -exp), ((downX + downX2) / 2) / v.getWidth(), ((downY + downY2) / 2)/ v.getHeight());
		}
		// The next step is measured from this distance, so steps compound.
		oldDist = newDist;
	}

}
