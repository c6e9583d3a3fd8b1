/*
 * Checks the Database, OpenHelper and utility rules that the player and sync jobs rely on, with no
 * server or UI. Each test takes the application's own OpenHelper, wraps it in a fresh Database,
 * and works on the pool, the key-value store and the tables directly. The helpers build songs with
 * consecutive ids and count playlist entries by the type each Song carries in arg1.
 */
package fm.xiami.bmamba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import fm.xiami.api.Song;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.api.db.columns.ArtistPhotoColumns;
import fm.xiami.api.db.columns.KeyValueColumns;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.FavOperationRecColumns;
import fm.xiami.bmamba.data.PlayLogColumns;
import fm.xiami.bmamba.data.PrivateRadioSong;
import fm.xiami.bmamba.data.PrivateRadioSongColumns;
import fm.xiami.bmamba.data.UserProfileColumns;
import fm.xiami.exception.ResponseFailException;
import fm.xiami.file.ImageLoader;
import fm.xiami.util.FileUtil;
import fm.xiami.util.XQuery;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private OpenHelper helper;
	private Database db;

	@Before
	public void setUp() {
		helper = ((RadioApplication) RuntimeEnvironment.getApplication()).getDbHelper();
		db = new Database(helper);
	}

	/**
	 * Song ids run from from to from + count - 1, each named after its id, so ranges overlap only
	 * where a test means them to.
	 */
	private static List<Song> songs(int from, int count) {
		List<Song> list = new ArrayList<Song>();
		for (int i = from; i < from + count; i++) {
			Song s = new Song();
			s.setSongId(i);
			s.setName("song " + i);
			list.add(s);
		}
		return list;
	}

	/**
	 * The playlist carries each song's type in arg1, which is what this counts.
	 */
	private static int countType(List<Song> songs, int type) {
		int n = 0;
		for (Song s : songs) {
			n += s.arg1 == type ? 1 : 0;
		}
		return n;
	}

	@Test
	public void playlistSplitsFavAndRecommendByThePercentAndFillsWithRecommend() throws Exception {
		db.savePrivateRadioSongs(songs(1, 10), PrivateRadioSong.SONG_TYPE_FAV);
		db.savePrivateRadioSongs(songs(100, 30), PrivateRadioSong.SONG_TYPE_RECOMMEND);
		db.setPrivateRadioFavPercent(0.33f);
		// 20 slots at 0.33 call for 6.6 favs; the list holds 7, and recommend songs fill the rest.
		List<Song> list = db.getSongsForPlay(false);
		assertEquals(20, list.size());
		assertEquals(7, countType(list, PrivateRadioSong.SONG_TYPE_FAV));

		// At 0.9 the 18 fav slots find only 10 favs in the pool, so recommend fills the other 10.
		// The highest share the pool can honour is 10 / 20 = 0.5.
		db.setPrivateRadioFavPercent(0.9f);
		list = db.getSongsForPlay(false);
		assertEquals(10, countType(list, PrivateRadioSong.SONG_TYPE_FAV));
		assertEquals(10, countType(list, PrivateRadioSong.SONG_TYPE_RECOMMEND));
		assertEquals(0.5f, db.getMaxPrivateRadioFavPercent(), 0.0001f);
	}

	@Test
	public void savingSkipsSongsInThePoolAndRefusesUnknownTypes() throws Exception {
		// Ids 1-5 are all new, so 5 are saved. Of ids 4-7 only 6 and 7 are new, so 2 are saved,
		// and id 4 keeps its fav type.
		assertEquals(5, db.savePrivateRadioSongs(songs(1, 5), PrivateRadioSong.SONG_TYPE_FAV));
		assertEquals(2, db.savePrivateRadioSongs(songs(4, 4), PrivateRadioSong.SONG_TYPE_RECOMMEND));
		assertEquals(PrivateRadioSong.SONG_TYPE_FAV, db.getPrivateRadioSongType(4));
		int[] counts = new int[2];
		// counts[0] receives the favs and counts[1] the recommends.
		db.countPrivateRadioType(counts);
		assertEquals(Arrays.toString(new int[] { 5, 2 }), Arrays.toString(counts));
		try {
			// Type 3 is neither known type, so the save throws.
			db.savePrivateRadioSongs(songs(20, 1), 3);
			fail();
		} catch (fm.xiami.bmamba.exception.UnKnowSongTypeException e) {
			// expected
		}
	}

	@Test
	public void offlinePlayAndSyncOrderFollowTheSyncTimes() throws Exception {
		db.savePrivateRadioSongs(songs(1, 10), PrivateRadioSong.SONG_TYPE_FAV);
		db.savePrivateRadioSongs(songs(100, 30), PrivateRadioSong.SONG_TYPE_RECOMMEND);
		// Marking songs 3 and 105 as synced makes them the whole offline playlist.
		db.updatePrivateRadioSync(3);
		db.updatePrivateRadioSync(105);
		assertEquals(2, db.countSyncedSongs());
		List<Song> offline = db.getSongsForPlay(true);
		assertEquals(2, offline.size());

		// The other 38 pool songs are unsynced. Twenty come back, 4 of them favs, which matches 20
		// × 0.2, the share the logout test shows as the reset value.
		List<PrivateRadioSong> never = db.getSongsForSyncByNeverSynced();
		int fav = 0;
		for (PrivateRadioSong s : never) {
			assertTrue(s.getSongId() != 3 && s.getSongId() != 105);
			fav += s.getSongType() == PrivateRadioSong.SONG_TYPE_FAV ? 1 : 0;
		}
		assertEquals(20, never.size());
		assertEquals(4, fav);

		// A limit just past now returns both synced songs, oldest sync first (3 was marked before
		// 105). A limit of 1 is earlier than every stamp.
		List<PrivateRadioSong> old = db.getSongsForSyncBeforeLastTime(System.currentTimeMillis() + 1000);
		assertEquals(2, old.size());
		assertEquals(3, old.get(0).getSongId());
		assertTrue(db.getSongsForSyncBeforeLastTime(1).isEmpty());

		db.markPrivateRadioSongNeedSync(3);
		assertEquals(1, db.countSyncedSongs());
	}

	@Test
	public void logoutKeepsOnlyTheIntroTooltipAndLastMailKeys() {
		db.markReadInterduction();
		db.markTooltipShowed();
		db.setLastLoginMail("me@test.example");
		db.setLogin();
		db.setPassInitial(true);
		db.setPrivateRadioFavPercent(0.7f);
		db.addPlayLog(5);
		// checkLogout clears everything set above except the intro, tooltip and last-mail keys.
		// The fav share falls back to 0.2 and the play log queue empties.
		db.checkLogout();
		assertTrue(db.isReadInterduction());
		assertTrue(db.isTooltipShowed());
		assertEquals("me@test.example", db.getLastLoginMail());
		assertFalse(db.getLoginStatus());
		assertFalse(db.getPassInitial());
		assertEquals(0.2f, db.getPrivateRadioFavPercent(), 0);
		assertNull(db.getAPlayLog());
	}

	private static List<String> columns(SQLiteDatabase sql, String table) {
		List<String> names = new ArrayList<String>();
		Cursor c = sql.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(1) + " " + c.getString(2));
		}
		c.close();
		return names;
	}

	@Test
	public void openHelperMakesATablePerColumnClassWithInheritedColumnsAndRecreatesOnUpgrade() {
		SQLiteDatabase sql = helper.getWritableDatabase();
		// Each table is named by the simple name of its column class.
		List<String> pool = columns(sql, PrivateRadioSongColumns.class.getSimpleName());
		for (String c : new String[] { "_id INTEGER", "song_id INTEGER", "song_name TEXT", "album_id INTEGER",
				"album_cover TEXT", "artist_name TEXT", "artist_logo TEXT", "rand_ INTEGER", "fetch_count INTEGER" }) {
			assertTrue(c + " in " + pool, pool.contains(c));
		}
		assertTrue(columns(sql, UserProfileColumns.class.getSimpleName()).contains("email TEXT"));
		for (Class<?> c : new Class<?>[] { KeyValueColumns.class, FavOperationRecColumns.class, PlayLogColumns.class,
				ArtistPhotoColumns.class }) {
			assertFalse(columns(sql, c.getSimpleName()).isEmpty());
		}

		ContentValues user = new ContentValues();
		user.put(UserProfileColumns.USER_ID, 7);
		sql.insertOrThrow(UserProfileColumns.class.getSimpleName(), null, user);
		try {
			// A second insert of user_id 7 must hit the unique constraint.
			sql.insertOrThrow(UserProfileColumns.class.getSimpleName(), null, user);
			fail("user_id is unique");
		} catch (SQLiteConstraintException e) {
			// expected
		}

		// Version 2 with only three column classes goes through an upgrade that recreates the
		// tables, so the user row inserted above is gone.
		OpenHelper upgraded = new OpenHelper(RuntimeEnvironment.getApplication(), "bmamba", 2,
				PrivateRadioSongColumns.class, UserProfileColumns.class, KeyValueColumns.class);
		assertNull(new Database(upgraded).getUserProfile());
		upgraded.close();
	}

	@Test
	public void keyValuesKeepOneRowPerKeyAndFallBackToDefaults() {
		// A missing key returns the caller's default, or null for strings.
		assertEquals(9, db.getKeyValueInt("missing", 9));
		assertEquals(3L, db.getKeyValueLong("missing", 3L));
		assertTrue(db.getKeyValueBoolean("missing", true));
		assertNull(db.getKeyValueString("missing"));
		db.setKeyValue("k", "1");
		// The second write replaces the first, leaving one row whose value parses as both int and
		// float.
		db.setKeyValue("k", "42");
		assertEquals(42, db.getKeyValueInt("k", 0));
		assertEquals(42f, db.getKeyValueFloat("k", 0f), 0);
		assertEquals(1, helper.getReadableDatabase().query(KeyValueColumns.class.getSimpleName(), null,
				KeyValueColumns.KEY + "=?", new String[] { "k" }, null, null, null).getCount());
	}

	@Test
	public void imageUrlsGetTheirSizeMarkerRewritten() {
		// The _1 size marker becomes the given suffix and 0 drops it; a URL without a marker is
		// left unchanged.
		assertEquals("http://h/p/a.jpg", XQuery.makeImageUrlBySuffix("http://h/p/a_1.jpg", 0));
		assertEquals("http://h/p/a_4.jpg", XQuery.makeImageUrlBySuffix("http://h/p/a_1.jpg", 4));
		assertEquals("http://h/p/a.jpg", XQuery.makeImageUrlBySuffix("http://h/p/a.jpg", 4));
	}

	@Test
	public void statusIsOkOrFailsWithTheServersMessage() throws Exception {
		// A status of ok returns true, failed throws with the server's msg, and a missing status
		// key throws JSONException.
		assertTrue(BaseParser.checkStatus(new JSONObject("{\"status\":\"ok\"}")));
		try {
			BaseParser.checkStatus(new JSONObject("{\"status\":\"failed\",\"msg\":\"Wrong email\"}"));
			fail();
		} catch (ResponseFailException e) {
			assertEquals("Wrong email", e.getMessage());
		}
		try {
			BaseParser.checkStatus(new JSONObject("{}"));
			fail();
		} catch (JSONException e) {
			// expected
		}
	}

	@Test
	public void fileNamesAndSampleSizes() {
		// The name is the last path segment without its extension; a string with no slash, or
		// null, gives null.
		assertEquals("song", FileUtil.getFileNameFromUrl("http://h/a/b/song.mp3"));
		assertEquals("a7p1", FileUtil.getFileNameFromUrl("http://h/img/a7p1.jpg"));
		assertNull(FileUtil.getFileNameFromUrl("song.mp3"));
		assertNull(FileUtil.getFileNameFromUrl(null));

		// The values fit the smaller whole ratio: 2000/500 = 4 and 1500/500 = 3 give 3, 600/500
		// gives 1, and an image smaller than the target gives 0.
		assertEquals(3, ImageLoader.calcSampleSize(2000, 1500, 500, 500));
		assertEquals(1, ImageLoader.calcSampleSize(600, 600, 500, 500));
		assertEquals(0, ImageLoader.calcSampleSize(400, 300, 500, 500));
	}
}
