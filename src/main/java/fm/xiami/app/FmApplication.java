/*
 * Base application that reads its own package's manifest meta-data once at startup and offers
 * typed lookups into it.
 */
package fm.xiami.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public abstract class FmApplication extends Application {

	public static final String KEY_LOGABLE = "LOGABLE";
	
	private Bundle mMetas;
	
	@Override
	public void onCreate() {
		ApplicationInfo ai;
		try {
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Only set here. The getters below need onCreate to have run and the package to
			// declare meta-data.
			mMetas = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Meta-data is loaded before super.onCreate, so a subclass can use the getters after its
		// own call to super.
		super.onCreate();
	}
	
	public boolean getMetaBoolean(String key) {
		// Like the other Bundle getters, gives the type's default (false, null or 0) for an absent
		// key.
		return mMetas.getBoolean(key);
	}
	
	public String getMetaString(String key) {
		return mMetas.getString(key);
	}
	
	public int getMetaInt(String key) {
		return mMetas.getInt(key);
	}
	
}
