/*
 * Cross-fades a ring of up to five bitmap slots, each drawn with a position and scale taken from
 * its own KenBurnAnimator over three part-durations: fade-in, full and fade-out. prepareAnimation
 * fixes the current slot's start time and builds the next slot's animator to start two parts
 * later, so the next slot fades in while the current one fades out. draw paints both slots, calls
 * moveNext near the end of the current slot's span, and invalidates itself again to keep the
 * animation running. onBoundsChange supplies the size every animator is built with, and empty
 * slots fall back to the default bitmap.
 */
package fm.xiami.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;

/**
 * ken burn effect, zoom in out effect
 */
public	class KenBurnDrawable extends Drawable{

	static final int STAGE_FADEIN = 0;
	static final int STAGE_NORMAL = 1;
	static final int STAGE_FADEOUT = 2;
	
	boolean isPlaying = true;
	/**
	 * Start time of each slot in uptime milliseconds, where -1 means not scheduled; its length
	 * sets the ring size for every other array.
	 */
	long mStartTimeMillis[] = new long[]{-1,-1,-1,-1,-1};
	final int mLimit = mStartTimeMillis.length;
	Bitmap mBitmaps[] = new Bitmap[mLimit];
	Bitmap defaultBitmap;
	KenBurnAnimator[] mAnimators = new KenBurnAnimator[mLimit];
	Handler mHandler = new Handler();
	
	int mCurrent = 0;
	/**
	 * Always recomputed by prepareAnimation as (mCurrent + 1) % mLimit.
	 */
	int mNext = 1;
	int mWidth = -1;
	int mHeight = -1;
	/**
	 * Length of one stage, so a slot is visible for 3 * 5000 = 15000 ms.
	 */
	long mPartDuration = 5000;
	
	public KenBurnDrawable(Bitmap defaultBitmap) throws Exception {
		if(defaultBitmap == null) throw new Exception("default bitmap can not be null");
		
		this.defaultBitmap = defaultBitmap;
	}
	
	/**
	 * setup mAnimators and startTimeMillis
	 * startTimeMillis: when effect should start
	 * animate: set animate arguments, when effect is playing, 
	 * it will calculate x,y,scale according to time
	 */
	void prepareAnimation(){
		long time = SystemClock.uptimeMillis();
		long[] startTimeMillis = mStartTimeMillis;
		KenBurnAnimator[] animate = mAnimators;
		Bitmap[] bitmaps = mBitmaps;
		
		int current = mCurrent;
		int next = (current + 1 ) % mLimit;
		mNext = next;
		
		long currentStart = startTimeMillis[current];
		if( currentStart < 0){  // calc first bitmap  startTimeMillis
			// Backdates the first slot by one part, so it starts in the full-alpha stage instead
			// of fading in from transparent.
			currentStart = time - mPartDuration;
			startTimeMillis[current] = currentStart;
			Bitmap bitmapCurrent = bitmaps[current];
			if(bitmapCurrent == null){
				bitmapCurrent = defaultBitmap;
			}
			animate[current] = new KenBurnAnimator(bitmapCurrent.getWidth(),
					bitmapCurrent.getHeight(),
					mWidth,mHeight,null);
		}
		
		// Refreshes the current animator with the latest size, because onBoundsChange re-enters
		// here after the size changes.
		animate[current].setDest(mWidth, mHeight);
		// The next slot starts when the current one begins fading out; with the current start at
		// 1000, it starts at 11000.
		startTimeMillis[next] = currentStart + 2 * mPartDuration;
		Bitmap bitmapNext = bitmaps[next];
		if(bitmapNext == null){
			bitmapNext = defaultBitmap;
		}
		// The new animator is given the result of the current animator's getCorner(), which chains
		// each slot's motion to the previous one.
		animate[next] = new KenBurnAnimator(bitmapNext.getWidth(),
				bitmapNext.getHeight(),
				mWidth,mHeight,animate[current].getCorner());
	}
	
	public void addBitmap(Bitmap bitmap){
		long time = SystemClock.uptimeMillis();
		int currentStage = stage(time, mStartTimeMillis[mCurrent]);
		
		// During fade-out the next slot is already fading in, so swapping its bitmap would change
		// it mid-fade; in that case, or when the next slot is full, the bitmap is queued instead.
		if(mBitmaps[mNext] != null || 
				(currentStage != STAGE_NORMAL &&
				currentStage != STAGE_FADEIN)){  // the bitmap will be set at last
			// The loop starts at the slot after mNext and stops at the first empty slot. If every
			// slot is full, the bitmap is dropped.
			for(int k=1; k<mLimit; k++){
				int next = (mNext + k) % mLimit;
				if(mBitmaps[next] == null){
					mBitmaps[next] = bitmap;
					break;
				}
			}
			return;
		}
		mBitmaps[mNext] = bitmap;
		// Rebuilds the next animator from the new bitmap's size.
		prepareAnimation();
	}
	
