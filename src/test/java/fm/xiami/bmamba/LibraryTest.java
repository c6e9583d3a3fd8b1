package fm.xiami.bmamba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fm.xiami.api.RadioPushNews;
import fm.xiami.api.Song;
import fm.xiami.api.request.GetRadioAppInfoRequest;
import fm.xiami.api.request.GetRadioPushNewsRequest;
import fm.xiami.api.request.GetRecommendSongsRequest;
import fm.xiami.api.request.ThumbDownRequest;
import fm.xiami.api.request.ThumbUpRequest;
import fm.xiami.bmamba.activity.UpgradeActivity;
import fm.xiami.file.Downloader;
import fm.xiami.media.GeniusRadioSource;
import fm.xiami.media.RadioSource;
import fm.xiami.media.WebRadioSource;
import fm.xiami.util.XQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Library calls the app itself does not make.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	private RadioSource loaded(final RadioSource source) {
		return host.until(10000, new Callable<RadioSource>() {
			@Override
			public RadioSource call() {
				return source.isEmpty() ? null : source;
			}
		});
	}

	@Test
	public void webAndGeniusRadioSourcesLoadTheirSongs() {
		RadioSource web = loaded(new WebRadioSource(new XQuery(host.app), 1));
		assertEquals(1001, web.getCurrentSong().getSongId());
		assertEquals("http://www.music.example/audio/1001.mp3", web.getAudioPath());

		RadioSource genius = loaded(new GeniusRadioSource(new XQuery(host.app), 1015));
		Song seed = genius.getCurrentSong();
		do {
			Song s = genius.getCurrentSong();
			assertTrue(s.getArtistId() == seed.getArtistId() || s.getAlbumId() == seed.getAlbumId());
			genius.moveToNext();
		} while (genius.getCurrentSong() != seed && genius.hasMore());
	}

	@Test
	public void passingTheLastSongKeepsItAndAppendsTheReloadedList() {
		final RadioSource web = loaded(new WebRadioSource(new XQuery(host.app), 2));
		web.setPlaying(true);
		while (web.hasMore()) {
			web.moveToNext();
		}
		final Song last = web.getCurrentSong();
		web.moveToNext();
		assertEquals(last, web.getCurrentSong());
		assertTrue(web.isWaiting());
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !web.isWaiting();
			}
		});
		assertEquals(last, web.getCurrentSong());
		web.moveToNext();
		assertEquals(1002, web.getCurrentSong().getSongId());
	}

	private List<Integer> recommended(TestUser user) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("count", "100");
		List<Integer> ids = new ArrayList<Integer>();
		for (Song s : new GetRecommendSongsRequest().doRequest(params, user.email, user.md5)) {
			ids.add(s.getSongId());
		}
		return ids;
	}

	@Test
	public void thumbDownKeepsASongOutOfRecommendationsAndThumbUpBringsItBack() throws Exception {
		TestUser user = TestUser.register("secret1");
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", "1010");
		assertTrue(recommended(user).contains(1010));
		assertTrue(new ThumbDownRequest().doRequest(params, user.email, user.md5));
		assertFalse(recommended(user).contains(1010));
		assertTrue(new ThumbUpRequest().doRequest(params, user.email, user.md5));
		assertTrue(recommended(user).contains(1010));
	}

	@Test
	public void pushNewsAndAppInfoAreRead() throws Exception {
		List<RadioPushNews> news = new GetRadioPushNewsRequest().doRequest(new HashMap<String, String>());
		assertEquals(2, news.size());
		assertEquals("New songs every morning", news.get(0).getTitle());

		Map<String, String> info = new GetRadioAppInfoRequest().doRequest(new HashMap<String, String>());
		host.start(new Intent(host.app, UpgradeActivity.class));
		host.click(R.id.install);
		Intent open = host.until(10000, new Callable<Intent>() {
			@Override
			public Intent call() {
				return host.leftTo();
			}
		});
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(info.get(GetRadioAppInfoRequest.KEY_APP_URL), open.getDataString());
	}

	@Test
	public void downloaderWritesTheFileAndReportsProgress() throws Exception {
		File file = new File(host.app.getCacheDir(), "1001");
		final double[] progress = { 0 };
		Downloader d = new Downloader("http://www.music.example/audio/1001.mp3", file);
		d.setOnDownloadListener(new Downloader.OnDownloadListener() {
			@Override
			public void onProgress(double percent) {
				progress[0] = percent;
			}

			@Override
			public void onFail(int code, String message) {
				progress[0] = -1;
			}
		});
		d.run();
		assertEquals(8044, file.length());
		assertTrue(progress[0] > 0);

		Downloader missing = new Downloader("http://www.music.example/audio/1001.mp3", new File("/no/such/dir/f"));
		missing.setOnDownloadListener(new Downloader.OnDownloadListener() {
			@Override
			public void onProgress(double percent) {
			}

			@Override
			public void onFail(int code, String message) {
				progress[0] = -1;
			}
		});
		missing.run();
		assertEquals(-1, progress[0], 0);
	}
}
