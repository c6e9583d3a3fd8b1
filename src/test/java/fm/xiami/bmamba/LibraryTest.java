package fm.xiami.bmamba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fm.xiami.api.RadioPushNews;
import fm.xiami.api.Song;
import fm.xiami.api.request.AbstractRequest;
import fm.xiami.api.request.GetRadioAppInfoRequest;
import fm.xiami.api.request.GetRadioPushNewsRequest;
import fm.xiami.api.request.GetRecommendSongsRequest;
import fm.xiami.api.request.ThumbDownRequest;
import fm.xiami.api.request.ThumbUpRequest;
import fm.xiami.bmamba.activity.UpgradeActivity;
import fm.xiami.file.Downloader;
import fm.xiami.graphic.KenBurnDrawable;
import fm.xiami.media.GeniusRadioSource;
import fm.xiami.media.MusicPlayer;
import fm.xiami.media.RadioSource;
import fm.xiami.media.WebRadioSource;
import fm.xiami.util.HttpUtil;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.XQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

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
		assertEquals("http://www.music.example/audio/" + seed.getSongId() + ".mp3", genius.getAudioPath());
		do {
			Song s = genius.getCurrentSong();
			assertTrue(s.getArtistId() == seed.getArtistId() || s.getAlbumId() == seed.getAlbumId());
			genius.moveToNext();
		} while (genius.getCurrentSong() != seed && genius.hasMore());
	}

	@Test
	public void passingTheLastSongWaitsForTheReloadAndGoesToItsFirstSong() {
		final RadioSource web = loaded(new WebRadioSource(new XQuery(host.app), 2));
		web.setPlaying(true);
		while (web.hasMore()) {
			web.moveToNext();
		}
		web.moveToNext();
		assertEquals(null, web.getCurrentSong());
		assertEquals(null, web.getAudioPath());
		assertTrue(web.isWaiting());
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !web.isWaiting();
			}
		});
		assertEquals(1002, web.getCurrentSong().getSongId());
	}

	@Test
	public void aStartAskedForWhileAnEarlierLoadRunsIsCarriedOutAfterIt() {
		final CountDownLatch secondStart = new CountDownLatch(1);
		final RadioSource web = loaded(new WebRadioSource(new XQuery(host.app), 1) {
			private boolean held;

			@Override
			public String getAudioPath() {
				if (held) {
					return super.getAudioPath();
				}
				held = true;
				try {
					secondStart.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return null;
			}
		});
		final MusicPlayer player = new MusicPlayer(host.app, web);
		player.startPlayCurrent();
		player.startPlayCurrent();
		secondStart.countDown();
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return player.isPlaying();
			}
		});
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

	private Boolean ajax(TestUser user, AbstractRequest<Boolean> request, Map<String, String> params)
			throws Exception {
		final Boolean[] got = { null, false };
		XQuery xq = new XQuery(host.app);
		xq.auth(user.email, user.md5);
		xq.ajaxGet(request, params, new AjaxCallback<Boolean>() {
			@Override
			public void callback(String url, Boolean object, AjaxStatus status) {
				got[0] = object;
				got[1] = true;
			}
		});
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return got[1];
			}
		});
		return got[0];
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

		// through XQuery, as the app's screens call
		assertEquals(Boolean.TRUE, ajax(user, new ThumbDownRequest(), params));
		assertFalse(recommended(user).contains(1010));
		assertEquals(Boolean.TRUE, ajax(user, new ThumbUpRequest(), params));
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
		// a slow network: the body arrives after the headers
		final byte[] audio = HttpUtil.doGetStream(new URL("http://www.music.example/audio/1001.mp3")).readAllBytes();
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		slow.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, audio.length);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				ex.getResponseBody().write(audio);
				ex.close();
			}
		});
		slow.start();
		File file = new File(host.app.getCacheDir(), "1001");
		final double[] progress = { 0 };
		Downloader d = new Downloader("http://localhost:" + slow.getAddress().getPort() + "/1001.mp3", file);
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
		slow.stop(0);
		assertEquals(8044, file.length());
		assertEquals(1, progress[0], 0);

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

	@Implements(TrafficStats.class)
	public static class Traffic {
		static long received;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return received;
		}
	}

	@Test
	@Config(shadows = Traffic.class)
	public void trafficTotalsCountFromZeroAgainAfterARestart() {
		host.wifi();
		Traffic.received = 1000000;
		NetworkUtil.saveTrafficStats(host.app);
		Traffic.received = 5000000;
		NetworkUtil.saveTrafficStats(host.app);
		assertEquals(4000000, NetworkUtil.getTrafficStatsBytes(host.app).first[0]);
		// a restart moves the boot instant and the counter starts again from zero
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		Traffic.received = 200000;
		NetworkUtil.saveTrafficStats(host.app);
		assertEquals(4200000, NetworkUtil.getTrafficStatsBytes(host.app).first[0]);
	}

	@Test
	public void everyAddedPictureTakesASlideshowSlot() throws Exception {
		Bitmap.Config rgb = Bitmap.Config.ARGB_8888;
		KenBurnDrawable slides = new KenBurnDrawable(Bitmap.createBitmap(10, 10, rgb));
		slides.setBounds(0, 0, 100, 100);
		List<Bitmap> pictures = new ArrayList<Bitmap>();
		for (int i = 0; i < 5; i++) {
			pictures.add(Bitmap.createBitmap(10 + i, 10, rgb));
			slides.addBitmap(pictures.get(i));
		}
		Field slots = KenBurnDrawable.class.getDeclaredField("mBitmaps");
		slots.setAccessible(true);
		assertTrue(Arrays.asList((Bitmap[]) slots.get(slides)).containsAll(pictures));
	}
}
