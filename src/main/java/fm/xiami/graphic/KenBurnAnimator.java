/*
 * Plans a pan-and-zoom over a source image seen through a smaller viewport. On construction it
 * picks a start corner, avoiding an excluded one, then picks a movement that heads away from that
 * corner. setDest() sizes the zoom range and travel distance for the viewport. translateAndScale()
 * then turns a progress value into a scale and a translation. The corner and movement must be
 * chosen before setDest(), since its distances depend on the movement.
 */
package fm.xiami.graphic;

import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayList;

public class KenBurnAnimator {

    private Corner mCorner;

    public enum Corner {
        left_top, left_center, left_bottom, top_center, bottom_center, right_top, right_center,
        right_bottom
    }

    /**
     * Consulted once by pickCorner() and then cleared.
     */
    private Corner mCornerExclude = null;

    private Movement mMovement;

    public enum Movement {
        LEFT, RIGHT, UP, DOWN, LEFT_UP, LEFT_DOWN, RIGHT_UP, RIGHT_DOWN
    }

    private float mSrcWidth;

    private float mSrcHeight;

    private float mStopScale;

    private float mStartScale;

    private float mDrawableWidth;

    private float mDrawableHeight;

    /**
     * Signed travel over the whole animation, set by setDest() from the movement; mDistnceY is its
     * vertical counterpart.
     */
    private float mDistanceX;

    private float mDistnceY;

    /**
     * Only its left and top are used: the last viewport offset that lay fully inside the image,
     * starting at 0,0.
     */
    private RectF mLastRect = new RectF();

    public KenBurnAnimator(int srcWidth, int srcHeight, int drawableWidth, int drawableHeight,
            Corner cornerExclude) {
        mSrcWidth = srcWidth;
        mSrcHeight = srcHeight;
        mCornerExclude = cornerExclude;
        // Must come before setDest(), which switches on mMovement.
        pickCornerAndMovement();
        // Placeholders; setDest() below replaces both.
        mStopScale = 1f;
        mStartScale = 1f;
        setDest(drawableWidth, drawableHeight);
    }

    Corner getCorner() {
        return mCorner;
    }

    /**
     * Example: source 1000x500, viewport 400x300. Then 2*400/300 = 2.67 > 2, so the start scale is
     * 800/1000 = 0.8 and the stop scale is 1.0. dx = 1000 - 400 = 600 and dy = 500 - 300 = 200.
     */
    public void setDest(float width, float height) {
        mDrawableWidth = width;
        mDrawableHeight = height;
        float sW = mSrcWidth;
        float sH = mSrcHeight;
        float scaleChange = 0.2f;
        // Either branch leaves the start image at least twice the viewport width and at least its
        // height. The first branch makes the width exactly 2*width, and the height then exceeds
        // the viewport height. The second makes the height exactly height, and the width is then
        // at least 2*width.
        if (2.0f * width / height > sW / sH) {
            mStartScale = 2.0f * width / sW;
        } else {
            mStartScale = height / sH;
        }
        mStopScale = mStartScale + scaleChange;
        float dx, dy;
        // Overflow of the fully zoomed image beyond the viewport, which is how far a pan can
        // travel at the stop scale.
        dx = mStopScale * sW - width;
        dy = mStopScale * sH - height;
        switch (mMovement) {
            case LEFT:
                mDistanceX = -dx;
                mDistnceY = 0;
                break;
            case RIGHT:
                mDistanceX = dx;
                mDistnceY = 0;
                break;
            case UP:
                mDistanceX = 0;
                mDistnceY = -dy;
                break;
            case DOWN:
                mDistanceX = 0;
                mDistnceY = dy;
                break;
            case LEFT_UP:
                mDistanceX = -dx;
                mDistnceY = -dy;
                break;
            case LEFT_DOWN:
                mDistanceX = -dx;
                mDistnceY = dy;
                break;
            case RIGHT_UP:
                mDistanceX = dx;
                mDistnceY = -dy;
                break;
            case RIGHT_DOWN:
                mDistanceX = dx;
                mDistnceY = dy;
                break;
            default:
                break;
        }
    }

