/*
 * Translates hardware media-button broadcasts into the app's own player broadcasts. Play/pause and
 * next are sent when the key is released and the headset hook when it is pressed. Other keys and
 * other intent actions are ignored.
 */
package fm.xiami.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControler extends BroadcastReceiver {
	public static final String MUSIC_PLAYER_PLAYPAUSE = "fm.xiami.bc.player.playpause";
	public static final String MUSIC_PLAYER_HEADSETHOOK = "fm.xiami.bc.player.headsethook";
	public static final String MUSIC_PLAYER_PLAYNEXT = "fm.xiami.bc.player.playnext";
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			// The key event travels as a parcelable extra. A media-button intent without one is
			// dropped.
			KeyEvent event = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}

			if (event.getAction() == KeyEvent.ACTION_UP) {
				int keycode = event.getKeyCode();

				if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keycode) {
					// Each outgoing broadcast is a bare Intent carrying only its action, with no
					// extras or target component.
					context.sendBroadcast(new Intent(MUSIC_PLAYER_PLAYPAUSE));
				} else if (KeyEvent.KEYCODE_MEDIA_NEXT == keycode) {
					context.sendBroadcast(new Intent(MUSIC_PLAYER_PLAYNEXT));
				}

			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) {
					context.sendBroadcast(new Intent(MUSIC_PLAYER_HEADSETHOOK));
				}
			}
		}
		
	}
	
}
