package fm.xiami.bmamba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.MusicServer;

/**
 * The phone under Robolectric, doing what Android would for the app and no more: device state,
 * starting the activities and services the app starts, handing bound services their binders,
 * delivering broadcasts, and running the main looper and the app's background work. It also acts
 * as the user and reads the screen.
 */
public class Host {

	/**
	 * Length of every song the media player is given, in milliseconds.
	 */
	public static final int SONG_DURATION_MILL = 180000;

	private static MusicServer sServer;

	public final Application app;
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final Map<Class<?>, Integer> mLastStartIds = new HashMap<Class<?>, Integer>();
	private final Map<Activity, ShadowActivity.IntentForResult> mResultTo = new HashMap<Activity, ShadowActivity.IntentForResult>();
	private final Map<Activity, Activity> mCallers = new HashMap<Activity, Activity>();
	private final Map<Class<? extends Service>, ServiceController<? extends Service>> mBindable = new HashMap<Class<? extends Service>, ServiceController<? extends Service>>();
	private int mBoundCount = 0;
	private final Map<String, Intent> mSticky = new HashMap<String, Intent>();
	private final Set<BroadcastReceiver> mStickyDelivered = Collections.newSetFromMap(new IdentityHashMap<BroadcastReceiver, Boolean>());
	private int mStartId = 0;
	private Intent mLeftTo;
	private final Sensor mAccelerometer;

