/*
 * Replacement for the SlidingMenu library, which no registry serves: the content lies above a
 * left and a right panel; showing a panel slides the content aside, leaving the behind offset of
 * it visible, and a tap on that visible strip covers the panel again.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	public interface OnOpenedListener {
		void onOpened(int side);
	}

	public interface OnClosedListener {
		void onClosed();
	}

	/**
	 * Side values, combinable as flags where a call takes several sides.
	 */
	private static final int SIDE_LEFT = 256;
	private static final int SIDE_RIGHT = 4096;

	private final FrameLayout mLeft;
	private final FrameLayout mRight;
	private final FrameLayout mAbove;
	private Drawable mShadowLeft;
	private Drawable mShadowRight;
	private int mShadowWidth;
	private int mLeftOffset;
	private int mRightOffset;
	private int mShowingSide = 0;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mLeft = new FrameLayout(context);
		mRight = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mLeft.setVisibility(View.INVISIBLE);
		mRight.setVisibility(View.INVISIBLE);
		addView(mLeft);
		addView(mRight);
		addView(mAbove);
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public void setMenu(View view) {
		mLeft.removeAllViews();
		mLeft.addView(view);
	}

	public void setSecondaryMenu(View view) {
		mRight.removeAllViews();
		mRight.addView(view);
	}

	public void setShadowDrawable(int resId, int side) {
		Drawable d = getResources().getDrawable(resId);
		if ((side & SIDE_LEFT) != 0) {
			mShadowLeft = d;
		}
		if ((side & SIDE_RIGHT) != 0) {
			mShadowRight = d;
		}
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
	}

	public void setBehindOffsetRes(int resId, int sides) {
		int offset = getResources().getDimensionPixelSize(resId);
		if ((sides & SIDE_LEFT) != 0) {
			mLeftOffset = offset;
		}
		if ((sides & SIDE_RIGHT) != 0) {
			mRightOffset = offset;
		}
		requestLayout();
	}

	/**
	 * The content is slid only by calls here, so the touch mode changes nothing.
	 */
	public void setTouchModeAbove(int mode) {
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public boolean isBehindShowing() {
		return mShowingSide != 0;
	}

	public void showBehind(int side) {
		boolean left = (side & SIDE_LEFT) != 0;
		mLeft.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
		mRight.setVisibility(left ? View.INVISIBLE : View.VISIBLE);
		mShowingSide = left ? SIDE_LEFT : SIDE_RIGHT;
		mAbove.setTranslationX(left ? getWidth() - mLeftOffset : mRightOffset - getWidth());
		invalidate();
		if (mOpenedListener != null) {
			mOpenedListener.onOpened(mShowingSide);
		}
	}

	public void showAbove() {
		boolean wasShowing = isBehindShowing();
		mShowingSide = 0;
		mAbove.setTranslationX(0);
		mLeft.setVisibility(View.INVISIBLE);
		mRight.setVisibility(View.INVISIBLE);
		invalidate();
		if (wasShowing && mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mLeft.measure(MeasureSpec.makeMeasureSpec(width - mLeftOffset, MeasureSpec.EXACTLY), h);
		mRight.measure(MeasureSpec.makeMeasureSpec(width - mRightOffset, MeasureSpec.EXACTLY), h);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mLeft.layout(0, 0, width - mLeftOffset, height);
		mRight.layout(mRightOffset, 0, width, height);
		mAbove.layout(0, 0, width, height);
		if (isBehindShowing()) {
			mAbove.setTranslationX(mShowingSide == SIDE_LEFT ? width - mLeftOffset : mRightOffset - width);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int x = (int) mAbove.getTranslationX();
		if (mShowingSide == SIDE_LEFT && mShadowLeft != null) {
			mShadowLeft.setBounds(x - mShadowWidth, 0, x, getHeight());
			mShadowLeft.draw(canvas);
		} else if (mShowingSide == SIDE_RIGHT && mShadowRight != null) {
			mShadowRight.setBounds(x + getWidth(), 0, x + getWidth() + mShadowWidth, getHeight());
			mShadowRight.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isBehindShowing() && isOnAbove(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isBehindShowing() && isOnAbove(ev)) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				showAbove();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isOnAbove(MotionEvent ev) {
		float x = ev.getX() - mAbove.getTranslationX();
		return x >= 0 && x < getWidth();
	}
}
