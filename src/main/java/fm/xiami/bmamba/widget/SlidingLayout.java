/*
 * Frame layout that stacks a left view, a right view and a sliding front taken from its first
 * three inflated children in that order. It listens to the front: when a side is uncovered it
 * shows that side's view and hides the other, and after each slide it stores the new state and
 * passes it on to its own listener. Layout pads each back view by the front's slide offset on the
 * side the front still covers.
 */
package fm.xiami.bmamba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import fm.xiami.bmamba.widget.SlidingFrontView.OnBeforeSlidingListener;
import fm.xiami.bmamba.widget.SlidingFrontView.SlideState;
import fm.xiami.util.Log;

@Deprecated
public class SlidingLayout extends FrameLayout implements OnBeforeSlidingListener{
	
	public static interface OnSlideListener
	{
		/**
		 * onSlide Action事件发生后，用户会在onSlide里获得变化后的状态（直接取，不需要预测即将发生的状态）
		 * @param s 改变以后的新状态.
		 */
		void onSlide(SlideState s);
	}
	
	View mLeftView;
	View mRightView;
	SlidingFrontView mSlidingView;
	SlideState mPos = SlideState.center;
	
	OnSlideListener mListener;
	
	public SlidingLayout(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		
	}
	
	public SlidingLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setOnSlideListener(OnSlideListener l)
	{
		mListener = l;
	}
	
	protected void onFinishInflate()
	{
		mLeftView = getChildAt(0);
		mRightView = getChildAt(1);
		// Only the left view can be seen until the front first reports a side.
		mRightView.setVisibility(View.INVISIBLE);
		mSlidingView = (SlidingFrontView)getChildAt(2);
		mSlidingView.setOnSlidingListener(this);
		
		super.onFinishInflate();
	}
	
	@Override
	protected void onLayout(boolean changed,int left,int top,int right,int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		Log.d("sliding layout onlayout");
		int offset = mSlidingView.getSlideOffset();
		if(changed)
		{
			// Pushes a changed size straight to the front so it can resize its real view and add
			// its shadows.
			mSlidingView.onLayout(changed, left, top, right, bottom);
		}
		// The visible strip of the front covers this many pixels on the inner edge of each back
		// view.
		mLeftView.setPadding(0, 0, offset, 0);
		mRightView.setPadding(offset, 0, 0, 0);
	}
	
	public View getFront()
	{
		return mSlidingView;
	}
	
	public View getLeftView()
	{
		return mLeftView;
	}
	
	public View getRightView()
	{
		return mRightView;
	}
	
	public SlideState getSlideState()
	{
		return mPos;
	}
	
	public void slideTo(SlideState s)
	{
		mSlidingView.slideTo(s);
	}
	
	@Override
	public void onSlided(SlideState s) {
		if(mListener != null)
		{
			mListener.onSlide(s);
		}
		// Set after the listener, so during onSlide getSlideState still returns the previous
		// state.
		mPos = s;
	}

	@Override
	public void visibleSideChanged(boolean isLeft) {
		if(isLeft)
		{
			mLeftView.setVisibility(View.VISIBLE);
			mRightView.setVisibility(View.GONE);
		}else
		{
			mLeftView.setVisibility(View.GONE);
			mRightView.setVisibility(View.VISIBLE);
		}
	}
}
