/*
 * Draws three square-cropped bitmaps from a BitmapSource as a fan of cards that grow toward the
 * left, each with a black shadow rectangle and a white frame. moveToNext starts a 500 ms animation
 * in which every card grows one scale step and slides one mDx left into its neighbour's place
 * while the front card fades out. The first frame after the animation ends calls moveFinish, which
 * clears the animation time and notifies the listener, and that frame falls through to the static
 * layout.
 */
package fm.xiami.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class StackDrawable extends Drawable {
	public static final int STACKS = 4; 
	
	/**
	 * Uptime when the move began, or -1 while idle.
	 */
	long animationStartTime = -1;
	final long duartion = 500;
	final float BASE_SCALE = 0.85f;
	final float SCALE_STEP = 0.1f;
	
	private final BitmapSource mSource;
	
	int mWidth;
	int mHeight;
	int mDx;
	
	private OnMoveFinishedListener mListener;
	
	public static interface BitmapSource {
		public Bitmap getBitmap(int i);
		public Bitmap getDefault();
	}
	
	public interface OnMoveFinishedListener {
		public void onMoveFinished();
	}
	
	public StackDrawable(BitmapSource bitmapSource) {
		this.mSource = bitmapSource;
	}
	
	public void setOnMoveFinishedListener(OnMoveFinishedListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		mWidth = bounds.width();
		mHeight = bounds.height();
		
		// Horizontal offset between cards; at a width of 400 it is 400 * 0.15 / 4 = 15.
		mDx = (int) (mWidth * (1- BASE_SCALE) / STACKS);
		
		invalidateSelf();
		super.onBoundsChange(bounds);
	}

	public void moveToNext() {
		animationStartTime = SystemClock.uptimeMillis();
		invalidateSelf();
	}

	private void moveFinish() {
		animationStartTime = -1;
		if(mListener != null) {
			mListener.onMoveFinished();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		
		if(animationStartTime > 0) {
			if(animationStartTime + duartion >= now) {
				float percent = (float) (now - animationStartTime) / duartion;
				float currentScale = 0.75f + SCALE_STEP * percent;
				float dx = mDx * percent;
				for( int i = 1; i < STACKS; i++ ) {
					// The static scales are 0.55, 0.65 and 0.75 of the width for i = 1..3, and
					// each card grows by one step during the move.
					float scaleX = mWidth * (currentScale - SCALE_STEP * (STACKS- i -1));
					// Card i's right edge sits at width - mDx*(i+1), such as 370 for i = 1 at
					// width 400, and dx carries it left to its neighbour's edge; each card is
					// square and centred vertically.
					RectF dstRectF = new RectF(mWidth - mDx * (i + 1) - scaleX - dx , (mHeight - scaleX) / 2, mWidth - mDx * (i + 1) - dx , (mHeight + scaleX) / 2);
					int alpha = 255;
					if(i == STACKS -1) {
						// The front card reaches alpha 0 at 90% of the duration and stays clamped
						// at 0 afterward.
						alpha = Math.max((int)((0.9f - percent) * 255), 0);
					}
					draw(canvas, dstRectF, i, alpha);
				}
				
				invalidateSelf();
				return;
			} else {
				moveFinish();
			}
		}
		
		for( int i=1; i< STACKS; i++) {
			float scaleX = mWidth * (0.75f - SCALE_STEP * (STACKS- i -1));
			RectF dstRectF = new RectF(mWidth - mDx * (i + 1) - scaleX , (mHeight - scaleX) / 2, mWidth - mDx * (i + 1), (mHeight + scaleX) / 2);
			
			draw(canvas, dstRectF, i, 255);
		}
	}
	
	public void draw(Canvas canvas, RectF dstRect, int bitmapIndex, int alpha) {
		// Reverses the index so the front card, drawn last with i = 3, shows source bitmap 0.
		Bitmap bitmap = mSource.getBitmap(STACKS - 1 - bitmapIndex);
		if(bitmap == null) {
			bitmap = mSource.getDefault();
		}
		
		Paint paintS = new Paint();
		paintS.setAlpha(alpha);
		paintS.setShadowLayer(2, 1, 3, Color.argb(alpha, 0, 0, 0));
		paintS.setColor(Color.argb(alpha, 0, 0, 0));
		
		// The shadow rectangle is one pixel larger on each side and is drawn under the bitmap.
		canvas.drawRect(dstRect.left - 1, dstRect.top - 1, dstRect.right + 1, dstRect.bottom + 1, paintS);
		
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		
		// Takes the top-left square of the bitmap; a 300x200 bitmap gives 0,0,200,200, so it is
		// not stretched into the square card.
		canvas.drawBitmap(bitmap, getSquareRect(bitmap), dstRect, paint);
		
		Paint framePaint = new Paint();
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.argb(alpha, 255, 255, 255));
		// The right and bottom edges are pulled in one pixel so the stroke stays inside the card.
		canvas.drawRect(dstRect.left, dstRect.top, dstRect.right - 1, dstRect.bottom - 1 , framePaint);
		
	}
	
	Rect getSquareRect(Bitmap bitmap){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int l = Math.min(w, h);
		Rect from = new Rect(0,0,l,l);
		return from;
	}

	@Override
	public void setAlpha(int arg0) {
		
	}

	@Override
	public void setColorFilter(ColorFilter colorfilter) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}
	
}