    /**
     * interpolate runs from 0 at the start to 1 at the end. values receives the x and y
     * translation to apply to the scaled image, and the return value is its scale. Example:
     * 1000x500 source, 400x300 viewport, corner left_top, movement RIGHT, interpolate 0.5. Scale
     * is 0.9, the image is 900x450, and dx = 300, giving viewport (300, 0, 700, 300). That lies
     * inside the image, so values is [-300, 0].
     */
    public float translateAndScale(float values[], float interpolate) {
        float scale = mStartScale + (mStopScale - mStartScale) * interpolate;
        float newWidth = scale * mSrcWidth;
        float newHeight = scale * mSrcHeight;
        RectF rect = new RectF(0, 0, mDrawableWidth, mDrawableHeight);
        RectF rectTest = new RectF(rect);
        RectF rectImg = new RectF(0, 0, newWidth, newHeight);
        float dx = interpolate * mDistanceX;
        float dy = interpolate * mDistnceY;
        // The overflow at the current scale. The corner anchors the start position: left or top
        // gives 0, centre gives half, right or bottom keeps the full overflow, so right_bottom
        // falls to the default case.
        float offsetX = mSrcWidth * scale - mDrawableWidth;
        float offsetY = mSrcHeight * scale - mDrawableHeight;
        switch (mCorner) {
            case left_top:
                offsetX = 0;
                offsetY = 0;
                break;
            case left_center:
                offsetX = 0;
                offsetY /= 2;
                break;
            case left_bottom:
                offsetX = 0;
                break;
            case top_center:
                offsetX /= 2;
                offsetY = 0;
                break;
            case bottom_center:
                offsetX /= 2;
                break;
            case right_top:
                offsetY = 0;
                break;
            case right_center:
                offsetY /= 2;
                break;
            default:
                break;
        }
        rectTest.offset(dx, dy);
        rectTest.offset(offsetX, offsetY);
        // Keep the last valid position when the viewport would leave the image.
        if (rectImg.contains(rectTest)) {
            rect.offsetTo(rectTest.left, rectTest.top);
            mLastRect.offsetTo(rectTest.left, rectTest.top);
        } else {
            rect.offsetTo(mLastRect.left, mLastRect.top);
        }
        // Negated because the image moves opposite to the viewport.
        values[0] = -rect.left;
        values[1] = -rect.top;
        return scale;
    }

    private void randMovement() {
        ArrayList<Movement> moves = new ArrayList<Movement>();
        switch (mCorner) {
            case left_top:
                moves.add(Movement.RIGHT);
                moves.add(Movement.DOWN);
                moves.add(Movement.RIGHT_DOWN);
                break;
            case left_center:
                moves.add(Movement.RIGHT_UP);
                moves.add(Movement.RIGHT);
                moves.add(Movement.RIGHT_DOWN);
                break;
            case left_bottom:
                moves.add(Movement.UP);
                moves.add(Movement.RIGHT);
                moves.add(Movement.RIGHT_UP);
                break;
            case top_center:
                moves.add(Movement.LEFT_DOWN);
                moves.add(Movement.RIGHT_DOWN);
                moves.add(Movement.DOWN);
                break;
            case bottom_center:
                moves.add(Movement.LEFT_UP);
                moves.add(Movement.UP);
                moves.add(Movement.RIGHT_UP);
                break;
            case right_top:
                moves.add(Movement.LEFT);
                moves.add(Movement.LEFT_DOWN);
                moves.add(Movement.DOWN);
                break;
            case right_center:
                moves.add(Movement.LEFT_UP);
                moves.add(Movement.LEFT);
                moves.add(Movement.LEFT_DOWN);
                break;
            case right_bottom:
                moves.add(Movement.UP);
                moves.add(Movement.LEFT_UP);
                moves.add(Movement.LEFT);
                break;
        }
        // The candidate index is the uptime in milliseconds modulo the candidate count, which is 3
        // for every corner.
        mMovement = moves.get((int) (SystemClock.uptimeMillis() % moves.size()));
    }

    private void pickCorner() {
        Corner[] corners = Corner.values();
        mCorner = corners[(int) (SystemClock.uptimeMillis() % corners.length)];
        // An excluded corner is replaced by the opposite one.
        if (mCorner.equals(mCornerExclude)) {
            switch (mCorner) {
                case left_top:
                    mCorner = Corner.right_bottom;
                    break;
                case left_center:
                    mCorner = Corner.right_center;
                    break;
                case left_bottom:
                    mCorner = Corner.right_top;
                    break;
                case top_center:
                    mCorner = Corner.bottom_center;
                    break;
                case bottom_center:
                    mCorner = Corner.top_center;
                    break;
                case right_top:
                    mCorner = Corner.left_bottom;
                    break;
                case right_center:
                    mCorner = Corner.left_center;
                    break;
                case right_bottom:
                    mCorner = Corner.left_top;
                    break;
            }
        }
        // The exclusion applies to the first pick only.
        mCornerExclude = null;
    }

    private void pickCornerAndMovement() {
        pickCorner();
        randMovement();
    }
}
