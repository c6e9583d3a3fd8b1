/*
 * Drives the whole player under Robolectric. Each test signs a newly registered user in through a
 * Host, with the user's faved songs seeding the pool. It then opens PlayerActivity and acts on it
 * through clicks, media keys, network, call and headset changes, or direct calls on the
 * PlayService the host finds. Checks read the activity's views, the service and its media player
 * shadow, and the signed-in user's Database. Server requests made with the user's email and md5
 * confirm what was synced. The static playing and awaitNext helpers poll through host.until;
 * SettingsTest reuses them and FAVS.
 */
package fm.xiami.bmamba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import fm.xiami.bmamba.activity.PlayerActivity;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.PlayLog;
import fm.xiami.bmamba.data.PrivateRadioSong;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import fm.xiami.api.ArtistPhoto;
import fm.xiami.api.Song;
import fm.xiami.api.request.GetFavedSongsRequest;
import fm.xiami.api.request.GetRadioListenChartRequest;
import fm.xiami.api.request.GetRecommendSongsRequest;
import fm.xiami.bmamba.activity.WebViewActivity;
import fm.xiami.bmamba.activity.SleepActivity;
import fm.xiami.bmamba.widget.KnobBar;
import fm.xiami.file.ImageLoader;
import fm.xiami.util.FileUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.util.DataSource;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Song ids faved on the server for the test user before each sign-in. SettingsTest counts them
	 * back after a sync, so changing this array changes its expected fav count.
	 */
	static final int[] FAVS = { 1001, 1002, 1003, 1004, 1005, 1006 };

	private Host host;
	private Database db;
	private TestUser user;
	private PlayerActivity player;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh Host and a newly registered user. Faving comes before signIn, so
		// the server already holds the favs when the user's Database is made.
		host = new Host();
		user = TestUser.register("secret1");
		user.fav(FAVS);
		db = user.signIn(host);
	}

	/**
	 * Opens the player, with a forced sync as a sign-in asks, and waits until a song plays.
	 */
	static PlayService playing(final Host host, boolean forceSync) {
		Intent intent = new Intent(host.app, PlayerActivity.class);
		intent.putExtra(PlayerActivity.EXTRA_FORCE_SYNC, forceSync);
		host.start(intent);
		// The callable answers null until the service exists and both it and its media player
		// report playing, so the service handed back is already playing.
		return host.until(20000, new Callable<PlayService>() {
			@Override
			public PlayService call() {
				PlayService s = host.service(PlayService.class);
				return s != null && s.isPlaying() && s.getPlayer().isPlaying() ? s : null;
			}
		});
	}

	/**
	 * Waits until the service has moved on from the given song.
	 */
	static void awaitNext(Host host, final PlayService service, final String before) {
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The check compares song names, so the wait ends as soon as the current name
				// differs from the one passed in.
				return !before.equals(service.getCurrentSongName());
			}
		});
	}

	private PlayService play() {
		PlayService service = playing(host, true);
		// The player is the first activity on the host's stack. It is kept so the knob test can
		// check its sliding menu.
		player = (PlayerActivity) host.stack().get(0);
		return service;
	}

	private String text(int id) {
		// Reads from whichever activity is current, so after a navigation it follows the new
		// screen.
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}

	@Test
	public void poolSongsPlayAndNextPauseResumeAndListenCountWork() {
		PlayService service = play();
		String first = service.getCurrentSongName();
		// As soon as playback starts, the info panel shows the service's current song and artist.
		assertEquals(first, text(R.id.info_title));
		assertEquals(service.getCurrentArtist(), text(R.id.info_artist));
		String time = text(R.id.info_time);
		host.run(2000);
		// The elapsed-time label must change over 2000 of run time, which shows the view is
		// refreshed while playing.
		assertNotEquals(time, text(R.id.info_time));
		// The play/pause icon uses drawable level 1 while playing and level 0 when paused, as
		// asserted again below.
		assertEquals(1, ((ImageView) host.current().findViewById(R.id.play_pause)).getDrawable().getLevel());

		int songId = Integer.parseInt(service.getCurrentSongId());
		// By now the song has played for about 11000 in all, enough for a play log of this song
		// and a listen count of 1 in the pool.
		host.run(9000);
		PlayLog log = db.getAPlayLog();
		assertEquals(songId, log.getSongId());
		boolean counted = false;
		// The loop ORs over the whole pool, so the assert passes if any row is this song with
		// exactly one listen.
		for (PrivateRadioSong s : db.getSongs1000ForCleanup()) {
			counted |= s.getSongId() == songId && s.getListenCount() == 1;
		}
		assertTrue(counted);

		host.click(R.id.play_next);
		awaitNext(host, service, first);
		// The short run lets the title view catch up with the new song before the comparison.
		host.run(500);
		assertEquals(service.getCurrentSongName(), text(R.id.info_title));

		host.click(R.id.play_pause);
		host.run(2000);
		assertFalse(service.isPlaying());
		assertFalse(service.getPlayer().isPlaying());
		assertEquals(0, ((ImageView) host.current().findViewById(R.id.play_pause)).getDrawable().getLevel());
		host.click(R.id.play_pause);
		host.run(500);
		assertTrue(service.getPlayer().isPlaying());
	}

	/**
	 * Asks the server for the user's favs, first page of at most 100, and looks for the id. The
	 * six FAVS plus one toggled song fit on that page.
	 */
	private boolean serverFavs(int songId) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", String.valueOf(user.profile.getUserId()));
		params.put("page", "1");
		params.put("limit", "100");
		for (Song s : new GetFavedSongsRequest().doRequest(params, user.email, user.md5)) {
			if (s.getSongId() == songId) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void togglingFavChangesTheSongAndSyncsItWithPlayLogsAndListeningTime() throws Exception {
		final PlayService service = play();
		// Listening for 11000 before skipping leaves a play log and local listening time to be
		// synced along with the fav change.
		host.run(11000);
		host.click(R.id.play_next);
		host.run(2500);
		final int songId = Integer.parseInt(service.getCurrentSongId());
		int type = service.getCurrentSongType();
		// Toggling swaps between the fav and recommend types. The server is first checked to agree
		// with the starting type.
		int toggled = type == PrivateRadioSong.SONG_TYPE_FAV ? PrivateRadioSong.SONG_TYPE_RECOMMEND
				: PrivateRadioSong.SONG_TYPE_FAV;
		assertEquals(type == PrivateRadioSong.SONG_TYPE_FAV, serverFavs(songId));

		host.click(R.id.play_fav);
		assertEquals(toggled, db.getPrivateRadioSongType(songId));
		// The fav icon's drawable level equals the song type constant.
		assertEquals(toggled, ((ImageView) host.current().findViewById(R.id.play_fav)).getDrawable().getLevel());
		final boolean nowFav = toggled == PrivateRadioSong.SONG_TYPE_FAV;
		// The wait ends when one sync has carried all three: the server's fav state, the drained
		// play log queue and the local listening time reset to 0.
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return serverFavs(songId) == nowFav && db.getAPlayLog() == null
						&& db.getUserProfile().getLocalTotalTime() == 0;
			}
		});
		Map<String, Integer> chart = new GetRadioListenChartRequest().doRequest(new HashMap<String, String>(),
				user.email, user.md5);
		// The chart total is at least 10 after the 11000 listened, and the profile's server total
		// now equals it.
		assertTrue(chart.get(GetRadioListenChartRequest.KEY_TOTAL_TIME) >= 10);
		assertEquals(db.getUserProfile().getServerTotalTime(), (long) chart.get(GetRadioListenChartRequest.KEY_TOTAL_TIME));
	}

	@Test
	public void turningTheKnobStoresTheFavShareAndReloadsTheSongsAfterTheCurrentOne() {
		PlayService service = play();
		String current = service.getCurrentSongName();
		// button_right opens the menu that holds the knob.
		host.click(R.id.button_right);
		KnobBar knob = (KnobBar) host.current().findViewById(R.id.knob);
		float before = knob.getProgress();
		float cx = knob.getWidth() / 2f;
		float cy = knob.getHeight() / 2f;
		// The drag goes from above the centre to its right and then below it, a clockwise half
		// turn that must raise the progress.
		touch(knob, MotionEvent.ACTION_DOWN, cx, cy - 50);
		touch(knob, MotionEvent.ACTION_MOVE, cx + 50, cy);
		touch(knob, MotionEvent.ACTION_MOVE, cx, cy + 50);
		touch(knob, MotionEvent.ACTION_UP, cx, cy + 50);
		assertTrue(knob.getProgress() > before);
		host.run(2000);
		// The stored fav share is the complement of the knob: a progress of 0.7 stores 0.3.
		assertEquals(1 - knob.getProgress(), db.getPrivateRadioFavPercent(), 0.001f);
		assertEquals(host.app.getString(R.string.knob_changed_toast), host.toast());
		// The playing song stays as it was, and the menu closes after the change.
		assertEquals(current, service.getCurrentSongName());
		assertFalse(player.getSlidingMenu().isBehindShowing());
	}

	private void touch(View v, int action, float x, float y) {
		// Down time and event time are both now and the meta state is 0, so each event is
		// delivered at the given view coordinates.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void theBackgroundGetsTheArtistsPhotosAndKeepsThemForOffline() throws Exception {
		final PlayService service = play();
		final int artist = service.getCurrentArtistId();
		// Polls the stored offline photos for the current artist; an empty list maps to null so
		// the wait goes on until at least one is stored.
		List<ArtistPhoto> photos = host.until(10000, new Callable<List<ArtistPhoto>>() {
			@Override
			public List<ArtistPhoto> call() {
				List<ArtistPhoto> stored = db.getOffineArtistPhoto(artist);
				return stored.isEmpty() ? null : stored;
			}
		});
		ImageLoader loader = new ImageLoader(FileUtil.getImageDir(host.app).getAbsolutePath());
		// Every stored photo must also have its image file in the app's image dir.
		for (ArtistPhoto photo : photos) {
			assertTrue(loader.getImageFile(photo).exists());
		}
	}

	@Test
	public void onMobileDataTheConfirmDialogOffersSyncedSongsOffline() throws Exception {
		final PlayService service = play();
		// At least one song must be synced first, or the offline choice would have nothing to
		// play.
		host.until(20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return db.countSyncedSongs() > 0;
			}
		});
		host.mobile();
		host.run(1000);
		assertTrue(host.dialog() != null);
		assertEquals(host.app.getString(R.string.confirm_keep_use_mobile),
				((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
		// The negative button declines mobile data and switches the radio offline.
		host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(service.isRadioOffline());
		File audio = FileUtil.getAudioDir(host.app);
		// For three songs in a row, the player's data source must be the synced file in the audio
		// dir, named by the song id.
		for (int i = 0; i < 3; i++) {
			host.until(10000, new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return service.getPlayer().isPlaying();
				}
			});
			String synced = new File(audio, service.getCurrentSongId()).getAbsolutePath();
			assertEquals(DataSource.toDataSource(synced), shadowOf(service.getPlayer()).getDataSource());
			service.playNextByUser();
			host.run(2500);
		}
	}

	@Test
	public void withNoNetworkAndNoSyncedSongTheOfflineAlertShows() {
		host.noNetwork();
		host.start(new Intent(host.app, PlayerActivity.class));
		host.run(1000);
		assertEquals(host.app.getString(R.string.offline_not_userable_msg),
				((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
		// with no song yet there is nothing to share
		host.click(R.id.play_share);
		assertEquals(host.app.getString(R.string.retry_later), host.toast());
	}

	@Test
	public void theSleepCountdownPausesTheMusicAndBackCancelsIt() {
		PlayService service = play();
		// steps already due lower the playing volume at once: 0.6 twice
		host.run(4000);
		service.setSleepCountDownMill(150000);
		host.run(200);
		assertEquals(0.36f, shadowOf(service.getPlayer()).getLeftVolume(), 0.06f);
		// Cancelled so that the countdown picked on the sleep screen starts on its own.
		service.cancelSleepCountdown();
		host.click(R.id.btn_setting);
		host.click(R.id.sleep_mode_item);
		host.await(SleepActivity.class, 5000);
		ListView times = ((AlertDialog) host.dialog()).getListView();
		// Clicking the first row of the time list starts a countdown; 10 minutes of fast-forward
		// must then pause both the service and the player.
		times.performItemClick(times.getChildAt(0), 0, 0);
		host.run(1000);
		assertTrue(service.isSleepCountingDown());
		host.fastForward(10 * 60 * 1000);
		assertFalse(service.isPlaying());
		assertFalse(service.getPlayer().isPlaying());

		service.resume();
		host.run(1000);
		service.setSleepCountDownMill(10 * 60 * 1000);
		// Back on the sleep screen stops the running countdown with a toast, and 11 minutes later
		// the music still plays.
		host.back();
		assertEquals(host.app.getString(R.string.sleep_countdown_stop), host.toast());
		assertFalse(service.isSleepCountingDown());
		host.fastForward(11 * 60 * 1000);
		assertTrue(service.isPlaying());

		// a new countdown starts from full volume, without the steps of the one before
		service.setSleepCountDownMill(10 * 60 * 1000);
		host.fastForward(6 * 60 * 1000);
		// The countdown restarts after 6 of its 10 minutes. After 6 more the volume is one step
		// down at 0.6, where a carried-over step would give 0.6 × 0.6 = 0.36.
		service.setSleepCountDownMill(10 * 60 * 1000);
		host.fastForward(6 * 60 * 1000);
		assertEquals(0.6f, service.getVolume(), 0.01f);
	}

	@Test
	public void aPlayableSyncThatStillLeavesNothingToPlayReportsTheWaitFailed() {
		host.noNetwork();
		// The source is built straight on the app, outside the service, so its state can be read
		// directly.
		PrivateRadioSource source = new PrivateRadioSource(host.app);
		source.setOffline(true);
		host.run(1000);
		// Offline, with no network and nothing synced, the source waits for a sync.
		assertTrue(source.isWaitForSync());
		// The playable-sync broadcast arrives while the pool still has no synced song, so the
		// source must broadcast ACTION_WAIT_TO_SYNC_FAILED, which is searched for among every
		// intent the app sent.
		host.app.sendBroadcast(new Intent("fm.xiami.sync_playable"));
		host.run(1000);
		boolean failed = false;
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			failed |= PlayService.ACTION_WAIT_TO_SYNC_FAILED.equals(sent.getAction());
		}
		assertTrue(failed);
	}

	/**
	 * Puts 20 songs recommended for the user in the pool, none with its audio on the card.
	 */
	private void poolRecommended() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("count", "20");
		db.savePrivateRadioSongs(new GetRecommendSongsRequest().doRequest(params, user.email, user.md5),
				PrivateRadioSong.SONG_TYPE_RECOMMEND);
	}

	@Test
	public void goingOfflineWhileALoadRunsLeavesOnlyTheOfflineSongs() throws Exception {
		poolRecommended();
		PrivateRadioSource source = new PrivateRadioSource(host.app);
		source.setOffline(false);
		// the online load has read its songs; its result waits on the main thread
		Thread.sleep(1000);
		// Switching to offline after the online load has read its songs must win, so the load's
		// late result may not refill the source.
		source.setOffline(true);
		host.run(1000);
		// no song has its audio on the card, so offline there is none
		assertTrue(source.isEmpty());
		assertTrue(source.isWaitForSync());
	}

	@Test
	public void mediaKeysAndTheHeadsetReachThePlayer() {
		PlayService service = play();
		host.run(3000);
		host.mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(service.isPlaying());
		host.run(2000);
		// The position read while paused is the floor that the resumed position has to pass.
		int paused = service.getPlayer().getCurrentPosition();
		host.mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(service.isPlaying());
		// it resumes where it paused
		host.run(1000);
		assertTrue(service.getPlayer().getCurrentPosition() > paused);
		String first = service.getCurrentSongName();
		host.mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		awaitNext(host, service, first);
		// The headset hook toggles between play and pause, like the play/pause key.
		host.mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
		host.run(1000);
		assertFalse(service.isPlaying());
		host.mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
		host.run(1000);
		assertTrue(service.isPlaying());
		host.unplugHeadset();
		assertFalse(service.isPlaying());
	}

	@Test
	public void aCallPausesTheMusicAndItsEndResumesItUnlessTheHeadsetWasPulledOrTheCardRemoved() {
		PlayService service = play();
		// Ringing pauses the music, and going idle resumes it.
		host.call(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.isPlaying());
		host.call(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(service.isPlaying());

		host.call(TelephonyManager.CALL_STATE_OFFHOOK);
		// With the headset unplugged during the call, the end of the call leaves the music paused.
		host.unplugHeadset();
		host.call(TelephonyManager.CALL_STATE_IDLE);
		host.run(1000);
		assertFalse(service.isPlaying());

		service.resume();
		host.run(1000);
		// Removing the card stops both the service and the media player.
		host.removeCard();
		assertFalse(service.isPlaying());
		assertFalse(service.getPlayer().isPlaying());
	}

	@Test
	public void aSongPlayedToItsEndCountsItsLengthOnce() throws Exception {
		PlayService service = play();
		String first = service.getCurrentSongName();
		// Fast-forwarding a full song duration plays the song to its end.
		host.fastForward(Host.SONG_DURATION_MILL);
		awaitNext(host, service, first);
		// Polls the server's chart until it holds some time and the local total has been uploaded
		// and reset to 0.
		Integer total = host.until(10000, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				int t = new GetRadioListenChartRequest().doRequest(new HashMap<String, String>(), user.email,
						user.md5).get(GetRadioListenChartRequest.KEY_TOTAL_TIME);
				return t > 0 && db.getUserProfile().getLocalTotalTime() == 0 ? t : null;
			}
		});
		// The total in seconds must be the song length in milliseconds divided by 1000, within 5;
		// counting the song twice would give about twice that.
		assertEquals(Host.SONG_DURATION_MILL / 1000, total, 5);
	}

	@Test
	public void aFavThenAnUnfavQueuedOfflineEndAsTheUnfavOnTheServer() throws Exception {
		// Two operations for song 1050, which is not among FAVS, are queued before the player
		// opens. The wait ends when the queue is drained, and then the server must not list 1050
		// as a fav.
		db.addFavOperation(1050, PrivateRadioSong.SONG_TYPE_RECOMMEND);
		db.addFavOperation(1050, PrivateRadioSong.SONG_TYPE_FAV);
		play();
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return db.getAFavOperation() == null;
			}
		});
		assertFalse(serverFavs(1050));
	}

	@Test
	public void theAutomaticSyncStillRunsAfterAPhoneRestart() throws Exception {
		poolRecommended();
		// the last sync was stamped 40 hours into the uptime before the restart
		final long stamped = 40 * 3600 * 1000L;
		// 40 × 3600 × 1000 = 144,000,000, far below any wall-clock reading, as an uptime stamp
		// would be.
		final String key = host.app.getString(R.string.key_last_sync_timestamp);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		prefs.edit().putLong(key, stamped).commit();
		// No sync is forced here, so any sync has to come from the automatic schedule reading the
		// stale stamp.
		playing(host, false);
		host.until(20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return prefs.getLong(key, 0) != stamped;
			}
		});
		// stamped with the wall clock, which the next restart keeps
		assertEquals(System.currentTimeMillis(), prefs.getLong(key, 0), 60000);
	}

	@Test
	public void aNewUserOnMobileDataWhoAnswersContinueGetsSongs() {
		// Mobile data is on before the start, so the player asks first. The positive answer goes
		// on, and the wait ends once a song plays.
		host.mobile();
		Intent intent = new Intent(host.app, PlayerActivity.class);
		intent.putExtra(PlayerActivity.EXTRA_FORCE_SYNC, true);
		host.start(intent);
		host.run(1000);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.until(20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				PlayService s = host.service(PlayService.class);
				return s != null && s.getPlayer().isPlaying();
			}
		});
	}

	@Test
	public void theFeedbackPageSignsInWithTheUserAndClosesOnceSent() throws Exception {
		play();
		host.click(R.id.btn_setting);
		host.click(R.id.feed_back_item);
		WebViewActivity page = host.await(WebViewActivity.class, 5000);
		WebView web = (WebView) page.findViewById(R.id.webview_content);
		// The feedback page is the URL the web view loaded last.
		URL url = new URL(shadowOf(web).getLastLoadedUrl());
		// the page asks for a login, and the screen answers with the user's
		assertEquals(401, ((HttpURLConnection) url.openConnection()).getResponseCode());
		final String[] login = new String[1];
		// Calling the client's auth callback by hand records what the screen passes to proceed.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				login[0] = username + ":" + password;
			}
		}, url.getHost(), "Musicsite.example");
		assertEquals(user.email + ":" + user.md5, login[0]);

		// The form is posted with Basic auth and redirects off, so the Location header stays
		// readable. It is handed to onPageStarted as the web view would on a redirect.
		HttpURLConnection send = (HttpURLConnection) url.openConnection();
		send.setInstanceFollowRedirects(false);
		send.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(login[0].getBytes(), Base64.NO_WRAP));
		send.setDoOutput(true);
		send.getOutputStream().write("content=More+songs+like+these".getBytes());
		shadowOf(web).getWebViewClient().onPageStarted(web, send.getHeaderField("Location"), null);
		// Reaching that page shows the success toast and finishes the activity.
		assertEquals(host.app.getString(R.string.feedback_success), host.toast());
		assertTrue(page.isFinishing());
	}
}
