/*
 * Horizontal scroll view that slides a full-width front panel between three resting scroll
 * positions, left at 0, center at w - offset and right at 2w - 2offset, where w is the measured
 * width and offset is how much of the front stays visible when slid aside. Touches start a drag
 * only on the visible part of the front; on release the end point, or a fling's projected end,
 * picks the next state through adjustScroll and slideTo. onScrollChanged reports which side is
 * being uncovered, and slideTo reports each new state to the single listener.
 */
package fm.xiami.bmamba.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.bmamba.R;
import fm.xiami.util.Log;

@Deprecated
@SuppressLint("DrawAllocation")
public class SlidingFrontView extends HorizontalScrollView{
	
	/**
	 * notified when the visible side changes and after a slide to a new state
	 */
	public static interface OnBeforeSlidingListener{
		void visibleSideChanged(boolean isLeft);
		void onSlided(SlideState s);
	}
	
	public static enum SlideState{
		center,left,right
	}
	
	private static final int DEFAULT_OFFSET = 10;
	
	private OnBeforeSlidingListener mListener;
	private boolean mIsDraging = false;
	private boolean mIsFling = false;
	/**
	 * Last side reported: -1 left, 1 right, 0 none yet; a side is reported only when this changes.
	 */
	private int mSide = 0;
	/**
	 * Stays 100 when built from code; the attribute constructors read it from the first styleable
	 * attribute, defaulting to 10.
	 */
	private int mSlideOffset = 100;
	private SlideState mState = SlideState.center;

	Scroller mScroller = new Scroller(getContext());
	/**
	 * Set by a delayed task once the tap timeout passes after a press in a non-center state, which
	 * tells a quick tap from a long press or drag.
	 */
	private boolean isTapTimeout = false;
	
	public SlidingFrontView(Context context) {
		super(context);
	}

