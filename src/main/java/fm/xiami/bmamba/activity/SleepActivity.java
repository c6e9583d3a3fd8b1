/*
 * Sleep-timer screen bound to PlayService. Once the service connects, it either asks for a
 * countdown length or, if a countdown is already running, resumes showing it. mHandler refreshes
 * the remaining time once a second while the activity is resumed and the countdown is above zero,
 * and it also runs the debounced play/pause and next actions. mReceiver keeps the track text and
 * play button in step with player broadcasts. Leaving by the back key, the back view or cancelling
 * the picker goes through back(), which cancels the countdown.
 */
package fm.xiami.bmamba.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.bmamba.PlayService;
import fm.xiami.bmamba.R;
import fm.xiami.media.MusicPlayer;
import fm.xiami.util.Log;
import fm.xiami.util.TimeUtil;

/**
 * Sleep Activity
 *
 */
public class SleepActivity extends BaseActivity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Format passed to TimeUtil.formatToMMSS together with the remaining whole seconds.
     */
    private static final String TIME_FORMAT = "%s'%s''";
    /**
     * Message codes for mHandler: the once-a-second time refresh and the two delayed button
     * actions.
     */
    private static final int MSG_CHECK_LEFT_TIME = 0;
    private static final int MSG_PLAY_NEXT = 1;
    private static final int MSG_PLAY_PAUSE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep);
        bindService(new Intent(this, PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(MusicPlayer.META_CHANGED);
        mFilter.addAction(MusicPlayer.PLAY_STATE_CHANGED);
        registerReceiver(mReceiver, mFilter);

        mArtist = (TextView)findViewById(R.id.artist);
        mSong = (TextView)findViewById(R.id.song);
        mTime = (TextView)findViewById(R.id.time);
        mBtnPlay = (TextView)findViewById(R.id.btn_sleep_p);
        mBtnNext = (TextView)findViewById(R.id.btn_sleep_n);

        // Each tap removes any pending message of the same kind before queueing a new one 300 ms
        // later, so taps closer together than 300 ms produce a single action.
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SleepActivity.this, "click_play_resume", "sleepmode");
                mHandler.removeMessages(MSG_PLAY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_PLAY_PAUSE, 300);
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SleepActivity.this, "click_play_next", "sleepmode");
                mHandler.removeMessages(MSG_PLAY_NEXT);
                mHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT, 300);
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    /**
     * No item is preselected (-1). Picking an item calls onClick below, and dismissing without a
     * pick calls onCancel, which leaves the screen.
     */
    private void showTimepickDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.set_sleep_time).setSingleChoiceItems(R.array.sleep_countdown_times, -1, this).setOnCancelListener(this).create().show();
    }

    /**
     * Sets the button text and its right-hand drawable from the player state; called on connect,
     * on resume and on each PLAY_STATE_CHANGED broadcast.
     */
    public void setPlayBtn(boolean isPlaying) {
        if (isPlaying) {
            mBtnPlay.setText(R.string.sleep_p);
            mBtnPlay.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.su, 0);
        } else {
            mBtnPlay.setText(R.string.sleep_s);
            mBtnPlay.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pl, 0);
        }
    }

    /**
     * Shared exit path for the back key, the back view and a cancelled picker. It stops the
     * countdown when the service is bound, then shows the stopped toast and finishes.
     */
    private void back() {
        if (mService != null) {
            mService.cancelSleepCountdown();
        }
        Toast.makeText(SleepActivity.this, R.string.sleep_countdown_stop, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        back();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onResume() {
        // Restarts the refresh loop that onPause stops. Before the service connects the message
        // does nothing and refleshInfo returns early, and onServiceConnected starts both again.
        mHandler.sendEmptyMessage(MSG_CHECK_LEFT_TIME);
        refleshInfo();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mHandler.removeMessages(MSG_CHECK_LEFT_TIME);
        super.onPause();
    }

    /**
     * Does nothing until the service is bound. Remaining milliseconds are divided by 1000 before
     * formatting, so 65500 ms is passed as 65 seconds.
     */
    void refleshInfo() {
        if (mService != null) {
            mArtist.setText(mService.getCurrentArtist());
            mSong.setText(mService.getCurrentSongName());
            mTime.setText(TimeUtil.formatToMMSS(mService.getSleepCountDownLeftMill() / 1000, TIME_FORMAT));
            setPlayBtn(mService.isPlaying());
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("main destroy");
        unbindService(mConnection);
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * which is the index into R.array.sleep_countdown_times: 0 to 4 map to 10, 20, 30, 60 and 90
     * minutes, so index 3 gives 60 * 60 * 1000 = 3600000 ms. Any other index leaves minutes at 0.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        int minutes = 0;
        switch (which) {
            case 0:
                minutes = 10;
                break;
            case 1:
                minutes = 20;
                break;
            case 2:
                minutes = 30;
                break;
            case 3:
                minutes = 60;
                break;
            case 4:
                minutes = 90;
                break;
        }
        if (mService != null) {
            mService.setSleepCountDownMill(minutes * 60 * 1000);
        }
        animMoonIn();
        dialog.dismiss();
        mHandler.sendEmptyMessage(MSG_CHECK_LEFT_TIME);
    }

    private void animMoonIn() {
        final View moon = findViewById(R.id.moon);
        Animation anim = AnimationUtils.loadAnimation(SleepActivity.this, R.anim.moon_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                moon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        moon.startAnimation(anim);
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Each tick reads the remaining time and re-posts itself 1000 ms later while that time
            // is above zero; at zero or below the text switches to radio_stopped and the loop
            // ends.
            if (what == MSG_CHECK_LEFT_TIME) {
                if (mService != null) {
                    long mill = mService.getSleepCountDownLeftMill();
                    mTime.setText(TimeUtil.formatToMMSS(mill / 1000, TIME_FORMAT));
                    if (mill > 0) {
                        sendEmptyMessageDelayed(MSG_CHECK_LEFT_TIME, 1000);
                    } else {
                        mTime.setText(R.string.radio_stopped);
                    }
                }

            } else if (what == MSG_PLAY_NEXT) {
                if (mService != null) {
                    mService.playNextByUser();
                }
            } else if (what == MSG_PLAY_PAUSE) {
                // The playing state is read when the delayed message runs. Pausing marks the stop
                // as manual, and resuming clears that mark.
                if (mService != null) {
                    if (mService.isPlaying()) {
                        mService.setManualStop(true);
                        mService.pause();
                    } else {
                        mService.setManualStop(false);
                        mService.resume();
                    }
                }
            }
        };
    };
    /**
     * mService stays null until binding completes, and the other methods check it for null before
     * use.
     */
    ServiceConnection mConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((PlayService.PlayBinder)service).getService();
            Log.d("service connected");
            refleshInfo();
            // The time picker is shown only when no countdown is running. Otherwise the existing
            // countdown is kept, the moon animates in and the refresh loop starts again.
            if (!mService.isSleepCountingDown()) {
                showTimepickDialog();
            } else {
                animMoonIn();
                mHandler.removeMessages(MSG_CHECK_LEFT_TIME);
                mHandler.sendEmptyMessage(MSG_CHECK_LEFT_TIME);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * META_CHANGED refreshes the artist and song, and PLAY_STATE_CHANGED refreshes the play
     * button. Both read from the service rather than the intent, so nothing changes while the
     * service is unbound.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MusicPlayer.META_CHANGED.equals(intent.getAction())) {
                if (mService != null) {
                    mArtist.setText(mService.getCurrentArtist());
                    mSong.setText(mService.getCurrentSongName());
                }
            }

            if (MusicPlayer.PLAY_STATE_CHANGED.equals(intent.getAction())) {
                if (mService != null) {
                    setPlayBtn(mService.isPlaying());
                }
            }
        }
    };

    PlayService mService = null;
    TextView mArtist;
    TextView mSong;
    TextView mTime;

    TextView mBtnPlay;
    TextView mBtnNext;
}
