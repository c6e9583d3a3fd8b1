/*
 * Follows the finger's angle around the view's centre and adds each move's angular change, divided
 * by SWEEP_DEGREES, to a progress clamped to 0..1. onDraw paints a grey disc with a white pointer
 * at the matching angle. A touch that never moves beyond the touch slop counts as a tap. All three
 * listeners are optional and are called from onTouchEvent.
 */
package fm.xiami.bmamba.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A round knob whose progress, from 0 to 1, is turned by dragging around its centre. A press is
 * reported at once; letting go reports the new progress after a turn, or a confirm after a tap.
 */
public class KnobBar extends View {

	public interface OnKnobPressedListener {
		void onKnobPressed();
	}

	public interface OnKnobReleasedListener {
		void onKnobReleased(KnobBar knob, float progress);
	}

	public interface OnKnobConfirmListener {
		void onKnobConfirm(KnobBar knob, float progress);
	}

	/**
	 * The knob turns through this many degrees from progress 0 to progress 1, centred on the top.
	 */
	private static final float SWEEP_DEGREES = 270f;

	private float mProgress = 0;
	private float mLastAngle;
	private float mDownX, mDownY;
	private boolean mTurned;
	private final int mTouchSlop;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private OnKnobPressedListener mPressedListener;
	private OnKnobReleasedListener mReleasedListener;
	private OnKnobConfirmListener mConfirmListener;

	public KnobBar(Context context) {
		this(context, null);
	}

	public KnobBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress) {
		mProgress = Math.max(0, Math.min(1, progress));
		invalidate();
	}

	public void setOnKnobPressedListener(OnKnobPressedListener listener) {
		mPressedListener = listener;
	}

	public void setOnKnobReleasedListener(OnKnobReleasedListener listener) {
		mReleasedListener = listener;
	}

	public void setOnKnobconfirmListener(OnKnobConfirmListener listener) {
		mConfirmListener = listener;
	}

	private float angleOf(float x, float y) {
		// Gives degrees clockwise from straight up. A point right of centre gives 90, left gives
		// -90, and directly below gives 180 or -180.
		return (float) Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mTurned = false;
			mLastAngle = angleOf(x, y);
			// Stops parents, such as scrolling containers, from taking over the gesture in the
			// middle of a turn.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mPressedListener != null) {
				mPressedListener.onKnobPressed();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// Moves are ignored until the finger has gone at least the touch slop from where it
			// went down, so a tap stays a tap. Once turning starts, the slop is not checked again.
			if (!mTurned && Math.hypot(x - mDownX, y - mDownY) < mTouchSlop) {
				return true;
			}
			mTurned = true;
			float angle = angleOf(x, y);
			float delta = angle - mLastAngle;
			// Unwraps the jump across the ±180 seam. For example, going from 170 to -170 gives
			// -340, which becomes +20.
			if (delta > 180) {
				delta -= 360;
			} else if (delta < -180) {
				delta += 360;
			}
			mLastAngle = angle;
			// Example: a 27 degree turn adds 27/270 = 0.1. setProgress clamps at the ends, so
			// turning further past an end is not stored.
			setProgress(mProgress + delta / SWEEP_DEGREES);
			return true;
		case MotionEvent.ACTION_UP:
			// mTurned decides the outcome: a turn reports the release with the new progress, and a
			// tap reports a confirm with the unchanged progress.
			if (mTurned) {
				if (mReleasedListener != null) {
					mReleasedListener.onKnobReleased(this, mProgress);
				}
			} else if (mConfirmListener != null) {
				mConfirmListener.onKnobConfirm(this, mProgress);
			}
			return true;
		// A cancel calls no listener, so a press reported earlier gets no matching release.
		case MotionEvent.ACTION_CANCEL:
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(cx, cy) * 0.9f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, r, mPaint);
		// Maps progress to an angle from the top: 0 gives -135 degrees, 0.5 points straight up,
		// and 1 gives +135.
		double a = Math.toRadians((mProgress - 0.5f) * SWEEP_DEGREES);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(r / 8);
		// Uses sin for x and subtracts cos from y, so angle 0 points up and positive angles turn
		// clockwise in screen coordinates.
		canvas.drawLine(cx, cy, cx + (float) (Math.sin(a) * r), cy - (float) (Math.cos(a) * r), mPaint);
	}
}
