package fm.xiami.graphic;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import fm.xiami.util.Log;

import java.util.Random;

public abstract class TransitionDrawable extends Drawable {
	private static final int TRANSITION_STARTING = 0;
    private static final int TRANSITION_RUNNING = 1;
    private static final int TRANSITION_NONE = 2;
	
	/**
	 * Index 0 is the bottom layer and index 1 the top layer that fades in.
	 */
	private Drawable[]mDrawables;
	
    // current transition state
    private int mTransitionState = TRANSITION_NONE;
    
    private boolean mCrossFade;

    // alpha value when transition is started
    private int mFrom;
    
    // alpha value when transition is completed
    private int mTo;
    
    // the duration, in milliseconds, of the transition
    private int mDuration;

    // original duration passed in when the transition is started
    // when a transition is reversed, mDuration will be set accordingly
    private int mOriginalDuration;
    
    // the alpha value used to draw the drawables
    private int mAlpha = 0;
    
    // true when the transition is reversed
    private boolean mReverse;
    
    // the system time, in milliseconds, when the transition started
    private long mStartTimeMillis;
	
	public TransitionDrawable() {
		super();
		mDrawables = new Drawable[2];
	}
	
	public void setDrawable(int index, Drawable drawable){
		mDrawables[index] = drawable;
		if(drawable != null) {
			// Bounds are rebuilt from the intrinsic size each time and are not taken from the
			// drawable's current bounds.
			Rect rect = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			scaleBounds(rect);
			mDrawables[index].setBounds(rect);
		} else {
			Log.d("layer is null");
		}
	}

	protected void onBoundsChange(Rect rect) {
		Log.d("onbounds change");
		// Re-applying both layers refits them to the new bounds. Null layers only log.
		setDrawable(0, mDrawables[0]);
		setDrawable(1, mDrawables[1]);
		super.onBoundsChange(rect);
	}
	
	public void scaleBounds(Rect rect) {
		Rect parent = copyBounds();
		
		float width = rect.width();
		float height = rect.height();
		
		float parentWith = parent.width();
		float parentHeight = parent.height();
		float ratio;
		// Scales to cover the parent. The fitted side uses the axis whose ratio is larger, so the
		// other side overflows.
		if((parentWith/parentHeight) > width / height) {
			ratio = parentWith / width;
		} else {
			ratio = parentHeight / height;
		}
		rect.left = 0;
		rect.top = 0;
		rect.right = (int)(width * ratio);
		rect.bottom = (int)(height * ratio);
		
		Random random = new Random();
		
		int dx = 0;
		int dy = 0;
		// When the picture overflows, it randomly aligns to either the far or near edge. A new
		// alignment is picked on every bounds change.
		if( rect.width() > parentWith && random.nextInt(2) > 0 ){
			dx = rect.width() - (int)parentWith;
		}
		if( rect.height() > parentHeight && random.nextInt(2) > 0 ){
			dy = rect.height() - (int)parentHeight;
		}
		rect.offset(-dx, -dy);
	}
	
	/**
     * Starts a transition for the specified duration.
     * 
     * @param durationMillis The duration of the transition, in milliseconds.
     */
    public void startTransition(int durationMillis) {
        mFrom = 0;
        mTo = 255;
        mAlpha = 0;
        mOriginalDuration = durationMillis;
        mDuration = mOriginalDuration;
        mReverse = false;
        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }
    
    public void resetTransition() {
        mAlpha = 0;
        mTransitionState = TRANSITION_NONE;
        invalidateSelf();
    }

