package fm.xiami.bmamba;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app from its launcher activity as a fresh install would, follows it while
 * it runs by itself, and prints each screen it shows, with a PNG of it under target/screens/.
 * Not part of the test run; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Activity shown = host.launch();
		int n = 0;
		for (long waited = 0; waited <= 5000; waited += 100) {
			host.run(100);
			if (host.current() != shown || waited == 0) {
				shown = host.current();
				host.run(300);
				String name = String.format("%02d-%s.png", ++n, shown.getClass().getSimpleName());
				host.png(new File("target/screens", name));
				System.out.println("SCREEN " + host.screen() + "  (target/screens/" + name + ")");
			}
		}
	}
}
