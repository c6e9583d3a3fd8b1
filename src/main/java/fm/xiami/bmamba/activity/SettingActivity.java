/*
 * Settings screen built from a preference XML resource, with one click listener that dispatches on
 * each preference's key to sync, sharing, logout, cache cleanup, web pages and an update check.
 * onCreate sends users without a stored profile to login. It also binds PlayService so that sync
 * and shake switching can reach it through mService, and registers mReceiver for sync and cleanup
 * broadcasts; onDestroy undoes both. The isSyncing and isCleanning flags are set when a request
 * starts here and cleared by mReceiver when the matching broadcast arrives.
 */
package fm.xiami.bmamba.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import fm.xiami.api.db.OpenHelper;
import fm.xiami.bmamba.PlayService;
import fm.xiami.bmamba.R;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.sync.RadioSyncService;
import fm.xiami.share.ShareManageActivity;
import fm.xiami.util.FileUtil;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;

/**
 * Setting page
 */
public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * Action broadcast at the very start of logout, before the delayed cleanup in checkLogout
     * runs.
     */
    public static final String USER_LOGOUT = "fm.xiami.bc_user_logout";
    /**
     * Free-space threshold for manual sync, compared with FileUtil.checkExternalStorageM(): a
     * reading of 9 shows the sync-failed dialog, while 10 or more goes on to syncMusic.
     */
    public static final long MINI_FREE_SPACE_M = 10;
    /**
     * Set by clearBuffer and cleared by mReceiver; while it is false, cleanup-finished broadcasts
     * are ignored.
     */
    boolean isCleanning = false;
    /**
     * Blocks a second manual sync from this screen; set by syncMusic and cleared only when
     * FORCE_SYNC_RECEIVED arrives.
     */
    boolean isSyncing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
        OpenHelper helper = ((RadioApplication)getApplication()).getDbHelper();
        mDb = new Database(helper);
        // No stored profile means no logged-in user. gotoLogin finishes this activity, but the
        // rest of onCreate still runs, so the service binding and receiver registration that
        // onDestroy undoes are still made.
        if (mDb.getUserProfile() == null) {
            gotoLogin();
        }
        bindService(new Intent(this, PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(RadioSyncService.FORCE_SYNC_RECEIVED);
        filter.addAction(RadioSyncService.ACTION_CLEANUP_FINISHED);
        registerReceiver(mReceiver, filter);

        Preference sync = findPreference(getString(R.string.setting_key_sync));

        // Wi-Fi is the only connection that allows sync. This is checked once here, and
        // syncMusic() checks it again at click time.
        if (NetworkUtil.getConnectState(this) != NetworkUtil.CONNECT_WIFI) {
            sync.setEnabled(false);
            sync.setSummary(R.string.need_wifi);
        } else {
            sync.setOnPreferenceClickListener(this);
        }

        findPreference(getString(R.string.setting_key_share)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.setting_key_logout)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.setting_key_clearbuffer)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.setting_key_bussiness)).setOnPreferenceClickListener(this);

        // The version row shows versionName as its summary. If the package lookup fails the
        // summary is left as it was, but the row still gets the click listener that starts the
        // update check.
        Preference pVersion = findPreference(getString(R.string.setting_key_version));
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            pVersion.setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        pVersion.setOnPreferenceClickListener(this);

        findPreference(getString(R.string.setting_key_about)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.setting_key_3G)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.setting_key_shake)).setOnPreferenceClickListener(this);
    }

    /**
     * Clears the stored login with setLogout before opening LoginActivity. FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing LoginActivity in the back stack to the top, and this screen then finishes
     * itself.
     */
    private void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        mDb.setLogout();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        unbindService(mConnection);
        // A dialog still showing when its activity is destroyed would leak its window, so
        // checkLogout's progress dialog is dismissed here first.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    ProgressDialog mDialog;

    /**
     * Logs out in two phases. The USER_LOGOUT broadcast and an uncancelable progress dialog go out
     * at once. After a 1000 ms delay on a Handler for this thread, the runnable wipes the database
     * login, the default shared preferences, traffic statistics, WebView saved credentials and
     * form data, and all cookies, then finishes.
     */
    public void checkLogout() {
        sendBroadcast(new Intent(USER_LOGOUT));
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.logout_in_progress));
        mDialog.setCancelable(false);
        mDialog.show();
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDb.checkLogout();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
                settings.edit().clear().commit();
                NetworkUtil.cleanTrafficStats(SettingActivity.this);
                WebViewDatabase db = WebViewDatabase.getInstance(SettingActivity.this);
                db.clearHttpAuthUsernamePassword();
                db.clearUsernamePassword();
                db.clearFormData();

                // CookieSyncManager is created before the CookieManager is fetched; an
                // IllegalStateException from either is printed and the activity still finishes.
                try {
                    CookieSyncManager.createInstance(SettingActivity.this);
                    CookieManager c = CookieManager.getInstance();
                    c.removeAllCookie();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                finish();
            }
        }, 1000);
    }

    /**
     * Only starts the cleanup in RadioSyncService. The result arrives later as
     * ACTION_CLEANUP_FINISHED and is reported by mReceiver because isCleanning is set here.
     */
    public void clearBuffer() {
        Toast.makeText(this, R.string.start_clean_up, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, RadioSyncService.class);
        intent.setAction(RadioSyncService.ACTION_CLEANUP);
        startService(intent);
        isCleanning = true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Keys are compared with the same string resources used to attach the listeners in
        // onCreate, so each branch matches exactly one preference.
        String key = preference.getKey();
        if (key.equals(getString(R.string.setting_key_sync))) {
            MobclickAgent.onEvent(this, "click_manual_update");
            // Storage space is checked here before syncMusic, which then adds its own service,
            // Wi-Fi and in-progress checks.
            long freeSpace = FileUtil.checkExternalStorageM();
            Log.d("free space:" + freeSpace);
            if (freeSpace < MINI_FREE_SPACE_M) {
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle(R.string.sync_failed)
                .setMessage(getString(R.string.sync_error_alert))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ab.create().show();
            } else {
                syncMusic();
            }

        } else if (key.equals(getString(R.string.setting_key_share))) {
            Intent intent = new Intent(this, ShareManageActivity.class);
            startActivity(intent);
        } else if (key.equals(getString(R.string.setting_key_logout))) {
            new AlertDialog.Builder(this)
            .setMessage(R.string.alert_logout)
            .setCancelable(true)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    checkLogout();
                    MobclickAgent.onEvent(SettingActivity.this, "click_logout");
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .create().show();
        } else if (key.equals(getString(R.string.setting_key_clearbuffer))) {
            MobclickAgent.onEvent(this, "click_clean_cache");
            clearBuffer();

        } else if (key.equals(getString(R.string.setting_key_bussiness))) {
            showBussiness();

        } else if (key.equals(getString(R.string.setting_key_version))) {
            showVersion();
        } else if (key.equals(getString(R.string.setting_key_about))) {
            showAbout();
        } else if (key.equals(getString(R.string.setting_key_3G))) {
        } else if (key.equals(getString(R.string.setting_key_shake))) {
            // The shake setting is read back from the preference's shared preferences and passed
            // to switchShakeMode, which does nothing while the service is unbound.
            switchShakeMode(preference.getSharedPreferences().getBoolean(getString(R.string.setting_key_shake), false));
        }
        // Returning false leaves the click unconsumed, so the framework's own handling of the
        // preference still runs.
        return false;
    }

    public void switchShakeMode(boolean sw) {
        if (mService != null) {
            if (sw) {
                mService.startShakeDetector();
            } else {
                mService.stopShakeDetector();
            }
        }
    }

    public void showAbout() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "file:///android_asset/about.html");
        intent.putExtra("titleStr", getString(R.string.setting_title_about));
        startActivity(intent);
    }

    public void showBussiness() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "file:///android_asset/bd.html");
        intent.putExtra("titleStr", getString(R.string.setting_title_bussiness));
        startActivity(intent);
    }

    public void showVersion() {
        // No connection shows the no-network toast without contacting the update service.
        if (NetworkUtil.getConnectState(this) == NetworkUtil.CONNECT_NONE) {
            Toast.makeText(this, R.string.UMBreak_Network, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.UMToast_CheckingUpdate, Toast.LENGTH_LONG).show();
            // Allows the check on any connection type and turns off the library's automatic popup,
            // so the result reaches only the listener below.
            UmengUpdateAgent.setUpdateOnlyWifi(false);
            UmengUpdateAgent.setUpdateAutoPopup(false);
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int updateCode, UpdateResponse updateResponse) {
                    // The listener removes itself on its first callback, so later update results
                    // are not routed to this activity.
                    UmengUpdateAgent.setUpdateListener(null);
                    Log.d("check update:" + updateCode);
                    switch (updateCode) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateResponse);
                        break;
                    case 1: // has no update
                        Toast.makeText(SettingActivity.this, R.string.UMToast_Newest, Toast.LENGTH_LONG).show();
                        break;
                    // Codes 2 and 3 both show the same no-network toast as the offline case above.
                    case 2:
                        Toast.makeText(SettingActivity.this, R.string.UMBreak_Network, Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(SettingActivity.this, R.string.UMBreak_Network, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            });

            UmengUpdateAgent.update(this);
        }
    }

    /**
     * Checks run in order: unbound service, then a non-Wi-Fi connection, then isSyncing. Only when
     * all three pass is startSync(true) called and isSyncing set, and the flag stays set until
     * mReceiver sees FORCE_SYNC_RECEIVED.
     */
    public void syncMusic() {
        if (mService == null) {
            Toast.makeText(this, R.string.toast_sync_failed, Toast.LENGTH_SHORT).show();
        } else if (NetworkUtil.getConnectState(this) != NetworkUtil.CONNECT_WIFI) {
            Toast.makeText(this, R.string.need_wifi, Toast.LENGTH_SHORT).show();
        } else if (!isSyncing) {
            Toast.makeText(this, R.string.toast_sync_started, Toast.LENGTH_SHORT).show();
            if (mService != null) {
                mService.startSync(true);
            }
            isSyncing = true;
        } else {
            Toast.makeText(this, R.string.toast_sync_in_progress, Toast.LENGTH_SHORT).show();
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A forced-sync result clears isSyncing whether or not this instance started that
            // sync.
            if (RadioSyncService.FORCE_SYNC_RECEIVED.equals(action)) {
                Toast.makeText(context, R.string.toast_sync_success, Toast.LENGTH_SHORT).show();
                isSyncing = false;
                Log.d("sync: successed");
            } else if (isCleanning && RadioSyncService.ACTION_CLEANUP_FINISHED.equals(action)) {
                isCleanning = false;
                // Bundle.getLong returns 0 when the extra is absent. The value is divided by
                // 1024*1024 with integer division, so 5242880 shows 5 and 1048575 shows 0.
                final long deleted = intent.getExtras().getLong("deleted") ;
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this,
                                String.format(
                                        SettingActivity.this.getString(R.string.clean_up_result),
                                        deleted/(1024*1024)),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * mService is null until the binding connects and again after a disconnect; switchShakeMode
     * and syncMusic both check for null before using it.
     */
    ServiceConnection mConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((PlayService.PlayBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    PlayService mService = null;
    Database mDb;
}