    /**
     * Starts a reverse transition. When the values are reversed, the current
     * alpha value is taken into account to ensure a smooth transition.
     * 
     * @param duration The duration of the transition, in milliseconds.
     */
    public void reverseTransition(int duration) {
        long time = SystemClock.uptimeMillis();
        // If the last transition has finished, a fresh transition starts toward the opposite end
        // over the full duration.
        if(time - mStartTimeMillis > mDuration){
			if(mTo == 0){
				mFrom = 0;
		        mTo = 255;
		        mAlpha = 0;
		        mOriginalDuration = duration;
		        mDuration = mOriginalDuration;
		        mReverse = false;
			} else {
	            mFrom = 255;
	            mTo = 0;
	            mAlpha = 255;
	            mOriginalDuration = duration;
	            mDuration = mOriginalDuration;
	            mReverse = true;
			}
	        mTransitionState = TRANSITION_STARTING;
	        invalidateSelf();
			return;
		}
    	
        // the transition is still running: reverse it from the current alpha
        mReverse = !mReverse;

        // Reversal in flight starts from the current alpha so no jump is visible.
        mFrom = mAlpha;
        mTo = mReverse ? 0 : 255;
        
        // the new duration is the time already elapsed when reversing,
        // otherwise the remaining part of the original duration
        mDuration = (int) (mReverse ? (time - mStartTimeMillis) :
                (mOriginalDuration - (time - mStartTimeMillis)));
        
        // The start time resets on the next draw, so mDuration is measured from then.
        mTransitionState = TRANSITION_STARTING;
    }
    
    @Override
    public void draw(Canvas canvas) {
        boolean done = false;
        
        switch (mTransitionState) {
            case TRANSITION_STARTING:
                // The start time is taken on the first frame rather than when the transition is
                // requested.
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;
                
            case TRANSITION_RUNNING:
                if (mStartTimeMillis >= 0) {
                    float normalized = ((float) (SystemClock.uptimeMillis() - mStartTimeMillis))
                            / mDuration;
                    done = normalized >= 1.0f;
                    normalized = Math.min(normalized, 1.0f);
                    // Linear blend. With from 0, to 255 and 40% elapsed, alpha is 102.
                    mAlpha = (int) (mFrom + (mTo - mFrom) * normalized);
                }
                break;
        }
        
        final int alpha = mAlpha;
        final boolean crossFade = mCrossFade;

        final Drawable[] array = mDrawables;
        // On the final frame only the end-state layers are drawn, and the method returns without
        // invalidating, which ends the redraw loop.
        if (done) {
            // the setAlpha() calls below trigger invalidation and redraw. If we're done, just draw
            // the appropriate drawable[s] and return
            if (array[0] != null && (!crossFade || alpha == 0)) {
                array[0].draw(canvas);
            }
            if (array[1] != null && alpha == 0xFF) {
                array[1].draw(canvas);
            }
            return;
        }
        
        Drawable d;
        
        d = array[0];
        if (d != null) {
            if (crossFade) {
                // Set the drawable's alpha when performing crossfade.
                d.setAlpha(0xFF - alpha);
            }
            d.draw(canvas);
            if (crossFade) {
                // Return the alpha to what is was before
                d.setAlpha(0xFF);
            }
        }

        if (array[1] != null && alpha > 0) {
            d = array[1];
            
            d.setAlpha(alpha);
            d.draw(canvas);
            d.setAlpha(0xFF);
        }
        
        invalidateSelf();
    }

    /**
     * Indicates whether the crossfade is enabled. When crossfade is enabled, the
     * two layers are drawn with a transparency value go alpha. Otherwise, the
     * two layers are drawn one on top of the other, with the first layer
     * slowly made transparent during the transition.
     * 
     * @return True if cross fading is enabled, false otherwise.
     */
    public boolean isCrossFadeEnabled() {
        return mCrossFade;
    }
    
    /**
     * Enables or disables the cross fade of the drawables. When cross fade
     * is disabled, the first drawable is always drawn opaque. With cross
     * fade enabled, the first drawable is drawn with the opposite alpha of
     * the second drawable. Cross fade is disabled by default.
     * 
     * @param enabled True to enable cross fading, false otherwise.
     */
    public void setCrossFadeEnabled(boolean enabled) {
        mCrossFade = enabled;
    }
}
