/*
 * Runs a timed slideshow on two alternating layers of its base transition drawable. Callers fill a
 * five-slot ring of image sources through filterThenAddBitmap(), which keeps only images large
 * enough for the screen. Every DUARTION_MILL a handler message loads the next source into the idle
 * layer and triggers the base class's reverseTransition. If no image can be loaded, a random
 * default drawable takes its place. Bitmaps loaded this way are tracked in a list and recycled
 * once they drop off both layers.
 */
package fm.xiami.graphic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import fm.xiami.exception.ExteralStorageException;
import fm.xiami.file.ImageLoader;
import fm.xiami.file.ImageSource;
import fm.xiami.util.FileUtil;
import fm.xiami.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.Random;

public class CrossFadeDrawable extends TransitionDrawable {

    public static final int BITMAPS = 5;

    /**
     * Public and not final, so changing it alters the delay for every instance's next scheduled
     * swap.
     */
    public static long DUARTION_MILL = 10 * 1000;

    ImageSource[] sources = new ImageSource[BITMAPS];

    /**
     * Created without a Looper, so handleMessage runs on the thread that constructed this
     * drawable, and each run reschedules itself, forming the slideshow loop.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // With LAYERS at 2, this alternates 0, 1, 0, while the source index cycles 0 through
            // 4.
            int nextLayer = (mCurrentLayer + 1) % LAYERS;
            int nextIndex = (mCurrentBitmapIndex + 1) % BITMAPS;
            nextBitmap = getBitmap(sources[nextIndex]);
            if (nextBitmap == null) {
                setDrawable(nextLayer, getDefault());
            } else {
                setDrawable(nextLayer, new BitmapDrawable(mRes, nextBitmap));
            }
            // Null results are appended too, so the list stays in step with layer swaps.
            mBitmapList.add(nextBitmap);
            // After the third swap the list holds three entries and the oldest is recycled; it
            // belonged to the layer just replaced, so the bitmaps of both visible layers survive.
            recycleBitmap();
            reverseTransition(1000);
            mCurrentBitmapIndex = nextIndex;
            mCurrentLayer = nextLayer;
            sendEmptyMessageDelayed(0, DUARTION_MILL);
        }

    };

    static final int LAYERS = 2;

    int mCurrentBitmapIndex = 0;

    int mCurrentLayer = 0;

    Resources mRes;

    ImageLoader mLoader;

    Drawable[] mDefaults;

    /**
     * Bitmaps loaded by the handler in load order, oldest first; recycleBitmap() caps it at LAYERS
     * entries.
     */
    LinkedList<Bitmap> mBitmapList;

    Bitmap nextBitmap;

    public CrossFadeDrawable(Context context, Drawable[] defaults) {
        super();
        mRes = context.getResources();
        try {
            // On storage failure mLoader stays null; getBitmap() then returns null, and
            // filterThenAddBitmap() accepts nothing.
            mLoader = new ImageLoader(FileUtil.getImageDir(context).getAbsolutePath());
        } catch (ExteralStorageException e) {
            e.printStackTrace();
        }
        setCrossFadeEnabled(true);
        mDefaults = defaults;
        // mDefaults must be set before this call, because getDefault() reads its length.
        setDrawable(0, getDefault());
        mBitmapList = new LinkedList<Bitmap>();
        // The first swap happens only after a full interval; resumeAnimation() triggers one at
        // once.
        mHandler.sendEmptyMessageDelayed(0, DUARTION_MILL);
    }

    public CrossFadeDrawable(Context context) {
        this(context, new Drawable[0]);
    }

    public void setDefaultDrawables(Drawable[] defaults) {
        this.mDefaults = defaults;
    }

    /**
     * Also removes null entries, which count towards the cap but have nothing to recycle.
     */
    private void recycleBitmap() {
        while (mBitmapList.size() > LAYERS) {
            Bitmap currentBitmap = mBitmapList.getFirst();
            mBitmapList.removeFirst();
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
                Log.d("CrossFadeDrawable", "bitmap recycled");
                System.gc();
            }
        }
    }

    /**
     * Returns null when the slot is empty or the loader could not be created, which makes the
     * handler fall back to a default drawable.
     */
    private Bitmap getBitmap(ImageSource source) {
        Bitmap bitmap = null;
        if (source != null) {
            if (mLoader != null) {
                File file = mLoader.getImageFile(source);
                DisplayMetrics dm = mRes.getDisplayMetrics();
                bitmap = mLoader.getBitmap(file, dm.widthPixels, dm.heightPixels);
            }
        }
        return bitmap;
    }

    public void clearBitmap() {
        // The resumed loop then finds empty slots and shows defaults until new sources are added.
        sources = new ImageSource[BITMAPS];
        for (int i = 0; i < BITMAPS; ++i) {
            sources[i] = null;
        }
        resumeAnimation();
    }

    /**
     * Fills the first empty slot after the current one. Example with the current index 2: slots 3,
     * 4, 0, 1 are tried in turn. If all are full, the last try, index (2 + 5) % 5 = 2, overwrites
     * the current slot.
     */
    private void addBitmap(ImageSource source) {
        for (int i = 0; i < BITMAPS; ++i) {
            int index = (mCurrentBitmapIndex + i + 1) % BITMAPS;
            if (sources[index] == null || i == BITMAPS - 1) {
                sources[index] = source;
                break;
            }
        }
    }

    public void resumeAnimation() {
        Log.d("CrossFadeDrawable: animation resumed");
        // Clearing the pending message first keeps a single self-rescheduling loop running.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);
    }

    public void stopAnimation() {
        Log.d("CrossFadeDrawable: animation stopped");
        mHandler.removeMessages(0);
    }

    public void freeDrawableContext() {
        while (mBitmapList.size() > 0) {
            Bitmap currentBitmap = mBitmapList.getFirst();
            mBitmapList.removeFirst();
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
                Log.d("CrossFadeDrawable", "bitmap recycled");
                System.gc();
            }
        }
        // Detaching the callback and cancelling messages ends redraws and further swaps; any later
        // resumeAnimation() starts the loop again.
        setCallback(null);
        mHandler.removeMessages(0);
    }

    private Drawable getDefault() {
        Random rand = new Random();
        Drawable drawable = null;
        if (mDefaults.length < 1) {
            // With no defaults supplied a plain gray fill is used instead.
            drawable = new PaintDrawable(Color.GRAY);
        } else {
            int r = rand.nextInt(mDefaults.length);
            drawable = mDefaults[r];
        }
        return drawable;
    }

    public boolean filterThenAddBitmap(ImageSource source) {
        File file = mLoader == null ? null : mLoader.getImageFile(source);
        if (file != null && file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header for the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int screenWidth = mRes.getDisplayMetrics().widthPixels;
            int screenHeight = mRes.getDisplayMetrics().heightPixels;
            // Both sides must exceed half the screen. On a 1080x1920 screen, 600x1000 is accepted
            // but 500x1000 is rejected. If decoding fails, outWidth is -1 and the file is
            // rejected.
            if (options.outWidth > screenWidth / 2 && options.outHeight > screenHeight / 2) {
                addBitmap(source);
                return true;
            } else {
                // Rejected images are removed from storage, not just skipped.
                file.delete();
            }
        }
        return false;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

}
