/*
 * Renders a bitmap cropped to a circle. The source is scaled to a square of the requested size and
 * a filled disc of the same size is made once. Each draw paints the disc into an offscreen layer,
 * then composites the scaled bitmap over it with SRC_IN, so only the pixels inside the disc
 * remain.
 */
package fm.xiami.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

public class CircleDrawable extends BitmapDrawable {

    Bitmap mBitmap;

    Bitmap mDiffBitmap;

    static Bitmap makeDst(int w, int density) {
        Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(density);
        Canvas c = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only the disc's alpha matters under SRC_IN; this colour never shows in the result.
        p.setColor(0xFFFFCC44);
        c.drawOval(new RectF(0, 0, w, w), p);
        return bitmap;
    }

    public CircleDrawable(Bitmap b, int density, int size) {
        // The base drawable gets a blank square bitmap of the same size, so its size matches the
        // circle, while draw() paints from the two fields below.
        super(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
        // Both sides are forced to size, so a non-square source is stretched or squeezed rather
        // than cropped.
        mBitmap = Bitmap.createScaledBitmap(b, size, size, false);
        mDiffBitmap = makeDst(size, density);
        setTargetDensity(density);
    }

    public CircleDrawable(Bitmap b, int density) {
        // Uses the shorter side: a 200x300 bitmap gives a 200x200 circle.
        this(b, density, Math.min(b.getWidth(), b.getHeight()));
    }

    public CircleDrawable(Bitmap b) {
        this(b, DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    public void draw(Canvas canvas) {
        // Draw the circle first, then keep only the bitmap pixels inside it.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        PorterDuffXfermode xm = new PorterDuffXfermode(mode);
        Paint p = new Paint();
        p.setFilterBitmap(false);
        p.setStyle(Paint.Style.FILL);
        int rc = android.graphics.Canvas.MATRIX_SAVE_FLAG
                | android.graphics.Canvas.CLIP_SAVE_FLAG
                | android.graphics.Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | android.graphics.Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | android.graphics.Canvas.CLIP_TO_LAYER_SAVE_FLAG;
        // The layer isolates the compositing; without it SRC_IN would mask against whatever is
        // already on the canvas instead of only the disc.
        int count = canvas.saveLayer(null, null, rc);
        canvas.drawBitmap(mDiffBitmap, 0, 0, p);
        p.setXfermode(xm);
        canvas.drawBitmap(mBitmap, 0, 0, p);
        canvas.restoreToCount(count);
    }

    /**
     * Alpha and colour filter requests are ignored; drawing always uses the fixed paint above.
     */
    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorfilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

}