	public Host() {
		startServer();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a storage card of 8 GB with 4 GB free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * 1024 * 1024, 1024 * 1024,
				1024 * 1024);
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(mAccelerometer);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(SONG_DURATION_MILL, 100);
			}
		});
		setNetwork(ConnectivityManager.TYPE_WIFI);
		prepareBindings();
		Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG);
		headset.putExtra("state", 1);
		sendSticky(headset);
	}

	/**
	 * Starts the stand-in music service in this JVM unless one already listens on port 80.
	 */
	public static synchronized void startServer() {
		if (sServer != null) {
			return;
		}
		// the app's HTTPS calls trust the stand-in's certificate
		System.setProperty("javax.net.ssl.trustStore", MusicServer.KEYSTORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", MusicServer.KEYSTORE_PASSWORD);
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			s.close();
			return;
		} catch (IOException e) {
			// nothing listens: start one
		}
		try {
			sServer = new MusicServer(new File("stubs/server"));
			sServer.start("127.0.0.1", 80, 443);
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the stand-in server", e);
		}
	}

	// ---- device state

	public void wifi() {
		changeNetwork(ConnectivityManager.TYPE_WIFI);
	}

	public void mobile() {
		changeNetwork(ConnectivityManager.TYPE_MOBILE);
	}

	public void noNetwork() {
		changeNetwork(-1);
	}

	private void changeNetwork(int type) {
		setNetwork(type);
		run(1500);
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		int subtype = type == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.NETWORK_TYPE_HSPA : 0;
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
				subtype, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, type == ConnectivityManager.TYPE_MOBILE ? info
				: null);
		Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		changed.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null);
		sendSticky(changed);
	}

	public void unplugHeadset() {
		Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG);
		headset.putExtra("state", 0);
		sendSticky(headset);
		run(200);
	}

	/**
	 * The phone's call state changes (ringing, off hook, idle), as a call comes and ends.
	 */
	public void call(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		run(200);
	}

	/**
	 * The storage card is taken out; Android tells the apps with the card's file: URI.
	 */
	public void removeCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		run(200);
	}

	public void shake() {
		float g = SensorManager.GRAVITY_EARTH;
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(mAccelerometer).setValues(new float[] { 3 * g, 2 * g, g })
						.build());
		run(200);
	}

	/**
	 * A press of a media key, as Android hands it to the receiver the app registered for it.
	 */
	public void mediaKey(int keyCode) {
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
			key.setComponent(new ComponentName(app, "fm.xiami.bmamba.widget.MyRemoteControler"));
			key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
			app.sendBroadcast(key);
		}
		run(100);
	}

	// ---- the app's start and what Android does when it asks

	/**
	 * Starts the app at its launcher activity, as a fresh start from the home screen does.
	 */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	public Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent()
					.getClassName());
			Activity caller = current();
			ShadowActivity.IntentForResult forResult = null;
			if (caller != null) {
				forResult = shadowOf(caller).getNextStartedActivityForResult();
				if (!caller.isFinishing()) {
					mActivities.get(mActivities.size() - 1).pause().stop();
				}
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			mActivities.add(c);
			if (forResult != null && forResult.intent.filterEquals(intent)) {
				mResultTo.put(c.get(), forResult);
				mCallers.put(c.get(), caller);
			}
			c.create();
			startPendingServices();
			createBoundServices();
			deliverSticky();
			c.start().postCreate(null).resume().visible();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Activity current() {
		return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
	}

	/**
	 * The last intent the app handed to another app.
	 */
	public Intent leftTo() {
		return mLeftTo;
	}

	/**
	 * The activities not finished, from the first started to the one showing.
	 */
	public List<Activity> stack() {
		List<Activity> list = new ArrayList<Activity>();
		for (ActivityController<? extends Activity> c : mActivities) {
			list.add(c.get());
		}
		return list;
	}

	/**
	 * Runs the phone until the given screen shows, and returns it.
	 */
	public <T extends Activity> T await(final Class<T> screen, long timeoutMillis) {
		return until(timeoutMillis, new Callable<T>() {
			@Override
			public T call() {
				return screen.isInstance(current()) ? screen.cast(current()) : null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = mServices.get(cls);
		return c == null ? null : (T) c.get();
	}

	/**
	 * One turn of the host: runs what is due on the main looper, then starts the services and
	 * activities the app asked for and ends the ones it finished.
	 */
	private void step() {
		deliverSticky();
		shadowOf(Looper.getMainLooper()).idle();
		startPendingServices();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
				// another app, such as the browser, takes it
				mLeftTo = next;
				continue;
			}
			start(next);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = mActivities.get(i);
			if (c.get().isFinishing() || c.get().isDestroyed()) {
				mActivities.remove(i);
				if (!c.get().isDestroyed()) {
					c.pause().stop().destroy();
				}
				ShadowActivity.IntentForResult forResult = mResultTo.remove(c.get());
				Activity caller = mCallers.remove(c.get());
				if (forResult != null && !caller.isFinishing()) {
					shadowOf(caller).receiveResult(forResult.intent, shadowOf(c.get()).getResultCode(),
							shadowOf(c.get()).getResultIntent());
				}
				if (i == mActivities.size() && i > 0) {
					mActivities.get(i - 1).restart().resume();
				}
			}
		}
		Intent stopped;
		while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
			stopService(stopped.getComponent().getClassName());
		}
		for (Class<?> cls : new ArrayList<Class<?>>(mServices.keySet())) {
			ShadowService s = shadowOf(mServices.get(cls).get());
			if (s.isStoppedBySelf() && (s.getStopSelfId() <= 0 || s.getStopSelfId() == mLastStartIds.get(cls))) {
				stopService(cls.getName());
			}
		}
	}

	private void stopService(String className) {
		for (Class<?> cls : new ArrayList<Class<?>>(mServices.keySet())) {
			if (cls.getName().equals(className)) {
				mServices.remove(cls).destroy();
				prepareBindings();
			}
		}
	}

	/**
	 * A receiver registered for a sticky broadcast gets the last one sent, as on Android.
	 */
	private void deliverSticky() {
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (mStickyDelivered.add(w.broadcastReceiver)) {
				for (Intent sticky : mSticky.values()) {
					if (w.intentFilter.matchAction(sticky.getAction())) {
						w.broadcastReceiver.onReceive(w.context, new Intent(sticky));
					}
				}
			}
		}
	}

	private void sendSticky(Intent intent) {
		mSticky.put(intent.getAction(), intent);
		app.sendStickyBroadcast(intent);
	}

	private void startPendingServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(
						Service.class);
				ServiceController<? extends Service> c = bindable(cls);
				mLastStartIds.put(cls, ++mStartId);
				c.withIntent(intent).startCommand(0, mStartId);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Creates the service if it is not running.
	 */
	private ServiceController<? extends Service> bindable(Class<? extends Service> cls) {
		ServiceController<? extends Service> c = mServices.get(cls);
		if (c == null) {
			c = mBindable.containsKey(cls) ? mBindable.remove(cls) : Robolectric.buildService(cls);
			mServices.put(cls, c);
			c.create();
			deliverSticky();
		}
		return c;
	}

	/**
	 * Readies an instance of each of the app's services that can be bound and hands its binder to
	 * the screens that bind it; the service is created when it is bound or started.
	 */
	private void prepareBindings() {
		try {
			for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_SERVICES).services) {
				Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
				if (!mServices.containsKey(cls) && !mBindable.containsKey(cls)) {
					ServiceController<? extends Service> c = Robolectric.buildService(cls);
					IBinder binder = c.get().onBind(new Intent(app, cls));
					if (binder != null) {
						mBindable.put(cls, c);
						shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A bind with BIND_AUTO_CREATE creates the service.
	 */
	private void createBoundServices() {
		int bound = shadowOf(app).getBoundServiceConnections().size();
		if (bound > mBoundCount) {
			for (Class<? extends Service> cls : new ArrayList<Class<? extends Service>>(mBindable.keySet())) {
				bindable(cls);
			}
		}
		mBoundCount = bound;
		prepareBindings();
	}

	/**
	 * Lets the given time pass on the phone's clock, with the app's background threads running.
	 */
	public void run(long millis) {
		long end = millis;
		while (end > 0) {
			long slice = Math.min(50, end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
			step();
			pause(5);
			end -= slice;
		}
		step();
	}

	/**
	 * Lets a long time pass on the phone's clock, in one-second steps.
	 */
	public void fastForward(long millis) {
		for (long left = millis; left > 0; left -= 1000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, left)));
			step();
			pause(1);
		}
	}

	/**
	 * Runs the phone until the condition holds, failing after about the given real time.
	 */
	public <T> T until(long timeoutMillis, Callable<T> condition) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			try {
				T value = condition.call();
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out on " + screen());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pause(10);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- acting as the user

	public void type(int id, String text) {
		((TextView) current().findViewById(id)).setText(text);
		step();
	}

	public void click(int id) {
		View v = current().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + id + " on " + screen());
		}
		v.performClick();
		run(600);
	}

	/**
	 * Taps a preference of the settings screen showing: a check box turns over first.
	 */
	public void tapPreference(int keyResId) {
		Preference p = ((PreferenceActivity) current()).findPreference(app.getString(keyResId));
		if (p instanceof CheckBoxPreference) {
			((CheckBoxPreference) p).setChecked(!((CheckBoxPreference) p).isChecked());
		}
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		run(300);
	}

	/**
	 * Opens the screen's options menu, as the menu key does, and picks the item.
	 */
	public void clickMenu(int itemId) {
		Activity a = current();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(itemId));
		run(300);
	}

	public void back() {
		current().onBackPressed();
		run(300);
	}

	/**
	 * Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog showing.
	 */
	public void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		run(300);
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---- the screen

	public String screen() {
		Activity a = current();
		if (a == null) {
			return "(no screen)";
		}
		StringBuilder s = new StringBuilder(a.getClass().getSimpleName()).append(':');
		texts(a.getWindow().getDecorView(), s);
		Dialog d = dialog();
		if (d != null) {
			s.append(" | dialog:");
			texts(d.getWindow().getDecorView(), s);
		}
		return s.toString();
	}

	private static void texts(View v, StringBuilder into) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			into.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), into);
			}
		}
	}

	/**
	 * Draws the showing screen into a PNG file.
	 */
	public void png(File file) throws IOException {
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
