/*
 * Runs the settings screen for a signed-in user, set up as in PlayerTest with the same FAVS.
 * Preferences are tapped by their key resources, and the results are read from toasts, dialogs,
 * the Database and the audio dir. Sync, clear cache, logout, shake and the version check each get
 * a test. toastIs turns a toast string resource into a check for host.until, so a test can wait
 * for a message that arrives after background work.
 */
package fm.xiami.bmamba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import fm.xiami.api.Song;
import fm.xiami.api.request.GetRecommendSongsRequest;
import fm.xiami.bmamba.activity.LoginActivity;
import fm.xiami.bmamba.activity.PlayerActivity;
import fm.xiami.bmamba.activity.SettingActivity;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.PrivateRadioSong;
import fm.xiami.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Host host;
	private Database db;
	private TestUser user;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		user = TestUser.register("secret1");
		user.fav(PlayerTest.FAVS);
		db = user.signIn(host);
	}

	private Callable<Boolean> toastIs(final int resId) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The check is true only while the current toast is exactly the resource's text.
				return host.app.getString(resId).equals(host.toast());
			}
		};
	}

	@Test
	public void manualSyncFillsThePoolDownloadsAudioAndEndsWithItsToast() throws Exception {
		host.start(new Intent(host.app, SettingActivity.class));
		host.tapPreference(R.string.setting_key_sync);
		assertEquals(host.app.getString(R.string.toast_sync_started), host.toast());
		// The wait ends when the success toast has replaced the started toast.
		host.until(20000, toastIs(R.string.toast_sync_success));

		int[] counts = new int[2];
		db.countPrivateRadioType(counts);
		// All six FAVS are in the pool as favs, with recommend songs beside them.
		assertEquals(PlayerTest.FAVS.length, counts[0]);
		assertTrue(counts[1] > 0);
		for (int id : PlayerTest.FAVS) {
			assertEquals(PrivateRadioSong.SONG_TYPE_FAV, db.getPrivateRadioSongType(id));
		}
		File audio = FileUtil.getAudioDir(host.app);
		assertTrue(db.countSyncedSongs() > 0);
		for (PrivateRadioSong song : db.getSongs1000ForCleanup()) {
			// For each pool song, an audio file named by its id exists exactly when the song has a
			// sync time.
			assertEquals(song.getLastSyncTimeMill() > 0, new File(audio, song.getSongIdString()).exists());
		}

		// After a finished sync, tapping again starts a new one.
		host.tapPreference(R.string.setting_key_sync);
		assertEquals(host.app.getString(R.string.toast_sync_started), host.toast());
	}

	@Test
	public void songsWhoseAudioCannotBeFetchedAreNotCountedAsSynced() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("count", "20");
		List<Song> songs = new GetRecommendSongsRequest().doRequest(params, user.email, user.md5);
		for (Song s : songs) {
			// nothing answers on port 1
			s.setFileUrl(s.getFileUrl().replace("www.music.example", "www.music.example:1"));
		}
		db.savePrivateRadioSongs(songs, PrivateRadioSong.SONG_TYPE_RECOMMEND);
		host.start(new Intent(host.app, SettingActivity.class));
		host.tapPreference(R.string.setting_key_sync);
		host.until(20000, toastIs(R.string.toast_sync_success));
		int unfetched = 0;
		for (PrivateRadioSong song : db.getSongs1000ForCleanup()) {
			// Only the rewritten URLs contain ":1/". Each such song must keep a sync time of 0,
			// and every saved song must be counted here.
			if (song.getFileUrl().contains(":1/")) {
				assertEquals(0, song.getLastSyncTimeMill());
				unfetched++;
			}
		}
		assertEquals(songs.size(), unfetched);
	}

	@Test
	public void clearCacheRemovesAudioNoSongNeedsAndReportsIt() throws Exception {
		// A file of 2 × 1024 × 1024 bytes whose id is not in the pool, so no song needs it; the 2
		// in the result toast matches its size.
		File stray = new File(FileUtil.getAudioDir(host.app), "999999");
		FileOutputStream out = new FileOutputStream(stray);
		out.write(new byte[2 * 1024 * 1024]);
		out.close();
		host.start(new Intent(host.app, SettingActivity.class));
		host.tapPreference(R.string.setting_key_clearbuffer);
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return String.format(host.app.getString(R.string.clean_up_result), 2).equals(host.toast());
			}
		});
		assertFalse(stray.exists());
	}

	@Test
	public void logoutClearsTheUserAndReturnsToLogin() throws Exception {
		PlayerTest.playing(host, false);
		// Set while signed in, to check that logout keeps it.
		db.setLastLoginMail("last@test.example");
		host.click(R.id.btn_setting);
		host.click(R.id.setting_item);
		host.await(SettingActivity.class, 5000);
		host.tapPreference(R.string.setting_key_logout);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(LoginActivity.class, 5000);
		assertNull(db.getUserProfile());
		assertTrue(db.isReadInterduction());
		assertEquals("last@test.example", db.getLastLoginMail());
		assertFalse(db.getLoginStatus());
	}

	@Test
	public void withShakeOnAShakeSkipsToTheNextSong() throws Exception {
		PlayService service = PlayerTest.playing(host, false);
		host.start(new Intent(host.app, SettingActivity.class));
		// Tapping the shake preference turns it on before the shake.
		host.tapPreference(R.string.setting_key_shake);
		String before = service.getCurrentSongName();
		host.shake();
		PlayerTest.awaitNext(host, service, before);
	}

	@Test
	public void theVersionCheckShowsTheUpdateDialogWhenANewerReleaseExistsAndTheNewestToastOtherwise() {
		host.start(new Intent(host.app, SettingActivity.class));
		host.tapPreference(R.string.setting_key_version);
		host.until(5000, toastIs(R.string.UMToast_Newest));
		// With the property set to 2, the same tap must show the update dialog. The property is
		// cleared in finally so that later tests get the newest-version result again.
		System.setProperty("umeng.version_code", "2");
		try {
			host.tapPreference(R.string.setting_key_version);
			host.run(500);
			assertEquals("Version 2 is available.",
					((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
		} finally {
			System.clearProperty("umeng.version_code");
		}
	}
}
