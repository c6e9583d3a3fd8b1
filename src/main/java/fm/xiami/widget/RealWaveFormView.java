/*
 * Draws live audio from a MediaPlayer's session as a blurred, translucent filled waveform over the
 * image. startVisualizer attaches an android Visualizer to the player's audio session. Its
 * waveform callback stores the latest bytes and invalidates the view, and onDraw turns those bytes
 * into a closed path. Capture stays disabled until setEnabled(true), and stopVisualizer releases
 * it, so drawing happens only between those calls.
 */
package fm.xiami.widget;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import fm.xiami.util.Log;

public class RealWaveFormView extends AbstractWaveFormView implements Visualizer.OnDataCaptureListener{
	private Visualizer mVisualizer;

	private Rect mRect = new Rect();
	private Paint mLinePaint = new Paint();
	private float[] mPoints;
	private byte[] mBytes;
	Path mPath = new Path();
	
	/**
	 * Session of the current Visualizer, compared so that restarting with the same player session
	 * keeps the existing one.
	 */
	int sessionId;

	public RealWaveFormView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mBytes = null;

		mLinePaint.setStrokeWidth(1f);
		mLinePaint.setAntiAlias(true);
		// 0.3f*256 is 76.8, truncated to alpha 76.
		mLinePaint.setColor(Color.argb((int)(0.3f*256), 225, 145, 27));
		mLinePaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
	}

	@Override
	public void startVisualizer(MediaPlayer player) {
        int sId = player.getAudioSessionId();
        
        // A Visualizer for a different session is disabled and released before the new one
        // replaces it.
        if(mVisualizer != null){
        	if(sId == sessionId)
        		return;
        	
        	mVisualizer.setEnabled(false);
        	mVisualizer.release();
        }
        
        Log.d("start visual with sid:"+sId);
        sessionId = sId;
        mVisualizer = new Visualizer(sId);
        mVisualizer.setEnabled(false) ;
        // Uses the largest capture size and requests waveform callbacks only, at half the maximum
        // capture rate.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate()/2, true, false);
	}



	@Override
	public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
		
	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
			int samplingRate) {
		// Keeps the callback's array reference and schedules a redraw, so onDraw uses whatever
		// arrived last.
		mBytes = bytes;
		invalidate();
	}

	@Override
	public void stopVisualizer() {
		Log.d("wave stop vvisual");
		if(mVisualizer != null)
			mVisualizer.release();
		mVisualizer = null;
	}
	
	@Override
	public void setEnabled(boolean state) {
		Log.d("wave setenable:"+state);
		// Assumes startVisualizer ran since the last stop; mVisualizer is otherwise null.
		mVisualizer.setEnabled(state);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mVisualizer == null || mVisualizer.getEnabled() == false || mBytes == null)
			return;

		if (mPoints == null || mPoints.length < mBytes.length * 4) {
			mPoints = new float[mBytes.length * 4];
		}

		final Path path = mPath;
		path.reset();

		// Closed shape that starts and ends below the bottom edge, so the waveform is filled downward
		mRect.set(0, 0, getWidth(), getHeight());
		path.moveTo(mRect.left,mRect.bottom+20);
		final int len = mBytes.length;
		for (int i = 0; i < len-1; i++) {
			// Each sample gets 128 added and is cast back to byte, then scaled against the height
			// with integer arithmetic. With height 128, a sample of -1 becomes 127, giving y 1
			// near the top, and -128 becomes 0, giving y 128 at the bottom.
			path.lineTo(mRect.width() * i / (mBytes.length - 1), mRect.height()
					- (byte) (mBytes[i] + 128) * mRect.height() / 128);
			mPoints[i * 4] = mRect.width() * i / (mBytes.length - 1);
			mPoints[i * 4 + 1] = mRect.height() - (byte) (mBytes[i] + 128)
					* mRect.height() / 128;
			mPoints[i * 4 + 2] = mRect.width() * (i + 1) / (mBytes.length - 1);
			mPoints[i * 4 + 3] = mRect.height()
					- (byte) (mBytes[i + 1] + 128) * mRect.height() / 128;
		}
		path.lineTo(mRect.right, mRect.bottom+20);
		path.close();
		canvas.drawPath(path, mLinePaint);
	}
}
