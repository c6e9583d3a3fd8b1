/*
 * Turns Android gesture callbacks into four-way swipe events and tap events for one registered
 * listener. The constructor derives pixel thresholds from ViewConfiguration and the display
 * density. onFling picks the axis with the larger displacement and checks that axis's distance and
 * velocity against the thresholds. It then passes the direction through applyGeasture. Taps go
 * straight to the listener. With no listener set, swipes report unhandled and taps fall back to
 * the superclass behaviour.
 */
package fm.xiami.bmamba.gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import fm.xiami.util.Log;

public class SwipeAndTapGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	onSwipeAndTapListener mListener;
	
	int minDistance ;
	final int thresholdVelocity;
	
	int REL_SWIPE_MIN_DISTANCE;
	int REL_SWIPE_MAX_OFF_PATH;
	int REL_SWIPE_THRESHOLD_VELOCITY;
	
	private static final int swipeMaxOff = 250;
	
	public enum SwipeDirection {left, right, up, down};
	
	public interface onSwipeAndTapListener {
		/**
		 * @return 是否被处理
		 */
		boolean onSwipe(SwipeDirection d);
		
		boolean onTap(MotionEvent e);
	}
	
	public SwipeAndTapGestureListener(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		// Twice the touch slop, so a swipe must travel well past the point at which a touch first
		// counts as movement.
		minDistance = vc.getScaledTouchSlop() * 2;
		thresholdVelocity = vc.getScaledMinimumFlingVelocity();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The system values are already scaled to pixels; only swipeMaxOff, in dip, is scaled by
		// densityDpi/160.
		REL_SWIPE_MIN_DISTANCE = minDistance;
		// For example, 250 dip at densityDpi 320 gives 250 * 320 / 160 = 500 px.
		REL_SWIPE_MAX_OFF_PATH = (int)(swipeMaxOff * dm.densityDpi /160.0f);//px=dip*density=dip*densityDpi/160
		REL_SWIPE_THRESHOLD_VELOCITY = thresholdVelocity;
	}
	
	public void setOnSwipeListener(onSwipeAndTapListener l){
		mListener = l;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.d("bm", "fling");
		boolean handled = false;
		 // Without both events there is no displacement to measure, so the fling is reported
		 // unhandled.
		 if (e1 == null || e2 == null) return false;
		 float dX = e2.getX() - e1.getX();
	     float dY = e2.getY() - e1.getY();
	     
		// The swipe is vertical only when the Y displacement is strictly larger, so a tie counts
		// as horizontal. Screen Y grows downward, so dY = -80 with a minimum distance of 32 and a
		// fast enough velocityY gives up.
		if(Math.abs(dX) < Math.abs(dY)){
	          if ( (e1.getY() - e2.getY()) > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityY) > REL_SWIPE_THRESHOLD_VELOCITY) {
	        	  handled = applyGeasture(SwipeDirection.up);
	          }
	          else if ( (e2.getY() - e1.getY()) > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityY) > REL_SWIPE_THRESHOLD_VELOCITY) {
	        	  handled = applyGeasture(SwipeDirection.down);
	          }
		}
		else
			if ( (e1.getX() - e2.getX()) > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				handled = applyGeasture(SwipeDirection.left);
			}
			else if ( (e2.getX() - e1.getX()) > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				handled = applyGeasture(SwipeDirection.right);
			}
		// This stays false when no direction meets both thresholds, which leaves the fling
		// unconsumed.
		return handled;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return mListener != null ? mListener.onTap(e) : super.onSingleTapUp(e);
	}

	boolean applyGeasture(SwipeDirection sd) {
		Log.d("bm", "swipe to:" + sd.name());
		// The listener's return value decides whether the fling counts as consumed.
		return mListener != null ? mListener.onSwipe(sd) : false;
	}
	
}
