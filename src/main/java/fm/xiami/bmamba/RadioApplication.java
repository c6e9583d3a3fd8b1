/*
 * Creates one shared database helper at startup. Its database name and version come from app
 * metadata, and it is built with the table column classes for songs, profile, key-values,
 * favourite operations, play log and artist photos. Components reach the helper through
 * getDbHelper. It also supplies the login e-mail and token from the stored user profile, and a
 * fixed app name.
 */
package fm.xiami.bmamba;

import fm.xiami.api.IFApplication;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.api.db.columns.ArtistPhotoColumns;
import fm.xiami.api.db.columns.KeyValueColumns;
import fm.xiami.app.FmApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.FavOperationRecColumns;
import fm.xiami.bmamba.data.PlayLogColumns;
import fm.xiami.bmamba.data.PrivateRadioSongColumns;
import fm.xiami.bmamba.data.UserProfile;
import fm.xiami.bmamba.data.UserProfileColumns;

public class RadioApplication extends FmApplication implements IFApplication {
	private static final String APP_NAME = "android_radio";	
	private static final String META_DBNAME = "DB_NAME";
	private static final String META_DBVERSION = "DB_VERSION";

	private OpenHelper mDbHelper;
	@Override
	public void onCreate() {
		super.onCreate();
		
		String dbName = getMetaString(META_DBNAME);
		int version = getMetaInt(META_DBVERSION);
        mDbHelper = new OpenHelper(this, dbName, version, 
        		PrivateRadioSongColumns.class,
        		UserProfileColumns.class,
        		KeyValueColumns.class,
        		FavOperationRecColumns.class,
        		PlayLogColumns.class,
        		ArtistPhotoColumns.class);
	}
       
    public OpenHelper getDbHelper() {
    	return mDbHelper;
    }
    
	@Override
	public String[] getAuthInfo() {
		Database db = new Database(mDbHelper);
		UserProfile user = db.getUserProfile();
		// Returns null when no user profile is stored; otherwise it returns the e-mail and then
		// the auth token.
		return user != null ? new String[] { user.getEmail(), user.getAuthToken() } : null;
	}
	
	@Override
	public String getAppName() {
		return APP_NAME;
	}	
}