	public SlidingFrontView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.SlidingFrontView);
		float f = t.getDimension(0, DEFAULT_OFFSET);
		mSlideOffset = (int) f;
		t.recycle();
	}

	public SlidingFrontView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.SlidingFrontView,defStyle,0);
		float f = t.getDimension(0, DEFAULT_OFFSET);
		mSlideOffset = (int) f;
		t.recycle();
	}

	/**
	 * adjust the position of the view according to the threshold and the intermediate state
	 */
	private void adjustScroll(int fromScollX){
		int w = getMeasuredWidth();
		// Example with w=480 and offset=100: thresholds are 140 and 620. From 100 in center the
		// view goes left, but from 100 while right it only returns to center, so one gesture never
		// jumps across both sides.
		int leftScrollThreshold = w/2 - mSlideOffset;
		int rightScrollThreshold = w - mSlideOffset + w/2;
		SlideState current = mState;
		if(fromScollX < leftScrollThreshold){  // middle - left
			if(current != SlideState.right)   
				slideTo(SlideState.left);
			else
				slideTo(SlideState.center);
		}else if(fromScollX < rightScrollThreshold){  // middle
			slideTo(SlideState.center);
		}else{ // middle - right
			if(current != SlideState.left)
				slideTo(SlideState.right);
			else
				slideTo(SlideState.center);
		}
	}
	
	@Override
	public void fling(int velocityX) {
		mIsFling = true;
		
		int scrollX = this.getScrollX();
		int w = this.getWidth();
		// The content is the left margin (w - offset), the front (w) and the right margin (w -
		// offset), so 3w - 2offset; 960 for w=480 and offset=100.
		int maxWidth = 3 * w - mSlideOffset* 2;
		// velocityX is not used. A fixed speed of 500 is applied against the last finger
		// direction, and only the projected end point is used to pick the state.
		mScroller.fling(getScrollX(), getScrollY(), direction == 0? 500:-500, 0, 0, maxWidth, 0, 0);
		int dest = mScroller.getFinalX();
		adjustScroll(dest);
	}
	
	public int getSlideOffset()
	{
		return mSlideOffset;
	}
	
	public SlideState getSlideState(){
		return mState;
	}

	/**
	 * is dragging or touched on the center view
	 */
	public boolean isDragable(MotionEvent ev){
		if(mIsDraging){
			return true;
		}
		return isTouchCenter(ev);
	}
	
	private boolean isTouchCenter(MotionEvent ev){
		boolean result = true;
		
		int scrollX = getScrollX();
		int w = getMeasuredWidth();
		// The front's left edge on screen is its center scroll minus the current scroll. Example
		// with w=480, offset=100: centered (scroll 380) the range is 0..480; slid left (scroll 0)
		// only x from 380 on counts.
		int l = w - mSlideOffset - scrollX;
		int r = l + w;
		int x = (int) ev.getX();
		if(x < l || x > r){
			result = false;
			Log.d("sliding","not intercept");
		}
		return result;
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev){
		// Outside center, touches on the front are always taken from its children, so a tap there
		// returns it instead of pressing a child.
		return isDragable(ev) && (super.onInterceptTouchEvent(ev) || !SlideState.center.equals(mState));
	}
	
	protected void onLayout(boolean changed,int l,int t,int r,int b){
		super.onLayout(changed, l, t, r, b);
		Log.d("slidingfront view onlayout "+String.format("%d %d %d %d",l,t,r,b));
		ViewGroup g = (ViewGroup) getChildAt(0);
		// Runs only while the inner layout holds just the real view; adding the two shadows makes
		// three children, so they are added once.
		if(changed && g.getChildCount() == 1){
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			
			/**
			 * real view
			 */
			View v = g.getChildAt(0);
			LinearLayout.LayoutParams p = (android.widget.LinearLayout.LayoutParams) v.getLayoutParams();
			p.width = w;
			p.height = h;
			v.setLayoutParams(p);
			
			/**
			 * left shadow
			 */
			Resources res = getResources();
			Drawable dl = res.getDrawable(R.drawable.shadow_l);
			View sLeft = new LinearLayout(getContext());
			LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dl.getIntrinsicWidth(), h);
			// Places the left shadow right against the front's left edge, after a transparent
			// margin of w - offset.
			pp.leftMargin = w - dl.getIntrinsicWidth() - mSlideOffset;
			sLeft.setBackgroundDrawable(dl);
			sLeft.setLayoutParams(pp);
			g.addView(sLeft, 0,pp);

			/**
			 * right shadow
			 */
			Drawable dr = res.getDrawable(R.drawable.shadow_r);
			View sRight = new LinearLayout(getContext());
			LinearLayout.LayoutParams ppr = new LinearLayout.LayoutParams(dr.getIntrinsicWidth(), h);
			ppr.rightMargin = w - dr.getIntrinsicWidth() - mSlideOffset;
			sRight.setBackgroundDrawable(dr);
			sRight.setLayoutParams(ppr);
			// Index 2 puts the right shadow after the real view, which the left shadow moved to
			// index 1.
			g.addView(sRight, 2, ppr);
		}

	}
	
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		
	    // Each measure puts the scroll back at the current state's position, as slideTo places it.
	    scrollTo(SlideState.left.equals(mState) ? 0
	    		: SlideState.right.equals(mState) ? w * 2 - mSlideOffset * 2 : w - mSlideOffset, 0);
	}
    
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    int w = getMeasuredWidth();
	    int centerScroll = w - mSlideOffset;
	    // At exactly the center scroll neither branch runs, so mSide keeps its last value.
	    if(l < centerScroll && mSide >= 0){
	    	mSide = -1;
	    	if(mListener != null)
	    		mListener.visibleSideChanged(true);
	    }
	    else if(l > centerScroll && mSide <= 0){
	    	mSide = 1;
	    	if(mListener != null)
	    		mListener.visibleSideChanged(false);
	    }
	    super.onScrollChanged(l, t, oldl, oldt);
	}
	
    float oldX=0;
    float direction = 0;
	public boolean onTouchEvent(MotionEvent ev){
		if(!isDragable(ev)){
			return false;
		}
		
		SlideState state = mState;
		boolean result = false;
		int action = ev.getAction();
		// The parent runs first because on release it may call fling, which sets mIsFling before
		// this method checks it.
		result = super.onTouchEvent(ev);
		if(action == MotionEvent.ACTION_UP ){
			if(!mIsFling){
				// A quick tap on a slid-aside front returns it to center; a slower release snaps
				// by the current scroll.
				if(!SlideState.center.equals(state) && !isTapTimeout){
					slideTo(SlideState.center);
					result = true;
				}else{
					Log.d("sliding","no fling but up");
					adjustScroll(getScrollX());
				}
			}
			
			MobclickAgent.onEvent(getContext(), "drag_slide");
			mIsDraging = false;
		}
		else if(action == MotionEvent.ACTION_DOWN){
			oldX = ev.getX();
			mIsFling = false;
			if(isTouchCenter(ev)){
				mIsDraging = true;
			}
			if(!SlideState.center.equals(state)){
				isTapTimeout = false;
				// Runs on the thread that handles this touch; the flag is cleared on each press so
				// a press never sees an old timeout.
				new Handler().postAtTime(new Runnable() {
					public void run() {
						isTapTimeout = true;
					}
				}, SystemClock.uptimeMillis() + ViewConfiguration.getTapTimeout());
			}
		}else if(action == MotionEvent.ACTION_CANCEL){
			mIsDraging = false;
		}else if(action == MotionEvent.ACTION_MOVE){
			float newX = ev.getX();
			if(newX > oldX){
				// 1 means the finger moved right; fling then scrolls toward the left state.
				direction = 1;
			}else{
				direction = 0;
			}
			oldX = newX;
		}
		return result;
	}
	
	public void setOnSlidingListener(OnBeforeSlidingListener l){
		mListener = l;
	}
	
	public void slideTo(SlideState d){
		int w = getMeasuredWidth();
		int x = 0;
		switch(d){
		case center:
			x = w - mSlideOffset;
			break;
		case left:
			x = 0;
			break;
		case right:
			x = w * 2 - mSlideOffset * 2;
			break;
		}
		// The state and the listener change at once, before the smooth scroll ends.
		mState = d;
		smoothScrollTo(x,0);
		if(mListener != null){
			mListener.onSlided(d);
		}
	}
}
