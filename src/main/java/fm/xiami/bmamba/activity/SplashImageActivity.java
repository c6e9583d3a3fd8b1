/*
 * Shows a splash screen with the cached splash image and, after a one-second delay, forwards to
 * the next screen. While it waits, it refreshes the stored user profile and the cached splash
 * image in the background. onCreate reads the stored profile into the user field, which both the
 * profile request and checkLogin use. onResume shows the cached image, starts the image refresh
 * and posts the delayed routing step on mHandler; onPause removes that step. Routing picks the
 * upgrade screen when the remote "upgrade" parameter is "1", the introduction until it has been
 * read, and otherwise the player or the login screen. A newly downloaded image is only saved to
 * disk for later launches, not shown now.
 */
package fm.xiami.bmamba.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import fm.xiami.api.SplashImage;
import fm.xiami.api.User;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.api.request.GetSplashImageRequest;
import fm.xiami.api.request.GetUserProfileRequest;
import fm.xiami.bmamba.R;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.UserProfile;
import fm.xiami.exception.ExteralStorageException;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.file.ImageLoader;
import fm.xiami.util.FileUtil;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.XQuery;

public class SplashImageActivity extends BaseActivity {

    XQuery        mQuery;
    Database      mDb;
    /**
     * Read once in onCreate and not replaced when the server profile arrives, so checkLogin
     * decides from the copy stored at launch.
     */
    UserProfile   user;
    /**
     * Created with the activity on the main thread, so the posted routing step runs on the UI
     * thread and onPause can cancel it by removing every callback.
     */
    Handler       mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobclickAgent.onError(this);
        UmengUpdateAgent.setUpdateOnlyWifi(true);
        // Requests the online parameters that the routing step later reads with
        // getConfigParams("upgrade").
        MobclickAgent.updateOnlineConfig(this);
        setContentView(R.layout.splash_screen);
        mQuery = new XQuery(this);

        OpenHelper helper = ((RadioApplication) getApplication()).getDbHelper();
        mDb = new Database(helper);
        user = mDb.getUserProfile();