	/**
	 * With every start time reset to -1, prepareAnimation treats the current slot as a fresh first
	 * slot again.
	 */
	public void clearBitmap(){
		for(int k=0; k<mLimit; k++){
			int next = (mNext + k) % mLimit;
			mBitmaps[next] = null;
			mStartTimeMillis[next] = -1;
		}
		
		prepareAnimation();
	}
	
	private int stage(long time, long startTime) {
		// With P = 5000 and start = 0, time 3000 gives fade-in, 7000 gives normal and 12000 gives
		// fade-out; a negative start always counts as fade-in.
		if(startTime >= 0 && time >= startTime + mPartDuration){
			if(time < startTime + 2 * mPartDuration){
				return STAGE_NORMAL;
			} else {
				return STAGE_FADEOUT;
			}
		} 
		
		return STAGE_FADEIN;
	}

	void moveNext(){  // copy next values to current
		mCurrent = mNext;
		prepareAnimation();
	}
	
	/**
	 * draw then does nothing, so the chain of self-invalidation stops; resumeAnimat restarts it.
	 */
	public void pauseAnimat(){
		isPlaying = false;
	}
	
	public void resumeAnimat(){
		isPlaying = true;
		invalidateSelf();
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		mWidth = bounds.width();
		mHeight = bounds.height();
		prepareAnimation();
		invalidateSelf();
		super.onBoundsChange(bounds);
	}

	private void drawBitmap(Canvas canvas, int index){
		long time = SystemClock.uptimeMillis();
		long[] startTimeMillis = mStartTimeMillis;
		long partDuration = mPartDuration;
		
		KenBurnAnimator animate = mAnimators[index];
		Paint paint = new Paint();
		Bitmap bitmap = mBitmaps[index];
		if(bitmap == null){
			bitmap = defaultBitmap;
		}
		long startTime = startTimeMillis[index];
		// Outside its 3P window a slot is not drawn at all.
		if(time >= startTime && time <= startTime + 3 * partDuration){
			int currentStage = stage(time, startTime);
			int alpha = 255;
			if(currentStage == STAGE_FADEIN){
				float percent = (float) (time - startTime) / partDuration;
				// Halfway through fade-in, 2500 / 5000 gives alpha 127.
				alpha = (int) (255 * percent);
			} else if(currentStage == STAGE_NORMAL){
				alpha = 255;
			} else if(currentStage == STAGE_FADEOUT){
				long fadeOutStartTime = startTime + 2 *  partDuration;
				float percent = 1f - (float) (time - fadeOutStartTime) / partDuration;
				alpha = (int) (255 * percent);
			}
			paint.setAlpha(alpha);

			// Motion runs over the whole 3P span and is clamped, so the end pose holds until
			// moveNext.
			float percent = (float) (time - startTime) / (3 * partDuration);
			percent = Math.min(percent, 1f);
			float[] xy = new float[2];
			float scaleFactor =  animate.translateAndScale(xy, percent);
			
			Matrix matrix = new Matrix();
			// Scaling is applied first so that xy places the scaled bitmap without being scaled
			// itself.
			matrix.postScale(scaleFactor, scaleFactor);
			matrix.postTranslate(xy[0], xy[1]);
			canvas.drawBitmap(bitmap, matrix, paint);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		if(isPlaying){
			int current  = mCurrent;
			int next = mNext;
			long time = SystemClock.uptimeMillis();
			long[] startTimeMillis = mStartTimeMillis;
			
			long currentStart = startTimeMillis[current];
			
			if(current >= 0 && startTimeMillis[current] >= 0){
				// Next is drawn first, so the fading current slot stays on top of it.
				drawBitmap(canvas, next);
				drawBitmap(canvas, current);
			} else {
				return;
			}
			
			if(time > currentStart + 2 * mPartDuration){
				float percent = (float) (time - currentStart) / (3 * mPartDuration);
				// With P = 5000, this advances 14850 ms after the current start.
				if( percent > 0.99f ){
					moveNext();
				}
			} 
		 	
			invalidateSelf();	
		}
	}

	@Override
	public void setAlpha(int i) {
		
	}

	@Override
	public void setColorFilter(ColorFilter colorfilter) {
		
	}

	@Override
	public int getOpacity() {
		return 0;
	}
}
