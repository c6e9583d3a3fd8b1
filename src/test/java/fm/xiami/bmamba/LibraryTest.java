package fm.xiami.bmamba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.net.TrafficStats;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fm.xiami.api.ArtistPhoto;
import fm.xiami.api.RadioPushNews;
import fm.xiami.api.Song;
import fm.xiami.api.request.AbstractRequest;
import fm.xiami.api.request.GetRadioAppInfoRequest;
import fm.xiami.api.request.GetRadioPushNewsRequest;
import fm.xiami.api.request.GetRecommendSongsRequest;
import fm.xiami.api.request.ThumbDownRequest;
import fm.xiami.api.request.ThumbUpRequest;
import fm.xiami.bmamba.activity.UpgradeActivity;
import fm.xiami.bmamba.widget.SlidingFrontView;
import fm.xiami.file.Downloader;
import fm.xiami.graphic.CrossFadeDrawable;
import fm.xiami.graphic.KenBurnDrawable;
import fm.xiami.media.GeniusRadioSource;
import fm.xiami.media.MusicPlayer;
import fm.xiami.media.RadioSource;
import fm.xiami.media.WebRadioSource;
import fm.xiami.util.HttpUtil;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.XQuery;
import fm.xiami.widget.CircleImageView;
import fm.xiami.widget.RealWaveFormView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVisualizer;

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
		// Host's constructor sets Wi-Fi as the active network, a mounted card with free space, an
		// accelerometer, a sticky plugged-headset broadcast and a fixed song length for every
		// media player.
		host = new Host();
	}

	/**
	 * Returns the same source once it holds songs. until treats null as not yet, so an empty
	 * source keeps the phone stepping for up to 10 s of real time, then fails with an
	 * AssertionError naming the screen.
	 */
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
		// Walks the genius list until it comes back to the seed object or has no more songs. Every
		// song passed must share the seed's artist or album.
		do {
			Song s = genius.getCurrentSong();
			assertTrue(s.getArtistId() == seed.getArtistId() || s.getAlbumId() == seed.getAlbumId());
			genius.moveToNext();
		} while (genius.getCurrentSong() != seed && genius.hasMore());
	}

	@Test
	public void passingTheLastSongWaitsForTheReloadAndGoesToItsFirstSong() {
		final RadioSource web = loaded(new WebRadioSource(new XQuery(host.app), 2));
		// With playing set, moving past the last song clears the current song and path and leaves
		// the source waiting. Once the reload finishes, it stands on the reloaded list's first
		// song, 1002 for radio 2.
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
		// The first getAudioPath call waits on the latch, which opens only after both starts were
		// asked for, and then returns null. Later calls give the real path, so the second start
		// finds the load still running and can only succeed if it is carried out after it.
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

	/**
	 * Asks the server for up to 100 recommended songs for the user and returns their ids in the
	 * order given.
	 */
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
		// got[0] holds the callback's value and got[1] whether the callback ran. The flag is kept
		// apart because the value can itself be null, and until stops only when got[1] becomes
		// true.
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
		// Song 1010 is recommended at first, drops out after a thumb down, and returns after a
		// thumb up. The same round is then made through XQuery.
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
		// The upgrade screen is started directly. Its install button's VIEW intent names no
		// component of the app, so Host's step keeps it as leftTo, and until returns it once it is
		// set.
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
		// Port 0 lets the system pick a free port. The handler announces the full length, then
		// holds the body back for 300 ms, so the downloader reads headers before any data arrives.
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
		// After the run, the last progress reported is 1, the whole file. The failing download
		// below must then overwrite it with -1.
		assertEquals(1, progress[0], 0);

		// The parent directory does not exist, so writing the file fails. progress[0] still holds
		// 1 from the first download, so reading -1 proves that onFail ran.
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

	/**
	 * Makes TrafficStats report the static received count for any uid, so the test sets the
	 * counter by hand between saves.
	 */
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
		// Between the two saves the counter grew from 1,000,000 to 5,000,000, so 4,000,000 bytes
		// are counted.
		assertEquals(4000000, NetworkUtil.getTrafficStatsBytes(host.app).first[0]);
		// a restart moves the boot instant and the counter starts again from zero
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		Traffic.received = 200000;
		NetworkUtil.saveTrafficStats(host.app);
		// The new reading of 200,000 is below the last one of 5,000,000 and follows the clock
		// move, so it is added in full: 4,000,000 + 200,000 = 4,200,000.
		assertEquals(4200000, NetworkUtil.getTrafficStatsBytes(host.app).first[0]);
	}

	@Test
	public void everyAddedPictureTakesASlideshowSlot() throws Exception {
		Bitmap.Config rgb = Bitmap.Config.ARGB_8888;
		KenBurnDrawable slides = new KenBurnDrawable(Bitmap.createBitmap(10, 10, rgb));
		slides.setBounds(0, 0, 100, 100);
		List<Bitmap> pictures = new ArrayList<Bitmap>();
		for (int i = 0; i < 5; i++) {
			// The widths 10 to 14 keep the five pictures distinct. containsAll then checks by
			// equality that each added picture sits somewhere in the private mBitmaps array,
			// whatever its slot.
			pictures.add(Bitmap.createBitmap(10 + i, 10, rgb));
			slides.addBitmap(pictures.get(i));
		}
		Field slots = KenBurnDrawable.class.getDeclaredField("mBitmaps");
		slots.setAccessible(true);
		assertTrue(Arrays.asList((Bitmap[]) slots.get(slides)).containsAll(pictures));
	}

	/**
	 * The phone's audio effects report the capture sizes and rate a visualizer may use.
	 */
	@Implements(Visualizer.class)
	public static class Capture extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			return 20000;
		}
	}

	@Test
	@Config(shadows = Capture.class)
	public void theWaveformStartsAgainAfterItsVisualizerWasStopped() {
		RealWaveFormView wave = new RealWaveFormView(host.app);
		MediaPlayer player = new MediaPlayer();
		// Start, stop, then start again on the same player, then draw while enabled. The test
		// passes if none of these calls throws.
		wave.startVisualizer(player);
		wave.stopVisualizer();
		wave.startVisualizer(player);
		wave.setEnabled(true);
		wave.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void theCrossFadeBackgroundStopsOnceFreedAndTakesNoPictureWithoutACard() throws Exception {
		CrossFadeDrawable background = new CrossFadeDrawable(host.app);
		// Once freed, the drawable's private handler must hold no pending message with what 0.
		background.freeDrawableContext();
		Field cycle = CrossFadeDrawable.class.getDeclaredField("mHandler");
		cycle.setAccessible(true);
		assertFalse(((Handler) cycle.get(background)).hasMessages(0));

		// removeCard marks the card removed and broadcasts it, so a new drawable must refuse to
		// take the photo.
		host.removeCard();
		assertFalse(new CrossFadeDrawable(host.app).filterThenAddBitmap(new ArtistPhoto(1, "http://www.music.example/img/1.jpg")));
	}

	@Test
	public void onWifiTheMobileRadiosSubtypeDoesNotCountAsMobileData() {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile entry is disconnected with an HSPA subtype while Wi-Fi stays active, as Host
		// set it. It must not count as mobile data until host.mobile makes mobile the connected,
		// active network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(NetworkUtil.isConnectMobileNetwork(host.app));
		host.mobile();
		assertTrue(NetworkUtil.isConnectMobileNetwork(host.app));
	}

	@Test
	public void aSlidingFrontViewMeasuredAgainStaysOnTheOpenSide() {
		SlidingFrontView front = new SlidingFrontView(host.app);
		LinearLayout inner = new LinearLayout(host.app);
		inner.addView(new View(host.app), new LinearLayout.LayoutParams(10, 10));
		front.addView(inner);
		// Both specs are EXACTLY, so the view is measured at a fixed 480 by 800, the same size it
		// is laid out at below.
		int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
		// the first layout adds the shadows and asks for another, which sizes the panes
		for (int i = 0; i < 3; i++) {
			front.forceLayout();
			front.measure(width, height);
			front.layout(0, 0, 480, 800);
		}
		// After the passes, the view rests at 480 minus the slide offset. Sliding left and
		// measuring again must bring the scroll to 0 and keep it there.
		assertEquals(480 - front.getSlideOffset(), front.getScrollX());
		front.slideTo(SlidingFrontView.SlideState.left);
		front.forceLayout();
		front.measure(width, height);
		assertEquals(0, front.getScrollX());
	}

	@Test
	public void aCircleImageViewInflatesFromALayout() throws Exception {
		// createView with no prefix and an empty attribute set builds the view the way inflating
		// it from a layout does.
		View view = LayoutInflater.from(host.app).createView(CircleImageView.class.getName(), null,
				Robolectric.buildAttributeSet().build());
		assertTrue(view instanceof CircleImageView);
	}
}