        // Refresh the stored user profile and passInitial flag from the server.
        if (user != null && NetworkUtil.getConnectState(this) != NetworkUtil.CONNECT_NONE) {
            try {
                // auth must come before ajaxGet so the profile request carries the stored email
                // and auth token.
                mQuery.auth(user.getEmail(), user.getAuthToken());
                mQuery.ajaxGet(new GetUserProfileRequest(), null,
                        new AjaxCallback<User>() {
                            @Override
                            public void callback(String url, User object, AjaxStatus status) {
                                super.callback(url, object, status);
                                // A null reply, such as a failed request, leaves the stored
                                // profile and passInitial flag as they were.
                                if(object == null){
                                    Log.d("splash image ajaxGet null");
                                }else{
                                    mDb.saveUser(object);
                                    mDb.setPassInitial(object.getPassInitial());
                                }
                            }
                        });
            } catch (MissRequestParamsException e) {
                e.printStackTrace();
            } catch (MissRequestAnnotationException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen re-reads the cache and, when online,
        // asks the server for the image again.
        initSplashImage();

        final Handler handler = mHandler;
        Runnable run = new Runnable() {

            @Override
            public void run() {
                // check is force upgrade app
                String isUpgrade = MobclickAgent.getConfigParams(SplashImageActivity.this, "upgrade");
                // The value is trimmed before comparing, so " 1 " forces the upgrade screen, while
                // null, "0" or "true" do not. This branch does not call finish, so the splash
                // stays beneath the upgrade screen.
                if (isUpgrade != null && isUpgrade.trim().equals("1")) {
                    startActivity(new Intent(SplashImageActivity.this,
                            UpgradeActivity.class));
                } else {
                    if (!mDb.isReadInterduction()) {
                        gotoInterduction();
                    } else {
                        checkLogin();
                    }
                }
            }
        };
        // One second passes before routing; if the screen is paused first, the step is removed and
        // onResume posts it again.
        handler.postDelayed(run, 1000);

    }

    @Override
    protected void onPause() {
        // The next screen opens only from a visible splash; onResume posts it again.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Only the presence of a stored profile matters here; the token is not checked before opening
     * the player.
     */
    public void checkLogin() {
        if (user != null) {
            gotoPlayer();
        } else {
            gotoLogin();
        }
    }

    public void gotoInterduction() {
        Intent intent = new Intent(this, InterductionActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from the next screen does not
        // return here; the same holds for gotoPlayer and gotoLogin.
        finish();
    }

    public void gotoPlayer() {
        Intent intent = new Intent(this, PlayerActivity.class);
        startActivity(intent);
        finish();

    }

    public void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * A fresh SplashImage serves as the cache key, so the same file is read and, later,
     * overwritten. On a cache hit the image is shown and the refresh only downloads if the
     * server's update time changed. On a miss the download is forced. If external storage is
     * unavailable, the exception is printed and no refresh is attempted at all.
     */
    public void initSplashImage() {
        ImageLoader loader;
        try {
            loader = new ImageLoader(FileUtil.getImageDir(this).getAbsolutePath());
            Bitmap bitmap = loader.getCache(new SplashImage());
            boolean needUpdate = false;
            if (bitmap != null) {
                ImageView imgView = (ImageView) findViewById(R.id.splash_image);
                imgView.setImageBitmap(bitmap);
            } else {
                needUpdate = true;
            }
            updateSplashImage(needUpdate);
        } catch (ExteralStorageException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * First fetches the image metadata and then decides whether to download the bitmap. Example:
     * with a cached image and a stored time of 100, a server time of 100 downloads nothing, while
     * 120 downloads the bitmap and saves it. The time is stored only after the save succeeds, so a
     * failed save keeps the old time and a later launch tries again. Nothing happens offline.
     */
    public void updateSplashImage(final boolean need) {
        if(NetworkUtil.getConnectState(this) != NetworkUtil.CONNECT_NONE){
            try {
                mQuery.ajaxGet(new GetSplashImageRequest(), null,
                        new AjaxCallback<SplashImage>() {
                            @Override
                            public void callback(String url, SplashImage img,
                                    AjaxStatus status) {
                                if (img == null) {
                                    Log.d("GetSplashImageRequest object is null");
                                } else {
                                    final long updateTime = img.getUpdateTime();
                                    // 如果本地记录和返回的数据中记录的更新时间不一致，则表示图片有更新
                                    if (need || mDb.getSplashImageUpdateTime() != updateTime) {
                                        mQuery.ajaxBitmap(img.getUrl(), 0,
                                                new AjaxCallback<Bitmap>() {
                                                    // Holds the update time of the metadata this
                                                    // download was started from, copied in by the
                                                    // instance initializer below.
                                                    private long time;

                                                    {
                                                        time = updateTime;
                                                    };

                                                    @Override
                                                    public void callback(String url,
                                                            Bitmap object,
                                                            AjaxStatus status) {

                                                        if (object == null) {
                                                            Log.d("splash image is null");
                                                        } else {
                                                            ImageLoader loader;
                                                            try {
                                                                loader = new ImageLoader(
                                                                        FileUtil.getImageDir(SplashImageActivity.this).getAbsolutePath());
                                                                loader.saveImgFile(object,
                                                                        new SplashImage());
                                                                // Recorded after saveImgFile so the stored time only
                                                                // advances once the new file is on disk.
                                                                mDb.setSplashImageUpdateTime(time);
                                                                Log.d("SplashImage update");
                                                            } catch (ExteralStorageException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // The superclass callback is reached only for a
                                                            // non-null bitmap; a null bitmap is just logged.
                                                            super.callback(url, object, status);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        });
            } catch (MissRequestParamsException e) {
                e.printStackTrace();
            } catch (MissRequestAnnotationException e) {
                e.printStackTrace();
            }
        }
    }
}
