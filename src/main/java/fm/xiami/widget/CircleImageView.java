/*
 * Clips an ImageView's drawing to a circle by rebuilding one reused Path on every draw and
 * clipping the canvas before the normal image drawing runs.
 */
package fm.xiami.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView{
    Path mPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        final Path path = mPath;
        path.reset();
        final int width = getWidth();
        final int height = getHeight();
        // The radius is half the smaller padded extent: for 100x80 with padding 10 all round, rW
        // is 40, rH is 30 and the radius is 30.
        final float rW = (width - getPaddingLeft() - getPaddingRight())/2f;
        final float rH = (height - getPaddingTop() - getPaddingBottom())/2f;
        path.addCircle((width-1f)/2, (height-1f)/2, Math.min(rW, rH), Path.Direction.CCW);
        // Clipping must precede super.onDraw, or the image is drawn unclipped.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
