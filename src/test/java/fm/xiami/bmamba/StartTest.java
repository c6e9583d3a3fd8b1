package fm.xiami.bmamba;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import fm.xiami.api.SplashImage;
import fm.xiami.bmamba.activity.InterductionActivity;
import fm.xiami.bmamba.activity.LoginActivity;
import fm.xiami.bmamba.activity.PlayerActivity;
import fm.xiami.bmamba.activity.UpgradeActivity;
import fm.xiami.bmamba.data.Database;
import fm.xiami.file.ImageLoader;
import fm.xiami.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Host host;
	private Database db;

	@Before
	public void setUp() {
		host = new Host();
		db = new Database(((RadioApplication) host.app).getDbHelper());
	}

	@Test
	public void firstRunShowsTheIntroAndStoresTheServersSplashImage() throws Exception {
		host.launch();
		host.await(InterductionActivity.class, 10000);
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return db.getSplashImageUpdateTime() > 0;
			}
		});
		ImageLoader loader = new ImageLoader(FileUtil.getImageDir(host.app).getAbsolutePath());
		File image = loader.getImageFile(new SplashImage());
		assertTrue(image.exists());

		// a stored image older than the server's is fetched again
		final long current = db.getSplashImageUpdateTime();
		db.setSplashImageUpdateTime(1);
		db.markReadInterduction();
		host.launch();
		host.await(LoginActivity.class, 10000);
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return db.getSplashImageUpdateTime() == current;
			}
		});
		assertTrue(image.exists());
	}

	@Test
	public void savedUserGoesStraightToThePlayer() throws Exception {
		TestUser.register("secret1").signIn(host);
		host.launch();
		host.await(PlayerActivity.class, 10000);
	}

	@Test
	public void introStartButtonMarksTheGuideReadAndOpensLogin() throws Exception {
		InterductionActivity intro = (InterductionActivity) host.start(new android.content.Intent(host.app,
				InterductionActivity.class));
		ViewPager pager = (ViewPager) ((ViewGroup) intro.findViewById(R.id.guide_container)).getChildAt(0);
		pager.setCurrentItem(2);
		host.run(500);
		assertFalse(db.isReadInterduction());
		host.click(R.id.guide_start_app);
		assertTrue(db.isReadInterduction());
		host.await(LoginActivity.class, 5000);
		assertTrue(intro.isFinishing());

		// with a stored user it opens the player and leaves no guide under it
		TestUser.register("secret1").signIn(host);
		intro = (InterductionActivity) host.start(new android.content.Intent(host.app, InterductionActivity.class));
		pager = (ViewPager) ((ViewGroup) intro.findViewById(R.id.guide_container)).getChildAt(0);
		pager.setCurrentItem(2);
		host.run(500);
		host.click(R.id.guide_start_app);
		host.await(PlayerActivity.class, 5000);
		assertTrue(intro.isFinishing());
	}

	@Test
	public void theOnlineConfigurationCanForceTheUpgradeScreen() {
		System.setProperty("umeng.upgrade", "1");
		try {
			host.launch();
			host.await(UpgradeActivity.class, 10000);
		} finally {
			System.clearProperty("umeng.upgrade");
		}
	}
}
