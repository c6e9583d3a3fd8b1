/*
 * Waveform display base whose start, stop and enable hooks do nothing, with a factory that chooses
 * the Visualizer-backed subclass by API level.
 */
package fm.xiami.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.widget.ImageView;

import fm.xiami.util.Log;

public abstract class AbstractWaveFormView extends ImageView {

	public AbstractWaveFormView(Context context) {
		super(context);
	}
	
	public void stopVisualizer(){
		
	}
	
	public void startVisualizer(MediaPlayer mPlayer){
		
	}
	public void setEnabled(boolean state){
		
	}
	
	
	/**
	 * Callers drive the result through the same three hooks whichever variant they receive.
	 */
	public static AbstractWaveFormView getWaveFormView(Context ctx){
		
		Log.d("boas", "api level:"+Build.VERSION.SDK_INT);
		// Visualizer is only available from API level 9, so older devices get a no-op view
		if(Build.VERSION.SDK_INT < 9){
			return new AbstractWaveFormView(ctx) {
			};
		}else{
			return new RealWaveFormView(ctx);
		}
		
		
	}
}
